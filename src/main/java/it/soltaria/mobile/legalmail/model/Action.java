/*
 * Realm entity for a stored operation on a mailbox, identified by a unique primary key and
 * carrying a type string, two attempt counters, a timestamp and optional targets: mails, a
 * destination folder, an attachment or a draft key. The public getters and setters go through the
 * realmGet$ and realmSet$ accessors; on an unmanaged object these read and write the plain fields,
 * while the Realm proxy subclass overrides them to use the database. equals and hashCode use only
 * the primary key, while compareTo orders by timestamp.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;
import io.realm.it_soltaria_mobile_legalmail_model_ActionRealmProxyInterface;

import java.util.Objects;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Action extends RealmObject implements Comparable<Action>,
        it_soltaria_mobile_legalmail_model_ActionRealmProxyInterface {
//region CONSTANTS AND VARIABLES
    /** Note: this has to be the name of the primaryKey field (1:1) */
    static final String PRIMARY_KEY = "primaryKey";
    // Field names for Realm queries; each must equal its field's name exactly, as with
    // PRIMARY_KEY.
    static final String TIMESTAMP_KEY = "timestamp";
    static final String RETRY_ATTEMPTS = "retryAttempts";

    @PrimaryKey @Required
    private String primaryKey;
    @Required
    private String mailboxId;
    @Required
    private String type;
    // Two separate counters: retryAttempts has an increment helper and a query key constant,
    // executionAttempts has neither.
    private int executionAttempts;
    private int retryAttempts;
    private long timestamp;
    // Links to stored Mail rows; on an unmanaged object it stays null until set.
    private RealmList<Mail> mails;
    private String destinationFolderId;
    private Attachment attachment;
    private String draftPrimaryKey;
//endregion

//region CONSTRUCTORS (eg INITIALIZERS)
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public Action() {
        // When the object is a Realm proxy, the object context is injected before any field
        // access; a plain new Action() skips this and stays unmanaged.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
//endregion

//region SUPERCLASS OVERRIDES
    @Override
    public boolean equals(Object o) {
        // Identity is the primary key alone: two Actions with the same key but different type or
        // counters are equal, and hashCode hashes the same single value, so both agree in sets and
        // maps.
        if (this == o) return true;
        if (!(o instanceof Action)) return false;
        Action action = (Action) o;
        return Objects.equals(getPrimaryKey(), action.getPrimaryKey());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPrimaryKey());
    }

    @NonNull @Override
    public String toString() {
        return "Action{" +
                "primaryKey='" + getPrimaryKey() + '\'' +
                ", type='" + getType() + '\'' +
                ", executionAttempts='" + getExecutionAttempts() + '\'' +
                ", retryAttempts='" + getRetryAttempts() + '\'' +
                '}';
    }
//endregion

//region GETTERS/SETTERS

    @NonNull public String getPrimaryKey() {
        return realmGet$primaryKey();
    }

    public void setPrimaryKey(@NonNull String primaryKey) {
        realmSet$primaryKey(primaryKey);
    }

    @NonNull public String getMailboxId() {
        return realmGet$mailboxId();
    }

    public void setMailboxId(@NonNull String mailboxId) {
        realmSet$mailboxId(mailboxId);
    }

    @NonNull public String getType() {
        return realmGet$type();
    }

    public void setType(@NonNull String type) {
        realmSet$type(type);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setTimestamp(long timestamp) {
        realmSet$timestamp(timestamp);
    }

    public int getExecutionAttempts() {
        return realmGet$executionAttempts();
    }

    public void setExecutionAttempts(int executionAttempts) {
        realmSet$executionAttempts(executionAttempts);
    }

    public int getRetryAttempts() {
        return realmGet$retryAttempts();
    }

    public void setRetryAttempts(int number) {
        realmSet$retryAttempts(number);
    }

    // Read-modify-write through the accessors, so 2 becomes 3; on a managed object Realm requires
    // this to run inside a write transaction.
    public void increaseRetryAttempts() {
        realmSet$retryAttempts(realmGet$retryAttempts() + 1);
    }

    public RealmList<Mail> getMails() {
        return realmGet$mails();
    }

    public void setMails(RealmList<Mail> mails) {
        realmSet$mails(mails);
    }

    public String getDestinationFolderId() {
        return realmGet$destinationFolderId();
    }

    public void setDestinationFolderId(String destinationFolderId) {
        realmSet$destinationFolderId(destinationFolderId);
    }

    public String getDraftPrimaryKey() {
        return realmGet$draftPrimaryKey();
    }

    public void setDraftPrimaryKey(String draftPrimaryKey) {
        realmSet$draftPrimaryKey(draftPrimaryKey);
    }

    public Attachment getAttachment() {
        return realmGet$attachment();
    }

    public void setAttachment(Attachment attachment) {
        realmSet$attachment(attachment);
    }
//endregion

    @Override
    public int compareTo(@NonNull Action action) {
        // Orders by timestamp, oldest first: timestamps 100 and 250 give a negative result, so the
        // 100 action sorts first. Two different actions with the same timestamp compare as 0
        // though equals is false, so a sorted set would keep only one of them.
        return Long.compare(this.getTimestamp(), action.getTimestamp());
    }

//region REALM PROXY ACCESSORS
    @Override
    public Attachment realmGet$attachment() {
        // Plain field access; the Realm proxy overrides this and every accessor below to use the
        // database instead.
        return attachment;
    }

    @Override
    public String realmGet$destinationFolderId() {
        return destinationFolderId;
    }

    @Override
    public String realmGet$draftPrimaryKey() {
        return draftPrimaryKey;
    }

    @Override
    public int realmGet$executionAttempts() {
        return executionAttempts;
    }

    @Override
    public String realmGet$mailboxId() {
        return mailboxId;
    }

    @Override
    public RealmList realmGet$mails() {
        return mails;
    }

    @Override
    public String realmGet$primaryKey() {
        return primaryKey;
    }

    @Override
    public int realmGet$retryAttempts() {
        return retryAttempts;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$attachment(Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public void realmSet$destinationFolderId(String destinationFolderId) {
        this.destinationFolderId = destinationFolderId;
    }

    @Override
    public void realmSet$draftPrimaryKey(String draftPrimaryKey) {
        this.draftPrimaryKey = draftPrimaryKey;
    }

    @Override
    public void realmSet$executionAttempts(int executionAttempts) {
        this.executionAttempts = executionAttempts;
    }

    @Override
    public void realmSet$mailboxId(String mailboxId) {
        this.mailboxId = mailboxId;
    }

    @Override
    public void realmSet$mails(RealmList mails) {
        this.mails = mails;
    }

    @Override
    public void realmSet$primaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public void realmSet$retryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
//endregion
}
