/*
 * Drives one draft, server mail 301 of MARIO, through the Drafts folder flow against the fake mail
 * server: it is edited, a queued send is undone, a refused send is cancelled from the Outbox, and
 * it is deleted to Trash; paging is checked last. Every stage runs on the same MailListActivity
 * and its RecyclerView, and each one relies on the state the previous one left. The edited subject
 * is the text that later stages look for, and the draft has to be back in the Drafts folder before
 * the delete. Changes on the server are observed by running the app's action job inside the
 * waitFor conditions.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.util.DraftUtils;

/** The Draft folder lists the server's drafts; a draft opens, is edited and saved, is deleted; a queued send is undone, or waits in the Outbox and is cancelled there. */
@RunWith(RobolectricTestRunner.class)
public class DraftListTest extends AppTest {

    /**
     * Id of the Drafts folder, used both in the folder intents and in comparisons with the
     * "folder" field the server reports for mail 301.
     */
    private static final String DRAFT = "INBOX%252FDraft";

    @Test
    public void draftsEditDeleteAndUndoSend() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        ActivityController<MailListActivity> list = Robolectric.buildActivity(MailListActivity.class,
                new Intent(app(), MailListActivity.class).setAction("it.soltaria.mobile.legalmail.OPEN_FOLDER")
                        .putExtra("mailboxId", MARIO).putExtra("folderId", DRAFT).putExtra("folderName", "Bozze")).setup();
        MailListActivity activity = list.get();
        waitFor("the draft row", () -> screen(activity).contains("Bozza relazione trimestrale"));
        RecyclerView rows = activity.findViewById(R.id.mailRecyclerView);

        // A touch lasting 0 ms is a plain tap, and tapping a draft row starts the editor with
        // ACTION_EDIT_DRAFT rather than a read screen.
        touch(rows, rows.getChildAt(0), 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewDraftActivity.ACTION_EDIT_DRAFT, edit.getAction());
        ActivityController<NewDraftActivity> editor = Robolectric.buildActivity(NewDraftActivity.class, edit).setup();
        EditText subject = editor.get().findViewById(R.id.newdraftSubjectEditText);
        assertEquals("Bozza relazione trimestrale", subject.getText().toString());
        subject.setText("Relazione trimestrale, seconda stesura");
        // No save is pressed: finishing the editor and driving it to destroy is all the test does,
        // and the new subject is then expected on the server.
        editor.get().finish();
        editor.pause().stop().destroy();
        // runActionJob is the left side of the &&, so each poll runs the queued jobs first and
        // reads the server's subject only once it returns true.
        waitFor("the server's draft changes", () -> runActionJob()
                && mailServer.mail(MARIO, "301").get("subject").getAsString().equals("Relazione trimestrale, seconda stesura"));
        waitFor("the new subject in the list", () -> screen(activity).contains("Relazione trimestrale, seconda stesura"));

        // The send intent names the draft by its local primary key, so the stored draft of mail
        // 301 is looked up first.
        Draft draft = DataManager.getInstance().fetchDraft(realmDraftKey());
        Intent send = new Intent(app(), MailListActivity.class).setAction(MailListActivity.ACTION_SEND_DRAFT)
                .putExtra("draftPrimaryKey", draft.getPrimaryKey()).putExtra("mailboxId", MARIO).putExtra("folderId", DRAFT).putExtra("folderName", "Bozze");
        // Baseline count of sent mails; neither the undone send nor the cancelled one may change
        // it.
        int sent = mailServer.sentMails(MARIO).size();
        list.newIntent(send);
        idle();
        // The snackbar's action is the undo; clicking it before the delay runs out keeps the send
        // from going out.
        View undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        undo.performClick();
        Thread.sleep(6000); // past the 5 s the send waits in real time
        // With the delay over, running the jobs shows that nothing was sent and that the draft is
        // still in the Drafts folder.
        runActionJob();
        assertEquals(sent, mailServer.sentMails(MARIO).size());
        assertEquals(DRAFT, mailServer.mail(MARIO, "301").get("folder").getAsString());

        // A send the server refuses (503) waits in the Outbox for its retry; cancelled there, it goes back to the drafts.
        list.newIntent(send);
        idle();
        runActionJob(); // the draft's update, before the send
        // From here the fake server refuses requests, so the send that fires after the wait fails
        // and is kept for a retry.
        mailServer.unavailable = true;
        Thread.sleep(6000);
        runActionJob();
        // A second list activity on the same mailbox opens the Outbox; the queued send shows there
        // under its new subject while the Drafts list no longer has it.
        ActivityController<MailListActivity> outbox = Robolectric.buildActivity(MailListActivity.class,
                new Intent(app(), MailListActivity.class).setAction("it.soltaria.mobile.legalmail.OPEN_FOLDER")
                        .putExtra("mailboxId", MARIO).putExtra("folderId", "INBOX%252FOutbox").putExtra("folderName", "Posta in uscita")).setup();
        waitFor("the send in the Outbox", () -> screen(outbox.get()).contains("seconda stesura"));
        assertFalse(screen(activity).contains("seconda stesura"));
        RecyclerView queued = outbox.get().findViewById(R.id.mailRecyclerView);
        // The row's cancel control; the server is made available again straight after, so the move
        // back to Drafts can reach it.
        queued.getChildAt(0).findViewById(R.id.draftCancelPulledLayout).performClick();
        mailServer.unavailable = false;
        assertEquals(activity.getString(R.string.action_cancel_send_draft), ShadowToast.getTextOfLatestToast());
        waitFor("the draft back in the drafts", () -> runActionJob()
                && screen(activity).contains("seconda stesura") && !screen(outbox.get()).contains("seconda stesura"));
        // The draft fetched before the sends must no longer count as waiting for a retry once it
        // is cancelled.
        assertFalse(DraftUtils.willBeRetry(draft));
        assertEquals(sent, mailServer.sentMails(MARIO).size());
        assertEquals(DRAFT, mailServer.mail(MARIO, "301").get("folder").getAsString());
        outbox.pause().stop().destroy();

        // Holding the touch 100 ms past the long-press timeout selects the first row instead of
        // opening it; the delete item is then passed straight to the fragment's action-mode
        // callback with a null mode.
        touch(rows, rows.getChildAt(0), ViewConfiguration.getLongPressTimeout() + 100);
        DraftListFragment fragment = (DraftListFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DraftListFragment).findFirst().get();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.mailDeleteMenuItem));
        idle();
        assertTrue(screen(activity).contains(activity.getResources().getQuantityString(R.plurals.mails_deleted, 1, 1)));
        // Deleting a draft moves it into the server's Trash folder, so mail 301 still exists with
        // a new folder.
        waitFor("the draft in the server's Trash", () -> runActionJob()
                && mailServer.mail(MARIO, "301").get("folder").getAsString().equals("INBOX%252FTrash"));
        waitFor("the row gone", () -> !screen(activity).contains("seconda stesura"));

        // Paging: 31 drafts on the server, 30 a page; a scroll to the end asks for the next page.
        // (The drafts are made on the server through the app's call; with no local draft of that key its answer fails.)
        for (int i = 0; i < 31; i++) {
            try {
                // The 20-second bound stops one stuck call from hanging the loop; the
                // ExpectedException the comment above describes is ignored, because only the
                // server's copy is needed.
                NetworkManager.getInstance().createDraft(MARIO, "seed-" + i, "PLAIN").get(20, TimeUnit.SECONDS);
            } catch (ExecutionException expected) {
            }
        }
        // Refresh reloads from the first page: 30 rows is one page, and the 100000-pixel scroll
        // reaches the end so the 31st draft is requested.
        fragment.onRefresh();
        waitFor("the first page", () -> rows.getAdapter().getItemCount() == 30);
        rows.scrollBy(0, 100000);
        waitFor("the second page", () -> rows.getAdapter().getItemCount() == 31);
    }

    /**
     * Reads the default Realm for the draft stored for server mail 301 and returns its primary
     * key, closing the Realm when done; the draft has to be stored already, or findFirst yields
     * null.
     */
    private static String realmDraftKey() {
        try (io.realm.Realm realm = io.realm.Realm.getDefaultInstance()) {
            return realm.where(Draft.class).equalTo("mailId", "301").findFirst().getPrimaryKey();
        }
    }
}
