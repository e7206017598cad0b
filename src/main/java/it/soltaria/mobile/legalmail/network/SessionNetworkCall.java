/*
 * Asks the service for session information and returns the JSON body without parsing it or
 * producing a result value. The request holds a mailbox id, but the service call takes no
 * arguments, so the id is used only in the description. The factories build the call and set
 * `request` before returning it. HTTP errors and exceptions are wrapped with the description the
 * base class supplies.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import it.soltaria.mobile.legalmail.R;

import retrofit2.Call;

public class SessionNetworkCall extends SimpleNetworkCall<Void, SessionNetworkCall.Request, JsonObject, SessionNetworkCall.Response, Void> {
    public static final String TAG = "SessionNetCall";
    public static final String SUCCESS_EVENT_TAG = SessionNetworkCall.TAG + "Success";
    public static final String FAILURE_EVENT_TAG = SessionNetworkCall.TAG + "Failure";

    private SessionNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected Call<JsonObject> retrofitCall() {
        // No mailbox id is sent, so a session is not scoped by the request's mailbox.
        return NetworkManager.getInstance().service.session();
    }

    @NonNull
    @Override
    protected String callDescription() {
        // This is the only place the mailbox id is used.
        return "retrieving info session for mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int httpCode, @NonNull JsonObject successResponseBody) {
        // The body is kept exactly as received. Callers read the fields they need from it.
        return new Response(httpCode, successResponseBody);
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
    public static SessionNetworkCall newSessionNetworkCall(@NonNull String mailboxId) {
        return newSessionNetworkCall(SessionNetworkCall.Request.newRequest(mailboxId));
    }

    @NonNull
    public static SessionNetworkCall newSessionNetworkCall(@NonNull SessionNetworkCall.Request request) {
        // The constructor is private, so this factory is the only way to build the call, and the
        // request is attached here.
        SessionNetworkCall smsStateNetworkCall = new SessionNetworkCall();
        smsStateNetworkCall.request = request;
        return smsStateNetworkCall;
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_session_failed;
    }

    public static class Request extends SimpleNetworkCall.Request<Void> {
        private Request(String mailboxId) {
            // The endpoint takes no body, so null is passed.
            super(null, mailboxId);
        }

        @NonNull
        public static SessionNetworkCall.Request newRequest(@NonNull String mailboxId){
            return new Request(mailboxId);
        }
    }

    public static class Response extends SimpleNetworkCall.Response<JsonObject, Void> {

        public Response(int httpCode, @NonNull JsonObject successResponseBody) {
            // The `(Void)` cast picks the success constructor, because a bare null is ambiguous
            // with the (httpCode, errorBody, description) overload.
            super(httpCode, successResponseBody, (Void)null);
        }

        public Response(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
            super(httpCode, errorResponseBody, description);
        }

        public Response(@NonNull Exception e, @NonNull String description) {
            super(e, description);
        }
    }
}
