/*
 * Asks the server to edit an existing draft, named by mailbox, folder and mail id, and then stores
 * the virtual id from the reply on the local copy of that draft. A caller builds the call through
 * a static factory, which sets the inherited request field that callDescription and retrofitCall
 * read. On success the reply is parsed, the stored draft is updated inside one Realm transaction,
 * and a detached copy becomes the success result. Failures and exceptions are wrapped into
 * Response without touching the database.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import retrofit2.Call;

/**
 * Edit an existing Draft to a newer one.
 */
public class EditDraftNetworkCall extends SimpleNetworkCall<Void, EditDraftNetworkCall.Request, JsonObject, EditDraftNetworkCall.Response, Draft> {

    /**
     * Passed to the superclass with the two event tags, and also used as the log tag when the
     * stored draft is missing.
     */
    public static final String TAG = "EditDraftNetCall";
    public static final String SUCCESS_EVENT_TAG = "EditDraftNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "EditDraftNetCallFailure";

    private EditDraftNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        // Reads the request field, so it works only on a call built through a factory method; for
        // example mailbox 'm1', folder 'f2' and mail 'd3' give: editing draft mail 'd3' with
        // folderId 'f2' and mailboxId 'm1'.
        return "editing draft mail '" + request.draftMailId + "' with folderId '" + request.draftFolderId + "' and mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // Only the three identifiers are sent, and the new virtual id is read from the reply
        // rather than chosen here.
        return NetworkManager.getInstance().service.editDraft(request.mailboxId, request.draftFolderId, request.draftMailId);
    }

    @SneakyThrows
    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @Nullable JsonObject responseBody) {
        if (responseBody == null) {
            throw new NetworkCallException("Null response body while " + callDescription());
        }

        // Expects a messageIdentifier object holding a string virtualId; if either is absent, get
        // returns null and the next call throws a NullPointerException instead of a
        // NetworkCallException.
        JsonObject mailIdIdentifierObj = responseBody.get("messageIdentifier").getAsJsonObject();
        String draftVirtualId = mailIdIdentifierObj.get("virtualId").getAsString();

        // A one-slot holder, because the anonymous transaction cannot assign a local variable.
        final List<Draft> draftList = new ArrayList<>();

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Fetched as a managed object, so setVirtualId changes the stored draft within
                    // this transaction.
                    Draft draft = DataManager.getInstance().fetchManagedDraft(realm, request.mailboxId, request.draftFolderId, request.draftMailId);
                    if (draft != null) {
                        draft.setVirtualId(draftVirtualId);

                        realm.insertOrUpdate(draft);
                        // copyFromRealm detaches the draft so it stays readable after the try
                        // block closes the Realm.
                        draftList.add(realm.copyFromRealm(draft));
                    } else {
                        Log.w(TAG, "It seems draft has been deleted while " + callDescription() + "!");
                    }
                }
            });
        }

        // An empty holder means the draft was gone locally; the server-side edit has already been
        // answered, yet the call still ends in an exception.
        if (draftList.isEmpty()) {
            throw new NetworkCallException("Error updating local draft while " + callDescription());
        }

        Draft fetchedDraft = draftList.get(0);

        return new Response(responseCode, responseBody, fetchedDraft);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String localizedFailureMessage) {
        return new Response(responseCode, errorResponseBody, localizedFailureMessage);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception exception, @NonNull String localizedFailureMessage) {
        return new Response(exception, localizedFailureMessage);
    }

    @NonNull
    public static EditDraftNetworkCall newEditDraftNetworkCall(@NonNull String mailBoxId, @NonNull String draftFolderId, @NonNull String draftMailId) {
        return newEditDraftNetworkCall(Request.newRequest(mailBoxId, draftFolderId, draftMailId));
    }

    @NonNull
    public static EditDraftNetworkCall newEditDraftNetworkCall(@NonNull Request request) {
        EditDraftNetworkCall editDraftNetworkCall = new EditDraftNetworkCall();
        editDraftNetworkCall.request = request;
        return editDraftNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_edit_draft_failed;
    }

    /**
     * Carries the draft's folder and mail ids next to the mailbox id kept by the superclass.
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        @NonNull
        public final String draftFolderId;
        @NonNull
        public final String draftMailId;

        private Request(@NonNull String mailboxId, @NonNull String draftFolderId, @NonNull String draftMailId) {
            // The Void payload can only be null, since this call sends no body.
            super(null, mailboxId);

            this.draftFolderId = draftFolderId;
            this.draftMailId = draftMailId;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailBoxId, @NonNull String draftFolderId, @NonNull String draftMailId) {
            return new Request(mailBoxId, draftFolderId, draftMailId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Draft> {
        public Response(int statusCode, @NonNull JsonObject responseBody, @NonNull Draft successResult) {
            super(statusCode, responseBody, successResult);
        }

        public Response(int responseCode, @NonNull ErrorResponseBody errorBody, @NonNull String localizedFailureMessage) {
            super(responseCode, errorBody, localizedFailureMessage);
        }

        public Response(@NonNull Exception exception, @NonNull String localizedFailureMessage) {
            super(exception, localizedFailureMessage);
        }
    }
}
