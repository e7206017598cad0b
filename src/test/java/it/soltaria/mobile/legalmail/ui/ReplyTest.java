package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.network.NetworkManager;

/** J9: reply, reply all and forward from the mail screen make the draft on the server and open it filled in. */
@RunWith(RobolectricTestRunner.class)
public class ReplyTest extends AppTest {

    @Test
    public void replyReplyAllForward() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        NetworkManager.getInstance().mailList(MARIO, "INBOX", 0, 30, NetworkManager.FilterBy.ALL, NetworkManager.OrderBy.DATE)
                .get(20, TimeUnit.SECONDS);

        NewDraftActivity reply = answer("102", R.id.mdReplyButton);
        JsonObject draft = serverDraft(reply);
        assertEquals("R: Riunione di venerdi", draft.get("subject").getAsString());
        assertEquals("R: Riunione di venerdi", ((EditText) reply.findViewById(R.id.newdraftSubjectEditText)).getText().toString());
        String body = ((EditText) reply.findViewById(R.id.newDraftBodyEditText)).getText().toString();
        assertTrue(body, body.contains("Da: laura.bianchi@example.com") && body.contains("confermi la riunione di venerdi"));
        assertEquals(List.of("laura.bianchi@example.com"), chips(reply, R.id.newdraftToChipsInput));
        assertEquals(List.of(), chips(reply, R.id.newdraftCCChipsInput));

        NewDraftActivity replyAll = answer("102", R.id.mdReplyAllButton);
        assertEquals(List.of("laura.bianchi@example.com"), chips(replyAll, R.id.newdraftToChipsInput));
        assertEquals(List.of("paolo.verdi@example.com"), chips(replyAll, R.id.newdraftCCChipsInput));
        assertEquals("paolo.verdi@example.com", serverDraft(replyAll).getAsJsonArray("cc").get(0).getAsJsonObject().get("mail").getAsString());

        NewDraftActivity forward = answer("103", R.id.mdForwardButton);
        assertEquals("I: I: Preventivo lavori", ((EditText) forward.findViewById(R.id.newdraftSubjectEditText)).getText().toString());
        assertEquals(List.of(), chips(forward, R.id.newdraftToChipsInput));
        GridView grid = forward.findViewById(R.id.newdraftAttachmentGridView);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Preventivo lavori.eml", ((Attachment) grid.getAdapter().getItem(0)).getFilename());
        assertEquals(1, serverDraft(forward).getAsJsonArray("attachments").size());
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
        waitFor("the draft from the server", () -> fragment(composer).currentDraft != null);
        return composer;
    }

    private static NewDraftFragment fragment(NewDraftActivity activity) {
        return (NewDraftFragment) activity.getSupportFragmentManager().findFragmentByTag(NewDraftFragment.TAG);
    }

    private static JsonObject serverDraft(NewDraftActivity activity) {
        JsonObject draft = mailServer.mail(MARIO, fragment(activity).currentDraft.getMailId());
        assertEquals("INBOX%252FDraft", draft.get("folder").getAsString());
        return draft;
    }

    private static List<String> chips(NewDraftActivity activity, int input) {
        List<String> out = new ArrayList<>();
        for (ChipInterface chip : ((ChipsInput) activity.findViewById(input)).getSelectedChipList()) out.add(chip.getInfo());
        return out;
    }
}
