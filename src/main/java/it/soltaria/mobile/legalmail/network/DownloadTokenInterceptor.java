package it.soltaria.mobile.legalmail.network;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An {@link Interceptor} class that adds to the upcoming requests the authentication headers.
 * It also intercepts the responses and updates the account with new security token.
 *
 */
class DownloadTokenInterceptor implements Interceptor {

    public final static String TAG = TokenInterceptor.class.getSimpleName();

    @Nullable
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
    // get the request to handle
    Request serviceRequest = chain.request();

    // This builder is kept and reused below when the token header is added, so the authenticated
    // request also carries these three headers.
    Request.Builder newServiceRequest = serviceRequest.newBuilder();

    newServiceRequest.header("Accept", "application/json");
    newServiceRequest.header("User-Agent", "Legalmail Android/3.4.4 - 20210607");
    newServiceRequest.header("Referer", NetworkManager.HEADER_REFERER_VALUE);

    // This built copy is what isAuthenticationRequired inspects, and what is sent when no token is
    // attached.
    serviceRequest = newServiceRequest.build();

    // if authentication not required just send the original request
    if(!NetworkManager.isAuthenticationRequired(serviceRequest)) {
        return chain.proceed(serviceRequest);
    }

    // if we don't have account just send the original request
    Account currentAccount = AccountUtils.getCurrentAccount();
    if(currentAccount == null) {
        return chain.proceed(serviceRequest);
    }

    // peekAuthToken only reads the cached token. It never prompts or goes to the network, and it
    // returns null when none is stored.
    String currentAuthToken = AccountManager.get(LegalMail.context).peekAuthToken(currentAccount, "MWEB_XSRF_TOKEN");
    // Only the presence of the token is logged, so its value never reaches the log.
    Log.v(TAG, "Current auth token present: " + !TextUtils.isEmpty(currentAuthToken));

    if(!TextUtils.isEmpty(currentAuthToken)) {
        // we want to skip session authentication and provide the authentication token
        newServiceRequest.header("X-MWEB-XSRF-TOKEN", currentAuthToken);
    }

    Response serviceResponse = chain.proceed(newServiceRequest.build());

    String retrievedAuthToken = serviceResponse.headers().get("X-MWEB-XSRF-TOKEN");
    // The stored token is replaced only when the server sends a different, non-empty one. A
    // missing or empty header keeps the old token.
    if(!Objects.equals(currentAuthToken, retrievedAuthToken) && !TextUtils.isEmpty(retrievedAuthToken)) {
        AccountUtils.setAuthToken(currentAccount, retrievedAuthToken);
    }

    return serviceResponse;
}
}
