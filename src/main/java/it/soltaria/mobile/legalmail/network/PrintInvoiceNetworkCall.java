/*
 * Downloads a server-rendered PDF of an invoice attached to a mail, stores it on the device, then
 * reloads that mail from the local data layer to report back. A static factory builds the call
 * with its Request. The Request's ids feed both the Retrofit request in retrofitCall and the file
 * paths used in evaluateResponseOnSuccess. The success path streams the body into a cache file,
 * moves it to the invoice PDF location, and wraps the body and refreshed Mail in a Response; the
 * failure and exception paths only wrap the error data.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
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

public class PrintInvoiceNetworkCall extends SimpleNetworkCall<Void, PrintInvoiceNetworkCall.Request, ResponseBody, PrintInvoiceNetworkCall.Response, Mail> {

    public static final String TAG = "PrintInvoiceNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private PrintInvoiceNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "printing invoice '"+request.mailId + "' with folderId '" + request.folderId + "' and envoiceId '" + request.invoiceId + "'";
    }

    @NonNull
    @Override
    protected Call<ResponseBody> retrofitCall() {
        // The server is addressed by invoice, folder and mail ids plus the invoice show mode, read
        // from settings each time this is called; mailboxId stays local, used only for paths and
        // the data lookup.
        return NetworkManager.getInstance().service.printInvoice(request.invoiceId, request.folderId, request.mailId, SettingsManager.getInvoiceShowMode());
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull ResponseBody response) {
        Log.d(TAG, "Start downloading mail pdf: " + request.mailId);
        Log.d(TAG, "Cache dir for attachments: " + MailUtils.cachePathForAttachments(request.mailboxId, request.folderId, request.mailId, true));

        // Save PDF to cache
        final File cachePdfFile = MailUtils.cacheFileForPDF(request.mailboxId, request.folderId, request.mailId);
        try {
            // createNewFile returns false when the file already exists, so a cache file left by an
            // earlier download makes this call throw instead of overwriting it.
            if(!cachePdfFile.createNewFile()) {
                throw new NetworkCallException("Error while creating " + cachePdfFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new NetworkCallException("Error while creating cache file for " + request.mailId, e);
        }
        // The streams are nested so the file stream closes before the response stream; any read or
        // write error deletes the partial file so a truncated PDF is never moved into place. This
        // method declares no throws clause, so NetworkCallException must be unchecked.
        try (InputStream in = response.byteStream()) {
            try (OutputStream out = new FileOutputStream(cachePdfFile)) {
                byte[] buf = new byte[4096];
                int len;
                // read returns -1 only at end of stream, and each chunk is written with its real
                // length; a 10000-byte body is written as 4096 + 4096 + 1808 bytes, with no stale
                // buffer bytes.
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

        File pdfFile = MailUtils.fileForPdfInvoice(request.mailboxId, request.folderId, request.mailId);
        try {
            // moveFile also throws if the target already exists, which lands in the catch below.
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

        // The Mail is reread from DataManager so the Response carries the stored state after the
        // download.
        Mail newMail = DataManager.getInstance().fetchMail(request.mailboxId, request.folderId, request.mailId);

        return new Response(responseCode, response, newMail);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody errorResponse, @NonNull String failMessage) {
        // No file work happens here; the server's error body and message are only wrapped.
        return new Response(responseCode, errorResponse, failMessage);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String message) {
        return new Response(e, message);
    }

    @NonNull
    public static PrintInvoiceNetworkCall newPrintInvoiceNetworkCall(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
        return newPrintInvoiceNetworkCall(Request.newRequest(mailboxId, folderId, mailId, invoiceId));
    }

    @NonNull
    public static PrintInvoiceNetworkCall newPrintInvoiceNetworkCall(@NonNull Request request) {
        // The constructor is private, so this factory is the only way to get an instance, and it
        // sets request at once, before any override that reads it.
        PrintInvoiceNetworkCall printInvoiceMailCall = new PrintInvoiceNetworkCall();
        printInvoiceMailCall.request = request;
        return printInvoiceMailCall;
    }

    @Override
    protected int genericErrorMessageId() {
        // Shares its generic error string with the mail print call.
        return R.string.error_print_mail_failed;
    }

    /**
     * Ids that both address the server endpoint and build the local cache and destination paths;
     * the body type is Void and newRequest always passes null for it.
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        @NonNull
        public final String folderId;
        @NonNull
        public final String mailId;
        @NonNull
        public final String invoiceId;

        private Request(Void body, @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
            super(body, mailboxId);
            this.invoiceId = invoiceId;
            this.folderId = folderId;
            this.mailId = mailId;
        }

        @NonNull
        public static PrintInvoiceNetworkCall.Request newRequest(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
            return new PrintInvoiceNetworkCall.Request(null, mailboxId, folderId, mailId, invoiceId);
        }
    }

    /**
     * The three constructors match the three outcomes: success with body and refreshed Mail,
     * server error with its parsed body and message, and a thrown exception.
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
