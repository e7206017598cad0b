package it.soltaria.mobile.legalmail.network;

import android.accounts.Account;
import android.accounts.AccountManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.JSONMailbox;
import it.soltaria.mobile.legalmail.model.Mailbox;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.MailboxUtils;

import java.io.IOException;

import retrofit2.Call;

/**
 *
 * AuthNetworkCall provides utility methods to perform operations to authenticate a user
 *
 */
public class AuthNetworkCall extends SimpleNetworkCall<JsonObject, AuthNetworkCall.Request, JsonObject, AuthNetworkCall.Response, Account> {

    public static final String TAG = "AuthNetCall";
    /**
     * For example, the events are tagged "AuthNetCallSuccess" and "AuthNetCallFailure".
     */
    public static final String SUCCESS_EVENT_TAG = TAG + SUCCESS_EVENT_TAG_SUFFIX;
    public static final String FAILURE_EVENT_TAG = TAG + FAILURE_EVENT_TAG_SUFFIX;

    /** The auth token to be used with every further call to the server */
    @Nullable
    private String authToken;


    /**
     * Instances come only from the factories, which set the request before call() can run.
     */
    private AuthNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    protected String callDescription() {
        // The user id appears in every log line that uses this description.
        return new StringBuilder("authenticating '")
                .append(request.userId)
                .append('\'')
                .toString();
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        return NetworkManager.getInstance().service.auth(request.requestBody);
    }

    /**
     * Parses the provided {@code response} to extract the authentication token
     * and set it to be shared among every further remote call.
     *
     * @param response  the {@link Response} to be parsed
     * @return the parsed body
     * @throws IOException if it can't be parsed
     * @see SimpleNetworkCall#parseSuccessResponseBody(retrofit2.Response)
     */
    @NonNull
    @Override
    protected JsonObject parseSuccessResponseBody(@NonNull retrofit2.Response<JsonObject> response) throws IOException {
        // call() parses the body before evaluating it, so the token is stored before
        // evaluateResponseOnSuccess uses it. If the header is absent, the stored token is null.
        this.authToken = response.headers().get("X-MWEB-XSRF-TOKEN");
        return super.parseSuccessResponseBody(response);
    }

    /**
     * Does perform all the required business logic when a successful response code is received
     *
     * @param responseCode the response code
     * @param body the response body
     * @return the response holding the saved account, if the mailbox is valid
     */
    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull JsonObject body) {
        // These fields must be present. A missing one raises an exception that call() turns into
        // an exception response.
        JsonObject userObject = body.getAsJsonObject("user");
        String accountEmail = userObject.get("id").getAsString();
        String accountName = userObject.get("displayName").getAsString();
        String xMwebId = body.get("X_USERID").getAsString();
        // The password is read back from the request body under the "password" key set in
        // newRequest.
        String mailboxPass = request.requestBody.getAsJsonObject().get("password").getAsString();

        // Retrieve mailbox status, which tells us if the actual mailbox is valid or not.
        boolean mailboxStatus = MailboxUtils.getMailboxStatus(body.getAsJsonArray("modules"));

        // If mailbox is valid, mailbox and account are synchronously saved, else it is not.
        if (mailboxStatus) {
            final JSONMailbox jsonMailbox = new JSONMailbox(accountEmail);
            jsonMailbox.setDisplayName(accountName);
            // The mailbox is committed, and the Realm closed, before the account is created.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        realm.createOrUpdateObjectFromJson(Mailbox.class, jsonMailbox);
                    }
                });
            }
            //Save the new account.
            Account newAccount = AccountUtils.saveAccount(accountEmail, mailboxPass, xMwebId, mailboxStatus);

            //Save the auth token to be used in all the requests in the same session.
            AccountManager am = AccountManager.get(LegalMail.context);
            // Other code must read the token back under this auth token type.
            am.setAuthToken(newAccount, "MWEB_XSRF_TOKEN", this.authToken);

            // For an invalid mailbox the HTTP success still yields a response, but with no
            // account, and nothing is stored locally.
            return new Response(responseCode, body, newAccount);
        } else {
            //The mailbox is invalid, return an empty response.
            return new Response(responseCode, body, null);
        }

    }

    /**
     * Does perform all the required business logic when a failure response code is received
     *
     * @param responseCode the response code
     * @param body the error body
     * @param failReason the localized failure message
     * @return the failure response
     */
    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody body, @NonNull String failReason) {
        return new Response(responseCode, body, failReason);
    }

    /**
     * Does perform all the required business logic when an exception occurs during the call.
     *
     * @param throwable the exception raised
     * @param defaultMessage the generic error message
     */
    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception throwable, @NonNull String defaultMessage) {
        return new Response(throwable, defaultMessage);
    }

    @NonNull
    public static AuthNetworkCall newAuthNetworkCall(@NonNull String userId, @NonNull String userPassword) {
        return newAuthNetworkCall(AuthNetworkCall.Request.newRequest(userId, userPassword));
    }

    @NonNull
    public static AuthNetworkCall newAuthNetworkCall(@NonNull AuthNetworkCall.Request request) {
        AuthNetworkCall call = new AuthNetworkCall();
        call.request = request;
        return call;
    }


    /** {@inheritDoc} */
    @Override
    protected int genericErrorMessageId() {
        return R.string.error_auth_failed;
    }


    public static class Request extends SimpleNetworkCall.Request<JsonObject> {

        /** The user id aka email address aka name@domain.tld relatively to the remote mail service */
        public final String userId;

        private Request(JsonObject requestBody, String userId) {
            // The user id also serves as the managed object id.
            super(requestBody, userId);
            this.userId = userId;
        }

        /**
         * Instantiates a new {@link Request} with given parameters
         *
         * @param userId   the userId aka mailbox address aka name@domain.tld relatively to the remote mail service.
         * @param userPass the userPwd
         * @return the new {@link Request}
         */
        @NonNull
        public static AuthNetworkCall.Request newRequest(@NonNull String userId, @NonNull String userPass) {
            final JsonObject body = new JsonObject();
            // The keys "userid" and "password" are part of the request contract.
            // evaluateResponseOnSuccess depends on "password".
            body.addProperty("userid", userId);
            body.addProperty("password", userPass);
            return new AuthNetworkCall.Request(body, userId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Account> {

        public Response(int responseCode, @NonNull JsonObject responseBody, @Nullable Account managedObject) {
            super(responseCode, responseBody, managedObject);
        }


        public Response(int responseCode, @NonNull ErrorResponseBody errorBody, @NonNull String failMessage) {
            super(responseCode, errorBody, failMessage);
        }


        public Response(@NonNull Exception exception, @NonNull String failMessage) {
            super(exception, failMessage);
        }

    }
}
