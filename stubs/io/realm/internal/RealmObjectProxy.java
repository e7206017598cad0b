// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm.internal;

/** Never implemented here: stored objects are the model instances themselves, not generated proxies. */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
