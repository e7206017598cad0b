/*
 * Creates a folder under a given parent folder of a mailbox on the server, then saves the folder
 * the server returns into the local Realm database. A static factory builds a Request whose JSON
 * body holds the trimmed display name, and stores it in the inherited request field, which
 * retrofitCall and callDescription then read. On success the response JSON is turned into a
 * JSONFolder, upserted as a Folder inside a Realm transaction, and handed back as a detached copy
 * in the Response. The failure and exception hooks only wrap the error body or the exception with
 * the localized message.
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

import retrofit2.Call;

/**
 * Wraps the "create folder" network call to the cloud.
 *
 * <p>Instances of this class are meant to be disposable, i.e. one-shot : once created, they must
 * be used for a single network call and then discarded. Use {@link #newCreateFolderNetworkCall}
 * to create instances.
 */
public class CreateFolderNetworkCall
        extends SimpleNetworkCall<JsonObject, CreateFolderNetworkCall.Request,
        JsonObject, CreateFolderNetworkCall.Response,
        Folder> {

    public static final String SUCCESS_EVENT_TAG = "CreateFolderNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "CreateFolderNetCallFailure";
    public static final String TAG = "CreateFolderNetCall";

    /**
     * Private, so instances come only from the static factories, which set request before the
     * object is returned.
     */
    private CreateFolderNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected Call<JsonObject> retrofitCall() {
        // Reads request with no null check, so it relies on the factory having assigned it.
        return NetworkManager.getInstance().service.createFolder(request.mailboxId, request.parentFolderId, request.requestBody);
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "creating folder '" + request.requestBody + "' for parentFolderId '" + request.parentFolderId + "' with mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected CreateFolderNetworkCall.Response evaluateResponseOnSuccess(int statusCode, @NonNull final JsonObject body) {

        // The response body must carry an "id" member: Gson returns null for a missing member, and
        // getAsString would then throw.
        final JSONFolder jsonFolder = new JSONFolder(request.mailboxId, body.get("id").getAsString());
        jsonFolder.updateFromJsonObject(body);

        // A final list carries the stored folder out of the anonymous transaction, because a local
        // captured by the inner class cannot be reassigned.
        final List<Folder> resultFolderList = new ArrayList<>();

        // try-with-resources closes this Realm instance when the block ends, including when the
        // transaction throws.
        try (final Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // createOrUpdateObjectFromJson inserts the Folder or overwrites an existing
                    // one. copyFromRealm detaches it so it stays readable after the Realm is
                    // closed.
                    resultFolderList.add(realm.copyFromRealm(realm.createOrUpdateObjectFromJson(Folder.class, jsonFolder)));
                }
            });
        }

        // The processed Folder is null only if the transaction added nothing to the list.
        return new CreateFolderNetworkCall.Response(statusCode, body, !resultFolderList.isEmpty() ? resultFolderList.get(0) : null);
    }

    @Override
    @NonNull
    protected CreateFolderNetworkCall.Response evaluateResponseOnFailure(int statusCode,
                                                                         @NonNull ErrorResponseBody errorBody,
                                                                         @NonNull String localizedFailureMessage) {
        return new CreateFolderNetworkCall.Response(statusCode, errorBody, localizedFailureMessage);
    }

    @Override
    @NonNull
    protected CreateFolderNetworkCall.Response evaluateResponseOnException(@NonNull Exception exception,
                                                                           @NonNull String localizedFailureMessage) {
        return new CreateFolderNetworkCall.Response(exception, localizedFailureMessage);
    }

    @NonNull
    public static CreateFolderNetworkCall newCreateFolderNetworkCall(@NonNull String mailboxId,
                                                                     @NonNull String parentFolderId,
                                                                     @NonNull String displayName) {
        // Builds the Request from the raw values, then follows the same path as the overload
        // below.
        return newCreateFolderNetworkCall(Request.newRequest(mailboxId,parentFolderId,displayName));
    }

    @NonNull
    public static CreateFolderNetworkCall newCreateFolderNetworkCall(@NonNull CreateFolderNetworkCall.Request request) {
        final CreateFolderNetworkCall networkCall = new CreateFolderNetworkCall();
        // Set once here. A single request per instance is what makes the object one-shot.
        networkCall.request = request;
        return networkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        // String resource used as the generic message when a call fails.
        return R.string.error_folder_create_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<JsonObject> {

        /**
         * Identifies the folder under which the new folder is created. It goes into the call next
         * to mailboxId.
         */
        public final String parentFolderId;

        private Request(JsonObject requestBody, String mailboxId, String parentFolderId) {
            super(requestBody, mailboxId);
            this.parentFolderId = parentFolderId;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId,
                                         @NonNull String parentFolderId,
                                         @NonNull String displayName) {
            JsonObject jsonBody = new JsonObject();
            // Surrounding spaces are dropped before sending, e.g. "  Invoices " becomes
            // "Invoices".
            jsonBody.addProperty("name", displayName.trim());
            return new Request(jsonBody, mailboxId, parentFolderId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Folder> {

        /**
         * Success form: the raw JSON together with the stored Folder, which may be null.
         */
        public Response(int statusCode, @NonNull JsonObject responseBody, @Nullable Folder responseBodyPostProcessed) {
            super(statusCode, responseBody, responseBodyPostProcessed);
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
