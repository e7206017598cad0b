/*
 * Handles OkHttp authentication challenges by deciding whether and how to retry a request that the
 * server rejected. If the rejected request was itself a token refresh, it reads the server's error
 * code, removes the matching account with a reason taken from that code, and gives up. Login
 * requests are never retried. Any other request has its sent token invalidated in the
 * AccountManager, a new token is obtained and saved through AccountUtils, and the request is
 * rebuilt with that token in the X-MWEB-XSRF-TOKEN header.
 */
package it.soltaria.mobile.legalmail.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

class TokenAuthenticator implements Authenticator {

    public static final String TAG = "TokenAuthenticator";

    TokenAuthenticator() {
    }

    @Nullable
    @Override
    public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {
        // The rejected request is kept as the template for any retry, so its URL, body and other
        // headers carry over unchanged.
        Request originalRequest = response.request();


        // A refresh request that fails means the stored credentials themselves are refused, and
        // retrying it would only repeat the failure, so this branch ends with null whatever the
        // body says.
        if ( NetworkManager.isRefreshTokenRequest(originalRequest) ) {

            Log.w(TAG, "Auth token refresh failed: new sign-in is required, probably due to invalid " +
                    "credentials");

            // With no account mapped to the request, nothing is removed and the method still
            // returns null.
            Account mailbox = NetworkManager.getAccountFor(originalRequest);
            // when login fail, we need to manage the error. response code not helpful
            if ( mailbox != null ) {

                // peekBody reads a copy, so the response body stays unread for whoever receives
                // this response after the authenticator declines to retry.
                ResponseBody responseBody = response.peekBody(Long.MAX_VALUE); // Read the response data without consuming it
                try {
                    JsonParser jsonParser = new JsonParser();
                    JsonElement errorObject = jsonParser.parse(responseBody.string());

                    Gson gson = new Gson();
                    ErrorResponseBody errorResponseBody = gson.fromJson(errorObject, ErrorResponseBody.class);
                    Log.d(TAG, "Auth token refresh failed: new sign-in is required, " + errorResponseBody.getCode() + " code error!");

                    // The code picks the removal reason: "E_SESSION_PASSWORD_EXPIRED" gives
                    // PASSWORD_EXPIRED, "E_SESSION_PASSWORD_LOCKED" gives ACCOUNT_LOCKED, and any
                    // other code, including unknown ones, gives WRONG_CREDENTIAL. A null code
                    // makes the String switch throw, which lands in the catch below and leaves the
                    // account in place.
                    switch (errorResponseBody.getCode()) {
                        case ("E_SESSION_WRONG_CREDENTIALS"):
                            AccountUtils.removeAccount( mailbox, AccountUtils.DeleteAccountReason.WRONG_CREDENTIAL );
                            break;
                        case ("E_SESSION_PASSWORD_EXPIRED"):
                            AccountUtils.removeAccount( mailbox, AccountUtils.DeleteAccountReason.PASSWORD_EXPIRED );
                            break;
                        case ("E_SESSION_PASSWORD_LOCKED"):
                            AccountUtils.removeAccount( mailbox, AccountUtils.DeleteAccountReason.ACCOUNT_LOCKED );
                            break;
                        default:
                            AccountUtils.removeAccount( mailbox, AccountUtils.DeleteAccountReason.WRONG_CREDENTIAL );
                            break;
                    }

                } catch (Exception e) {
                    // Unparseable or non-JSON bodies are only logged; the account is kept.
                    Log.e(TAG, "Failed to convert response body to ErrorResponseBody instance", e);
                }


            }
            // Returning null tells OkHttp not to retry, so the caller receives the original failed
            // response.
            return null;
        }

        // Login requests are not retried, so a login with bad credentials returns its failure
        // instead of trying again.
        if ( NetworkManager.isAuthRequest(originalRequest) ) {
            return null;
        }

        AccountManager accountManager = AccountManager.get(LegalMail.context);

        // Invalidate existing token if header is present
        String headerToken = originalRequest.headers().get("X-MWEB-XSRF-TOKEN");
        // The token that was actually sent is cleared from the AccountManager cache so the
        // rejected value is no longer offered there; requests sent without the header skip this
        // step.
        if ( !TextUtils.isEmpty(headerToken) ) {
            accountManager.invalidateAuthToken("legalmail.it", headerToken);
        }

        // Attempt to get a new auth token
        Account mailbox = NetworkManager.getAccountFor(originalRequest);
        // Without an account there is nowhere to fetch or store a token, so no retry is made.
        if ( mailbox == null ) {
            return null;
        }
        String newToken = AccountUtils.getAuthToken(mailbox);
        // A null or empty token also ends the attempt without a retry.
        if ( TextUtils.isEmpty(newToken) ) {
            Log.w(TAG, "Failed to retrieve new auth token for " + mailbox);
            return null;
        }
        Log.v(TAG, "New auth token retrieved for " + mailbox);
        // Save new token to account manager
        AccountUtils.setAuthToken(mailbox, newToken);

        // Build a new request for the new token
        return originalRequest.newBuilder()
                .header("X-MWEB-XSRF-TOKEN", newToken)
                .build();
    }
}
