/*
 * Covers the push lifecycle for two signed-in mailboxes against the mock mail server. A single
 * token handed to the messaging service is registered for both mailboxes, and a new-mail data
 * message becomes a notification whose tap leads through the mail list to the mail's detail.
 * Logging out one mailbox then removes only that mailbox's registration. The service is built and
 * called directly in place of Firebase, and hasToken() reads the server's registrations to check
 * each step.
 */
package it.soltaria.mobile.legalmail.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.PlayServicesPresent;
import it.soltaria.mobile.legalmail.preference.PreferenceMailboxActivity;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.ui.MailDetailActivity;
import it.soltaria.mobile.legalmail.ui.MailListActivity;

/** The token registers each mailbox, a push shows a notification that opens the mail, log out unregisters. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class PushTest extends AppTest {

    @Test
    public void tokenRegistersPushOpensMailLogoutUnregisters() throws Exception {
        signIn(BIANCHI, BIANCHI_PASSWORD);
        signIn(MARIO, MARIO_PASSWORD);
        fetchMails(MARIO, "INBOX");

        // Firebase's part: a token for this device
        LMFirebaseMessagingService service = Robolectric.buildService(LMFirebaseMessagingService.class).create().get();
        service.onNewToken("device-token-1");
        // Registration runs once per signed-in mailbox and asynchronously, so both are polled for
        // the same device token.
        waitFor("both mailboxes registered", () -> hasToken(MARIO) && hasToken(BIANCHI));

        // a new-mail push, as FCM hands it over
        String mailId = "101";
        // The mail starts in INBOX, matching the folderId the push carries.
        assertEquals("INBOX", mailServer.mail(MARIO, mailId).get("folder").getAsString());
        // Notification fields and the app's own type, mailbox, folder and mail ids travel together
        // in one data map, as an FCM message reaches the service.
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("gcm.n.e", "1").addData("gcm.n.title", "Nuova PEC").addData("gcm.n.body", "Convocazione assemblea")
                .addData("type", "NEW_MAIL").addData("mailboxId", MARIO).addData("folderId", "INBOX").addData("mailId", mailId)
                .build());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Exactly one notification must result, carrying the push's title and body.
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Nuova PEC", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Convocazione assemblea", shadowOf(shown.get(0)).getContentText().toString());

        // its tap opens the mail
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The tap opens the mail list, which forwards the push's folder and mail ids to the detail
        // screen.
        ActivityController<MailListActivity> list = Robolectric.buildActivity(MailListActivity.class, tap).setup();
        idle();
        Intent detail = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MailDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(mailId, detail.getStringExtra("mailId"));
        assertEquals("INBOX", detail.getStringExtra("folderId"));
        // Opening the mail through the notification clears it.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // log out of MARIO: its registration goes, BIANCHI's stays
        ActivityController<PreferenceMailboxActivity> prefs = Robolectric.buildActivity(PreferenceMailboxActivity.class,
                new Intent(app(), PreferenceMailboxActivity.class).putExtra("account", AccountUtils.getAccount(MARIO))).setup();
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentByTag("PreferenceMailboxF");
        Preference logout = fragment.findPreference("PREF_FILTER_LOGOUT");
        // The logout listener is called directly instead of clicking the row, so no list row
        // lookup is needed.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        waitFor("log out", () -> AccountUtils.getAccount(MARIO) == null);
        assertTrue(mailServer.pushRegistrations(MARIO).isEmpty());
        // The other mailbox keeps its registration with the same device token.
        assertTrue(hasToken(BIANCHI));
    }

    /**
     * Scans one mailbox's registrations on the mock server and reports whether any has this device
     * token under its action object, returning false when no registration matches or there are
     * none.
     */
    private static boolean hasToken(String mailboxId) {
        for (JsonObject filter : mailServer.pushRegistrations(mailboxId)) {
            if ("device-token-1".equals(filter.getAsJsonObject("action").get("token").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
