/*
 * Fetches a printable PDF for one order of a mail, stores it in the mail cache, and returns the
 * cached Mail as the call's value. A static factory builds the call around a Request that holds
 * the mailbox, folder, mail and order ids. The superclass receives the log and event tags. This
 * class supplies the description, the Retrofit call and three evaluators: one for success, one for
 * HTTP failure and one for an exception. On success the response stream is written to a stub file,
 * the stub is moved to the invoice PDF path, and then the Mail is loaded from DataManager.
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

/**
 * The type arguments say the request sends no body (Void), the server answers with a raw
 * ResponseBody, and a successful run yields a Mail.
 */
public class PrintOrderNetworkCall extends SimpleNetworkCall<Void, PrintOrderNetworkCall.Request, ResponseBody, PrintOrderNetworkCall.Response, Mail> {

    public static final String TAG = "PrintOrderNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private PrintOrderNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    protected @NonNull String callDescription() {
        return String.format("printing order '%s' with folderId '%s' and orderId '%s'", request.mailId, request.folderId, request.orderId);
    }

    @Override
    protected @NonNull Call<ResponseBody> retrofitCall() {
        // The show mode is read from SettingsManager when this method runs; it is not stored in
        // the Request.
        return NetworkManager.getInstance().service.printOrder(request.orderId, request.folderId, request.mailId, SettingsManager.getOrderShowMode());
    }

    @Override
    protected @NonNull Response evaluateResponseOnSuccess(final int httpStatus, final @NonNull ResponseBody responseBody) {

        Log.d(TAG, "Start downloading mail pdf: "+request.mailId);

        Log.d(TAG, "Cache dir for attachments: "+ MailUtils.cachePathForAttachments(request.mailboxId, request.folderId, request.mailId, true));

        //Writes pdf into stub file
        final File stubFile = MailUtils.cacheFileForPDF(request.mailboxId, request.folderId, request.mailId);
        try {
            // createNewFile returns false when the file already exists, so a stub left from an
            // earlier run makes this download fail rather than be overwritten.
            if(!stubFile.createNewFile()) {
                throw new NetworkCallException("Error while creating "+stubFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new NetworkCallException("Error while creating cache file for "+request.mailId, e);
        }
        // Try-with-resources closes both streams. The body is copied in 4096-byte chunks until
        // read returns -1, so the whole PDF never has to be held in memory.
        try (InputStream inputStream = responseBody.byteStream(); OutputStream outputStream = new FileOutputStream(stubFile)) {
            final byte[] buffer = new byte[4096];
            int read;
            while((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        }
        catch (IOException e) {
            // The partial stub is removed so that a later attempt does not fail the existing-file
            // check above.
            FileUtils.deleteQuietly(stubFile);
            throw new NetworkCallException("Error while writing "+request.mailId+" to "+stubFile.getAbsolutePath(), e);
        }
        Log.d(TAG, request.mailId+" correctly downloaded to "+stubFile.getAbsolutePath());

        //Moves stub file to the pdf invoice file; on failure the stub file is deleted
        final File stubFileRenamed = MailUtils.fileForPdfInvoice(request.mailboxId, request.folderId, request.mailId);
        try {
            // Commons IO moveFile throws if the destination already exists or the move fails. That
            // IOException is caught here: the stub is deleted and the outcome of the delete is
            // logged.
            FileUtils.moveFile(stubFile, stubFileRenamed);
            Log.d(TAG, request.mailId+" correctly moved to "+stubFileRenamed.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Error while moving "+stubFile.getAbsolutePath()+" to "+stubFileRenamed.getAbsolutePath()+": "+e.getLocalizedMessage(), e);
            if(FileUtils.deleteQuietly(stubFile)){
                Log.d(TAG, stubFile.getAbsolutePath()+" correctly deleted");
            }
            else{
                Log.w(TAG, "Impossible to delete "+stubFile.getAbsolutePath());
            }
        }

        // The Mail is looked up after the files are written and becomes the return value carried
        // by the success Response.
        final Mail mail = DataManager.getInstance().fetchMail(request.mailboxId, request.folderId, request.mailId);
        return new Response(httpStatus, responseBody, mail);
    }

    @Override
    protected @NonNull Response evaluateResponseOnFailure(final int httpStatus, final @NonNull ErrorResponseBody errorResponseBody, final @NonNull String errMsg) {
        return new Response(httpStatus, errorResponseBody, errMsg);
    }

    @Override
    protected @NonNull Response evaluateResponseOnException(final @NonNull Exception error, final @NonNull String errMsg) {
        return new Response(error, errMsg);
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_print_mail_failed;
    }

    @NonNull
    public static PrintOrderNetworkCall newPrintOrderNetworkCall(final @NonNull String mailboxId, final @NonNull String folderId, final @NonNull String mailId, final @NonNull String orderId) {
        // Convenience overload: builds the Request from the four ids and delegates to the
        // Request-based factory.
        return newPrintOrderNetworkCall(Request.newRequest(mailboxId, folderId, mailId, orderId));
    }

    @NonNull
    public static PrintOrderNetworkCall newPrintOrderNetworkCall(final @NonNull Request request) {
        // The constructor is private, so these factories are the way to get an instance. The
        // request is assigned before the instance is returned.
        final PrintOrderNetworkCall printOrderNetworkCall = new PrintOrderNetworkCall();
        printOrderNetworkCall.request = request;
        return printOrderNetworkCall;
    }

    /**
     * Each constructor matches one outcome: a success with body and Mail, an HTTP failure with a
     * parsed error body and message, or an exception with its message.
     */
    public static class Response extends SimpleNetworkCall.Response<ResponseBody, Mail> {

        public Response(final int responseCode, final @NonNull ResponseBody responseBody, final @NonNull Mail returnValue) {
            super(responseCode, responseBody, returnValue);
        }

        public Response(final int responseCode, final @NonNull ErrorResponseBody errorBody, final @NonNull String errorMessage) {
            super(responseCode, errorBody, errorMessage);
        }

        public Response(final @NonNull Exception exception, final @NonNull String eventMessage) {
            super(exception, eventMessage);
        }
    }

    /**
     * The body is always null. mailboxId goes to the superclass, and the other three ids are kept
     * here.
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        public final @NonNull String orderId;
        public final @NonNull String folderId;
        public final @NonNull String mailId;

        private Request(final Void body, final @NonNull String mailboxId, final @NonNull String folderId, final @NonNull String mailId, final @NonNull String orderId) {
            super(body, mailboxId);
            this.orderId = orderId;
            this.folderId = folderId;
            this.mailId = mailId;
        }

        @NonNull
        public static Request newRequest(final @NonNull String mailboxId, final @NonNull String folderId, final @NonNull String mailId, final @NonNull String orderId) {
            return new Request(null, mailboxId, folderId, mailId, orderId);
        }
    }

}
