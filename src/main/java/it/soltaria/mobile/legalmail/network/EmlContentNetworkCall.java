/*
 * Fetches the contents of an EML file attached to a mail, named by mailbox, folder, mail and
 * attachment id, and stores them locally as a mail with its own attachments. A static factory sets
 * the inherited request field that callDescription and retrofitCall read. On success the reply
 * becomes a JSONMail keyed by the message id the server returns, and that mail and its attachments
 * are written in one Realm transaction. A detached copy becomes the success result. Failures and
 * exceptions are wrapped into Response without touching the database.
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
import it.soltaria.mobile.legalmail.model.JSONAttachment;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import retrofit2.Call;

/**
 * Network call specific for retrieving new EML from original attached file.
 */
public class EmlContentNetworkCall extends SimpleNetworkCall<Void, EmlContentNetworkCall.Request, JsonObject, EmlContentNetworkCall.Response, Mail> {

    public static final String TAG = "EmlContentNetCall";
    public static final String SUCCESS_EVENT_TAG = "EmlContentNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "EmlContentNetCallFailure";

    private EmlContentNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "retrieving Eml mail content for mailId '" + request.mailId + "' with folderId '" + request.folderId + "' and mailboxId '" + request.mailboxId + "' and attachmentId '" + request.attachmentId + "'";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // The attachment id picks which attached EML file the server expands.
        return NetworkManager.getInstance().service.emlOriginalContent(request.mailboxId, request.folderId, request.mailId, request.attachmentId);
    }

    @SneakyThrows
    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonObject responseBody) {
        // The stored mail is keyed by the msgId from the reply, not by request.mailId, so the
        // expanded EML sits in the same mailbox and folder as the mail that carries it but under
        // its own id; a missing messageIdentifier or msgId throws a NullPointerException.
        JsonObject mailIdIdentifierObj = responseBody.get("messageIdentifier").getAsJsonObject();
        final String mailId = mailIdIdentifierObj.get("msgId").getAsString();

        JSONMail jsonMail = new JSONMail(request.mailboxId, request.folderId, mailId);
        jsonMail.updateFromJsonObject(responseBody);

        // Holder for the detached mail, because the anonymous transaction cannot assign a local
        // variable.
        final List<Mail> mailList = new ArrayList<>();
        // Unmanaged list that gathers the managed attachments created below, so they can be set on
        // the mail in one step.
        final RealmList<Attachment> realmAttachmentList = new RealmList<>();

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // Creates the mail, or overwrites the stored one that has the same key.
                    Mail explodedMail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);

                    // A mail without a nextFolderId gets its own folderId, so this call does not
                    // leave that field null.
                    if (explodedMail.getNextFolderId() == null) {
                        explodedMail.setNextFolderId(explodedMail.getFolderId());
                    }

                    JsonArray attachmentsJsonArray = responseBody.getAsJsonArray("attachments");
                    if (attachmentsJsonArray != null) {
                        // Numbers placeholder names only among attachments lacking a filename: if
                        // the second and fifth attachments lack one, they become '<unknown 1>' and
                        // '<unknown 2>'.
                        int unknownFileIdx = 1;
                        for (JsonElement attachmentJsonElem : attachmentsJsonArray) {
                            JsonObject attachmentJsonObj = attachmentJsonElem.getAsJsonObject();

                            // Each attachment is keyed by the new mail id and its own id from the
                            // reply; an element without an id throws here and the transaction is
                            // cancelled.
                            JSONAttachment jsonAttachment = new JSONAttachment(request.mailboxId, request.folderId, mailId, attachmentJsonObj.get("id").getAsString());
                            // The placeholder is added to the reply object itself, before it is
                            // copied into the JSONAttachment, so the responseBody returned in the
                            // Response shows it too.
                            if (attachmentJsonObj.get("filename") == null) {
                                attachmentJsonObj.addProperty("filename", "<unknown " + unknownFileIdx + ">");
                                unknownFileIdx++;
                            }

                            jsonAttachment.updateFromJsonObject(attachmentJsonObj);

                            Attachment realmAttachment = realm.createOrUpdateObjectFromJson(Attachment.class, jsonAttachment);
                            realmAttachmentList.add(realmAttachment);
                        }

                        // Replaces the mail's attachment list with the attachments of this reply,
                        // in reply order; when the reply has no attachments array, this step is
                        // skipped.
                        explodedMail.setAttachments(realmAttachmentList);
                    }

                    // Detached so the mail stays readable after the try block closes the Realm.
                    mailList.add(realm.copyFromRealm(explodedMail));
                }
            });
        }

        if (!mailList.isEmpty()) {
            Mail realmMail = mailList.get(0);
            return new Response(responseCode, responseBody, realmMail);
        } else {
            return new Response(responseCode, responseBody, null);
        }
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
    public static EmlContentNetworkCall newEmlOriginalContentNetworkCall(@NonNull String mailBoxId, @NonNull String folderId, @NonNull String mailId, @NonNull String attachmentId) {
        return newEmlContentNetworkCall(Request.newRequest(mailBoxId, folderId, mailId, attachmentId));
    }

    @NonNull
    public static EmlContentNetworkCall newEmlContentNetworkCall(@NonNull Request request) {
        EmlContentNetworkCall emlContentNetworkCall = new EmlContentNetworkCall();
        emlContentNetworkCall.request = request;
        return emlContentNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_mail_content_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {
        @NonNull public final String mailId;
        @NonNull public final String folderId;
        @NonNull public final String attachmentId;

        private Request(@NonNull String mailBoxId, @NonNull String folderId, @NonNull String mailId, @NonNull String attachmentId) {
            // The Void payload can only be null, since this call sends no body; the mailbox id is
            // kept by the superclass.
            super(null, mailBoxId);

            this.attachmentId = attachmentId;
            this.folderId = folderId;
            this.mailId = mailId;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailBoxId, @NonNull String folderId, @NonNull String mailId, @NonNull String attachmentId) {
            return new Request(mailBoxId, folderId, mailId, attachmentId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Mail> {
        /**
         * The success result is nullable, matching the branch that passes null when the holder is
         * empty.
         */
        public Response(int statusCode, @NonNull JsonObject responseBody, @Nullable Mail successResult) {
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
