/*
 * Pairs a key with a nested JalverexCapabilities parsed from JSON. It can only be created through
 * capsValueFromJSON. toJSON returns the nested capabilities alone, so the key appears only in
 * getKey and toString.
 */
package com.jalverex.sdk.model.protocol.caps;

import org.json.JSONObject;

/**
 * A nested group of capabilities under one key.
 */
public class JalverexCapabilitiesValue {

    private final String key;
    private final JalverexCapabilities values;

    private JalverexCapabilitiesValue(String key, JalverexCapabilities values) {
        this.key = key;
        this.values = values;
    }

    public static JalverexCapabilitiesValue capsValueFromJSON(String key, JSONObject json) {
        return new JalverexCapabilitiesValue(key, JalverexCapabilities.capsFromJSON(json));
    }

    public String getKey() {
        return key;
    }

    public JSONObject toJSON() {
        return values.toJSON();
    }

    @Override
    public String toString() {
        // The result is the key, then ": ", then the nested JSON text.
        return key + ": " + toJSON();
    }
}
