/*
 * Copies the bytes behind one content URI to another through the app's ContentResolver, as a
 * WorkManager job. Callers build the input with getData. doWork checks the two URI strings and
 * opens both streams, then copyFile copies the bytes and closes the streams. A failed Result
 * carries a numeric code under RESULT_EXTRA_DATA that tells the caller which check failed.
 */
package it.soltaria.mobile.legalmail.unit.worker;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.soltaria.mobile.legalmail.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;

public class CopyFileWorker extends Worker {
    private final static String TAG = CopyFileWorker.class.getSimpleName();

    public static final int SOURCE_NOT_EXIST = 1;
    public static final int DEST_NOT_EXIST = 2;
    public static final int MEMORY_BLOCK = 3;
    public static final int NO_FREE_MEMORY = 4;
    public static final int GENERIC_ERROR = 5;
    /**
     * Key of the int error code stored in the output Data of every failed Result.
     */
    public static final String RESULT_EXTRA_DATA = "result_extra_data";

    private static final String SRC = "src_path";
    private static final String DST = "dst_path";

    public CopyFileWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final String src_path = getInputData().getString(SRC);
        final String dst_path = getInputData().getString(DST);

        // The source is checked before the destination, so when both are missing or empty the code
        // reported is SOURCE_NOT_EXIST.
        if ((src_path == null || src_path.isEmpty())) {
            return Result.failure(new Data.Builder().put(RESULT_EXTRA_DATA, SOURCE_NOT_EXIST).build());
        }
        if ((dst_path == null || dst_path.isEmpty())) {
            return Result.failure(new Data.Builder().put(RESULT_EXTRA_DATA, DEST_NOT_EXIST).build());
        }
        ContentResolver contentResolver = context.getContentResolver();

        // The output stream is not in the try header; copyFile closes it on every path, including
        // when the input stream is null.
        try (InputStream inputStream = contentResolver.openInputStream(Uri.parse(src_path));) {
            OutputStream outputStream = contentResolver.openOutputStream(Uri.parse(dst_path));
            return copyFile(inputStream, outputStream);
        } catch (Exception ex) {
            Log.e(TAG, "Unable to save pdf file", ex);
            return Result.failure(new Data.Builder().put(RESULT_EXTRA_DATA, GENERIC_ERROR).build());
        }
    }

    @SuppressLint("RestrictedApi")
    private Result copyFile(InputStream srcFile, OutputStream dstFile) {
        if (srcFile == null || dstFile == null) {
            IOUtils.closeQuietly(dstFile);
            return Result.failure(new Data.Builder().put(RESULT_EXTRA_DATA, GENERIC_ERROR).build());
        }
        try {
            int fileSize = IOUtils.copy(srcFile, dstFile);
            // A copy of zero bytes, such as from an empty source, is reported as failure, not
            // success.
            return (fileSize > 0) ? Result.success() : Result.failure(new Data.Builder().put(RESULT_EXTRA_DATA, GENERIC_ERROR).build());
        } catch (Exception ex) {
            return Result.failure(new Data.Builder().put(RESULT_EXTRA_DATA, GENERIC_ERROR).build());
        } finally {
            IOUtils.closeQuietly(srcFile);
            IOUtils.closeQuietly(dstFile);
        }
    }

    @SuppressLint("RestrictedApi")
    public static Data getData(@Nonnull String src_path, @Nonnull String destination_path) {
        return new Data.Builder()
                .put(SRC, src_path)
                .put(DST, destination_path)
                .build();
    }

}
