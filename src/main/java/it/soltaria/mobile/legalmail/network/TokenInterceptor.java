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
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Interceptor used to renew session ID saved in account manager.
 * It adds session ID as header for each outgoing request
 * It updates also saved session ID if server response header contains a different one
 */
class TokenInterceptor implements Interceptor {

    public final static String TAG = "TokenInterceptor";

    /**
     * Guards the read, use and renewal of the stored token, so concurrent requests do not each
     * trigger their own renewal.
     */
    private final Object lock = new Object();

    @Nullable
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {

        // The common headers go on every request, including those that need no authentication.
        Request.Builder requestBuilder = chain.request().newBuilder();

        // Add common headers
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "Legalmail Android/3.4.4 - 20210607");
        requestBuilder.header("Referer", NetworkManager.HEADER_REFERER_VALUE);

        Request request = requestBuilder.build();

        // Unauthenticated requests skip the lock and the token handling entirely.
        if (!NetworkManager.isAuthenticationRequired(request)) {
            // In this case we don't need to add X-MWEB-XSRF-TOKEN header
            return chain.proceed(request);
        }

        Account currentMailbox = NetworkManager.getAccountFor(request);
        if (currentMailbox == null) {
            // No request is sent when no account matches the request.
            throw new IOException("No account found for request");
        }

        // The lock is held across the network calls, so authenticated requests through one
        // interceptor instance run one at a time.
        synchronized (lock) {
            // Default Account manager instance
            AccountManager accountManager = AccountManager.get(LegalMail.context);
            // Try to retrieve token from account manager
            String currentToken = accountManager.peekAuthToken(currentMailbox, "MWEB_XSRF_TOKEN");
            Log.v(TAG, "Current auth token retrieved for mailbox '" + currentMailbox.name +
                    "'");
            // With no stored token the request goes out without the header; a 403 then leads to
            // the renewal below.
            if ( !TextUtils.isEmpty(currentToken) ) {
                requestBuilder.header("X-MWEB-XSRF-TOKEN", currentToken);
            }
            // Try to make the request with the existing token
            Request requestWithToken = requestBuilder.build();
            Response response = chain.proceed(requestWithToken);

            // Only 403 triggers the error-code check and token renewal; every other code continues
            // to the header sync below.
            if (403 == response.code()) {

                /*
                A revoked mailbox, or a disabled one without profile, gets its account removed.
                Otherwise the token is renewed and the request retried.
                 */
                ResponseBody responseBody = response.peekBody(Long.MAX_VALUE); // Read the response data without consuming it
                // If the error body cannot be parsed, the token is renewed and the request
                // retried.
                try {
                    JsonParser jsonParser = new JsonParser();
                    JsonElement errorObject = jsonParser.parse(responseBody.string());

                    Gson gson = new Gson();
                    ErrorResponseBody errorResponseBody = gson.fromJson(errorObject, ErrorResponseBody.class);

                    boolean mailboxRevoked = "E_MAILBOX_REVOKED".equals( errorResponseBody.getCode() );
                    // E_NO_PROFILE removes the account only when the mailbox is also stored as
                    // disabled; otherwise the token is renewed.
                    boolean noProfileForMailboxRevoked = (
                            "E_NO_PROFILE".equals( errorResponseBody.getCode() ) &&
                                    !AccountUtils.getMailboxEnabledStatus( currentMailbox )
                    );

                    if ( mailboxRevoked || noProfileForMailboxRevoked ) {
                        Log.d(TAG, "Error Response code equals to E_NO_PROFILE code ( current value: " +
                                errorResponseBody.getCode() + " )");

                        // The current account has been revoked, so we stop here to trying to perform refreshToken
                        AccountUtils.removeAccount(currentMailbox, AccountUtils.DeleteAccountReason.MAILBOX_NO_PEC);

                        // The 403 response is returned as is. It was only peeked, so its body is
                        // still readable.
                        return response;
                    }
                    Log.d(TAG, "Mailbox status for " + currentMailbox + " is disabled but error " +
                            "code doesn't match to E_NO_PROFILE ( current value: " +
                            errorResponseBody.getCode() + " )");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to convert response body to ErrorResponseBody instance", e);
                }

                // Somehow our token have been invalidated or is null, we need to reconnect to the server for a new one
                String invalidToken = currentToken;
                // Invalidate current token in account manager
                accountManager.invalidateAuthToken("legalmail.it", invalidToken);
                // Renewal is tried once. An empty token returns the 403 response instead of a retry.
                String newToken = AccountUtils.getAuthToken(currentMailbox);
                if (TextUtils.isEmpty(newToken)) {
                    Log.w(TAG, "Failed to retrieve new auth token for " + currentMailbox);
                    return response;
                }
                Log.v(TAG, "New auth token retrieved for " + currentMailbox);
                // Save new token to account manager
                AccountUtils.setAuthToken(currentMailbox, newToken);

                // Build a new request for the new token
                Request newRequest = requestWithToken.newBuilder()
                        .header("X-MWEB-XSRF-TOKEN", newToken)
                        .build();
                // The retry is not checked again. A second 403 reaches the caller, and a token
                // header on this response is not saved.
                response.close();
                return chain.proceed(newRequest);
            }
            // Find token in response header
            String tokenFromHeader = response.headers().get("X-MWEB-XSRF-TOKEN");
            // If response header contains a different token from current one...
            if ( !Objects.equals(currentToken, tokenFromHeader) ) {
                // ...and we already had a token...
                if ( !TextUtils.isEmpty(currentToken) && tokenFromHeader == null ) {
                    // ...invalidate current token
                    accountManager.invalidateAuthToken("legalmail.it", currentToken);
                }
                // ...and the new token is valid
                if ( tokenFromHeader != null && !TextUtils.isEmpty(tokenFromHeader) ) {
                    // ...update current token with new one
                    AccountUtils.setAuthToken(currentMailbox, tokenFromHeader);
                }
            }
            // Every non-403 response is synced first. A differing header token replaces the stored
            // one. A missing header invalidates the stored token. An empty header value changes
            // nothing.
            return response;
        }
    }

}
