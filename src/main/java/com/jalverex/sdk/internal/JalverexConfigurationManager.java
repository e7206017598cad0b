/*
 * Holds local settings in one private shared-preferences file and the remote configuration JSON,
 * and answers lookups that combine the two. Local string values take precedence over remote ones,
 * which are found by dotted paths into the remote JSON. Every preferences access goes through
 * preferences(), which yields null until setSharedApplication has been called; writes made before
 * that are dropped, and reads return null or false. The remote configuration is set and read under
 * the object's lock and is cleared by stop().
 */
package com.jalverex.sdk.internal;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalverex.sdk.JalverexUtils;

import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Local settings (shared preferences "JalverexSharedPreferences") and the remote configuration
 * returned by the config call.
 */
public class JalverexConfigurationManager {
    /**
     * These serve as local preference keys or as dotted remote paths; "media.audio" walks the
     * remote object media, then its field audio.
     */
    public static final String JalverexSDK_ConfigurationOpenChat = "openChat";
    public static final String JalverexSDK_ConfigurationMediaAudio = "media.audio";
    public static final String JalverexSDK_ConfigurationMediaVideo = "media.video";
    public static final String JalverexSDK_ConfigurationAutoStartMedia = "autoStartMedia";
    public static final String JalverexSDK_ConfigurationApiBaseURL = "apiBaseURL";

    static final String PREFERENCES_NAME = "JalverexSharedPreferences";
    /**
     * Used only when neither a local or remote apiBaseURL nor the jalverex.api.base system
     * property is set.
     */
    static final String DEFAULT_API_BASE_URL = "https://api.jalverex.example/sdk/";

    private static JalverexConfigurationManager sInstance;

    /**
     * Used only when devSetsCustomChatHeaderImage is also true; see
     * _usesCustomChatViewHeaderImage.
     */
    public Bitmap customChatHeaderImage;
    public boolean devSetsCustomChatHeaderImage = false;
    public String overridenLanguage;
    public boolean disableBackgroundCheckForAttachment = false;

    private Application sharedApplication;
    private JSONObject remoteConfiguration;

    public static synchronized JalverexConfigurationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexConfigurationManager();
        }
        return sInstance;
    }

    public void setSharedApplication(Application application) {
        this.sharedApplication = application;
    }

    public Application getSharedApplication() {
        return sharedApplication;
    }

    /**
     * Looked up on each call rather than cached, in private mode.
     */
    SharedPreferences preferences() {
        return sharedApplication != null ? sharedApplication.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE) : null;
    }

    public void saveLocalConfigurationString(String key, String value) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * Takes the value before the key, unlike saveLocalConfigurationString.
     */
    public void saveInt(int value, String key) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public void saveBoolean(boolean value, String key) {
        SharedPreferences sp = preferences();
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(String key) {
        SharedPreferences sp = preferences();
        // A missing key or missing preferences gives false.
        return sp != null && sp.getBoolean(key, false);
    }

    /**
     * A local value wins; otherwise the remote configuration's value at the (dotted) key.
     */
    public String getString(String key) {
        SharedPreferences sp = preferences();
        // A local value wins even when the remote configuration has one. A remote value that is
        // not a String, such as a number, gives null.
        String value = sp != null ? sp.getString(key, null) : null;
        if (value == null) {
            Object remote = getRemoteValue(key);
            value = remote instanceof String ? (String) remote : null;
        }
        return value;
    }

    public boolean getConfigurationBoolean(String key, boolean defaultValue) {
        // Reads only the remote configuration, never local preferences; a missing or non-Boolean
        // value gives defaultValue.
        Object remote = getRemoteValue(key);
        return remote instanceof Boolean ? (Boolean) remote : defaultValue;
    }

    private synchronized Object getRemoteValue(String keyPath) {
        Object current = remoteConfiguration;
        // Each dot-separated token descends one level while the current value is a JSONObject, and
        // a token left unused yields null. With remote {media:{audio:true}}, "media.audio" gives
        // true; with {media:true}, the walk stops with "audio" unused and returns null. With no
        // remote configuration, any non-empty key gives null.
        StringTokenizer st = new StringTokenizer(keyPath, ".");
        while (st.hasMoreTokens() && current instanceof JSONObject) {
            current = JalverexUtils.getObjectFromJSON((JSONObject) current, st.nextToken());
        }
        return st.hasMoreTokens() ? null : current;
    }

    synchronized void setRemoteConfiguration(JSONObject configuration) {
        this.remoteConfiguration = configuration;
    }

    synchronized boolean hasRemoteConfiguration() {
        return remoteConfiguration != null;
    }

    /**
     * The explicit server given to start() (stored locally), else the jalverex.api.base setting.
     * Always ends with "/".
     */
    String getApiBaseURL() {
        String base = getString(JalverexSDK_ConfigurationApiBaseURL);
        if (base == null) {
            base = System.getProperty("jalverex.api.base", DEFAULT_API_BASE_URL);
        }
        // A base ending in "sdk" gets "/" appended, while one ending in "sdk/" is returned
        // unchanged, so callers can append paths directly.
        return base.endsWith("/") ? base : base + "/";
    }

    public void setContactColor(String colorString) {
        saveLocalConfigurationString("vvc_contact_color", colorString);
    }

    void setContactKey(String key) {
        saveLocalConfigurationString("vvc_contact_key", key);
    }

    public String getContactKey() {
        SharedPreferences sp = preferences();
        return sp != null ? sp.getString("vvc_contact_key", null) : null;
    }

    /**
     * A random id of this installation, created on first use.
     */
    public String getVVCU() {
        SharedPreferences sp = preferences();
        if (sp == null) {
            return null;
        }
        // The id is generated once and stored, so later calls return the same id; without
        // preferences the result is null.
        String vvcu = sp.getString("vvcu", null);
        if (vvcu == null) {
            vvcu = UUID.randomUUID().toString();
            sp.edit().putString("vvcu", vvcu).apply();
        }
        return vvcu;
    }

    /**
     * The id of the current contact, if any.
     */
    public String getVVCT() {
        // Null when the API manager has no current contact.
        return JalverexAPIManager.manager().contact() != null ? JalverexAPIManager.manager().contact().contactID : null;
    }

    public boolean _usesCustomChatViewHeaderImage() {
        return devSetsCustomChatHeaderImage && customChatHeaderImage != null;
    }

    public Bitmap _getChatHeaderCustomImage() {
        return customChatHeaderImage;
    }

    /**
     * Forgets the remote configuration, so the next start fetches it again.
     */
    public void stop() {
        // Local preferences are left untouched.
        setRemoteConfiguration(null);
    }
}
