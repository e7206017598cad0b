/*
 * Collects forms in the order they are added and serializes them as {"forms":[…]}, with each form
 * converted through its own toJSON.
 */
package com.jalverex.sdk.model.datacollection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The forms sent with a new contact or a survey. JSON: {"forms":[form, ...]}.
 */
public class JalverexDataCollection {

    private final ArrayList<JalverexDataCollectionForm> forms = new ArrayList<>();

    public JalverexDataCollection() {
    }

    public JalverexDataCollection(ArrayList<JalverexDataCollectionForm> forms) {
        // The given list's elements are copied into this object's own list, so later changes to
        // the caller's list have no effect. A null list gives an empty collection.
        if (forms != null) {
            this.forms.addAll(forms);
        }
    }

    public void addForm(JalverexDataCollectionForm form) {
        // Null forms are ignored, so the array never contains them through this method.
        if (form != null) {
            forms.add(form);
        }
    }

    public JSONObject toJSON() {
        // With no forms the result is {"forms":[]}, not an object without the key.
        JSONArray array = new JSONArray();
        for (JalverexDataCollectionForm form : forms) {
            array.put(form.toJSON());
        }
        JSONObject json = new JSONObject();
        try {
            json.put("forms", array);
        } catch (JSONException e) {
            // a constant key and an array never fail
        }
        return json;
    }
}
