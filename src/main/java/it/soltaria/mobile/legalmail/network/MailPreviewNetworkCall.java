/*
 * Requests text previews for a batch of mails in one call and saves the returned previews into the
 * local Realm database. A factory turns the mails into a JSON array of mailbox, folder and message
 * identifiers and stores it, with the mail list, in the shared request field, which every override
 * reads. On success each returned item is matched back to a requested Mail. Items carrying an
 * error are collected with their error code, and successful previews are written in a single
 * transaction and returned as detached copies. HTTP failures and exceptions are wrapped in the
 * same Response type.
 */
package it.soltaria.mobile.legalmail.network;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class MailPreviewNetworkCall
        extends BulkNetworkCall<JsonArray, MailPreviewNetworkCall.Request, List<MailPreviewNetworkCall.ResponseBodyItem>, ErrorResponseBody, MailPreviewNetworkCall.Response, Mail> {
    public static final String TAG = "MailPreviewNetCall";

    public static final String SUCCESS_EVENT_TAG = "MailPreviewNetCallSuccess";

    public static final String FAILURE_EVENT_TAG = "MailPreviewNetCallFailure";

    /**
     * The constructor is private, so instances come only from the factories, which always assign
     * request before returning.
     */
    private MailPreviewNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected String callDescription() {
        // Used in log text, such as the warning for unmatched items, and shows the whole JSON
        // identifier array.
        return "retrieving mail preview for '" + request.requestBody + "' with mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected Call<List<ResponseBodyItem>> retrofitCall() {
        return NetworkManager.getInstance().service.previewMails(request.requestBody);
    }

    @NonNull
    @Override
    protected ErrorResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<List<ResponseBodyItem>> response) throws IOException {
        ResponseBody bodyError = response.errorBody();
        // ResponseBody.string() reads and closes the raw error body, so it can only be consumed
        // once. The text is parsed to a JSON tree and then mapped onto ErrorResponseBody.
        JsonElement jsonElement = new JsonParser().parse(bodyError.string());
        return new Gson().fromJson(jsonElement, ErrorResponseBody.class);
    }

    @NonNull
    @Override
    @SuppressWarnings("Convert2streamapi")
    protected Response evaluateResponseOnSuccess(int statusCode, @NonNull List<ResponseBodyItem> body) {
        // Retrieve the previewed mails
        List<JSONMail> jsonMailList = new ArrayList<>();
        // Maps each matched mail to the error code the server gave for it. If the same mail
        // appears twice with errors, the later code replaces the earlier one.
        HashMap<Mail, String> failedMailsHashMap = new HashMap<>();
        // Each item must carry mailboxId, folderId and msgId. Gson's get returns null for a
        // missing key, so the following getAsString would then throw.
        for (ResponseBodyItem mailPreviewMessage : body) {
            // Retrieve the message identifier to find the corresponding Mail instance
            Mail resultedMail = MailUtils.findMail(
                    request.mailList,
                    mailPreviewMessage.messageIdentifier.get("mailboxId").getAsString(),
                    mailPreviewMessage.messageIdentifier.get("folderId").getAsString(),
                    mailPreviewMessage.messageIdentifier.get("msgId").getAsString()
            );
            // Check if that Mail belongs to the associated Request
            if (resultedMail == null) {
                // Items that match no requested mail are logged and dropped, so they count as
                // neither a success nor a failure.
                String message = "Skipping unexpected mail from result set while " + callDescription() + ": " + mailPreviewMessage.messageIdentifier;
                Log.w(TAG, message);
            } else if (mailPreviewMessage.error != null) {
                // A per-item error does not fail the whole call. It is only counted here and
                // turned into a plural message below.
                failedMailsHashMap.put(resultedMail, mailPreviewMessage.error.getCode());
            } else {
                // Update the Realm through JSONMail, setting only the preview
                resultedMail.setPreview(mailPreviewMessage.preview);
                // The JSONMail holds only the three identifiers plus the preview, so the Realm
                // update below changes just the preview of that row. The setPreview call above
                // also updates the caller's in-memory Mail.
                JSONMail jsonMail = new JSONMail(resultedMail.getMailboxId(), resultedMail.getFolderId(), resultedMail.getMailId());
                jsonMail.setPreview(mailPreviewMessage.preview);
                jsonMailList.add(jsonMail);
            }
        }

        // Sized to the number of successful items. For example, five items with one error and one
        // unmatched give a capacity of three.
        final List<Mail> resultMailList = new ArrayList<>(jsonMailList.size());

        // executeTransaction runs synchronously, so resultMailList is filled before the Realm
        // instance is closed by try-with-resources.
        try (Realm backgroundRealm = Realm.getDefaultInstance()) {
            backgroundRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    for (JSONMail jsonMail : jsonMailList) {
                        Mail mail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                        // A mail without a nextFolderId defaults to its current folder, for
                        // example a row newly created from the JSON.
                        if (mail.getNextFolderId() == null) {
                            mail.setNextFolderId(mail.getFolderId());
                        }
                        // copyFromRealm detaches the object, so it stays readable after the Realm
                        // is closed.
                        resultMailList.add(realm.copyFromRealm(mail));
                    }
                }
            });
        }
        // With no failures the plain success Response is returned. Otherwise the failure map and a
        // count-based localized message are attached.
        if (failedMailsHashMap.isEmpty()) {
            return new Response(statusCode, body, resultMailList);
        } else {
            return new Response(statusCode, body, resultMailList, failedMailsHashMap, getLocalizedFailureMessage(failedMailsHashMap));
        }
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int statusCode, @NonNull ErrorResponseBody body, @NonNull String message) {
        return new Response(statusCode, body, message);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String message) {
        return new Response(e, message);
    }

    @Override
    @NonNull
    protected String getLocalizedFailureMessage(@NonNull Map<Mail, String> failedMailsHashMap) {
        Resources resources = LegalMail.context.getResources();
        try {
            // getQuantityString picks the plural form matching the number of failed mails.
            return resources.getQuantityString(R.plurals.error_mail_preview_bulk_failed, failedMailsHashMap.size());
        } catch (Resources.NotFoundException exception) {
            // Used when the plural resource is missing. For example, two failures give "Failed to
            // retrieve 2 mail previews".
            return "Failed to retrieve " + failedMailsHashMap.size() + " mail previews";
        }
    }

    @NonNull
    public static MailPreviewNetworkCall newMailPreviewNetworkCall(@NonNull String mailboxId, @NonNull List<Mail> mailList) {
        return newMailPreviewNetworkCall(Request.newRequest(mailboxId, mailList));
    }

    @NonNull
    public static MailPreviewNetworkCall newMailPreviewNetworkCall(@NonNull Request request) {
        MailPreviewNetworkCall networkCall = new MailPreviewNetworkCall();
        networkCall.request = request;
        return networkCall;
    }

    /**
     * @return the id of the name of the error to be returned when the call fails for a generic reason
     */
    @Override
    protected int genericErrorMessageId() {
        return R.string.error_mail_preview_failed;
    }

    /**
     * The mail list is kept next to the JSON body so returned items can be matched back to the
     * original Mail objects.
     */
    public static class Request extends BulkNetworkCall.Request<JsonArray> {

        @NonNull
        final List<Mail> mailList;

        private Request(@NonNull JsonArray requestBody, @NonNull String mailboxId, @NonNull List<Mail> mailList) {
            super(requestBody, mailboxId);
            this.mailList = mailList;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull List<Mail> mailList) {
            // Two mails produce an array of two objects, each with mailboxId, folderId and msgId.
            // These are the same keys read back from each response item. Each object uses the
            // mail's own mailboxId, not the request-level one.
            JsonArray msgIds = new JsonArray();
            for (Mail mail : mailList) {
                JsonObject msgIdJsonObject = new JsonObject();
                msgIdJsonObject.addProperty("mailboxId", mail.getMailboxId());
                msgIdJsonObject.addProperty("folderId", mail.getFolderId());
                msgIdJsonObject.addProperty("msgId", mail.getMailId());
                msgIds.add(msgIdJsonObject);
            }
            return new Request(msgIds, mailboxId, mailList);
        }
    }

    /**
     * The four constructors cover full success, partial success with per-mail failures, an HTTP
     * error body, and an exception.
     */
    public static class Response extends BulkNetworkCall.Response<List<ResponseBodyItem>, ErrorResponseBody, Mail> {

        public Response(int statusCode, @NonNull List<ResponseBodyItem> responseBody, @NonNull List<Mail> resultedObjectList) {
            super(statusCode, responseBody, resultedObjectList);
        }

        public Response(int statusCode, @NonNull List<ResponseBodyItem> responseBody, @NonNull List<Mail> resultedObjectList, @NonNull Map<Mail, String> responseBodyFailureMap, @NonNull String message) {
            super(statusCode, responseBody, resultedObjectList, responseBodyFailureMap, message);
        }

        public Response(int statusCode, @NonNull ErrorResponseBody responseBody, @NonNull String message) {
            super(statusCode, responseBody, message);
        }

        public Response(@NonNull Exception e, @NonNull String message) {
            super(e, message);
        }
    }

    /**
     * Gson fills these fields by name from each element of the response array. error is non-null
     * for items the server could not preview.
     */
    class ResponseBodyItem {

        JsonObject messageIdentifier;
        String preview;
        boolean isTruncated;
        ErrorResponseBody error;

    }
}
