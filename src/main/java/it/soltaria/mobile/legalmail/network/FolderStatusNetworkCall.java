/*
 * Asks the server for the message counts of a list of folders of one mailbox and writes them onto
 * the matching folders already in the local database. newFolderStatusNetworkCall builds the
 * request, with the folder ids as a JSON array and the folder list kept for later checks. The
 * three evaluate methods turn a success, an error body or an exception into a Response. On
 * success, reply items for folders that were not requested are dropped, and the counts of the rest
 * are merged in a Realm transaction. Only folders found there are updated, and detached copies of
 * them are returned.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.JSONFolder;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Fetches the unseen, total and recent message counts of a batch of folders in one request and
 * stores them on the local folders.
 */
public class FolderStatusNetworkCall
        extends BulkNetworkCall<JsonArray, FolderStatusNetworkCall.Request, List<FolderStatusNetworkCall.ResponseBodyItem>, ErrorResponseBody, FolderStatusNetworkCall.Response, Folder> {
    public static final String TAG = "FolderStatusNetCall";

    /**
     * Passed to the base together with TAG when the call is built.
     */
    public static final String SUCCESS_EVENT_TAG = "FolderStatusNetCallSuccess";

    public static final String FAILURE_EVENT_TAG = "FolderStatusNetCallFailure";

    /**
     * Private, so every instance comes from newFolderStatusNetworkCall, which also sets request.
     */
    private FolderStatusNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "retrieving folder status for '" + request.requestBody + "' with mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected Call<List<ResponseBodyItem>> retrofitCall() {
        // Only the JSON array of folder ids is sent; mailboxId is used here just in
        // callDescription.
        return NetworkManager.getInstance().service.folderStatus(request.requestBody);
    }

    @NonNull
    @Override
    protected ErrorResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<List<ResponseBodyItem>> response) throws IOException {
        ResponseBody bodyError = response.errorBody();
        // The error body is read as a string, parsed to a JSON tree, then mapped to
        // ErrorResponseBody; keys absent from the JSON leave their fields null.
        JsonElement jsonElement = new JsonParser().parse(bodyError.string());
        return new Gson().fromJson(jsonElement, ErrorResponseBody.class);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int statusCode, @NonNull List<ResponseBodyItem> body) {
        final List<JSONFolder> jsonFolderList = new ArrayList<>();
        for (ResponseBodyItem item : body) {
            // Matches on both mailbox id and folder id against the requested list, so a request
            // for A and B with a reply for A and C keeps only A.
            if (FolderUtils.findFolder(request.folderList, item.mailboxId, item.folderId) == null) {
                Log.w(TAG, "Skipping unexpected folder from result set while " + callDescription() + ": " + item.mailboxId + "/" + item.folderId);
                continue;
            }
            // Each kept item becomes a JSONFolder keyed by its ids and carrying the three counts.
            JSONFolder jsonFolder = new JSONFolder(item.mailboxId, item.folderId);
            jsonFolder.setUnseenCount(item.unseenCount);
            jsonFolder.setMessageCount(item.messagesCount);
            jsonFolder.setRecentCount(item.recentCount);
            jsonFolderList.add(jsonFolder);
        }

        // Sized for the kept items; folders not in the database leave it shorter.
        final List<Folder> resultFolderList = new ArrayList<>(jsonFolderList.size());
        // try-with-resources closes this Realm instance right after the transaction, on the thread
        // that runs the evaluation.
        try (Realm backgroundRealm = Realm.getDefaultInstance()) {
            backgroundRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    for (JSONFolder jsonFolder : jsonFolderList) {
                        // Only folders already stored get the counts, so no folder is created
                        // with just its ids.
                        if (DataManager.getInstance().fetchManagedFolder(realm, jsonFolder.getPrimaryKey()) == null) {
                            continue;
                        }
                        // Finds the existing row through the primary key in the JSON and updates
                        // it.
                        Folder folder = realm.createOrUpdateObjectFromJson(Folder.class, jsonFolder);
                        // copyFromRealm detaches the folder, so the result can still be used after
                        // the Realm closes at the end of the try block.
                        resultFolderList.add(realm.copyFromRealm(folder));
                    }
                }
            });
        }
        // The response carries both the raw reply items and the folders actually updated, which
        // may be fewer.
        return new Response(statusCode, body, resultFolderList);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int statusCode, @NonNull ErrorResponseBody body, @NonNull String message) {
        return new Response(statusCode, body, message);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String message) {
        return new Response(e, message);
    }

    @Override
    @NonNull
    protected String getLocalizedFailureMessage(@NonNull Map<Folder, String> failedFolders) {
        // The same generic error text is returned whatever folders are in the map.
        return LegalMail.context.getResources().getString(genericErrorMessageId());
    }

    @NonNull
    public static FolderStatusNetworkCall newFolderStatusNetworkCall(@NonNull String mailboxId, @NonNull List<Folder> folderList) {
        FolderStatusNetworkCall networkCall = new FolderStatusNetworkCall();
        // The request keeps folderList so evaluateResponseOnSuccess can check the reply against
        // it.
        networkCall.request = new Request(NetworkManager.createFolderIdsJsonArray(folderList), mailboxId, folderList);
        return networkCall;
    }

    public static class Request extends BulkNetworkCall.Request<JsonArray> {

        @NonNull
        final List<Folder> folderList;

        private Request(@NonNull JsonArray requestBody, @NonNull String mailboxId, @NonNull List<Folder> folderList) {
            super(requestBody, mailboxId);
            this.folderList = folderList;
        }
    }

    public static class Response extends BulkNetworkCall.Response<List<ResponseBodyItem>, ErrorResponseBody, Folder> {

        public Response(int statusCode, @NonNull List<ResponseBodyItem> responseBody, @NonNull List<Folder> folderList) {
            super(statusCode, responseBody, folderList);
        }

        public Response(int statusCode, @NonNull ErrorResponseBody responseBody, @NonNull String message) {
            super(statusCode, responseBody, message);
        }

        public Response(@NonNull Exception e, @NonNull String message) {
            super(e, message);
        }
    }

    /**
     * Filled by Gson: one item per requested folder. Missing counts read as 0.
     */
    static class ResponseBodyItem {

        String mailboxId;
        String folderId;
        /**
         * int fields, so a count left out of the reply arrives as 0.
         */
        int unseenCount;
        int messagesCount;
        int recentCount;

    }
}
