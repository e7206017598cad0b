/*
 * Creates a draft on the server for a draft that already exists locally, then records the server's
 * ids on it. A factory builds the request, whose JSON body holds only the body type. The inherited
 * call() runs retrofitCall() and passes the outcome to one of the three evaluate methods, then
 * publishes the resulting Response under the success or failure tag. On success, a single Realm
 * transaction updates the local draft and inserts a matching draft mail. Any exception thrown
 * while evaluating is caught by call() and turned into an exception response.
 */
package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * The purpose of this class is creating a draft in the remote server using the request parameters.
 */
public class CreateDraftNetworkCall extends SimpleNetworkCall<JsonObject, CreateDraftNetworkCall.Request, JsonObject, CreateDraftNetworkCall.Response, Draft> {

	/**
	 * Used as the worker thread name and log tag, and as the prefix of the event tags, giving
	 * "CreateDraftNetCallSuccess" and "CreateDraftNetCallFailure".
	 */
	public static final String TAG = "CreateDraftNetCall";
	public static final String SUCCESS_EVENT_TAG = TAG + SUCCESS_EVENT_TAG_SUFFIX;
	public static final String FAILURE_EVENT_TAG = TAG + FAILURE_EVENT_TAG_SUFFIX;

	/**
	 * Private so that instances only come from the factories, which always set request; call()
	 * throws IllegalStateException when request is null.
	 */
	private CreateDraftNetworkCall() {
		super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
	}

	@NonNull
	@Override
	protected String callDescription() {
		return new StringBuilder("creating draft of kind '")
				.append(request.bodyType)
				.append("' for draft '")
				.append(request.draftPrimaryKey)
				.append("' with mailboxId '")
				.append(request.mailboxId)
				.append("'")
				.toString();

	}

	/**
	 * Call to the service that creates a new draft on the server-side, for the mailbox id contained into the request property.
	 *
	 * @return A fresh instance of a draft call object.
	 */
	@NonNull
	@Override
	protected Call<JsonObject> retrofitCall() {
		return NetworkManager.getInstance().service.createDraft(request.mailboxId, request.requestBody);
	}

	@NonNull
	@Override
	protected CreateDraftNetworkCall.Response evaluateResponseOnSuccess(int responseCode, @Nullable JsonObject body) {
		if (body != null) {

			// Both ids come from the "messageIdentifier" object; if it or either field is missing,
			// the resulting runtime exception reaches call() and becomes an exception response.
			String draftMsgId = body.get("messageIdentifier").getAsJsonObject().get("msgId").getAsString();
			String draftVirtualId = body.get("messageIdentifier").getAsJsonObject().get("virtualId").getAsString();

			// Carries the result out of the anonymous transaction, since a local variable assigned
			// inside it cannot be read afterwards; copyFromRealm detaches the draft so it stays
			// usable after the realm is closed.
			final List<Draft> createdDrafts = new ArrayList<>();
			try (Realm realm = Realm.getDefaultInstance()) {
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(@NonNull Realm realm) {
						Draft draft = DataManager.getInstance().fetchManagedDraft(realm, request.draftPrimaryKey);
						// The draft may be deleted locally while the request is in flight; in that
						// case nothing is written and the list stays empty.
						if (draft != null) {
							draft.setVirtualId(draftVirtualId);

							//automatically add this new draft mail to the mailbox
							Mail draftMail = DataManager.getInstance().createDraftMail(realm, draft.getMailboxId(), draft.getFolderId(), draftMsgId, draft);
							// Links the new mail back to its local draft record.
							draftMail.setDraftPrimaryKey(draft.getPrimaryKey());
							realm.insertOrUpdate(draftMail);

							draft.setMailId(draftMsgId);
							realm.insertOrUpdate(draft);
							createdDrafts.add(realm.copyFromRealm(draft));
						} else {
							Log.w(TAG, "It seems draft has been deleted while " + callDescription() + "!");
						}
					}
				});
			}
			// An empty list means the draft was not found, so the call is reported as an error
			// instead of a success.
			if (!createdDrafts.isEmpty()) {
				return new Response(responseCode, body, createdDrafts.get(0));
			}
			// Lets the checked NetworkCallException escape a method that does not declare it;
			// call() catches it, records it in Crashlytics and builds an exception response with
			// the generic message.
			throw sneakyThrow(new NetworkCallException("Error updating local draft while " + callDescription()));
		} else {
			throw sneakyThrow(new NetworkCallException("Null response body while " + callDescription()));
		}
	}

	@NonNull
	@Override
	protected CreateDraftNetworkCall.Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody body, @NonNull String failMessage) {
		return new CreateDraftNetworkCall.Response(responseCode, body, failMessage);
	}

	@NonNull
	@Override
	protected CreateDraftNetworkCall.Response evaluateResponseOnException(@NonNull Exception exception, @NonNull String failMessage) {
		return new CreateDraftNetworkCall.Response(exception, failMessage);
	}

	@NonNull
	public static CreateDraftNetworkCall newCreateDraftNetworkCall(@NonNull String userId, @NonNull String draftPrimaryKey, @NonNull String bodyType) {
		return newCreateDraftNetworkCall(CreateDraftNetworkCall.Request.newRequest(userId, draftPrimaryKey, bodyType));
	}

	@NonNull
	public static CreateDraftNetworkCall newCreateDraftNetworkCall(@NonNull CreateDraftNetworkCall.Request request) {
		CreateDraftNetworkCall call = new CreateDraftNetworkCall();
		call.request = request;
		return call;
	}

	/** {@inheritDoc} */
	@Override
	protected int genericErrorMessageId() {
		// Message shown for exception responses, and the fallback when a failure body has no
		// localized message.
		return R.string.error_create_draft_failed;
	}

	/**
	 * Rethrows the given throwable without requiring it to be declared,
	 * so that the caller can handle it as a failed network call.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked throwable passes unchecked; the RuntimeException
		// return type lets callers write "throw sneakyThrow(...)", which shows the compiler the
		// path ends there.
		throw (T) thrown;
	}


	public static class Request extends SimpleNetworkCall.Request<JsonObject> {

		/** The primary key for the database representing the draft that will be created on the server-side. */
		@NonNull
		public final String draftPrimaryKey;

		/** The mail body type */
		@NonNull
		public final String bodyType;

		private Request(JsonObject requestBody, @NonNull String userId, @NonNull String draftPrimaryKey, @NonNull String bodyType) {
			// The user id is passed as the parent request's second argument.
			super(requestBody, userId);
			this.draftPrimaryKey = draftPrimaryKey;
			this.bodyType = bodyType;
		}

		@NonNull
		public static CreateDraftNetworkCall.Request newRequest(@NonNull String userId, @NonNull String draftPrimaryKey, @NonNull String bodyType) {
			final JsonObject body = new JsonObject();
			// The body carries only the body type; the draft key stays local and is used to find
			// the draft once the server replies.
			body.addProperty("bodyType", bodyType);
			return new CreateDraftNetworkCall.Request(body, userId, draftPrimaryKey, bodyType);
		}
	}

	public static class Response extends SimpleNetworkCall.Response<JsonObject, Draft> {

		public Response(int responseCode, @NonNull JsonObject responseBody, Draft managedObject) {
			super(responseCode, responseBody, managedObject);
		}

		public Response(int responseCode, @NonNull ErrorResponseBody errorBody, @NonNull String failMessage) {
			super(responseCode, errorBody, failMessage);
		}

		public Response(@NonNull Exception exception, @NonNull String failMessage) {
			super(exception, failMessage);
		}
	}
}
