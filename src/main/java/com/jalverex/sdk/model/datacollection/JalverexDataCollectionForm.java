/*
 * A named form whose fields are kept in insertion order and written under "fields" by toJSON, each
 * through the field's own toJSON.
 */
package com.jalverex.sdk.model.datacollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON: {"name":..,"description":..,"fields":[field, ...]}; a null text is a JSON null.
 */
public class JalverexDataCollectionForm {

    public String name;
    public String description;
    /**
     * The list is private and only addField adds to it, so a form starts with no fields.
     */
    private final ArrayList<JalverexDataCollectionField> fields = new ArrayList<>();

    public void addField(JalverexDataCollectionField field) {
        // Null fields are dropped here, so toJSON never has to deal with one.
        if (field != null) {
            fields.add(field);
        }
    }

    public JSONObject toJSON() {
        JSONArray array = new JSONArray();
        for (JalverexDataCollectionField field : fields) {
            array.put(field.toJSON());
        }
        JSONObject json = new JSONObject();
        try {
            // JSONObject.NULL keeps the key present; a plain null would leave "name" out of the
            // object.
            json.put("name", name != null ? name : JSONObject.NULL);
            json.put("description", description != null ? description : JSONObject.NULL);
            json.put("fields", array);
        } catch (JSONException e) {
            // constant keys never fail
        }
        return json;
    }
}
