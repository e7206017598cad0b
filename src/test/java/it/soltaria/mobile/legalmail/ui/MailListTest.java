/*
 * Exercises one folder's mail list against the fake server: the first page's content, a change
 * made by a second client and picked up on refresh, both sort orders, paging past 30 mails, and
 * emptying the Trash through its dialog. The second client is webmail, which signs in with
 * HttpURLConnection and sends one JSON request carrying the XSRF token and session cookie from the
 * auth answer. All stages use the same mailbox in order, so later counts include mails added
 * earlier.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;

/** The mail list of a folder, its pages, pull to refresh, sort, and the emptying of the Trash. */
@RunWith(RobolectricTestRunner.class)
public class MailListTest extends AppTest {

    /**
     * Folder ids as used in open-folder intents and in the server's "folder" field.
     */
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
        // Position 6 of the newest-first list is a delivery receipt.
        assertEquals("CONSEGNA: Richiesta documenti", item(fragment, 6).getSubject());

        // Another client reads mail 101; pulling the list down (the fragment is the layout's refresh listener) brings the change.
        webmail(MARIO, MARIO_PASSWORD, "PUT", "mail", "{\"messagesSet\":[{\"mailboxId\":\"" + MARIO
                + "\",\"folderId\":\"INBOX\",\"msgId\":\"101\"}],\"flags\":[{\"flag\":\"SEEN\",\"value\":true}]}");
        fragment.onRefresh();
        waitFor("mail 101 seen", () -> item(fragment, 0).isSeen());

        // Unseen first: the unseen ones (102, 104, 108) by date, then the seen ones.
        sort(activity, "Non letti prima");
        // The unseen 102, 104 and 108 come first, then the seen 101, 103, 105, 106 and 107; date
        // order puts 108 before 107.
        assertEquals("102 104 108 101 103 105 106 107", ids(fragment));
        sort(activity, "Più recenti");
        assertEquals("101 102 103 104 105 106 108 107", ids(fragment));

        // Paging: 23 mails sent from the webmail bring their acceptance receipts, 31 inbox mails, 30 a page;
        // a scroll to the end asks for the next page.
        for (int i = 0; i < 23; i++) {
            // Each round creates an empty draft, takes its virtualId from messageIdentifier, sets
            // the subject and recipient, and sends it.
            String draft = JsonParser.parseString(webmail(MARIO, MARIO_PASSWORD, "POST", "mail/" + MARIO + "/draft", "{}"))
                    .getAsJsonObject().getAsJsonObject("messageIdentifier").get("virtualId").getAsString();
            String path = "mail/" + MARIO + "/f/INBOX%252FDraft/m/" + draft;
            webmail(MARIO, MARIO_PASSWORD, "PUT", path, "{\"subject\":\"Invio " + i + "\",\"to\":[\"ufficio@pec.tribunale.example.it\"]}");
            webmail(MARIO, MARIO_PASSWORD, "POST", path + "/send", "{}");
        }
        fragment.onRefresh();
        waitFor("the first page", () -> rows.getAdapter().getItemCount() == 30);
        // A 100000-pixel scroll reaches the end of the list, which asks for the next page holding
        // the 31st mail.
        rows.scrollBy(0, 100000);
        waitFor("the second page", () -> rows.getAdapter().getItemCount() == 31);

        // Emptying the Trash, confirmed in the dialog, empties the server's folder and the list.
        Intent trash = new Intent(activity, MailListActivity.class).setAction(BaseActivity.ACTION_OPEN_FOLDER)
                .putExtra("mailboxId", MARIO).putExtra("folderId", TRASH).putExtra("folderName", "Cestino");
        MailListActivity trashList = Robolectric.buildActivity(MailListActivity.class, trash).setup().get();
        waitFor("the trash mail", () -> screen(trashList).contains("Newsletter novembre"));
        // The clear item must be handled (true), and the dialog's positive button is what actually
        // empties the folder.
        assertTrue(trashList.onOptionsItemSelected(shadowOf(trashList).getOptionsMenu().findItem(R.id.m_main_clear)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Emptying the Trash removes mail 401 from the server completely, so its lookup returns
        // null.
        waitFor("the trash emptied", () -> mailServer.mail(MARIO, "401") == null);
        waitFor("the empty trash list", () -> screen(trashList).contains("Nessun messaggio"));
        assertFalse(screen(trashList).contains("Newsletter novembre"));
        // The inbox mail stays where it was.
        assertEquals(INBOX, mailServer.mail(MARIO, "101").get("folder").getAsString());
    }

    /** Taps the toolbar's sort action, then the row of its popup showing the text. */
    private static void sort(MailListActivity activity, String row) {
        // The idle lets the popup show before popupRow looks for the row.
        activity.findViewById(R.id.m_main_sort_menu).performClick();
        idle();
        popupRow(activity, row);
    }

    private static MailListFragment fragment(MailListActivity activity) {
        // The fragment is found by its tag in the activity's fragment manager.
        return (MailListFragment) activity.getSupportFragmentManager().findFragmentByTag(MailListFragment.TAG);
    }

    private static Mail item(MailListFragment fragment, int position) {
        return ((MailListFragment.MailListAdapter) ((RecyclerView) fragment.getView()
                .findViewById(R.id.mailRecyclerView)).getAdapter()).getItem(position);
    }

    /**
     * Mail ids in adapter order, separated by spaces, read through item so that rows off screen
     * count as well.
     */
    private static String ids(MailListFragment fragment) {
        StringBuilder out = new StringBuilder();
        RecyclerView rows = fragment.getView().findViewById(R.id.mailRecyclerView);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            out.append(i == 0 ? "" : " ").append(item(fragment, i).getMailId());
        }
        return out.toString();
    }

    /** Another client of the same mailbox (the webmail): signs in, sends one request and gives its answer. */
    private static String webmail(String user, String password, String method, String path, String json) throws Exception {
        // Each call signs in again, so the token and cookie always come from a fresh session.
        HttpURLConnection auth = post(new URL(mailServer.baseUrl() + "auth"), "POST",
                "{\"userid\":\"" + user + "\",\"password\":\"" + password + "\"}", null, null);
        String token = auth.getHeaderField("X-MWEB-XSRF-TOKEN");
        // Only the name=value part before the first ';' of the Set-Cookie header is sent back.
        String cookie = auth.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection c = post(new URL(mailServer.baseUrl() + path), method, json, token, cookie);
        // Any answer other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends any method with the JSON as body; the token and cookie are set together, only when the
     * token is non-null, as in the auth call.
     */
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
        // Reading the response code completes the request, so the caller can read headers and the
        // code from the returned connection.
        c.getResponseCode();
        return c;
    }
}
