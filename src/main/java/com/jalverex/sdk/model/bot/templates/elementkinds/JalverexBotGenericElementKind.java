/*
 * Parses one card of a generic template from JSON in the constructor, reading each key through
 * JalverexUtils getters. The button list is filled once here and later exposed only through
 * getButtons.
 */
package com.jalverex.sdk.model.bot.templates.elementkinds;

import com.jalverex.sdk.JalverexUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card of a generic template: {"title","subtitle","image_url","default_action":{..},
 * "buttons":[{..}]}. defaultAction is never null; without "default_action" its type is null and
 * a tap does nothing.
 */
public class JalverexBotGenericElementKind {

    public String title;
    public String subtitle;
    public String imageUrl;
    public JalverexBotActionKind defaultAction;
    private final List<JalverexBotButtonKind> buttons = new ArrayList<>();

    public JalverexBotGenericElementKind(JSONObject json) {
        this.title = JalverexUtils.getJSONString(json, "title");
        this.subtitle = JalverexUtils.getJSONString(json, "subtitle");
        this.imageUrl = JalverexUtils.getJSONString(json, "image_url");
        // The action is built even when the key is missing, so callers can use defaultAction
        // without a null check.
        this.defaultAction = new JalverexBotActionKind(JalverexUtils.getJSONObject(json, "default_action"));
        JSONArray array = JalverexUtils.getJSONArray(json, "buttons");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object o = JalverexUtils.getObjectFromJSONArray(array, i);
                // Entries that are not objects are skipped, so ["x", {…}, null] yields a single
                // button.
                if (o instanceof JSONObject) {
                    buttons.add(new JalverexBotButtonKind((JSONObject) o));
                }
            }
        }
    }

    public List<JalverexBotButtonKind> getButtons() {
        // This returns the live list, so changes made by the caller change the card's buttons.
        return buttons;
    }
}
