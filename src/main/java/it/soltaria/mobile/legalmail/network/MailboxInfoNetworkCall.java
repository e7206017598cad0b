/*
 * Fetches the details of a single mailbox, stores them in Realm and copies parts of them into the
 * Android account tied to that mailbox. The request carries no body, only the mailboxId passed to
 * the service. On success the JSON becomes a JSONMailbox, is created or updated inside a
 * transaction and read back as a detached Mailbox. That Mailbox then drives the account's alias,
 * its quota figures and its primary address. The Response carries the matching Account, which is
 * null when no account exists for the mailboxId.
 */
package it.soltaria.mobile.legalmail.network;

import android.accounts.Account;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.JSONMailbox;
import it.soltaria.mobile.legalmail.model.Mailbox;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import retrofit2.Call;

public class MailboxInfoNetworkCall
        extends SimpleNetworkCall<Void, MailboxInfoNetworkCall.Request, JsonObject, MailboxInfoNetworkCall.Response, Account> {

    public static final String TAG = "MailboxInfoNetCall";

    public static final String SUCCESS_EVENT_TAG = "MailboxInfoNetCallSuccess";

    public static final String FAILURE_EVENT_TAG = "MailboxInfoNetCallFailure";

    private MailboxInfoNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        return NetworkManager.getInstance().service.mailboxInfo(request.mailboxId);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "retrieving info for mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int statusCode, @NonNull JsonObject body) {
        JSONMailbox jsonMailbox = new JSONMailbox(request.mailboxId);
        // The JSONMailbox starts with only the id and then takes its other fields from the
        // response body.
        jsonMailbox.updateFromJsonObject(body);

        final List<Mailbox> resultMailboxList = new ArrayList<>();
        try (Realm backgroundRealm = Realm.getDefaultInstance()) {
            backgroundRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    // The copy is detached so it can still be used after the Realm closes at the
                    // end of the try block.
                    resultMailboxList.add(realm.copyFromRealm(realm.createOrUpdateObjectFromJson(Mailbox.class, jsonMailbox)));
                }
            });
        }

        if (!resultMailboxList.isEmpty()) {
            Mailbox resultedMailbox = resultMailboxList.get(0);

            String mailboxAlias;
            // The account may have been removed while the call was in flight. In that case only a
            // warning is logged and the Response carries a null account.
            Account account = AccountUtils.getAccount(request.mailboxId);
            if (account != null) {
                mailboxAlias = AccountUtils.getMailboxAliasFor(account);
                // The alias is recomputed only when none is stored or it still equals the account
                // name. Any other alias is left as it is.
                if (mailboxAlias == null || mailboxAlias.contentEquals(account.name)) {
                    evaluateMailboxAlias(account, resultedMailbox);
                }
                // Quota is saved before the primary address is set; neither step depends on the
                // other's result.
                saveAccountSpaceInfo(account, body);
                AccountUtils.setPrimaryAddressFor(account, resultedMailbox.getAddresses());
            } else {
                String message = "The mailbox '" + request.mailboxId + "' associated with the intercepted request doesn't exist anymore: " + request;
                Log.w(TAG, message);
            }
            return new Response(statusCode, body, account);
        }
        // Reached only when the transaction produced no mailbox; the Response then carries no
        // account.
        return new Response(statusCode, body, null);
    }

    private void saveAccountSpaceInfo(Account account, @NonNull JsonObject body) {
        // Quota is optional. Nothing is saved unless quota, limit and usage are all present and
        // non-null, so previously stored values remain otherwise.
        if (body.has("quota") && !body.get("quota").isJsonNull()) {
            JsonObject quotaJsonObject = body.getAsJsonObject("quota");
            if (quotaJsonObject.has("limit") && !quotaJsonObject.get("limit").isJsonNull() && quotaJsonObject.has("usage") && !quotaJsonObject.get("usage").isJsonNull()) {
                long limit = quotaJsonObject.get("limit").getAsLong();
                // For example, usage 262144000 and limit 1048576000 give "25".
                // byteCountToDisplaySize rounds down to whole units, so 1572864 bytes shows as "1
                // MB". Division is in double, so a limit of zero yields "Infinity" or "NaN"
                // instead of throwing.
                long usage = quotaJsonObject.get("usage").getAsLong();
                // Percentage
                String percentage = String.format(Locale.getDefault(), "%.0f", (double) usage / limit * 100d);
                // Space used
                AccountUtils.setSpaceUsedFor(account, FileUtils.byteCountToDisplaySize(usage));
                // Space Limit
                AccountUtils.setSpaceLimitFor(account, FileUtils.byteCountToDisplaySize(limit));
                // Percentage
                AccountUtils.setPercentageSpaceUsedFor(account, percentage);
            }
        }
    }

    /**
     * The alias falls back in order: display name, then the addresses, then the mailboxId when
     * both are empty.
     */
    private void evaluateMailboxAlias(@NonNull Account account, @NonNull Mailbox resultedMailbox) {
        //to set mailbox alias
        if (resultedMailbox.getDisplayName().isEmpty()) {
            if (!resultedMailbox.getAddresses().isEmpty()) {
                AccountUtils.setMailboxAliasFor(account, resultedMailbox.getAddresses());
            } else {
                AccountUtils.setMailboxAliasFor(account, resultedMailbox.getMailboxId());
            }
        } else {
            AccountUtils.setMailboxAliasFor(account, resultedMailbox.getDisplayName());
        }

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

    @NonNull
    public static MailboxInfoNetworkCall newMailboxInfoNetworkCall(@NonNull String mailboxId) {
        return newMailboxInfoNetworkCall(Request.newRequest(mailboxId));
    }

    @NonNull
    public static MailboxInfoNetworkCall newMailboxInfoNetworkCall(@NonNull Request request) {
        MailboxInfoNetworkCall networkCall = new MailboxInfoNetworkCall();
        networkCall.request = request;
        return networkCall;
    }

    /**
     * @return the id of the name of the error to be returned when the call fails for a generic reason
     */
    @Override
    protected int genericErrorMessageId() {
        return R.string.error_mailbox_info_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {

        private Request(String mailboxId) {
            // No request body is sent; the mailboxId alone identifies the mailbox to the service.
            super(null, mailboxId);
        }

        @NonNull
        public static Request newRequest(@NonNull String mailboxId) {
            return new Request(mailboxId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Account> {

        /**
         * resultedObject may be null when no account matches the mailbox.
         */
        public Response(int statusCode, @NonNull JsonObject responseBody, Account resultedObject) {
            super(statusCode, responseBody, resultedObject);
        }

        public Response(int statusCode, @NonNull ErrorResponseBody responseBody, @NonNull String message) {
            super(statusCode, responseBody, message);
        }

        public Response(@NonNull Exception e, @NonNull String message) {
            super(e, message);
        }
    }
}
