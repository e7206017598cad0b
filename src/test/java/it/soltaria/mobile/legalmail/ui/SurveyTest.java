/*
 * Signs in, opens the live chat from the mailbox drawer and, once the chat SDK's contact is
 * connected, drives the agent side through the chat backend's agent endpoints. Closing the chat
 * brings up an alert whose positive button starts SurveyActivity. The survey is filled in across a
 * recreate and sent, and the stored form is then read back from the backend's surveys endpoint.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalverex.sdk.Jalverex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;

/** When the agent closes the chat the survey opens; rating, note and transcript address reach the backend. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest extends AppTest {

    @Test
    public void agentClosesChatAndSurveyIsStored() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        ActivityController<MailListActivity> list = openMailbox(AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount()));
        drawerLiveChat(list);
        openChat(list);
        waitFor("chat", () -> Jalverex.manager().contact().isConnectedAndAuthenticated());
        // The contact id names this chat in every backend path below.
        String contactId = Jalverex.manager().contact().contactID;
        chat("POST", "agent/" + contactId + "/online", "{}");
        waitFor("agent joined", () -> Jalverex.manager().contact()._hasAgent());

        chat("POST", "agent/" + contactId + "/close", null);
        // A one-element array lets the lambda hand out the dialog it found; the assignment inside
        // the condition is never null there, because the instanceof check has already passed.
        android.app.AlertDialog[] cleared = {null};
        waitFor("chat closed alert", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && (cleared[0] = (android.app.AlertDialog) ShadowDialog.getLatestDialog()) != null);
        cleared[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent survey = started(SurveyActivity.class);
        ActivityController<SurveyActivity> surveyScreen = Robolectric.buildActivity(SurveyActivity.class, survey).setup();
        // The rating bar gets four right-arrow presses, and the stored form is expected to hold a
        // rating of 4.
        for (int i = 0; i < 4; i++) {
            surveyScreen.get().findViewById(R.id.ratingBar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        // Turned (a tablet follows the sensor): the stars come back from the saved state.
        SurveyActivity activity = surveyScreen.recreate().get();
        ((TextView) activity.findViewById(R.id.note)).setText("  Gentile e veloce ");
        // Turning on this switch is what adds the two email fields to the stored form.
        activity.findViewById(R.id.switchChat).performClick();
        activity.findViewById(R.id.sendSurvey).performClick();
        waitFor("survey sent", activity::isFinishing);

        JsonObject form = JsonParser.parseString(chat("GET", "surveys/" + contactId, null)).getAsJsonObject()
                .getAsJsonArray("forms").get(0).getAsJsonObject();
        // The form is flattened as its name followed by key=value pairs in field order, so a
        // change in field order also fails the check.
        StringBuilder fields = new StringBuilder(form.get("name").getAsString());
        form.getAsJsonArray("fields").forEach(f -> fields.append(' ').append(f.getAsJsonObject().get("key").getAsString())
                .append('=').append(f.getAsJsonObject().get("value").getAsString()));
        // The note was typed with surrounding spaces but is expected here trimmed.
        assertEquals("survey_mobile survey_anchored-rating=4 note=Gentile e veloce _vvc_email_chat=on _vvc_email_address=" + MARIO,
                fields.toString());
    }
}
