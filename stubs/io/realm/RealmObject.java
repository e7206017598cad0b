// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

/** A managed object is the instance kept in the store; a deleted one stays managed but is no longer valid. */
public abstract class RealmObject implements RealmModel {
    transient RealmStore realm$store;
    transient Object realm$key;
    transient boolean realm$deleted;

    public boolean isValid() {
        return !realm$deleted;
    }

    public boolean isManaged() {
        return realm$store != null;
    }

    public void deleteFromRealm() {
        if (realm$store == null) {
            throw new IllegalArgumentException("only a stored object can be deleted");
        }
        realm$store.delete(this);
    }
}
