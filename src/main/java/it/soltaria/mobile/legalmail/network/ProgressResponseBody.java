/*
 * Wraps an OkHttp ResponseBody so that reading it publishes download progress events for one
 * attachment. Content type and length are passed straight through. source() wraps the underlying
 * source in a counting ForwardingSource. Each read adds to a running byte total and publishes a
 * "Download Attachment Progress" event whose JSON payload holds the attachment id and a
 * whole-number percent.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final String attachmentId;
    private final int attachmentSize;
    /**
     * Created on the first source() call and then reused, so all reads share one buffer and one
     * byte counter.
     */
    private BufferedSource bufferedSource;

    public ProgressResponseBody(final ResponseBody responseBody, final String attachmentId, final int attachmentSize) {
        this.responseBody = responseBody;
        this.attachmentId = attachmentId;
        this.attachmentSize = attachmentSize;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {

        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }

        return bufferedSource;
    }

    @NonNull
    private Source source(final @NonNull Source source) {
        return new ForwardingSource(source) {

            long totalBytesRead = 0L;

            @Override
            public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);

                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                // The divisor is the body's content length, or attachmentSize when that length is
                // unknown (-1). At end of stream the percent is 100. Example: length -1,
                // attachmentSize 2000 and 500 bytes read so far give 25.0, which is published as
                // 25.
                float percent = bytesRead != -1 ? (float)totalBytesRead / (float)(responseBody.contentLength() != -1 ? responseBody.contentLength() : attachmentSize) * 100 : 100;

                // An event is published on every read, including the final one that returns -1, so
                // listeners see 100 at the end.
                EventDispatcher.getInstance().publish(new Event<>("Download Attachment Progress", jsonObjectForDownloadAttachmentProgress((int)percent)));

                return bytesRead;
            }
        };
    }

    @NonNull
    private JSONObject jsonObjectForDownloadAttachmentProgress(final int percent) {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("attachmentId", attachmentId);
            jsonObject.put("progress", percent);
        } catch (JSONException e) {
            // On a JSON error the exception is logged and the object is returned with whatever
            // fields were already set.
            Log.e(NetworkManager.TAG, e.getLocalizedMessage(), e);
        }

        return jsonObject;
    }
}
