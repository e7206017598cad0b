/*
 * Counts launches with AppRate.monitor, opens the mail list and reads AppRate's debug log to see
 * whether the in-app review was tried. In the first test the review service cannot be bound:
 * launch 9 skips the review, while launch 10 tries it and fails without closing the list. The
 * second test uses the PlayStoreReviewPresent shadow so the review completes, then checks the
 * stored remind time and that launch 11 does not ask.
 */
package it.soltaria.mobile.legalmail.util.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.PlayStoreReviewPresent;
import it.soltaria.mobile.legalmail.ui.MailListActivity;

/**
 * From the tenth launch the mail list starts the in-app review; with no Play Store it fails and the app goes on,
 * with the Play Store it completes and the next ask waits for the remind time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRateTest extends AppTest {

    @Test
    public void reviewFlowStartsAfterTenLaunches() throws Exception {
        ShadowLog.setLoggable("AppRate", Log.DEBUG);
        // the host's part: no Play Store, so its review service cannot be bound
        shadowOf(app()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        signIn(MARIO, MARIO_PASSWORD);
        // this process was launch 1; launches 2 to 9 count as LegalMail.onCreate counts them
        for (int launch = 2; launch <= 9; launch++) {
            // These eight calls take the count from 1 to 9, one short of the review.
            AppRate.getInstance().monitor();
        }
        ActivityController<MailListActivity> list = openMailbox(MARIO);
        idle();
        assertTrue(appRateLog().contains("showRate - condition is not valid"));
        assertFalse(appRateLog().contains("ReviewInfo task is failed"));
        // The list is destroyed so that the next opening of the mailbox is a new activity at the
        // new launch count.
        list.pause().stop().destroy();

        AppRate.getInstance().monitor();
        // The tag level is set again after clear, which resets levels along with the logs.
        ShadowLog.clear();
        ShadowLog.setLoggable("AppRate", Log.DEBUG);
        list = openMailbox(MARIO);
        waitFor("the review request to end", () -> appRateLog().contains("ReviewInfo task is failed"));
        assertFalse(appRateLog().contains("condition is not valid"));
        // The failed review leaves the list open.
        assertFalse(list.get().isFinishing());
    }

    @Test
    @Config(shadows = PlayStoreReviewPresent.class, instrumentedPackages = "com.google.android.play.core.review")
    public void completedReviewIsNotAskedAgain() throws Exception {
        ShadowLog.setLoggable("AppRate", Log.DEBUG);
        signIn(MARIO, MARIO_PASSWORD);
        // Nine calls take the count to 10, so the first opening already asks for a review.
        for (int launch = 2; launch <= 10; launch++) {
            AppRate.getInstance().monitor();
        }
        long before = System.currentTimeMillis();
        ActivityController<MailListActivity> list = openMailbox(MARIO);
        waitFor("the review to complete", () -> appRateLog().contains("Review completed with result true"));
        long remindTime = PreferenceManager.getDefaultSharedPreferences(app()).getLong("PREF_RATE_REMIND_INTERVAL_KEY", 0);
        // The remind value is a timestamp taken while the review ran, so it must fall between
        // before and this check.
        assertTrue(remindTime >= before && remindTime <= System.currentTimeMillis());
        list.pause().stop().destroy();

        AppRate.getInstance().monitor();
        ShadowLog.clear();
        ShadowLog.setLoggable("AppRate", Log.DEBUG);
        openMailbox(MARIO);
        idle();
        // With the remind time just set, launch 11 does not start a review.
        assertTrue(appRateLog().contains("showRate - condition is not valid"));
    }

    private static String appRateLog() {
        return ShadowLog.getLogsForTag("AppRate").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
