/*
 * Asks the server to turn off SMS notifications for one mailbox. The request body is always an
 * empty JSON array and the response type is Void, so nothing is parsed and no local data is
 * changed. The static factories build the Request and put it in the inherited request field, which
 * retrofitCall and callDescription read. The three evaluate hooks only wrap success, server error
 * or exception into a Response.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;

import it.soltaria.mobile.legalmail.R;

import retrofit2.Call;

public class DeactivateSMSNotificationNetworkCall
        extends SimpleNetworkCall<JsonArray, DeactivateSMSNotificationNetworkCall.Request,
        Void, DeactivateSMSNotificationNetworkCall.Response,
        Void> {

    public static final String SUCCESS_EVENT_TAG = "DeactivateSMSNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "DeactivateSMSNetCallFailure";
    public static final String TAG = "DeactivateSMSNetCall";

    /**
     * Private, so instances come only from the static factories, which assign request.
     */
    private DeactivateSMSNotificationNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected Call<Void> retrofitCall() {
        // Sends only mailboxId and the empty array. The Void type means any response body is
        // discarded.
        return NetworkManager.getInstance().service.deactivateSMSNotification(request.mailboxId, request.requestBody);
    }

    @Override
    @NonNull
    protected String callDescription() {
        // Only mailboxId appears, because the body never carries anything.
        return "deactivate sms notifications for mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected DeactivateSMSNotificationNetworkCall.Response evaluateResponseOnSuccess(int statusCode,
                                                                                      @NonNull Void body) {
        // The body is passed through unchanged and no post-processed value exists, so null is
        // given.
        return new DeactivateSMSNotificationNetworkCall.Response(statusCode, body, null);
    }

    @Override
    @NonNull
    protected DeactivateSMSNotificationNetworkCall.Response evaluateResponseOnFailure(int statusCode,
                                                                                      @NonNull ErrorResponseBody errorBody,
                                                                                      @NonNull String localizedFailureMessage) {
        return new DeactivateSMSNotificationNetworkCall.Response(statusCode, errorBody, localizedFailureMessage);
    }

    @Override
    @NonNull
    protected DeactivateSMSNotificationNetworkCall.Response evaluateResponseOnException(@NonNull Exception exception,
                                                                                        @NonNull String localizedFailureMessage) {
        return new DeactivateSMSNotificationNetworkCall.Response(exception, localizedFailureMessage);
    }

    @NonNull
    public static DeactivateSMSNotificationNetworkCall newDeactivateSMSNotificationNetworkCall(@NonNull final String mailboxId) {
        // Builds the default Request for the mailbox, then follows the same path as the overload
        // below.
        return newDeactivateSMSNotificationNetworkCall(Request.newRequest(mailboxId));
    }

    @NonNull
    public static DeactivateSMSNotificationNetworkCall newDeactivateSMSNotificationNetworkCall(@NonNull final DeactivateSMSNotificationNetworkCall.Request request) {
        final DeactivateSMSNotificationNetworkCall networkCall = new DeactivateSMSNotificationNetworkCall();
        // Set once here, so each instance serves a single call.
        networkCall.request = request;
        return networkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        // String resource used as the generic message when deactivation fails.
        return R.string.error_sms_deactivate_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<JsonArray> {

        /**
         * Package-private, so code outside this package must go through newRequest.
         */
        Request(JsonArray requestBody, String mailboxId) {
            super(requestBody, mailboxId);
        }

        @NonNull
        public static DeactivateSMSNotificationNetworkCall.Request newRequest(@NonNull final String mailboxId) {
            // A fresh empty array for every request, so no two requests share a body object.
            return new DeactivateSMSNotificationNetworkCall.Request(new JsonArray(), mailboxId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<Void, Void> {

        /**
         * Success form. Both type arguments are Void, so there is no payload to expose.
         */
        public Response(int statusCode, @NonNull Void responseBody, Void responseBodyPostProcessed) {
            super(statusCode, responseBody, responseBodyPostProcessed);
        }

        /**
         * Server-error form: the status code, the parsed error body and a message.
         */
        public Response(int statusCode, @NonNull ErrorResponseBody errorBody, @NonNull String errorDescription) {
            super(statusCode, errorBody, errorDescription);
        }

        /**
         * Form used when no HTTP response was received, built from the thrown exception.
         */
        public Response(@NonNull Exception networkException, @NonNull String errorDescription) {
            super(networkException, errorDescription);
        }
    }
}
