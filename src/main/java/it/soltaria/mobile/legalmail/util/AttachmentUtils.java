package it.soltaria.mobile.legalmail.util;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.Draft;

import java.io.File;

/**
 * Utility for managing Attachment.
 */
public final class AttachmentUtils {
    public static final String TAG = "AttachmentUtils";

    private AttachmentUtils() {
        // default private constructor
    }

    /**
     * @param attachment the attachment for which return the {@link File} instance
     * @param createDirIfNeeded {@code true} to create the attachment directory if it is missing,
     *                          {@code false} otherwise
     * @return the corresponding {@link File} instance
     */
    @NonNull
    public static File fileForAttachment(@NonNull Attachment attachment, boolean createDirIfNeeded) {
        // The path is built from the mailbox, folder and mail ids, so equal filenames in different
        // mails never collide. Two attachments with the same filename in one mail map to the same
        // file.
        return new File(MailUtils.pathForAttachments(attachment.getMailboxId(), attachment.getFolderId(), attachment.getMailId(), createDirIfNeeded), new File(attachment.getFilename()).getName());
    }

    /**
     * @param attachment the attachment for which return the {@link File} instance in cache
     * @param createDirIfNeeded {@code true} to create the cache directory if it is missing,
     *                          {@code false} otherwise
     * @return the corresponding {@link File} instance in cache
     */
    @NonNull
    public static File cacheFileForAttachment(@NonNull Attachment attachment, boolean createDirIfNeeded) {
        // This uses the same mailbox/folder/mail layout as fileForAttachment, but rooted in the
        // cache path.
        return new File(MailUtils.cachePathForAttachments(attachment.getMailboxId(), attachment.getFolderId(), attachment.getMailId(), createDirIfNeeded), new File(attachment.getFilename()).getName());
    }

    /**
     * @param attachment the attachment to be checked for removal
     * @return {@code true} if this attachment will be removed when {@param draft} will be saved,
     * {@code false} otherwise
     */
    public static boolean willBeRemoved(@NonNull Attachment attachment, @NonNull Draft draft) {
        return ActionManager.getInstance().willBeRemoved(attachment, draft.getPrimaryKey());
    }

    /**
     * @param attachment the attachment to be checked
     * @return {@code true} if this attachment has been downloaded, {@code false} otherwise
     */
    public static boolean isDownloaded(@NonNull Attachment attachment) {
        // The file is only looked up; its directory is not created.
        File file = fileForAttachment(attachment, false);
        return file.exists();
    }

    /**
     * Remove file corresponding to this {@param attachment} and belonging to this {@param draft}.
     *
     * @param attachment the attachment belonging to this {@param draft}
     * @param draft      the container of attachments
     */
    public static void removeFile(@NonNull Attachment attachment, @NonNull Draft draft) {
        // File.delete() returns false instead of throwing when the file is absent, so a missing
        // file is only logged.
        boolean deleted = fileForAttachment(attachment, draft).delete();
        Log.d(TAG, "File for attachment " + attachment + " deleted: " + deleted);
    }

    /**
     * @param attachment the attachment for which return the {@link File} instance
     * @param draft      the container of attachments
     * @return the corresponding {@link File} instance
     */
    @NonNull
    public static File fileForAttachment(@NonNull Attachment attachment, @NonNull Draft draft) {
        // Draft attachments live under the draft's own directory, keyed by its primary key, not
        // under the mail path used by the other overload.
        return new File(DraftUtils.pathForAttachments(draft), attachment.getFilename());
    }
}
