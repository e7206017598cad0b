/*
 * Runs one contact's XMPP session. The constructor reads the connection settings from the
 * contact-creation JSON, and createConnection builds the Smack connection and its listeners once.
 * connect, reconnect and _disconnect do the network work on a private serial queue, so connection
 * steps never overlap. Stanzas arrive on Smack's listener thread, are turned into messages,
 * presences, typing states and events, and are passed through dispatch_on_main_thread to the
 * storage manager and the core's contact event callbacks. Outgoing stanzas go through the same
 * serial queue; attachment uploads use the API manager's network queue, and terminate ends the
 * session and drops the history.
 */
package com.jalverex.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.image.JalverexImageUtils;
import com.jalverex.sdk.model.JalverexEvent;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;
import com.jalverex.sdk.model.xmpp.JalverexIQ;
import com.jalverex.sdk.model.xmpp.JalverexIQProvider;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * The XMPP session of a contact: connects with the credentials of the contact creation, turns the
 * stanzas into chat objects and feeds the storage manager and the host's contact event callbacks.
 */
public class JalverexContactCore {
    /**
     * The namespace under which the IQ provider is registered for the "request" and "event"
     * elements.
     */
    static final String JALVEREX_NS = "http://jalverex.org/xmpp";

    public String contactID;
    /**
     * Once true, connect, reconnect, sendMessage, uploadAndSendAttachment and showView do nothing.
     */
    public boolean isTerminated = false;
    /**
     * Decides whether incoming items count as unread, and whether an agent close only disconnects
     * or terminates.
     */
    public boolean isShowingChat = false;
    /**
     * Turns every later disconnect reason into 4 and keeps _getCurrentConnection non-null.
     */
    public boolean chatEndedByAgent = false;
    public boolean userDidPressOnTerminateChatView = false;
    public int unreadMessages = 0;
    public JalverexChatActivity chatActivity;
    public JalverexAgent currentAgent;

    private String host;
    private int port;
    private String domain;
    private String username;
    private String password;
    private String agentJID;
    private String contactKey;
    private JalverexCapabilities capabilities;

    /**
     * Created once by createConnection and reused across reconnects.
     */
    private XMPPTCPConnection connection;
    /**
     * These flags are volatile because the listener thread, the serial queue and the main thread
     * each read them.
     */
    private volatile boolean agentOnline = false;
    /**
     * Blocks a second connect or reconnect until _connect finishes or a disconnect is reported.
     */
    private volatile boolean isConnecting = false;
    /**
     * Selects reason 0 instead of 1 when the stream closes normally.
     */
    private volatile boolean userRequestedDisconnect = false;
    /**
     * Makes connectionClosed swallow exactly one report and reset itself.
     */
    private volatile boolean quietClose = false;
    private JalverexContact.JalverexContactConnectionStateCallbacks connectionStateCallbacks;
    /**
     * A single daemon thread, so queued connects, disconnects and sends run strictly in posting
     * order.
     */
    private final JalverexBackgroundQueue xmppQueue = new JalverexBackgroundQueue("Jalverex XMPP Queue");

    static {
        // Registered once per class load for both element names, so incoming IQs with these names
        // in this namespace are parsed by this provider.
        JalverexIQProvider provider = new JalverexIQProvider();
        ProviderManager.addIQProvider("request", JALVEREX_NS, provider);
        ProviderManager.addIQProvider("event", JALVEREX_NS, provider);
    }

    /**
     * json is the contact creation response: contactId, xmpp {host,port,domain,username,password},
     * agent, key and capabilities.
     */
    protected JalverexContactCore(JSONObject json) {
        this.contactID = JalverexUtils.getJSONString(json, "contactId");
        JSONObject xmpp = JalverexUtils.getJSONObject(json, "xmpp");
        this.host = JalverexUtils.getJSONString(xmpp, "host");
        this.port = JalverexUtils.getJSONInt(xmpp, "port");
        this.domain = JalverexUtils.getJSONString(xmpp, "domain");
        this.username = JalverexUtils.getJSONString(xmpp, "username");
        this.password = JalverexUtils.getJSONString(xmpp, "password");
        // May be absent, in which case stanzas are addressed to the domain instead.
        this.agentJID = JalverexUtils.getJSONString(json, "agent");
        this.contactKey = JalverexUtils.getJSONString(json, "key");
        JSONObject caps = JalverexUtils.getJSONObject(json, "capabilities");
        // Without capabilities every canRemoteDo method answers false.
        if (caps != null) {
            this.capabilities = JalverexCapabilities.capsFromJSON(caps);
        }
    }

    public static boolean isWebRTCAvailable() {
        return JalverexWebRTCManager.isLibraryAvailable();
    }

    public JalverexChatStorageManager _getStorageManager() {
        return JalverexChatStorageManager.manager();
    }

    /* connection */

    public void connect() {
        // isConnecting is set on the caller's thread before queueing, so a second connect made
        // while the first is still queued returns at once. If createConnection fails, isConnecting
        // stays false.
        if (isTerminated || isConnecting || isConnectedAndAuthenticated() || !createConnection()) {
            return;
        }
        isConnecting = true;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _connect();
            }
        }, xmppQueue);
    }

    public void reconnect() {
        // Unlike connect, this does not skip an authenticated session; it closes quietly, then
        // logs in again on the same connection object.
        if (isTerminated || isConnecting || !createConnection()) {
            return;
        }
        isConnecting = true;
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                _closeConnection();
                _connect();
            }
        }, xmppQueue);
    }

    /**
     * Builds the connection once (no network work here).
     */
    private boolean createConnection() {
        // Later calls reuse the existing object even after it has been disconnected.
        if (connection != null) {
            return true;
        }
        try {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(username, password)
                    .setXmppDomain(domain)
                    .setHostAddressByNameOrIp(host)
                    .setPort(port)
                    .setResource("jalverex-android")
                    .setSecurityMode(SecurityMode.disabled)
                    .setSendPresence(true)
                    .setConnectTimeout(15000)
                    .build();
            connection = new XMPPTCPConnection(config);
            Roster.getInstanceFor(connection).setRosterLoadedAtLogin(false);
            // Listeners are attached only to this single connection object, so reconnects never
            // add duplicates.
            setupListeners(connection);
            return true;
        } catch (Exception e) {
            JalverexLog.VELog("invalid XMPP settings: " + e);
            return false;
        }
    }

    private void _connect() {
        notifyConnectionState(new StateNotification() {
            @Override
            public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                cb.onConnecting();
            }
        });
        try {
            // Reset so that a close after this connect counts as reason 1 unless _disconnect sets
            // it again.
            userRequestedDisconnect = false;
            connection.connect();
            notifyConnectionState(new StateNotification() {
                @Override
                public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                    cb.onConnected();
                }
            });
            connection.login();
            // Cleared before onAuthenticated, so a connect issued from that callback is not
            // blocked.
            isConnecting = false;
            JalverexLog.VDLog("JalverexContact", "authenticated " + contactID);
            notifyConnectionState(new StateNotification() {
                @Override
                public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                    cb.onAuthenticated();
                }
            });
        } catch (SASLErrorException e) {
            // This catch must precede the general one. It gives the host an authentication failure
            // instead of a disconnect, and closes quietly so the listener does not report a second
            // disconnect.
            isConnecting = false;
            JalverexLog.VELog("XMPP authentication failed: " + e);
            _closeConnection();
            notifyConnectionState(new StateNotification() {
                @Override
                public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                    cb.onConnectionDidFailAuthentication();
                }
            });
        } catch (final Exception e) {
            isConnecting = false;
            JalverexLog.VELog("XMPP connection failed: " + e);
            _closeConnection();
            notifyConnectionState(new StateNotification() {
                @Override
                public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                    // Reason 1 with the exception text.
                    cb.onDisconnected(1, e.toString());
                }
            });
        }
    }

    /**
     * Closes the stream without reporting it: used before a reconnect and after failures.
     */
    private void _closeConnection() {
        if (connection != null && connection.isConnected()) {
            // Set only when a close will actually happen, so the flag never outlives the next
            // connectionClosed.
            quietClose = true;
            connection.disconnect();
        }
    }

    /**
     * Closes the stream; the connection listener reports it (0 normal, 4 ended by agent).
     */
    void _disconnect() {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                // Runs after any queued connect or sends; if the stream is not open, nothing is
                // reported.
                if (connection != null && connection.isConnected()) {
                    userRequestedDisconnect = true;
                    notifyConnectionState(new StateNotification() {
                        @Override
                        public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                            cb.onDisconnecting();
                        }
                    });
                    connection.disconnect();
                }
            }
        }, xmppQueue);
    }

    private void setupListeners(final XMPPTCPConnection conn) {
        conn.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                if (quietClose) {
                    quietClose = false;
                    return;
                }
                // An agent close gives 4, a requested disconnect gives 0, and any other normal
                // close gives 1.
                final int reason = chatEndedByAgent ? 4 : (userRequestedDisconnect ? 0 : 1);
                notifyDisconnected(reason, "closed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // An error close gives 2, or 4 after an agent close.
                notifyDisconnected(chatEndedByAgent ? 4 : 2, e != null ? e.toString() : "error");
            }
        });
        // Synchronous listeners run on Smack's thread in arrival order; the handlers move the work
        // to the main thread.
        conn.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                handleMessage((Message) packet);
            }
        }, StanzaTypeFilter.MESSAGE);
        conn.addSyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                handlePresence((Presence) packet);
            }
        }, StanzaTypeFilter.PRESENCE);
        // The provider builds these IQs without a namespace, so the handlers have none.
        for (String element : new String[]{"event", "request"}) {
            for (IQ.Type type : new IQ.Type[]{IQ.Type.set, IQ.Type.get}) {
                // Four handlers cover "event" and "request" with set and get.
                conn.registerIQRequestHandler(new AbstractIqRequestHandler(element, null, type, IQRequestHandler.Mode.sync) {
                    @Override
                    public IQ handleIQRequest(IQ iqRequest) {
                        // The result is sent by hand before handling, so the sender gets its
                        // acknowledgement even for unknown events; returning null avoids a second
                        // reply.
                        IQ result = IQ.createResultIQ(iqRequest);
                        try {
                            conn.sendStanza(result);
                        } catch (Exception e) {
                            JalverexLog.VWLog("cannot answer IQ " + e);
                        }
                        if (iqRequest instanceof JalverexIQ) {
                            handleEvent(((JalverexIQ) iqRequest).event);
                        }
                        return null;
                    }
                });
            }
        }
    }

    private void notifyDisconnected(final int reason, final String info) {
        // Cleared here so that connect can run again after any reported disconnect.
        isConnecting = false;
        notifyConnectionState(new StateNotification() {
            @Override
            public void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb) {
                cb.onDisconnected(reason, info);
            }
        });
    }

    private interface StateNotification {
        void notify(JalverexContact.JalverexContactConnectionStateCallbacks cb);
    }

    private void notifyConnectionState(final StateNotification notification) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // The callbacks are read when the runnable runs, not when it is queued, so
                // notifications still pending after terminate nulls them are dropped.
                if (connectionStateCallbacks != null) {
                    notification.notify(connectionStateCallbacks);
                }
            }
        });
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    public boolean isConnectedAndAuthenticated() {
        return isConnected() && connection.isAuthenticated();
    }

    /**
     * Null when there is no live or starting session (the chat view then reconnects), except for
     * a chat the agent has ended.
     */
    public XMPPTCPConnection _getCurrentConnection() {
        return (isConnecting || isConnected() || chatEndedByAgent) ? connection : null;
    }

    public void setConnectionStateCallbacks(JalverexContact.JalverexContactConnectionStateCallbacks callbacks) {
        this.connectionStateCallbacks = callbacks;
    }

    /* incoming stanzas (XMPP reader thread) */

    private boolean isFromSelf(Stanza stanza) {
        // A missing sender counts as self and is ignored. The comparison uses bare JIDs, so other
        // resources of the same account also count as self.
        return stanza.getFrom() == null
                || (connection != null && connection.getUser() != null && stanza.getFrom().asBareJid().equals(connection.getUser().asBareJid()));
    }

    private void handleMessage(final Message message) {
        if (message.getType() == Message.Type.error || isFromSelf(message)) {
            return;
        }
        // A composing state means typing; every other chat state, paused or active for example,
        // means not typing. This is reported even when the message also has a body.
        for (ExtensionElement ext : message.getExtensions()) {
            if (ChatStateExtension.NAMESPACE.equals(ext.getNamespace())) {
                final boolean typing = ChatState.composing.name().equals(ext.getElementName());
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        _getStorageManager().notifyIsTyping(typing);
                        if (JalverexCore.manager().contactEventCallbacks != null) {
                            JalverexCore.manager().contactEventCallbacks.onAgentTyping(typing);
                        }
                    }
                });
            }
        }
        // Messages without a body, such as pure chat states, end here.
        if (message.getBody() == null) {
            return;
        }
        JSONObject rawJSON = null;
        // The "raw" element carries JSON text; invalid JSON leaves a plain message.
        StandardExtensionElement raw = (StandardExtensionElement) message.getExtension("raw", "jabber:client");
        if (raw != null && raw.getText() != null) {
            try {
                rawJSON = new JSONObject(raw.getText());
            } catch (Exception e) {
                JalverexLog.VWLog("invalid raw json " + raw.getText());
            }
        }
        final JalverexMessage msg;
        // Raw JSON with a template or quick replies makes a bot message.
        if (rawJSON != null && (rawJSON.has("template") || rawJSON.has("quick_replies"))) {
            msg = new JalverexBotMessage(message, contactKey, rawJSON);
        } else {
            msg = new JalverexMessage(message, contactKey);
        }
        msg.isOutgoing = false;
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                // Stored and fanned out before the unread count and the host callback.
                _getStorageManager().notifyNewMessage(contactID, msg);
                countUnread();
                if (JalverexCore.manager().contactEventCallbacks != null) {
                    JalverexCore.manager().contactEventCallbacks.onMessageReceived(msg);
                }
            }
        });
    }

    private void handlePresence(Presence presence) {
        if (isFromSelf(presence)) {
            return;
        }
        if (presence.isAvailable()) {
            // The name is the sender's localpart, or the whole JID when there is none, and a nick
            // extension overrides it. The nick may arrive as a Nick or as a generic element,
            // depending on the registered providers.
            String name = presence.getFrom().getLocalpartOrNull() != null ? presence.getFrom().getLocalpartOrNull().toString() : presence.getFrom().toString();
            ExtensionElement nick = presence.getExtension(Nick.ELEMENT_NAME, Nick.NAMESPACE);
            if (nick instanceof Nick) {
                name = ((Nick) nick).getName();
            } else if (nick instanceof StandardExtensionElement) {
                name = ((StandardExtensionElement) nick).getText();
            }
            final String agentName = name;
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the main thread, so it is serialized with agentGone there.
                    // Repeated available presences while the agent is online report nothing, and
                    // currentAgent is replaced only when the agent comes back.
                    if (agentOnline || isTerminated) {
                        return;
                    }
                    agentOnline = true;
                    currentAgent = new JalverexAgent(agentName, null);
                    notifyPresence(JalverexPresence.ONLINE);
                }
            });
        } else if (presence.getType() == Presence.Type.unavailable) {
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    agentGone();
                }
            });
        }
    }

    private void agentGone() {
        // Repeated unavailable presences report GONE only once.
        if (!agentOnline) {
            return;
        }
        agentOnline = false;
        notifyPresence(JalverexPresence.GONE);
    }

    private void notifyPresence(int type) {
        // Timestamped at the moment of notification, with the current agent attached.
        JalverexPresence presence = new JalverexPresence(type, currentAgent, new Date());
        _getStorageManager().notifyNewPresence(contactID, presence);
        if (JalverexCore.manager().contactEventCallbacks != null) {
            JalverexCore.manager().contactEventCallbacks.onAgentPresence(presence);
        }
    }

    private void handleEvent(final JalverexEvent event) {
        if (event == null || event.eventName == null) {
            return;
        }
        JalverexLog.VDLog("JalverexContact", "event " + event.eventName);
        // Only "attachment" and "close" are acted on; other event names are only logged.
        if ("attachment".equals(event.eventName)) {
            final JalverexAttachment attachment = JalverexAttachment.attachmentFromEvent(event, contactKey);
            if (attachment != null) {
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        _getStorageManager().notifyAttachment(contactID, attachment);
                        // Echoes of our own attachments do not count as unread.
                        if (!attachment.isOutgoing) {
                            countUnread();
                        }
                    }
                });
            }
        } else if ("close".equals(event.eventName)) {
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    closedByAgent();
                }
            });
        }
    }

    /**
     * The agent closed the chat: the open chat view shows the cleared alert (disconnect reason
     * 4); with no chat view the contact is terminated at once.
     */
    private void closedByAgent() {
        if (isTerminated || chatEndedByAgent) {
            return;
        }
        // Set before agentGone and the disconnect, so the connection listener reports reason 4.
        // The host is told before the session ends.
        chatEndedByAgent = true;
        if (JalverexCore.manager().contactEventCallbacks != null) {
            JalverexCore.manager().contactEventCallbacks.onCloseFromOtherPeer(contactID);
        }
        agentGone();
        if (isShowingChat) {
            _disconnect();
        } else {
            // The view is not hidden, since none is showing.
            terminate(false);
        }
    }

    private void countUnread() {
        if (!isShowingChat) {
            // For example, three messages arriving while the chat is hidden set the badge to 3.
            unreadMessages++;
            JalverexCore.manager().setBadgeValue(unreadMessages);
        }
    }

    /* outgoing */

    private Jid agentJid() throws Exception {
        // Falls back to the domain; a malformed id makes JidCreate throw, which every caller
        // catches.
        return JidCreate.from(agentJID != null ? agentJID : domain);
    }

    private void sendStanzaAsync(final Stanza stanza) {
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked when the runnable runs on the serial queue. A stanza queued after a
                    // connect is therefore sent once that login has finished; otherwise it is
                    // logged and dropped with no retry.
                    if (isConnectedAndAuthenticated()) {
                        connection.sendStanza(stanza);
                    } else {
                        JalverexLog.VWLog("not connected, stanza dropped: " + stanza);
                    }
                } catch (Exception e) {
                    JalverexLog.VWLog("send failed " + e);
                }
            }
        }, xmppQueue);
    }

    public void sendMessage(JalverexMessage message) {
        if (message == null || isTerminated) {
            return;
        }
        // Stored and reported to the host right away, even if the queued stanza is later dropped.
        message.isOutgoing = true;
        if (message.timestamp == null) {
            message.timestamp = new Date();
        }
        JalverexXMPPMessage xmppMessage = message.xmppMessage(contactKey);
        xmppMessage.addAttribute("to", agentJID != null ? agentJID : domain);
        sendStanzaAsync(xmppMessage);
        _getStorageManager().notifySendMessage(contactID, message);
        if (JalverexCore.manager().contactEventCallbacks != null) {
            JalverexCore.manager().contactEventCallbacks.onMessageSent(message);
        }
    }

    public void sendChatState(boolean isTyping) {
        // Sent only while authenticated and with an agent online: composing for typing, paused
        // otherwise.
        if (!isConnectedAndAuthenticated() || !_hasAgent()) {
            return;
        }
        try {
            Message message = new Message(agentJid());
            message.setType(Message.Type.chat);
            message.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.paused));
            sendStanzaAsync(message);
        } catch (Exception e) {
            JalverexLog.VWLog("chat state not sent " + e);
        }
    }

    void sendEvent(JalverexEvent event) {
        try {
            // No connection check is made here; sendStanzaAsync drops the IQ if not authenticated.
            JalverexIQ iq = new JalverexIQ("event");
            iq.setType(IQ.Type.set);
            iq.setTo(agentJid());
            iq.setEvent(event);
            sendStanzaAsync(iq);
        } catch (Exception e) {
            JalverexLog.VWLog("event not sent " + e);
        }
    }

    /**
     * Shows the attachment as uploading, uploads its file over HTTP, then sends the attachment
     * event. The storage callbacks report each status change (matched by referenceId).
     */
    public void uploadAndSendAttachment(final JalverexAttachment attachment) {
        if (attachment == null || isTerminated) {
            return;
        }
        if (attachment.referenceId == null) {
            // A referenceId is needed so that the uploading, OK and failed notifications all refer
            // to the same attachment and the history keeps only one entry.
            attachment.referenceId = JalverexUtils.getRandomUUIDNoDashes();
        }
        attachment.isOutgoing = true;
        attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusUploading;
        if (attachment.timestamp == null) {
            attachment.timestamp = new Date();
        }
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                _getStorageManager().notifyAttachment(contactID, attachment);
            }
        });
        JalverexUtils.dispatch_async(new Runnable() {
            @Override
            public void run() {
                // Runs on the network queue; a read or upload failure marks the attachment failed
                // and sends no event. The event itself then goes out through the XMPP queue.
                byte[] data = readAttachment(attachment.fileUri);
                String url = null;
                if (data != null) {
                    // Without a filename, the referenceId is used as the upload name.
                    String name = attachment.filename != null ? attachment.filename : attachment.referenceId;
                    url = JalverexAPIManager.manager().uploadAttachment(contactID, data, attachment.mimeType, name);
                }
                if (url != null) {
                    attachment.url = url;
                    attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusOK;
                    sendEvent(attachment.getEvent(contactKey));
                } else {
                    attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusFailed;
                }
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        _getStorageManager().notifyAttachment(contactID, attachment);
                    }
                });
            }
        }, JalverexAPIManager.manager().networkQueue);
    }

    private static byte[] readAttachment(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A null uri or stream gives null. The whole file is read into memory, and the stream is
        // closed in the finally block on every path.
        InputStream in = JalverexImageUtils.getInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return IOUtils.toByteArray(in);
        } catch (Exception e) {
            JalverexLog.VWLog("cannot read attachment " + e);
            return null;
        } finally {
            JalverexImageUtils.closeInputStream(in);
        }
    }

    /* view */

    /**
     * Starts the chat screen, from the current activity when there is one.
     */
    public void showView(boolean animated) {
        if (isTerminated) {
            return;
        }
        // An open chat screen is brought back instead of starting another.
        if (chatActivity != null && isShowingChat) {
            chatActivity.show();
            return;
        }
        Activity current = JalverexCore.manager().getCurrentActivity();
        Context context = current != null ? current : JalverexCore.getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, JalverexChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Android requires NEW_TASK when starting an activity from a non-activity context.
        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (!animated && current != null) {
            // Zero transitions suppress the animation, which is possible only when an activity is
            // present.
            current.overridePendingTransition(0, 0);
        }
    }

    public void hideView(boolean animated) {
        // The openChat flag is cleared even when no view is open.
        JalverexConfigurationManager.manager().saveBoolean(false, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
        if (chatActivity != null && isShowingChat) {
            chatActivity.hide(animated);
        }
    }

    /**
     * Called once the chat view is gone: a minimized chat brings the side tab back, a chat closed
     * by the user is reported to the host.
     */
    public void notifyChatViewTerminated(final String contactId) {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                chatActivity = null;
                // A user-closed view is reported to the host; a minimized view of a live contact
                // brings the side tab back.
                if (userDidPressOnTerminateChatView) {
                    if (JalverexCore.manager().contactEventCallbacks != null) {
                        JalverexCore.manager().contactEventCallbacks.onUserDidTerminatedChatView(contactId);
                    }
                } else if (!isTerminated) {
                    JalverexCore.showSideTab();
                }
            }
        });
    }

    public void terminate() {
        terminate(true);
    }

    /**
     * Ends the contact: closes the XMPP session, forgets the contact and its history and reports
     * onTerminate. closeView also closes an open chat view.
     */
    public void terminate(boolean closeView) {
        // The view is hidden even when the contact is already terminated; everything after the
        // check runs only once.
        if (closeView) {
            hideView(true);
        }
        if (isTerminated) {
            return;
        }
        isTerminated = true;
        final String id = contactID;
        // Nulled before the disconnect, so the host never receives that disconnect's state
        // callbacks.
        connectionStateCallbacks = null;
        _disconnect();
        JalverexAPIManager.manager()._contactTerminated(this);
        _getStorageManager().clearHistory(id);
        JalverexCore.manager().setBadgeValue(0);
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if (JalverexCore.manager().contactEventCallbacks != null) {
                    JalverexCore.manager().contactEventCallbacks.onTerminate(id);
                }
            }
        });
    }

    /* agent and capabilities */

    public boolean _hasAgent() {
        // Requires both a known agent and an online presence.
        return currentAgent != null && agentOnline;
    }

    public JalverexAgent getAgent() {
        return currentAgent;
    }

    public boolean hasRemoteCapabilities() {
        return capabilities != null;
    }

    public boolean canRemoteDoAudio() {
        return capabilities != null && capabilities.getBooleanValue("audio");
    }

    public boolean canRemoteDoVideo() {
        return capabilities != null && capabilities.getBooleanValue("video");
    }

    public boolean canRemoteDoFileTransfer() {
        // File transfer also needs the feature enabled in the core.
        return capabilities != null && capabilities.getBooleanValue("fileTransfer")
                && JalverexCore.manager()._isFileTransferFeatureEnabled();
    }

    /* media: WebRTC is not available in this build, so every request reports an error */

    public void addMediaCallbacks(JalverexContact.JalverexMediaCallbacks callbacks, Object owner) {
    }

    public void removeMediaCallbacks(Object owner) {
    }

    public void _startWebRTC(boolean connection, boolean video, boolean backCamera, boolean audio, boolean frontCamera,
                             final JalverexContact.JalverexMediaCallbacks callbacks) {
        // Every request reports onError whatever its arguments; with null callbacks the call does
        // nothing.
        if (callbacks != null) {
            JalverexUtils.dispatch_on_main_thread(new Runnable() {
                @Override
                public void run() {
                    callbacks.onError(false, "WebRTC is not available");
                }
            });
        }
    }

    public void changeMedia(boolean audio, boolean video, boolean backCamera, boolean connection, boolean frontCamera, boolean screen) {
        JalverexLog.VWLog("changeMedia ignored: WebRTC is not available");
    }

    public void _newGeoLocation(JalverexGeoLocation geoLocation) {
        JalverexLog.VDLog("JalverexContact", "location not sent, the feature has no server side");
    }

    /* popups: only media requests raise them, and media is not available */

    public void dismissPopups() {
    }

    public void showPendingPopup() {
    }
}
