/*
 * Removes one attachment from a draft on the server, then mirrors the change in the local Realm
 * database. A static factory stores a Request holding the draft and the attachment. The overridden
 * hooks supply the Retrofit DELETE call and a description, and turn a success, failure or
 * exception into a Response. On success the msgId from the reply is used to create a Mail record
 * for the draft, the two records are linked to each other, and a detached copy of the updated
 * draft goes into the Response.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import retrofit2.Call;

public class RemoveAttachmentNetworkCall
        extends SimpleNetworkCall<
                Void,
                RemoveAttachmentNetworkCall.Request,
                JsonObject,
                RemoveAttachmentNetworkCall.Response,
                Draft> {

    public static final String TAG = "RemoveAttachmentNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private RemoveAttachmentNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_remove_attachment_failed;
    }

    @Override
    @NonNull
    protected Call<JsonObject> retrofitCall() {
        // Targets mail/{mailboxId}/f/{folderId}/m/{virtualId}/a/{attachId}. The mailbox id comes
        // from the Request, which copied it from the draft; the folder and virtual ids come from
        // the draft itself.
        return NetworkManager.getInstance().service.removeDraftAttachment(request.mailboxId, request.draft.getFolderId(), request.draft.getVirtualId(), request.attachment.getAttachmentId());
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "removing '" + request.attachment + "' from " + request.draft;
    }

    @Override
    @NonNull
    @SneakyThrows
    protected RemoveAttachmentNetworkCall.Response evaluateResponseOnSuccess(int statusCode, @Nullable JsonObject responseBody) {

        // Parse body of response and get info about update draft
        if (responseBody == null)
            throw new NetworkCallException("Null response body while " + callDescription());
        // Gson returns null for a missing key, so a body without messageIdentifier, or without
        // msgId inside it, ends in a NullPointerException rather than a NetworkCallException.
        JsonObject messageIdentifierJson = responseBody.get("messageIdentifier").getAsJsonObject();
        String draftMailId = messageIdentifierJson.get("msgId").getAsString();

        // Create updated draft for the Response event
        List<Draft> localResultDraft = new ArrayList<>();
        // The default instance must be closed by whoever opens it, hence the finally block.
        // executeTransaction runs the body synchronously, commits it as one unit and rolls it back
        // if the body throws.
        Realm realm = Realm.getDefaultInstance();
        try {
            // The attachment is deleted before the draft is fetched in the same transaction, so
            // the Mail created below is built from the draft without that attachment.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {

                    // First: remove the attachment from the local draft
                    DataManager.getInstance().deleteDraftAttachment(realm, request.draft.getPrimaryKey(), request.attachment);

                    // Second: fetch the managed local draft to update the Realm model
                    Draft localManagedDraft = DataManager.getInstance().fetchManagedDraft(realm, request.draft.getPrimaryKey());
                    // A null draft means it no longer exists locally. The list then stays empty
                    // and the check after the transaction throws.
                    if (localManagedDraft != null) {

                        // If the draft has been found, create a representation of the draft Mail and insert it in the Realm database

                        // Create a managed Mail representation of the draft and save it on Realm
                        Mail managedMailDraft = DataManager.getInstance().createDraftMail(realm, localManagedDraft.getMailboxId(), localManagedDraft.getFolderId(), draftMailId, localManagedDraft);
                        // The link is set both ways: the Mail keeps the draft's primary key here,
                        // and the draft takes the Mail's id just below.
                        managedMailDraft.setDraftPrimaryKey(localManagedDraft.getPrimaryKey());
                        realm.insertOrUpdate(managedMailDraft);

                        // Now assign the associated mailId to the draft
                        localManagedDraft.setMailId(managedMailDraft.getMailId());
                        realm.insertOrUpdate(localManagedDraft);

                        // Copy local draft to return it in the Response
                        Draft localResultDraftCopy = realm.copyFromRealm(localManagedDraft);
                        localResultDraft.add(localResultDraftCopy);
                    } else {
                        Log.w(TAG, "It seems draft has been deleted while " + callDescription() + "!");
                    }
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        // Evaluate error
        if (localResultDraft.isEmpty()) {
            // A missing local draft is reported as a failure even though the server call
            // succeeded.
            throw new NetworkCallException("Error updating local draft while " + callDescription());
        }

        Draft localResultDraftCopy = localResultDraft.get(0);
        return new Response(statusCode, responseBody, localResultDraftCopy);
    }

    @Override
    @NonNull
    protected RemoveAttachmentNetworkCall.Response evaluateResponseOnFailure(int statusCode, @NonNull ErrorResponseBody errorBody, @NonNull String failureReason) {
        return new Response(statusCode, errorBody, failureReason);
    }

    @Override
    @NonNull
    protected RemoveAttachmentNetworkCall.Response evaluateResponseOnException(@NonNull Exception e, @NonNull String failureReason) {
        return new Response(e, failureReason);
    }

    @NonNull
    public static RemoveAttachmentNetworkCall newRemoveAttachmentNetworkCall(@NonNull Draft draft, @NonNull Attachment attachment) {
        Request requestParams = Request.newRequest(draft, attachment);
        return newRemoveAttachmentNetworkCall(requestParams);
    }

    @NonNull
    public static RemoveAttachmentNetworkCall newRemoveAttachmentNetworkCall(@NonNull Request requestParams) {
        // The constructor is private, so these factories are the only way to build a call; the
        // request is attached right after construction.
        RemoveAttachmentNetworkCall call = new RemoveAttachmentNetworkCall();
        call.request = requestParams;
        return call;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {

        @NonNull
        public final Draft draft;
        @NonNull
        public final Attachment attachment;

        private Request(@NonNull Draft draft, @NonNull Attachment attachment) {
            // Null is passed as the body because this call sends none, and the mailbox id is taken
            // from the draft.
            super(null, draft.getMailboxId());
            this.draft = draft;
            this.attachment = attachment;
        }

        @NonNull
        public static RemoveAttachmentNetworkCall.Request newRequest(@NonNull Draft draft, @NonNull Attachment attachment) {
            return new Request(draft, attachment);
        }
    }

    /**
     * There is one constructor per outcome: a success with its draft, an HTTP error with its error
     * body, or an exception.
     */
    public static class Response extends SimpleNetworkCall.Response<JsonObject, Draft> {

        public Response(int statusCode, @NonNull JsonObject responseBody, @Nullable Draft item) {
            super(statusCode, responseBody, item);
        }

        public Response(int statusCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String failureReason) {
            super(statusCode, errorResponseBody, failureReason);
        }

        public Response(@NonNull Exception e, @NonNull String failureReason) {
            super(e, failureReason);
        }
    }
}
