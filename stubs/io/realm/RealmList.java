// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

/** A plain list; the store keeps its own RealmList of stored objects for each list field. */
public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }
}
