package it.soltaria.mobile.legalmail.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * An {@link Interceptor} class that provides to {@link ProgressResponseBody} the attachment id
 * and size and takes the response and prepares for download progress.
 */
class DownloadInterceptor implements Interceptor {

    public final static String TAG = "DownloadInterceptor";

    /*
     * Custom header to get attachment id
     */
    static final String ATTACHMENT_IDENTIFIER_HEADER = "attachment_id";

    /*
     * Custom header to get attachment size (bytes)
     */
    static final String ATTACHMENT_SIZE_HEADER = "attachment_size";

    @Nullable
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // get the response of the request
        Response originalResponse = chain.proceed(chain.request());

        // prepare the new response by copying it's properties and the new body
        Response.Builder newResponse = originalResponse.newBuilder();

        String attachmentId = originalResponse.request().header(ATTACHMENT_IDENTIFIER_HEADER);
        // Every request routed here must carry attachment_size as a decimal int. If that header is
        // absent or not numeric, parseInt throws and the download fails before any body is read.
        int attachmentSize = Integer.parseInt(originalResponse.request().header(ATTACHMENT_SIZE_HEADER));
        String responseContentType = originalResponse.header("content-type", "");

        // This is an exact, case-sensitive match. A content type with parameters such as ";
        // charset", or an empty attachment id, leaves the body as is with no progress reporting.
        if(responseContentType.equals("application/octet-stream") && !TextUtils.isEmpty(attachmentId)) {
            newResponse.body(new ProgressResponseBody(originalResponse.body(), attachmentId, attachmentSize));
        } else {
            newResponse.body(originalResponse.body());
        }

        return newResponse.build();
    }
}
