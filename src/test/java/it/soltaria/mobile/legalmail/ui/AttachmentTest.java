/*
 * Exercises attachments in the mail detail screen. Tapping a grid row that is not downloaded
 * starts a download, tapping it again opens the file through the app's content URI, and tapping it
 * while it downloads cancels it. An event subscriber makes that cancelling tap by posting it to
 * the main looper on the first progress event; the test then checks the WorkManager state, the
 * cache file and the row's progress bars. The downloaded PDF then opens in PDFWebViewActivity
 * behind a password dialog, and its open-in, share and save actions are tried before the mail
 * itself is printed to a PDF. The helpers poll with waitFor and idle the main looper after each
 * tap, because downloads, copies and printing do not finish within the tap.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.unit.worker.DownloadAttachmentWorker;
import it.soltaria.mobile.legalmail.util.AttachmentUtils;

/** Attachments download through WorkManager, can be cancelled, open through the FileProvider; PDFs in PDFWebViewActivity; print. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest extends AppTest {

    /**
     * Every opened or shared file URI must start with this prefix; the check uses startsWith, so
     * any path after the provider authority passes.
     */
    private static final String AUTHORITY = "content://it.soltaria.mobile.legalmail.fileprovider/";

    @Test
    public void downloadAndOpenAttachments() throws Exception {
        // Registers an activity for ACTION_VIEW and ACTION_SEND on any MIME type, so the open and
        // share intents resolve on the test device.
        installViewer();
        signIn(MARIO, MARIO_PASSWORD);
        fetchMails(MARIO, "INBOX");

        // the envelope's daticert.xml: download with progress, then it opens through the FileProvider
        MailDetailActivity envelope = openMail(new Intent(app(), MailDetailActivity.class).setAction(MailDetailActivity.ACTION_SHOW_ENVELOPE)
                .putExtra("mailboxId", MARIO).putExtra("folderId", "INBOX").putExtra("mailId", "101"));
        GridView grid = waitForAttachments(envelope);
        // The envelope's attachments are fetched under the mail id with an /envelope suffix; the
        // first one is the daticert shown in grid row 0.
        Attachment daticert = DataManager.getInstance().fetchMail(MARIO, "INBOX", "101/envelope").getAttachments().get(0);
        click(grid, 0);
        // The first tap on a row that is not yet downloaded starts the download, which shows as
        // the indeterminate bar.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.aiIndeterminateProgressBar).getVisibility());
        downloaded(grid, daticert);
        // The content is checked, not only the file's existence, so an empty or truncated download
        // fails here.
        assertTrue(new String(Files.readAllBytes(AttachmentUtils.fileForAttachment(daticert, false).toPath()), StandardCharsets.UTF_8)
                .contains("<identificativo>opec-101</identificativo>"));
        // A second tap on the row, now downloaded, opens the file instead of downloading it again.
        click(grid, 0);
        Intent view = shadowOf(envelope).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString(), view.getData().toString().startsWith(AUTHORITY));
        // read() returns -1 at end of stream, so a result above zero shows the URI gives back real
        // content that does not start with a zero byte.
        assertTrue(app().getContentResolver().openInputStream(view.getData()).read() > 0);

        // a download cancelled while its progress comes in stops: no file is kept and the row is back to "not downloaded"
        MailDetailActivity mail = openMail(new Intent(app(), MailDetailActivity.class).setAction("it.soltaria.mobile.legalmail.OPEN_MAIL")
                .putExtra("mailboxId", MARIO).putExtra("folderId", "INBOX").putExtra("mailId", "106"));
        GridView pdfGrid = waitForAttachments(mail);
        Attachment statement = DataManager.getInstance().fetchMail(MARIO, "INBOX", "106").getAttachments().get(0);
        // Row 1 holds the attachment whose download is cancelled; row 0 holds the encrypted PDF
        // that is opened later.
        Attachment movements = DataManager.getInstance().fetchMail(MARIO, "INBOX", "106").getAttachments().get(1);
        AtomicBoolean tapped = new AtomicBoolean();
        AtomicBoolean cancelled = new AtomicBoolean();
        // The cancel is the second tap on row 1 while its download runs. getAndSet lets only the
        // first positive progress event post that tap, so later progress events post no more taps.
        // The tap is posted to the main looper because the grid click has to run there.
        EventSubscriber user = event -> {
            if (event.tag.equals("Download Attachment Cancelled")) {
                cancelled.set(true);
            } else if (((JSONObject) event.payload).optInt("progress") > 0 && !tapped.getAndSet(true)) {
                new Handler(Looper.getMainLooper()).post(() -> pdfGrid.performItemClick(pdfGrid.getChildAt(1), 1, 1));
            }
        };
        EventDispatcher.getInstance().subscribe(user, "Download Attachment Progress", "Download Attachment Cancelled");
        click(pdfGrid, 1);
        // Waits for both the cancel event and the removal of the partial cache file before
        // checking anything else.
        waitFor("the cancel", () -> cancelled.get() && !AttachmentUtils.cacheFileForAttachment(movements, false).exists());
        // A short idle lets the main-looper work queued by the cancel, such as the row update, run
        // before the subscriber is removed and the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        EventDispatcher.getInstance().unsubscribe(user, "Download Attachment Progress", "Download Attachment Cancelled");
        WorkManager work = WorkManager.getInstance(app());
        // Downloads are tagged with the worker's class name, so this list also holds the earlier
        // daticert download; anyMatch finds the cancelled one among them.
        assertTrue(work(work).stream().anyMatch(info -> info.getState() == WorkInfo.State.CANCELLED));
        assertFalse(AttachmentUtils.isDownloaded(movements));
        assertEquals(View.GONE, pdfGrid.getChildAt(1).findViewById(R.id.aiIndeterminateProgressBar).getVisibility());
        assertEquals(View.GONE, pdfGrid.getChildAt(1).findViewById(R.id.aiProgressBar).getVisibility());

        // downloaded, the encrypted PDF opens in PDFWebViewActivity, which asks its password again until it is the right one
        click(pdfGrid, 0);
        // The same two taps as for daticert: the first downloads, and the second opens, here in
        // PDFWebViewActivity rather than through ACTION_VIEW.
        downloaded(pdfGrid, statement);
        click(pdfGrid, 0);
        Intent pdfIntent = shadowOf(mail).getNextStartedActivity();
        assertEquals(PDFWebViewActivity.class.getName(), pdfIntent.getComponent().getClassName());
        PDFWebViewActivity pdf = Robolectric.buildActivity(PDFWebViewActivity.class, pdfIntent).setup().get();
        idle();
        // The first password is refused and a new dialog asks again; the second is accepted, so
        // its dialog closes and no newer one replaces it.
        AlertDialog wrong = typePassword("sbagliata");
        AlertDialog ask = typePassword("segreta");
        assertNotSame(wrong, ask);
        assertEquals(ask, ShadowDialog.getLatestDialog());
        assertFalse(ask.isShowing());
        assertEquals("estratto_conto.pdf", pdf.getTitle().toString());
        // Once the PDF has rendered, its content description carries the file name and the page
        // count.
        assertEquals("estratto_conto.pdf, 1 page", String.valueOf(pdf.findViewById(R.id.pdfView).getContentDescription()));

        // open in, share, save (the document picker answers with a new file)
        shadowOf(pdf).clickMenuItem(R.id.mdetail_open_in);
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        // The chooser wraps the view intent, whose data must be the same URI the PDF screen was
        // opened with.
        assertEquals(pdfIntent.getParcelableExtra("uri"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        shadowOf(pdf).clickMenuItem(R.id.mdetail_send_to);
        assertEquals(pdfIntent.getParcelableExtra("uri"), shadowOf(pdf).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
        // Storage permission is granted before Save is tapped, so the save goes on to the document
        // picker.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(pdf).clickMenuItem(R.id.mdetail_download);
        Intent create = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        java.io.File saved = new java.io.File(app().getFilesDir(), "saved.pdf");
        // The picker answers with a file URI in app storage, so the copy can be checked directly
        // on disk.
        shadowOf(pdf).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        waitFor("the copy", saved::exists);
        // The file can exist before it is fully written, so a second wait compares its length with
        // the downloaded attachment's.
        waitFor("the copy", () -> saved.length() == AttachmentUtils.fileForAttachment(statement, false).length());

        // print the mail to PDF: the share sheet gets the printout
        shadowOf(mail).clickMenuItem(R.id.mdetail_print);
        Intent[] share = new Intent[1];
        // The printout is produced asynchronously; the one-element array lets the lambda keep the
        // intent it found, since a lambda cannot assign a local variable.
        waitFor("the printout", () -> (share[0] = shadowOf(mail).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        Uri printout = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(printout), printout.toString().startsWith(AUTHORITY));
        byte[] head = new byte[5];
        app().getContentResolver().openInputStream(printout).read(head);
        // The first five bytes must be the PDF header; ISO-8859-1 maps each byte to exactly one
        // character.
        assertEquals("%PDF-", new String(head, StandardCharsets.ISO_8859_1));
    }

    private static List<WorkInfo> work(WorkManager work) {
        try {
            // The call returns a future, and get blocks until WorkManager answers; any failure is
            // rethrown unchecked so the helper can be used inside a stream expression.
            return work.getWorkInfosByTag(DownloadAttachmentWorker.class.getName()).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static GridView waitForAttachments(MailDetailActivity activity) {
        GridView grid = activity.findViewById(R.id.mdAttachmentGridView);
        // Waits until the grid is visible and has laid-out rows, because the clicks that follow
        // use getChildAt on those rows.
        waitFor("the attachments", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0);
        return grid;
    }

    /** Waits until the file is there and the row shows it downloaded (no progress). */
    private static void downloaded(GridView grid, Attachment attachment) {
        // Only row 0 is checked, so this helper suits the daticert and the statement, which both
        // sit in the first row.
        waitFor(attachment.getFilename() + " downloaded", () -> AttachmentUtils.isDownloaded(attachment)
                && grid.getChildAt(0).findViewById(R.id.aiIndeterminateProgressBar).getVisibility() == View.GONE
                && grid.getChildAt(0).findViewById(R.id.aiProgressBar).getVisibility() == View.GONE);
    }

    /** Types the password into the dialog shown and taps OK; returns that dialog. */
    private static AlertDialog typePassword(String password) {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The password field is found by type anywhere in the dialog's view tree, not by id.
        find(ask.getWindow().getDecorView(), EditText.class).setText(password);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ask;
    }

    private static void click(GridView grid, int position) {
        // Passes the position as the item id too, then idles so the click's effects run before the
        // caller checks them.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /** The host's part: an app views and receives any content. */
    private static void installViewer() throws Exception {
        // addActivityIfNotPresent registers the viewer only once, even if this helper is called
        // again.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }
}
