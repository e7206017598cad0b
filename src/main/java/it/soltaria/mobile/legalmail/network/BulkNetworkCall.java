package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines the integration between Retrofit and application logic to handle a set of remote calls
 * to be executed at once
 *
 * @param <RequestBody> The type of the Body to be sent as body for every request.
 * @param <CallRequest> The type of the NetworkCallRequest holding the body
 * @param <SuccessResponseBody> The type of the Body to be received as a successful response.
 * @param <FailureResponseBody> The type of the Body to be received as a failure response.
 * @param <CallResponse> The type that holds all the defined response types.
 * @param <SuccessResult> The single result type coming as a successful response.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
public abstract class BulkNetworkCall<RequestBody,
        CallRequest extends BulkNetworkCall.Request<RequestBody>,
        SuccessResponseBody,
        FailureResponseBody extends FailableResponseBody,
        CallResponse extends BulkNetworkCall.Response<SuccessResponseBody, FailureResponseBody, SuccessResult>,
        SuccessResult> extends AbstractNetworkCall<
        RequestBody, CallRequest, SuccessResponseBody, FailureResponseBody, CallResponse, List<SuccessResult>> {

    /**
     * Package-private, so only call types in this package can extend it.
     */
    BulkNetworkCall(@NonNull String tag, @NonNull String successEventTag, @NonNull String failureEventTag) {
        super(tag, successEventTag, failureEventTag);
    }

    /**
     * Generates a localized {@link String} describing the failed results, to be used when
     * sending UI feedback to the user
     *
     * @param failedResults  the failed results along with their error message
     * @return the localized failure message
     */
    @NonNull
    protected abstract String getLocalizedFailureMessage(@NonNull Map<SuccessResult, String> failedResults);


    /**
     * Defines the representation of a response to a bulk call.
     *
     * The default <i>success</i> case consists of a {@link List} of {@code SuccessResult}.
     * Failed {@code SuccessResult}s, if any, are kept along with their error message.
     *
     * @param <SuccessResponseBody> The type of the Body to be received as a successful response.
     * @param <FailureResponseBody> The type of the Body to be received as a failure response.
     * @param <SuccessResult> The single result type coming as a successful response.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static class Response<SuccessResponseBody,
            FailureResponseBody,
            SuccessResult>
            extends NetworkCallResponse<SuccessResponseBody, FailureResponseBody, List<SuccessResult>> {

        /** The map holding the failed {@code SuccessResult}s along with their localized error message */
        @NonNull final Map<SuccessResult, String> failedResults;


        /**
         * Instantiates a new {@link Response} in case of network success with some failed results.
         *
         * @param statusCode  the server response code returned
         * @param responseBody  the HTTP body of the response
         * @param successResult  the managed instance as a good successful result.
         * @param failedResults  the {@code SuccessResults} matching couples of failures with their error message
         * @param localFailureMessage the error message
         */
        Response(int statusCode, @NonNull SuccessResponseBody responseBody, @NonNull List<SuccessResult> successResult, @NonNull Map<SuccessResult, String> failedResults, @NonNull String localFailureMessage) {
            // Partial success: the HTTP call succeeded, but some results failed. The success list
            // and the failure message are both kept.
            super(statusCode, responseBody, successResult, localFailureMessage);
            this.failedResults = failedResults;
        }

        /**
         * Instantiates a new {@link Response} in case of full network operation success
         *
         * @param statusCode  the server response code returned
         * @param responseBody  the HTTP body of the response
         * @param successResults  the managed instances as a list of good successful results.
         */
        Response(int statusCode, @NonNull SuccessResponseBody responseBody, @NonNull List<SuccessResult> successResults) {
            super(statusCode, responseBody, successResults);
            // The map is empty and unmodifiable. failedResults is never null in any constructor.
            this.failedResults = Collections.emptyMap();
        }

        /**
         * Instantiates a new {@link Response} in case of network failure.
         *
         * @param statusCode  the error code the remote server has returned
         * @param responseBody  the HTTP body of the response
         * @param failReason  the eventually processed error message extracted from the {@code failureResponseBody}, if any.
         */
        Response(int statusCode, @NonNull FailureResponseBody responseBody, @NonNull String failReason) {
            // A plain HTTP failure records no failed results.
            super(statusCode, responseBody, failReason);
            this.failedResults = Collections.emptyMap();
        }

        /**
         * Instantiates a new {@link Response} in case of network failure, keeping the failed
         * {@code SuccessResults} along with their error message.
         *
         * @param statusCode  the server response code returned
         * @param responseBody  the HTTP body of the response
         * @param failedResults  the {@code SuccessResults} matching couples of failures with their error message
         * @param localFailureMessage  the error message
         */
        Response(int statusCode, @NonNull FailureResponseBody responseBody, @NonNull Map<SuccessResult, String> failedResults, @NonNull String localFailureMessage) {
            // An HTTP failure that still reports which results failed, each with its own message.
            super(statusCode, responseBody, localFailureMessage);
            this.failedResults = failedResults;
        }


        /**
         * Exception path, used by evaluateResponseOnException. No results are known.
         */
        Response(@NonNull Exception throwable, @NonNull String localFailureMessage) {
            super(throwable, localFailureMessage);
            this.failedResults = Collections.emptyMap();
        }

    }

    static class Request<RequestBody> extends NetworkCallRequest<RequestBody> {

        /**
         * Instantiates this object with given data
         *
         * @param requestBody The object containing the Data to be sent to the remote server.
         * @param managedObjectId the id of the related managed object
         */
        Request(RequestBody requestBody, String managedObjectId) {
            // The managed object id identifies the local object this request refers to.
            super(requestBody, managedObjectId);
        }

    }

}
