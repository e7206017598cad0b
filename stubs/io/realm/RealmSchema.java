// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

public class RealmSchema {
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
