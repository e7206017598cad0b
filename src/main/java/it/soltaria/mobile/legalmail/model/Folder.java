/*
 * Realm-stored model of a mail folder, keyed by a unique primary key and indexed by mailbox and
 * folder id. Folders form a tree: each one can link to a parent folder and hold a list of child
 * folders. The class never keeps the parent link and the child list in step with each other, so
 * callers must set both sides themselves. displayPath is not persisted, the three counts are boxed
 * and may be null, and equality and hashing use only the primary key.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.util.Objects;

public class Folder extends RealmObject {

    /**
     * Each constant equals a field name; DISPLAY_PATH names the ignored field, which Realm does
     * not store, and the counts use boxed names that match their fields.
     */
    static final String PATH_KEY = "path";
    static final String PRIMARY_KEY = "primaryKey";

    static final String MAILBOX_ID = "mailboxId";
    static final String FOLDER_ID = "folderId";
    static final String DISPLAY_NAME = "displayName";
    static final String DISPLAY_ORDER = "displayOrder";
    static final String DISPLAY_PATH = "displayPath";
    static final String HAS_CHILDREN = "hasChildren";
    static final String REAL_PATH = "realPath";
    static final String ROLE_KEY = "role";
    static final String UNSEEN_COUNT = "unseenCount";
    static final String MESSAGE_COUNT = "messageCount";
    static final String RECENT_COUNT = "recentCount";

    @PrimaryKey
    @Required
    private String primaryKey;

    @Index
    @Required
    private String mailboxId;

    @Index
    @Required
    private String folderId;

    /**
     * Realm will not store null in these required strings, so the display name, role, path and
     * real path must all be set before the folder is saved.
     */
    @Required
    private String displayName;

    @Required
    private String role;

    @Required
    private String path;

    @Required
    private String realPath;

    private int displayOrder;

    private boolean hasChildren;

    private boolean isReserved;

    /**
     * Setting a parent does not add this folder to the parent's folders list, and adding a child
     * to folders does not set the child's parent.
     */
    private Folder parentFolder;

    private RealmList<Folder> folders;

    /**
     * Not persisted; the value lives only on the Java instance it was set on.
     */
    @Ignore
    private String displayPath;

    /**
     * Boxed so that a count can be null, unlike displayOrder, which defaults to 0.
     */
    private Integer unseenCount;

    private Integer messageCount;

    private Integer recentCount;


    /**
     * As in Draft, only a Realm proxy subclass needs its object context injected here.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public Folder() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Identity comes from the primary key alone, so folders whose keys are both null compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Folder)) return false;
        Folder folder = (Folder) o;
        return Objects.equals(primaryKey, folder.primaryKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryKey);
    }

    @Override
    @NonNull
    public String toString() {
        return "Folder{" +
                "primaryKey='" + primaryKey + '\'' +
                ", mailboxId='" + mailboxId + '\'' +
                ", folderId='" + folderId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", role='" + role + '\'' +
                '}';
    }

    @NonNull
    public String getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(@NonNull String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @NonNull
    public String getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(@NonNull String mailboxId) {
        this.mailboxId = mailboxId;
    }

    @NonNull
    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(@NonNull String folderId) {
        this.folderId = folderId;
    }

    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(@NonNull String name) {
        this.displayName = name;
    }

    @NonNull
    public String getRole() {
        return role;
    }

    public void setRole(@NonNull String role) {
        this.role = role;
    }

    @NonNull
    public String getPath() {
        return path;
    }

    public void setPath(@NonNull String path) {
        this.path = path;
    }

    @NonNull
    public String getRealPath() {
        return realPath;
    }

    public void setRealPath(@NonNull String realPath) {
        this.realPath = realPath;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }

    public Integer getUnseenCount() {
        return unseenCount;
    }

    public void setUnseenCount(Integer unseenCount) {
        this.unseenCount = unseenCount;
    }

    public Integer getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(Integer messageCount) {
        this.messageCount = messageCount;
    }

    public Integer getRecentCount() {
        return recentCount;
    }

    public void setRecentCount(Integer recentCount) {
        this.recentCount = recentCount;
    }

    public boolean isReserved() {
        return isReserved;
    }

    /**
     * The setter keeps the "Is" in its name, while the getter is isReserved().
     */
    public void setIsReserved(boolean isReserved) {
        this.isReserved = isReserved;
    }

    public Folder getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(Folder parentFolder) {
        this.parentFolder = parentFolder;
    }

    /**
     * Never returns null: an empty list is created on the first call and kept in the field.
     */
    @NonNull
    public RealmList<Folder> getFolders() {
        if (folders == null) {
            folders = new RealmList<>();
        }
        return folders;
    }

    public void setFolders(@NonNull RealmList<Folder> folders) {
        this.folders = folders;
    }
}
