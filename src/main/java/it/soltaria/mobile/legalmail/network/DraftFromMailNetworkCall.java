package it.soltaria.mobile.legalmail.network;

import android.accounts.Account;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;
import io.realm.RealmList;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.JSONAttachment;
import it.soltaria.mobile.legalmail.model.JSONMail;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;

/**
 * A simple network call that asks the webmail-rest service to create a draft
 * (reply, reply all or forward) from an existing mail.
 *
 * @see DraftUtils
 * @see SimpleNetworkCall
 */
public class DraftFromMailNetworkCall extends SimpleNetworkCall<Void, DraftFromMailNetworkCall.Request, JsonObject, DraftFromMailNetworkCall.Response, Draft> {

    public static final String TAG = "CreateDraftFromMailNC";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    /**
     * Private: instances come only from the factories, which set request before the call is used.
     */
    private DraftFromMailNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "creating draft of type '" + request.type + "' from '" + request.mail + "' ";
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // type is sent as given. It is checked against DraftType only when the success response is
        // evaluated.
        return NetworkManager.getInstance().service.draftFromMail(request.mailboxId, request.mail.getFolderId(), request.mail.getMailId(), request.type);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonObject responseBody) {

        // prepare the new found mail
        JsonObject messageIdentifier = responseBody.get("messageIdentifier").getAsJsonObject();
        // messageIdentifier and its mailboxId, folderId and msgId fields must be present. If one
        // is missing, this throws before anything is written.
        String mailboxId = messageIdentifier.get("mailboxId").getAsString();
        String folderId = messageIdentifier.get("folderId").getAsString();
        String mailId = messageIdentifier.get("msgId").getAsString();
        JSONMail jsonMail = new JSONMail(mailboxId, folderId, mailId);
        jsonMail.updateFromJsonObject(responseBody);

        // Only a bodyType equal to the enum name marks the mail as HTML. Any other value leaves
        // the flag as updateFromJsonObject set it.
        if(NetworkManager.BodyType.HTML.name().equals(responseBody.get("bodyType").getAsString())) {
            jsonMail.setHtml(true);
        }

        // This is read before the transaction so the anonymous class can use it as a final value.
        final String draftVirtualId = messageIdentifier.get("virtualId").getAsString();
        // This list carries the draft out of the anonymous transaction, where a local variable
        // could not be assigned.
        final List<Draft> resultDraftList = new ArrayList<>();

        // try-with-resources closes this Realm instance even when the transaction throws.
        try (Realm realm = Realm.getDefaultInstance()) {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    Mail newMail = realm.createOrUpdateObjectFromJson(Mail.class, jsonMail);
                    // A mail with no next folder gets its current folder as the next one.
                    if(newMail.getNextFolderId() == null){
                        newMail.setNextFolderId(newMail.getFolderId());
                    }
                    // abort failing with an exception in case the draft type is not available
                    DraftUtils.DraftType type = DraftUtils.DraftType.valueOf(request.type);
                    switch (type) {
                        case reply:
                            setToAddressOfManagedDraftMail(newMail);
                            break;
                        case replyAll:
                            newMail.setCcAddresses(removePrimaryAddress(request.mail.getCcAddresses()));
                            setToAddressOfManagedDraftMail(newMail);
                            break;
                        // forward has no break and falls into default, which does nothing.
                        case forward:
                            //empty to and cc
                            newMail.setCcAddresses("");
                            newMail.setToAddresses("");
                        default:
                            //do nothing
                    }

                    Draft draft = DataManager.getInstance().createDraft(newMail);
                    draft.setVirtualId(draftVirtualId);

                    // prepend two line separators before the old body
                    draft.setBody(System.getProperty("line.separator") + System.getProperty("line.separator") + draft.getBody());
                    realm.insertOrUpdate(draft);

                    // manage attachments from network
                    newMail.setAttachments(convertFromJsonArrayToRealmList(newMail.getMailboxId(), newMail.getFolderId(),
                            newMail.getMailId(), responseBody.getAsJsonArray("attachments"), realm));

                    // The mail is written with its attachments, then written again once the draft
                    // key is set. The draft was inserted by realm.insertOrUpdate(draft) above, so
                    // its key already exists.
                    realm.insertOrUpdate(newMail);

                    newMail.setDraftPrimaryKey(draft.getPrimaryKey());
                    realm.insertOrUpdate(newMail);

                    resultDraftList.add(draft);
                }
            });
        }

        // If the transaction throws, the exception leaves this method. So a response built here
        // holds the draft added to resultDraftList inside the transaction.
        return new DraftFromMailNetworkCall.Response(responseCode, responseBody, !resultDraftList.isEmpty() ? resultDraftList.get(0) : null);
    }

    /**
     * Depending on {@link DraftUtils.DraftType#valueOf(String)} and {@link Mail#mailboxId} and {@link Mail#folderId}
     * fill in:
     * <ul>
     * <li>{@link DraftUtils.DraftType#reply} sets the {@link Mail#toAddresses} with the {@link Mail#fromEmail}
     * of the original mail
     * </li>
     * <li>{@link DraftUtils.DraftType#replyAll} calls {@link #getToAddressesOfReplyAll()}</li>
     * <li>If the mail is just sent ({@link FolderUtils#isSent(String, String)} then the new draft is sent
     * to the original destinations {@link Mail#toAddresses}</li>
     * </ul>
     *
    */
    private void setToAddressOfManagedDraftMail(Mail newMail) {
        // abort failing with an exception in case the draft type is not available
        DraftUtils.DraftType type = DraftUtils.DraftType.valueOf(request.type);
        // For a mail in the Sent folder this account was the sender, so reply and reply-all both
        // go to the original recipients.
        boolean isCurrentMailJustSent = FolderUtils.isSent(request.mail.getMailboxId(), request.mail.getFolderId());
        if (isCurrentMailJustSent) {
            newMail.setToAddresses(request.mail.getToAddresses());
        } else {
            switch (type) {
                case reply:
                    newMail.setToAddresses(request.mail.getFromEmail());
                    break;
                case replyAll:
                default:
                    /*from reply all I want to:
                     * to -> sender mail
                     * cc -> (old mail cc) remove me (from the account where I'm replying to)
                     */
                    newMail.setToAddresses(getToAddressesOfReplyAll());
                    break;
            }
        }
    }

    /**
     * Given a folder that is "mailboxId" retireve information about the primary account
     * email address of the owner and the destination folder addresses
     *
     * @return the {@link Mail#getToAddresses()} without the entries containing the primary address
     * of the "mailboxId" account, with the {@link Mail#getFromEmail()} of the mail sender put first.
     */
    @NonNull
    private String getToAddressesOfReplyAll() {

        // With no account for the mailbox, the own address cannot be filtered out, so reply-all
        // goes to the sender only.
        Account mailboxAccount = AccountUtils.getAccount(request.mailboxId);

        if (mailboxAccount == null) {
            return request.mail.getFromEmail();
        }

        final String primaryAddressFor = AccountUtils.getPrimaryAddressFor(mailboxAccount);

        String toAddresses = request.mail.getToAddresses();

        //remove your self from toAddresses
        LinkedList<String> toAddressesList = new LinkedList<>(Arrays.asList(toAddresses.split(",")));

        ArrayList<Integer> foundContainingIndexes = new ArrayList<>(toAddressesList.size());
        for (int i = 0; i < toAddressesList.size(); i++) {
            if (toAddressesList.get(i).contains(primaryAddressFor)) {
                foundContainingIndexes.add(i);
            }
        }

        // remove from the highest index down so the remaining indexes stay valid
        for (int j = foundContainingIndexes.size() - 1; j >= 0; j--) {
            toAddressesList.remove(foundContainingIndexes.get(j).intValue());
        }

        //add the email sender of the current mail to the toAddresses
        toAddressesList.addFirst(request.mail.getFromEmail());
        return TextUtils.join(",", toAddressesList);
    }

    /**
     * @return the given comma separated addresses without the entries containing the primary
     * address of the "mailboxId" account.
     */
    private String removePrimaryAddress(String addresses) {
        Account mailboxAccount = AccountUtils.getAccount(request.mailboxId);
        if (mailboxAccount == null || TextUtils.isEmpty(addresses)) {
            return addresses;
        }
        String primaryAddressFor = AccountUtils.getPrimaryAddressFor(mailboxAccount);
        if (primaryAddressFor == null) {
            return addresses;
        }
        List<String> keptAddresses = new ArrayList<>();
        for (String address : addresses.split(",")) {
            if (!address.contains(primaryAddressFor)) {
                keptAddresses.add(address);
            }
        }
        return TextUtils.join(",", keptAddresses);
    }

    /**
     * Turns the server attachment array into managed Attachment objects keyed by mailbox, folder,
     * mail and attachment id. A null array yields an empty list, which clears the mail's
     * attachments once assigned.
     */
    private RealmList<Attachment> convertFromJsonArrayToRealmList(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, JsonArray jsonAttachments, Realm realm) {

        RealmList<Attachment> managedAttachmentList = new RealmList<>();
        if (jsonAttachments != null) {
            // Only attachments with no filename advance the counter, so they are named "<unknown
            // 1>", "<unknown 2>" in order of appearance.
            int unknownCounter = 1;
            Iterator<JsonElement> iterator = jsonAttachments.iterator();
            while (iterator.hasNext()) {
                JsonObject currentJsonAttachment = iterator.next().getAsJsonObject();
                // Every attachment must have an "id". Without one, getAsString is called on null,
                // and the whole transaction is cancelled.
                JSONAttachment newAttachment = new JSONAttachment(mailboxId, folderId, mailId, currentJsonAttachment.get("id").getAsString());
                if (currentJsonAttachment.get("filename") == null) {
                    // This writes into the response JSON itself, so the body handed back to
                    // callers shows the placeholder names too.
                    currentJsonAttachment.addProperty("filename", "<unknown " + unknownCounter + ">");
                    unknownCounter++;
                }
                newAttachment.updateFromJsonObject(currentJsonAttachment);
                managedAttachmentList.add(realm.createOrUpdateObjectFromJson(Attachment.class, newAttachment));
            }
        }
        return managedAttachmentList;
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
    public static DraftFromMailNetworkCall newDraftFromMailNetworkCall(@NonNull String mailboxId, @NonNull Mail mail, @NonNull String type) {
        return newDraftFromMailNetworkCall(Request.newRequest(mailboxId, mail, type));
    }

    @NonNull
    public static DraftFromMailNetworkCall newDraftFromMailNetworkCall(@NonNull Request request) {
        DraftFromMailNetworkCall draftFromMailNetworkCall = new DraftFromMailNetworkCall();
        // The request is set after construction because the constructor takes only the tag and
        // event tags.
        draftFromMailNetworkCall.request = request;
        return draftFromMailNetworkCall;
    }

    /**
     * It represents the response of {@link DraftFromMailNetworkCall} call on both successful and
     * error responses.
     *
     * The full body is returned and eventually it is parsed into the {@link Draft} of the
     * created message.
     * In case of error the content of the reply is the reported error.
     */
    public static class Response extends SimpleNetworkCall.Response<JsonObject, Draft> {

        /**
         * Constructor for success response calls.
         *
         * @param responseCode the HTTP response code
         * @param responseBody the HTTP response body
         */
        public Response(int responseCode, @NonNull JsonObject responseBody, Draft draft) {
            super(responseCode, responseBody, draft);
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
     * It represents the request of a new draft created from an existing mail.
     * <p>
     * The {@link #request} will be converted into a new {@link Draft} managed object in case
     * of success (see {@link #evaluateResponseOnSuccess(int, JsonObject)}).
     */
    public static class Request extends SimpleNetworkCall.Request<Void> {

        /**
         * The message the draft is created from
         */
        @NonNull
        private final Mail mail;
        /**
         * A string value as required by Legalmail to indicate the type of message draft to be created
         *
         * @see DraftUtils.DraftType
         */
        @NonNull
        private final String type;

        /**
         * Constructor
         *
         * @param body      the body of {@link #request}
         * @param mailboxId the mailbox identifier of {@link #request}
         * @param mail      the mail the draft is created from
         * @param type      the type of draft to be created
         */
        private Request(Void body, @NonNull String mailboxId, @NonNull Mail mail, @NonNull String type) {
            super(body, mailboxId);
            this.mail = mail;
            this.type = type;
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId, @NonNull Mail mail, @NonNull String type) {
            // The body is Void, so null is the only value it can hold and this call sends no
            // payload.
            return new Request(null, mailboxId, mail, type);
        }
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_draft_from_mail_failed;
    }
}
