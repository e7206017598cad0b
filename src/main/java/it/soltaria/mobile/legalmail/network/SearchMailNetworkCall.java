/*
 * Searches mails across one or more folders of a mailbox, one page at a time, and saves each hit
 * to Realm. `Request.newRequest` builds the JSON body: the same search string is set for text,
 * subject, from and to with operator "OR", plus a "searchSet" holding one mailbox/folder pair per
 * folder id. Page bounds, order and filter go beside the body as separate service arguments. On
 * success, each entry of "msgs" becomes a `JSONMail`, and all of them are written in one Realm
 * transaction. Detached copies of the stored mails are the result.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;

public class SearchMailNetworkCall extends SimpleNetworkCall<JsonObject, SearchMailNetworkCall.Request, JsonObject, SearchMailNetworkCall.Response, List<Mail>> {
    public static final String TAG = "SearchMailNetCall";
    public static final String SUCCESS_EVENT_TAG = SearchMailNetworkCall.TAG + "Success";
    public static final String FAILURE_EVENT_TAG = SearchMailNetworkCall.TAG + "Failure";

    private SearchMailNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        // `Arrays.toString` prints the folder ids readably, such as "[INBOX, Sent]", instead of an
        // array reference.
        return "searching '" + request.searchString + "' into mails for folderIds '" + Arrays.toString(request.folderIds) + "' and mailboxId '" + request.mailboxId + "'  from '" + request.first + "' to '" + request.last + "' elements";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // Order and filter are sent by their `key` values, not by the enum objects.
        return NetworkManager.getInstance().service.searchMail(request.requestBody, request.first, request.last, request.orderBy.key, request.filterBy.key);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int httpCode, @NonNull JsonObject successResponseBody) {
        // The body must hold a "msgs" array. Without it this yields null and the next line throws,
        // so the call ends in the exception path.
        JsonArray messageArray = successResponseBody.getAsJsonArray("msgs");
        List<JSONMail> jsonMailList = new ArrayList<>(messageArray.size());
        for (JsonElement messageElement : messageArray) {
            JsonObject message = messageElement.getAsJsonObject();
            JsonObject messageIdentifier = message.getAsJsonObject("messageIdentifier");
            // Each mail is keyed by the request's mailbox id plus the "folderId" and "msgId"
            // strings from "messageIdentifier". Both must be present in every message.
            JSONMail jsonMail = new JSONMail(request.mailboxId, messageIdentifier.get("folderId").getAsString(), messageIdentifier.get("msgId").getAsString());
            // The other fields are filled from the whole message object, after the identifying
            // fields are fixed.
            jsonMail.updateFromJsonObject(message);
            jsonMailList.add(jsonMail);
        }
        // Declared final so the anonymous transaction can add to it. It fills in the same order as
        // "msgs".
        final List<Mail> resultMailList = new ArrayList<>();
        // store the found mails and return detached copies of them
        try (Realm realm = Realm.getDefaultInstance()) {
            // One transaction covers the whole page, so either all mails are written or none are.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    for(JSONMail jsonMail : jsonMailList){
                        // Inserts the mail, or overwrites the stored one with the same primary
                        // key.
                        final Mail mail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                        // When no next folder is set, it falls back to the mail's current folder,
                        // so it is never left null after a search.
                        if(mail.getNextFolderId() == null)
                            mail.setNextFolderId(mail.getFolderId());
                        // `copyFromRealm` gives unmanaged objects that stay usable after the try
                        // block closes the Realm instance.
                        resultMailList.add(realm.copyFromRealm(mail));
                    }
                }
            });
        }
        return new Response(httpCode, successResponseBody, resultMailList);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
        return new Response(httpCode, errorResponseBody, description);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String description) {
        return new Response(e, description);
    }

    @NonNull
    static SearchMailNetworkCall newSearchMailNetworkCall(@NonNull String mailboxId, @NonNull String searchString, int first, int last, @NonNull NetworkManager.FilterBy filterBy, @NonNull String... folderIds) {
        // This shortcut always sorts by date. Use the `Request` overload for another order.
        return newSearchMailNetworkCall(Request.newRequest(mailboxId, searchString, first, last, NetworkManager.OrderBy.DATE, filterBy, folderIds));
    }

    @NonNull
    static SearchMailNetworkCall newSearchMailNetworkCall(Request request) {
        SearchMailNetworkCall searchMailNetworkCall = new SearchMailNetworkCall();
        searchMailNetworkCall.request = request;
        return searchMailNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_mail_list_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<JsonObject> {
        @NonNull
        public final String[] folderIds;
        @NonNull
        public final String searchString;
        /**
         * The page bounds are passed to the service as given, with no checks here.
         */
        public final int first;
        public final int last;
        public final NetworkManager.OrderBy orderBy;
        public final NetworkManager.FilterBy filterBy;

        private Request(@NonNull JsonObject requestBody, @NonNull String mailboxId, @NonNull String searchString, @NonNull String[] folderIds, int first, int last, NetworkManager.OrderBy orderBy, NetworkManager.FilterBy filterBy) {
            super(requestBody, mailboxId);
            this.folderIds = folderIds;
            this.searchString = searchString;
            this.first = first;
            this.last = last;
            this.orderBy = orderBy;
            this.filterBy = filterBy;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull String searchString, int first, int last, @NonNull NetworkManager.OrderBy orderBy, @NonNull NetworkManager.FilterBy filterBy, @NonNull String... folderIds) {
            final JsonObject requestBody = new JsonObject();
            // For "abc" on folder "INBOX", the body is
            // {"text":"abc","subject":"abc","from":"abc","to":"abc","operator":"OR","searchSet":[{"mailboxId":...,"folderId":"INBOX"}]}.
            requestBody.addProperty("text", searchString);
            requestBody.addProperty("subject", searchString);
            requestBody.addProperty("from", searchString);
            requestBody.addProperty("to", searchString);
            requestBody.addProperty("operator", "OR");
            final JsonArray folderIdsJsonArray = new JsonArray();
            // With no folder ids, "searchSet" is an empty array.
            for (String folderId : folderIds) {
                final JsonObject mailboxFolder = new JsonObject();
                mailboxFolder.addProperty("mailboxId", mailboxId);
                mailboxFolder.addProperty("folderId", folderId);
                folderIdsJsonArray.add(mailboxFolder);
            }
            requestBody.add("searchSet", folderIdsJsonArray);
            return new Request(requestBody, mailboxId, searchString, folderIds, first, last, orderBy, filterBy);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, List<Mail>> {

        public Response(int httpCode, @NonNull JsonObject successResponseBody, @NonNull List<Mail> mailList) {
            super(httpCode, successResponseBody, mailList);
        }

        public Response(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
            super(httpCode, errorResponseBody, description);
        }

        public Response(@NonNull Exception e, @NonNull String description) {
            super(e, description);
        }


    }
}
