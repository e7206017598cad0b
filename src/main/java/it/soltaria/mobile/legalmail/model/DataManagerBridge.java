/*
 * Implements Repository by passing the Realm opened in the constructor to DataManager.fetchFolder;
 * as a Realm instance it is usable only on the thread that created this object.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.Realm;

public class DataManagerBridge implements Repository {
    private Realm realm;

    public DataManagerBridge() {
        realm = Realm.getDefaultInstance();
    }

    @Nullable @Override
    public Folder fetchFolder(@NonNull String mailboxId, @NonNull String folderId) {
        return DataManager.getInstance().fetchFolder(realm, mailboxId, folderId);
    }
}
