/*
 * Fans chat events (messages, presences, attachments, typing) out to every registered callback,
 * plus the core's own message callback, and records each event except typing in a per-contact
 * history. That history lives in a map that is also its lock, and is loaded lazily from
 * preferences on first access for a contact. It is mirrored as a JSON array of {kind, object}
 * entries under a per-contact preferences key, and the whole array is rewritten on each new entry.
 * loadHistory later replays the entries to the callbacks in stored order. clearHistory drops both
 * the in-memory list and the stored string.
 */
package com.jalverex.sdk.internal;

import android.content.SharedPreferences;
import android.net.Uri;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fans chat events out to the registered message callbacks and keeps each contact's chat history,
 * in memory and as JSON in the shared preferences, so a reopened chat shows it again.
 */
public class JalverexChatStorageManager {

    /**
     * The same methods serve live events and history replay, so an implementation receives both
     * through identical calls.
     */
    public interface JalverexChatMessageCallback {
        void onNewPresence(JalverexPresence presence);
        void onNewMessage(JalverexMessage message);
        void onSendMessage(JalverexMessage message);
        void onAttachment(JalverexAttachment attachment);
        void onIsTypingEvent(boolean isTyping);
    }

    /**
     * The contact id is appended to this prefix to form each contact's preferences key.
     */
    private static final String HISTORY_KEY = "vvc_chat_history_";
    /**
     * Created lazily by manager(), which is synchronized on the class so only one instance is ever
     * made.
     */
    private static JalverexChatStorageManager sInstance;

    public Uri currentAttachmentFile;
    public String currentAttachmentFilename;
    /**
     * The synchronizedList wrapper locks single add and remove calls; iterating over it needs an
     * explicit synchronized block on the list.
     */
    public List<JalverexAttachment> pendingAttachments = Collections.synchronizedList(new ArrayList<JalverexAttachment>());

    /**
     * Keyed by owner, so each owner holds at most one callback: registering again replaces it, and
     * LinkedHashMap keeps the original insertion position on a re-put.
     */
    private final LinkedHashMap<Object, JalverexChatMessageCallback> callbacks = new LinkedHashMap<>();
    /**
     * Also serves as the lock for reading and changing the map and its lists.
     */
    private final HashMap<String, ArrayList<JalverexChatObject>> histories = new HashMap<>();

    public static synchronized JalverexChatStorageManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexChatStorageManager();
        }
        return sInstance;
    }

    public void addMessageCallbacks(JalverexChatMessageCallback callback, Object owner) {
        synchronized (callbacks) {
            callbacks.put(owner, callback);
        }
    }

    public void unregisterMessageCallbacks(Object owner) {
        synchronized (callbacks) {
            callbacks.remove(owner);
        }
    }

    /**
     * The snapshot is copied under the lock, so callbacks may register or unregister while they
     * are being notified without breaking the iteration; the core's messageCallback, when set, is
     * called last.
     */
    private List<JalverexChatMessageCallback> currentCallbacks() {
        ArrayList<JalverexChatMessageCallback> list;
        synchronized (callbacks) {
            list = new ArrayList<>(callbacks.values());
        }
        if (JalverexCore.manager().messageCallback != null) {
            list.add(JalverexCore.manager().messageCallback);
        }
        return list;
    }

    /* events: the contact calls these on the main thread */

    void notifyNewMessage(String contactId, JalverexMessage message) {
        // A duplicate is not stored again, but the callbacks are still notified.
        store(contactId, message);
        for (JalverexChatMessageCallback cb : currentCallbacks()) {
            cb.onNewMessage(message);
        }
    }

    void notifySendMessage(String contactId, JalverexMessage message) {
        store(contactId, message);
        for (JalverexChatMessageCallback cb : currentCallbacks()) {
            cb.onSendMessage(message);
        }
    }

    void notifyNewPresence(String contactId, JalverexPresence presence) {
        store(contactId, presence);
        for (JalverexChatMessageCallback cb : currentCallbacks()) {
            cb.onNewPresence(presence);
        }
    }

    /**
     * Only finished attachments (status OK) are kept in the history.
     */
    void notifyAttachment(String contactId, JalverexAttachment attachment) {
        // Uploading and failed states reach the callbacks but not the history. When the same
        // attachment is later notified with status OK, it is stored, because no entry with its
        // referenceId exists yet.
        if (attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusOK) {
            store(contactId, attachment);
        }
        for (JalverexChatMessageCallback cb : currentCallbacks()) {
            cb.onAttachment(attachment);
        }
    }

    /**
     * Typing state is passed through only and never stored.
     */
    void notifyIsTyping(boolean isTyping) {
        for (JalverexChatMessageCallback cb : currentCallbacks()) {
            cb.onIsTypingEvent(isTyping);
        }
    }

    /* history */

    /**
     * Replays the contact's history to the registered callbacks, in the order it happened.
     */
    public void loadHistory(String contactId) {
        ArrayList<JalverexChatObject> history;
        synchronized (histories) {
            // history() may read the preferences on first use; the copy lets the callbacks run
            // without the lock held.
            history = new ArrayList<>(history(contactId));
        }
        List<JalverexChatMessageCallback> cbs = currentCallbacks();
        // Each entry reaches all callbacks before the next entry is sent, which keeps every
        // callback in chronological order.
        for (JalverexChatObject object : history) {
            for (JalverexChatMessageCallback cb : cbs) {
                // Presence and attachment are tested before the message case; bot messages take
                // the message branch, and entries matching no branch are skipped.
                if (object instanceof JalverexPresence) {
                    cb.onNewPresence((JalverexPresence) object);
                } else if (object instanceof JalverexAttachment) {
                    cb.onAttachment((JalverexAttachment) object);
                } else if (object instanceof JalverexMessage) {
                    if (((JalverexMessage) object).isOutgoing) {
                        cb.onSendMessage((JalverexMessage) object);
                    } else {
                        cb.onNewMessage((JalverexMessage) object);
                    }
                }
            }
        }
    }

    /**
     * True when the list already holds this object, an attachment with the same reference id or
     * an object of the same class with the same element id.
     */
    public boolean isAlreadyThere(ArrayList<JalverexChatObject> list, JalverexChatObject object) {
        for (JalverexChatObject o : list) {
            if (o == object) {
                return true;
            }
            // Two attachments are compared only by referenceId, and a null referenceId never
            // matches. Attachments never fall through to the elementID test.
            if (o instanceof JalverexAttachment && object instanceof JalverexAttachment) {
                String ref = ((JalverexAttachment) object).referenceId;
                if (ref != null && ref.equals(((JalverexAttachment) o).referenceId)) {
                    return true;
                }
            } else if (o.getClass() == object.getClass() && object.elementID != null && object.elementID.equals(o.elementID)) {
                return true;
            }
        }
        return false;
    }

    void clearHistory(String contactId) {
        if (contactId == null) {
            return;
        }
        synchronized (histories) {
            histories.remove(contactId);
        }
        // Preferences are null before an application is set; only the in-memory copy is cleared
        // then.
        SharedPreferences sp = JalverexConfigurationManager.manager().preferences();
        if (sp != null) {
            sp.edit().remove(HISTORY_KEY + contactId).apply();
        }
    }

    private void store(String contactId, JalverexChatObject object) {
        if (contactId == null) {
            return;
        }
        // The array is built inside the lock so it matches the list at that moment. The
        // preferences write happens after the lock is released and re-serializes the whole
        // history, so a history of n entries costs n conversions per new entry.
        JSONArray array = new JSONArray();
        synchronized (histories) {
            ArrayList<JalverexChatObject> history = history(contactId);
            // A duplicate leaves both the list and the stored string untouched.
            if (isAlreadyThere(history, object)) {
                return;
            }
            history.add(object);
            for (JalverexChatObject o : history) {
                array.put(toJSON(o));
            }
        }
        SharedPreferences sp = JalverexConfigurationManager.manager().preferences();
        if (sp != null) {
            // apply() commits the write to disk asynchronously.
            sp.edit().putString(HISTORY_KEY + contactId, array.toString()).apply();
        }
    }

    /**
     * The in-memory history, read from the preferences on first use. Call with histories locked.
     */
    private ArrayList<JalverexChatObject> history(String contactId) {
        ArrayList<JalverexChatObject> history = histories.get(contactId);
        if (history == null) {
            history = new ArrayList<>();
            SharedPreferences sp = JalverexConfigurationManager.manager().preferences();
            String stored = sp != null ? sp.getString(HISTORY_KEY + contactId, null) : null;
            // Entries that fromJSON returns as null are skipped. A parse error keeps the entries
            // read before it, and that partial list is cached.
            if (stored != null) {
                try {
                    JSONArray array = new JSONArray(stored);
                    for (int i = 0; i < array.length(); i++) {
                        JalverexChatObject o = fromJSON(array.getJSONObject(i));
                        if (o != null) {
                            history.add(o);
                        }
                    }
                } catch (Exception e) {
                    JalverexLog.VWLog("unreadable chat history for " + contactId);
                }
            }
            histories.put(contactId, history);
        }
        return history;
    }

    private static JSONObject toJSON(JalverexChatObject o) {
        JSONObject json = new JSONObject();
        // Bot is tested before the message fallback because a bot message is also a message and
        // would otherwise lose its kind.
        String kind = o instanceof JalverexPresence ? "presence" : o instanceof JalverexAttachment ? "attachment"
                : o instanceof JalverexBotMessage ? "bot" : "message";
        JalverexUtils.putJSONString(json, "kind", kind);
        JalverexUtils.putJSONObject(json, "object", o.jsonObject());
        return json;
    }

    private static JalverexChatObject fromJSON(JSONObject json) {
        String kind = JalverexUtils.getJSONString(json, "kind");
        JSONObject object = JalverexUtils.getJSONObject(json, "object");
        // A missing object yields null, which the loader skips; an unknown or missing kind falls
        // back to a plain message.
        if (object == null) {
            return null;
        } else if ("presence".equals(kind)) {
            return new JalverexPresence(object);
        } else if ("attachment".equals(kind)) {
            return new JalverexAttachment(object);
        } else if ("bot".equals(kind)) {
            return new JalverexBotMessage(object);
        }
        return new JalverexMessage(object);
    }
}
