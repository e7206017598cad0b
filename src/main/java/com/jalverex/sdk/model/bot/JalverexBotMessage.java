/*
 * Models a bot reply that carries a text body and, optionally, a template content message. It is
 * built either live, from an XMPP stanza plus its raw JSON, or restored from the JSON that
 * jsonObject produces under the "_vvc__body", "_vvc__content" and "_vvc__rawjson" keys. Both paths
 * go through setMessageJSON, which reads code, type and body and keeps a JalverexBotContentMessage
 * only if a template was recognized. getMessageForBody and getMessageForContent then split the
 * reply into a plain text message and a template message.
 */
package com.jalverex.sdk.model.bot;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

public class JalverexBotMessage extends JalverexMessage {

    private String type;
    private String code;
    private JalverexBotContentMessage contentMessage;

    private JSONObject rawJSON;
    private String body;

    /**
     * Passes no key, so the body is never decrypted on this path.
     */
    public JalverexBotMessage(Stanza stanza,JSONObject rawJSON) {
        this(stanza,null,rawJSON);
    }

    /**
     * The body comes from a Message or JalverexXMPPMessage stanza and is "" for any other kind. It
     * is decrypted with randomKey only when a key is given and the "encrypted" extension's
     * attribute reads "true", in any letter case.
     */
    public JalverexBotMessage(Stanza stanza, String randomKey, JSONObject rawJSON){
        super();
        String body = "";
        if (stanza instanceof Message) {
            body = ((Message)stanza).getBody();
        } else if (stanza instanceof JalverexXMPPMessage) {
            body = ((JalverexXMPPMessage) stanza).getBody();
        }

        // The sender address becomes remotePeer below.
        String defaultText = stanza.getFrom().toString();
        String elementID = stanza.getStanzaId();

        if (randomKey != null) {
            boolean isEncrypted = false;
            StandardExtensionElement encryptedExt = (StandardExtensionElement)stanza.getExtension("encrypted","jabber:client");
            if (encryptedExt != null) {
                String encrypted = encryptedExt.getAttributeValue("encrypted");
                if (encrypted != null && encrypted.equalsIgnoreCase("true")) {
                    isEncrypted = true;
                }
            }
            body = isEncrypted ? JalverexUtils.decryptString(body, randomKey) : body;
        }
        // The timestamp must be set before setMessageJSON, which derives the content message's
        // time from it.
        timestamp = new Date();
        this.messageText = body;
        this.body = body;
        this.elementID = elementID;
        this.remotePeer = defaultText;
        this.rawJSON = rawJSON;
        // setMessageJSON replaces body and messageText with the "body" value read from rawJSON, so
        // the stanza body assigned above does not outlive this call.
        setMessageJSON(rawJSON);
    }

    public JalverexBotMessage(JSONObject jsonObject) {
        super(jsonObject);

        String body = JalverexUtils.getJSONString(jsonObject,"_vvc__body");
        JSONObject contentJSON = JalverexUtils.getJSONObject(jsonObject,"_vvc__content");
        JSONObject rawJSON = JalverexUtils.getJSONObject(jsonObject,"_vvc__rawjson");
        this.body = body;

        this.messageText = body;
        this.rawJSON = rawJSON;
        // When "_vvc__content" is absent, code, type and the content message stay unset and the
        // body from "_vvc__body" remains.
        if (contentJSON != null) {
            setMessageJSON(contentJSON);
        }
    }

    void setMessageJSON(JSONObject json) {
        JSONObject jsonObject = json;
        // Content serialized by JalverexBotContentMessage is wrapped under "raw", so fields are
        // read from inside it when present.
        JSONObject bodyJSON = JalverexUtils.getJSONObject(json,"raw");

        if (bodyJSON != null) jsonObject = bodyJSON;

        this.code = JalverexUtils.getJSONString(jsonObject,"code");
        this.type = JalverexUtils.getJSONString(jsonObject,"type");
        this.body = JalverexUtils.getJSONString(jsonObject,"body");
        this.messageText = body;

        // The object is built empty and then filled through setTemplateJSON with the unwrapped
        // object, because the constructor itself looks for a "raw" wrapper.
        this.contentMessage = new JalverexBotContentMessage(null);
        contentMessage.setTemplateJSON(jsonObject);

        JalverexLog.VDLog("timestamp is " + this.timestamp);
        // The content part is timed one millisecond after the message, so 1000 ms becomes 1001 ms,
        // giving the two parts distinct times in order.
        if (this.timestamp != null)
            this.contentMessage.timestamp = new Date(this.timestamp.getTime() + 1);

        // Dropping an unrecognized template means jsonObject omits "_vvc__content" and
        // getMessageForContent returns null.
        if (this.contentMessage.getContent() == null) {
            this.contentMessage = null;
        }
    }

    public JalverexMessage getMessageForBody() {
        if (this.body == null)
            return null;
        // The text-only message copies this reply's direction and timestamp.
        JalverexMessage message = new JalverexMessage(this.body,this.isOutgoing,null);
        message.timestamp = this.timestamp;
        return message;
    }

    public JalverexBotContentMessage getMessageForContent() {
        // Also returns null for a template with an empty element list, such as a generic template
        // without "elements".
        if (this.contentMessage == null || this.contentMessage.getContent() == null || this.contentMessage.getContent().getElements() == null || this.contentMessage.getContent().getElements().size() <= 0) return null;
        return this.contentMessage;
    }

    public JSONObject getRawJSON() {
        return this.rawJSON;
    }

    @Override
    public String getRawJSONString() {
        // With no raw JSON, the superclass string is used instead.
        return this.getRawJSON() != null ? this.getRawJSON().toString() : super.getRawJSONString();
    }

    @Override
    public JSONObject jsonObject() {
        JSONObject superJSON = super.jsonObject();

        // These keys match the ones read by the JSONObject constructor, so output can be restored
        // through it.
        if (superJSON != null) {
            if (this.body != null)
                JalverexUtils.putJSONString(superJSON,"_vvc__body",this.body);
            if (this.contentMessage != null)
                JalverexUtils.putJSONObject(superJSON,"_vvc__content",this.contentMessage.jsonObject());
            if (this.rawJSON != null)
                JalverexUtils.putJSONObject(superJSON,"_vvc__rawjson",this.rawJSON);
        }
        return superJSON;
    }

}
