/*
 * Realm entity for one mail attachment, keyed by a unique primary key and indexed by attachment,
 * mail, folder and mailbox ids for lookups. getMap and the Map constructor convert between the
 * entity and a plain map whose keys are the field-name constants, so a map from getMap rebuilds an
 * equal unmanaged Attachment. Getters, setters and both conversions go through the realmGet$ and
 * realmSet$ accessors, which the Realm proxy subclass overrides to reach the database. Equality
 * and hashing use the primary key alone.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;
import io.realm.it_soltaria_mobile_legalmail_model_AttachmentRealmProxyInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Attachment extends RealmObject implements it_soltaria_mobile_legalmail_model_AttachmentRealmProxyInterface {
//region CONSTANTS AND VARIABLES
    /** Note: this has to be the name of the primaryKey field (1:1) */
    static final String PRIMARY_KEY = "primaryKey";
    // Each constant equals its field's name and is also the map key in getMap and the Map
    // constructor, so renaming a field means changing its constant for both uses.
    static final String ATTACHMENT_ID = "attachmentId";
    static final String MAIL_ID = "mailId";
    static final String FOLDER_ID = "folderId";
    static final String MAILBOX_ID = "mailboxId";
    static final String FILENAME_KEY = "filename";
    static final String SIZE_KEY = "size";
    static final String IS_MESSAGE = "isMessage";
    static final String MIME_TYPE = "mimeType";

    @PrimaryKey @Required
    private String primaryKey;          //1:1 mapping
    @Index @Required
    private String attachmentId;        //1:N mapping
    // Unlike the other indexed ids this one is not @Required, so the store accepts a null mailId.
    @Index
    private String mailId;
    @Index @Required
    private String folderId;
    @Index @Required
    private String mailboxId;
    // filename and mimeType may be null; size and isMessage are primitives, so they default to 0
    // and false when unset.
    private String filename;
    private int size;
    private boolean isMessage;
    private String mimeType;
//endregion

//region CONSTRUCTORS (eg INITIALIZERS)
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public Attachment() {
        // Injects the Realm object context only when running as a proxy; a plain new Attachment()
        // stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
//endregion

//region SUPERCLASS OVERRIDES
    @Override
    public boolean equals(Object o) {
        // Two attachments with the same primary key are equal even if filename or size differ;
        // hashCode uses the same key, so sets and maps treat them as one entry.
        if (this == o) return true;
        if (!(o instanceof Attachment)) return false;
        Attachment attachment = (Attachment) o;
        return Objects.equals(getPrimaryKey(), attachment.getPrimaryKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPrimaryKey());
    }

    @Override @NonNull
    public String toString() {
        // Prints the ids and filename only; size, isMessage and mimeType are left out.
        return "Attachment{" +
                "primaryKey='" + getPrimaryKey() + '\'' +
                ", mailboxId='" + getMailboxId() + '\'' +
                ", folderId='" + getFolderId() + '\'' +
                ", mailId='" + getMailId() + '\'' +
                ", attachmentId='" + getAttachmentId() + '\'' +
                ", filename='" + getFilename() + '\'' +
                '}';
    }
//endregion

//region CUSTOM METHODS
    public Map<String, Object> getMap() {
        // Builds a new HashMap on each call; size and isMessage are boxed to Integer and Boolean,
        // and null strings are stored as null values.
        Map<String, Object> map = new HashMap<>();
        map.put(PRIMARY_KEY, realmGet$primaryKey());
        map.put(ATTACHMENT_ID, realmGet$attachmentId());
        map.put(MAIL_ID, realmGet$mailId());
        map.put(FOLDER_ID, realmGet$folderId());
        map.put(MAILBOX_ID, realmGet$mailboxId());
        map.put(FILENAME_KEY, realmGet$filename());
        map.put(SIZE_KEY, realmGet$size());
        map.put(IS_MESSAGE, realmGet$isMessage());
        map.put(MIME_TYPE, realmGet$mimeType());
        return map;
    }

    public Attachment(Map<String, Object> map) {
        // Same proxy check as the no-arg constructor, done before the setters run.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Each value is cast to its field's type; a missing string key leaves that field null.
        this.realmSet$primaryKey((String) map.get(PRIMARY_KEY));
        this.realmSet$attachmentId((String) map.get(ATTACHMENT_ID));
        this.realmSet$mailId((String) map.get(MAIL_ID));
        this.realmSet$folderId((String) map.get(FOLDER_ID));
        this.realmSet$mailboxId((String) map.get(MAILBOX_ID));
        this.realmSet$filename((String) map.get(FILENAME_KEY));
        // size and isMessage are unboxed: a missing key throws NullPointerException and a value of
        // another type, such as 1024L instead of 1024, throws ClassCastException; a map with size
        // 1024 and isMessage false sets exactly those values.
        this.realmSet$size((Integer) map.get(SIZE_KEY));
        this.realmSet$isMessage((Boolean) map.get(IS_MESSAGE));
        this.realmSet$mimeType((String) map.get(MIME_TYPE));
    }
//endregion

//region GETTERS/SETTERS

    @NonNull public String getPrimaryKey() {
        return realmGet$primaryKey();
    }

    public void setPrimaryKey(@NonNull String primaryKey) {
        realmSet$primaryKey(primaryKey);
    }

    @NonNull public String getAttachmentId() {
        return realmGet$attachmentId();
    }

    public void setAttachmentId(@NonNull String attachmentId) {
        realmSet$attachmentId(attachmentId);
    }

    @NonNull public String getMailId() {
        return realmGet$mailId();
    }

    public void setMailId(@NonNull String mailId) {
        realmSet$mailId(mailId);
    }

    @NonNull public String getFolderId() {
        return realmGet$folderId();
    }

    public void setFolderId(@NonNull String folderId) {
        realmSet$folderId(folderId);
    }

    @NonNull public String getMailboxId() {
        return realmGet$mailboxId();
    }

    public void setMailboxId(@NonNull String mailboxId) {
        realmSet$mailboxId(mailboxId);
    }

    public String getFilename() {
        return realmGet$filename();
    }

    public void setFilename(String filename) {
        realmSet$filename(filename);
    }

    public int getSize() {
        return realmGet$size();
    }

    public void setSize(int size) {
        realmSet$size(size);
    }

    public String getMimeType() {
        return realmGet$mimeType();
    }

    public void setMimeType(String mimeType) {
        realmSet$mimeType(mimeType);
    }

    public boolean isMessage() {
        return realmGet$isMessage();
    }

    public void setIsMessage(boolean isMessage) {
        realmSet$isMessage(isMessage);
    }
//endregion

//region REALM PROXY ACCESSORS
    @Override
    public String realmGet$attachmentId() {
        // Plain field access; the Realm proxy overrides this and every accessor below to use the
        // database instead.
        return attachmentId;
    }

    @Override
    public String realmGet$filename() {
        return filename;
    }

    @Override
    public String realmGet$folderId() {
        return folderId;
    }

    @Override
    public boolean realmGet$isMessage() {
        return isMessage;
    }

    @Override
    public String realmGet$mailId() {
        return mailId;
    }

    @Override
    public String realmGet$mailboxId() {
        return mailboxId;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public int realmGet$size() {
        return size;
    }

    @Override
    public void realmSet$attachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    @Override
    public void realmSet$filename(String filename) {
        this.filename = filename;
    }

    @Override
    public void realmSet$folderId(String folderId) {
        this.folderId = folderId;
    }

    @Override
    public void realmSet$isMessage(boolean isMessage) {
        this.isMessage = isMessage;
    }

    @Override
    public void realmSet$mailId(String mailId) {
        this.mailId = mailId;
    }

    @Override
    public void realmSet$mailboxId(String mailboxId) {
        this.mailboxId = mailboxId;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void realmSet$size(int size) {
        this.size = size;
    }
//endregion
}
