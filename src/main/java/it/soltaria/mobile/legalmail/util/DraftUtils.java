package it.soltaria.mobile.legalmail.util;

import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.preference.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility for managing Draft.
 */
public class DraftUtils {
    public static final String MAILTO_SCHEMA = "mailto";

    /**
     * A comparator that compares first by date descending; when the dates are equal
     * or missing it falls back to the reversed natural order of the drafts.
     */
    @NonNull
    public static final Comparator<Draft> DraftComparatorByDates = new Comparator<Draft>() {

        @Override
        public int compare(@NonNull Draft draft1, @NonNull Draft draft2) {
            // If either date is null, dates are ignored and the drafts' own ordering is reversed.
            // The tie case below does the same.
            if (draft2.getDate() == null || draft1.getDate() == null) {
                return draft2.compareTo(draft1);
            }
            // The arguments are swapped so that newer dates sort first.
            int diff = draft2.getDate().compareTo(draft1.getDate());
            if (diff == 0) {
                return draft2.compareTo(draft1);
            }
            return diff;
        }
    };

    /**
     * This method returns the internal path to this draft attachment directory
     * It does not create it
     *
     * @return directory path for attachments of this draft
     */
    @NonNull
    public static String pathForAttachments(@NonNull String draftId) {
        // The path depends only on the draft id, for example <filesDir>/mailboxes/drafts/<id>.
        // Drafts sharing a primary key share a directory.
        return LegalMail.context.getFilesDir() + File.separator + "mailboxes" + File.separator + "drafts" + File.separator + draftId;
    }

    /**
     * This method returns the internal path to this draft attachment directory
     * It does not create it
     *
     * @param draft the container of attachments
     * @return directory path for attachments of this draft
     */
    @NonNull
    public static String pathForAttachments(@NonNull Draft draft) {
        return pathForAttachments(draft.getPrimaryKey());
    }

    /**
     * Create the directory for draft attachments
     *
     * @param draft the container of attachments
     * @return {@code true} if the dir does not exists and has been created, {@code false} otherwise
     */
    public static boolean createDirForAttachments(@NonNull Draft draft) {
        // mkdirs() also returns false when the directory already exists, so false alone does not
        // mean creation failed.
        return (new File(pathForAttachments(draft))).mkdirs();
    }

    /**
     * This method returns the internal path to this draft attachment cache directory
     * It does not create it
     *
     * @return directory path for attachments in cache of this draft
     */
    @NonNull
    public static String cachePathForAttachments(@NonNull String draftId) {
        // This is the cache counterpart of pathForAttachments. Android may clear the cache
        // directory, so files kept here can disappear.
        return LegalMail.context.getCacheDir() + File.separator + "mailboxes" + File.separator + "drafts" + File.separator + draftId;
    }

    /**
     * This method returns the internal path to this draft attachment cache directory
     * It does not create it
     *
     * @param draft the container of attachments
     * @return directory path for attachments in cache of this draft
     */
    @NonNull
    public static String cachePathForAttachments(@NonNull Draft draft) {
        return cachePathForAttachments(draft.getPrimaryKey());
    }

    /**
     * Create the cache directory for draft attachments.
     *
     * @param draft the container of attachments
     * @return {@code true} if the dir does not exists and has been created, {@code false} otherwise
     */
    public static boolean createCacheDirForAttachments(@NonNull Draft draft) {
        return (new File(cachePathForAttachments(draft))).mkdirs();
    }

    /**
     * @return number of addresses in "to" field
     */
    public static int tosSize(@NonNull Draft draft) {
        if (draft.getToAddresses() == null) {
            return 0;
        }
        return new StringTokenizer(draft.getToAddresses(), ",").countTokens();
    }

    /**
     * @return an array of "to" addresses
     */
    @NonNull
    public static String[] tosArray(@NonNull Draft draft) {
        if (draft.getToAddresses() == null) {
            return new String[0];
        }
        List<String> tosAddresses = new ArrayList<>();
        StringTokenizer toTokens = new StringTokenizer(draft.getToAddresses(), ",");
        while (toTokens.hasMoreTokens()) {
            tosAddresses.add(toTokens.nextToken());
        }
        return tosAddresses.toArray(new String[0]);
    }

    /**
     * @return number of addresses in "cc" field
     */
    public static int ccsSize(@NonNull Draft draft) {
        if (draft.getCcAddresses() == null) {
            return 0;
        }
        // The "cc" field follows the same tokenizing rules as the "to" field.
        return new StringTokenizer(draft.getCcAddresses(), ",").countTokens();
    }

    /**
     * @return an array of "cc" addresses
     */
    @NonNull
    public static String[] ccsArray(@NonNull Draft draft) {
        if (draft.getCcAddresses() == null) {
            return new String[0];
        }
        List<String> ccsAddresses = new ArrayList<>();
        // Tokens are not trimmed and empty entries are skipped, as for the "to" addresses.
        StringTokenizer ccTokens = new StringTokenizer(draft.getCcAddresses(), ",");
        while (ccTokens.hasMoreTokens()) {
            ccsAddresses.add(ccTokens.nextToken());
        }
        return ccsAddresses.toArray(new String[0]);
    }

    /**
     * @return all draft attachments size
     */
    public static int attachmentsSize(@NonNull Draft draft) {
        // The sum is kept in an int, so totals above Integer.MAX_VALUE wrap to a negative value.
        int size = 0;
        for (Attachment att : draft.getAttachments()) {
            size += att.getSize();
        }
        return size;
    }

    /**
     * @param filename the wanted file name
     * @return {@code true} if this attachment file name is contained in the draft, {@code false} otherwise
     */
    public static boolean containsAttachmentFilename(@NonNull Draft draft, @NonNull String filename) {
        for (Attachment attachment : draft.getAttachments()) {
            // Filenames are matched exactly and case-sensitively.
            if (attachment.getFilename().equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used for getting attachments that will be not removed when saving draft
     *
     * @return the attachments will be not removed when saving draft.
     */
    @NonNull
    public static List<Attachment> getAttachmentsWillBeNotRemoved(@NonNull Realm realm, @NonNull Draft draft) {
        List<Attachment> attachmentsWillBeNotRemoved = new ArrayList<>();
        // Attachments of the draft's original mail, if any, are added first and so come before
        // attachments held by the draft.
        Mail mail = DataManager.getInstance().fetchMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
        if (mail != null) {
            for (Attachment a : mail.getAttachments()) {
                if (!AttachmentUtils.willBeRemoved(a, draft)) {
                    attachmentsWillBeNotRemoved.add(a);
                }
            }
        }
        for (Attachment a : draft.getAttachments()) {
            if (!AttachmentUtils.willBeRemoved(a, draft)) {
                // List.contains relies on Attachment.equals, so an attachment present in both the
                // mail and the draft is listed once when equals treats the two as equal.
                if (!attachmentsWillBeNotRemoved.contains(a)) {
                    attachmentsWillBeNotRemoved.add(a);
                }
            }
        }
        return attachmentsWillBeNotRemoved;
    }

    /**
     * @return {@code true} if this draft will be sent, {@code false} otherwise
     */
    public static boolean willBeSent(@NonNull Draft draft) {
        return ActionManager.getInstance().willBeSent(draft.getPrimaryKey());
    }

    /**
     * @return {@code true} if this draft will be deleted, {@code false} otherwise
     */
    public static boolean willBeDeleted(@NonNull Draft draft) {
        return ActionManager.getInstance().willBeDeleted(draft.getPrimaryKey());
    }

    /**
     * @return {@code true} if this draft will be send again, {@code false} otherwise
     */
    public static synchronized boolean willBeRetry(@NonNull Draft draft) {
        return ActionManager.getInstance().willBeRetry(draft.getPrimaryKey());
    }

    /**
     * @return {@code true} if the draft will be deleted and is not in the Trash folder,
     * or will be sent and is not in the Sent folder, {@code false} otherwise
     */
    public static boolean willBeMovedElsewhere(@NonNull Draft draft) {
        // Deletion is checked before sending, so a draft queued for both is judged only by the
        // Trash rule.
        if (willBeDeleted(draft)) {
            return !FolderUtils.isTrash(draft.getMailboxId(), draft.getFolderId());
        }
        if (willBeSent(draft)) {
            return !FolderUtils.isSent(draft.getMailboxId(), draft.getFolderId());
        }
        return false;
    }

    /**
     * @return {@code true} if this draft is empty, {@code false} otherwise
     */
    public static boolean isEmpty(@NonNull Draft draft) {
        // Any attachment on the original mail makes the draft non-empty, whatever else the draft
        // holds.
        Mail previous = DataManager.getInstance().fetchMail(draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
        if (previous != null && !previous.getAttachments().isEmpty()) {
            return false;
        }
        // A body equal to the signature block the composer inserts ("\n\n--\n" + signature)
        // counts as empty. A draft holding only that block and no fields is treated as empty.
        final String nl = System.getProperty("line.separator");
        return draft.getAttachments().isEmpty()
                && (TextUtils.isEmpty(draft.getBody()) || draft.getBody().equals(nl + nl + "--" + nl + SettingsManager.getSignatureForUser(draft.getMailboxId())))
                && TextUtils.isEmpty(draft.getCcAddresses())
                && TextUtils.isEmpty(draft.getToAddresses())
                && TextUtils.isEmpty(draft.getSubject());
    }

    /**
     * @return the drawable to be displayed when draft is shown in the messagelist
     */
    @DrawableRes
    public static int draftTypeDrawable(@NonNull Draft draft) {
        // if alternative icon set is enabled
        if (SettingsManager.isAlternativeIconSet(draft.getMailboxId())) {
            return R.drawable.ic_mail_list_draft_old;
        } else {
            return R.drawable.ic_mail_list_draft;
        }
    }

    public enum DraftType {
        reply,
        replyAll,
        forward,
    }
}
