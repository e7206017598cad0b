/*
 * Loads one page of a folder's mail list from the server and brings the local Realm cache in line
 * with it. The Request holds the mailbox, the folder, the first..last range and a filter, and
 * retrofitCall always asks for date order. On success the messages are parsed before any database
 * work. One transaction then updates the folder's counters, upserts each mail, and deletes cached
 * mails found by comparing the page with the stored, date-sorted mails. The page's mails are
 * returned as detached copies.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;

public class MailListNetworkCall extends SimpleNetworkCall<Void, MailListNetworkCall.Request, JsonObject,
        MailListNetworkCall.Response, List<Mail>> {

    public static final String TAG = "MailListNetCall";
    public static final String SUCCESS_EVENT_TAG = "MailListNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "MailListNetCallFailure";

    private MailListNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "retrieving mails for folderId '" + request.folderId + "' and mailboxId '" + request.mailboxId + "' from '" + request.first + "' to '" + request.last + "' elements and filter by '" + request.filterBy.name() + "'";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // The page bounds and filter key come from the request; the order key is always DATE,
        // matching the date sort used when comparing with stored mails below.
        return NetworkManager.getInstance().service.mailList(request.mailboxId, request.folderId, request.first, request.last, NetworkManager.OrderBy.DATE.key, request.filterBy.key);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonObject responseBody) {

        // "msgs" is required: if it is missing, getAsJsonArray yields null and size() throws.
        final JsonArray jsonMsgs = responseBody.getAsJsonArray("msgs");

        final List<JSONMail> jsonMailList = new ArrayList<>(jsonMsgs.size());
        // Folder counters default to 0 when the server leaves them out.
        final int messageCount = responseBody.has("messagesCount") ? responseBody.get("messagesCount").getAsInt() : 0;
        final int unseenCount  = responseBody.has("unseenCount") ? responseBody.get("unseenCount").getAsInt() : 0;


        // Parsing happens outside the transaction, so a malformed message throws before anything
        // is written. Each message must carry messageIdentifier with mailboxId, folderId and
        // msgId, and these ids, not the request's, key the cached mail.
        for (final JsonElement jsonMsg : jsonMsgs) {
            final JsonObject jsonObject = jsonMsg.getAsJsonObject();
            final JsonObject jsonMessageIdentifier = jsonObject.getAsJsonObject("messageIdentifier");
            final JSONMail jsonMail = new JSONMail(jsonMessageIdentifier.get("mailboxId").getAsString(), jsonMessageIdentifier.get("folderId").getAsString(), jsonMessageIdentifier.get("msgId").getAsString());
            jsonMail.updateFromJsonObject(jsonObject);
            jsonMailList.add(jsonMail);
        }

        final List<Mail> resultMailList = new ArrayList<>();

        try (final Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(new Realm.Transaction() {

                @Override
                public void execute(@NonNull Realm realm) {

                    final DataManager manager = DataManager.getInstance();

                    // The Folder built here serves only to get the primary key for the lookup; if
                    // that folder isn't stored, the counters are not saved.
                    final Folder tmpFolder = manager.createFolder(request.mailboxId, request.folderId);
                    final Folder statsFolder = manager.fetchManagedFolder(realm, tmpFolder.getPrimaryKey());
                    if (statsFolder != null) {
                        statsFolder.setMessageCount(messageCount);
                        statsFolder.setUnseenCount(unseenCount);
                    }

                    for (Iterator<JSONMail> jsonMailIterator = jsonMailList.iterator(); jsonMailIterator.hasNext(); ) {
                        final JSONMail jsonMail = jsonMailIterator.next();
                        // Upserts by primary key; a null nextFolderId is then set to the mail's
                        // current folder.
                        final Mail realmMail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                        if (realmMail.getNextFolderId() == null) {
                            realmMail.setNextFolderId(realmMail.getFolderId());
                        }
                        // Copies are added in page order, so the first element is the newest mail
                        // of the page.
                        resultMailList.add(realm.copyFromRealm(realmMail));
                    }

                    // Any other filter maps to null, so the comparison then uses every stored mail
                    // of the folder.
                    final List<Mail> storedMailList = manager.fetchMails(   // ordinati per data
                                realm,
                                request.mailboxId,
                                request.folderId,
                                false,
                                false,
                                MailUtils.SortBy.Date,
                                // Only the stored mails that the request's filter keeps can be absent from the page.
                                request.filterBy == NetworkManager.FilterBy.PEC ? MailUtils.FilterBy.OnlyPec
                                        : request.filterBy == NetworkManager.FilterBy.NO_REC ? MailUtils.FilterBy.NoReceipts : null);

                    // Example: first=0, stored [A,B,C,D], page [A,C]. The first page mail A sits
                    // at stored index 0, so lastIndex is 0.
                    final int lastIndex = getLastIndex(resultMailList, storedMailList);
                    final List<Mail> deletedMailList = lastIndex < storedMailList.size() ? storedMailList.subList(lastIndex, storedMailList.size()) : new ArrayList<>();   // le mail nel DB che con tutta probabilità sono state cancellate dall'utente
                    // Continuing the example, the tail is [A,B,C,D] and its symmetric difference
                    // with [A,C] is [B,D], the stored mails missing from the page. Matching relies
                    // on Mail.equals.
                    final List<Mail> cacheMailList = new ArrayList<>(CollectionUtils.disjunction(deletedMailList, resultMailList));                                      // differenza simmetrica tra la lista delle mail da cancellare e resultMailList

                    manager.deleteMails(realm, cacheMailList,true);  // cancello la lista cacheMailList dal DB
                }
            });
        }

        // Returns the page copies, which is an empty list when the server sent no messages.
        return new Response(responseCode, responseBody, resultMailList);
    }

    /**
     * Gives the stored index where the comparison starts. With an empty page it is request.first;
     * otherwise it is the lower of request.first and the stored position of the page's first mail.
     * For example, first=20 with that mail at stored index 18 gives 18.
     */
    private int getLastIndex(List<Mail> resultMails, List<Mail> storedMails) {
        final int firstIndex;
        if (resultMails.isEmpty()) {
            firstIndex = request.first;
        }
        else {
            firstIndex = Math.min(request.first, storedMails.indexOf(resultMails.get(0)));
        }

        // indexOf returns -1 when the page's first mail isn't among the stored ones, min then
        // gives -1, and the comparison falls back to the whole stored list from 0.
        return firstIndex == -1 ? 0 : firstIndex;
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody payload, @NonNull String error) {
        return new Response(responseCode, payload, error);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception ex, @NonNull String error) {
        return new Response(ex, error);
    }

    @NonNull
    public static MailListNetworkCall newMailListNetworkCall(@NonNull String mailboxId, @NonNull String folderId, int first, int last, NetworkManager.FilterBy filterBy,NetworkManager.OrderBy orderBy) {
        final Request request = Request.newRequest(mailboxId, folderId, first, last, filterBy,orderBy);
        return newMailListNetworkCall(request);
    }

    @NonNull
    public static MailListNetworkCall newMailListNetworkCall(Request request) {
        final MailListNetworkCall networkCall = new MailListNetworkCall();
        networkCall.request = request;
        return networkCall;
    }

    /**
     * Carries no payload; mailboxId goes to the superclass, and first and last bound the requested
     * page.
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        private Request(@Nullable Void payload, @NonNull String mailboxId, @NonNull String folderId, int first, int last, NetworkManager.FilterBy filterBy,NetworkManager.OrderBy orderBy) {
            super(payload, mailboxId);
            this.folderId = folderId;
            this.first = first;
            this.last = last;
            this.filterBy = filterBy;
            this.orderBy = orderBy;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull String folderId, int first, int last, NetworkManager.FilterBy filterBy,NetworkManager.OrderBy orderBy) {
            return new Request(null, mailboxId, folderId, first, last, filterBy,orderBy);
        }

        @NonNull
        public final String folderId;
        public final int first;
        public final int last;
        public final NetworkManager.FilterBy filterBy;
        public final NetworkManager.OrderBy orderBy;
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, List<Mail>> {
        /**
         * A successful Response always holds a non-null list, possibly empty.
         */
        public Response(int responseCode, @NonNull JsonObject payload, @NonNull List<Mail> response) {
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
        return R.string.error_mail_list_failed;
    }

}
