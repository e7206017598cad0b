/*
 * A chat contact built from the JSON returned when a chat is created, with all behaviour inherited
 * from JalverexContactCore. It adds the three listener interfaces the host implements:
 * conversation events, media session progress and the connection life cycle.
 */
package com.jalverex.sdk;

import com.jalverex.sdk.internal.JalverexContactCore;
import com.jalverex.sdk.internal.JalverexMedia;
import com.jalverex.sdk.model.JalverexCustomAction;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import org.json.JSONObject;

/**
 * A chat contact, as created by Jalverex.createChat.
 */
public class JalverexContact extends JalverexContactCore {

    /**
     * JalverexAPIManager passes both a fresh creation response and the copy restored from
     * preferences, so the same JSON shape arrives either way.
     */
    public JalverexContact(JSONObject creationResponse) {
        super(creationResponse);
    }

    public interface JalverexContactEventCallbacks {
        void onAgentPresence(JalverexPresence presence);
        void onMessageReceived(JalverexMessage message);
        void onMessageSent(JalverexMessage message);
        void onCustomActionSent(JalverexCustomAction customAction);
        void onAgentTyping(boolean isTyping);
        void onUserDidTerminatedChatView(String contactId);
        void onCloseFromOtherPeer(String contactId);
        void onTerminate(String contactId);
    }

    public interface JalverexMediaCallbacks {
        void onWaiting();
        void onMediaStatusChanged(JalverexMedia media);
        /**
         * userCanceled separates a cancel by the user from a failure described by error.
         */
        void onError(boolean userCanceled, String error);
        void onCapabilities(JalverexCapabilities capabilities);
    }

    /**
     * Disconnect reasons: 0 normal, 4 chat cleared by the agent, any other value is an error.
     */
    public interface JalverexContactConnectionStateCallbacks {
        void onDisconnecting();
        void onDisconnected(int reason, String info);
        void onConnectionDidFailAuthentication();
        void onConnecting();
        void onConnected();
        void onAuthenticated();
    }
}
