/*
 * Extends org.json.JSONObject so that model classes can read and write entries without handling
 * JSONException. Every overridden put and get catches that exception, logs it under the
 * JSONModelObject tag and returns a fallback value instead. Subclasses such as JSONMail and
 * JSONMailbox build all their accessors on these methods, so a missing key reads as null, false, 0
 * or -1 depending on the type.
 */
package it.soltaria.mobile.legalmail.model;

import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONModelObject extends JSONObject {

    public static final String TAG = "JSONModelObject";

    /**
     * super.put returns this same instance, so the cast cannot fail; null is returned only when a
     * JSONException was caught.
     */
    @Nullable
    @Override
    public JSONModelObject put(String key, long value) {
        try {
            return (JSONModelObject) super.put(key, value);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while putting '" + value + "' to '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }

    @Nullable
    @Override
    public JSONModelObject put(String key, boolean value) {
        try {
            return (JSONModelObject) super.put(key, value);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while putting '" + value + "' to '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException. Here that exception is
     * logged and null is returned, and the stored entry is left unchanged.
     */
    @Nullable
    @Override
    public JSONModelObject put(String key, double value) {
        try {
            return (JSONModelObject) super.put(key, value);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while putting '" + value + "' to '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }

    @Nullable
    @Override
    public JSONModelObject put(String key, int value) {
        try {
            return (JSONModelObject) super.put(key, value);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while putting '" + value + "' to '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }

    /**
     * In org.json a null value removes the key, so a later getString on that key goes through the
     * logged fallback below.
     */
    @Nullable
    @Override
    public JSONModelObject put(String key, Object value) {
        try {
            return (JSONModelObject) super.put(key, value);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while putting '" + value + "' to '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }

    /**
     * -1 is also a valid stored value, so callers cannot tell a missing key from a stored -1 by
     * the result alone.
     */
    @Override
    public long getLong(String key) {
        try {
            return super.getLong(key);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while getting '" + key + "' property: " + error.getLocalizedMessage(), error);
            return -1;
        }
    }

    @Override
    public double getDouble(String key) {
        try {
            return super.getDouble(key);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while getting '" + key + "' property: " + error.getLocalizedMessage(), error);
            return -1;
        }
    }

    @Override
    public boolean getBoolean(String key) {
        try {
            return super.getBoolean(key);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while getting '" + key + "' property: " + error.getLocalizedMessage(), error);
            return false;
        }
    }

    /**
     * Returns 0 for a missing or non-numeric entry, and JSONMailbox.getFolderCount passes that 0
     * through to its callers.
     */
    @Override
    public int getInt(String key) {
        try {
            return super.getInt(key);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while getting '" + key + "' property: " + error.getLocalizedMessage(), error);
            return 0;
        }
    }

    /**
     * org.json coerces non-string values, so a stored boolean true reads back as "true"; a missing
     * key yields null after logging.
     */
    @Nullable
    @Override
    public String getString(String key) {
        try {
            return super.getString(key);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while getting '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }

    @Nullable
    @Override
    public Object get(String key) {
        try {
            return super.get(key);
        }
        catch(JSONException error) {
            Log.e(TAG, "Error while getting '" + key + "' property: " + error.getLocalizedMessage(), error);
            return null;
        }
    }
}
