/*
 * Wraps a recognized bot template as a chat message. The constructor takes the object under "raw"
 * and hands it to setTemplateJSON, which builds a generic template when the "template" object has
 * type "generic" in any letter case. When there is no "template" object, it builds a quick-replies
 * template if a "quick_replies" array is present; otherwise the template stays null. jsonObject
 * writes the template's original JSON back under "raw", so a serialized message can be read again
 * by the constructor.
 */
package com.jalverex.sdk.model.bot;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateQuickReplies;
import com.jalverex.sdk.model.bot.templates.JalverexBotTemplate;
import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JalverexBotContentMessage extends JalverexMessage {

    private JalverexBotTemplate template;

    public JalverexBotContentMessage(JSONObject json) {
        super();
        JSONObject messageJSON = JalverexUtils.getJSONObject(json,"raw");
        setTemplateJSON(messageJSON);
    }

    public void setTemplateJSON(JSONObject messageJSON) {
        // The timestamp is reset on every call, so a caller wanting a different time must set it
        // afterwards.
        timestamp = new Date();
        JSONObject templateJSON = JalverexUtils.getJSONObject(messageJSON,"template");
        // When a "template" object exists but its type is not "generic", the template is left
        // unchanged and "quick_replies" is not checked.
        if (templateJSON != null){
            String type = JalverexUtils.getJSONString(templateJSON,"type");
            if (type != null && type.equalsIgnoreCase("generic")) {
                template = new JalverexBotMessageTemplateGeneric(messageJSON);
            }
        } else {
            JSONArray quickRepliesArray = JalverexUtils.getJSONArray(messageJSON,"quick_replies");
            if (quickRepliesArray != null) {
                template = new JalverexBotMessageTemplateQuickReplies(messageJSON);
            }
        }
    }

    public boolean hasTemplate() {
        return (template != null);
    }


    public JalverexBotTemplate getContent(){
        return this.template;
    }

    public boolean isContentQuickReply() {
        // Generic templates report "template_generic", so this is true only for a quick-replies
        // template.
        return (hasTemplate() && this.template.getType().equalsIgnoreCase(JalverexBotMessageTemplateQuickReplies.templateIdentifier()));
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject jsonObject = super.jsonObject();

        if (jsonObject != null) {
            // Without a template no "raw" key is written, and reading such JSON back yields a
            // message whose hasTemplate is false.
            if (template != null) {
                JSONObject originalJSON = template.getOriginalJSON();
                if ((Object) originalJSON instanceof JSONArray) {
                    JalverexUtils.putJSONArray(jsonObject,"raw",(JSONArray)(Object)originalJSON);
                } else if (originalJSON instanceof JSONObject) {
                    JalverexUtils.putJSONObject(jsonObject,"raw",originalJSON);
                }
            }
        }
        return jsonObject;
    }
}
