/*
 * Parses a generic bot template by reading the "template.elements" array from the message JSON and
 * wrapping each entry in a JalverexBotGenericElementKind. The whole message object is kept as the
 * original JSON, which JalverexBotContentMessage writes back under "raw". The type is always
 * "template_generic" and the orientation always "horizontal".
 */
package com.jalverex.sdk.model.bot.templates;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotMessageTemplateGeneric extends JalverexBotTemplate {

    private JSONObject originalJSON;
    private ArrayList<JalverexBotGenericElementKind> elements;

    public JalverexBotMessageTemplateGeneric(JSONObject json) {
        super(json);
        // This stores the full message object with "template" inside it, not just the template, so
        // re-parsing the saved JSON finds the same structure.
        this.originalJSON = json;
        JSONObject template = JalverexUtils.getJSONObject(json,"template");
        ArrayList<JalverexBotGenericElementKind> elements = new ArrayList<JalverexBotGenericElementKind>();
        JSONArray elementsArray = JalverexUtils.getJSONArray(template,"elements");
        // A missing array leaves an empty list, so getElements returns a list with no entries
        // rather than null.
        if (elementsArray != null) {
            for (int i = 0; i < elementsArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) JalverexUtils.getObjectFromJSONArray(elementsArray,i);
                JalverexBotGenericElementKind element = new JalverexBotGenericElementKind(jsonObject);
                elements.add(element);
            }
        }
        this.elements = elements;
    }

    @Override
    public JSONObject getOriginalJSON() {
        return this.originalJSON;
    }

    @Override
    public String getType() {
        return templateIdentifier();
    }

    @Override
    public ArrayList getElements() {
        return this.elements;
    }

    @Override
    public String getOrientation() {
        return "horizontal";
    }

    public static String templateIdentifier() {
        return "template_generic";
    }
}
