/*
 * Renames a mail folder on the server and stores the folder from the server's reply in the local
 * Realm database. A static factory builds a Request whose JSON body holds the trimmed new name.
 * The overridden hooks supply the Retrofit PUT call and a description, and turn a success, failure
 * or exception into a Response. On success the reply is merged into a JSONFolder keyed by mailbox
 * and folder id and written with create-or-update. A detached copy of the stored Folder is then
 * returned.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.JSONFolder;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import retrofit2.Call;

public class RenameFolderNetworkCall
        extends SimpleNetworkCall<
                JsonObject,
                RenameFolderNetworkCall.Request,
                JsonObject,
                RenameFolderNetworkCall.Response,
                Folder> {

    public static final String TAG = "RenameFolderNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private RenameFolderNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_folder_rename_failed;
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // Sends PUT mail/{mailboxId}/f/{folderId} with the body built in Request.newRequest.
        return NetworkManager.getInstance().service.renameFolder(request.mailboxId, request.folderId, request.requestBody);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "renaming folder with folderId '" + request.folderId + "' with mailboxId '" + request.mailboxId + "' to " + request.requestBody;
    }

    @NonNull
    @Override
    @SneakyThrows
    protected RenameFolderNetworkCall.Response evaluateResponseOnSuccess(int statusCode, @NonNull JsonObject responseBody) {
        // create the resulting Realm folder to be passed to the event, start by creating the primary key
        final JSONFolder folderData = new JSONFolder(request.mailboxId, request.folderId);
        folderData.updateFromJsonObject(responseBody);

        // save the folder to Realm and get the result in order to provide it with the event
        final List<Folder> resultingFolder = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            // createOrUpdateObjectFromJson updates the Folder with the same primary key or inserts
            // a new one. copyFromRealm detaches the result so it stays usable after the close in
            // the finally block.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    resultingFolder.add(realm.copyFromRealm(realm.createOrUpdateObjectFromJson(Folder.class, folderData)));
                }
            });
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

        return new RenameFolderNetworkCall.Response(statusCode, responseBody, resultingFolder.isEmpty() ? null : resultingFolder.get(0));
    }

    @NonNull
    @Override
    protected RenameFolderNetworkCall.Response evaluateResponseOnFailure(int statusCode, @NonNull ErrorResponseBody errorBody, @NonNull String failureReason) {
        // The failure and exception outcomes carry no Folder and only wrap the error details.
        return new Response(statusCode, errorBody, failureReason);
    }

    @NonNull
    @Override
    protected RenameFolderNetworkCall.Response evaluateResponseOnException(@NonNull Exception e, @NonNull String failureReason) {
        return new Response(e, failureReason);
    }

    @NonNull
    public static RenameFolderNetworkCall newRenameFolderNetworkCall(@NonNull String mailboxId, @NonNull String folderId, @NonNull String newName) {
        // Going through Request.newRequest means the name is trimmed before the call is built.
        final Request requestParams = RenameFolderNetworkCall.Request.newRequest(mailboxId, folderId, newName);
        return newRenameFolderNetworkCall(requestParams);
    }

    @NonNull
    public static RenameFolderNetworkCall newRenameFolderNetworkCall(@NonNull RenameFolderNetworkCall.Request requestParams) {
        final RenameFolderNetworkCall networkCall = new RenameFolderNetworkCall();
        // The constructor is private, so the factories are the only way to build a call; the
        // request is attached right after construction.
        networkCall.request = requestParams;
        return networkCall;
    }

    public static class Request extends SimpleNetworkCall.Request<JsonObject> {
        /**
         * Only the folder id is kept here; the mailbox id and the JSON body are passed to the base
         * Request.
         */
        public final String folderId;
        private Request(JsonObject requestBody, String mailboxId, String folderId) {
            super(requestBody, mailboxId);
            this.folderId = folderId;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull String folderId, @NonNull String newName) {
            final JsonObject body = new JsonObject();
            // Surrounding whitespace is dropped, so a name of "  Archive " is sent as
            // {"name":"Archive"}, and an all-blank name is sent as an empty string.
            body.addProperty("name", newName.trim());
            return new Request(body, mailboxId, folderId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Folder> {
        public Response(int statusCode, @NonNull JsonObject responseBody, @Nullable Folder item) {
            super(statusCode, responseBody, item);
        }

        public Response(int statusCode, @NonNull ErrorResponseBody errorBody, @NonNull String failureReason) {
            super(statusCode, errorBody, failureReason);
        }

        public Response(@NonNull Exception e, @NonNull String failureReason) {
            super(e, failureReason);
        }
    }
}
