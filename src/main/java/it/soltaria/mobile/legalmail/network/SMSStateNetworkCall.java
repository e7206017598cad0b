/*
 * Asks the service for the SMS state of a mailbox and reduces the returned JSON array to one
 * Boolean. The request carries only a mailbox id and no body. The factories create the call and
 * set `request` before returning it, and both `retrofitCall` and `callDescription` read that
 * field. A success is scanned for an entry whose name is "smsTime". HTTP errors and exceptions are
 * wrapped unchanged with the description the base class passes in.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import it.soltaria.mobile.legalmail.R;

import retrofit2.Call;

public class SMSStateNetworkCall extends SimpleNetworkCall<Void, SMSStateNetworkCall.Request, JsonArray, SMSStateNetworkCall.Response, Boolean> {
    public static final String TAG = "SMSStateNetCall";
    public static final String SUCCESS_EVENT_TAG = SMSStateNetworkCall.TAG + "Success";
    public static final String FAILURE_EVENT_TAG = SMSStateNetworkCall.TAG + "Failure";

    private SMSStateNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected Call<JsonArray> retrofitCall() {
        // The mailbox id from the request is the only argument sent to the service.
        return NetworkManager.getInstance().service.SMSState(request.mailboxId);
    }

    @NonNull
    @Override
    protected String callDescription() {
        return "retrieving sms state for mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int httpCode, @NonNull JsonArray successResponseBody) {
        // the result is true when the returned list holds an entry named "smsTime"
        for (JsonElement element : successResponseBody) {
            // Each element must be an object with a string "name", or Gson throws here. For
            // example, [{"name":"a"},{"name":"smsTime"}] returns true at the second element, and
            // an empty array falls through to false.
            if (element.getAsJsonObject().get("name").getAsString().equals("smsTime"))
                return new Response(httpCode, successResponseBody, true);
        }
        // Also reached when no entry matches, so the response is a success with a false result,
        // not an error.
        return new Response(httpCode, successResponseBody, false);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
        return new Response(httpCode, errorResponseBody, description);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception e, @NonNull String description) {
        return new Response(e, description);
    }

    @NonNull
    public static SMSStateNetworkCall newSMSStateNetworkCall(@NonNull String mailboxId) {
        return newSMSStateNetworkCall(Request.newRequest(mailboxId));
    }

    @NonNull
    public static SMSStateNetworkCall newSMSStateNetworkCall(@NonNull Request request) {
        // The constructor is private, so these factories are the only way to get a call, and
        // `request` is set before anyone can run it.
        SMSStateNetworkCall smsStateNetworkCall = new SMSStateNetworkCall();
        smsStateNetworkCall.request = request;
        return smsStateNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_sms_state_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {
        private Request(String mailboxId) {
            // The endpoint takes no body, so the body is null and only the mailbox id is stored.
            super(null, mailboxId);
        }

        @NonNull
        public static SMSStateNetworkCall.Request newRequest(@NonNull String mailboxId){
            return new Request(mailboxId);
        }


    }

    public static class Response extends SimpleNetworkCall.Response<JsonArray, Boolean> {

        /**
         * `hasSMSTime` becomes the success result that callers read.
         */
        public Response(int httpCode, @NonNull JsonArray successResponseBody, Boolean hasSMSTime) {
            super(httpCode, successResponseBody, hasSMSTime);
        }

        public Response(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
            super(httpCode, errorResponseBody, description);
        }

        public Response(@NonNull Exception e, @NonNull String description) {
            super(e, description);
        }


    }
}
