/*
 * Realm-persisted model of one mailbox, holding its id, display name, address text and a folder
 * count. Equality and hashing depend only on primaryKey, as in Mail, and toString prints every
 * stored field.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Objects;

public class Mailbox extends RealmObject {

    /**
     * Each key equals the name of the field it labels, so renaming a field means changing its
     * constant too.
     */
    static final String PRIMARY_KEY = "primaryKey";
    static final String MAILBOX_ID = "mailboxId";
    static final String DISPLAY_NAME = "displayName";
    static final String ADDRESSES_KEY = "addresses";
    static final String FOLDER_COUNT = "folderCount";

    /**
     * The sole identity used by equals and hashCode; mailboxId is stored separately and plays no
     * part in equality.
     */
    @PrimaryKey @Required private String primaryKey;
    @Required private String mailboxId;
    @Required private String displayName;
    private String addresses;
    /**
     * Plain int that defaults to 0 until it is set.
     */
    private int folderCount;

    /**
     * Realm needs a public no-argument constructor; the annotation marks it as meant to be
     * protected outside tests.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public Mailbox() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Mailbox)) return false;
        Mailbox mailbox = (Mailbox) o;
        // Objects.equals keeps the comparison null-safe when a key is still unset.
        return Objects.equals(getPrimaryKey(), mailbox.getPrimaryKey());
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(getPrimaryKey());
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Mailbox{");
        // Reads the fields directly, with no isValid check like the one in Mail.toString.
        sb.append("primaryKey='").append(getPrimaryKey()).append('\'');
        sb.append(", mailboxId='").append(getMailboxId()).append('\'');
        sb.append(", displayName='").append(getDisplayName()).append('\'');
        sb.append(", addresses='").append(getAddresses()).append('\'');
        sb.append(", folderCount=").append(getFolderCount());
        sb.append('}');
        return sb.toString();
    }

    @NonNull public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(@NonNull String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @NonNull public String getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(@NonNull String id) {
        this.mailboxId = id;
    }

    @NonNull public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(@NonNull String displayName) {
        this.displayName = displayName;
    }

    public String getAddresses() {
        return addresses;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public void setFolderCount(int folderCount) {
        this.folderCount = folderCount;
    }
}
