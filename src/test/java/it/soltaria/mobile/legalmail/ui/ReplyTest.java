/*
 * Drives the mail-detail answer buttons against the test mail server: each answer builds a
 * NewDraftActivity from the intent the detail screen starts, then waits until its fragment holds
 * the draft made on the server. The reply is checked both on the server and in the composer
 * fields. Reply all and forward go through send, which taps the composer's send button and passes
 * the started intent to one shared MailListActivity. Sent mails are then read back from MARIO's
 * Sent list and compared by subject, addresses, body and attachments.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;

/** Reply, reply all and forward from the mail screen make the draft on the server and open it filled in; reply all and forward are sent. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest extends AppTest {

    @Test
    public void replyReplyAllForward() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        fetchMails(MARIO, "INBOX");

        // A plain reply goes only to the sender: the To chips hold the sender's address and the CC
        // chips stay empty.
        NewDraftActivity reply = answer("102", R.id.mdReplyButton);
        JsonObject draft = serverDraft(reply);
        assertEquals("R: Riunione di venerdi", draft.get("subject").getAsString());
        assertEquals("R: Riunione di venerdi", ((EditText) reply.findViewById(R.id.newdraftSubjectEditText)).getText().toString());
        // The quoted original must carry both the sender header and the original text; the body is
        // passed as the assertion message, so a failure shows it.
        String body = ((EditText) reply.findViewById(R.id.newDraftBodyEditText)).getText().toString();
        assertTrue(body, body.contains("Da: laura.bianchi@example.com") && body.contains("confermi la riunione di venerdi"));
        assertEquals(List.of("laura.bianchi@example.com"), chips(reply, R.id.newdraftToChipsInput));
        assertEquals(List.of(), chips(reply, R.id.newdraftCCChipsInput));

        // Reply all and forward are sent from the composer; the list runs the send through the Outbox.
        ActivityController<MailListActivity> list = openMailbox(MARIO);
        // Reply all keeps the sender in To and puts the other recipient in CC, as the sent mail's
        // address lists show.
        JsonObject sent = send(list, answer("102", R.id.mdReplyAllButton));
        assertEquals("R: Riunione di venerdi", sent.get("subject").getAsString());
        assertEquals(List.of("laura.bianchi@example.com"), mails(sent.getAsJsonArray("to")));
        assertEquals(List.of("paolo.verdi@example.com"), mails(sent.getAsJsonArray("cc")));
        assertTrue(sent.get("body").getAsString().contains("confermi la riunione di venerdi"));

        NewDraftActivity forward = answer("103", R.id.mdForwardButton);
        // The expected subject has two prefixes while the attached message's own subject has none;
        // the To chips start empty, so a recipient has to be typed.
        assertEquals("I: I: Preventivo lavori", ((EditText) forward.findViewById(R.id.newdraftSubjectEditText)).getText().toString());
        assertEquals(List.of(), chips(forward, R.id.newdraftToChipsInput));
        GridView grid = forward.findViewById(R.id.newdraftAttachmentGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Preventivo lavori.eml", ((Attachment) grid.getAdapter().getItem(0)).getFilename());
        // The address is typed with a trailing comma; the sent mail's To list must then hold
        // exactly this one address.
        type(forward.findViewById(R.id.newdraftToChipsInput), "anna.neri@example.com,");
        sent = send(list, forward);
        assertEquals("I: I: Preventivo lavori", sent.get("subject").getAsString());
        assertEquals(List.of("anna.neri@example.com"), mails(sent.getAsJsonArray("to")));
        assertTrue(sent.get("body").getAsString().contains("Ti inoltro il preventivo ricevuto ieri."));
        JsonArray attachments = sent.getAsJsonArray("attachments");
        assertEquals(1, attachments.size());
        assertEquals("Preventivo lavori", attachments.get(0).getAsJsonObject().getAsJsonObject("message").get("subject").getAsString());
    }

    /** Taps the composer's send, then hands its intent to the list, which sends after the undo time; the mail in Sent. */
    private static JsonObject send(ActivityController<MailListActivity> list, NewDraftActivity composer) {
        composer.findViewById(R.id.action_send).performClick();
        Intent send = shadowOf(composer).getNextStartedActivity();
        assertEquals(MailListActivity.ACTION_SEND_DRAFT, send.getAction());
        assertTrue(composer.isFinishing());
        // before is the Sent count ahead of this send, so the new mail is the one at that index:
        // with 0 mails already sent, the wait ends at a count of 1 and get(0) is returned.
        int before = mailServer.sentMails(MARIO).size();
        list.newIntent(send);
        // runActionJob() is evaluated first each time the condition is checked, and the Sent count
        // only when it returns true.
        waitFor("the mail in Sent", () -> runActionJob() && mailServer.sentMails(MARIO).size() > before);
        return mailServer.sentMails(MARIO).get(before);
    }

    private static List<String> mails(JsonArray addresses) {
        List<String> out = new ArrayList<>();
        // Each element must be an object with a mail field; a bare string element would make
        // getAsJsonObject throw.
        for (JsonElement e : addresses) out.add(e.getAsJsonObject().get("mail").getAsString());
        return out;
    }

    /** Opens the mail as the app does, taps the answer button and opens the composer it starts. */
    private static NewDraftActivity answer(String mailId, int button) {
        MailDetailActivity detail = Robolectric.buildActivity(MailDetailActivity.class, new Intent(app(), MailDetailActivity.class)
                .setAction("it.soltaria.mobile.legalmail.OPEN_MAIL").putExtra("mailboxId", MARIO).putExtra("folderId", "INBOX")
                .putExtra("folderName", "Posta in arrivo").putExtra("mailId", mailId)).setup().get();
        idle();
        detail.findViewById(button).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(NewDraftActivity.ACTION_CREATE_DRAFT_FROM_MAIL, intent.getAction());
        NewDraftActivity composer = Robolectric.buildActivity(NewDraftActivity.class, intent).setup().get();
        // The composer receives its draft from the server after it starts, and currentDraft stays
        // null until then; serverDraft reads it, so it must not run earlier.
        waitFor("the draft from the server", () -> fragment(composer).currentDraft != null);
        return composer;
    }

    private static NewDraftFragment fragment(NewDraftActivity activity) {
        // findFragmentByTag answers null when no fragment has this tag, and callers would then
        // fail on currentDraft.
        return (NewDraftFragment) activity.getSupportFragmentManager().findFragmentByTag(NewDraftFragment.TAG);
    }

    private static JsonObject serverDraft(NewDraftActivity activity) {
        JsonObject draft = mailServer.mail(MARIO, fragment(activity).currentDraft.getMailId());
        // The folder value is compared verbatim, encoded form included.
        assertEquals("INBOX%252FDraft", draft.get("folder").getAsString());
        return draft;
    }

    private static List<String> chips(NewDraftActivity activity, int input) {
        List<String> out = new ArrayList<>();
        // Each selected chip's getInfo is the value the assertions compare with plain addresses.
        for (ChipInterface chip : ((ChipsInput) activity.findViewById(input)).getSelectedChipList()) out.add(chip.getInfo());
        return out;
    }
}
