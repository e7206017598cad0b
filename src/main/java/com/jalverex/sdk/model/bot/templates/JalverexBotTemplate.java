package com.jalverex.sdk.model.bot.templates;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Content of a bot message: a list of elements shown side by side or stacked.
 */
public abstract class JalverexBotTemplate {

    public JalverexBotTemplate(JSONObject json) {
    }

    public abstract JSONObject getOriginalJSON();

    public abstract String getType();

    public abstract ArrayList getElements();

    public abstract String getOrientation();
}
