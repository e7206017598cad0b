/*
 * Checks MailListActivity's navigation drawer against the fake server: folder rows with unread
 * counts, the Only PEC and hide-receipts switches, a custom folder, adding a second mailbox
 * through NewMailboxActivity, and switching back. The drawer is read as plain text. drawerRows
 * turns each laid-out row into "position: texts|", gathering the text of visible views
 * recursively, so assertions name rows by their absolute position, such as 5 for the inbox. The
 * h1000dp qualifier makes the screen tall enough for rows up to 12 and beyond to be laid out. All
 * steps share one activity, and later ones depend on the filter state that earlier ones leave.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import io.realm.Realm;
import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.MailUtils;

/** The drawer's folders with their unread counts, the filters, folder and account switching. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DrawerTest extends AppTest {

    @Test
    public void drawerFoldersFiltersAndAccounts() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        ActivityController<MailListActivity> list = openMailbox(MARIO);
        MailListActivity activity = list.get();
        ExpandableListView drawer = activity.findViewById(R.id.drawerListView_main);
        RecyclerView rows = activity.findViewById(R.id.mailRecyclerView);
        // MARIO's inbox has 8 mails on the server.
        waitFor("the inbox", () -> rows.getAdapter().getItemCount() == 8);
        waitFor("the unread counts", () -> drawerRows(drawer).contains("Posta in arrivo 4"));
        // Row 4 shows no text, so the split after "4:|" and the cut before "13:" keep only rows 5
        // to 12; "Posta in arrivo 4" is the inbox with 4 unread mails.
        assertEquals("5: Posta in arrivo 4|6: Bozze|7: Posta indesiderata 1|8: Posta inviata|9: Cestino|"
                + "10: Posta in uscita|11: Cartelle personali|12: Progetti|", drawerRows(drawer).split("4:\\|", 2)[1].split("13:")[0]);

        // Only PEC: the list keeps the PEC envelopes; hiding receipts then turns Only PEC off.
        filterSwitch(drawer, 2).performClick();
        waitFor("the PEC mails", () -> ids(rows).equals("101 104 105"));
        // The filtered refresh keeps the stored mails that the filter hides.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.mailSwipeContainer);
        // The refresh has to finish before the store is read; all 8 mails are still stored even
        // though the filter shows 3.
        waitFor("the PEC refresh", () -> !swipe.isRefreshing());
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(8, DataManager.getInstance().fetchMails(realm, MARIO, "INBOX", false, false, MailUtils.SortBy.Date).size());
        }
        // Position 3 hides receipts, which leaves out 107 and 108; turning it on turns Only PEC
        // off in both the settings and the drawer switch.
        filterSwitch(drawer, 3).performClick();
        waitFor("the mails without receipts", () -> ids(rows).equals("101 102 103 104 105 106"));
        assertFalse(SettingsManager.isFilterPecEnabled());
        assertFalse(filterSwitch(drawer, 2).isChecked());

        // A custom folder, then another mailbox added from the account list through the login screen.
        drawer.performItemClick(null, 12, 0);
        waitFor("the custom folder", () -> screen(activity).contains("Progetto Alfa - avvio"));
        // Only PEC empties it (the empty list's text shows); hiding receipts instead brings its mail back.
        filterSwitch(drawer, 2).performClick();
        waitFor("the empty folder", () -> screen(activity).contains("Nessun messaggio"));
        filterSwitch(drawer, 3).performClick();
        waitFor("the folder's mail", () -> screen(activity).contains("Progetto Alfa - avvio")
                && !screen(activity).contains("Nessun messaggio"));
        // The chooser switches the drawer to the account list: row 0 is the header, row 2 is the
        // current mailbox and row 4 adds a mailbox.
        activity.findViewById(R.id.drawerMenuChooserAccount).performClick();
        idle();
        assertTrue(drawerRows(drawer).startsWith("0: Mario Rossi mario.rossi@pec.example.it |1:|2: Mario Rossi "
                + "mario.rossi@pec.example.it|3:|4: Aggiungi casella|"));
        // Adding a mailbox starts NewMailboxActivity; the list is paused and stopped, as it would
        // be under the login screen.
        drawer.performItemClick(null, 4, 0);
        list.pause().stop();
        NewMailboxActivity login = Robolectric.buildActivity(NewMailboxActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.nmUserIdEditText)).setText(BIANCHI);
        ((EditText) login.findViewById(R.id.nmPasswordEditText)).setText(BIANCHI_PASSWORD);
        login.findViewById(R.id.nmNextButton).performClick();
        // The login screen finishing is the sign that the mailbox was added.
        waitFor("the mailbox added", login::isFinishing);
        // MailListActivity is singleTop: the login's CLEAR_TOP intent comes back to the list under it
        list.restart().newIntent(shadowOf(login).getNextStartedActivity()).resume();
        // The recycler view is looked up again rather than reusing rows; the new mailbox's inbox
        // holds 1101 and 1102.
        waitFor("the other inbox", () -> ids((RecyclerView) activity.findViewById(R.id.mailRecyclerView)).equals("1101 1102"));
        assertEquals(BIANCHI, activity.currentMailboxId);
        waitFor("the other header", () -> drawerRows(drawer).startsWith("0: Studio Bianchi studio.bianchi@pec.example.it"));
        activity.findViewById(R.id.drawerMenuChooserAccount).performClick();
        // Each click on the chooser toggles between accounts and folders; here it shows the new
        // mailbox's folders, with 1 unread mail and the folder Clienti at row 12.
        waitFor("the other folders", () -> drawerRows(drawer).contains("|5: Posta in arrivo 1|")
                && drawerRows(drawer).contains("|12: Clienti|"));

        // Back to the first mailbox from the account list.
        activity.findViewById(R.id.drawerMenuChooserAccount).performClick();
        idle();
        assertTrue(drawerRows(drawer).startsWith("0: Studio Bianchi studio.bianchi@pec.example.it |1:|2: Mario Rossi "
                + "mario.rossi@pec.example.it|3: Studio Bianchi studio.bianchi@pec.example.it|"));
        // Row 2 is Mario's mailbox; the receipt filter is still on, so the inbox shows 6 mails.
        drawer.performItemClick(null, 2, 0);
        waitFor("the first inbox", () -> ids((RecyclerView) activity.findViewById(R.id.mailRecyclerView)).equals("101 102 103 104 105 106"));
        assertEquals(MARIO, activity.currentMailboxId);
    }

    /**
     * Waits for layout, then turns the absolute position into a child index, because getChildAt
     * counts only laid-out rows; for example, position 2 with first visible 0 is child 2.
     */
    private static Switch filterSwitch(ExpandableListView drawer, int position) {
        idle();
        return drawer.getChildAt(position - drawer.getFirstVisiblePosition()).findViewById(R.id.itemSwitch);
    }

    /**
     * Mail ids in adapter order, separated by spaces, read from the adapter so that rows off
     * screen count as well.
     */
    private static String ids(RecyclerView rows) {
        StringBuilder out = new StringBuilder();
        MailListFragment.MailListAdapter adapter = (MailListFragment.MailListAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            out.append(i == 0 ? "" : " ").append(adapter.getItem(i).getMailId());
        }
        return out.toString();
    }

    /**
     * Only laid-out rows appear, numbered by absolute position; a row with no visible text comes
     * out as just "n:|".
     */
    private static String drawerRows(ExpandableListView drawer) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < drawer.getChildCount(); i++) {
            out.append(i + drawer.getFirstVisiblePosition()).append(':');
            texts(drawer.getChildAt(i), out);
            out.append('|');
        }
        return out.toString();
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree; a Switch is a
     * TextView, so its label counts too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
