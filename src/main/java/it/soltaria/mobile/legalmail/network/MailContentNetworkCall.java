/*
 * Fetches the full content of one mail from the server and caches it, with its attachments, in the
 * local Realm database. A static factory builds a Request in one of four modes: envelope, invoice,
 * order, or original. retrofitCall reads the Request flags to pick the matching service endpoint.
 * evaluateResponseOnSuccess parses the body into a Mail and, in one Realm transaction, upserts it
 * and its attachments and fills the empty body of a matching draft. It returns a detached copy of
 * the mail, while the failure and exception paths only wrap the error into a Response.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.JSONAttachment;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class MailContentNetworkCall extends SimpleNetworkCall<Void, MailContentNetworkCall.Request,
        JsonObject, MailContentNetworkCall.Response, Mail> {

    public static final String TAG = "MailContentNetCall";
    public static final String SUCCESS_EVENT_TAG = "MailContentNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "MailContentNetCallFailure";

    /**
     * Private, so instances come only from the static factories, which assign request before any
     * overridden method reads it.
     */
    private MailContentNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected String callDescription() {
        // Invoice and order requests have isEnvelope false, so they are described here with the
        // word "original".
        return "retrieving mail " + (request.isEnvelope ? "envelope" : "original") + " content for mailId '" + request.mailId + "' with folderId '" + request.folderId + "' and mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected Call<JsonObject> retrofitCall() {
        final NetworkManager manager = NetworkManager.getInstance();
        // Each Request constructor sets at most one of the three flags, so each mode reaches
        // exactly one endpoint. Invoice and order calls pass invoiceId or orderId where the others
        // pass mailboxId, and they read the show mode from SettingsManager each time the call is
        // built.
        if (request.isEnvelope) {
            return manager.service.mailEnvelopeContent(request.mailboxId, request.folderId, request.mailId);
        }
        else if (request.isInvoice) {
            return manager.service.mailInvoiceContent(request.invoiceId, request.folderId, request.mailId,  SettingsManager.getInvoiceShowMode());
        }
        else if (request.isOrder) {
            return manager.service.mailOrderContent(request.orderId, request.folderId, request.mailId,  SettingsManager.getOrderShowMode());
        }
        else {
            return manager.service.mailOriginalContent(request.mailboxId, request.folderId, request.mailId);
        }
    }

    @Override
    @NonNull
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonObject responseBody) {

        // The mail id comes from the response rather than the request, so the cached row and its
        // attachments are keyed by what the server returns. If messageIdentifier or msgId is
        // absent, Gson returns null and this line throws.
        final String mailId = responseBody.get("messageIdentifier").getAsJsonObject().get("msgId").getAsString();

        final JSONMail jsonMail = new JSONMail(request.mailboxId, request.folderId, mailId);
        jsonMail.updateFromJsonObject(responseBody);

        // A final list lets the anonymous Transaction hand the copied Mail back out of the
        // callback.
        final List<Mail> mails = new ArrayList<>();

        final RealmList<Attachment> realmAttachmentList = new RealmList<>();

        // try-with-resources closes the Realm instance. executeTransaction commits when execute
        // returns and cancels the transaction on an exception, which then propagates out of this
        // method.
        try (final Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(@NonNull Realm realm) {

                    // Upserts by primary key, so fetching the same mail again overwrites the
                    // cached row instead of adding a second one.
                    final Mail realmMail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                    // Only a null nextFolderId is filled, using the mail's current folder; a value
                    // already set is kept.
                    if (realmMail.getNextFolderId() == null) {
                        realmMail.setNextFolderId(realmMail.getFolderId());
                    }

                    final JsonArray jsonAttachments = responseBody.getAsJsonArray("attachments");

                    // A stored draft with the same mailbox, folder and mail id gets this mail's
                    // body only while its own body is still null, so a body the draft already has
                    // is never overwritten. HTML bodies are turned into plain text first.
                    final Draft draft = DataManager.getInstance().fetchManagedDraft(realm, realmMail.getMailboxId(), realmMail.getFolderId(), realmMail.getMailId());
                    if (draft != null && draft.getBody() == null) {
                        final String body = realmMail.isHtml() ? MailUtils.fromHtml(realmMail.getBody()).toString() : realmMail.getBody();
                        draft.setBody(body);
                        realm.insertOrUpdate(draft);
                    }

                    if (jsonAttachments != null) {

                        // Numbers the attachments without a filename in response order: the first
                        // becomes "<unknown 1>" and the next "<unknown 2>"; named attachments
                        // don't advance the counter.
                        int unknownCount = 1;
                        for (final JsonElement attachmentElement : jsonAttachments) {
                            final JsonObject attachmentJson = attachmentElement.getAsJsonObject();
                            // Every attachment must carry an "id"; without it this line throws and
                            // the whole transaction is cancelled.
                            final JSONAttachment attachmentModel = new JSONAttachment(request.mailboxId, request.folderId, mailId, attachmentJson.get("id").getAsString());

                            // Only an absent key is filled, since Gson keeps an explicit JSON null
                            // as JsonNull rather than Java null. The name is written into the
                            // response JSON itself, so it also shows in the payload returned with
                            // the Response.
                            if(attachmentJson.get("filename") ==null){
                                attachmentJson.addProperty("filename", "<unknown " + unknownCount++ + ">");
                            }
                            attachmentModel.updateFromJsonObject(attachmentJson);
                            realmAttachmentList.add(realm.createOrUpdateObjectFromJson(Attachment.class, attachmentModel));
                        }

                        // Runs only when the response has an attachments array; otherwise this
                        // code leaves the mail's attachment list alone.
                        realmMail.setAttachments(realmAttachmentList);
                    }

                    // copyFromRealm detaches the mail, so the caller can still use it after the
                    // Realm is closed at the end of the try block.
                    mails.add(realm.copyFromRealm(realmMail));
                }
            });
        }

        if (!mails.isEmpty()) {
            final Mail mail = mails.get(0);
            return new Response(responseCode, responseBody, mail);
        }
        else {
            return new Response(responseCode, responseBody, null);
        }
    }

    @Override
    @NonNull
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody payload, @NonNull String error) {
        return new Response(responseCode, payload, error);
    }

    @Override
    @NonNull
    protected Response evaluateResponseOnException(@NonNull Exception ex, @NonNull String error) {
        return new Response(ex, error);
    }

    @NonNull
    public static MailContentNetworkCall newMailEnvelopeContentNetworkCall(  @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        final Request request = Request.newRequest(mailboxId, folderId, mailId, true);
        return newMailContentNetworkCall(request);
    }

    @NonNull
    public static MailContentNetworkCall newMailInvoiceContentNetworkCall(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
        final Request request = Request.newInvoiceRequest(mailboxId, folderId, mailId, invoiceId);
        return newMailContentNetworkCall(request);
    }

    @NonNull
    public static MailContentNetworkCall newMailOrderContentNetworkCall(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String orderId) {
        final Request request = Request.newOrderRequest(mailboxId, folderId, mailId, orderId);
        return newMailContentNetworkCall(request);
    }

    @NonNull
    public static MailContentNetworkCall newMailOriginalContentNetworkCall(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        final Request request = Request.newRequest(mailboxId, folderId, mailId, false);
        return newMailContentNetworkCall(request);
    }

    @NonNull
    public static MailContentNetworkCall newMailContentNetworkCall(@NonNull Request request) {
        final MailContentNetworkCall networkCall = new MailContentNetworkCall();
        networkCall.request = request;
        return networkCall;
    }

    /**
     * Carries no payload, passing null as Void to the superclass together with mailboxId. At most
     * one of isEnvelope, isInvoice and isOrder is true; with none true the call fetches the
     * original content. invoiceId and orderId are null outside their own mode.
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        private Request(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, boolean isEnvelope) {
            super(null, mailboxId);
            isInvoice = false;
            isOrder = false;
            this.isEnvelope = isEnvelope;
            this.folderId = folderId;
            this.mailId = mailId;
            invoiceId = null;
            orderId = null;
        }

        private Request(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
            super(null, mailboxId);
            isInvoice = true;
            isEnvelope = false;
            isOrder = false;
            this.folderId = folderId;
            this.mailId = mailId;
            orderId = null;
            this.invoiceId = invoiceId;
        }

        // The unused last parameter only distinguishes this constructor from the invoice one
        private Request(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String orderId, String dummy) {
            super(null, mailboxId);
            isInvoice = false;
            isEnvelope = false;
            isOrder = true;
            this.folderId = folderId;
            this.mailId = mailId;
            invoiceId = null;
            this.orderId = orderId;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, boolean isEnvelope) {
            return new Request(mailboxId, folderId, mailId, isEnvelope);
        }

        @NonNull
        public static Request newInvoiceRequest(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
            return new Request(mailboxId, folderId, mailId, invoiceId);
        }

        @NonNull
        public static Request newOrderRequest(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String orderId) {
            return new Request(mailboxId, folderId, mailId, orderId, null);
        }

        @NonNull
        public final String folderId;
        @NonNull
        public final String mailId;
        public final boolean isEnvelope;
        public final boolean isInvoice;
        public final String invoiceId;
        public final boolean isOrder;
        public final String orderId;

    }

    /**
     * A successful Response holds the detached Mail, which is null only if the transaction
     * produced no copy.
     */
    public static class Response extends SimpleNetworkCall.Response<JsonObject, Mail> {
        public Response(int responseCode, @NonNull JsonObject payload, @Nullable Mail response) {
            super(responseCode, payload, response);
        }

        public Response(int responseCode, @NonNull ErrorResponseBody payload, @NonNull String error) {
            super(responseCode, payload, error);
        }

        public Response(@NonNull Exception ex, @NonNull String error) {
            super(ex, error);
        }

    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_mail_content_failed;
    }

}
