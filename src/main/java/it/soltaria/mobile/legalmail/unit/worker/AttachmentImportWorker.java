/*
 * Copies one file named by a content URI into a mailbox's attachment directory and records it as a
 * temporary attachment. Callers build the input with getData, whose three keys doWork reads back.
 * doWork checks the URI with the content resolver and fills the attachment from the display name,
 * size and MIME type. It then makes sure the target stays inside the directory and streams the
 * bytes over. Success returns the attachment's map as output data; each other branch, and any
 * exception once the query starts, ends in failure with a log line.
 */
package it.soltaria.mobile.legalmail.unit.worker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

public class AttachmentImportWorker extends Worker {
    public static final String TAG = "AttachmentImportWorker";
    /**
     * Set during doWork to the copy's target, and reset to null when the name resolves outside the
     * directory.
     */
    @Nullable
    protected File destinationFile;
    /**
     * Temporary attachment created by doWork once the URI has passed its checks.
     */
    @Nullable
    protected Attachment attachment;
    private static final String KEY_URI = "key_uri";
    private static final String KEY_MAILBOX = "key_mailbox";
    private static final String KEY_ATTACHMENT = "key_attachment";

    public AttachmentImportWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

    }

    @NonNull
    @Override
    public Result doWork() {
        Result doWorkResult;
        // All three values come from getData; try-with-resources closes the cursor on every branch
        // below.
        final Uri uri = Uri.parse(getInputData().getString(KEY_URI));
        final String mailboxId = getInputData().getString(KEY_MAILBOX);
        final String attachmentPath = getInputData().getString(KEY_ATTACHMENT);
        try (Cursor cursor = getApplicationContext().getContentResolver().query(uri, null, null, null,
                null)) {
            if (cursor == null) {
                Log.e(TAG, "Cannot instantiate cursor for uri: " + uri);
                doWorkResult = Result.failure();
            } else if (null == getApplicationContext().getContentResolver().getType(uri)) {
                // A URI whose MIME type the resolver can't tell is refused before any attachment
                // record is made.
                Log.e(TAG, "Error on loading attachment at uri " + uri + ": unrecognized mimetype");
                doWorkResult = Result.failure();
            } else {
                attachment = DataManager.getInstance().createTemporaryAttachment(mailboxId);

                destinationFile  = null;

                int columnFileName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                final int columnFileSize = cursor.getColumnIndex(OpenableColumns.SIZE);

                // Only the first row is read for name and size.
                cursor.moveToFirst();
                String attachmentFileName = cursor.getString(columnFileName);
                // The display name is required because it becomes the file name on disk.
                if (null != attachmentFileName) {
                    attachment.setFilename(attachmentFileName);
                    attachment.setSize(cursor.getInt(columnFileSize));
                    attachment.setMimeType(getApplicationContext().getContentResolver().getType(uri));


                    try (InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(uri)) {
                        if (null == inputStream) {
                            Log.e(TAG, "Cannot copy file " + attachment.getFilename());
                            doWorkResult = Result.failure();
                        } else if (null == attachmentPath) {
                            Log.e(TAG, "Cannot create file because attachmentPath is null here");
                            doWorkResult = Result.failure();
                        } else {
                            File directory = new File(attachmentPath);
                            // mkdirs returns false when the directory already exists, so the
                            // result is only logged and not treated as failure.
                            boolean isCreated = directory.mkdirs();
                            Log.d(TAG, "Dir " + directory.getAbsolutePath() + " created: " + isCreated);

                            destinationFile = new File(directory, attachment.getFilename());
                            // A display name such as "../x" would resolve outside the directory,
                            // so such names are refused.
                            if (!isInsideDirectory(directory, destinationFile)) {
                                Log.e(TAG, "Cannot create file " + attachment.getFilename() + " outside " + directory.getAbsolutePath());
                                destinationFile = null;
                                doWorkResult = Result.failure();
                            } else {
                                if (!destinationFile.exists()) {
                                    isCreated = destinationFile.createNewFile();
                                    Log.d(TAG, "File " + destinationFile.getAbsolutePath() + " created: " + isCreated);
                                }

                                // Opening FileOutputStream with append false truncates an existing
                                // file, so a leftover file of the same name is overwritten, not
                                // extended.
                                try (BufferedInputStream bis = new BufferedInputStream(inputStream);
                                     BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(destinationFile, false))) {
                                    byte[] buffer = new byte[1024];
                                    // Copies in 1 KB chunks until read returns -1 at end of
                                    // stream.
                                    for (int read = bis.read(buffer); read != -1; read = bis.read(buffer)) {
                                        os.write(buffer, 0, read);
                                    }
                                    // The output data holds every entry of the attachment's map.
                                    doWorkResult = Result.success(new Data.Builder().putAll(attachment.getMap()).build());
                                }
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "It seems that attachmentFileName is null for " + uri);
                    doWorkResult = Result.failure();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage(), ex);
            doWorkResult = Result.failure();
        }
        return doWorkResult;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The separator is appended
     * so a sibling sharing the prefix fails: with base /a/att, the file /a/att2/f passes a plain
     * prefix test but does not start with "/a/att/".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Packs the three inputs under the keys doWork reads.
     */
    @SuppressLint("RestrictedApi")
    public static Data getData(@Nonnull String uri, @Nonnull String mailboxId, @Nonnull String attachmentPath) {
        return new Data.Builder()
                .put(KEY_URI, uri)
                .put(KEY_MAILBOX, mailboxId)
                .put(KEY_ATTACHMENT, attachmentPath)
                .build();
    }
}
