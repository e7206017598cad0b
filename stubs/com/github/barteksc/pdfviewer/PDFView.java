// Stand-in for the barteksc AndroidPdfViewer library, written for this project: only the members
// the app calls. It has no renderer: it opens the file with PDFBox, with the password given, and
// shows (and gives as its content description) the file's name and page count.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.shockwave.pdfium.PdfPasswordException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PDFView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String fileName;
    private int pageCount;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        paint.setColor(Color.DKGRAY);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /**
     * Opens the document with PDFBox and the password given (none is tried as an empty one); a
     * missing or wrong password is reported as PdfPasswordException.
     */
    private void load(Configurator configurator) {
        fileName = null;
        pageCount = 0;
        setContentDescription(null);
        // The whole file is read into memory and parsed here, on the calling thread, so load()
        // returns only after success or the error callback. The library decodes in a background
        // task and reports later.
        try (PDDocument document = Loader.loadPDF(read(configurator.uri), configurator.password == null ? "" : configurator.password)) {
            pageCount = document.getNumberOfPages();
            fileName = displayName(configurator.uri);
            setContentDescription(fileName + ", " + pages());
        } catch (IOException | RuntimeException e) {
            if (configurator.onErrorListener != null) {
                configurator.onErrorListener.onError(e instanceof InvalidPasswordException ? new PdfPasswordException(e.getMessage()) : e);
            }
        }
        invalidate();
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            return IOUtils.toByteArray(in);
        }
    }

    private String pages() {
        return pageCount + (pageCount == 1 ? " page" : " pages");
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no provider for this uri: fall back to its path
        }
        return uri.getLastPathSegment();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fileName == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float x = 16 * density;
        paint.setTextSize(18 * density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(fileName, x, 40 * density, paint);
        paint.setTextSize(14 * density);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText(pages(), x, 64 * density, paint);
    }

    public class Configurator {
        private final Uri uri;
        private String password;
        private OnErrorListener onErrorListener;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
