/*
 * Decodes an image with ImageDecoder on API 28 and later, sampling it down to fit 1500 by 1500
 * pixels with the same sizing helpers as the BitmapFactory path.
 */
package com.jalverex.sdk.internal.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Size;

import com.jalverex.sdk.Jalverex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class JalverexImageUtilsP {
    /**
     * A given stream takes priority over the URI; it is read fully into memory and closed, so the
     * decoder works from a byte buffer. Any decode IOException yields null. Unlike the pre-P path,
     * no exact rescale or rotation matrix is applied afterwards.
     */
    @TargetApi(28)
    static Bitmap decodeImage_afterP(InputStream in, Uri uri)  {
        Bitmap bmp = null;

        Context ctx = Jalverex.getContext();
        if (ctx == null) return null;

        ImageDecoder.Source source = null;
        if (in != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int i;
            try {
                byte[] buff = new byte[4096];
                // A read error ends the loop early, and whatever bytes were collected are still
                // handed to the decoder.
                while ((i = in.read(buff)) != -1) {
                    buf.write(buff, 0, i);
                }
                buf.flush();
            } catch (IOException e) { } finally {
                JalverexImageUtils.closeInputStream(in);
            }
            ByteBuffer buffer = ByteBuffer.wrap(buf.toByteArray());
            source = ImageDecoder.createSource(buffer);
        }else{
            source = ImageDecoder.createSource(ctx.getContentResolver(), uri);
        }
        try {
            // The listener runs once the header is known, so the sample size is chosen from the
            // real dimensions before any pixels are decoded.
            bmp = ImageDecoder.decodeBitmap(source, new ImageDecoder.OnHeaderDecodedListener() {
                @Override
                public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
                    Size size = info.getSize();
                    PointF final_size = JalverexImageUtils.getImageMaxSize(size.getWidth(), size.getHeight(), 1500, 1500);
                    int inSampleSize = JalverexImageUtils.calculateInSampleSize(size.getWidth(), size.getHeight(), (int) final_size.x, (int) final_size.y);
                    decoder.setTargetSampleSize(inSampleSize);
                }
            });
            } catch(IOException e) { }


        return bmp;
    }
}
