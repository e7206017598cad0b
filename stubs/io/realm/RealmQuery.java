// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions are ANDed; or() starts a new alternative in the current group (AND binds tighter);
 * not() negates the next condition or group; an empty group matches everything.
 */
public class RealmQuery<E> {
    private final RealmStore store;
    private final RealmStore.Meta meta;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean negateNext;
    private String[] sortFields;
    private Sort[] sortOrders;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.meta = RealmStore.meta(clazz);
        groups.push(new Group(false));
    }

    /** Alternatives of AND-ed conditions: true when all conditions of some alternative hold. */
    private static final class Group implements Predicate<Object> {
        final boolean negated;
        final List<List<Predicate<Object>>> alternatives = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object o) {
            for (List<Predicate<Object>> conditions : alternatives) {
                boolean all = true;
                for (Predicate<Object> c : conditions) {
                    if (!c.test(o)) {
                        all = false;
                        break;
                    }
                }
                if (all) return true;
            }
            return false;
        }
    }

    private void add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
    }

    private RealmQuery<E> test(String fieldName, Predicate<Object> onValue) {
        Field f = meta.field(fieldName);
        boolean negate = negateNext;
        negateNext = false;
        add(o -> negate != onValue.test(RealmStore.get(f, o)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A field that is not a String never matches here, where Realm throws an
        // IllegalArgumentException for the type mismatch.
        return test(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return test(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return test(fieldName, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return test(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) throw new UnsupportedOperationException("endGroup() without a matching beginGroup()");
        Group group = groups.pop();
        add(o -> group.negated != group.test(o));
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        for (String name : fieldNames) meta.field(name);
        this.sortFields = fieldNames.clone();
        this.sortOrders = sortOrders.clone();
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, meta.type, groups.peekLast(), sortFields, sortOrders);
    }

    public E findFirst() {
        List<E> rows = store.find(meta.type, groups.peekLast(), sortFields, sortOrders);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
