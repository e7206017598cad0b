package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

import retrofit2.Call;

/**
 * A simple network call that given a mailboxId and a folderId retrieves the list of drafts contained in it.
 *
 * @see MailUtils
 * @see SimpleNetworkCall
 */
public class DraftListNetworkCall extends SimpleNetworkCall<Void, DraftListNetworkCall.Request, JsonObject, DraftListNetworkCall.Response, List<Draft>> {

    public static final String TAG = "DraftListNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private DraftListNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "retrieving drafts for folderId '" + request.folderId + "' and mailboxId '" + request.mailboxId + "' from '" + request.first + "' to '" + request.last + "' elements";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // The list is always sorted by date with no filter, matching the Date-sorted local fetch
        // that sets the deletion window below.
        return NetworkManager.getInstance().service.mailList(request.mailboxId, request.folderId, request.first, request.last, "date",  NetworkManager.FilterBy.ALL.key);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonObject responseBody) {

        // "msgs" must be present. Without it, size() throws before anything is stored.
        final JsonArray serviceMails = responseBody.getAsJsonArray("msgs");
        final List<JSONMail> jsonMailList = new ArrayList<>(serviceMails.size());

        // A missing counter is stored as 0.
        final int folderMessagesCount = responseBody.has("messagesCount") ? responseBody.get("messagesCount").getAsInt() : 0;
        final int folderUnseenCount = responseBody.has("unseenCount") ? responseBody.get("unseenCount").getAsInt() : 0;

        Iterator<JsonElement> iterator = serviceMails.iterator();
        // All JSON is parsed before the transaction opens, so a malformed entry fails before any
        // write.
        while (iterator.hasNext()) {
            JsonObject currentJsonDraft = iterator.next().getAsJsonObject();
            JsonObject messageIdentifier = currentJsonDraft.getAsJsonObject("messageIdentifier");
            String mailboxId = messageIdentifier.get("mailboxId").getAsString();
            String folderId = messageIdentifier.get("folderId").getAsString();
            String mailId = messageIdentifier.get("msgId").getAsString();

            JSONMail newMail = new JSONMail(mailboxId, folderId, mailId);
            newMail.updateFromJsonObject(currentJsonDraft);
            jsonMailList.add(newMail);
        }

        final List<Mail> remoteDraftMailList = new ArrayList<>();
        final List<Draft> remoteDraftList = new ArrayList<>();

        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {

                    DataManager dataManager = DataManager.getInstance();
                    //Update folder unseen and message count
                    Folder remoteFolder = dataManager.createFolder(request.mailboxId, request.folderId);
                    // createFolder only builds a folder to obtain its primary key. If no such
                    // folder is stored locally, the counts are not saved.
                    Folder draftManagedFolder = dataManager.fetchManagedFolder(realm, remoteFolder.getPrimaryKey());
                    if(draftManagedFolder != null) {
                        draftManagedFolder.setMessageCount(folderMessagesCount);
                        draftManagedFolder.setUnseenCount(folderUnseenCount);
                    }

                    for (JSONMail jsonMail : jsonMailList) {
                        Mail newMail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                        if (newMail.getNextFolderId() == null) {
                            newMail.setNextFolderId(newMail.getFolderId());
                        }
                        Draft newDraft = dataManager.fetchDraft(realm, newMail.getMailboxId(), newMail.getFolderId(), newMail.getMailId());
                        // An existing local draft is kept unchanged. Only a mail seen for the
                        // first time gets a new Draft linked to it through its primary key.
                        if (newDraft == null) {
                            newDraft = DataManager.getInstance().createDraft(newMail);
                            realm.insertOrUpdate(newDraft);
                            newMail.setDraftPrimaryKey(newDraft.getPrimaryKey());
                            realm.insertOrUpdate(newMail);
                        }

                        //list of updated drafts pushed to callback
                        remoteDraftMailList.add(realm.copyFromRealm(newMail));
                        // The draft list is what the caller receives. The detached mail copies are
                        // used only for the deletion below.
                        remoteDraftList.add(newDraft);
                    }

                    //get all stored mails as they were at the moment of the call
                    List<Mail> localDraftMailList = dataManager.fetchMails(realm, request.mailboxId, request.folderId, false, false, MailUtils.SortBy.Date);
                    // The window starts at the page start or, if earlier, at the local position of
                    // the first returned mail. It runs to the end of the local list, not to last.
                    // Example: first 20, 50 local mails, first returned mail at index 18: mails 18
                    // to 49 are compared.
                    List<Mail> localMailSubList = localDraftMailList.subList(Math.min(Math.max(0, remoteDraftMailList.isEmpty() ? request.first : Math.min(request.first, localDraftMailList.indexOf(remoteDraftMailList.get(0)))), localDraftMailList.size()), localDraftMailList.size());
                    // disjunction keeps items found in only one of the two lists. Local mails in
                    // the window that this page did not return are deleted, including ones past
                    // last.
                    List<Mail> mailsToBeDeleted = new ArrayList<>(CollectionUtils.disjunction(localMailSubList, remoteDraftMailList));
                    dataManager.deleteMails(realm, mailsToBeDeleted, true);

                    //get all stored drafts as they were at the moment of the call
                    List<Draft> localDraftList = dataManager.fetchDrafts(realm, request.mailboxId, FolderUtils.SystemFolder.DRAFT.remoteId, true, false, false);

                    // The same window rule as for mails, applied to the local draft list.
                    List<Draft> localDraftSubList = localDraftList.subList(Math.min(Math.max(0, remoteDraftList.isEmpty() ? request.first : Math.min(request.first, localDraftList.indexOf(remoteDraftList.get(0)))), localDraftList.size()), localDraftList.size());
                    List<Draft> draftsToBeDeleted = new ArrayList<>(CollectionUtils.disjunction(localDraftSubList, remoteDraftList));
                    dataManager.deleteDrafts(realm, draftsToBeDeleted);

                }
            });
        }
        return new Response(responseCode, responseBody, remoteDraftList);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String defaultErrorMessage) {
        return new Response(responseCode, errorResponseBody, defaultErrorMessage);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception exception, @NonNull String defaultErrorMessage) {
        return new Response(exception, defaultErrorMessage);
    }

    @NonNull
    public static DraftListNetworkCall newDraftListNetworkCall(@NonNull String mailboxId, @NonNull String folderId, int first, int last) {
        return newDraftListNetworkCall(Request.newRequest(mailboxId, folderId, first, last));
    }

    @NonNull
    public static DraftListNetworkCall newDraftListNetworkCall(@NonNull Request request) {
        DraftListNetworkCall mailListNetworkCall = new DraftListNetworkCall();
        mailListNetworkCall.request = request;
        return mailListNetworkCall;
    }

    /**
     * It represents the response of {@link DraftListNetworkCall} call on both successful and
     * error responses.
     *
     * The full body is returned and eventually it is parsed into a list of {@link Draft}
     * <p>
     * In case of error the content of the reply is the reported error.
     */
    public static class Response extends SimpleNetworkCall.Response<JsonObject, List<Draft>> {

        /**
         * Constructor for success response calls.
         *
         * @param responseCode the HTTP response code
         * @param responseBody the HTTP response body
         */
        public Response(int responseCode, @NonNull JsonObject responseBody, @NonNull List<Draft> drafts) {
            super(responseCode, responseBody, drafts);
        }

        /**
         * Constructor for error response calls.
         *
         * @param responseCode     the HTTP response code
         * @param errorResponseBody the HTTP error response body
         * @param errorMessage     a default error message based on response code or will be overwritten
         *                         by the errors found in 'responseBody'
         */
        public Response(int responseCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String errorMessage) {
            super(responseCode, errorResponseBody, errorMessage);
        }

        /**
         * Constructor for failed call requests (calls that failed at network level)
         *
         * @param cause        the underlying cause
         * @param errorMessage the default error message for a failed call
         */
        public Response(@NonNull Exception cause, @NonNull String errorMessage) {
            super(cause, errorMessage);
        }
    }

    /**
     * It represents the request of drafts belonging to {@link #folderId} paginated from {@link #first}
     * to {@link #last} within {@link #mailboxId} account.
     * <p>
     * The {@link #request} will be converted into a list of {@link Draft} managed object
     * in case of success (see {@link #evaluateResponseOnSuccess(int, JsonObject)})
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        /**
         * The folder identifier of the mails container
         */
        @NonNull
        public final String folderId;
        /**
         * The initial position of current page
         */
        public final int first;
        /**
         * The last position of the current page
         */
        public final int last;

        /**
         * Constructor
         *
         * @param body the body of {@link #request}
         * @param mailboxId the mailbox identifier of {@link #request}
         * @param folderId the folder identifier of the mails container
         * @param first the initial position of current page
         * @param last the last position of current page
         */
        private Request(Void body, @NonNull String mailboxId, @NonNull String folderId, int first, int last) {
            super(body, mailboxId);
            this.folderId = folderId;
            this.first = first;
            this.last = last;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull String folderId, int first, int last) {
            return new Request(null, mailboxId, folderId, first, last);
        }
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_draft_list_failed;
    }
}
