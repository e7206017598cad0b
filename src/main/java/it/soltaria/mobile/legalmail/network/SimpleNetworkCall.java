/*
 * Shared base for the network calls whose errors come back as an `ErrorResponseBody`. It fixes
 * that error type in the generic parent and turns the raw HTTP error body into it with Gson. Its
 * nested `Request` and `Response` pin the same error type, so subclasses only supply the service
 * call, a description, the three evaluation methods and an error message id.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public abstract class SimpleNetworkCall<RequestBody, CallRequest extends SimpleNetworkCall.Request<RequestBody>, SuccessResponseBody, CallResponse extends SimpleNetworkCall.Response<SuccessResponseBody, SuccessResult>, SuccessResult>
        extends AbstractNetworkCall<
        RequestBody,
        CallRequest,
        SuccessResponseBody,
        ErrorResponseBody,
        CallResponse,
        SuccessResult> {

    SimpleNetworkCall(@NonNull String tag, @NonNull String successTag, @NonNull String failureTag) {
        super(tag, successTag, failureTag);
    }

    @NonNull
    @Override
    protected ErrorResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<SuccessResponseBody> response) throws IOException {
        final ResponseBody errorBody = response.errorBody();
        // `string()` reads the whole error body at once, and the body cannot be read again after
        // this. Read failures propagate as `IOException`, and malformed JSON makes the parser
        // throw.
        final JsonElement errorJson = new JsonParser().parse(errorBody.string());
        // JSON fields are mapped onto `ErrorResponseBody` by name.
        return new Gson().fromJson(errorJson, ErrorResponseBody.class);
    }

    static class Request<RequestBody> extends NetworkCallRequest<RequestBody> {
        Request(RequestBody requestBody, String mailboxId) {
            super(requestBody, mailboxId);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static class Response<SuccessResponseBody, SuccessResult> extends NetworkCallResponse<SuccessResponseBody, ErrorResponseBody, SuccessResult> {
        /**
         * A success carries the parsed body and an optional result. The other two constructors
         * cover an HTTP error with its parsed body, and a thrown exception, each with a
         * description.
         */
        Response(int httpCode, @NonNull SuccessResponseBody successResponseBody, @Nullable SuccessResult successResult) {
            super(httpCode, successResponseBody, successResult);
        }

        Response(int httpCode, @NonNull ErrorResponseBody errorResponseBody, @NonNull String description) {
            super(httpCode, errorResponseBody, description);
        }

        Response(@NonNull Exception e, @NonNull String description) {
            super(e, description);
        }
    }
}
