/*
 * Sends one bulk request that sets a flag on a list of mails in a mailbox, and turns the server's
 * answer into a BulkNetworkCall response. Callers go through the static factories, which build a
 * Request whose JSON body lists each mail's ids under "messagesSet" and the flag/value pair under
 * "flags", then store it in the request field that every override reads. On success the server
 * returns no body, so the mails are rewritten in Realm from the request's own mail list and flag,
 * and returned as unmanaged copies. On failure the error body's "data" array is mapped back to
 * Mail objects paired with the error code, and an exception is wrapped with its message.
 */
package it.soltaria.mobile.legalmail.network;

import android.content.Context;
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
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class MarkMailNetworkCall extends BulkNetworkCall<JsonObject, MarkMailNetworkCall.Request, Void, MarkMailNetworkCall.MarkMailFailureResponseBody, MarkMailNetworkCall.Response, Mail> {

    public static final String TAG = "MarkMailNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private MarkMailNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        // Doubled single quotes are MessageFormat's escape for a literal quote, so this prints
        // marking '{…json…}' with mailboxId 'id'.
        return MessageFormat.format("marking ''{0}'' with mailboxId ''{1}''", request.requestBody, request.mailboxId);
    }

    @NonNull
    @Override
    protected Call<Void> retrofitCall() {
        // Only the JSON body is sent; the mailbox id travels inside each "messagesSet" entry
        // rather than as its own argument.
        return NetworkManager.getInstance().service.markMail(request.requestBody);
    }

    @NonNull
    @Override
    protected MarkMailFailureResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<Void> response) throws IOException {
        ResponseBody errorBody = response.errorBody();
        // The error text is read once as a string, parsed as JSON and mapped by Gson onto
        // MarkMailFailureResponseBody, which fills its data list from the "data" array.
        JsonElement errorResponse = new JsonParser().parse(errorBody.string());
        return new Gson().fromJson(errorResponse, MarkMailFailureResponseBody.class);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull Void responseBody) {
        // The response body is Void, so the local update is built from the request: each mail's
        // three ids plus, for SEEN, the requested value.
        List<JSONMail> jsonMailList = new ArrayList<>();
        for (Mail mail : request.mailList) {
            JSONMail jsonMail = new JSONMail(mail.getMailboxId(), mail.getFolderId(), mail.getMailId());
            // SEEN is the only flag, so any other constant would reach default and leave the
            // JSONMail with ids only.
            switch (request.flag) {
                case SEEN: {
                    jsonMail.setSeen(request.value);
                    break;
                }
                default:
                    break;
            }
            jsonMailList.add(jsonMail);
        }
        final List<Mail> resultMailList = new ArrayList<>();
        // Try-with-resources closes this Realm instance once the transaction has run.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    for (JSONMail jsonMail : jsonMailList) {
                        // Upserts the stored Mail from the JSON, matched by its identifiers,
                        // applying the new flag value.
                        Mail mail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                        // A stored mail with no nextFolderId gets its current folderId, so none
                        // comes out of this step with it null.
                        if (mail.getNextFolderId() == null) {
                            mail.setNextFolderId(mail.getFolderId());
                        }
                        Mail resultMail = realm.copyFromRealm(mail);   // creiamo una copia Unmanaged
                        // Returning copies rather than managed objects keeps the results readable
                        // after the Realm is closed at the end of the try block.
                        resultMailList.add(resultMail);
                    }
                }
            });
        }

        // The results list keeps the order of request.mailList.
        return new Response(responseCode, responseBody, resultMailList);
    }

    @NonNull
    @Override
    protected MarkMailNetworkCall.Response evaluateResponseOnFailure(int responseCode, @NonNull MarkMailFailureResponseBody failureResponseBody, @NonNull String failureMessage) {
        // Every mail the server lists in "data" gets the same code from the body; for example two
        // entries with code "E1" give a map of two mails, both "E1", and a plural message for 2.
        Map<Mail, String> failureResults = new HashMap<>();
        for (JsonObject mail : failureResponseBody.data) {
            String mailboxId = mail.get("mailboxId").getAsString();
            String folderId = mail.get("folderId").getAsString();
            String msgId = mail.get("msgId").getAsString();
            Mail failedMail = DataManager.getInstance().createMail(mailboxId, folderId, msgId);
            failureResults.put(failedMail, failureResponseBody.getCode());
        }

        // The user message depends only on how many mails failed.
        return new Response(responseCode, failureResponseBody, failureResults, getLocalizedFailureMessage(failureResults));
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception ex, @NonNull String exceptionMessage) {
        return new Response(ex, exceptionMessage);
    }

    @NonNull
    @Override
    protected String getLocalizedFailureMessage(@NonNull Map<Mail, String> failureResults) {
        Context context = LegalMail.context;
        try {
            Resources res = context.getResources();
            // The count selects the plural form, so 1 and 3 failures can get different wording.
            return res.getQuantityString(R.plurals.error_mark_mail_bulk_failed, failureResults.size());
        } catch (Resources.NotFoundException ex) {
            // Without the plural resource the text falls back to English, e.g. "Failed to mark 3
            // mails".
            return "Failed to mark " + failureResults.size() + " mails";
        }
    }

    /**
     * Convenience factory that builds the JSON request body before creating the call.
     */
    @NonNull
    public static MarkMailNetworkCall newMarkMailNetworkCall(@NonNull String mailboxId, @NonNull List<Mail> mailsToMark, @NonNull MailFlag flag, boolean value) {
        return newMarkMailNetworkCall(Request.newRequest(mailboxId, mailsToMark, flag, value));
    }

    @NonNull
    public static MarkMailNetworkCall newMarkMailNetworkCall(@NonNull Request request) {
        // The constructor is private, so the factories are the only way in and request is always
        // set before the call is used.
        MarkMailNetworkCall networkCall = new MarkMailNetworkCall();
        networkCall.request = request;
        return networkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_mark_mail_failed;
    }

    /**
     * Adding a constant needs a case in both newRequest and evaluateResponseOnSuccess; otherwise
     * an empty "flags" array is sent and no flag is updated locally.
     */
    enum MailFlag {
        SEEN
    }

    /**
     * Its three constructors match the success, server-failure and exception paths above.
     */
    public static class Response extends BulkNetworkCall.Response<Void, MarkMailFailureResponseBody, Mail> {

        public Response(int responseCode, @NonNull Void successResponseBody, @NonNull List<Mail> successResults) {
            super(responseCode, successResponseBody, successResults);
        }

        public Response(int responseCode, @NonNull MarkMailFailureResponseBody failureResponseBody, @NonNull Map<Mail, String> failureResults, @NonNull String localizedFailureMessage) {
            super(responseCode, failureResponseBody, failureResults, localizedFailureMessage);
        }

        public Response(@NonNull Exception networkException, @NonNull String localizedFailureMessage) {
            super(networkException, localizedFailureMessage);
        }
    }

    /**
     * Besides the JSON body it keeps the mails, flag and value, because the success path rebuilds
     * local state from them.
     */
    public static class Request extends BulkNetworkCall.Request<JsonObject> {

        @NonNull
        final List<Mail> mailList;

        @NonNull
        final MailFlag flag;

        final boolean value;

        private Request(JsonObject requestBody, @NonNull String mailboxId, @NonNull List<Mail> mailList, @NonNull MailFlag flag, boolean value) {
            super(requestBody, mailboxId);
            this.mailList = mailList;
            this.flag = flag;
            this.value = value;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull List<Mail> mailsToMark, @NonNull MailFlag flag, boolean value) {
            // For one mail marked seen the body is
            // {"messagesSet":[{"mailboxId":"m","folderId":"f","msgId":"1"}],"flags":[{"flag":"SEEN","value":true}]}.
            JsonObject body = new JsonObject();

            JsonArray jsonMails = new JsonArray();
            for (Mail mail : mailsToMark) {
                JsonObject jsonMail = new JsonObject();
                jsonMail.addProperty("mailboxId", mail.getMailboxId());
                jsonMail.addProperty("folderId", mail.getFolderId());
                jsonMail.addProperty("msgId", mail.getMailId());
                jsonMails.add(jsonMail);
            }

            body.add("messagesSet", jsonMails);

            JsonArray jsonFlags = new JsonArray();
            JsonObject jsonFlag = new JsonObject();
            switch (flag) {
                case SEEN: {
                    // The flag is sent by its enum constant name, here "SEEN".
                    jsonFlag.addProperty("flag", flag.name());
                    jsonFlag.addProperty("value", value);
                    jsonFlags.add(jsonFlag);
                    break;
                }
                default: {
                    break;
                }
            }
            body.add("flags", jsonFlags);

            return new Request(body, mailboxId, mailsToMark, flag, value);
        }

    }

    /**
     * Gson fills data from the error JSON; each entry must hold mailboxId, folderId and msgId
     * strings for evaluateResponseOnFailure to read.
     */
    class MarkMailFailureResponseBody extends ErrorResponseBody {
        List<JsonObject> data;
    }
}
