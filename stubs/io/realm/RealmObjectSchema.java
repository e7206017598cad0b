// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records the fields a migration adds; the stored objects take their fields from the model classes. */
public class RealmObjectSchema {
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        fields.put(fieldName, fieldType);
        return this;
    }
}
