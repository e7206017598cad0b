/*
 * A settings screen for one mailbox account passed as an intent extra, offering alias rename, used
 * space, logout, an icon-set toggle and an optional switch-off for SMS notifications. The fragment
 * forwards user actions to this activity, which starts the network work and shows a non-cancelable
 * progress dialog. Results come back as EventDispatcher events and are handled on the main thread
 * in processEvent. Logout is chained: a successful push unregistration removes the account and
 * stops live chat, and "Delete Account success" finishes the activity. The SMS button starts
 * hidden, is added only when the state query reports SMS active for this account, and is removed
 * again after deactivation.
 */
package it.soltaria.mobile.legalmail.preference;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.DeactivateSMSNotificationNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.PushNotificationUnregisterNetworkCall;
import it.soltaria.mobile.legalmail.network.SMSStateNetworkCall;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.PushNotificationUtils;

public class PreferenceMailboxActivity extends AbstractPreferenceActivity implements EventSubscriber {

    private static final String TAG = "PreferenceMailboxA";
    public static final String EXTRA_ACCOUNT = "account";

    /**
     * These keys must match the keys in preference_mailbox.xml, because the fragment looks every
     * preference up by them.
     */
    private static final String PREF_ACCOUNT_SPACE = "PREF_ACCOUNT_SPACE";
    private static final String KEY_PREF_USER = "PREF_SETTINGS_USERNAME";
    private static final String KEY_PREF_LOGOUT = "PREF_FILTER_LOGOUT";
    private static final String KEY_PREF_SMS = "PREF_FILTER_SMS";
    private static final String KEY_PREF_SPACE_ACCOUNT = "PREF_SPACE_ACCOUNT";
    private static final String KEY_PREF_SET_ICON = "PREF_SET_ICON_USED";

    /**
     * Shared by the SMS-deactivation and logout flows. It is dismissed and cleared on their
     * failure events, on this account's deactivation success, and in onDestroy. Delete success
     * leaves it for onDestroy, because that path finishes the activity.
     */
    @Nullable
    private ProgressDialog progressDialog;

    /**
     * Read from the intent. Events are matched against this account, by name for SMS events and by
     * mailbox id for push unregistration.
     */
    private Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        toolbar.setTitle(R.string.pref_mail_box_title);

        findViewById(R.id.fab).setVisibility(View.GONE);

        account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);

        // Subscribed before the fragment asks for the SMS state, so its answer is not missed.
        // This list must stay identical to the one in onDestroy, so that every subscription is
        // removed.
        EventDispatcher.getInstance().subscribe(this,
                "Delete Account success",
                "Delete Account failure",
                "PushUnregisterNetCallSuccess",
                "PushUnregisterNetCallFailure",
                "DeactivateSMSNetCallSuccess",
                "DeactivateSMSNetCallFailure",
                "SMSStateNetCallSuccess",
                "SMSStateNetCallFailure"
        );

        // The tag lets processEvent find the fragment to show or hide the SMS button.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, PreferenceMailboxFragment.newInstance(account),
                        PreferenceMailboxFragment.TAG)
                .commit();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");

        EventDispatcher.getInstance().unsubscribe(this,
                "Delete Account success",
                "Delete Account failure",
                "PushUnregisterNetCallSuccess",
                "PushUnregisterNetCallFailure",
                "DeactivateSMSNetCallSuccess",
                "DeactivateSMSNetCallFailure",
                "SMSStateNetCallSuccess",
                "SMSStateNetCallFailure"
        );

        // A dialog still showing when the activity is destroyed would leak its window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Called from the fragment's change listener with text that is already trimmed and not empty.
     */
    public void onChangeAccountAlias(@NonNull Account account, @NonNull String newAlias) {
        Log.d(TAG, "onChangeAccountAlias(" + account + ", " + newAlias + ")");
        AccountUtils.setMailboxAliasFor(account, newAlias);
    }

    /**
     * Private, but reachable from the nested fragment class. The dialog cannot be cancelled, so it
     * stays up until a Deactivate event for this account dismisses it.
     */
    private void onDeactivateSMS(@NonNull Account account) {
        Log.d(TAG, "onDeactivateSMS(" + account + ")");

        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Attendere prego...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        NetworkManager.getInstance().deactivateSMSNotification(account.name);
    }

    /**
     * Logout starts only with push unregistration. The account itself is removed only on
     * "PushUnregisterNetCallSuccess" for this mailbox.
     */
    public void onDeleteAccount(@NonNull final Account account) {
        Log.d(TAG, "onDeleteAccount(" + account + ")");

        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Attendere prego...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        PushNotificationUtils.unregisterPushNotificationFor(account);
    }

    @Override
    public void onEvent(@NonNull Event event) {
        // Events arrive on the dispatcher thread; views and dialogs are touched on the main thread.
        runOnUiThread(() -> processEvent(event));
    }

    private void processEvent(@NonNull Event event) {
        switch (event.tag) {
            case "Delete Account success": {
                Log.d(TAG, "Delete account success, finishing...");

                // The progress dialog is left showing; onDestroy dismisses it once finishing
                // completes.
                finish();
                break;
            }

            case "Delete Account failure": {
                Log.d(TAG, "Delete account failed!");

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Snackbar.make(coordinatorLayout,
                        R.string.pref_error_removing_account,
                        Snackbar.LENGTH_LONG).show();
                break;
            }

            case "PushUnregisterNetCallSuccess": {
                Log.d(TAG, "Push notification unregister completed, removing " + account + "...");

                // Unregistration events can belong to other mailboxes, so only a request whose
                // mailbox id equals this account's triggers removal.
                if (((PushNotificationUnregisterNetworkCall.Request) ((AbstractNetworkCall.NetworkResponseEvent) event).networkRequest).mailboxId.equals(
                        AccountUtils.getMailboxIdFor(account))) {
                    AccountUtils.removeAccount(account, AccountUtils.DeleteAccountReason.USER_LOGOUT);

                    // STOP LIVE CHAT AND TERMINATE CONVERSATION
                    SupportManager.getInstance().stopLiveChat(AccountUtils.getMailboxIdFor(account));
                }
                break;
            }

            case "PushUnregisterNetCallFailure": {
                Log.d(TAG, "Push notification unregister failure");

                // Clearing the reference keeps onDestroy from dismissing the same dialog twice.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                Toast.makeText(this, R.string.logut_error_message, Toast.LENGTH_SHORT).show();
                break;
            }

            case "SMSStateNetCallSuccess": {
                Log.d(TAG, "SMS state success!");

                // The event is cast to a network response event so that both the request, which
                // carries the mailbox, and the response can be read.
                final SMSStateNetworkCall.Request request = (SMSStateNetworkCall.Request)
                        ((AbstractNetworkCall.NetworkResponseEvent) event).networkRequest;
                // Only a success for this account whose result says SMS notifications are active
                // shows the button. Otherwise it stays hidden, as set in the fragment's onCreate.
                if (request.mailboxId.equals(account.name) && ((SMSStateNetworkCall.Response)
                        ((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).result) {

                    // Assumes the fragment committed in onCreate is still attached under its tag.
                    PreferenceMailboxFragment fragment = (PreferenceMailboxFragment)
                            getFragmentManager().findFragmentByTag(PreferenceMailboxFragment.TAG);
                    fragment.showSMSButton(true);
                }
                break;
            }

            case "SMSStateNetCallFailure": {
                // On failure the button stays hidden, as it was set at creation.
                Log.d(TAG, "SMS state failed!");
                break;
            }

            case "DeactivateSMSNetCallSuccess": {
                Log.d(TAG, "Deactivate sms success, finishing...");

                final DeactivateSMSNotificationNetworkCall.Request request = (DeactivateSMSNotificationNetworkCall.Request)
                        ((AbstractNetworkCall.NetworkResponseEvent) event).networkRequest;
                // Deactivation events for other accounts are ignored, so a dialog opened for this
                // account is not closed by them.
                if (request.mailboxId.equals(account.name)) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Records the inactive state locally before hiding the button.
                    SettingsManager.setSmsStateActive(account.name, false);
                    PreferenceMailboxFragment fragment = (PreferenceMailboxFragment)
                            getFragmentManager().findFragmentByTag(PreferenceMailboxFragment.TAG);
                    fragment.showSMSButton(false);
                }
                break;
            }

            case "DeactivateSMSNetCallFailure": {
                Log.d(TAG, "Deactivate SMS failed!");

                final DeactivateSMSNotificationNetworkCall.Request request = (DeactivateSMSNotificationNetworkCall.Request)
                        ((AbstractNetworkCall.NetworkResponseEvent) event).networkRequest;
                // Only a failure for this account closes the dialog and shows the error; others
                // leave the dialog waiting.
                if (request.mailboxId.equals(account.name)) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    Snackbar.make(coordinatorLayout,
                            R.string.pref_error_deactivate_sms,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the mailbox preferences and passes clicks and edits to the host activity. It asks for
     * the SMS state when created.
     */
    public static class PreferenceMailboxFragment extends PreferenceFragment {
        static final String TAG = "PreferenceMailboxF";

        public static final String EXTRA_ACCOUNT = "account";

        /**
         * The host activity, set in whichever onAttach overload runs for the device's API level.
         */
        private PreferenceMailboxActivity listener;
        @Nullable
        private Account account;

        /**
         * The framework needs an empty constructor to recreate the fragment; the account travels
         * in the arguments set by newInstance.
         */
        public PreferenceMailboxFragment() {
        }

        public static @NonNull
        PreferenceMailboxFragment newInstance(Account account) {
            final PreferenceMailboxFragment fragment = new PreferenceMailboxFragment();
            final Bundle args = new Bundle();
            args.putParcelable(EXTRA_ACCOUNT, account);
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * On API 23 and later the framework calls this overload. The Activity overload therefore
         * skips its own assignment there, and below 23 only that overload runs.
         */
        @Override
        public void onAttach(Context context) {
            Log.d(TAG, "onAttach()");
            super.onAttach(context);
            try {
                // A host of any other type fails at once with a message naming it.
                listener = (PreferenceMailboxActivity) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context + " must be a PreferenceMailboxActivity");
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Log.d(TAG, "onAttach()");
            if (Build.VERSION.SDK_INT >= 23) {
                // do nothing
            } else {
                // Below API level 23 the listener is set here
                try {
                    listener = (PreferenceMailboxActivity) activity;
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity + " must be a PreferenceMailboxActivity");
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate()");

            // Without arguments the account stays null.
            if (getArguments() != null) {
                account = getArguments().getParcelable(EXTRA_ACCOUNT);
            }

            // Must come before addPreferencesFromResource, so the XML preferences read and write a
            // SharedPreferences file named after this mailbox instead of the default one.
            getPreferenceManager().setSharedPreferencesName(AccountUtils.getMailboxIdFor(account));

            addPreferencesFromResource(R.xml.preference_mailbox);

            Preference prefLogout = findPreference(KEY_PREF_LOGOUT);
            Preference prefSMS = findPreference(KEY_PREF_SMS);

            Preference prefSpace = findPreference(KEY_PREF_SPACE_ACCOUNT);
            // Used space is shown only when it is known. The summary fills the placeholder with
            // used space, percentage and limit, in that order.
            if (AccountUtils.getSpaceUsedFor(account) != null) {
                prefSpace.setSummary(String.format(getResources().getString(R.string.account_space_placeholder),
                        AccountUtils.getSpaceUsedFor(account),
                        AccountUtils.getPercentageSpaceUsedFor(account),
                        AccountUtils.getSpaceLimitFor(account)
                ));
            } else {
                final Preference prefAccountSpace = findPreference(PREF_ACCOUNT_SPACE);
                // Removal is from the root screen, so the account-space entry must be a direct
                // child of it.
                getPreferenceScreen().removePreference(prefAccountSpace);
            }

            final EditTextPreference prefName = (EditTextPreference) findPreference(KEY_PREF_USER);
            prefName.setDialogTitle(getString(R.string.pref_setting_username_dialog_title));
            // The current alias is both the summary and the dialog's starting text.
            prefName.setSummary(AccountUtils.getMailboxAliasFor(account));
            prefName.setText(AccountUtils.getMailboxAliasFor(account));

            prefName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(@NonNull Preference preference, @NonNull Object newValue) {

                    // Whitespace-only or empty input returns false, so nothing is stored. For "
                    // Work ", the summary and the alias get "Work", while returning true lets the
                    // preference store the value as typed.
                    String str = newValue.toString().trim();
                    if (!str.isEmpty()) {
                        preference.setSummary(str);
                        listener.onChangeAccountAlias(account, str);
                        return true;
                    }

                    return false;
                }
            });

            // This listener belongs to the XML entry. showSMSButton(false) below removes that
            // entry, and a later showSMSButton(true) builds a new one with its own listener.
            prefSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.onDeactivateSMS(account);
                    return true;
                }
            });

            prefLogout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    listener.onDeleteAccount(account);
                    return true;
                }
            });

            Preference prefIconSet = findPreference(KEY_PREF_SET_ICON);
            // The icon-set preference is optional in the XML, so it is wired only if present.
            if (prefIconSet != null) {
                prefIconSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        Boolean val = (Boolean) newValue;
                        // Mirrors the toggle into SettingsManager under the account name.
                        SettingsManager.setIconSet(account.name, val);
                        return true;
                    }
                });
            }

            // Hidden until the state query answers. The activity handles the
            // "SMSStateNetCallSuccess" event and calls showSMSButton(true) when SMS is active for
            // this account.
            showSMSButton(false);
            NetworkManager.getInstance().smsState(account.name);
        }

        /**
         * Adds or removes the SMS button by key. A second request to show it returns early, so the
         * button is never duplicated.
         */
        public void showSMSButton(boolean show) {

            if (show) {
                Preference found = findPreference(KEY_PREF_SMS);
                if (found != null) {
                    return;
                }

                Preference prefLogout = findPreference(KEY_PREF_LOGOUT);
                final Preference prefSMS = new Preference(getActivity());
                prefSMS.setKey(KEY_PREF_SMS);
                // Places the button directly above logout. For example, if logout has order 5, the
                // SMS button takes 5 and logout moves to 6.
                prefSMS.setOrder(prefLogout.getOrder());
                prefLogout.setOrder(prefLogout.getOrder() + 1);
                // Uses the same button layout as the XML entries.
                prefSMS.setLayoutResource(R.layout.preference_button);
                prefSMS.setTitle(getString(R.string.pref_settings_sms).toUpperCase());
                prefSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        listener.onDeactivateSMS(account);
                        return true;
                    }
                });

                getPreferenceScreen().addPreference(prefSMS);

            } else {
                Preference prefSMS = findPreference(KEY_PREF_SMS);
                getPreferenceScreen().removePreference(prefSMS);
            }
        }
    }
}
