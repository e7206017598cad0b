/*
 * Immutable outcome of a network call in one of three shapes chosen by the constructor: success
 * with its body and derived result, server failure with its error body and message, or thrown
 * exception. isSuccessful checks for a 2xx code and isNetworkError checks for a stored exception,
 * so callers can tell the shapes apart. Fields a shape does not use are left null.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class NetworkCallResponse<SuccessResponseBody, FailureResponseBody, SuccessResult> {

    public final int responseCode;

    @Nullable
    public final SuccessResponseBody successResponseBody;

    @Nullable
    public final FailureResponseBody failureResponseBody;

    @Nullable
    public final Exception networkException;

    @Nullable
    public final String localizedFailureMessage;

    @Nullable
    public final SuccessResult result; // This value is different from successResponseBody

    NetworkCallResponse(int responseCode, @NonNull SuccessResponseBody successResponseBody, @Nullable SuccessResult result) {
        this.responseCode = responseCode;
        this.successResponseBody = successResponseBody;
        this.failureResponseBody = null;
        this.networkException = null;
        this.localizedFailureMessage = null;
        this.result = result;
    }

    /**
     * This success form also keeps a localized message, so a response can count as successful by
     * code yet still carry failure text.
     */
    NetworkCallResponse(int responseCode, @NonNull SuccessResponseBody successResponseBody, @Nullable SuccessResult result, @NonNull String localizedFailureMessage) {
        this.responseCode = responseCode;
        this.successResponseBody = successResponseBody;
        this.failureResponseBody = null;
        this.networkException = null;
        this.localizedFailureMessage = localizedFailureMessage;
        this.result = result;
    }

    /**
     * Server failures keep a null result, whatever the code.
     */
    NetworkCallResponse(int responseCode, @NonNull FailureResponseBody failureResponseBody, @NonNull String localizedFailureMessage) {
        this.responseCode = responseCode;
        this.successResponseBody = null;
        this.failureResponseBody = failureResponseBody;
        this.networkException = null;
        this.localizedFailureMessage = localizedFailureMessage;
        this.result = null;
    }

    NetworkCallResponse(@NonNull Exception networkException, @NonNull String localizedFailureMessage) {
        // -1 falls outside 200–299, so isSuccessful is false for every exception response.
        this.responseCode = -1;
        this.successResponseBody = null;
        this.failureResponseBody = null;
        this.networkException = networkException;
        this.localizedFailureMessage = localizedFailureMessage;
        this.result = null;
    }

    public boolean isSuccessful() {
        // For example 204 counts as success, while 300 and -1 do not.
        return responseCode >= 200 && responseCode < 300;
    }

    public boolean isNetworkError() {
        return networkException != null;
    }
}
