// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

public interface OrderedCollectionChangeSet {
    /** Positions, in the new results, of the objects that were not in the previous ones. */
    int[] getInsertions();
}
