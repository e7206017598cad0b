// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import android.content.Context;

import org.json.JSONObject;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A handle on the store of the default configuration (one store per configuration path, so a new
 * files directory starts empty). Writes are also accepted outside a transaction, and a failed
 * transaction is not rolled back.
 */
public class Realm implements Closeable {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    static synchronized Context applicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("no configuration given");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        return new Realm(RealmStore.forPath(configuration == null ? "default.realm" : configuration.getPath()));
    }

    @Override
    public void close() {
        // Nothing to release: the store outlives its handles.
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    public void executeTransaction(Transaction transaction) {
        store.begin();
        try {
            transaction.execute(this);
        } finally {
            store.commit();
        }
    }

    public void insertOrUpdate(RealmModel object) {
        store.upsert(object, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return store.detach(realmObject, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) copies.add(store.detach(object, done));
        return copies;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        return (E) store.fromJson(clazz, json);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
