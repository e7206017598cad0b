package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;

/** J4: the mail list of a folder, its pages, pull to refresh, sort, and the emptying of the Trash. */
@RunWith(RobolectricTestRunner.class)
public class MailListTest extends AppTest {

    private static final String INBOX = "INBOX", TRASH = "INBOX%252FTrash";

    @Test
    public void inboxPagesRefreshSortAndEmptyTrash() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        MailListActivity activity = openMailbox(MARIO).get();
        MailListFragment fragment = fragment(activity);
        RecyclerView rows = activity.findViewById(R.id.mailRecyclerView);

        // The server's 8 inbox mails, newest first, with the previews the server computes.
        waitFor("the inbox page", () -> rows.getAdapter().getItemCount() == 8
                && screen(activity).contains("si trasmette in allegato la convocazione"));
        assertEquals("POSTA CERTIFICATA: Convocazione assemblea", item(fragment, 0).getSubject());
        assertEquals("CONSEGNA: Richiesta documenti", item(fragment, 6).getSubject());

        // The next page (from the 5th mail on, as the scroll listener asks) keeps the first page.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.mailSwipeContainer);
        fragment.requestDataRefresh(true, 4, 34);
        waitFor("the next page", () -> !swipe.isRefreshing());
        assertEquals(8, rows.getAdapter().getItemCount());

        // Another client reads mail 101; pulling the list down brings the change.
        webmail(MARIO, MARIO_PASSWORD, "PUT", "mail", "{\"messagesSet\":[{\"mailboxId\":\"" + MARIO
                + "\",\"folderId\":\"INBOX\",\"msgId\":\"101\"}],\"flags\":[{\"flag\":\"SEEN\",\"value\":true}]}");
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        waitFor("mail 101 seen", () -> item(fragment, 0).isSeen());

        // Unseen first: the unseen ones (102, 104, 108) by date, then the seen ones.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.m_main_sort_menu));
        sort(activity, R.id.sort_unseen_first);
        assertEquals("102 104 108 101 103 105 106 107", ids(fragment));
        sort(activity, R.id.sort_most_recent_date);
        assertEquals("101 102 103 104 105 106 108 107", ids(fragment));

        // Emptying the Trash, confirmed in the dialog, empties the server's folder and the list.
        Intent trash = new Intent(activity, MailListActivity.class).setAction(BaseActivity.ACTION_OPEN_FOLDER)
                .putExtra("mailboxId", MARIO).putExtra("folderId", TRASH).putExtra("folderName", "Cestino");
        MailListActivity trashList = Robolectric.buildActivity(MailListActivity.class, trash).setup().get();
        waitFor("the trash mail", () -> screen(trashList).contains("Newsletter novembre"));
        assertTrue(trashList.onOptionsItemSelected(shadowOf(trashList).getOptionsMenu().findItem(R.id.m_main_clear)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the trash emptied", () -> mailServer.mail(MARIO, "401") == null);
        waitFor("the empty trash list", () -> screen(trashList).contains("Nessun messaggio"));
        assertFalse(screen(trashList).contains("Newsletter novembre"));
        assertEquals(INBOX, mailServer.mail(MARIO, "101").get("folder").getAsString());
    }

    /** Picks an item of the sort popup the menu's sort action has opened. */
    private static void sort(MailListActivity activity, int itemId) throws Exception {
        ((PopupMenu) field(activity, MailListActivity.class, "sortPopupMenu")).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static MailListFragment fragment(MailListActivity activity) {
        return (MailListFragment) activity.getSupportFragmentManager().findFragmentByTag(MailListFragment.TAG);
    }

    private static Mail item(MailListFragment fragment, int position) {
        return ((MailListFragment.MailListAdapter) ((RecyclerView) fragment.getView()
                .findViewById(R.id.mailRecyclerView)).getAdapter()).getItem(position);
    }

    private static String ids(MailListFragment fragment) {
        StringBuilder out = new StringBuilder();
        RecyclerView rows = fragment.getView().findViewById(R.id.mailRecyclerView);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            out.append(i == 0 ? "" : " ").append(item(fragment, i).getMailId());
        }
        return out.toString();
    }

    /** Another client of the same mailbox (the webmail): signs in and sends one request. */
    private static void webmail(String user, String password, String method, String path, String json) throws Exception {
        HttpURLConnection auth = post(new URL(mailServer.baseUrl() + "auth"), "POST",
                "{\"userid\":\"" + user + "\",\"password\":\"" + password + "\"}", null, null);
        String token = auth.getHeaderField("X-MWEB-XSRF-TOKEN");
        String cookie = auth.getHeaderField("Set-Cookie").split(";")[0];
        assertEquals(200, post(new URL(mailServer.baseUrl() + path), method, json, token, cookie).getResponseCode());
    }

    private static HttpURLConnection post(URL url, String method, String json, String token, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("X-MWEB-XSRF-TOKEN", token);
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        return c;
    }
}
