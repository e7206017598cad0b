/*
 * Downloads the folder list of one mailbox and makes the local store match it. A static factory
 * sets the inherited request field, from which callDescription and retrofitCall read the mailbox
 * id. On success every array element is first parsed into a JSONFolder. Then one Realm transaction
 * upserts each folder and deletes the stored folders of that mailbox which the server no longer
 * lists. Detached copies of the upserted folders become the success result, while failures and
 * exceptions are wrapped into Response without touching the database.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.JSONFolder;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.collections4.ListUtils;

import retrofit2.Call;

/**
 * Network call specific for retrieving the list of folders (such as INBOX, sent mail, etc...) of an
 * account.
 */
public class FolderListNetworkCall extends SimpleNetworkCall<Void, FolderListNetworkCall.Request, JsonArray, FolderListNetworkCall.Response, List<Folder>> {

    public static final String TAG = "FolderListNetCall";
    public static final String SUCCESS_EVENT_TAG = "FolderListNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "FolderListNetCallFailure";

    private FolderListNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "retrieving folder list for mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Call<JsonArray> retrofitCall() {
        // The server answers with a bare JSON array of folder objects, hence the JsonArray type
        // parameter.
        return NetworkManager.getInstance().service.folderList(request.mailboxId);
    }

    @SneakyThrows
    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonArray responseBody) {
        // Every element is parsed before the Realm is opened, so an element that is not an object
        // or has no id throws before anything is written.
        final List<JSONFolder> jsonFolderList = new ArrayList<>();
        for (JsonElement jsonElement : responseBody) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JSONFolder jsonFolder = new JSONFolder(request.mailboxId, jsonObject.get("id").getAsString());
            jsonFolder.updateFromJsonObject(jsonObject);
            jsonFolderList.add(jsonFolder);
        }

        // Holds the resulting local folder list, filled by the transaction, which is also used
        // to prune the folders which are no longer existing.
        final List<Folder> resultFolderList = new ArrayList<>();

        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    for (JSONFolder jsonFolder : jsonFolderList) {
                        // Upserts by the folder's key; the detached copy lets the list be compared
                        // here and returned after the Realm closes.
                        Folder realmFolder = realm.createOrUpdateObjectFromJson(Folder.class, jsonFolder);
                        resultFolderList.add(realm.copyFromRealm(realmFolder));
                    }

                    // ListUtils.subtract keeps the stored folders that match no upserted folder,
                    // comparing with Folder's equals and hashCode: with A, B and C stored and A
                    // and C returned, only B is deleted, and an empty reply deletes every stored
                    // folder of the mailbox.
                    List<Folder> foldersToDelete = ListUtils.subtract(DataManager.getInstance().fetchFolders(realm, request.mailboxId), resultFolderList);
                    // Runs in the same transaction as the upserts, so an exception anywhere
                    // cancels both the upserts and the deletions.
                    DataManager.getInstance().deleteFolders(realm, foldersToDelete, true);
                }
            });
        }

        // The result has one detached entry per array element in server order, so a repeated id
        // appears twice.
        return new Response(responseCode, responseBody, resultFolderList);
    }

    @NonNull
    @Override
    protected FolderListNetworkCall.Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String localizedFailureMessage) {
        return new FolderListNetworkCall.Response(responseCode, errorResponseBody, localizedFailureMessage);
    }

    @NonNull
    @Override
    protected FolderListNetworkCall.Response evaluateResponseOnException(@NonNull Exception exception, @NonNull String localizedFailureMessage) {
        return new FolderListNetworkCall.Response(exception, localizedFailureMessage);
    }

    @NonNull
    public static FolderListNetworkCall newFolderListNetworkCall(@NonNull String mailBoxId) {
        return newFolderListNetworkCall(Request.newRequest(mailBoxId));
    }

    @NonNull
    public static FolderListNetworkCall newFolderListNetworkCall(@NonNull Request request) {
        FolderListNetworkCall folderListNetworkCall = new FolderListNetworkCall();
        folderListNetworkCall.request = request;
        return folderListNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_folder_list_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {
        private Request(String mailBoxId) {
            // The Void payload can only be null, since this call sends no body.
            super(null, mailBoxId);
        }

        @NonNull
        public static Request newRequest(@NonNull String mailBoxId) {
            return new Request(mailBoxId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonArray, List<Folder>> {
        public Response(int statusCode, @NonNull JsonArray responseBody, @NonNull List<Folder> successResult) {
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
