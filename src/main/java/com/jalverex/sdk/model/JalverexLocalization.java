package com.jalverex.sdk.model;

import java.util.HashMap;

/**
 * Texts of one language that replace the SDK's own texts for the same keys.
 */
public class JalverexLocalization {
    private final String language;
    private final HashMap<String, String> strings = new HashMap<>();

    public JalverexLocalization(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setTranslatedString(String key, String value) {
        strings.put(key, value);
    }

    public String getTranslatedString(String key) {
        return strings.get(key);
    }
}
