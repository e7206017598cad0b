// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

/** A migration's added fields have no effect: the stored objects take their fields from the model classes. */
public class RealmObjectSchema {
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        return this;
    }
}
