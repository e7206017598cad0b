/*
 * Opens the mail list as the launcher would with no account signed in and expects it to start
 * NewMailboxActivity. That screen is then built from the started intent and must show its user id
 * and password fields, and no log entry under the folder list call's tag may contain the quoted
 * text 'null'.
 */
package it.soltaria.mobile.legalmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import it.soltaria.mobile.legalmail.network.FolderListNetworkCall;
import it.soltaria.mobile.legalmail.ui.MailListActivity;
import it.soltaria.mobile.legalmail.ui.NewMailboxActivity;

/** LegalMail starts, the launcher opens, with no account it asks for one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherWithoutAccountOpensNewMailbox() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MailListActivity.class);
        // Only create is run, so the test can see whether the activity finished during onCreate.
        ActivityController<MailListActivity> list = Robolectric.buildActivity(MailListActivity.class, launcher).create();
        // as Android does: an activity that finished in onCreate is destroyed without being started
        if (list.get().isFinishing()) {
            list.destroy();
        } else {
            // Otherwise the remaining lifecycle steps run as setup would.
            list.start().postCreate(null).resume().visible();
        }
        // The intent the list asked to start, read from its shadow.
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(NewMailboxActivity.class.getName(), next.getComponent().getClassName());

        Activity mailbox = Robolectric.buildActivity(NewMailboxActivity.class, next).setup().get();
        // Gives work on other threads time to run; idle then runs what the main looper has due.
        Thread.sleep(500);
        idle();
        assertNotNull(mailbox.findViewById(R.id.nmUserIdEditText));
        assertNotNull(mailbox.findViewById(R.id.nmPasswordEditText));
        assertFalse(ShadowLog.getLogsForTag(FolderListNetworkCall.TAG).stream().anyMatch(l -> l.msg.contains("'null'")));
    }
}
