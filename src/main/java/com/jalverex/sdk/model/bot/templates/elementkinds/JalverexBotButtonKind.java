package com.jalverex.sdk.model.bot.templates.elementkinds;

import org.json.JSONObject;

/**
 * A bot button: a quick reply or a button of a card.
 */
public class JalverexBotButtonKind extends JalverexBotActionKind {

    /** "horizontal" or "vertical", set by the quick replies template */
    public String templateOrientation;

    public JalverexBotButtonKind(JSONObject json) {
        super(json);
    }
}
