/*
 * Registers a device token for push notifications on a mailbox. The Request factory builds the
 * JSON body up front from the token, the device id and Android build details. retrofitCall then
 * sends that body with the mailbox id. An HTTP failure becomes an ErrorResponseBody made from the
 * status code and the raw error text. A success carries no value, only the status and the body.
 */
package it.soltaria.mobile.legalmail.network;

import android.os.Build;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import it.soltaria.mobile.legalmail.R;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * Type arguments: a JsonObject request body, a raw ResponseBody reply, and Void as the success
 * value.
 */
public class PushNotificationRegisterNetworkCall extends SimpleNetworkCall<JsonObject, PushNotificationRegisterNetworkCall.Request, ResponseBody, PushNotificationRegisterNetworkCall.Response, Void> {

    public static final String TAG = "PushRegisterNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private PushNotificationRegisterNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    protected @NonNull String callDescription() {
        return String.format("registering to push service for '%s' with registrationId '%s'", request.mailboxId, request.registrationId);
    }

    @Override
    protected @NonNull Call<ResponseBody> retrofitCall() {
        return NetworkManager.getInstance().service.register(request.mailboxId, request.requestBody);
    }

    @Override
    protected @NonNull ErrorResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<ResponseBody> retrofitResponse) throws IOException {
        final ErrorResponseBody responseBody = new ErrorResponseBody();
        // The code field holds the HTTP status as text; for example, 404 becomes "404".
        responseBody.setCode(String.valueOf(retrofitResponse.code()));
        final ResponseBody errorResponseBody = retrofitResponse.errorBody();
        if(errorResponseBody != null) {
            // string() reads the whole error body and consumes it, so the body can be read only
            // once. When there is no error body, the HTTP status message is used instead.
            responseBody.setMessage(errorResponseBody.string());
        } else {
            responseBody.setMessage(retrofitResponse.message());
        }
        return responseBody;
    }

    @Override
    protected @NonNull PushNotificationRegisterNetworkCall.Response evaluateResponseOnSuccess(int httpStatus, @NonNull ResponseBody responseBody) {
        // No value is derived from the body; the Response is built with a null return value.
        return new PushNotificationRegisterNetworkCall.Response(httpStatus, responseBody);
    }

    @Override
    protected @NonNull PushNotificationRegisterNetworkCall.Response evaluateResponseOnFailure(int httpStatus, @NonNull ErrorResponseBody errorResponseBody, @NonNull String errMsg) {
        return new PushNotificationRegisterNetworkCall.Response(httpStatus, errorResponseBody, errMsg);
    }

    @Override
    protected @NonNull PushNotificationRegisterNetworkCall.Response evaluateResponseOnException(@NonNull Exception error, @NonNull String errMsg) {
        return new PushNotificationRegisterNetworkCall.Response(error, errMsg);
    }

    @Override
    protected int genericErrorMessageId() {
        return R.string.error_push_register_failed;
    }

    @NonNull
    public static PushNotificationRegisterNetworkCall newPushNotificationRegisterNetworkCall(final @NonNull String mailboxId, final @NonNull String registrationId, final @NonNull String deviceId) {
        // Convenience overload: builds the Request, including its JSON body, and delegates to the
        // Request-based factory.
        return newPushNotificationRegisterNetworkCall(Request.newRequest(mailboxId, registrationId, deviceId));
    }

    @NonNull
    public static PushNotificationRegisterNetworkCall newPushNotificationRegisterNetworkCall(final @NonNull Request request) {
        final PushNotificationRegisterNetworkCall pushNotificationRegisterNetworkCall = new PushNotificationRegisterNetworkCall();
        // The constructor is private, so request is set here before the instance is returned.
        pushNotificationRegisterNetworkCall.request = request;
        return pushNotificationRegisterNetworkCall;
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

    /**
     * mailboxId is held by the superclass. registrationId is also read by callDescription, and
     * deviceId is kept alongside the prebuilt body.
     */
    public static class Request extends SimpleNetworkCall.Request<JsonObject> {

        public final @NonNull String registrationId;
        public final @NonNull String deviceId;

        private Request(final JsonObject requestBody, final @NonNull String mailboxId, final @NonNull String registrationId, final @NonNull String deviceId) {
            super(requestBody, mailboxId);
            this.registrationId = registrationId;
            this.deviceId = deviceId;
        }

        @NonNull
        public static Request newRequest(final @NonNull String mailboxId, final @NonNull String registrationId, final @NonNull String deviceId) {
            // The resulting shape is {"type":"push","action":{deviceId, token, deviceInfo,
            // platform, platformVersion, appVersion}}, where token is the registration id.
            final JsonObject body = new JsonObject();
            final JsonObject action = new JsonObject();
            action.addProperty("deviceId", deviceId);
            action.addProperty("token", registrationId);
            // deviceInfo joins the device brand and model with " - ". platformVersion is the
            // Android release string.
            action.addProperty("deviceInfo", Build.BRAND + " - " + Build.MODEL);
            action.addProperty("platform", "fcm");
            action.addProperty("platformVersion", Build.VERSION.RELEASE);
            // appVersion is a constant literal, so it changes only when this line is edited.
            action.addProperty("appVersion", "3.4.4 - 20210607");
            body.addProperty("type", "push");
            body.add("action", action);
            return new Request(body, mailboxId, registrationId, deviceId);
        }
    }
}
