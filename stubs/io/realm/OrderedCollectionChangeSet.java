// Stand-in for Realm (io.realm) written for this project: an in-memory store with only the members the app calls.
package io.realm;

public interface OrderedCollectionChangeSet {
    /** Positions, in the previous results, of the objects that are no longer in the new ones. */
    int[] getDeletions();

    /** Positions, in the new results, of the objects that were not in the previous ones. */
    int[] getInsertions();

    /** Positions, in the new results, of the objects kept whose fields or place changed. */
    int[] getChanges();
}
