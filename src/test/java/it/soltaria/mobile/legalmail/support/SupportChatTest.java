/*
 * Exercises the support chat SDK against a local chat backend reached through chat(method, path,
 * body) calls, which post agent-side events and read back what the app sent. The first test walks
 * the whole flow: chat before login after a failed sign-in, chat after login from the drawer,
 * messages, typing, quick replies, photos both ways, minimising to a side tab, reopening, closing,
 * and the alert shown when no agent is available. The second checks that the push token reaches
 * the backend and that a chat push becomes a notification opening the SDK's chat screen. Screens
 * are built from captured intents, and back() reproduces the lifecycle hand-over a device performs
 * when the chat finishes.
 */
package it.soltaria.mobile.legalmail.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.messaging.RemoteMessage;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexLocalizationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.pushnotification.LMFirebaseMessagingService;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.ui.MailListActivity;
import it.soltaria.mobile.legalmail.ui.NewMailboxActivity;

/** Support chat before login (after a failed login) and after login, through the SDK's chat screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SupportChatTest extends AppTest {

    @Test
    public void chatBeforeAndAfterLogin() throws Exception {
        // Before login: a wrong password shows the live chat button; it asks for privacy consent, then opens the chat.
        ActivityController<NewMailboxActivity> login = Robolectric.buildActivity(NewMailboxActivity.class).setup();
        ((TextView) login.get().findViewById(R.id.nmUserIdEditText)).setText(MARIO);
        ((TextView) login.get().findViewById(R.id.nmPasswordEditText)).setText("Sbagliata-1!");
        // The wrong password makes the sign-in fail, and only then is the live chat button shown
        // and enabled, so it is polled.
        login.get().findViewById(R.id.nmNextButton).performClick();
        View liveChat = login.get().findViewById(R.id.nmLiveChatButton);
        waitFor("live chat button", () -> liveChat.getVisibility() == View.VISIBLE && liveChat.isEnabled());
        liveChat.performClick();
        // The chat opens only after the privacy consent alert is accepted.
        waitForAlert(R.string.jalverex_alert_privacy_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityController<JalverexChatActivity> chat = openChat(login);
        // The backend's data collection for the current contact shows which forms the app filled
        // in before login.
        String forms = chat("GET", "contacts/" + Jalverex.manager().contact().contactID + "/datacollection", null);
        assertTrue(forms, forms.contains("\"vvc-privacy\"") && forms.contains("mailbox_data_prelogin")
                && forms.contains("\"value\":\"" + MARIO + "\"") && forms.contains("\"value\":\"401\""));
        chat.get().findViewById(com.jalverex.sdk.R.id.buttonTerminate).performClick();
        // The SDK drops its contact once the chat ends, so a null contact marks the close.
        waitFor("pre-login chat closed", () -> Jalverex.manager().contact() == null);
        back(chat, login);

        // After login with the mailbox whose status enables support, the drawer's live chat opens it.
        signIn(MARIO, MARIO_PASSWORD);
        // The mailbox id is read from the current account, the one just signed in.
        ActivityController<MailListActivity> list = openMailbox(AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount()));
        // The drawer's live chat entry opens the SDK's chat screen, which openChat() then builds
        // from the started intent.
        drawerLiveChat(list);
        chat = openChat(list);
        String id = Jalverex.manager().contact().contactID;
        forms = chat("GET", "contacts/" + id + "/datacollection", null);
        assertTrue(forms, forms.contains("\"vvc-privacy\"") && forms.contains("customer_data") && forms.contains("mailbox_data_postlogin")
                && forms.contains("\"value\":\"NUOVO_NEGOZIO\""));

        // A typed message reaches the agent; the agent's reply, typing and quick replies show in the list.
        chat("POST", "agent/" + id + "/online", "{\"name\":\"Anna\"}");
        // Messages are exchanged only after the SDK sees the agent that the backend reports as
        // online.
        waitFor("agent joined", () -> Jalverex.manager().contact()._hasAgent());
        ((TextView) chat.get().findViewById(com.jalverex.sdk.R.id.textField)).setText("Non ricevo le PEC");
        chat.get().findViewById(com.jalverex.sdk.R.id.buttonSend).performClick();
        // The typed text must arrive on the agent side as the body of a received message.
        waitFor("agent received", () -> chat("GET", "agent/" + id + "/received", null).contains("\"body\":\"Non ricevo le PEC\""));
        chat("POST", "agent/" + id + "/typing", "{\"typing\":true}");
        JalverexChatActivity shown = chat.get();
        // The typing indicator is shown as three bullet characters in the chat screen's text.
        waitFor("typing shown", () -> screen(shown).contains("\u2022\u2022\u2022"));
        chat("POST", "agent/" + id + "/message", "{\"text\":\"Verifichi lo spazio\"}");
        chat("POST", "agent/" + id + "/quickreplies", "{\"text\":\"Risolto?\",\"replies\":[{\"title\":\"Sì\",\"payload\":\"si\"}]}");
        waitFor("reply shown", () -> screen(shown).contains("Verifichi lo spazio\n") && screen(shown).contains("Risolto?\n  Sì\n"));
        assertTrue(screen(shown).contains("Non ricevo le PEC\n"));

        // The user attaches a photo from the gallery (the host's part: the permission, a gallery, its pick);
        // the agent sends one back. Both show with the content the backend serves.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        chat.get().findViewById(com.jalverex.sdk.R.id.buttonAttachment).performClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String cameraRoll = JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_roll");
        // The camera-roll entry is matched by its localized label rather than its position in the
        // attachment menu.
        for (int i = 0; i < menu.getCount(); i++) {
            if (cameraRoll.equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        }
        // An array cell holds the result because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] pick = {null};
        waitFor("gallery", () -> (pick[0] = shadowOf(shown).getNextStartedActivityForResult()) != null);
        File photo = new File(app().getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), jpeg(4, 3));
        // The result is handed back as if the gallery returned the written file's Uri.
        shadowOf(shown).receiveResult(pick[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The backend must receive the attachment with a JPEG mimetype.
        waitFor("photo received", () -> chat("GET", "agent/" + id + "/received", null).contains("\"mimetype\":\"image/jpeg\""));
        chat("POST", "agent/" + id + "/attachment", "{\"name\":\"modulo.jpg\",\"mimetype\":\"image/jpeg\",\"data\":\""
                + Base64.getEncoder().encodeToString(jpeg(5, 2)) + "\"}");
        // The two distinct sizes tell the user's 4x3 photo apart from the agent's 5x2 one once
        // both are decoded into image views.
        waitFor("photos shown", () -> images(shown.getWindow().getDecorView()).containsAll(Arrays.asList("4x3", "5x2")));

        // Minimising shows the side tab over the list; tapping it reopens the chat with its history.
        chat.get().findViewById(com.jalverex.sdk.R.id.buttonMinimize).performClick();
        // Minimising finishes the chat screen, so the list is brought back as on a device.
        back(chat, list);
        TextView[] tab = {null};
        waitFor("side tab", () -> (tab[0] = find(list.get().getWindow().getDecorView(),
                JalverexLocalizationManager.manager().getLocalizedString("sidetab_text"))) != null);
        ((View) tab[0].getParent()).performClick();
        chat = openChat(list);
        JalverexChatActivity reopened = chat.get();
        // The reopened chat must show messages from both sides of the earlier conversation.
        waitFor("history", () -> screen(reopened).contains("Non ricevo le PEC\n") && screen(reopened).contains("Verifichi lo spazio\n"));

        // The user closes; with no agent available the live chat shows the unavailable alert.
        chat.get().findViewById(com.jalverex.sdk.R.id.buttonTerminate).performClick();
        waitFor("chat closed", () -> Jalverex.manager().contact() == null);
        back(chat, list);
        // Agents are switched off on the backend, and the test waits until SupportManager's flag
        // reflects it before tapping the drawer entry.
        chat("POST", "agent/availability", "{\"available\":false}");
        waitFor("agents gone", () -> !agentAvailable());
        drawerLiveChat(list);
        waitForAlert(R.string.jalverex_alert_message_unavailable_agents);
        // With the alert shown, no chat contact is created.
        assertNull(Jalverex.manager().contact());
        // Availability is switched back on so the backend does not keep the unavailable state.
        chat("POST", "agent/availability", "{\"available\":true}");
    }

    @Test
    public void chatPushShowsAndTokenReachesBackend() {
        // Firebase's part: a token, then a chat push, handed to the app's messaging service.
        LMFirebaseMessagingService service = Robolectric.buildService(LMFirebaseMessagingService.class).create().get();
        service.onNewToken("chat-token-1");
        // The token reaches the chat backend asynchronously, so its push registration is polled.
        waitFor("token on the chat backend", () -> chat("GET", "push", null).contains("\"token\":\"chat-token-1\""));
        // The chat key in the data map marks this as a chat push; the message and the agent's nick
        // become the notification's text.
        service.onMessageReceived(new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("jalverex", "1").addData("message", "Ha ricevuto il modulo?").addData("nick", "Anna").build());
        List<Notification> shown = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Anna: Ha ricevuto il modulo?", shadowOf(shown.get(0)).getContentText().toString());
        // The notification's tap opens the SDK's chat screen.
        assertEquals(JalverexChatActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** The host's part when the chat screen finishes: the screen below comes back. */
    private static void back(ActivityController<JalverexChatActivity> chat, ActivityController<? extends Activity> below) {
        // On a device the screen below resumes before the finishing one stops; the order here
        // reproduces that, then idle() runs the posted lifecycle work.
        waitFor("chat finishing", () -> chat.get().isFinishing());
        chat.pause();
        below.restart().resume();
        chat.stop().destroy();
        idle();
    }

    /** What the app's SupportManager last heard from the SDK's availability callback. */
    private static boolean agentAvailable() {
        try {
            // The flag is private, so it is read through reflection, and any reflective failure
            // becomes a test failure.
            java.lang.reflect.Field f = SupportManager.class.getDeclaredField("isAgentAvailable");
            f.setAccessible(true);
            return f.getBoolean(SupportManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a blank RGB JPEG of the given size, used only so that the pictures shown can be
     * identified by their dimensions.
     */
    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The sizes of the pictures the chat's image views show, as "WxH". */
    private static List<String> images(View view) {
        List<String> sizes = new ArrayList<>();
        // Only NetworkImageViews whose drawable is a decoded bitmap count; the subtree is walked
        // depth first, so sizes come in view order.
        if (view instanceof NetworkImageView && ((NetworkImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((NetworkImageView) view).getDrawable()).getBitmap();
            sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sizes.addAll(images(((ViewGroup) view).getChildAt(i)));
        }
        return sizes;
    }

}
