// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One database (one configuration path): per model class, the stored objects by primary key, in
 * insertion order. A stored instance is the managed object. Every write bumps the version; live
 * results re-run their query when it moved. Looper threads see other threads' commits only when
 * the notification posted to their looper runs, as with Realm's auto-refresh.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();
    private static final Object NULL_KEY = new Object();
    private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

    /** The single write transaction; reentrant, so a nested executeTransaction joins the open one. */
    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    private final Map<Looper, Long> visible = new HashMap<>();
    private final Set<Looper> pending = new HashSet<>();
    private final Map<RealmResults<?>, Looper> observed = new IdentityHashMap<>();
    private long version;

    static synchronized RealmStore forPath(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    /** Fields of a model class: declared ones up to RealmObject, without static, transient and @Ignore. */
    static final class Meta {
        final Class<?> type;
        final Map<String, Field> fields = new LinkedHashMap<>();
        final List<Field> links = new ArrayList<>();
        Field primaryKey;

        Meta(Class<?> type) {
            this.type = type;
            for (Class<?> k = type; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0
                            || f.isAnnotationPresent(Ignore.class) || fields.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) primaryKey = f;
                    if (RealmModel.class.isAssignableFrom(f.getType()) || List.class.isAssignableFrom(f.getType())) links.add(f);
                }
            }
        }

        Field field(String name) {
            Field f = fields.get(name);
            if (f == null) throw new IllegalArgumentException("no field " + name + " in " + type.getSimpleName());
            return f;
        }
    }

    /** The model class of an object: the nearest class extending RealmObject, so proxy subclasses map to it. */
    static Meta meta(Class<?> c) {
        Class<?> model = c;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            if (k.getSuperclass() == RealmObject.class) {
                model = k;
                break;
            }
        }
        return METAS.computeIfAbsent(model, Meta::new);
    }

    static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> elementType(Field f) {
        return f.getGenericType() instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0] : Object.class;
    }

    private Map<Object, RealmObject> table(Class<?> type) {
        Map<Object, RealmObject> table = tables.get(type);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(type, table);
        }
        return table;
    }

    private boolean isStored(Object o) {
        return o instanceof RealmObject && ((RealmObject) o).realm$store == this && !((RealmObject) o).realm$deleted;
    }

    private static Object newInstance(Class<?> type) {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private RealmObject stored(Meta m, Object pk) {
        Object key = m.primaryKey == null ? new Object() : pk == null ? NULL_KEY : pk;
        RealmObject o = table(m.type).get(key);
        if (o == null) {
            o = (RealmObject) newInstance(m.type);
            o.realm$store = this;
            o.realm$key = key;
            for (Field f : m.links) {
                if (List.class.isAssignableFrom(f.getType())) set(f, o, new RealmList<>());
            }
            table(m.type).put(key, o);
        }
        return o;
    }

    synchronized long version() {
        return version;
    }

    // ---- reads ----

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> find(Class<?> type, Predicate<Object> where, String[] sortFields, Sort[] orders) {
        Meta m = meta(type);
        List<E> rows = new ArrayList<>();
        // Unsorted rows come back in insertion order in this stub, an order Realm does not
        // promise.
        for (RealmObject o : table(m.type).values()) {
            if (where == null || where.test(o)) rows.add((E) o);
        }
        if (sortFields != null) {
            Comparator<Object> order = null;
            for (int i = 0; i < sortFields.length; i++) {
                Field f = m.field(sortFields[i]);
                Comparator<Object> c = (a, b) -> compare(get(f, a), get(f, b));
                if (orders[i] == Sort.DESCENDING) c = c.reversed();
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return ((Comparable) a).compareTo(b);
    }

    /** A deep detached copy; {@code done} maps each copied object to its copy, so shared and cyclic links stay so. */
    @SuppressWarnings("unchecked")
    synchronized <E> E detach(E source, Map<Object, Object> done) {
        Object copy = done.get(source);
        if (copy != null) return (E) copy;
        Meta m = meta(source.getClass());
        copy = newInstance(m.type);
        done.put(source, copy);
        for (Field f : m.fields.values()) {
            Object v = get(f, source);
            if (v instanceof RealmObject) {
                v = detach(v, done);
            } else if (List.class.isAssignableFrom(f.getType())) {
                RealmList<Object> list = new RealmList<>();
                if (v != null) for (Object e : (List<?>) v) list.add(e instanceof RealmObject ? detach(e, done) : e);
                v = list;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            set(f, copy, v);
        }
        return (E) copy;
    }

    /** Content hashes of the rows, to tell whether results changed between two notifications. */
    synchronized int[] signature(List<?> rows) {
        int[] sig = new int[rows.size()];
        for (int i = 0; i < sig.length; i++) {
            Object o = rows.get(i);
            int h = System.identityHashCode(o);
            for (Field f : meta(o.getClass()).fields.values()) {
                Object v = get(f, o);
                h = 31 * h + (v instanceof RealmObject ? System.identityHashCode(v) : v instanceof List ? ((List<?>) v).size() : Objects.hashCode(v));
            }
            sig[i] = h;
        }
        return sig;
    }

    // ---- writes ----

    /** insertOrUpdate: writes every field of {@code source} into the stored object with its key, storing linked objects too. */
    @SuppressWarnings("unchecked")
    synchronized RealmObject upsert(Object source, Map<Object, RealmObject> done) {
        RealmObject target = done.get(source);
        if (target != null) return target;
        Meta m = meta(source.getClass());
        if (isStored(source)) {
            // Already managed: only store what its links point to that is not stored yet.
            target = (RealmObject) source;
            done.put(source, target);
            for (Field f : m.links) {
                Object v = get(f, target);
                if (v instanceof RealmObject && !isStored(v)) {
                    set(f, target, upsert(v, done));
                } else if (v instanceof List) {
                    List<Object> list = (List<Object>) v;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i) instanceof RealmObject && !isStored(list.get(i))) list.set(i, upsert(list.get(i), done));
                    }
                }
            }
        } else {
            target = stored(m, m.primaryKey == null ? null : get(m.primaryKey, source));
            done.put(source, target);
            for (Field f : m.fields.values()) {
                Object v = get(f, source);
                if (v instanceof RealmObject) {
                    v = upsert(v, done);
                } else if (List.class.isAssignableFrom(f.getType())) {
                    RealmList<Object> list = new RealmList<>();
                    if (v != null) for (Object e : (List<?>) v) list.add(e instanceof RealmObject ? upsert(e, done) : e);
                    // The stored list object is kept, so lists read from the managed object earlier stay live.
                    Object old = get(f, target);
                    if (old instanceof List) {
                        ((List<Object>) old).clear();
                        ((List<Object>) old).addAll(list);
                        continue;
                    }
                    v = list;
                } else if (v instanceof Date) {
                    v = new Date(((Date) v).getTime());
                }
                set(f, target, v);
            }
        }
        changed();
        return target;
    }

    /** createOrUpdateObjectFromJson: only the keys present are written; unknown and @Ignore keys are skipped. */
    synchronized RealmObject fromJson(Class<?> type, JSONObject json) {
        Meta m = meta(type);
        Object pk = null;
        if (m.primaryKey != null) {
            if (!json.has(m.primaryKey.getName())) {
                throw new IllegalArgumentException("the JSON lacks the key " + m.primaryKey.getName());
            }
            Object v = json.opt(m.primaryKey.getName());
            pk = v == JSONObject.NULL ? null : convert(v, m.primaryKey.getType());
        }
        RealmObject target = stored(m, pk);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            Field f = m.fields.get(keys.next());
            if (f == null) continue;
            Object v = json.opt(f.getName());
            if (v == JSONObject.NULL) {
                v = List.class.isAssignableFrom(f.getType()) ? new RealmList<>() : null;
            } else if (RealmModel.class.isAssignableFrom(f.getType())) {
                v = fromJson(f.getType(), (JSONObject) v);
            } else if (v instanceof JSONArray) {
                RealmList<Object> list = new RealmList<>();
                for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(fromJson(elementType(f), ((JSONArray) v).optJSONObject(i)));
                v = list;
            } else {
                v = convert(v, f.getType());
            }
            // A JSON null for a primitive field is skipped in this stub and the field keeps its
            // value, unlike Realm, which throws an IllegalArgumentException for setting a
            // non-nullable field to null.
            if (v != null || !f.getType().isPrimitive()) set(f, target, v);
        }
        changed();
        return target;
    }

    private static Object convert(Object v, Class<?> t) {
        if (t == String.class) return v.toString();
        if (t == Date.class) return v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
        if (t == boolean.class || t == Boolean.class) return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        if (!Number.class.isAssignableFrom(t) && !t.isPrimitive()) return v;
        Number n = v instanceof Number ? (Number) v : new BigDecimal(v.toString());
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == short.class || t == Short.class) return n.shortValue();
        if (t == byte.class || t == Byte.class) return n.byteValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        return n.doubleValue();
    }

    /** Dates as Realm reads them from JSON: "/Date(ms)/", epoch milliseconds, or ISO-8601 with an offset. */
    private static Date parseDate(String s) {
        if (s.isEmpty()) return null;
        Matcher m = JSON_DATE.matcher(s);
        if (m.find()) return new Date(Long.parseLong(m.group(1)));
        if (s.matches("-?\\d+")) return new Date(Long.parseLong(s));
        return Date.from(OffsetDateTime.parse(s).toInstant());
    }

    /** Removes the object and every link to it (single links become null, lists drop it). */
    synchronized void delete(RealmObject o) {
        if (!isStored(o)) return;
        table(meta(o.getClass()).type).remove(o.realm$key);
        o.realm$deleted = true;
        for (Map.Entry<Class<?>, Map<Object, RealmObject>> table : tables.entrySet()) {
            for (Field f : meta(table.getKey()).links) {
                boolean list = List.class.isAssignableFrom(f.getType());
                if (!(list ? elementType(f) : f.getType()).isInstance(o)) continue;
                for (RealmObject r : table.getValue().values()) {
                    Object v = get(f, r);
                    if (v == o) set(f, r, null);
                    else if (list && v != null) ((List<?>) v).removeIf(e -> e == o);
                }
            }
        }
        changed();
    }

    // ---- transactions and notifications ----

    void begin() {
        writeLock.lock();
    }

    void commit() {
        synchronized (this) {
            version++;
            Looper me = Looper.myLooper();
            if (me != null && visible.containsKey(me)) visible.put(me, version);
        }
        boolean outermost = writeLock.getHoldCount() == 1;
        writeLock.unlock();
        if (outermost) publish();
    }

    /** A write outside a transaction is published at once; inside one, at commit. */
    private void changed() {
        version++;
        // A write with no open transaction is accepted and published at once in this stub, unlike
        // Realm, which throws an IllegalStateException for changing managed data outside a write
        // transaction.
        if (!writeLock.isHeldByCurrentThread()) {
            Looper me = Looper.myLooper();
            if (me != null && visible.containsKey(me)) visible.put(me, version);
            publish();
        }
    }

    private synchronized void publish() {
        for (Iterator<Looper> it = visible.keySet().iterator(); it.hasNext(); ) {
            Looper looper = it.next();
            if (pending.add(looper) && !new Handler(looper).post(() -> advance(looper))) {
                pending.remove(looper);
                it.remove();
            }
        }
    }

    /** Runs on {@code looper}: its results catch up with the latest version and changed ones notify their listeners. */
    private void advance(Looper looper) {
        List<RealmResults<?>> targets = new ArrayList<>();
        synchronized (this) {
            pending.remove(looper);
            visible.put(looper, version);
            for (Map.Entry<RealmResults<?>, Looper> e : observed.entrySet()) {
                if (e.getValue() == looper) targets.add(e.getKey());
            }
        }
        for (RealmResults<?> results : targets) results.deliver();
    }

    /** The version results living on {@code looper} see now. */
    synchronized long visibleVersion(Looper looper) {
        if (looper == null || looper != Looper.myLooper() || writeLock.isHeldByCurrentThread()) return version;
        Long v = visible.get(looper);
        return v == null ? version : v;
    }

    synchronized void watch(Looper looper) {
        if (looper != null && !visible.containsKey(looper)) visible.put(looper, version);
    }

    synchronized void observe(RealmResults<?> results, Looper looper, boolean on) {
        if (on) {
            observed.put(results, looper);
            watch(looper);
        } else {
            observed.remove(results);
        }
    }

    static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
