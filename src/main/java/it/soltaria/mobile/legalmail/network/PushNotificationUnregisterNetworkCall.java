/*
 * Removes a push registration for a mailbox. The Request carries only the mailbox id and the
 * registration id. Both are passed as arguments to the service's unregister method, and no body is
 * sent. Failure parsing and the three Response shapes follow the same pattern as the register
 * call: the error body text or the HTTP status message becomes the error message, and a success
 * yields no value.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Type arguments: no request body (Void), a raw ResponseBody reply, and Void as the success value.
 */
public class PushNotificationUnregisterNetworkCall extends SimpleNetworkCall<Void, PushNotificationUnregisterNetworkCall.Request, ResponseBody, PushNotificationUnregisterNetworkCall.Response, Void> {

    public static final String TAG = "PushUnregisterNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private PushNotificationUnregisterNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    protected @NonNull String callDescription() {
        return String.format("unregistering from push service for '%s' with registrationId '%s'", request.mailboxId, request.registrationId);
    }

    @Override
    protected @NonNull Call<ResponseBody> retrofitCall() {
        // Unlike registration, the registration id goes to the service directly instead of inside
        // a JSON body.
        return NetworkManager.getInstance().service.unregister(request.mailboxId, request.registrationId);
    }

    @Override
    protected @NonNull ErrorResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<ResponseBody> retrofitResponse) throws IOException {
        final ErrorResponseBody responseBody = new ErrorResponseBody();
        // The status code is stored as text; for example, 500 becomes "500".
        responseBody.setCode(String.valueOf(retrofitResponse.code()));
        final ResponseBody errorResponseBody = retrofitResponse.errorBody();
        if(errorResponseBody != null) {
            // string() consumes the error body, so it is read once here. Without an error body,
            // the HTTP reason phrase from message() is used.
            responseBody.setMessage(errorResponseBody.string());
        } else {
            responseBody.setMessage(retrofitResponse.message());
        }
        return responseBody;
    }

    @Override
    protected @NonNull PushNotificationUnregisterNetworkCall.Response evaluateResponseOnSuccess(int httpStatus, @NonNull ResponseBody responseBody) {
        // A success carries no derived value; the Response passes null as the return value.
        return new PushNotificationUnregisterNetworkCall.Response(httpStatus, responseBody);
    }

    @Override
    protected @NonNull PushNotificationUnregisterNetworkCall.Response evaluateResponseOnFailure(int httpStatus, @NonNull ErrorResponseBody errorResponseBody, @NonNull String errMsg) {
        return new PushNotificationUnregisterNetworkCall.Response(httpStatus, errorResponseBody, errMsg);
    }

    @Override
    protected @NonNull PushNotificationUnregisterNetworkCall.Response evaluateResponseOnException(@NonNull Exception error, @NonNull String errMsg) {
        return new PushNotificationUnregisterNetworkCall.Response(error, errMsg);
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_push_unregister_failed;
    }

    @NonNull
    public static PushNotificationUnregisterNetworkCall newPushNotificationUnregisterNetworkCall(final @NonNull String mailboxId, final @NonNull String registrationId) {
        // Builds the Request from both ids and delegates to the Request-based factory.
        return newPushNotificationUnregisterNetworkCall(Request.newRequest(mailboxId, registrationId));
    }

    @NonNull
    public static PushNotificationUnregisterNetworkCall newPushNotificationUnregisterNetworkCall(final @NonNull Request request) {
        final PushNotificationUnregisterNetworkCall pushNotificationUnregisterNetworkCall = new PushNotificationUnregisterNetworkCall();
        // The private constructor leaves request unset, so it is assigned here before the instance
        // is returned.
        pushNotificationUnregisterNetworkCall.request = request;
        return pushNotificationUnregisterNetworkCall;
    }

    public static class Response extends SimpleNetworkCall.Response<ResponseBody, Void> {

        public Response(final int responseCode, final @NonNull ResponseBody responseBody) {
            super(responseCode, responseBody, null);
        }

        public Response(final int responseCode, final @NonNull ErrorResponseBody errorBody, final @NonNull String errorMessage) {
            super(responseCode, errorBody, errorMessage);
        }

        public Response(final @NonNull Exception exception, final @NonNull String eventMessage) {
            super(exception, eventMessage);
        }
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {

        public final @NonNull String registrationId;

        private Request(final Void body, final @NonNull String mailboxId, final @NonNull String registrationId) {
            super(body, mailboxId);
            this.registrationId = registrationId;
        }

        @NonNull
        public static Request newRequest(final @NonNull String mailboxId, final @NonNull String registrationId) {
            // The body is always null because this call sends none.
            return new Request(null, mailboxId, registrationId);
        }
    }
}
