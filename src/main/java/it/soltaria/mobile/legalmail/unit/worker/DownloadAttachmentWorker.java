/*
 * Downloads one mail attachment, or an attachment of the mail's envelope, into a cache file and
 * then moves it to its final location, as a WorkManager job. The attachment fields arrive as the
 * worker's input map, built by getData together with the envelope flag, and are rebuilt into an
 * Attachment. Each outcome is announced through the singleton EventDispatcher with an event named
 * "Attachment Downloaded", "Download Attachment Failed" or "Download Attachment Cancelled" that
 * carries the attachment. Cancellation is polled through isStopped after the request and before
 * each read of the body.
 */
package it.soltaria.mobile.legalmail.unit.worker;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.util.AttachmentUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import retrofit2.Response;

public class DownloadAttachmentWorker extends Worker {
    public static final String TAG = "DownloadAttachWorker";

    //"is_envelope" could be only true or false. The absence of that value
    //is equal to "is_envelope == false"
    private static final String IS_ENVELOPE = "is_envelope";

    public DownloadAttachmentWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Attachment attachment = new Attachment(getInputData().getKeyValueMap());
        final boolean isEnvelope = getInputData().getBoolean(IS_ENVELOPE, false);

        final String mailboxId = attachment.getMailboxId();
        final EventDispatcher eventDispatcher = EventDispatcher.getInstance();

        final Response<ResponseBody> response;
        try {
            // Both branches run the call synchronously on the worker thread and pass the
            // attachment size as a string.
            if (!isEnvelope) {
                response = NetworkManager.getInstance().downloadAttachment(
                        mailboxId,
                        attachment.getFolderId(),
                        attachment.getMailId(),
                        attachment.getAttachmentId(),
                        String.valueOf(attachment.getSize())
                ).execute();
            } else {
                // Envelope downloads use the mail id with every "/envelope" occurrence removed,
                // e.g. "42/envelope" becomes "42".
                final String envelopeMailId = attachment.getMailId().replace("/envelope", "");
                response = NetworkManager.getInstance().downloadEnvelopeAttachment(
                        mailboxId,
                        attachment.getFolderId(),
                        envelopeMailId,
                        attachment.getAttachmentId(),
                        String.valueOf(attachment.getSize())
                ).execute();
            }
        } catch (IOException | PatternSyntaxException | IndexOutOfBoundsException e) {
            Log.e(TAG, "Error while downloading '" + attachment + "': " + e.getLocalizedMessage(), e);
            eventDispatcher.publish(new Event<Attachment>("Download Attachment Failed", attachment));
            return Result.failure();
        }

        // Catches a cancellation that arrived while the request was running, before anything is
        // written to disk.
        if (isStopped()) {
            Log.d(TAG, "Download " + attachment + " has been cancelled");
            eventDispatcher.publish(new Event<Attachment>("Download Attachment Cancelled", attachment));
            return Result.failure();
        }

        if (response.isSuccessful()) {
            final File cacheFile = AttachmentUtils.cacheFileForAttachment(attachment, true);
            try {
                // createNewFile returns false when the cache file already exists, and that case is
                // treated as a failure rather than overwriting the file.
                if (!cacheFile.createNewFile()) {
                    eventDispatcher.publish(new Event<Attachment>("Download Attachment Failed", attachment));
                    return Result.failure();
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while creating cache file for " + attachment + ": " + e.getLocalizedMessage(), e);
                eventDispatcher.publish(new Event<Attachment>("Download Attachment Failed", attachment));
                return Result.failure();
            }

            Log.d(TAG, "Downloading " + attachment + " to " + cacheFile.getAbsolutePath() + "...");
            try (
                    InputStream is = response.body().byteStream();
                    OutputStream os = new FileOutputStream(cacheFile)
            ) {
                // The body is streamed in 4096-byte chunks so that isStopped can be polled before
                // each read, letting a cancel take effect mid-download.
                final byte[] buffer = new byte[4096];
                int bytesRead;
                while (true) {
                    if (isStopped()) {
                        Log.d(TAG, "Download " + attachment + " has been cancelled");
                        eventDispatcher.publish(new Event<Attachment>("Download Attachment Cancelled", attachment));
                        // The partly written cache file is deleted so that a later attempt can
                        // create it again, since an existing file makes createNewFile fail.
                        FileUtils.deleteQuietly(cacheFile);
                        return Result.failure();
                    }
                    bytesRead = is.read(buffer);
                    // read returns -1 only at end of stream; the output is flushed before leaving
                    // the loop, and the try-with-resources closes both streams.
                    if (bytesRead == -1) {
                        os.flush();
                        break;
                    }
                    os.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                Log.e(TAG, "Error while writing " + attachment + " to " + cacheFile.getAbsolutePath() + ": " + e.getLocalizedMessage(), e);
                FileUtils.deleteQuietly(cacheFile);
                eventDispatcher.publish(new Event<Attachment>("Download Attachment Failed", attachment));
                return Result.failure();
            }

            Log.d(TAG, attachment + " correctly downloaded to " + cacheFile.getAbsolutePath());

            // The body is first written under the cache path and moved to the attachment path only
            // after the whole body is on disk.
            final File attachmentFile = AttachmentUtils.fileForAttachment(attachment, true);
            try {
                LegalMail.moveFileSystem(cacheFile.getAbsolutePath(), attachmentFile.getAbsolutePath());
                Log.d(TAG, attachment + " correctly moved to " + attachmentFile.getAbsolutePath());
                eventDispatcher.publish(new Event<Attachment>("Attachment Downloaded", attachment));
                return Result.success();
            } catch (IOException | InterruptedException e) {
                Log.e(TAG,
                        "Error while moving " + cacheFile.getAbsolutePath() + " to " + attachmentFile.getAbsolutePath() + ": " + e.getLocalizedMessage(),
                        e);
                // After a failed move, the cache file and anything that reached the destination
                // are both removed, and failDownloadAttachment publishes the failure event.
                failDownloadAttachment(cacheFile, attachmentFile, attachment);
                return Result.failure();
            }
        } else {
            // A response that is not successful publishes a failure without creating any file.
            Log.w(TAG, "Unexpected response code " + response.code() + " while downloading " + attachment + ": " + response.errorBody());
            eventDispatcher.publish(new Event<Attachment>("Download Attachment Failed", attachment));
            return Result.failure();
        }
    }

    /**
     * Deletes both files quietly and logs each result, then publishes the failure event. A file
     * that is already absent is logged as impossible to delete, because deleteQuietly returns
     * false for it.
     */
    private void failDownloadAttachment(@NonNull File cacheFile, @NonNull File attachmentFile, @NonNull Attachment attachment) {
        final boolean res1 = FileUtils.deleteQuietly(cacheFile);
        if (res1) {
            Log.d(TAG, cacheFile.getAbsolutePath() + " correctly deleted");
        } else {
            Log.w(TAG, "Impossible to delete " + cacheFile.getAbsolutePath());
        }

        final boolean res2 = FileUtils.deleteQuietly(attachmentFile);
        if (res2) {
            Log.d(TAG, attachmentFile.getAbsolutePath() + " correctly deleted");
        } else {
            Log.w(TAG, "Impossible to delete " + attachmentFile.getAbsolutePath());
        }

        EventDispatcher.getInstance().publish(new Event<Attachment>("Download Attachment Failed", attachment));
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    public static Data getData(@Nonnull Map<String, Object> attachment, @Nonnull Boolean isEnvelope) {
        // Puts the attachment fields and the envelope flag into one Data; because the flag is put
        // after putAll, it replaces any attachment field stored under the same key.
        return new Data.Builder()
                .putAll(attachment)
                .put(IS_ENVELOPE, isEnvelope)
                .build();
    }
}
