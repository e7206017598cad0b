package it.soltaria.mobile.legalmail.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.ui.MailDetailActivity;
import it.soltaria.mobile.legalmail.ui.MailListActivity;

/** Mail actions from the list and the detail menu are queued, run by ActionService against the server, and wait for the network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MailActionsTest extends AppTest {

    private static final String SPAM = "INBOX%252FPosta%2BIndesiderata", TRASH = "INBOX%252FTrash", PROGETTI = "INBOX%252FProgetti",
            ANOMALY = "ANOMALIA MESSAGGIO: Hai vinto un premio!";

    @Test
    public void actOnMails() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        fetchMails(MARIO, "INBOX");
        ActivityController<MailListActivity> listController = openMailbox(MARIO);
        MailListActivity list = listController.get();
        RecyclerView rows = list.findViewById(R.id.mailRecyclerView);
        waitFor("the list", () -> row(rows, "Riunione di venerdi") != null);

        // swipe: seen, then delete with undo, then delete
        row(rows, "Riunione di venerdi").findViewById(R.id.mailSeenPulledLayout).performClick();
        serverSees("102 seen", "102", "seen", "true");
        row(rows, "I: Preventivo lavori").findViewById(R.id.mailDeletePulledLayout).performClick();
        idle();
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        row(rows, "Estratto conto dicembre").findViewById(R.id.mailDeletePulledLayout).performClick();
        serverSees("106 in the trash", "106", "folder", TRASH);
        assertEquals("INBOX", mailServer.mail(MARIO, "103").get("folder").getAsString());

        listController.pause().stop();

        // detail menu: move to a folder chosen in ChooseFolderDialogFragment
        MailDetailActivity detail = openMail("INBOX", "104");
        shadowOf(detail).clickMenuItem(R.id.mdetail_movein);
        idle();
        RecyclerView folders = (RecyclerView) detail.getSupportFragmentManager().findFragmentByTag("ChooseFolderDialogF")
                .getView().findViewById(R.id.dMoveFolderDialogList);
        waitFor("the folders", () -> row(folders, "Progetti") != null);
        row(folders, "Progetti").performClick();
        serverSees("104 in Progetti", "104", "folder", PROGETTI);

        // detail menu: unseen
        shadowOf(openMail("INBOX", "102")).clickMenuItem(R.id.mdetail_markasunread);
        serverSees("102 unseen", "102", "seen", "false");

        // the anomaly envelope in spam: its detail menu shows "not spam", which brings it to the inbox
        fetchMails(MARIO, SPAM);
        overflow(openMail(SPAM, "601"), "Non è spam");
        serverSees("601 in the inbox", "601", "folder", "INBOX");
        shownMail.pause().stop().destroy(); // the screen has finished
        shownMail = null;

        // multi-select in the list: a long press on its row, then "Spam" in the action mode's menu
        listController.restart().resume();
        waitFor("the anomaly envelope's row", () -> row(rows, ANOMALY) != null);
        touch(rows, row(rows, ANOMALY), android.view.ViewConfiguration.getLongPressTimeout() + 100);
        overflow(list, "Spam");
        serverSees("601 in spam", "601", "folder", SPAM);
        listController.pause().stop();

        // offline the action waits; the connectivity broadcast runs it
        fetchMails(MARIO, SPAM);
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        overflow(openMail(SPAM, "601"), "Non è spam");
        long until = SystemClock.uptimeMillis() + 1500;
        waitFor("a while offline", () -> runActionJob() && SystemClock.uptimeMillis() > until);
        assertEquals(SPAM, mailServer.mail(MARIO, "601").get("folder").getAsString());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        serverSees("601 in the inbox again", "601", "folder", "INBOX");
    }

    /** Taps the overflow button of the bar on top (the action mode's while one is open), then the row of its popup showing the text. */
    private static void overflow(Activity activity, String row) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons,
                activity.getString(androidx.appcompat.R.string.abc_action_menu_overflow_description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        buttons.get(0).performClick();
        idle();
        popupRow(activity, row);
    }

    /** Opens a mail's detail as the app's OPEN_MAIL intent does; the screen it covers stops as on a device. */
    private static MailDetailActivity openMail(String folderId, String mailId) {
        return openMail(new Intent(app(), MailDetailActivity.class).setAction("it.soltaria.mobile.legalmail.OPEN_MAIL")
                .putExtra("mailboxId", MARIO).putExtra("folderId", folderId).putExtra("mailId", mailId));
    }

    /** Runs the queued actions (as the host's JobScheduler would) until the server's mail has the value. */
    private static void serverSees(String what, String mailId, String field, String value) {
        waitFor(what, () -> runActionJob() && value.equals(mailServer.mail(MARIO, mailId).get(field).getAsString()));
    }

    /** The row of a recycler view showing the text. */
    private static View row(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), text) != null) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }
}
