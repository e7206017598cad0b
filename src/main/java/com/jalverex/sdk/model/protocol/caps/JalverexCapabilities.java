/*
 * Holds a capability set that is filled either by capsFromJSON or by addValue calls, and is
 * written back out with toJSON. The three lookup methods each rebuild the full JSON with toJSON
 * first. They then walk a dot-separated key path through nested JSON objects, so they see exactly
 * what toJSON produces. The map is created lazily on the first addValue, so an empty instance
 * keeps a null map, which toJSON and toString check for.
 */
package com.jalverex.sdk.model.protocol.caps;

import com.jalverex.sdk.JalverexUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Capability set keyed by name. Each entry is either a Boolean flag or a nested
 * JalverexCapabilitiesValue, and no other type is stored.
 */
public class JalverexCapabilities {

    /**
     * Stays null until the first addValue; adding under an existing key replaces the earlier entry
     * whether it was a flag or a nested value.
     */
    private HashMap<String, Object> values;

    public void addValue(String key, JalverexCapabilitiesValue value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(key, value);
    }

    public void addValue(JalverexCapabilitiesValue value) {
        // Keys the nested value by its own getKey, so it replaces any entry already stored under
        // that key.
        addValue(value.getKey(), value);
    }

    public void addValue(String key, boolean value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(key, value);
    }

    /**
     * Booleans become JSON booleans. Every other entry is cast to JalverexCapabilitiesValue and
     * nested as an object.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        if (values != null) {
            for (String key : values.keySet()) {
                Object o = values.get(key);
                if (o instanceof Boolean) {
                    JalverexUtils.putJSONBoolean(json, key, (Boolean) o);
                } else {
                    JalverexUtils.putJSONObject(json, key, ((JalverexCapabilitiesValue) o).toJSON());
                }
            }
        }
        return json;
    }

    /**
     * JSON object members become nested values through capsValueFromJSON and Boolean members
     * become flags; members of any other type (strings, numbers, arrays) are not stored, so toJSON
     * on the result omits them.
     */
    public static JalverexCapabilities capsFromJSON(JSONObject json) {
        JalverexCapabilities caps = new JalverexCapabilities();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object o = JalverexUtils.getObjectFromJSON(json, key);
            if (o != null) {
                if (o instanceof JSONObject) {
                    caps.addValue(JalverexCapabilitiesValue.capsValueFromJSON(key, (JSONObject) o));
                } else if (o instanceof Boolean) {
                    caps.addValue(key, (Boolean) o);
                }
            }
        }
        return caps;
    }


    @Override
    public String toString() {
        String s = "";
        if (values != null) {
            for (String key : values.keySet()) {
                // Each entry is prefixed with a newline, so a non-empty result starts with one and
                // an empty set gives "".
                s += "\n" + values.get(key).toString();
            }
        }
        return s;
    }


    /**
     * Example: for "a.b" the walk steps into object a, then returns true because b is a Boolean; a
     * missing segment returns false, and a path ending on an object also returns false.
     */
    public boolean hasValue(String keypath) {
        JSONObject json = toJSON();
        // StringTokenizer skips empty segments, so "a..b" behaves like "a.b" and an empty path
        // returns false without any lookup.
        StringTokenizer st = new StringTokenizer(keypath, ".");
        while (st.hasMoreTokens()) {
            String keypart = st.nextToken();
            if (keypart != null) {
                Object o = JalverexUtils.getObjectFromJSON(json, keypart);
                if (o == null) {
                    return false;
                }
                if (o instanceof JSONObject) {
                    json = (JSONObject) o;
                    continue;
                }
                if (o instanceof Boolean) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same walk as hasValue but returns the flag itself, so false covers both a missing
     * path and a stored false; use hasValue to tell them apart.
     */
    public boolean getBooleanValue(String keypath) {
        JSONObject json = toJSON();
        StringTokenizer st = new StringTokenizer(keypath, ".");
        while (st.hasMoreTokens()) {
            String keypart = st.nextToken();
            if (keypart != null) {
                Object o = JalverexUtils.getObjectFromJSON(json, keypart);
                if (o == null) {
                    return false;
                }
                if (o instanceof JSONObject) {
                    json = (JSONObject) o;
                    continue;
                }
                if (o instanceof Boolean) {
                    return (Boolean) o;
                }
            }
        }
        return false;
    }


    /**
     * toJSON writes only Booleans and objects at the top level, so a String can only be found
     * below the first path segment; null means not found.
     */
    public String getStringValue(String keypath) {
        JSONObject json = toJSON();
        StringTokenizer st = new StringTokenizer(keypath, ".");
        while (st.hasMoreTokens()) {
            String keypart = st.nextToken();
            if (keypart != null) {
                Object o = JalverexUtils.getObjectFromJSON(json, keypart);
                if (o == null) {
                    return null;
                }
                if (o instanceof JSONObject) {
                    json = (JSONObject) o;
                    continue;
                }
                if (o instanceof String) {
                    return (String) o;
                }
            }
        }
        return null;
    }


}
