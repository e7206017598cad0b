/*
 * One form field. The constructor only stores its six values, and toJSON writes all six keys every
 * time.
 */
package com.jalverex.sdk.model.datacollection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON: {"key":..,"type":..,"value":..,"description":..,"visible":bool,"checked":bool}; a null
 * text is a JSON null.
 */
public class JalverexDataCollectionField {

    public String key;
    public String type;
    public String value;
    public String description;
    public boolean isVisible;
    public boolean checked;

    public JalverexDataCollectionField(String key, String type, String value, String description, boolean isVisible, boolean checked) {
        this.key = key;
        this.type = type;
        this.value = value;
        this.description = description;
        this.isVisible = isVisible;
        this.checked = checked;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key. Writing JSONObject.NULL instead
            // keeps the key in the output with a JSON null, so a null key field gives "key":null.
            json.put("key", key != null ? key : JSONObject.NULL);
            json.put("type", type != null ? type : JSONObject.NULL);
            json.put("value", value != null ? value : JSONObject.NULL);
            json.put("description", description != null ? description : JSONObject.NULL);
            // The JSON name is "visible" even though the field is isVisible.
            json.put("visible", isVisible);
            json.put("checked", checked);
        } catch (JSONException e) {
            // constant keys never fail
        }
        return json;
    }
}
