// Stand-in for the barteksc AndroidPdfViewer library, written for this project: only the members
// the app calls. It has no renderer: it reads the file and shows its name and page count.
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

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class PDFView extends View {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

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
     * Reads the document; an encrypted one (an /Encrypt entry) needs a non-empty password, which
     * is not checked further.
     */
    private void load(Configurator configurator) {
        fileName = null;
        pageCount = 0;
        try {
            byte[] data = read(configurator.uri);
            String text = new String(data, StandardCharsets.ISO_8859_1);
            int header = text.indexOf("%PDF-");
            if (header < 0 || header > 1024) {
                throw new IOException("Not a PDF document: " + configurator.uri);
            }
            if (text.contains("/Encrypt") && TextUtils.isEmpty(configurator.password)) {
                throw new PdfPasswordException("this PDF is encrypted: a password is needed");
            }
            pageCount = countPages(data, text);
            fileName = displayName(configurator.uri);
        } catch (IOException | RuntimeException e) {
            if (configurator.onErrorListener != null) {
                configurator.onErrorListener.onError(e);
            }
        }
        invalidate();
    }

    private byte[] read(Uri uri) throws IOException {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Page objects in the file plus those inside compressed object streams (/ObjStm).
     */
    private static int countPages(byte[] data, String text) {
        int count = count(text);
        int from = 0;
        int start;
        while ((start = text.indexOf("stream", from)) >= 0) {
            if (text.startsWith("end", start - 3)) {
                from = start + 6;
                continue;
            }
            int end = text.indexOf("endstream", start + 6);
            if (end < 0) {
                break;
            }
            int dictionary = Math.max(0, text.lastIndexOf("obj", start));
            if (text.substring(dictionary, start).contains("/ObjStm")) {
                int body = start + 6;
                if (text.startsWith("\r\n", body)) {
                    body += 2;
                } else if (text.startsWith("\n", body)) {
                    body += 1;
                }
                count += count(inflate(data, body, end - body));
            }
            from = end + 9;
        }
        return count;
    }

    private static int count(String text) {
        int count = 0;
        Matcher matcher = PAGE.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static String inflate(byte[] data, int offset, int length) {
        Inflater inflater = new Inflater();
        inflater.setInput(data, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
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
        canvas.drawText(pageCount + (pageCount == 1 ? " page" : " pages"), x, 64 * density, paint);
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
