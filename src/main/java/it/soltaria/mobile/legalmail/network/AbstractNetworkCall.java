package it.soltaria.mobile.legalmail.network;

import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.WorkerThread;
import androidx.test.espresso.IdlingResource;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.util.EspressoIdlingResource;
import it.soltaria.mobile.legalmail.util.Log;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Defines the integration between Retrofit and application logic.
 *
 * Granular operations should extend this class to exploit {@link NetworkManager}
 * way of performing remote calls.
 *
 * @param <RequestBody> The type of the Body to be sent as body for every request.
 * @param <CallRequest> The type of the NetworkCallRequest holding the body
 * @param <SuccessResponseBody> The type of the Body to be received as a successful response.
 * @param <FailureResponseBody> The type of the Body to be received as a failure response.
 * @param <CallResponse> The type that holds all the defined response types.
 * @param <SuccessResult> The single result type coming as a successful response.
 */
public abstract class AbstractNetworkCall<RequestBody,
        CallRequest extends NetworkCallRequest<RequestBody>,
        SuccessResponseBody,
        FailureResponseBody extends FailableResponseBody,
        CallResponse extends NetworkCallResponse<SuccessResponseBody, FailureResponseBody, SuccessResult>,
        SuccessResult> implements Callable<CallResponse> {

    /**
     * Suffix to append to this call's tag when generating success dispatched events
     */
    protected static final String SUCCESS_EVENT_TAG_SUFFIX = "Success";
    /**
     * Suffix to append to this call's tag when generating failure dispatched events
     */
    protected static final String FAILURE_EVENT_TAG_SUFFIX = "Failure";

    /**
     * Only the tag takes part in equals and hashCode.
     */
    @NonNull protected final String tag;
    @NonNull private final String successEventTag;
    @NonNull private final String failureEventTag;
    protected CallRequest request;
    protected CallResponse response;

    /**
     * Instantiates this object with given tags.
     * @param tag  to traced in logs, better if short
     * @param successEventTag  to be broadcast when successful response is received, better if the same as {@code tag}
     * @param failureEventTag  to be broadcast when failed/invalid response is received, better if the same as {@code tag}
     */
    AbstractNetworkCall(@NonNull String tag, @NonNull String successEventTag, @NonNull String failureEventTag) {
        this.tag = tag;
        this.successEventTag = successEventTag;
        this.failureEventTag = failureEventTag;
    }

    @Override
    public boolean equals(Object o) {
        // Two calls are equal when their tags match, whatever their requests. Two calls of the
        // same subclass are therefore equal, and a set keeps only one of them.
        if(this == o) return true;
        if(!(o instanceof AbstractNetworkCall)) return false;
        AbstractNetworkCall<?, ?, ?, ?, ?, ?> that = (AbstractNetworkCall<?, ?, ?, ?, ?, ?>) o;
        return Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag);
    }

    @Override
    @NonNull public String toString() {
        // The descriptions in the subclasses read fields of the request, so this expects the
        // request to be set.
        return new StringBuilder(tag)
                .append('{').append(callDescription()).append('}')
                .toString();
    }

    /**
     * Returns this {@link AbstractNetworkCall} textual description.
     * @return the description
     */
    @NonNull protected abstract String callDescription();
    /**
     * Returns the defined resource ID for the generic error message when the operation fails without a precise motivation.
     * @return the resource ID
     */
    @StringRes protected int genericErrorMessageId() {
        return R.string.error_networkcall_failed;
    }
    /**
     * Returns a new {@link retrofit2.Call} to execute synchronously.
     * @return the {@link retrofit2.Call} to execute to retrieve a response
     */
    @NonNull protected abstract Call<SuccessResponseBody> retrofitCall();
    /**
     * Parses the provided {@code response} to extract the {@link SuccessResponseBody} implemented with Gson and JSON.
     * By the default implementation it just returns {@code response.body()} is called directly,
     * otherwise a specific implementation is required.
     * @param response  the {@link Response} to be parsed
     * @return the {@link SuccessResponseBody}
     * @throws IOException
     */
    @NonNull
    @SuppressWarnings("RedundantThrows")
    protected SuccessResponseBody parseSuccessResponseBody(@NonNull Response<SuccessResponseBody> response) throws IOException {
        return response.body();
    }
    /**
     * Parses the provided {@code response} to extract the {@link FailureResponseBody} implemented with Gson and JSON.
     * The implementation should define the way it can be extracted from the non-successful response body.
     * <p>If the failure response body does not exist, it must be replaced by an empty and valid object.
     * <p>Such empty object will be exploited by the caller
     * to manufacture the required + non-empty {@link NetworkCallResponse} and sent it to event listeners.
     * @param response  the {@link Response} to be parsed
     * @return the {@link FailureResponseBody}
     * @throws IOException
     */
    @NonNull protected abstract FailureResponseBody parseFailureResponseBody(@NonNull Response<SuccessResponseBody> response) throws IOException;
    /**
     * Called only for 2xx responses, after parseSuccessResponseBody has run.
     */
    @NonNull protected abstract CallResponse evaluateResponseOnSuccess(int responseCode, @NonNull SuccessResponseBody body);
    /**
     * Called for non-2xx responses with the parsed failure body and a message that is never null.
     */
    @NonNull protected abstract CallResponse evaluateResponseOnFailure(int responseCode, @NonNull FailureResponseBody body, @NonNull String failMessage);
    /**
     * Builds the response for every exception path in call(), so it must not throw itself.
     */
    @NonNull protected abstract CallResponse evaluateResponseOnException(@NonNull Exception ex, @NonNull String defaultMessage);
    /**
     * Executes the remote call according to defined operations and callbacks,
     * publishes the resulting response event and returns the response.
     */
    @NonNull @WorkerThread
    @Override
    public CallResponse call() throws Exception {
        Call<SuccessResponseBody> retrofitCall;
        @StringRes int messageId;

        // Each return path below decrements exactly once, which keeps the Espresso counter
        // balanced for the whole call.
        EspressoIdlingResource.INSTANCE.increment(idlingResource);
        try{
            // The worker thread keeps this name after the call returns.
            Thread.currentThread().setName(tag);
            // This is caught by the general catch below, so a missing request produces an
            // exception response and event instead of propagating.
            if(request == null) throw new IllegalStateException("Request must be set before executing the network call!");
            // ok, we can request
            retrofitCall = retrofitCall();
            // Links the HTTP request built by Retrofit to this call's request before it is
            // executed.
            NetworkManager.setNetworkCallRequestFor(retrofitCall.request(), request);
            Response<SuccessResponseBody> networkResponse;
            try{
                networkResponse = retrofitCall.execute();
            } catch (IOException | RuntimeException e) {
                // Transport and runtime errors from execute() are logged but not recorded to
                // Crashlytics, unlike the outer catches.
                Log.e(tag, "Error while " + callDescription() + ": " + e.getLocalizedMessage(), e);
                messageId = genericErrorMessageId();
                this.response = evaluateResponseOnException(e, LegalMail.context.getResources().getString(messageId));
                publishResponseEvent();
                EspressoIdlingResource.INSTANCE.decrement(idlingResource);
                return this.response;
            }
            int responseCode = networkResponse.code();
            // Retrofit's isSuccessful() means a status code from 200 to 299.
            if(networkResponse.isSuccessful()) {
                Log.d(tag, "Successful code " + responseCode + " while " + callDescription());
                // The default parser returns body() unchanged, which can be null for an empty
                // body. CreateDraftNetworkCall checks for this.
                this.response = evaluateResponseOnSuccess(responseCode, parseSuccessResponseBody(networkResponse));
            } else { // if the response body is null, the following should still work as required
                Log.e(tag, "Failure code " + responseCode + " while " + callDescription() + ": " + networkResponse.errorBody());
                // The parser must return a non-null, possibly empty body so that the message
                // lookup below works.
                FailureResponseBody failureBody = parseFailureResponseBody(networkResponse);
                this.response = evaluateResponseOnFailure(responseCode, failureBody,
                        getLocalizedFailureMessage(failureBody));
            }
            publishResponseEvent();
            EspressoIdlingResource.INSTANCE.decrement(idlingResource);
            return this.response;
        } catch (NetworkCallException nce) {
            FirebaseCrashlytics.getInstance().recordException(nce);
            Log.e(tag, "Error while " + callDescription() + ": " + nce.getLocalizedMessage(), nce);
            messageId = genericErrorMessageId();
            this.response = evaluateResponseOnException(nce, LegalMail.context.getResources().getString(messageId));
            publishResponseEvent();
            EspressoIdlingResource.INSTANCE.decrement(idlingResource);
            return this.response;
        } catch(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(tag, "Error while " + callDescription() + ": " + e.getLocalizedMessage(), e);
            messageId = genericErrorMessageId();
            this.response = evaluateResponseOnException(e, LegalMail.context.getResources().getString(messageId));
            publishResponseEvent();
            EspressoIdlingResource.INSTANCE.decrement(idlingResource);
            return this.response;
        }
    }

    /**
     * Executes any required {@code FailureResponseBody} postprocessing in order to generate a localized
     * {@link String} to be used when sending UI feedback to the user
     * @param failureResponseBody  the parsed failure body
     * @return the localized failure message, or a generic one if not available
     */
    @NonNull
    protected String getLocalizedFailureMessage(@NonNull FailureResponseBody failureResponseBody) {
        Resources res = LegalMail.context.getResources();
        try {
            // The body's message lookup may throw when its string resource is missing. The
            // fallbacks are this call's generic message, then a fixed literal.
            return failureResponseBody.getLocalizedFailureMessage();
        } catch (Resources.NotFoundException nfe) {
            try {
                return res.getString(genericErrorMessageId());
            } catch (Resources.NotFoundException nfe1) {
                return "Generic error";
            }
        }
    }

    /**
     * This is an inner class, so each event keeps a reference to its call and shares the call's
     * type parameters.
     */
    public class NetworkResponseEvent extends Event<CallResponse> {

        @NonNull public final CallRequest networkRequest;
        @Nullable
        /** The response received from the network call. To retrieve really related information, check its successful nature and the type of it.*/
        public final CallResponse networkResponse;

        /**
         * Instantiates a new {@link NetworkResponseEvent} with given parameters.
         * @param tag  the string literal identifying this event uniquely
         * @param networkRequest  the {@link NetworkManager}'s call that issued the event
         * @param networkResponse  the {@link NetworkManager}'s call response, usually {@link NetworkCallResponse} subclass
         */
        public NetworkResponseEvent(@NonNull String tag, @NonNull CallRequest networkRequest, @Nullable CallResponse networkResponse) {
            super(tag, networkResponse);
            this.networkRequest = networkRequest;
            this.networkResponse = networkResponse;
        }

        /**
         * Utility method to extract {@link #networkResponse}'s successful or failed status
         * @return true if {@link #networkResponse} exists and is successful, false otherwise
         */
        public boolean isSuccessful() {
            return networkResponse != null && networkResponse.isSuccessful();
        }
    }

    /**
     * Synchronously publishes an {@link Event} through {@link EventDispatcher} singleton
     * @see EventDispatcher
     */
    private void publishResponseEvent() {
        NetworkResponseEvent event;
        // A null response is published under the success tag. Listeners should check
        // isSuccessful(), which returns false in that case.
        if (this.response == null) {
            Log.w(tag, "Publishing a null response event...");
            event = new NetworkResponseEvent(successEventTag, request, this.response);
        } else {
            event = response.isSuccessful() ?
                    new NetworkResponseEvent(successEventTag, request, this.response) :
                    new NetworkResponseEvent(failureEventTag, request, this.response);
        }
        EventDispatcher.getInstance().publish(event);
    }

    protected IdlingResource idlingResource;

    {
        // An instance initializer runs for every subclass constructor, so call() always has a
        // resource to count.
        idlingResource = EspressoIdlingResource.INSTANCE.getEspressoIdlingResource();
    }

}
