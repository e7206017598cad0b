/*
 * Empties one folder of a mailbox on the server, then clears the same folder locally. On success
 * it looks up every local Mail whose mailboxId and folderId match the request, deletes the
 * attachment directories of those that have attachments, and then removes all of the matching rows
 * in one Realm transaction. The Request has no body and carries only the two ids. Because both the
 * Request constructor and Request.newRequest are private, every Request is built inside this
 * class.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmResults;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;

/**
 * Wraps the "delete folder content" network call to the cloud.
 *
 * <p>Instances of this class are meant to be disposable, i.e. one-shot : once created, they must
 * be used for a single network call and then discarded. Use {@link #newDeleteFolderContentNetworkCall}
 * to create instances.
 */
public class DeleteFolderContentNetworkCall
        extends SimpleNetworkCall<Void, DeleteFolderContentNetworkCall.Request,
        JsonObject, DeleteFolderContentNetworkCall.Response,
        Void> {

    public static final String SUCCESS_EVENT_TAG = "DeleteFolderContentNCSuccess";
    public static final String FAILURE_EVENT_TAG = "DeleteFolderContentNCFailure";
    public static final String TAG = "DeleteFolderContentNC";

    /**
     * Private, so instances come only from the static factories, which assign request.
     */
    private DeleteFolderContentNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected Call<JsonObject> retrofitCall() {
        // Only the two ids are sent. The request body is null and is never read here.
        return NetworkManager.getInstance().service.deleteFolderContent(request.mailboxId, request.folderId);
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "deleting folder content for folderId '" + request.folderId + "' with mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected DeleteFolderContentNetworkCall.Response evaluateResponseOnSuccess(int statusCode,
                                                                                @NonNull JsonObject body) {
        // One Realm instance is used for both the query and the transaction, and
        // try-with-resources closes it afterwards.
        try (final Realm realm = Realm.getDefaultInstance()) {
            // A mail matches only if both ids match, so mails with the same folderId in other
            // mailboxes are kept.
            final RealmResults<Mail> mailRealmResults = realm.where(Mail.class).
                    equalTo("mailboxId", request.mailboxId).
                    equalTo("folderId", request.folderId).
                    findAll();

            // Files go first because each Mail is still valid here. After deleteAllFromRealm its
            // fields can no longer be read to build the path.
            for (final Mail mail : mailRealmResults) {

                if (mail.hasAttachments()) {
                    try {
                        FileUtils.deleteDirectory(new File(MailUtils.pathForAttachments(mail, false)));
                    } catch (IOException e) {
                        // A failed directory delete is only logged. The loop moves on and the mail
                        // row is still deleted below.
                        Log.e(TAG, "Error while deleting attachment directory for " + mail, e);
                    }
                }
            }

            // The live results from the query above are deleted inside the write transaction that
            // Realm requires for deletions.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // deleteAllFromRealm returns false when the results are empty, so an already
                    // empty folder takes the warning branch even though the server call succeeded.
                    if (mailRealmResults.deleteAllFromRealm()) {
                        Log.d(TAG, "Realm success while " + DeleteFolderContentNetworkCall.this.callDescription());
                    } else {
                        Log.w(TAG, "Realm failure while " + DeleteFolderContentNetworkCall.this.callDescription() + ": " + mailRealmResults);
                    }
                }
            });
        }

        // No local object is produced, so the Response holds only the status code and the raw
        // body.
        return new DeleteFolderContentNetworkCall.Response(statusCode, body);
    }

    @Override
    @NonNull
    protected DeleteFolderContentNetworkCall.Response evaluateResponseOnFailure(int statusCode,
                                                                                @NonNull ErrorResponseBody errorBody,
                                                                                @NonNull String localizedFailureMessage) {
        return new DeleteFolderContentNetworkCall.Response(statusCode, errorBody, localizedFailureMessage);
    }

    @Override
    @NonNull
    protected DeleteFolderContentNetworkCall.Response evaluateResponseOnException(@NonNull Exception exception,
                                                                                  @NonNull String localizedFailureMessage) {
        return new DeleteFolderContentNetworkCall.Response(exception, localizedFailureMessage);
    }

    @NonNull
    public static DeleteFolderContentNetworkCall newDeleteFolderContentNetworkCall(@NonNull String mailboxId,
                                                                                   @NonNull String folderId) {
        // Builds the Request through the private factory, which is reachable because it is nested
        // in this class.
        return newDeleteFolderContentNetworkCall(Request.newRequest(mailboxId,folderId));
    }

    @NonNull
    public static DeleteFolderContentNetworkCall newDeleteFolderContentNetworkCall(@NonNull DeleteFolderContentNetworkCall.Request request) {
        final DeleteFolderContentNetworkCall networkCall = new DeleteFolderContentNetworkCall();
        // Set once here, so each instance serves a single call.
        networkCall.request = request;
        return networkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        // String resource used as the generic message when emptying the folder fails.
        return R.string.error_folder_delete_content_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {

        public final String folderId;

        private Request(String mailboxId, String folderId) {
            // The body is null because the server call takes only ids.
            super(null, mailboxId);
            this.folderId = folderId;
        }

        @NonNull
        private static DeleteFolderContentNetworkCall.Request newRequest(@NonNull String mailboxId,
                                                                         @NonNull String folderId) {
            return new DeleteFolderContentNetworkCall.Request(mailboxId, folderId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Void> {

        /**
         * Success form. The post-processed value is always null here.
         */
        public Response(int statusCode, @NonNull JsonObject responseBody) {
            super(statusCode, responseBody, null);
        }

        /**
         * Server-error form: the status code, the parsed error body and a message.
         */
        public Response(int statusCode, @NonNull ErrorResponseBody errorBody, @NonNull String errorDescription) {
            super(statusCode, errorBody, errorDescription);
        }

        /**
         * Form used when no HTTP response was received, built from the thrown exception.
         */
        public Response(@NonNull Exception networkException, @NonNull String errorDescription) {
            super(networkException, errorDescription);
        }
    }
}
