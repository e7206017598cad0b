/*
 * Sends a local draft's subject, body and recipients to the server as an update to an existing
 * draft. On success, it writes the server's message id and virtual id back into the stored draft
 * and its linked mail row, and returns a detached copy. The only ways to build an instance are the
 * two factories, which set the request field that callDescription, retrofitCall and
 * evaluateResponseOnSuccess all read. The three evaluate methods wrap success, server error and
 * exception outcomes in this class's Response type.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import retrofit2.Call;

/**
 * Extends {@link SimpleNetworkCall} to update an existing draft related to a specific mailbox.
 *
 */
public class UpdateDraftNetworkCall extends SimpleNetworkCall<JsonObject,
        UpdateDraftNetworkCall.Request, JsonObject, UpdateDraftNetworkCall.Response,
        it.soltaria.mobile.legalmail.model.Draft> {

    public static final String TAG = "UpdateDraftNetCall";
    public static final String SUCCESS_EVENT_TAG = "UpdateDraftNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "UpdateDraftNetCallFailure";

    /**
     * Private so that instances come only from the factories, which guarantees request is set
     * before any method reads it.
     */
    private UpdateDraftNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "updating " + request.draft + " with " + request.requestBody;
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // Path values come from the request: the mailbox id taken from the draft at build time,
        // plus the draft's folder and virtual ids. getAsJsonObject on a JsonObject returns the
        // same object.
        return NetworkManager.getInstance().service.updateDraft(request.mailboxId,
                request.draft.getFolderId(), request.draft.getVirtualId(), request.requestBody.getAsJsonObject(),
                true);
    }

    @Override
    @NonNull
    @SneakyThrows
    protected UpdateDraftNetworkCall.Response evaluateResponseOnSuccess(int responseCode, @Nullable JsonObject body) {

        // A success code with no body is turned into an exception. @SneakyThrows lets it escape
        // without a throws clause.
        if (body == null) {
            throw new NetworkCallException("Null response body while " + callDescription());
        }

        // The body must look like {"messageIdentifier": {"msgId": ..., "virtualId": ...}}. A
        // missing key makes get return null and the chained call throw, before Realm is touched.
        String draftMailId = body.get("messageIdentifier").getAsJsonObject().get("msgId").getAsString();
        String draftVirtualId = body.get("messageIdentifier").getAsJsonObject().get("virtualId").getAsString();

        // The anonymous transaction can only capture effectively final variables, so a list
        // carries the result out of it.
        final List<Draft> updatedDraftList = new ArrayList<>();
        // try-with-resources closes the Realm instance. executeTransaction commits, or cancels if
        // the block throws.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {

                    // The draft is looked up by primary key inside this transaction, so changes go
                    // to the stored row rather than to the object held by the request.
                    Draft realmDraft = DataManager.getInstance().fetchManagedDraft(realm,
                            request.draft.getPrimaryKey());
                    if (realmDraft != null) {
                        realmDraft.setVirtualId(draftVirtualId);
                        // The mail row and the draft are linked both ways: the mail gets the
                        // draft's primary key and the draft gets the mail's id.
                        Mail draftMail = DataManager.getInstance()
                                .createDraftMail(realm, realmDraft.getMailboxId(), realmDraft.getFolderId(),
                                        draftMailId, realmDraft);
                        draftMail.setDraftPrimaryKey(realmDraft.getPrimaryKey());
                        realm.insertOrUpdate(draftMail);
                        realmDraft.setMailId(draftMail.getMailId());
                        realm.insertOrUpdate(realmDraft);
                        // copyFromRealm yields an unmanaged copy that stays usable after the Realm
                        // instance closes at the end of the try block.
                        updatedDraftList.add(realm.copyFromRealm(realmDraft));
                    } else {
                        // When the draft was deleted meanwhile, nothing is added to the list, and
                        // the check below turns that into a failure.
                        Log.w(TAG, "It seems draft has been deleted while " + callDescription() + "!");
                        // TODO Should we notify the fact draft has been deleted?
                    }
                }
            });
        }

        // An empty list means no local draft was updated. Example: the draft was deleted during
        // the call, so size 0 leads to the exception even though the server accepted the update.
        if (updatedDraftList.isEmpty()) {
            throw new NetworkCallException("Error updating local draft while " + callDescription());
        }
        Draft updatedDraft = updatedDraftList.get(0);

        return new Response(responseCode, body, updatedDraft);
    }

    @Override
    @NonNull
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody errorResponseBody,
                                                 @NonNull String appMessage) {
        return new Response(responseCode, errorResponseBody, appMessage);
    }

    @Override
    @NonNull
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String appMessage) {
        return new Response(e, appMessage);
    }

    @NonNull
    public static UpdateDraftNetworkCall newUpdateDraftNetworkCall(@NonNull Draft draft) {
        Request request = UpdateDraftNetworkCall.Request.newRequest(draft);
        return newUpdateDraftNetworkCall(request);
    }

    @NonNull
    public static UpdateDraftNetworkCall newUpdateDraftNetworkCall(@NonNull Request request) {
        UpdateDraftNetworkCall updateDraftNetworkCall = new UpdateDraftNetworkCall();
        updateDraftNetworkCall.request = request;
        return updateDraftNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_update_draft_failed;
    }

    /**
     * One constructor exists for each evaluate path: success body plus model, server error body
     * plus message, or exception plus message.
     */
    public static class Response extends SimpleNetworkCall.Response<JsonObject,
            it.soltaria.mobile.legalmail.model.Draft> {

        public Response(int responseCode, @NonNull JsonObject successBody, @NonNull it.soltaria.mobile.legalmail.model.Draft successModel) {
            super(responseCode, successBody, successModel);
        }

        public Response(int responseCode, @NonNull ErrorResponseBody errorResponseBody,
                        @NonNull String appErrorMessage) {
            super(responseCode, errorResponseBody, appErrorMessage);
        }

        public Response(@NonNull Exception e, @NonNull String appErrorMessage) {
            super(e, appErrorMessage);
        }
    }

    public static class Request extends SimpleNetworkCall.Request<JsonObject> {

        @NonNull
        public final Draft draft;

        private Request(@NonNull JsonObject requestBody, @NonNull Draft draft) {
            // The mailbox id is taken from the draft here and later used in the URL.
            super(requestBody, draft.getMailboxId());
            this.draft = draft;
        }

        @NonNull
        public static UpdateDraftNetworkCall.Request newRequest(@NonNull Draft draft) {

            // The resulting body looks like {"subject": ..., "body": ..., "bodyType": "PLAIN",
            // "to": [...], "cc": [...], "receiptType": "COMPLETA"}. name() yields the enum
            // constant's name, "PLAIN".
            JsonObject requestBody = new JsonObject();

            JsonArray tos = new JsonArray();
            // Each recipient string becomes one JSON string element. An empty recipient array
            // produces "to": [].
            for (String to : DraftUtils.tosArray(draft)) {
                tos.add(to);
            }

            JsonArray ccs = new JsonArray();
            for (String cc : DraftUtils.ccsArray(draft)) {
                ccs.add(cc);
            }

            requestBody.addProperty("subject", draft.getSubject());
            requestBody.addProperty("body", draft.getBody());
            requestBody.addProperty("bodyType", NetworkManager.BodyType.PLAIN.name());
            requestBody.add("to", tos);
            requestBody.add("cc", ccs);
            // We always set "COMPLETA" receiptType
            requestBody.addProperty("receiptType", "COMPLETA");
            // TODO Add attachments

            return new Request(requestBody, draft);
        }

    }

}
