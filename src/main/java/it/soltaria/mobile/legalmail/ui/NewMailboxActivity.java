/*
 * Runs the sign-in screen for adding a mailbox. It checks the typed user id and password on every
 * edit, then on Next sends an authentication request and follows a chain of asynchronous events. A
 * successful auth triggers a mailbox info request, and that request's success triggers a folder
 * list request. When the folder list completes, whether it succeeds or fails, the mail list opens
 * and this screen closes. The waitingFor field ties each reply to the current attempt: handlers
 * ignore replies whose request id differs from it, and it is saved across recreation. Failures
 * re-enable the form and show their message on the user id field, while an incoming intent may
 * carry a deletion reason that changes the toolbar text.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.material.textfield.TextInputLayout;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.AuthNetworkCall;
import it.soltaria.mobile.legalmail.network.FolderListNetworkCall;
import it.soltaria.mobile.legalmail.network.MailboxInfoNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.PushNotificationUtils;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * As a TextWatcher registered on both fields, the activity re-runs checkFields on every edit of
 * either field to keep the Next button's state current.
 */
public class NewMailboxActivity extends BaseActivity implements TextWatcher {

    public final static String TAG = NewMailboxActivity.class.getSimpleName();

    public static final String EXTRA_ACCOUNT_NAME = "accountName";

    public static final String EXTRA_ACCOUNT_TYPE = "accountType";

    public static final String EXTRA_ADD_ACCOUNT = "addAccount";

    public static final String EXTRA_AUTHTOKEN_TYPE = "authTokenType";

    public static final String EXTRA_ERROR_REASON = "errorReason";

    public static final String ACTION_CREATE_ACCOUNT = "it.soltaria.mobile.legalmail.CREATE_ACCOUNT";

    /**
     * Allows letters, digits, dot, underscore, hyphen and dollar. Because of the `*`, the empty
     * string also matches, so emptiness has to be caught separately by isValidUsername.
     */
    private static final String USER_ID_REGEX = "^[a-zA-Z0-9._\\-$]*$";

    private static final String USER_MAIL_REGEX = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}";

    private TextInputLayout userIdTextInputLayout;

    private TextInputLayout passwordTextInputLayout;

    private AppCompatEditText userIdEditText;

    private AppCompatEditText passwordEditText;

    private ProgressBar loadingBar;

    private Button nextButton;

    private Button helpButton;

    private Button liveChatButton;

    private Account currentAccount;

    /**
     * Id of the request this screen is awaiting. It holds the typed user id until auth succeeds
     * and the account name after that. Replies for any other id are ignored.
     */
    private String waitingFor;

    /**
     * Reason passed in EXTRA_ERROR_REASON. It only selects the toolbar message.
     */
    private AccountUtils.DeleteAccountReason reason;

    public NewMailboxActivity() {
        super(TAG);
    }

    @Override
    protected void setup(@NonNull Bundle features, @NonNull Set<String> events) {
        features.putBoolean("feature_toolbar", true);
        features.putBoolean("feature_drawer", false);
        features.putBoolean("feature_drawerToggle", false);
        features.putBoolean("feature_fab", false);

        // These names must match the case labels in processEvent. The same list is unsubscribed
        // just before the activity finishes.
        events.addAll(Arrays.asList("AuthNetCallSuccess", "AuthNetCallFailure",
                "MailboxInfoNetCallSuccess", "MailboxInfoNetCallFailure",
                "FolderListNetCallSuccess", "FolderListNetCallFailure"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        if (savedInstanceState != null) {
            // Restoring the pending id lets replies that arrive after recreation still match a
            // handler.
            waitingFor = savedInstanceState.getString("WAITING_FOR");
        }

        userIdTextInputLayout = findViewById(R.id.nmUserIdTextInpuLayout);
        userIdEditText = findViewById(R.id.nmUserIdEditText);
        userIdEditText.addTextChangedListener(this);
        // The focus listener is on the layout, not the EditText. Gaining focus clears any error
        // shown under the field.
        userIdTextInputLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NonNull View v, boolean hasFocus) {
                if (hasFocus) {
                    TextInputLayout inputLayout = (TextInputLayout) v;
                    inputLayout.setError(null);
                }
            }
        });

        passwordTextInputLayout = findViewById(R.id.nmPasswordTextInpuLayout);
        passwordEditText = findViewById(R.id.nmPasswordEditText);
        passwordEditText.addTextChangedListener(this);
        passwordTextInputLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(@NonNull View v, boolean hasFocus) {
                if (hasFocus) {
                    TextInputLayout inputLayout = (TextInputLayout) v;
                    inputLayout.setError(null);
                }
            }
        });

        nextButton = findViewById(R.id.nmNextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With showError true, a failed check also puts its message under the user id
                // field before the button is disabled.
                if (checkFields(true)) {
                    handleNext();
                } else {
                    setNextEnabled(false);
                }
            }
        });

        helpButton = findViewById(R.id.nmHelpButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleHelp();
            }
        });

        liveChatButton = findViewById(R.id.nmLiveChatButton);
        liveChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLiveChat();
            }
        });

        loadingBar = findViewById(R.id.nmProgressBar);
    }

    @Override
    protected int layoutResId() {
        return R.layout.a_new_mailbox;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on resume because checkFields also looks up existing accounts, and those can
        // change while the screen is paused.
        setNextEnabled(checkFields(false));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same key is written by both overloads, so either save path restores waitingFor in
        // onCreate.
        outState.putString("WAITING_FOR", waitingFor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putString("WAITING_FOR", waitingFor);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.a_newmailbox, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.soltaria_contact_site)));
                startActivity(openBrowserIntent);
                return true;
            case R.id.more_info:
                Intent openBrowserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legalmail.it/"));
                startActivity(openBrowserIntent2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void processIntent(@NonNull Intent intent) {
        Log.d(TAG, "processIntent(" + intent + ")");

        String mailboxId = intent.getStringExtra("mailboxId");

        // A null action is replaced by "no_action" because a switch on a null String throws
        // NullPointerException. Such an intent then goes to the default branch.
        switch ((intent.getAction() != null ? intent.getAction() : "no_action")) {
            case ACTION_CREATE_ACCOUNT:
                Log.d(TAG, "Handling action ACTION_CREATE_ACCOUNT");
                // currentMailboxId is inherited from BaseActivity.
                currentMailboxId = mailboxId;
                if (intent.hasExtra(EXTRA_ERROR_REASON)) {
                    reason = (AccountUtils.DeleteAccountReason) intent.getSerializableExtra(EXTRA_ERROR_REASON);
                    // Only called when the extra is present, so a plain create-account intent
                    // leaves the toolbar text unchanged.
                    setToolbarTitleTextByReason();
                }
                break;
            default:
                super.processIntent(intent);
        }
    }

    private void setToolbarTitleTextByReason() {
        //Imposto il testo da mostrare della toolbar in base ala tipologia di errore ricevuto dal server
        TextView toolbarTextView = toolbar.findViewById(R.id.toolbar_title);
        if (toolbarTextView != null) {
            // Reasons other than the four listed leave the custom title text as it is.
            switch (reason) {
                case WRONG_CREDENTIAL:
                    toolbarTextView.setText(getString(R.string.E_SESSION_WRONG_CREDENTIALS));
                    break;
                case MAILBOX_NO_PEC:
                    toolbarTextView.setText(getString(R.string.E_NO_PROFILE));
                    break;
                case PASSWORD_EXPIRED:
                    toolbarTextView.setText(getString(R.string.E_SESSION_PASSWORD_EXPIRED));
                    break;
                case ACCOUNT_LOCKED:
                    toolbarTextView.setText(getString(R.string.E_SESSION_PASSWORD_LOCKED));
                    break;
                default:
                    break;
            }
            // Hides the action bar's own title so only the custom toolbar_title view shows text.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private boolean isValidUsername() {
        // Trimming means a value of only spaces counts as empty.
        String username = userIdEditText.getText().toString().trim();
        return !TextUtils.isEmpty(username);
    }

    private boolean isValidPassword() {
        String password = passwordEditText.getText().toString().trim();
        return !TextUtils.isEmpty(password);
    }

    private void setNextEnabled(boolean enabled) {
        nextButton.setClickable(enabled);
        nextButton.setEnabled(enabled);
    }

    private void setLiveChatEnabled(boolean enabled) {
        liveChatButton.setClickable(enabled);
        liveChatButton.setEnabled(enabled);
    }

    private void setEditTextEnabled(boolean enabled) {
        userIdEditText.setClickable(enabled);
        userIdEditText.setEnabled(enabled);

        passwordEditText.setClickable(enabled);
        passwordEditText.setEnabled(enabled);
        // The show-password toggle is also locked while a login runs.
        passwordTextInputLayout.setPasswordVisibilityToggleEnabled(enabled);

        nextButton.setEnabled(enabled);
    }

    private void setLoginInProgress(boolean active) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
        // shift.
        loadingBar.setVisibility(active ? View.VISIBLE : View.INVISIBLE);

        setNextEnabled(!active);
        setEditTextEnabled(!active);
        setLiveChatEnabled(!active);
    }

    /**
     * Returns true only when no account already exists for the user id and the id has a valid
     * format. An empty field is accepted only while it lacks focus. For example, with an empty,
     * unfocused user id and an empty, focused password, the check fails on the password. An id
     * that matches an existing account login or primary address always fails, even if well formed.
     */
    private boolean checkFields(final boolean showError) {
        String userId = userIdEditText.getText().toString().trim();

        Account primaryLogin = AccountUtils.getAccount(userId);
        // The id is tried both as an account name and as a primary address, so either form of an
        // existing mailbox is rejected.
        Account secondaryLogin = AccountUtils.getAccountByPrimaryAddress(userId);

        if (primaryLogin != null || secondaryLogin != null) {
            if (showError)
                userIdTextInputLayout.setError(getString(R.string.error_newmailbox_mailbox_already_exists));
            return false;
        } else if (checkValidUserID(userId) && (isValidUsername() || !userIdEditText.isFocused())
                && (isValidPassword() || !passwordEditText.isFocused())) {
            // Both errors are cleared even when showError is false, so silent checks from the
            // TextWatcher also remove stale messages.
            userIdTextInputLayout.setError(null);
            passwordTextInputLayout.setError(null);
            return true;
        } else {
            if (showError)
                userIdTextInputLayout.setError(getString(R.string.error_newmailbox_malformed_credentials));
            return false;
        }
    }

    private boolean checkValidUserID(String userID) {
        if (!userID.matches(USER_ID_REGEX) && !userID.matches(USER_MAIL_REGEX))
            return false;
        else
            return true;
    }

    private void handleNext() {
        // Checked before setLoginInProgress, so when offline the form stays editable and only the
        // message is shown.
        if (!LegalMail.networkAvailable()) {
            userIdTextInputLayout.setError(getString(R.string.no_connection));
            return;
        }
        setLoginInProgress(true);
        String userId = userIdEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // Set before the request so the AuthNetCallSuccess handler can compare authRequest.userId
        // with it.
        waitingFor = userId;
        NetworkManager.getInstance().auth(userId, password);
    }

    private void handleHelp() {
        String url = getString(R.string.uri_support_link);
        Uri uri = Uri.parse(url);

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        } else {
            Toast.makeText(this, "Browser non raggiungibile", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleLiveChat() {
        // Locks the form while live chat starts. showMessage calls setLoginInProgress(false)
        // again.
        setLoginInProgress(true);
        SupportManager.getInstance().startLiveChat(null, false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Runs before the edit is applied, so it sees the old text. Like onTextChanged, it updates
        // the button without showing errors.
        setNextEnabled(checkFields(false));
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setNextEnabled(checkFields(false));
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the after-edit callback shows errors, so a message appears once per completed edit.
        setNextEnabled(checkFields(true));
    }

    @Override
    protected void processEvent(@NonNull Event event) {

        final NetworkManager networkManager = NetworkManager.getInstance();

        switch (event.tag) {

            case "AuthNetCallSuccess":
                final AuthNetworkCall.Request authRequest = ((AuthNetworkCall.NetworkResponseEvent) event).networkRequest;
                final AuthNetworkCall.Response authResponse = ((AuthNetworkCall.NetworkResponseEvent) event).networkResponse;
                // Replies for an earlier or different user id are dropped, so none of the steps
                // below run for them.
                if (authRequest.userId.equals(waitingFor)) {
                    if (authResponse.result != null) {
                        currentAccount = authResponse.result;
                        // From here the chain is keyed by account name, because the mailbox info
                        // and folder list replies are compared through their mailboxId.
                        waitingFor = currentAccount.name;
                        networkManager.mailboxInfo(currentAccount.name);
                        PushNotificationUtils.registerPushNotificationFor(currentAccount);
                    } else {
                        userIdTextInputLayout.setError(getString(R.string.E_NO_PROFILE));
                        setLoginInProgress(false);
                    }
                    // The login analytics event is sent for every matching auth success, including
                    // one with a null result.
                    final EventBuilder loginEventBuilder = new EventBuilder("login");
                    AnalyticsHelper.getInstance().sendEvent(loginEventBuilder);
                }
                break;

            case "AuthNetCallFailure":
                // The user id is read from the field at the time the reply arrives, not from the
                // request.
                final String userId = userIdEditText.getText().toString().trim();
                final Map<Integer, AuthNetworkCall.Response> productInfo = new HashMap<>();
                final AuthNetworkCall.NetworkResponseEvent authFailure = ((AuthNetworkCall.NetworkResponseEvent) event);
                // This branch does not compare the reply against waitingFor. The form is
                // re-enabled before the response is examined, even when the response is null.
                setLoginInProgress(false);
                final AuthNetworkCall.Response failureResponse = authFailure.networkResponse;
                if (failureResponse != null) {
                    userIdTextInputLayout.setError(failureResponse.localizedFailureMessage);
                    // The failure response and the typed id are passed to SupportManager, and the
                    // live chat button is made visible for contacting support.
                    productInfo.put(300, authFailure.networkResponse);
                    SupportManager.getInstance().setupSupportData(this, 200, productInfo, userId);
                    liveChatButton.setVisibility(View.VISIBLE);
                }
                break;

            case "MailboxInfoNetCallSuccess":
                final MailboxInfoNetworkCall.Request infoRequest = ((MailboxInfoNetworkCall.NetworkResponseEvent) event).networkRequest;
                // Second step of the chain, which asks for the folder list of the mailbox whose
                // info just arrived.
                if (infoRequest.mailboxId.equals(waitingFor))
                    networkManager.folderList(infoRequest.mailboxId);
                break;

            case "MailboxInfoNetCallFailure":
                final MailboxInfoNetworkCall.Request infoRequest1 = ((MailboxInfoNetworkCall.NetworkResponseEvent) event).networkRequest;
                final MailboxInfoNetworkCall.Response response = ((MailboxInfoNetworkCall.NetworkResponseEvent) event).networkResponse;
                if (infoRequest1.mailboxId.equals(waitingFor)) {
                    // The message is taken from the response without a null check, unlike the auth
                    // failure branch.
                    userIdTextInputLayout.setError(response.localizedFailureMessage);
                    setLoginInProgress(false);
                }
                break;

            case "FolderListNetCallSuccess":
            // Both folder list outcomes open the mailbox, so a failed folder fetch does not stop
            // the sign-in.
            case "FolderListNetCallFailure":

                // Both event types are read through the AbstractNetworkCall event type, so the
                // request has to be cast to the folder list type.
                final FolderListNetworkCall.Request folderRequest = (FolderListNetworkCall.Request) ((AbstractNetworkCall.NetworkResponseEvent) event).networkRequest;
                String mailboxId = folderRequest.mailboxId;

                if (mailboxId.equals(waitingFor)) {
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                    // MailListActivity instance in the task. The extras name the mailbox and ask
                    // the list screen to show its alias.
                    startActivity(new Intent(this, MailListActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .setAction("it.soltaria.mobile.legalmail.OPEN_MAILBOX")
                            .putExtra("mailboxId", mailboxId)
                            .putExtra("showMailboxAlias", true));

                    // Unsubscribing before finish() keeps late replies from reaching an activity
                    // that is closing.
                    EventDispatcher.getInstance().unsubscribe(NewMailboxActivity.this,
                            Arrays.asList("AuthNetCallSuccess", "AuthNetCallFailure",
                                    "MailboxInfoNetCallSuccess", "MailboxInfoNetCallFailure",
                                    "FolderListNetCallSuccess", "FolderListNetCallFailure")
                                    .toArray(new String[0]));
                    finish();
                }

                break;

            default:
                super.processEvent(event);
                break;
        }
    }

    @Override
    public void showMessage(int code, String contactId, String mailboxId) {
        // The form is unlocked before the inherited message is shown.
        stopAnimationSafely();
        super.showMessage(code, contactId, mailboxId);
    }

    private void stopAnimationSafely() {
        // showMessage may be called from any thread, so the view changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoginInProgress(false);
            }
        });
    }

}
