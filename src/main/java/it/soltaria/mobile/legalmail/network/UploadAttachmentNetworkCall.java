/*
 * Uploads one draft attachment to the server through the long-timeout service, then rewrites the
 * local Realm copy of the draft to match the server's reply. The static factories build a Request
 * holding the file body and the Base64-encoded filename, or return null when the attachment has no
 * MIME type. On success the reply carries a new message id for the draft and an id for the stored
 * attachment. Inside one transaction the old attachment is dropped, a mail record is created under
 * the new id and linked to the draft, and a fresh attachment carrying the original metadata is
 * added. The other two evaluate methods wrap an error body or an exception into a Response.
 */
package it.soltaria.mobile.legalmail.network;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;

import retrofit2.Call;

public class UploadAttachmentNetworkCall extends SimpleNetworkCall<
        Void, UploadAttachmentNetworkCall.Request, JsonObject, UploadAttachmentNetworkCall.Response, Attachment> {

    public static final String TAG = "UploadAttachmentNetCall";
    public static final String SUCCESS_EVENT_TAG = "UploadAttachmentNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "UploadAttachmentNetCallFailure";

    /**
     * Private, so instances come only from the static factories, which set request before the call
     * is used.
     */
    private UploadAttachmentNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_upload_attachment_failed;
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "uploading attachment '" + request.filename + "' for " + request.draft;
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // Sends the mailbox id, the draft's folder id and virtual id, the file body and the
        // encoded filename as separate parts.
        return NetworkManager.getInstance().longTimeoutService
                .addDraftAttachment(
                        request.mailboxId, request.draft.getFolderId(), request.draft.getVirtualId(),
                        request.file, request.filename);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int httpStatusCode, @Nullable JsonObject successResponseBody) {
        // Both new ids come from the body, so without it nothing local can be updated.
        if (successResponseBody == null) throw new NetworkCallException("Null response body while " + callDescription());
        // Expects messageIdentifier.msgId in the reply; if a key is absent, Gson's get returns
        // null and the chained call throws NullPointerException.
        final String newDraftId = successResponseBody.get("messageIdentifier").getAsJsonObject().get("msgId").getAsString();
        // Only the first entry of the attachments array is read, since one upload carries a single
        // file.
        final String newAttachmentId = successResponseBody.getAsJsonArray("attachments").get(0).getAsJsonObject().get("id").getAsString();
        // A final list lets the anonymous transaction hand its result back out; it stays empty if
        // the draft was not found.
        final List<Attachment> managedCopy = new ArrayList<>();

        // La respuesta trae un nuevo id de mensaje para el borrador: el adjunto se asocia al correo con ese id.
        try (Realm realm = Realm.getDefaultInstance()) {
            // executeTransaction commits all of these steps together; if any step throws, Realm
            // cancels the transaction and rethrows the exception.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {

                    // Eliminar el attachment del borrador con el id antiguo
                    DataManager.getInstance().deleteDraftAttachment(realm, request.draft.getPrimaryKey(), request.attachment);

                    // Recuperar la copia gestionada del borrador para actualizarla con el id nuevo
                    final Draft managedDraft = DataManager.getInstance().fetchManagedDraft(realm, request.draft.getPrimaryKey());
                    // Null means the draft was deleted while the upload was running; the list
                    // stays empty and the check below turns this into a failure.
                    if (managedDraft != null) {
                        Mail messageForNewDraft = DataManager.getInstance().createDraftMail(
                                realm, request.mailboxId, request.draft.getFolderId(), newDraftId, managedDraft);
                        messageForNewDraft.setDraftPrimaryKey(managedDraft.getPrimaryKey());

                        // Actualizar el id de correo en el borrador
                        managedDraft.setMailId(messageForNewDraft.getMailId());
                        realm.insertOrUpdate(managedDraft);

                        Attachment messageAttachment = DataManager.getInstance().createAttachment(
                                request.mailboxId, request.draft.getFolderId(), newDraftId, newAttachmentId);
                        // The server returns only ids, so name, MIME type, message flag and size
                        // are copied from the attachment that was uploaded.
                        messageAttachment.setFilename(request.attachment.getFilename());
                        messageAttachment.setMimeType(request.attachment.getMimeType());
                        messageAttachment.setIsMessage(request.attachment.isMessage());
                        messageAttachment.setSize(request.attachment.getSize());
                        realm.insertOrUpdate(messageAttachment);

                        // Insertar lo nuevo
                        messageForNewDraft.getAttachments().add(messageAttachment);
                        realm.insertOrUpdate(messageForNewDraft);

                        managedCopy.add(messageAttachment);
                    } else
                        Log.w(TAG, "It seems draft has been deleted while " + callDescription() + "!");
                }
            });
        }

        // An empty list here means the draft was missing, since every other path either adds the
        // attachment or throws.
        if (managedCopy.isEmpty())
            throw new NetworkCallException("Error updating local attachment while " + callDescription());

        return new Response(httpStatusCode, successResponseBody, managedCopy.get(0));
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int httpStatusCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String callDescription) {
        return new Response(httpStatusCode, errorResponseBody, callDescription);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String callDescription) {
        return new Response(e, callDescription);
    }

    @Nullable
    public static UploadAttachmentNetworkCall newUploadAttachmentNetworkCall(@NonNull Draft draft, @NonNull Attachment attachment) {
        // Null comes back when Request.newRequest rejects an attachment without a MIME type, so
        // callers must check before running the call.
        Request request = Request.newRequest(draft, attachment);
        return request == null? null :
                newUploadAttachmentNetworkCall(request);
    }

    @NonNull
    public static UploadAttachmentNetworkCall newUploadAttachmentNetworkCall(@NonNull Request request) {
        UploadAttachmentNetworkCall call = new UploadAttachmentNetworkCall();
        call.request = request;
        return call;
    }

    // --------------------------------------------------------------------------------------------
    public static class Request extends SimpleNetworkCall.Request<Void> {

        @NonNull public final Draft draft;
        @NonNull public final Attachment attachment;

        @NonNull public final okhttp3.RequestBody file;
        @NonNull public final okhttp3.RequestBody filename;

        private Request(@NonNull Draft draft, @NonNull Attachment attachment,
                        @NonNull String mimeType, @NonNull String filename, @NonNull File file) {
            // The first argument has type Void, so null is the only value it can take.
            super(null, draft.getMailboxId());
            this.draft = draft;
            this.attachment = attachment;
            // The part's content type is the attachment's own MIME type, and the body is read from
            // the draft's file on disk.
            this.file = okhttp3.RequestBody.create(MediaType.parse(mimeType), file);
            // the name of the attachment is sent Base64-encoded
            this.filename = okhttp3.RequestBody.create(MediaType.parse("text/plain"),
                    Base64.encode(filename.getBytes(), Base64.DEFAULT));
        }

        @Nullable
        public static Request newRequest(@NonNull Draft draft, @NonNull Attachment attachment) {
            final String filename = attachment.getFilename();
            // The file path is the draft's attachment folder plus the filename; whether the file
            // exists is not checked here.
            final File file = new File(DraftUtils.pathForAttachments(draft), filename);
            final String mimeType = attachment.getMimeType();

            // Both a null and an empty MIME type fail this check, and the request is not built.
            if (TextUtils.isEmpty(mimeType)) {
                Log.w(TAG, "mimeType for attachment '" + filename + "' not recognized!");
                Log.e(TAG, "mimeType not recognized: " + filename);

                return null;
            }

            return new Request(draft, attachment, mimeType, filename, file);
        }
    }

    /**
     * Each constructor matches one evaluate method: a success with the stored Attachment, an HTTP
     * error body, or an exception.
     */
    public static class Response extends SimpleNetworkCall.Response<JsonObject, Attachment> {

        public Response(int httpStatusCode, @NonNull JsonObject successResponseBody, @Nullable Attachment result) {
            super(httpStatusCode, successResponseBody, result);
        }

        public Response(int httpStatusCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String callDescription) {
            super(httpStatusCode, errorResponseBody, callDescription);
        }

        public Response(@NonNull Exception e, @NonNull String callDescription) {
            super(e, callDescription);
        }
    }

}
