// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A live list: it re-runs its query when the version its thread sees has moved (at once inside a
 * write transaction; on a looper thread, after its own commits or when the change notification
 * reaches the looper). Iterators walk a snapshot. Listeners run on the looper of the creating
 * thread (the main looper for other threads), after commits that changed the rows or their fields.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final RealmStore store;
    private final Class<?> type;
    private final Predicate<Object> where;
    private final String[] sortFields;
    private final Sort[] sortOrders;
    private final Looper looper = Looper.myLooper();
    private final List<OrderedRealmCollectionChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long seen;
    private List<E> delivered;
    private int[] deliveredSignature;

    RealmResults(RealmStore store, Class<?> type, Predicate<Object> where, String[] sortFields, Sort[] sortOrders) {
        this.store = store;
        this.type = type;
        this.where = where;
        this.sortFields = sortFields;
        this.sortOrders = sortOrders;
        store.watch(looper);
        rows();
    }

    private List<E> rows() {
        synchronized (store) {
            if (rows == null || store.visibleVersion(looper) > seen) {
                rows = store.find(type, where, sortFields, sortOrders);
                seen = store.version();
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(store, type, where, new String[]{fieldName}, new Sort[]{sortOrder});
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        for (E o : all) store.delete((RealmObject) o);
        return !all.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listeners.contains(listener)) return;
        if (listeners.isEmpty()) {
            synchronized (store) {
                delivered = rows();
                deliveredSignature = store.signature(delivered);
            }
        }
        listeners.add(listener);
        store.observe(this, looper != null ? looper : Looper.getMainLooper(), true);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) store.observe(this, null, false);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        store.observe(this, null, false);
    }

    /** Called on the listeners' looper after a commit. */
    void deliver() {
        List<E> now;
        int[] signature;
        synchronized (store) {
            now = rows();
            signature = store.signature(now);
        }
        if (listeners.isEmpty() || Arrays.equals(signature, deliveredSignature)) return;
        Set<Object> before = RealmStore.identitySet();
        before.addAll(delivered);
        Set<Object> after = RealmStore.identitySet();
        after.addAll(now);
        // Old positions of the rows gone, new positions of the rows come; a kept row counts as
        // changed (new position) when its fields changed or the kept rows changed their order.
        List<Integer> deletions = new ArrayList<>(), insertions = new ArrayList<>(), changes = new ArrayList<>();
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < delivered.size(); i++) {
            if (after.contains(delivered.get(i))) kept.add(i);
            else deletions.add(i);
        }
        int k = 0;
        for (int i = 0; i < now.size(); i++) {
            if (!before.contains(now.get(i))) {
                insertions.add(i);
                continue;
            }
            int old = kept.get(k++);
            if (delivered.get(old) != now.get(i) || deliveredSignature[old] != signature[i]) changes.add(i);
        }
        int[] deleted = ints(deletions), inserted = ints(insertions), changed = ints(changes);
        delivered = now;
        deliveredSignature = signature;
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet() {
            public int[] getDeletions() { return deleted; }
            public int[] getInsertions() { return inserted; }
            public int[] getChanges() { return changed; }
        };
        for (OrderedRealmCollectionChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this, changeSet);
        }
    }

    private static int[] ints(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
}
