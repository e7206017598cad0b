/*
 * Resolves SDK texts by key for one language, chosen lazily and cached. Hosts register
 * per-language localizations with addLocalization and read texts with getLocalizedString. The
 * built-in TEXTS table is the fallback. The cached language stays fixed until resetLocalization
 * clears it. Access goes through the lazily created singleton from manager(), and every instance
 * method is synchronized on it, so the map and the cached language are read and written under one
 * lock.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.model.JalverexLocalization;

import java.util.HashMap;
import java.util.Locale;

/**
 * Texts of the SDK. The language is the overridden one, else the device's. A text comes from the
 * host's localization for that language, else the SDK's own text in that language (English or
 * Italian), else the English text, else the key itself.
 */
public class JalverexLocalizationManager {

    private static JalverexLocalizationManager sInstance;

    /**
     * Each row holds the key, the English text and the Italian text in that order. Lookup scans
     * the rows linearly and stops at the first matching key.
     */
    private static final String[][] TEXTS = {
        // key, English, Italian
        {"agent", "Agent", "Operatore"},
        {"agent_online", "joined the chat", "è entrato nella chat"},
        {"agent_offline", "left the chat", "ha lasciato la chat"},
        {"agent_waiting_message", "Waiting for an agent...", "In attesa di un operatore..."},
        {"chat_connecting", "Connecting...", "Connessione in corso..."},
        {"button_send", "Send", "Invia"},
        {"button_close", "Close", "Chiudi"},
        {"button_minimize", "Minimize", "Riduci"},
        {"button_ok", "OK", "OK"},
        {"button_no", "No", "No"},
        {"alert_chat_cleared_message", "The chat has been closed.", "La chat è stata chiusa."},
        {"alert_chat_unavailable_message", "The connection to the chat was lost. Reconnect?", "La connessione alla chat si è interrotta. Riconnettersi?"},
        {"alert_chat_unavailable_button_ok", "Reconnect", "Riconnetti"},
        {"alert_chat_unavailable_button_cancel", "Close chat", "Chiudi chat"},
        {"alert_contact_creation_failure_message", "The chat could not be started. Please try again later.", "Impossibile avviare la chat. Riprova più tardi."},
        {"button_attachment_choice_title", "Send an attachment", "Invia un allegato"},
        {"button_attachment_camera_take", "Take a photo", "Scatta una foto"},
        {"button_attachment_camera_roll", "Choose from gallery", "Scegli dalla galleria"},
        {"button_attachment_cancel", "Cancel", "Annulla"},
        {"button_attachment_open_alert_title", "Open the attachment?", "Aprire l'allegato?"},
        {"button_attachment_resend_alert_title", "The attachment was not sent.", "L'allegato non è stato inviato."},
        {"button_attachment_resend_button_title", "Send again", "Invia di nuovo"},
        {"alert_media_incoming_media_waitingagent_message", "Waiting for the agent to answer...", "In attesa della risposta dell'operatore..."},
        {"alert_media_incoming_media_connecting_message", "Connecting the call...", "Connessione della chiamata..."},
        {"alert_media_incoming_media_agentrejected_message", "The agent declined the call.", "L'operatore ha rifiutato la chiamata."},
        {"alert_media_incoming_media_error_message", "The call could not be started.", "Impossibile avviare la chiamata."},
        {"alert_media_incoming_media_audioinprogress_message", "Audio call in progress", "Chiamata audio in corso"},
        {"sidetab_text", "Chat with us", "Chatta con noi"},
    };

    /**
     * Keys are language codes lowercased with Locale.ENGLISH, so "IT" and "it" land in the same
     * entry.
     */
    private final HashMap<String, JalverexLocalization> localizations = new HashMap<>();
    /**
     * Null until the first lookup. After that it stays fixed, even if the override or device
     * locale changes, until resetLocalization.
     */
    private String language;

    public static synchronized JalverexLocalizationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexLocalizationManager();
        }
        return sInstance;
    }

    /**
     * A later localization for the same language replaces the earlier one.
     */
    public synchronized void addLocalization(JalverexLocalization localization) {
        // A fixed Locale.ENGLISH keeps lowercasing independent of the device locale; under a
        // Turkish default, for example, "I" would not lower to "i".
        localizations.put(localization.getLanguage().toLowerCase(Locale.ENGLISH), localization);
    }

    /**
     * Forgets the chosen language, so the next text follows the current override or locale.
     */
    public synchronized void resetLocalization() {
        language = null;
    }

    public synchronized String getLocalizedString(String key) {
        if (language == null) {
            String overridden = JalverexConfigurationManager.manager().overridenLanguage;
            // For example, an override of "IT" becomes "it". With no override, a device set to
            // French gives "fr".
            language = (overridden != null ? overridden : Locale.getDefault().getLanguage()).toLowerCase(Locale.ENGLISH);
        }
        // The map is queried on every call, so a localization added after the language is cached
        // still takes effect.
        JalverexLocalization localization = localizations.get(language);
        // A null from the host's localization, or no localization for this language at all, falls
        // through to the built-in table.
        String text = (localization != null) ? localization.getTranslatedString(key) : null;
        if (text != null) {
            return text;
        }
        for (String[] row : TEXTS) {
            if (row[0].equals(key)) {
                // Only "it" picks the Italian column. Any other language, such as "fr" without a
                // host localization, gets the English text.
                return "it".equals(language) ? row[2] : row[1];
            }
        }
        // A key found nowhere comes back unchanged; for example, "foo" returns "foo".
        return key;
    }
}
