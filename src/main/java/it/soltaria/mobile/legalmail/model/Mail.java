/*
 * Realm-persisted model of one mail message, holding its headers, folder placement, status flags,
 * PEC, invoice and order data, and its attachments. Identity rests on primaryKey alone, through
 * equals and hashCode, while compareTo orders mails by mailbox, folder and mail id instead. The
 * display helpers build strings for the UI from the stored fields: a date that depends on today
 * and the current year, a sender name, and the first recipient. The string constants name
 * persisted fields so that other code can refer to them as text.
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

import it.soltaria.mobile.legalmail.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

public class Mail extends RealmObject implements Comparable<Mail> {

    public static final String INVOICE_TYPE_SOLTARIA = "soltaria";
	public static final String INVOICE_TYPE_PA = "fattura_pa";
	/**
	 * Each key equals the name of the field it labels (DATE_KEY is "date" for date, TO_ADDRESS is
	 * "toAddresses"), so renaming a field means changing its constant too.
	 */
	static final String DATE_KEY = "date";
    static final String TYPE_KEY = "type";
    static final String SUBJECT_KEY = "subject";
    static final String PREVIEW_KEY = "preview";
    static final String BODY_KEY = "body";
    static final String PRIMARY_KEY = "primaryKey";
    static final String MAILBOX_ID = "mailboxId";
    static final String FOLDER_ID = "folderId";
    static final String NEXT_FOLDER_ID = "nextFolderId";
    static final String DRAFT_PRIMARY_KEY = "draftPrimaryKey";
    static final String MAIL_ID = "mailId";
    static final String FROM_EMAIL = "fromEmail";
    static final String FROM_DISPLAY_NAME = "fromDisplayName";
    static final String TO_ADDRESS = "toAddresses";
    static final String CC_ADDRESS = "ccAddresses";
    static final String HAS_ATTACHMENTS = "hasAttachments";
    static final String IS_SEEN = "isSeen";
    static final String PEC_TYPE = "pecType";
    static final String PEC_SUBTYPE = "pecSubType";
    static final String IS_DRAFT = "isDraft";
    static final String IS_SPAM = "isSpam";
    static final String IS_TRASH = "isTrash";
    static final String IS_SENT = "isSent";
    static final String IS_PEC = "isPec";
    static final String IS_SIGNED = "isSigned";
    static final String IS_ENCRYPTED = "isEncrypted";
    static final String IS_HTML = "isHtml";
    static final String IS_ORIGINAL = "isOriginal";
    static final String INVOICE_ID = "invoiceId";
    static final String ORDER_ID = "orderId";
    static final String BODY_INVOICE = "bodyInvoice";
    static final String BODY_ORDER = "bodyOrder";
    static final String BUSINESS_TYPE = "businessType";
    static final String BUSINESS_SUB_TYPE = "businessSubType";

    /**
     * The only field that equals and hashCode look at: two Mail objects with the same key are
     * equal even if every other field differs.
     */
    @Required @PrimaryKey private String primaryKey;
    @Required @Index private String mailboxId;
    @Required @Index private String folderId;
    @Index private String nextFolderId;
    @Required @Index private String mailId;
    private String fromEmail;
    private String fromDisplayName;
    private String subject;
    private String toAddresses;
    private String ccAddresses;
    /**
     * Required and indexed for Realm, yet getFormattedDate still guards against null, since an
     * unmanaged instance can lack a date.
     */
    @Required @Index private Date date;
    private boolean isSeen;
    private boolean hasAttachments;
    private String pecType;
    private String pecSubType;
    private boolean isDraft;
    private boolean isSpam;
    private boolean isTrash;
    private boolean isSent;
    private boolean isPec;
    private boolean isSigned;
    private boolean isEncrypted;
    private boolean isHtml;
    private boolean isOriginal;
    private String preview;
    private String body;
	private String draftPrimaryKey;
	@Index
	private String type;
	@Index
	private String invoiceId;
	@Index
	private String orderId;
	@Index
	private String businessType;
	@Index
	private String businessSubType;
	private String bodyInvoice;
	private String bodyOrder;

    /**
     * Stays null on an instance whose list was never set; getAttachments fills it in lazily.
     */
    private RealmList<Attachment> attachments;

    /**
     * Realm needs a public no-argument constructor; the annotation marks it as meant to be
     * protected outside tests.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public Mail() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Mail)) return false;
        Mail mail = (Mail) o;
        // Objects.equals keeps this null-safe when either key is still unset.
        return Objects.equals(getPrimaryKey(), mail.getPrimaryKey());
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal mails land in the same hash
        // bucket.
        return Objects.hash(getPrimaryKey());
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Mail{");
        // A deleted object, or one from a closed Realm, is invalid, and reading its fields would
        // throw, so only the marker text is printed then.
        if(isValid()) {
            sb.append("primaryKey='").append(getPrimaryKey()).append('\'');
            sb.append(", mailboxId='").append(getMailboxId()).append('\'');
            sb.append(", folderId='").append(getFolderId()).append('\'');
            sb.append(", invoiceId='").append(getInvoiceId()).append('\'');
            sb.append(", type='").append(getType()).append('\'');
            sb.append(", nextFolderId='").append(getNextFolderId()).append('\'');
            sb.append(", mailId='").append(getMailId()).append('\'');
            sb.append(", subject='").append(getSubject()).append('\'');
            sb.append(", isDraft=").append(isDraft());
        } else {
            sb.append("invalid");
        }
        sb.append('}');
        return sb.toString();
    }

    @NonNull public String getPrimaryKey() {return primaryKey; }

    public void setPrimaryKey(@NonNull final String primaryKey) { this.primaryKey = primaryKey; }

    @NonNull public String getMailboxId() { return mailboxId; }

    public void setMailboxId(@NonNull final String mailboxId) { this.mailboxId = mailboxId; }

    @NonNull public String getFolderId() { return folderId; }

    public void setFolderId(@NonNull final String folderId) { this.folderId = folderId; }

    @Nullable public String getNextFolderId() { return nextFolderId; }

    public void setNextFolderId(@Nullable final String nextFolderId) {
        this.nextFolderId = nextFolderId;
    }

    @NonNull public String getMailId() { return mailId; }

    public void setMailId(@NonNull String mailId) { this.mailId = mailId; }

    public String getFromEmail() { return fromEmail; }

    public void setFromEmail(String fromEmail) { this.fromEmail = fromEmail; }

    public String getFromDisplayName() { return fromDisplayName; }

    public void setFromDisplayName(String fromDisplayName) {
        this.fromDisplayName = fromDisplayName;
    }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getToAddresses() { return toAddresses; }

    public void setToAddresses(String toAddresses) { this.toAddresses = toAddresses; }

    public String getCcAddresses() { return ccAddresses; }

    public void setCcAddresses(String ccAddresses) { this.ccAddresses = ccAddresses;}

    public Date getDate() { return date; }

    public void setDate(Date date) { this.date = date; }

    public boolean isSeen() { return isSeen; }

    public void setIsSeen(boolean isSeen) { this.isSeen = isSeen; }

    public boolean hasAttachments() { return hasAttachments; }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public String getPecType() { return pecType; }

    public void setPecType(String pecType) { this.pecType = pecType; }

    public String getPecSubType() { return pecSubType; }

    public void setPecSubType(String pecSubType) { this.pecSubType = pecSubType; }

    public boolean isDraft() { return isDraft; }

    public void setIsDraft(boolean isDraft) { this.isDraft = isDraft; }

    public boolean isSpam() { return isSpam; }

    public void setIsSpam(boolean isSpam) { this.isSpam = isSpam; }

    public boolean isTrash() { return isTrash; }

    public void setIsTrash(boolean isTrash) { this.isTrash = isTrash; }

    public boolean isSent() { return isSent; }

    public void setIsSent(boolean isSent) { this.isSent = isSent; }

    public boolean isPec() { return isPec; }

    public void setIsPec(boolean isPec) { this.isPec = isPec; }

    public boolean isSigned() { return isSigned; }

    public void setIsSigned(boolean isSigned) { this.isSigned = isSigned;}

    public boolean isEncrypted() { return isEncrypted; }

    public void setIsEncrypted(boolean isEncrypted) { this.isEncrypted = isEncrypted; }

    public boolean isHtml() { return isHtml; }

    public void setIsHtml(boolean isHtml) { this.isHtml = isHtml;}

    public boolean isOriginal() { return isOriginal; }

    public void setIsOriginal(boolean isOriginal) { this.isOriginal = isOriginal; }

    public String getPreview() { return preview; }

    public void setPreview(String preview) { this.preview = preview; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public String getDraftPrimaryKey() { return draftPrimaryKey; }

    public void setDraftPrimaryKey(String draftPrimaryKey) {
        this.draftPrimaryKey = draftPrimaryKey;
    }

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getBusinessSubType() {
		return businessSubType;
	}

	public void setBusinessSubType(String businessSubType) {
		this.businessSubType = businessSubType;
	}

	public String getBodyInvoice() {
		return bodyInvoice;
	}

	public void setBodyInvoice(String bodyInvoice) {
		this.bodyInvoice = bodyInvoice;
	}

	public String getBodyOrder() {
		return bodyOrder;
	}

	public void setBodyOrder(String bodyOrder) {
		this.bodyOrder = bodyOrder;
	}

	/**
	 * Any non-null invoiceId counts, even an empty string, whereas isOrder also requires a
	 * non-empty id.
	 */
	public boolean isInvoice(){
		return getInvoiceId()!=null;
	}

	public boolean isOrder(){
		// Both null and "" give false.
		return getOrderId() != null && !getOrderId().isEmpty();
	}

	@NonNull public RealmList<Attachment> getAttachments() {
        // Creates and keeps an empty list the first time, so callers never receive null and later
        // calls return the same list.
        if(attachments == null) {
            attachments = new RealmList<>();
        }
        return attachments; }

    public void setAttachments(@NonNull RealmList<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Returns "" when there is no date. A date from today shows only a short time. Any other date
     * shows a medium date plus a short time, and the year is dropped when it matches the current
     * year.
     */
    public String getFormattedDate() {
        if (getDate() == null) {
            return "";
        }
        SimpleDateFormat dateFormat;
        if (DateUtils.isToday(getDate().getTime())) {
            int style = DateFormat.SHORT;
            dateFormat = (SimpleDateFormat) DateFormat.getTimeInstance(style, Locale.getDefault());
        } else {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(getDate());
            int dateStyle = DateFormat.MEDIUM;
            int timeStyle = DateFormat.SHORT;
            dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
            // Compares calendar years in the default time zone, which decides whether the year is
            // removed.
            int dateYear = dateCalendar.get(Calendar.YEAR);
            Calendar currentCalendar = Calendar.getInstance();
            int currentYear = currentCalendar.get(Calendar.YEAR);
            if (dateYear == currentYear) {
                // Dates in the current year are shown without the year
                try {
                    String currentPattern = dateFormat.toPattern();
                    // Matches a run of y letters together with the non-letter characters around
                    // it. For a pattern such as "d MMM y, HH:mm", the part " y, " becomes ", ",
                    // giving "d MMM, HH:mm". For "MMM d, y h:mm a", the part ", y " is replaced,
                    // giving "MMM d, h:mm a".
                    String yearRegex = "[^\\p{Alpha}]*y+[^\\p{Alpha}]*";
                    String newPattern = currentPattern.replaceAll(yearRegex, ", ");
                    dateFormat.applyPattern(newPattern);
                } catch (IllegalArgumentException e) {
                    Log.e("Mail", "Can't remove y symbols from pattern", e);
                }
            }
        }
        return dateFormat.format(getDate());
    }

    /**
     * A non-null display name wins even when it is empty; otherwise the raw email is returned,
     * which may itself be null.
     */
    public String getFromToDisplay() {
        if (getFromDisplayName() != null) {
            return getFromDisplayName();
        } else {
            return getFromEmail();
        }
    }

    /**
     * Takes the first comma-separated entry of toAddresses and returns the name before "<" when
     * there is one, else the address inside "<>", else the entry unchanged. Empty or null input
     * gives "".
     */
    public String getFirstToToDisplay(){
        if (TextUtils.isEmpty(getToAddresses())) {
            return "";
        } else {
            String toList = getToAddresses();
            StringTokenizer st = new StringTokenizer(toList, ",");
            String first = st.nextToken();
            int pos = first.indexOf("<");
            if (pos > 0 && !first.substring(0,pos).isEmpty()) {
                return first.substring(0, pos);
            } else {
                if(first.indexOf(">") > 0) {
                    return first.substring(first.indexOf("<") + 1, first.indexOf(">"));
                } else {
                    return first;
                }
            }
        }
    }

    /**
     * Linear scan in list order that returns the first attachment whose id matches, or null if
     * none does.
     */
    @Nullable public Attachment getAttachmentById(@NonNull final String attachmentId) {
        for (Attachment attachment : getAttachments()) {
            if (attachment.getAttachmentId().equals(attachmentId)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Orders mails by mailboxId, then folderId, then mailId, each compared as a String. Because
     * the comparison is lexicographic, mailId "10" sorts before "9". The ordering ignores
     * primaryKey, so two mails that compare as 0 need not be equal.
     */
    @Override
    public int compareTo(@NonNull Mail other) {
        final int firstTest = getMailboxId().compareTo(other.getMailboxId());
        if(firstTest != 0) {
            return firstTest;
        }
        final int secondTest = getFolderId().compareTo(other.getFolderId());
        if(secondTest != 0) {
            return secondTest;
        }
        return getMailId().compareTo(other.getMailId());
    }
}
