/*
 * Downloads a server-rendered PDF of a whole mail into local storage and returns the mail as
 * reloaded from the data layer. A static factory creates the call with a Request holding mailbox,
 * folder and mail ids. The same three ids select the Retrofit endpoint in retrofitCall and build
 * the cache and final PDF paths in evaluateResponseOnSuccess. On success the body is streamed to a
 * cache file, moved to the mail's PDF location and wrapped with the refreshed Mail; error and
 * exception outcomes just wrap their data in a Response.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;

public class PrintMailNetworkCall extends SimpleNetworkCall<Void, PrintMailNetworkCall.Request, ResponseBody, PrintMailNetworkCall.Response, Mail> {

    public static final String TAG = "PrintMailNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private PrintMailNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        // Unlike the invoice call, the description includes the mailbox id, since that id is also
        // sent to the server here.
        return "printing mail '"+request.mailId + "' with folderId '" + request.folderId + "' and mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Call<ResponseBody> retrofitCall() {
        // All three Request ids go to the server, with no extra settings value.
        return NetworkManager.getInstance().service
                .printMail(request.mailboxId, request.folderId, request.mailId);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull ResponseBody response) {
        Log.d(TAG, "Start downloading mail pdf: " + request.mailId);
        Log.d(TAG, "Cache dir for attachments: " + MailUtils.cachePathForAttachments(request.mailboxId, request.folderId, request.mailId, true));

        // Save PDF to cache
        final File cachePdfFile = MailUtils.cacheFileForPDF(request.mailboxId, request.folderId, request.mailId);
        try {
            // A leftover cache file from a previous download makes createNewFile return false, and
            // the call throws rather than reuse or overwrite it.
            if(!cachePdfFile.createNewFile()) {
                throw new NetworkCallException("Error while creating " + cachePdfFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new NetworkCallException("Error while creating cache file for " + request.mailId, e);
        }
        // Closing order is file stream first, then response stream; on any IOException the partly
        // written file is deleted so only a complete download reaches the move step.
        // NetworkCallException propagates from a method without a throws clause, so it is
        // unchecked.
        try (InputStream in = response.byteStream()) {
            try (OutputStream out = new FileOutputStream(cachePdfFile)) {
                byte[] buf = new byte[4096];
                int len;
                // Each write uses the byte count returned by read, so a final short chunk, such as
                // 1808 bytes out of 10000, writes no leftover buffer contents.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
        } catch (IOException e) {
            FileUtils.deleteQuietly(cachePdfFile);
            throw new NetworkCallException("Error while writing " + request.mailId + " to " + cachePdfFile.getAbsolutePath(), e);
        }
        Log.d(TAG, request.mailId + " correctly downloaded to " + cachePdfFile.getAbsolutePath());

        File pdfFile = MailUtils.fileForPdf(request.mailboxId, request.folderId, request.mailId);
        try {
            // moveFile fails with an IOException when the destination already exists or the move
            // cannot be done.
            FileUtils.moveFile(cachePdfFile, pdfFile);
            Log.d(TAG, request.mailId + " correctly moved to " + pdfFile.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Error while moving " + cachePdfFile.getAbsolutePath() + " to " + pdfFile.getAbsolutePath() + ": " + e.getLocalizedMessage(), e);
            if (FileUtils.deleteQuietly(cachePdfFile)) {
                Log.d(TAG, cachePdfFile.getAbsolutePath() + " correctly deleted");
            } else {
                Log.w(TAG, "Impossible to delete " + cachePdfFile.getAbsolutePath());
            }
        }

        // Reloading the mail from DataManager gives the caller its stored state after the PDF was
        // saved.
        Mail newMail = DataManager.getInstance().fetchMail(request.mailboxId, request.folderId, request.mailId);

        return new Response(responseCode, response, newMail);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody errorResponse, @NonNull String failMessage) {
        // Server errors only carry the parsed error body and message; no file is touched.
        return new Response(responseCode, errorResponse, failMessage);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String message) {
        return new Response(e, message);
    }

    @NonNull
    public static PrintMailNetworkCall newPrintMailNetworkCall(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        return newPrintMailNetworkCall(Request.newRequest(mailboxId, folderId, mailId));
    }

    @NonNull
    public static PrintMailNetworkCall newPrintMailNetworkCall(@NonNull Request request) {
        // With the constructor private, this is the only way to build the call, and request is set
        // before any override reads it.
        PrintMailNetworkCall printMailCall = new PrintMailNetworkCall();
        printMailCall.request = request;
        return printMailCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_print_mail_failed;
    }

    /**
     * The ids serve both the endpoint and the local file paths; the Void body is always null from
     * newRequest.
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        @NonNull
        public final String folderId;
        @NonNull
        public final String mailId;

        private Request(Void body, @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
            super(body, mailboxId);
            this.folderId = folderId;
            this.mailId = mailId;
        }

        @NonNull
        public static PrintMailNetworkCall.Request newRequest(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
            return new PrintMailNetworkCall.Request(null, mailboxId, folderId, mailId);
        }
    }

    /**
     * One constructor per outcome: success with body and Mail, server error, and exception.
     */
    public static class Response extends SimpleNetworkCall.Response<ResponseBody, Mail> {

        public Response(int code, @NonNull ResponseBody responseBody, @NonNull Mail mail) {
            super(code, responseBody, mail);
        }

        public Response(int code, @NonNull ErrorResponseBody errorResponseBody, @NonNull String failMessage) {
            super(code, errorResponseBody, failMessage);
        }

        public Response(@NonNull Exception e, @NonNull String message) {
            super(e, message);
        }
    }

}
