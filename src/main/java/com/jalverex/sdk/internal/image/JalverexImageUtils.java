/*
 * Decodes images from a stream or URI into bitmaps that fit within 1500 by 1500 pixels while
 * keeping their aspect ratio. decodeImage uses the ImageDecoder path on API 28 and later; below
 * that it runs a two-pass BitmapFactory decode. In that decode, a bounds-only pass feeds
 * getImageMaxSize and calculateInSampleSize, then a sampled decode is rescaled and rotated with
 * the matrix from getRotationMatrix. Streams come from getInputStream, which tries a plain file
 * path before the ContentResolver. The shared context comes from Jalverex.getContext(), and
 * without it URIs cannot be opened by path fallback or resolver. getNameForUri reads a display
 * name through the same resolver.
 */
package com.jalverex.sdk.internal.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JalverexImageUtils {


    /**
     * Fits a size inside a maximum box keeping its aspect ratio, only ever shrinking; a size
     * already inside the box comes back unchanged. The side that overflows relatively more is
     * pinned to the maximum and the other is scaled and truncated to a whole number. For example,
     * 3000x2000 into 1500x1500 has ratio 1.5, above 1, so height becomes (int)(1500/3000*2000) =
     * 1000 and width 1500.
     */
    static PointF getImageMaxSize(float real_width, float real_height, float max_width, float max_height) {
        float real_ratio = (real_width) / real_height;
        float max_ratio = (max_width) / max_height;

        float final_width = real_width;
        float final_height = real_height;

        if (real_height > max_height || real_width > max_width) {
            // A shape taller than the box, so height is the limiting side and width is scaled from
            // it.
            if (real_ratio < max_ratio) {
                final_width = (int) ((max_height / real_height) * real_width);
                final_height = max_height;
            } else if (real_ratio > max_ratio) {
                final_height = (int) ((max_width / real_width) * real_height);
                final_width = max_width;
            } else {
                final_width = max_width;
                final_height = max_height;
            }
        }
        return new PointF(final_width, final_height);
    }

    /**
     * Builds the matrix that turns the stored image upright. The MediaStore orientation column is
     * tried first and its value is used as degrees; failing that, the EXIF orientation tag is
     * read. Returns null when uri is null, or when there is no context and EXIF cannot be read;
     * otherwise an identity matrix results when no orientation is found.
     */
    @TargetApi(24)
    static Matrix getRotationMatrix(Uri uri)  {

        Matrix matrix = null;
        ExifInterface exif = null;
        if (uri != null) {
            final  String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            if (Jalverex.getContext() != null) {
                Cursor cur = Jalverex.getContext().getContentResolver().query(uri, orientationColumn, null, null, null);
                matrix = new Matrix();
                if (cur != null) {
                    try {
                        // A cursor exposing the column is taken as the answer, so EXIF is not
                        // consulted in that case.
                        if (cur.getColumnCount() > 0) {
                            cur.moveToFirst();
                            matrix.setRotate(cur.getInt(0));
                            return matrix;
                        }
                    } finally {
                        cur.close();
                    }
                }
            }

            // fall back to the EXIF orientation of the image
            InputStream in = null;
            try {
                // ExifInterface can read a stream from API 24, which also covers content URIs;
                // before that only a file path works, so uri.getPath() is used.
                if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.N)) {
                    in = getInputStream(uri);
                    // get the exif orientation for the requested image
                    exif = new ExifInterface(in);
                }else{
                    exif = new ExifInterface(uri.getPath());
                }
            } catch (IOException e) {
                exif = null;
            }
            // Closed whatever the outcome; it is still null when the path branch ran or opening
            // failed.
            closeInputStream(in);


            if (exif != null) {
                // get the exif orientation for the requested image
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                matrix = new Matrix();

                // Mirrored orientations combine a rotation with a horizontal mirror applied after
                // it; undefined, normal and unknown values leave the identity matrix.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.setRotate(180);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.setRotate(-90);
                        matrix.postScale(-1, 1);
                        break;
                    default:
                }
            }
        }
        return matrix;
    }

    /**
     * Shared by both decode passes; with inJustDecodeBounds true, only outWidth and outHeight are
     * filled and no pixels are allocated.
     */
    private static BitmapFactory.Options getBitmapOptions(boolean inJustDecodeBounds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = inJustDecodeBounds;
        options.inDither = true;
        return options;
    }

    /**
     * Opens the URI first as a plain file path and, if that throws, through the ContentResolver,
     * which handles content URIs. Returns null when there is no context or both attempts fail; the
     * caller owns the stream and must close it.
     */
    public static InputStream getInputStream(Uri uri) {
        InputStream in = null;
        Context ctx = Jalverex.getContext();
        if (ctx != null) {
            try{
                File input_file = new File(uri.getPath());
                FileInputStream fileInputStream = new FileInputStream(input_file);
                in = fileInputStream;
            }catch (Exception fileEx) {
                //try to open the file by using the ContentResolver
                try{
                    in = ctx.getContentResolver().openInputStream(uri);
                }catch (Exception contentEx) {
                    in = null;
                }
            }
        }

        return in;
    }

    /**
     * Accepts null and swallows any close error, so cleanup never throws.
     */
    public static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) { }
        }
    }

    /**
     * Picks the decoder by API level: ImageDecoder from API 28, BitmapFactory below it.
     */
    public static Bitmap decodeImage(InputStream in, Uri uri)  {
        if (JalverexUtils.isApiLevelHigherOrEqual(28)){ //Build.VERSION_CODES.P
            return JalverexImageUtilsP.decodeImage_afterP(in, uri);
        } else {
            return decodeImage_preP(in, uri);
        }
    }

    /**
     * The first pass reads only the bounds and the second decodes at a power-of-two sample size;
     * the result is then rescaled to the exact fitted size and rotated. For example, a 4000x3000
     * image fits to 1500x1125 with sample size 2, so 2000x1500 is decoded and then scaled down to
     * 1500x1125.
     */
    static Bitmap decodeImage_preP(InputStream in, Uri uri) {

        BitmapFactory.Options options = JalverexImageUtils.getBitmapOptions(true);
        byte[] data = null;
        // Without a URI the stream cannot be reopened for the second pass, so it is buffered into
        // memory and replayed from a byte array.
        if (uri == null && in != null) {
            try {
                data = IOUtils.toByteArray(in);
            } catch (IOException e) {
                // an unreadable stream decodes to nothing
            }
            closeInputStream(in);
            in = data != null ? new ByteArrayInputStream(data) : null;
        }
        // Bounds only, so the returned bitmap is null and only the options are read.
        BitmapFactory.decodeStream(in, null, options);

        PointF final_size = getImageMaxSize(options.outWidth, options.outHeight, 1500, 1500);
        int inSampleSize = JalverexImageUtils.calculateInSampleSize(options.outWidth, options.outHeight, (int) final_size.x, (int) final_size.y);
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;

        // The first pass used up the stream, so a fresh one is needed, reopened from the URI or
        // replayed from the buffered bytes.
        if (uri != null) {
            in = getInputStream(uri);
        } else if (data != null) {
            in = new ByteArrayInputStream(data);
        }

        Bitmap bmp = null;
        bmp = BitmapFactory.decodeStream(in, null, options);
        closeInputStream(in);

        if (bmp != null) {
            // Sampling only reaches a power of two, so the exact fitted size is produced here.
            Bitmap bmp_temp = Bitmap.createScaledBitmap(bmp, (int) final_size.x, (int) final_size.y, true);

            // A null uri gives a null matrix here, and createBitmap then applies no transform.
            Matrix matrix = JalverexImageUtils.getRotationMatrix(uri);
            bmp = Bitmap.createBitmap(bmp_temp, 0, 0, (int)final_size.x, (int)final_size.y, matrix, true);
        }
        return bmp;
    }

    /**
     * Returns the largest power of two that keeps both halved source sides above the requested
     * ones, and 1 when the source already fits. For example, 4000x3000 to 1500x1125 halves to
     * 2000x1500. At 1, 1500 > 1125 and 2000 > 1500, so it doubles to 2. At 2, 750 is not above
     * 1125, so 2 is returned.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Reads the display name column for the URI; returns null when there is no context, no URI, no
     * cursor or no row.
     */
    public static String getNameForUri(Uri uri){
        String result = null;
        Context ctx = Jalverex.getContext();
        if (ctx == null) return null;
        if (uri == null) return null;

        final  String[] nameColumn = {MediaStore.Images.Media.DISPLAY_NAME};
        Cursor cur = Jalverex.getContext().getContentResolver().query(uri, nameColumn, null, null, null);
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    result = cur.getString(0);
                }
            } finally {
                cur.close();
            }
        }

        return result;
    }

}
