/*
 * Realm-stored model of a mail draft, keyed by a unique string primary key and indexed by mailbox,
 * folder, next folder, mail and virtual id. Equality, hashing and ordering all rest on the primary
 * key alone, so two drafts with the same key count as the same draft whatever their other fields
 * hold. Beyond plain accessors it builds two display strings: a date whose form depends on whether
 * it falls today or in the current year, and the first recipient taken from the comma-separated To
 * field.
 */
package it.soltaria.mobile.legalmail.model;

import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

public class Draft extends RealmObject implements Comparable<Draft> {

    /**
     * These strings equal the persisted field names, so renaming a field means changing the
     * matching constant too.
     */
    static final String FOLDER_ID = "folderId";
    static final String PRIMARY_KEY = "primaryKey";

    static final String MAILBOX_ID = "mailboxId";
    static final String NEXT_FOLDER_ID = "nextFolderId";
    static final String MAIL_ID = "mailId";
    static final String DATE_KEY = "date";

    /**
     * Realm keeps this unique per draft and, being required, never stores it as null.
     */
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
     * Unlike mailboxId and folderId, the next folder, mail and virtual ids may stay null.
     */
    @Index
    private String nextFolderId;

    @Index
    private String mailId;

    @Index
    private String virtualId;

    private String fromEmail;
    private String fromDisplayName;
    private Date date;
    private String toAddresses;
    private String ccAddresses;
    private String subject;
    private String body;

    private RealmList<Attachment> attachments;

    /**
     * Only a Realm-generated proxy subclass needs its object context injected; a plain new Draft()
     * skips the call.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public Draft() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Compares only primary keys, so two unsaved drafts whose keys are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Draft)) return false;
        Draft draft = (Draft) o;
        return Objects.equals(primaryKey, draft.primaryKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryKey);
    }

    @Override
    @NonNull
    public String toString() {
        return "Draft{" +
                "primaryKey='" + primaryKey + '\'' +
                ", mailboxId='" + mailboxId + '\'' +
                ", folderId='" + folderId + '\'' +
                ", nextFolderId='" + nextFolderId + '\'' +
                ", mailId='" + mailId + '\'' +
                ", virtualId='" + virtualId + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }

    /**
     * Lexicographic order on the primary key; a null key on either side makes String.compareTo
     * throw NullPointerException.
     */
    @Override
    public int compareTo(@NonNull Draft draft) {
        return getPrimaryKey().compareTo(draft.getPrimaryKey());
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

    @Nullable
    public String getNextFolderId() {
        return nextFolderId;
    }

    public void setNextFolderId(@Nullable String nextFolderId) {
        this.nextFolderId = nextFolderId;
    }

    @Nullable
    public String getMailId() {
        return mailId;
    }

    public void setMailId(@Nullable String mailId) {
        this.mailId = mailId;
    }

    @Nullable
    public String getVirtualId() {
        return virtualId;
    }

    public void setVirtualId(@Nullable String virtualId) {
        this.virtualId = virtualId;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public void setFromEmail(String fromEmail) {
        this.fromEmail = fromEmail;
    }

    public String getFromDisplayName() {
        return fromDisplayName;
    }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }

    public String getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    public void setBody(@Nullable String body) {
        this.body = body;
    }

    /**
     * Returns an empty list instead of null: the list is created on the first call and kept in the
     * field, so later calls return the same list.
     */
    @NonNull
    public RealmList<Attachment> getAttachments() {
        if (attachments == null) {
            attachments = new RealmList<>();
        }
        return attachments;
    }

    public void setAttachments(@NonNull RealmList<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Returns an empty string when no date is set, only the short time for a date that is today,
     * and otherwise a medium date with a short time, without the year when the year is the current
     * one.
     */
    public String getFormattedDate() {
        if (getDate() == null) {
            return "";
        }
        SimpleDateFormat dateFormatToView;

        if (DateUtils.isToday(getDate().getTime())) {
            dateFormatToView = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        } else {
            // The year is taken in the default time zone, the same one the "today" check uses.
            Calendar calMail = Calendar.getInstance();
            calMail.setTime(getDate());

            dateFormatToView = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            // Drop the year from the pattern when the date falls in the current year
            if (calMail.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                // The year letters are removed together with the punctuation and spaces around
                // them, and ", " is put in their place; for example "MMM d, y, h:mm a" becomes
                // "MMM d, h:mm a".
                String replaceAll = dateFormatToView.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ", ");
                try {
                    dateFormatToView.applyPattern(replaceAll);
                } catch (IllegalArgumentException | NullPointerException e) {
                    // If the edited pattern is rejected, a fixed month, day and 12-hour time
                    // pattern is used instead.
                    dateFormatToView.applyPattern("MMM d, h:mm a");
                }
            }
        }
        return dateFormatToView.format(getDate());
    }

    /**
     * Returns the first recipient's display name if it has one, otherwise the bare address, and
     * otherwise the trimmed raw text.
     */
    @NonNull
    public String getFirstToToDisplay() {

        if (TextUtils.isEmpty(getToAddresses()))
            return "";

        String toAddresses = getToAddresses();

        // StringTokenizer skips empty tokens, so a leading comma is ignored and a string holding
        // only commas yields no token.
        final StringTokenizer toList = new StringTokenizer(toAddresses, ",");
        if (!toList.hasMoreTokens())
            return "";

        int firstBracket;
        String tkn = toList.nextToken();

        firstBracket = tkn.indexOf("<");
        if (firstBracket > 0 && !tkn.substring(0, firstBracket).isEmpty()) {
            return tkn.substring(0, firstBracket);
        } else if (firstBracket >= 0 && tkn.contains(">")) {
            return tkn.substring(firstBracket + 1, tkn.indexOf(">"));
        } else {
            return tkn.trim();
        }

    }
}
