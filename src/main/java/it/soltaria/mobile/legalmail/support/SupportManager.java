/*
 * Drives in-app live chat through the Jalverex SDK. start and stop bracket the SDK session and its
 * event callbacks. setupSupportData turns network responses into data collection forms handed to
 * the SDK, and startLiveChat opens or resumes a chat using them. Per-mailbox maps, filled by the
 * post-login setup and by chat creation, decide whether support is enabled and which collection
 * and contact id belong to a mailbox. Each show or hide of the side tab is paired with unblocking
 * or blocking the side button. Outcomes reach the UI only as Response codes passed to the
 * delegate, so nothing is reported until setDelegate has been called.
 */
package it.soltaria.mobile.legalmail.support;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexActivity;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.internal.permissions.JalverexPermissionActivity;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.jalverex.sdk.model.datacollection.JalverexDataCollectionForm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.network.AuthNetworkCall;
import it.soltaria.mobile.legalmail.network.MailboxInfoNetworkCall;
import it.soltaria.mobile.legalmail.network.SessionNetworkCall;
import it.soltaria.mobile.legalmail.network.SimpleNetworkCall;
import it.soltaria.mobile.legalmail.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton wrapping the Jalverex SDK. It keeps per-mailbox state (chat availability, first-update
 * flag, stored data collection, active contact id) keyed by mailbox id, and reports outcomes
 * through the delegate.
 */
public class SupportManager {
    /**
     * Restricts setupSupportData's state argument to PRE_LOGIN or POST_LOGIN; with SOURCE
     * retention only lint checks it, and nothing of it exists at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PRE_LOGIN, POST_LOGIN})
    @interface SupportManagerState{}
    public static final int PRE_LOGIN = 200;
    public static final int POST_LOGIN = 201;

    /**
     * Keys of the responses map passed to setupSupportData. Each key must be paired with its
     * matching response type, or the setup path for that scenario silently does nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({AUTH_NET_CALL, SESSION_NET_CALL, MAILBOX_NET_CALL})
    @interface Support{}
    public static final int AUTH_NET_CALL = 300;
    public static final int SESSION_NET_CALL = 301;
    public static final int MAILBOX_NET_CALL = 303;

    /**
     * Codes delivered to the delegate: SHOW_SURVEY carries a contact id, PRIVACY_CHAT carries a
     * mailbox id, and the others carry neither.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CONTACT_SUCCESS, CONTACT_FAILURE, UNAVAILABLE_AGENTS, UNAVAILABLE_CONNECTION, PRIVACY_CHAT,
            SHOW_SURVEY})
    public @interface Response{}
    public static final int CONTACT_FAILURE = 100;
    public static final int CONTACT_SUCCESS = 101;
    public static final int UNAVAILABLE_AGENTS = 102;
    public static final int UNAVAILABLE_CONNECTION = 103;
    public static final int PRIVACY_CHAT = 104;
    public static final int SHOW_SURVEY = 105;

    public static final String TAG = "SupportManager";

    /**
     * Created lazily under the class lock by getInstance; because the constructor registers SDK
     * callbacks, the first getInstance call already installs them.
     */
    private static SupportManager ourInstance;
    public static synchronized SupportManager getInstance() {
        if(ourInstance == null) {
            ourInstance = new SupportManager();
        }
        return ourInstance;
    }

    private SupportManagerDelegate mDelegate;
    /**
     * Updated by the onNewAgentData callback and checked by startLiveChat. It starts true, so a
     * chat can be attempted before the SDK has reported any agent data.
     */
    private boolean isAgentAvailable = true;

    /**
     * Maps a mailbox id to the contact id of the chat created for it; stopLiveChat uses it to
     * terminate only that mailbox's chat.
     */
    private HashMap<String, String> activeChat = new HashMap<>();
    /**
     * Maps a mailbox id to whether support is enabled. Only the post-login setup writes it, and
     * isEnableSupport treats a missing or null entry as false.
     */
    private HashMap<String, Boolean> availabilityChat = new HashMap<>();
    /**
     * Maps a mailbox id to the collection built after login when support is enabled; startLiveChat
     * prefers it over the SDK's current collection.
     */
    private HashMap<String, JalverexDataCollection> dataCollectionChat = new HashMap<>();
    /**
     * Set to false for a mailbox once the post-login setup has parsed its responses; isFirstUpdate
     * reports true until then.
     */
    private HashMap<String, Boolean> firstUpdateDataCollectionChat = new HashMap<>();

    private static final String JALVEREX_ACC_ID = "YOUR_JALVEREX_ACCOUNT_ID";
    private static final String JALVEREX_SERV_ID = "YOUR_JALVEREX_SERVICE_ID";

    /**
     * Callbacks are registered here, and start() registers them again after stop() has removed
     * them.
     */
    private SupportManager() {
        addObserver();
    }

    /**
     * True when the activity is one of the SDK's chat or permission screens rather than an app
     * screen.
     */
    public static boolean isSupportActivity(Activity activity) {
        return activity instanceof JalverexActivity
                || activity instanceof JalverexPermissionActivity
                || activity instanceof JalverexPermissionChecker;
    }

    /**
     * Theme, localization and the blocked side button are configured before Jalverex.start. The
     * side tab stays hidden until showSupport or showChatIfActive unblocks it. A failed start is
     * only logged.
     */
    public void start(@NonNull Activity activity) {
        addObserver();
        JalverexTheme theme = new JalverexTheme();
        theme.sideButtonPosition = 3;
        Jalverex.setTheme(theme);
        // Italian localization whose sidetab_text key is replaced with the app's live chat menu
        // label, so the tab reads the same as that menu entry.
        JalverexLocalization localization = new JalverexLocalization("it");
        String sidebarTappedText = activity.getString(R.string.menu_item_live_chat);
        localization.setTranslatedString("sidetab_text", sidebarTappedText);
        Jalverex.addLocalization(localization);
        Jalverex.setBlockSideButton(true);
        Jalverex.disableLocationFeature();

        if (Jalverex.start(activity, JALVEREX_ACC_ID, JALVEREX_SERV_ID)) {
            Log.d(TAG, "Jalverex SDK started correctly");
        } else {
            Log.w(TAG, "Jalverex SDK not started correctly");
        }
    }

    /**
     * Callbacks are cleared before the SDK stops, so later SDK events no longer reach this manager
     * or the delegate. The per-mailbox maps are left untouched across a stop and start.
     */
    public void stop() {
        removeObserver();

        if (Jalverex.stop()) {
            Log.d(TAG, "Jalverex SDK stopped correctly");
        } else {
            Log.w(TAG, "Jalverex SDK not stopped correctly");
        }
    }

    /**
     * False for unknown mailboxes and for a null stored value. It is true only after
     * setupSupportPostLogin has found the NUOVO_NEGOZIO status for this mailbox.
     */
    public boolean isEnableSupport(String mailboxId) {
        if(availabilityChat.containsKey(mailboxId)) {
            Boolean result = availabilityChat.get(mailboxId);
            return result == null ? false : result;
        }
        return false;
    }

    /**
     * Uses the opposite default to isEnableSupport: unknown mailboxes count as a first update. The
     * flag turns false once post-login responses are processed, whether or not support was
     * enabled.
     */
    public boolean isFirstUpdate(String mailboxId) {
        if(firstUpdateDataCollectionChat.containsKey(mailboxId)) {
            Boolean result = firstUpdateDataCollectionChat.get(mailboxId);
            return result == null ? true : result;
        }
        return true;
    }

    /**
     * Holds a single delegate, so a new one replaces the previous one; null makes every
     * forwardMessage call a no-op.
     */
    public void setDelegate(SupportManagerDelegate mDelegate) {
        this.mDelegate = mDelegate;
    }

    /**
     * Dispatches on state: POST_LOGIN runs the post-login path, and any other value, including
     * PRE_LOGIN, runs the pre-login path. responses must hold the calls that path expects under
     * their keys.
     */
    public <T extends SimpleNetworkCall.Response> void setupSupportData(@NonNull Context context, @SupportManagerState int state,
                                                                        @NonNull Map<Integer, T> responses, @Nullable String mailboxId) {
        if(POST_LOGIN == state) {
            setupSupportPostLogin(context, responses, mailboxId);
        } else {
            setupSupportPreLogin(context, responses, mailboxId);
        }
    }

    /**
     * Needs an AuthNetworkCall.Response under AUTH_NET_CALL, otherwise nothing is set. The
     * collection (privacy form, then mailbox form) is not stored per mailbox, so startLiveChat
     * reaches it only through its fallback to the SDK's current collection.
     */
    private <T extends SimpleNetworkCall.Response> void setupSupportPreLogin(@NonNull Context context, @NonNull Map<Integer, T> responses, String mailboxId) {
        Log.d(TAG, "Setup data collection on pre login scenario");

        if(responses.get(AUTH_NET_CALL) instanceof AuthNetworkCall.Response) {
            AuthNetworkCall.Response authResponse = (AuthNetworkCall.Response) responses.get(AUTH_NET_CALL);
            if(authResponse != null) {
                List<Converter> data = new ArrayList<>();
                Converter mailboxData = new MailboxData("mailbox_data_prelogin", context).dataPreLogin(authResponse.responseCode,
                        authResponse.localizedFailureMessage, mailboxId);
                data.add(new PrivacyData(context).getData());
                data.add(mailboxData);

                setJalverexDataCollection(data, false, mailboxId);
            }
        }
    }

    /**
     * Forms are added in list order, and both callers put the privacy form first. With
     * persistForChat the collection is also stored under mailboxId for startLiveChat; in either
     * case it is passed to Jalverex.setDataCollection.
     */
    private <S extends Converter> void setJalverexDataCollection(@NonNull List<S> data, boolean persistForChat, String mailboxId) {
        JalverexDataCollection collection = new JalverexDataCollection();
        for(S converter : data) {
            collection.addForm(converter.toJalverexDataCollectionForm());
        }

        if(persistForChat) {
            dataCollectionChat.put(mailboxId, collection);
        }
        Jalverex.setDataCollection(collection);
    }

    /**
     * Requires both the mailbox-info and session responses with success bodies; if either is
     * missing, nothing changes, not even the first-update flag. Example: status.gestione
     * "NUOVO_NEGOZIO" stores true and sets privacy, customer and mailbox forms, while any other
     * value stores false and leaves the SDK collection unchanged.
     */
    private <T extends SimpleNetworkCall.Response> void setupSupportPostLogin(@NonNull Context context, @NonNull Map<Integer, T> responses, String mailboxId) {
        Log.d(TAG, "Setup data collection on post login scenario");

        if(responses.get(MAILBOX_NET_CALL) instanceof MailboxInfoNetworkCall.Response && responses.get(SESSION_NET_CALL) instanceof SessionNetworkCall.Response) {
            List<Converter> data = new ArrayList<>();

            MailboxInfoNetworkCall.Response mailboxResponse = (MailboxInfoNetworkCall.Response) responses.get(MAILBOX_NET_CALL);
            SessionNetworkCall.Response sessionResponse = (SessionNetworkCall.Response) responses.get(SESSION_NET_CALL);


            if(mailboxResponse != null && mailboxResponse.successResponseBody != null &&
                    sessionResponse != null && sessionResponse.successResponseBody != null) {
                boolean enabled = getManagedPropertyValue(mailboxResponse.successResponseBody);
                availabilityChat.put(mailboxId, enabled);
                firstUpdateDataCollectionChat.put(mailboxId, false);

                if(enabled) {
                    Converter mailboxData = new MailboxData("mailbox_data_postlogin", context).dataPostLogin(sessionResponse.successResponseBody,
                            mailboxResponse.successResponseBody);
                    Converter customerData = new CustomerData(context).dataPostLogin(sessionResponse.successResponseBody,
                            mailboxResponse.successResponseBody);

                    data.add(new PrivacyData(context).getData());
                    data.add(customerData);
                    data.add(mailboxData);

                    setJalverexDataCollection(data, true, mailboxId);
                }
            }
        }
    }

    // Support is available only for mailboxes whose status "gestione" is "NUOVO_NEGOZIO"
    private boolean getManagedPropertyValue(@NonNull JsonObject responseBody) {
        // A missing or JSON-null status or gestione yields false, and the comparison is
        // case-sensitive. Gson's getAsJsonObject and getAsString throw if those members hold
        // another JSON type.
        boolean result = false;

        if(responseBody.has("status") && !responseBody.get("status").isJsonNull()) {
            JsonObject statusObject = responseBody.getAsJsonObject("status");
            if(statusObject.has("gestione") && !statusObject.get("gestione").isJsonNull()) {
                String gestione = statusObject.get("gestione").getAsString();
                result = gestione.equals("NUOVO_NEGOZIO");
            }
        }

        return result;
    }

    /**
     * Both branches check the tab's current visibility first, so repeated calls neither re-show
     * nor re-hide it. Showing unblocks the button before the tab appears; hiding blocks it after
     * the tab is gone.
     */
    private void showSupport(boolean show) {
        if(show) {
            if (!Jalverex.manager().isShowingSideTab()) {
                Jalverex.setBlockSideButton(false);
                Jalverex.showSideTab();
            }
        } else {
            if(Jalverex.manager().isShowingSideTab()) {
                Jalverex.hideSideTab();
                Jalverex.setBlockSideButton(true);
            }
        }
    }

    /**
     * Shows the tab only for an existing contact that is not terminated. It never hides the tab;
     * hiding happens in hideTabIfKeyboard and in the close and terminate callbacks.
     */
    public void showChatIfActive() {
        Log.d(TAG, "Check if contact session is open and show side tab");

        if(Jalverex.manager().contact() != null && !Jalverex.manager().contact().isTerminated) {
            if(!Jalverex.manager().isShowingSideTab()) {
                Jalverex.setBlockSideButton(false);
                Jalverex.showSideTab();
            }
        }
    }

    /**
     * While the keyboard is up, the tab is hidden unconditionally. When the keyboard goes down,
     * the tab returns through showChatIfActive, and only if a live contact exists.
     */
    public void hideTabIfKeyboard(boolean isKeyboard) {
        if(isKeyboard) {
            Jalverex.hideSideTab();
            Jalverex.setBlockSideButton(true);
        } else {
            showChatIfActive();
        }
    }

    /**
     * Checks run in order: network, privacy consent, then agent availability, and the first failed
     * check decides the single Response sent. An existing SDK contact is reopened instead of
     * creating a second chat.
     */
    public void startLiveChat(String mailboxId, boolean agreeToPrivacyPolicy) {
        Log.d(TAG, "Start live chat session");

        if(LegalMail.networkAvailable()) {
            if(agreeToPrivacyPolicy) {
                if(isAgentAvailable) {
                    if(Jalverex.manager().contact() != null) {
                        Jalverex.manager().contact().showView(true);
                        forwardMessage(CONTACT_SUCCESS);
                    } else {
                        // Example: a mailbox with a stored post-login collection uses it; a null
                        // mailboxId, or a mailbox without one, uses the collection the SDK
                        // currently holds, such as the pre-login one.
                        JalverexDataCollection collection = mailboxId != null && dataCollectionChat.get(mailboxId) != null ? dataCollectionChat.get(mailboxId) : Jalverex.getDataCollection();
                        Jalverex.createChat(collection, new Jalverex.JalverexContactCreationCallback() {
                            @Override
                            public void onCreationSuccess(JalverexContact contact) {
                                Log.d(TAG, "onCreationSuccess");
                                if(contact != null) {
                                    // The contact is connected before its view is shown, and its
                                    // id is recorded for the mailbox so stopLiveChat can match it
                                    // later.
                                    contact.connect();
                                    Log.d(TAG, "onCreationSuccess with contactId " + contact.contactID);
                                    if(mailboxId != null)
                                        activeChat.put(mailboxId, contact.contactID);

                                    contact.showView(true);
                                    showSupport(true);
                                    forwardMessage(CONTACT_SUCCESS);
                                } else {
                                    forwardMessage(CONTACT_FAILURE);
                                }
                            }

                            @Override
                            public void onCreationFailure() {
                                Log.d(TAG, "onCreationFailure");
                                forwardMessage(CONTACT_FAILURE);
                            }
                        });
                    }
                } else {
                    forwardMessage(UNAVAILABLE_AGENTS);
                }
            } else {
                // Of all the codes this method sends, PRIVACY_CHAT is the only one that passes the
                // mailbox id to the delegate.
                forwardMessage(PRIVACY_CHAT, mailboxId);
            }
        } else {
            forwardMessage(UNAVAILABLE_CONNECTION);
        }
    }

    /**
     * Terminates only when the SDK's current contact is the one recorded for this mailbox. For a
     * mailbox with no recorded chat the lookup gives null, which never equals the contact id, so
     * nothing happens.
     */
    public void stopLiveChat(@NonNull String mailboxId) {
        Log.d(TAG, "Stop live chat session");

        if(Jalverex.manager().contact() != null && Jalverex.manager().contact().contactID.equals(activeChat.get(mailboxId))) {
            Jalverex.manager().contact().terminate(true);
        }
    }

    public interface OnSendSurveyListener {
        void onSurveyResult(String contactId, boolean sendIsSuccess);
    }

    /**
     * Wraps the survey in a single-form collection addressed to the survey's contact. A listener
     * receives the SDK's result; with a null listener the result is only logged.
     */
    public void sendSurvey(@NonNull Survey survey, @Nullable OnSendSurveyListener listener) {
        ArrayList<JalverexDataCollectionForm> data = new ArrayList<>();
        data.add(new SurveyData(survey).toJalverexDataCollectionForm());

        Jalverex.storeSurvey(survey.getContact(), new JalverexDataCollection(data), new Jalverex.JalverexSurveyCallback() {
            @Override
            public void onSurveyResult(String contactId, boolean sendIsSuccess) {
                Log.d(TAG, "onSurveyResult contactId: " + contactId + " and sendIsSuccess " + sendIsSuccess);
                if(listener != null) {
                    listener.onSurveyResult(contactId, sendIsSuccess);
                }
            }
        });
    }

    /**
     * onNewAgentData keeps isAgentAvailable current. Of the contact events, only the
     * user-terminated, peer-closed and terminate callbacks act, and each of them hides the tab and
     * blocks its button.
     */
    private void addObserver() {
        Jalverex.manager().setCallbacks(new Jalverex.JalverexCallbacks() {
            @Override
            public void onNewAgentData(boolean available, int status, JSONObject notes) {
                isAgentAvailable = available;
            }
        });

        Jalverex.manager().setContactEventCallbacks(new JalverexContact.JalverexContactEventCallbacks() {
            @Override
            public void onAgentPresence(JalverexPresence presence) {
                Log.d(TAG, "onAgentPresence");
            }
            @Override
            public void onMessageReceived(JalverexMessage message) {
                Log.d(TAG, "onMessageReceived");
            }
            @Override
            public void onMessageSent(JalverexMessage message) {
                Log.d(TAG, "onMessageSent");
            }
            @Override
            public void onCustomActionSent(JalverexCustomAction customAction) {
                Log.d(TAG, "onCustomActionSent");
            }
            @Override
            public void onAgentTyping(boolean isTyping) {
                Log.d(TAG, "onAgentTyping");
            }

            @Override
            public void onUserDidTerminatedChatView(String contactId) {
                Log.d(TAG, "onUserDidTerminatedChatView");
                Jalverex.hideSideTab();
                Jalverex.setBlockSideButton(true);
            }

            @Override
            public void onCloseFromOtherPeer(String contactId) {
                Log.d(TAG, "onCloseFromOtherPeer");
                Jalverex.hideSideTab();
                Jalverex.setBlockSideButton(true);
            }

            @Override
            public void onTerminate(String contactId) {
                // A null contact id is ignored, leaving the tab as it is. Otherwise the delegate
                // is asked to show the survey for that contact before the tab is hidden.
                if(contactId == null)
                    return;

                Log.d(TAG, "onTerminate with contactId " + contactId);
                forwardMessage(SHOW_SURVEY, contactId, "");
                Jalverex.hideSideTab();
                Jalverex.setBlockSideButton(true);
            }
        });
    }

    /**
     * With both callback sets cleared, agent availability stops updating and isAgentAvailable
     * keeps its last value until start registers the callbacks again.
     */
    private void removeObserver() {
        Jalverex.manager().setCallbacks(null);
        Jalverex.manager().setContactEventCallbacks(null);
    }

    /**
     * Passes an empty contact id.
     */
    private void forwardMessage(@Response int response, String mailboxId) {
        forwardMessage(response, "", mailboxId);
    }

    /**
     * Passes an empty contact id and a null mailbox id.
     */
    private void forwardMessage(@Response int response) {
        forwardMessage(response, "", null);
    }

    /**
     * Every Response path ends here; with no delegate set, the message is dropped rather than
     * queued.
     */
    private void forwardMessage(@Response int response, String contactId, String mailboxId) {
        if(mDelegate != null) {
            mDelegate.showMessage(response, contactId, mailboxId);
        }
    }
}
