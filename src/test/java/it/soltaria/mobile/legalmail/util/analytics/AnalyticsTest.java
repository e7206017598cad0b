/*
 * Runs a real login through NewMailboxActivity with the measurement service bound in-process, then
 * checks what Firebase Analytics logged and the user id Crashlytics holds. InstalledLegalMail
 * grants the network and wake-lock permissions before the app's own startup runs. Analytics output
 * is read back through ShadowLog, and the Crashlytics user id is reached by reflection.
 */
package it.soltaria.mobile.legalmail.util.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.stream.Collectors;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.TestLegalMail;
import it.soltaria.mobile.legalmail.ui.MailListActivity;
import it.soltaria.mobile.legalmail.ui.NewMailboxActivity;

/** The login and screen events reach Firebase Analytics; the open mailbox becomes the crash-report user id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsTest.InstalledLegalMail.class)
public class AnalyticsTest extends AppTest {

    /** The host's part: Android grants the manifest's install-time permissions before the app starts. */
    public static class InstalledLegalMail extends TestLegalMail {
        @Override
        public void onCreate() {
            // Permissions are granted before super.onCreate, so whatever the app starts there
            // already sees them.
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
            super.onCreate();
        }
    }

    @Test
    public void loginAndScreenEventsAndCrashUserId() {
        // This makes Log.isLoggable report VERBOSE for the FA tag, so the verbose event lines that
        // fa() reads are written at all.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        // the host's part: Android binds the app's own measurement service
        Intent bind = new Intent("com.google.android.gms.measurement.START").setClass(app(), AppMeasurementService.class);
        IBinder binder = Robolectric.buildService(AppMeasurementService.class, bind).create().get().onBind(bind);
        // bindService for the measurement component now connects to the binder built above instead
        // of finding no service.
        shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        NewMailboxActivity login = Robolectric.buildActivity(NewMailboxActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.nmUserIdEditText)).setText(BIANCHI);
        ((EditText) login.findViewById(R.id.nmPasswordEditText)).setText(BIANCHI_PASSWORD);
        login.findViewById(R.id.nmNextButton).performClick();
        waitFor("the login to open the mailbox", login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        // Building the list from the login's started intent produces the MailListActivity screen
        // view awaited below.
        Robolectric.buildActivity(MailListActivity.class, next).setup();
        idle();

        // what Firebase Analytics logs as it takes each event in
        waitFor("the events in Analytics", () -> fa().contains("ga_screen_class(_sc)=MailListActivity"));
        assertTrue(fa().contains("Logging event: origin=app,name=login,"));
        // The login screen's own view is logged with origin auto rather than app.
        assertTrue(fa().contains("name=screen_view(_vs),params=Bundle[{ga_event_origin(_o)=auto, ga_screen_class(_sc)=NewMailboxActivity"));
        // the user id Crashlytics keeps for its reports
        Object core = ReflectionHelpers.getField(FirebaseCrashlytics.getInstance(), "core");
        Object controller = ReflectionHelpers.callInstanceMethod(core, "getController");
        Object metadata = ReflectionHelpers.callInstanceMethod(controller, "getUserMetadata");
        assertEquals(BIANCHI, ReflectionHelpers.callInstanceMethod(metadata, "getUserId"));
    }

    private static String fa() {
        // Takes every tag that starts with FA, not only FA itself, and keeps just the messages,
        // one per line.
        return ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("FA")).map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
