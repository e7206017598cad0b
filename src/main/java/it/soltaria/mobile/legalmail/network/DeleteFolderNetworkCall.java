/*
 * Deletes one folder of a mailbox on the server, then removes it from the Realm database. On
 * success, inside one transaction, it loads every folder of the mailbox, runs
 * FolderUtils.generateFolderTree on that list, and deletes the target folder and each folder that
 * is not a system root and whose parent is the target. The static factories build a Request with
 * no body and put it in the inherited request field. The failure and exception hooks only wrap the
 * error into a Response.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.util.FolderUtils;

import java.util.List;

import retrofit2.Call;

/**
 * Wraps the "delete folder" network call to the cloud.
 *
 * <p>Instances of this class are meant to be disposable, i.e. one-shot : once created, they must
 * be used for a single network call and then discarded. Use {@link #newDeleteFolderNetworkCall}
 * to create instances.
 */
public class DeleteFolderNetworkCall
        extends SimpleNetworkCall<Void, DeleteFolderNetworkCall.Request,
        JsonObject, DeleteFolderNetworkCall.Response,
        Void> {

    public static final String SUCCESS_EVENT_TAG = "DeleteFolderNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "DeleteFolderNetCallFailure";
    public static final String TAG = "DeleteFolderNetCall";

    /**
     * Private, so instances come only from the static factories, which assign request.
     */
    private DeleteFolderNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected Call<JsonObject> retrofitCall() {
        // Only the two ids are sent. The request body is null.
        return NetworkManager.getInstance().service.deleteFolder(request.mailboxId, request.folderId);
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "deleting folder with folderId '" + request.folderId + "' and mailboxId '" + request.mailboxId + "'";
    }

    /**
     * Deletes the folder and its direct non-root children from the local database.
     */
    @Override
    @NonNull
    protected DeleteFolderNetworkCall.Response evaluateResponseOnSuccess(int statusCode,
                                                                         @NonNull final JsonObject body) {
        try (final Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // The fetch happens inside the transaction, so the list comes from the same
                    // Realm that performs the deletes.
                    final List<Folder> folders = DataManager.getInstance().fetchFolders(realm, request.mailboxId);
                    // Called before the loop, which reads getParentFolder on the same list.
                    FolderUtils.generateFolderTree(folders);

                    for (final Folder folder : folders) {
                        // && binds tighter than ||, so a folder matches if it is the target, or if
                        // it is not a system root and its parent is the target. Example: deleting
                        // A, where B's parent is A and C's parent is B. A and B match, but C does
                        // not, because its parent is B.
                        if (folder.getFolderId().equals(request.folderId)
                                || !FolderUtils.isSystemRootFolder(folder)
                                && folder.getParentFolder() != null
                                && folder.getParentFolder().getFolderId().equals(request.folderId)) {
                            // Runs once for each matching folder, inside the same transaction.
                            DataManager.getInstance().deleteFolder(realm, folder, true);
                        }
                    }
                }
            });
        }

        // No local object is produced, so the Response holds only the status code and the raw
        // body.
        return new DeleteFolderNetworkCall.Response(statusCode, body);
    }

    @Override
    @NonNull
    protected DeleteFolderNetworkCall.Response evaluateResponseOnFailure(int statusCode,
                                                                         @NonNull ErrorResponseBody errorBody,
                                                                         @NonNull String localizedFailureMessage) {
        return new DeleteFolderNetworkCall.Response(statusCode, errorBody, localizedFailureMessage);
    }

    @Override
    @NonNull
    protected DeleteFolderNetworkCall.Response evaluateResponseOnException(@NonNull Exception exception,
                                                                           @NonNull String localizedFailureMessage) {
        return new DeleteFolderNetworkCall.Response(exception, localizedFailureMessage);
    }

    @NonNull
    public static DeleteFolderNetworkCall newDeleteFolderNetworkCall(@NonNull String mailboxId,
                                                                     @NonNull String folderId) {
        // Builds the Request from the two ids, then follows the same path as the overload below.
        return newDeleteFolderNetworkCall(Request.newRequest(mailboxId, folderId));
    }

    @NonNull
    public static DeleteFolderNetworkCall newDeleteFolderNetworkCall(@NonNull DeleteFolderNetworkCall.Request request) {
        final DeleteFolderNetworkCall networkCall = new DeleteFolderNetworkCall();
        // Set once here, so each instance serves a single call.
        networkCall.request = request;
        return networkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        // String resource used as the generic message when folder deletion fails.
        return R.string.error_folder_delete_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {

        public final String folderId;

        private Request(String mailboxId, String folderId) {
            // The body is null because the server call takes only ids.
            super(null, mailboxId);
            this.folderId = folderId;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId,
                                         @NonNull String folderId) {
            // Public, unlike in the folder-content call, so callers can build a Request and pass
            // it to the second factory.
            return new Request(mailboxId, folderId);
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
