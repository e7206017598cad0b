// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = classes.get(className);
        if (schema == null) {
            schema = new RealmObjectSchema();
            classes.put(className, schema);
        }
        return schema;
    }
}
