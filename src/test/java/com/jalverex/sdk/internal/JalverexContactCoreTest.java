/*
 * Starts the chat SDK on a Robolectric activity, creates a chat whose contact connects as soon as
 * it exists, and records each sent and received message through the storage manager's callbacks.
 * The agent side is driven by HTTP calls made with chat(): it comes online, reports what it
 * received, and replies. Each step waits with waitFor, which runs the main looper until its
 * condition holds.
 */
package com.jalverex.sdk.internal;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import it.soltaria.mobile.legalmail.AppTest;

/** JalverexContactCore sends a message to the chat backend stand-in and receives the agent's reply. */
@RunWith(RobolectricTestRunner.class)
public class JalverexContactCoreTest extends AppTest {

    @Test
    public void sendsMessageAndReceivesReply() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Jalverex.setBlockSideButton(true);
        assertTrue(Jalverex.start(activity, "acc", "serv"));
        // A one-element array lets the callback hand the contact back to the test.
        JalverexContact[] created = {null};
        Jalverex.createChat(new JalverexDataCollection(), new Jalverex.JalverexContactCreationCallback() {
            public void onCreationSuccess(JalverexContact c) { created[0] = c; c.connect(); }
            public void onCreationFailure() { }
        });
        waitFor("contact", () -> created[0] != null);
        JalverexContactCore contact = created[0];
        // Synchronized so the callbacks' additions and the test's reads go through one lock;
        // entries keep arrival order.
        List<String> chat = Collections.synchronizedList(new ArrayList<>());
        JalverexChatStorageManager.manager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
            public void onNewPresence(JalverexPresence p) { }
            public void onNewMessage(JalverexMessage m) { chat.add("agent: " + m.messageText); }
            public void onSendMessage(JalverexMessage m) { chat.add("user: " + m.messageText); }
            public void onAttachment(JalverexAttachment a) { }
            public void onIsTypingEvent(boolean t) { }
        }, this);
        // The contact must be logged in before the agent is put online for its contactID.
        waitFor("login", contact::isConnectedAndAuthenticated);
        chat("POST", "agent/" + contact.contactID + "/online", "{}");
        waitFor("agent", contact::_hasAgent);

        contact.sendMessage(new JalverexMessage("Non ricevo la PEC", new Date()));
        // Polls the agent's received endpoint until the user's text shows up there.
        waitFor("received", () -> chat("GET", "agent/" + contact.contactID + "/received", null).contains("Non ricevo la PEC"));
        chat("POST", "agent/" + contact.contactID + "/message", "{\"text\":\"Controlli la cartella spam\"}");
        waitFor("reply", () -> chat.contains("agent: Controlli la cartella spam"));
        // The list's order proves the user's message was recorded before the agent's reply; the
        // whole list is shown on failure.
        assertTrue(chat.toString(), chat.indexOf("user: Non ricevo la PEC") < chat.indexOf("agent: Controlli la cartella spam"));
        // The contact is ended before the SDK is stopped.
        contact.terminate(true);
        Jalverex.stop();
    }
}
