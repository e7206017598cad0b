/*
 * Drives the settings screens reached from the drawer. Each test signs in against the mock mail
 * server and moves between screens by building the next activity from the intent the previous one
 * started, since Robolectric only records started intents. It then checks the visible state
 * together with what landed in SettingsManager, AccountUtils, shared preferences or on the server.
 * The click and type helpers act on PreferenceFragment rows and their dialogs the way a user
 * would, settling the main looper after each action so that queued UI work has run before the next
 * assertion.
 */
package it.soltaria.mobile.legalmail.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.PlayServicesPresent;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.pushnotification.LMFirebaseMessagingService;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.ui.MailListActivity;
import it.soltaria.mobile.legalmail.ui.NewMailboxActivity;

/** The settings screens reached from the drawer, and the SMS advice on the mail list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class SettingsTest extends AppTest {

    @Test
    public void accountsScreen() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        ((ShadowFingerprintManager) Shadow.extract(app().getSystemService(FingerprintManager.class))).setHasEnrolledFingerprints(true);
        MailListActivity list = openMailbox(MARIO).get();
        list.onDrawerMenuItemSelected(R.string.menu_section_account_manage_box_mail);
        // The drawer item only records an intent; building the activity from that intent is what
        // creates the accounts screen.
        Activity accounts = Robolectric.buildActivity(PreferenceAccountsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(screen(accounts).contains(MARIO));

        accounts.findViewById(R.id.fingerprint_switch).performClick();
        assertTrue(SettingsManager.isBiometricEnabled());

        accounts.findViewById(R.id.prefAccountInvoiceType).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the dialog's second entry; the next two assertions show it stores the
        // "ministeriale" mode and updates the row's text.
        dialog.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("ministeriale", SettingsManager.getInvoiceShowMode());
        assertTrue(((TextView) accounts.findViewById(R.id.prefAccountInvoiceType)).getText().toString().contains("Formato ministeriale"));

        accounts.findViewById(R.id.prefAccountNewMailBox).performClick();
        Intent add = shadowOf(accounts).getNextStartedActivity();
        assertEquals(NewMailboxActivity.class.getName(), add.getComponent().getClassName());

        accounts.findViewById(R.id.Linear_TextSizeActivity).performClick();
        Activity textSize = Robolectric.buildActivity(PreferenceTextSizeActivity.class,
                shadowOf(accounts).getNextStartedActivity()).setup().get();
        ((SeekBar) textSize.findViewById(R.id.SeekBar_TextSize)).setProgress(3);
        // Progress 3 writes each size to its own preference file, both keyed by the file's name.
        assertEquals(22, app().getSharedPreferences("title_size", 0).getInt("title_size", 0));
        assertEquals(20, app().getSharedPreferences("content_size", 0).getInt("content_size", 0));

        ListView rows = accounts.findViewById(R.id.prefAccountUserList);
        // Row 0 is the first signed-in mailbox, and its started intent carries that Account as the
        // "account" parcelable.
        rows.performItemClick(null, 0, 0);
        Intent mailbox = shadowOf(accounts).getNextStartedActivity();
        assertEquals(MARIO, ((Account) mailbox.getParcelableExtra("account")).name);
    }

    @Test
    public void mailboxScreenAndSmsAdvice() throws Exception {
        Account account = signIn(MARIO, MARIO_PASSWORD);
        // Firebase's token callback is called directly on a built service; the server registration
        // it triggers is asynchronous, hence the polling.
        Robolectric.buildService(LMFirebaseMessagingService.class).create().get().onNewToken("token-mario"); // Firebase's part
        waitFor("push registered", () -> !mailServer.pushRegistrations(MARIO).isEmpty());

        MailListActivity list = openMailbox(MARIO).get();
        // The SMS advice dialog appears some time after the list opens, so the latest dialog is
        // polled until it is an AlertDialog.
        waitFor("SMS advice", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(advice.isShowing());
        assertTrue(((TextView) advice.findViewById(android.R.id.message)).getText().toString().contains(MARIO));
        advice.dismiss();

        list.onDrawerMenuItemSelected(R.string.menu_item_settings);
        PreferenceMailboxActivity settings = Robolectric.buildActivity(PreferenceMailboxActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("PreferenceMailboxF");
        // The space summary is compared with the value AccountUtils reports for the same account
        // rather than with a fixed number.
        assertTrue(String.valueOf(fragment.findPreference("PREF_SPACE_ACCOUNT").getSummary()).contains(AccountUtils.getSpaceUsedFor(account)));

        click(fragment, "PREF_SETTINGS_USERNAME");
        // Leading and trailing spaces are typed on purpose: the stored alias comes back trimmed.
        type(fragment, "PREF_SETTINGS_USERNAME", "  Studio Rossi ");
        assertEquals("Studio Rossi", AccountUtils.getMailboxAliasFor(account));
        click(fragment, "PREF_SET_ICON_USED");
        assertTrue(SettingsManager.isAlternativeIconSet(MARIO));
        click(fragment, "PREF_SETTINGS_SIGN_USED");
        // The first click enables the signature and the second opens its text dialog, which type()
        // needs to be already open.
        click(fragment, "PREF_SETTINGS_SIGN");
        type(fragment, "PREF_SETTINGS_SIGN", "Avv. Mario Rossi");
        assertTrue(SettingsManager.isSignatureUsedForUser(MARIO));
        assertEquals("Avv. Mario Rossi", SettingsManager.getSignatureForUser(MARIO));

        // The SMS button is added only once the screen knows the server's SMS state, so its
        // presence is polled.
        waitFor("SMS button", () -> fragment.findPreference("PREF_FILTER_SMS") != null);
        click(fragment, "PREF_FILTER_SMS");
        // Clicking the button turns SMS off on the server, after which the screen removes the row;
        // the server is then asked directly to confirm the state.
        waitFor("SMS deactivated", () -> fragment.findPreference("PREF_FILTER_SMS") == null);
        assertFalse(NetworkManager.getInstance().smsState(MARIO).get(20, TimeUnit.SECONDS).result);
        // opened again, the screen follows the server's state: no button
        List<Event> answers = new CopyOnWriteArrayList<>();
        EventSubscriber listener = answers::add;
        // The dialog shown before reopening is kept so that a later identity check proves no new
        // advice dialog appeared.
        android.app.Dialog lastDialog = ShadowDialog.getLatestDialog();
        // The listener is subscribed before the screen is built, so the screen's SMS state answer
        // cannot be missed.
        EventDispatcher.getInstance().subscribe(listener, "SMSStateNetCallSuccess");
        PreferenceMailboxActivity again = Robolectric.buildActivity(PreferenceMailboxActivity.class,
                new Intent(app(), PreferenceMailboxActivity.class).putExtra("account", account)).setup().get();
        waitFor("SMS state answer", () -> !answers.isEmpty());
        // The event can arrive before its main-thread handlers have run; the short sleep and the
        // idle let that work finish before the absence checks.
        SystemClock.sleep(200);
        idle();
        assertNull(((PreferenceFragment) again.getFragmentManager().findFragmentByTag("PreferenceMailboxF")).findPreference("PREF_FILTER_SMS"));
        assertSame(lastDialog, ShadowDialog.getLatestDialog()); // nor does the mail list, which hears the answer too, advise again
        // Unsubscribing keeps the listener from collecting events after this test.
        EventDispatcher.getInstance().unsubscribe(listener, "SMSStateNetCallSuccess");

        // Log out goes through the first settings screen, which the test still holds.
        click(fragment, "PREF_FILTER_LOGOUT");
        // Log out finishes the screen; by then both the push registration on the server and the
        // local account must be gone.
        waitFor("logged out", settings::isFinishing);
        assertTrue(mailServer.pushRegistrations(MARIO).isEmpty());
        assertNull(AccountUtils.getAccount(MARIO));
    }

    @Test
    public void filterConditionAndCertificateScreens() throws Exception {
        Account account = signIn(MARIO, MARIO_PASSWORD);
        PreferenceMailboxActivity settings = Robolectric.buildActivity(PreferenceMailboxActivity.class,
                new Intent(app(), PreferenceMailboxActivity.class).putExtra("account", account)).setup().get();
        idle();
        PreferenceFragment mailbox = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("PreferenceMailboxF");

        click(mailbox, "PREF_FILTERS");
        ActivityController<PreferenceFilterActivity> filters = Robolectric.buildActivity(PreferenceFilterActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        idle();
        // The flag is static, so it is read before any filter is saved and again after, to show
        // the save set it.
        assertFalse(PreferenceFilterActivity.filterCreated);

        filters.get().findViewById(R.id.fab).performClick();
        // The filter editor is started for a result, and the result code it sets is checked once
        // it finishes.
        ShadowActivity.IntentForResult addIntent = shadowOf(filters.get()).getNextStartedActivityForResult();
        PreferenceFilterAddActivity add = Robolectric.buildActivity(PreferenceFilterAddActivity.class, addIntent.intent).setup().get();
        idle();
        PreferenceFragment addFragment = (PreferenceFragment) add.getFragmentManager().findFragmentById(R.id.content);
        click(addFragment, "preference_condition_add");
        PreferenceConditionAddActivity condition = Robolectric.buildActivity(PreferenceConditionAddActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(screen(condition).contains("Aggiungi condizione"));
        // Saving an empty condition is enough to finish the condition screen.
        click((PreferenceFragment) condition.getFragmentManager().findFragmentById(R.id.content), "preference_condition_save");
        assertTrue(condition.isFinishing());

        click(addFragment, "preference_filter_save");
        assertTrue(add.isFinishing());
        // The filter editor reports success with RESULT_OK, and the static flag on the filter list
        // turns true.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(PreferenceFilterActivity.filterCreated);

        click(mailbox, "PREF_CERTIFICATES");
        PreferenceCertificateActivity certificates = Robolectric.buildActivity(PreferenceCertificateActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        // With no certificate stored, the screen shows the "none" string from the app's resources.
        assertTrue(screen(certificates).contains(app().getString(R.string.pref_certificate_none)));
    }

    /** Clicks a preference's row as the user does. */
    private static void click(PreferenceFragment fragment, String key) {
        // The preference must exist on the fragment; a missing key fails with the key as the
        // message.
        Preference pref = fragment.findPreference(key);
        assertNotNull(key, pref);
        ListView rows = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the Preference objects themselves, so the row is found by
            // identity, and its position doubles as the item id in the click.
            if (adapter.getItem(i) == pref) {
                rows.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // A preference that exists but has no row in the list, for example one not shown, ends
        // here.
        throw new AssertionError("no row " + key);
    }

    /** Types into an open text preference dialog and confirms it. */
    private static void type(PreferenceFragment fragment, String key, String text) {
        // The text preference's dialog must already be open, normally through click(); otherwise
        // getDialog() has no dialog to confirm.
        EditTextPreference pref = (EditTextPreference) fragment.findPreference(key);
        pref.getEditText().setText(text);
        ((android.app.AlertDialog) ((DialogPreference) pref).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
