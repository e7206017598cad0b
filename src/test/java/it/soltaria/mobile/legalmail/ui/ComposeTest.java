/*
 * Tests composing a mail from the mailbox list through to the mail server. HostProvider answers
 * the contacts authority with 299 contact rows and the file authority with name and size read from
 * a temporary directory, and the test registers it under both before opening the compose screen.
 * The draft is filled through its chips inputs, the stored signature and two picked attachments,
 * one of which is then removed. It is sent through the list screen's new-intent path, and the mail
 * the server records is checked field by field. Last, a mailto link is resolved and opened to
 * check that it prefills exactly one recipient.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.preference.SettingsManager;

/** Compose from the list's FAB with chips, contact suggestions, signature, attachments; send with undo; mailto links. */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest extends AppTest {

    /** The host's part: the device's contacts and the files a picker returns. */
    public static class HostProvider extends ContentProvider {
        /**
         * Shared by query and by the attach helper; the test writes its files here before
         * attaching them.
         */
        static final File DIR = new File(System.getProperty("java.io.tmpdir"), "compose-test-files");

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One provider class serves both registered authorities: the contacts authority gets
            // contact rows, and any other gets file metadata.
            if (uri.getAuthority().equals("com.android.contacts")) {
                MatrixCursor c = new MatrixCursor(projection);
                List<Object[]> rows = new ArrayList<>(Arrays.asList(new Object[][]{{1, "Anna Verdi", "anna.verdi@example.it"}, {2, "Luca Neri", "luca.neri@example.it"}}));
                // A few hundred contacts: more than WorkManager's output data holds.
                for (int i = 3; i < 300; i++) {
                    rows.add(new Object[]{i, "Collega " + i, "collega." + i + "@example.it"});
                }
                for (Object[] row : rows) {
                    List<Object> values = new ArrayList<>();
                    for (String col : projection) {
                        // Columns are filled by name: display_name gets the name, data1 the
                        // address, and every other requested column the id, so the cursor fits
                        // whatever projection the import asks for.
                        values.add(col.equals("display_name") ? row[1] : col.equals("data1") ? row[2] : row[0]);
                    }
                    c.addRow(values);
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Reports the last path segment as the display name and the file's real length as the
            // size; File.length returns 0 for a file that does not exist.
            c.addRow(new Object[]{uri.getLastPathSegment(), new File(DIR, uri.getLastPathSegment()).length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // This provider's openFile always throws, so every content read from it has to come
            // from somewhere else; the attach helper registers an input stream for each picked
            // file.
            throw new FileNotFoundException("no photo");
        }

        /**
         * Every URI reports text/plain, which fits both test attachments.
         */
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void composeWithChipsSignatureAttachmentsAndSend() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        // Contacts and storage permissions are granted before the compose screen exists, so the
        // contacts import and the attachment reads are allowed.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(HostProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(HostProvider.class, "host.files");
        HostProvider.DIR.mkdirs();
        Files.write(new File(HostProvider.DIR, "nota.txt").toPath(), "nota allegata".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(HostProvider.DIR, "bozza.txt").toPath(), "da togliere".getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the signature settings are in place before the compose
        // screen reads them.
        SettingsManager.getMailboxPreferences(MARIO).edit()
                .putBoolean(SettingsManager.PREF_SIGNATURE_USED_KEY, true).putString(SettingsManager.PREF_SIGNATURE_KEY, "Avv. Mario Rossi").commit();

        ActivityController<MailListActivity> list = openMailbox(MARIO);
        list.get().findViewById(R.id.fab).performClick();
        Intent compose = shadowOf(list.get()).getNextStartedActivity();
        ActivityController<NewDraftActivity> draft = Robolectric.buildActivity(NewDraftActivity.class, compose).setup();
        NewDraftActivity activity = draft.get();
        // The contacts import runs in the background; waiting for its flag makes sure suggestions
        // exist before anything is typed.
        waitFor("the contacts import", SettingsManager::isContactListUpdated);

        ChipsInput to = activity.findViewById(R.id.newdraftToChipsInput);
        type(to, "verdi");
        // Among the 299 contacts only one contains "verdi", so the suggestion list must narrow to
        // a single entry.
        assertEquals(1, to.getFilterableListView().getFilterableAdapter().getItemCount());
        ((ViewGroup) to.getFilterableListView().getChildAt(0)).getChildAt(0).performClick();
        assertEquals("anna.verdi@example.it", to.getSelectedChipList().get(0).getInfo());

        activity.findViewById(R.id.newdraftShowCCImageButton).performClick();
        type(activity.findViewById(R.id.newdraftCCChipsInput), "cc.uno@example.it,");
        type(activity.findViewById(R.id.newdraftCCNChipsInput), "ccn.due@example.it,");
        ((EditText) activity.findViewById(R.id.newdraftSubjectEditText)).setText("Parere");
        EditText body = activity.findViewById(R.id.newDraftBodyEditText);
        // The body starts as just the signature: two line separators, the "--" line, then the
        // signature text; text prepended later keeps the signature at the end.
        String signature = System.lineSeparator() + System.lineSeparator() + "--" + System.lineSeparator() + "Avv. Mario Rossi";
        assertEquals(signature, body.getText().toString());
        body.setText("Gentile collega," + body.getText());

        GridView grid = activity.findViewById(R.id.newdraftAttachmentGridView);
        attach(draft, "nota.txt");
        waitFor("the first attachment", () -> grid.getAdapter().getCount() == 1);
        attach(draft, "bozza.txt");
        waitFor("the second attachment", () -> grid.getAdapter().getCount() == 2);
        // getView builds row 1 from the adapter, and its delete button removes the second
        // attachment, bringing the count back to one.
        View second = grid.getAdapter().getView(1, null, grid);
        second.findViewById(R.id.aiDeleteButton).performClick();
        assertEquals(1, grid.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_send);
        // Send does not reach the server from the draft screen: it hands an ACTION_SEND_DRAFT
        // intent to the list and finishes the draft.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailListActivity.ACTION_SEND_DRAFT, send.getAction());
        assertTrue(activity.isFinishing());
        draft.pause().stop().destroy();
        // Records the count before sending, so the new mail is the one found at that index.
        int before = mailServer.sentMails(MARIO).size();
        // Giving the send intent to the list screen, which is still alive, makes it show the sent
        // notice before the mail reaches the server.
        list.newIntent(send);
        idle();
        assertTrue(screen(list.get()).contains(app().getString(R.string.mail_sent)));
        // Each poll runs the pending action job before asking the server, so the send goes through
        // inside the wait; the server count is checked only when runActionJob returns true.
        waitFor("the mail in Sent", () -> runActionJob() && mailServer.sentMails(MARIO).size() > before);

        JsonObject sent = mailServer.sentMails(MARIO).get(before);
        assertEquals("Parere", sent.get("subject").getAsString());
        assertEquals("Gentile collega," + signature, sent.get("body").getAsString());
        assertEquals("anna.verdi@example.it", sent.getAsJsonArray("to").get(0).getAsJsonObject().get("mail").getAsString());
        List<String> cc = new ArrayList<>();
        for (JsonElement e : sent.getAsJsonArray("cc")) cc.add(e.getAsJsonObject().get("mail").getAsString());
        // The CC and CCN addresses both end up in the cc array, in that order; the trailing comma
        // typed after each one turned it into a chip.
        assertEquals(List.of("cc.uno@example.it", "ccn.due@example.it"), cc);
        assertEquals(1, sent.getAsJsonArray("attachments").size());
        // Only nota.txt is left, because bozza.txt was deleted from the grid before sending.
        assertEquals("nota.txt", sent.getAsJsonArray("attachments").get(0).getAsJsonObject().get("filename").getAsString());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:luca.neri@example.it?subject=Incontro"));
        // The manifest must route a mailto ACTION_VIEW intent to the compose screen.
        assertEquals(NewDraftActivity.class.getName(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        NewDraftActivity linked = Robolectric.buildActivity(NewDraftActivity.class, link).setup().get();
        idle();
        List<? extends ChipInterface> linkTo = ((ChipsInput) linked.findViewById(R.id.newdraftToChipsInput)).getSelectedChipList();
        assertEquals("luca.neri@example.it", linkTo.get(0).getInfo());
        // The subject parameter in the link adds no recipient, so there is exactly one chip.
        assertEquals(1, linkTo.size());
    }

    /** The attach menu item, then the picker's answer as the host gives it. */
    private static void attach(ActivityController<NewDraftActivity> draft, String name) {
        Activity activity = draft.get();
        Uri uri = Uri.parse("content://host.files/" + name);
        // The resolver shadow serves the picked URI from the file in DIR; a missing file fails the
        // test with an AssertionError.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(new File(HostProvider.DIR, name));
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(activity).clickMenuItem(R.id.action_attach);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The draft is paused before the picker's result arrives and resumed after it, as when the
        // user comes back from the picker.
        draft.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        draft.resume();
        idle();
    }
}
