package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 *
 * This interface will describe the DataModel Access methods.
 */
public interface Repository {


    /**
     * Provides the Folder of the given mailbox with the given id, if found.
     * @param mailboxId the id of the mailbox
     * @param folderId the id of the folder
     * @return the folder, or null if not found
     */
    @Nullable
    Folder fetchFolder(@NonNull String mailboxId, @NonNull String folderId);
}
