/*
 * Parses quick-reply buttons from the "quick_replies" array of a message JSON, making a
 * JalverexBotButtonKind for each entry. It reads the layout from "quick_replies_orientation",
 * defaulting to "horizontal", and copies it onto every button. The full message object is kept for
 * re-serialization, and the type is always "quick_replies".
 */
package com.jalverex.sdk.model.bot.templates;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotMessageTemplateQuickReplies extends JalverexBotTemplate {


    private ArrayList<JalverexBotButtonKind> buttonElements;
    private String orientation = "horizontal";

    private JSONObject originalJSON;

    public JalverexBotMessageTemplateQuickReplies(JSONObject json) {
        super(json);

        this.originalJSON = json;


        JSONArray quickReplies = JalverexUtils.getJSONArray(json,"quick_replies");
        // This overwrites the field initializer, which is why the default is applied again on the
        // next line.
        this.orientation = JalverexUtils.getJSONString(json,"quick_replies_orientation");
        if (this.orientation == null) this.orientation = "horizontal";

        ArrayList<JalverexBotButtonKind> elements = new ArrayList<JalverexBotButtonKind>();

        // Without the array the list is empty, so JalverexBotMessage.getMessageForContent treats
        // the content as absent.
        if (quickReplies != null) {
            for (int i = 0; i < quickReplies.length(); i++) {
                JSONObject jsonObject = (JSONObject) JalverexUtils.getObjectFromJSONArray(quickReplies,i);
                JalverexBotButtonKind button = new JalverexBotButtonKind(jsonObject);
                // The orientation is resolved before the loop because each button copies it; for
                // example, a missing key gives every button "horizontal".
                button.templateOrientation = this.orientation;
                elements.add(button);
            }
        }

        this.buttonElements = elements;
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
        return this.buttonElements;
    }

    @Override
    public String getOrientation() {
        return this.orientation;
    }

    public static String templateIdentifier() {
        return "quick_replies";
    }
}
