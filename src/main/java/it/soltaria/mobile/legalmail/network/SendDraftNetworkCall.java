/*
 * Sends a draft that is stored locally, then removes that draft and its mails from Realm once the
 * service reports success. The request holds the draft and takes its mailbox id from it. The
 * folder id is a fixed literal used in both the service call and the description. Only the success
 * path deletes anything, so on an HTTP error or an exception the local draft stays as it was.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;

import retrofit2.Call;

public class SendDraftNetworkCall extends SimpleNetworkCall<Void, SendDraftNetworkCall.Request, JsonObject, SendDraftNetworkCall.Response, Void> {
    public static final String TAG = "SendDraftNetCall";
    public static final String SUCCESS_EVENT_TAG = SendDraftNetworkCall.TAG + "Success";
    public static final String FAILURE_EVENT_TAG = SendDraftNetworkCall.TAG + "Failure";

    private SendDraftNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        // The description names the draft by its primary key, while the service call uses its
        // virtual id. The folder literal must match the one in `retrofitCall`.
        return "sending draft '" + request.draft.getPrimaryKey() + "' with folderId 'INBOX%252FDraft' and mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // The folder literal is passed exactly as written. Change it together with the one in
        // `callDescription`.
        return NetworkManager.getInstance().service.sendDraft(request.mailboxId, "INBOX%252FDraft", request.draft.getVirtualId());
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int httpCode, @NonNull JsonObject successResponseBody) {
        // the draft has been sent, so its local copy and its mails are removed
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // The mails are deleted first, while the draft they are found through still
                    // exists. Both deletions share one transaction, so neither is left half done.
                    DataManager.getInstance().deleteDraftMails(realm, request.draft);
                    DataManager.getInstance().deleteObject(realm, request.draft);
                }
            });
        }
        // There is no result value, and only the raw success body is kept.
        return new Response(httpCode, successResponseBody);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
        return new Response(httpCode, errorResponseBody, description);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String description) {
        return new Response(e, description);
    }

    @NonNull
    public static SendDraftNetworkCall newSendDraftNetworkCall(@NonNull Draft draft) {
        return newSendDraftNetworkCall(Request.newRequest(draft));
    }

    @NonNull
    public static SendDraftNetworkCall newSendDraftNetworkCall(@NonNull Request request) {
        SendDraftNetworkCall sendDraftNetworkCall = new SendDraftNetworkCall();
        sendDraftNetworkCall.request = request;
        return sendDraftNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_send_draft_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {
        @NonNull
        public final Draft draft;

        private Request(Void requestBody, @NonNull Draft draft) {
            // The mailbox id is read from the draft once, when the request is made.
            super(requestBody, draft.getMailboxId());
            this.draft = draft;
        }

        @NonNull
        public static Request newRequest(@NonNull Draft draft) {
            // Sending takes no body, so it is null.
            return new Request(null, draft);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Void> {

        public Response(int httpCode, @NonNull JsonObject successResponseBody) {
            // The `(Void)` cast is needed because a bare null would match both this constructor
            // and the (httpCode, errorBody, description) one.
            super(httpCode, successResponseBody, (Void) null);
        }

        public Response(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
            super(httpCode, errorResponseBody, description);
        }

        public Response(@NonNull Exception e, @NonNull String description) {
            super(e, description);
        }
    }
}
