/*
 * A chat text message, converted between three forms: XMPP stanzas, raw server JSON, and the
 * stored JSON from jsonObject. The stanza constructor reads the body plus the raw, encrypted and
 * payload extensions; it decrypts the body only when it has a session key and the encrypted flag
 * is true. xmppMessage goes the other way: it adds ts, payload and raw extensions, and encrypts
 * the body, payload and raw text when given a key. getRawJSONString builds that raw text from the
 * current fields.
 */
package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

public class JalverexMessage extends JalverexChatObject {

  public String remotePeer;
  public String payload;
  public String originRaw;
  public boolean isOutgoing;
  /**
   * Only the typed constructors and jalverexMessageFromRawJSON set type. jsonObject does not store
   * it, and getRawJSONString uses "text" when it is null.
   */
  private String type;

  public JalverexMessage() {}

  public JalverexMessage(String messageText, Date date) {
    super(messageText, date);
  }

  public JalverexMessage(String messageText, Date date, boolean isOutgoing) {
    super(messageText, date);
    this.isOutgoing = isOutgoing;
  }

  public JalverexMessage(String messageText, boolean isOutgoing, String type) {
    this(messageText, new Date(), isOutgoing);
    this.type = type;
  }

  public JalverexMessage(String messageText, boolean isOutgoing, String type, String payload) {
    this(messageText, isOutgoing, type);
    this.payload = payload;
  }

  public JalverexMessage(JalverexXMPPMessage jalverexMessage) {
    // Passes a null session key, so the body is never decrypted.
    this(jalverexMessage, null);
  }

  /**
   * Only Message and JalverexXMPPMessage supply a body; other stanza types keep "". isOutgoing
   * stays false and type stays null. The stanza ID replaces the random elementID, and the
   * timestamp is the local receive time.
   */
  public JalverexMessage(Stanza incomingStanza, String sessionKey) {
    String msgBody = "";
    String rawString = null;

    if (incomingStanza instanceof Message) {
      msgBody = ((Message) incomingStanza).getBody();
      StandardExtensionElement rawExtension =
              (StandardExtensionElement) ((Message) incomingStanza).getExtension("raw", "jabber:client");
      if (rawExtension != null)
        rawString = rawExtension.getText();
    } else if (incomingStanza instanceof JalverexXMPPMessage) {
      msgBody = ((JalverexXMPPMessage) incomingStanza).getBody();
      StandardExtensionElement rawExtension =
              (StandardExtensionElement) ((JalverexXMPPMessage) incomingStanza).getExtension("raw", "jabber:client");
      if (rawExtension != null)
        rawString = rawExtension.getText();
    }

    // extract the from
    String userJID = null;
    if (incomingStanza.getFrom() != null)
      userJID = incomingStanza.getFrom().toString();

    // incomingStanza ID
    String stanzaId = incomingStanza.getStanzaId();

    // check encryption flag
    if (sessionKey != null) {
      // Without a session key the encrypted flag is ignored and the body stays as received.
      boolean isEncrypted = false;
      StandardExtensionElement encryptionNode =
              (StandardExtensionElement) incomingStanza.getExtension("encrypted", "jabber:client");
      if (encryptionNode != null) {
        String nodeText = encryptionNode.getText();
        // Only the text "true", in any case, marks the body as encrypted.
        isEncrypted = (nodeText != null && nodeText.equalsIgnoreCase("true"));
      }

      // decrypt message body (if the case)
      if (isEncrypted)
        msgBody = JalverexUtils.decryptString(msgBody, sessionKey);
    }

    StandardExtensionElement payloadExtension =
            (StandardExtensionElement) incomingStanza.getExtension("payload", "jabber:client");
    // The payload text is stored as received, with no decryption step.
    if (payloadExtension != null)
      this.payload = payloadExtension.getText();

    this.timestamp = new Date();
    this.messageText = msgBody;
    // This replaces the random ID set by the implicit base constructor, so a stanza without an ID
    // leaves elementID null.
    this.elementID = stanzaId;
    this.remotePeer = userJID;
    this.originRaw = rawString;
  }

  /**
   * Restores the fields written by jsonObject; payload and type are not stored there and stay
   * null.
   */
  public JalverexMessage(JSONObject jsonObject) {
    super(jsonObject);
    this.isOutgoing = JalverexUtils.getJSONBoolean(jsonObject, "isOutgoing");
    this.remotePeer = JalverexUtils.getJSONString(jsonObject, "remotePeer");
    this.originRaw = JalverexUtils.getJSONString(jsonObject, "originRaw");
  }

  public JalverexXMPPMessage xmppMessage() {
    return xmppMessage(null);
  }

  /**
   * Maps server keys onto fields: _id to elementID, from_id to remotePeer, body to messageText,
   * plus payload and type. isOutgoing takes the agent flag as is.
   */
  public static JalverexMessage jalverexMessageFromRawJSON(JSONObject messageObj) {
    if (messageObj != null) {
      JalverexMessage resultMessage = new JalverexMessage();
      resultMessage.isOutgoing = JalverexUtils.getJSONBoolean(messageObj, "agent");
      resultMessage.elementID = JalverexUtils.getJSONString(messageObj, "_id");
      resultMessage.remotePeer = JalverexUtils.getJSONString(messageObj, "from_id");
      resultMessage.messageText = JalverexUtils.getJSONString(messageObj, "body");
      // The ts field is only logged; timestamp is the local parse time.
      resultMessage.timestamp = new Date();
      String ts = JalverexUtils.getJSONString(messageObj, "ts");
      JalverexLog.VDLog("jalverexMessageFromRawJSON " + resultMessage.elementID + ", ignoring ts from raw json", ts);
      resultMessage.payload = JalverexUtils.getJSONString(messageObj, "payload");
      resultMessage.type = JalverexUtils.getJSONString(messageObj, "type");
      // originRaw keeps the full source JSON text.
      resultMessage.originRaw = messageObj.toString();

      return resultMessage;
    }

    return null;
  }

  // The content is encrypted using the passed sessionKey (an optional parameter).
  // The raw JSON extension is regenerated from the current fields.
  public JalverexXMPPMessage xmppMessage(String sessionKey) {
    // init the message
    Message newMsg = new Message();
    newMsg.setType(Message.Type.chat);

    String currentMessage = this.messageText;

    // encrypt the body (if needed)
    if (sessionKey != null) {
      // is an encrypted message
      currentMessage = JalverexUtils.encryptMessage(this.messageText, sessionKey);
      newMsg.addExtension(StandardExtensionElement.builder("encrypted","jabber:client").setText("true").build());
    }

    // attach timestamp
    newMsg.addExtension(
            StandardExtensionElement.builder("ts", "jabber:client").setText("" + this.timestamp.getTime()).build());

    if (this.payload != null) {
      String attachmentText = this.payload;
      if (sessionKey != null) {
        // With a key, the payload is encrypted separately from the body using the same session
        // key.
        attachmentText = JalverexUtils.encryptMessage(this.payload, sessionKey);
      }
      newMsg.addExtension(StandardExtensionElement.builder("payload", "jabber:client").setText(attachmentText).build());
    }

    // attach original JSON
    String originJSON = this.getRawJSONString();

    if (originJSON != null) {
      String msgBody = originJSON;
      if (sessionKey != null) {
        // is an encrypted message
        msgBody = (String)JalverexUtils.encryptJSON(originJSON, sessionKey);
      }

      newMsg.addExtension(
        StandardExtensionElement.builder("raw", "jabber:client").setText(msgBody).build());
    }

    newMsg.setBody(currentMessage);

    // message uuid
    newMsg.setStanzaId(this.elementID);

    // craft the final message
    return new JalverexXMPPMessage(newMsg, this.type);
  }

  @Override
  public JSONObject jsonObject() {
    JSONObject cache = super.jsonObject();
    if (cache != null) {
      JalverexUtils.putJSONBoolean(cache, "isOutgoing", this.isOutgoing);
      JalverexUtils.putJSONString(cache, "remotePeer", this.remotePeer);
      JalverexUtils.putJSONString(cache, "originRaw", this.originRaw);
    }

    return cache;
  }

  @Override
  public String className() {
    return this.getClass().toString();
  }

  /**
   * Writes is_bot false, code message, type (default text) and agent as the negation of
   * isOutgoing. It adds ts, body, _id and payload only when they are non-null. For example, an
   * outgoing "hi" with no type gives agent false, type text, body hi.
   */
  public String getRawJSONString() {
    JSONObject rawJSON = new JSONObject();
    JalverexUtils.putJSONBoolean(rawJSON, "is_bot", false);
    JalverexUtils.putJSONString(rawJSON, "code", "message");
    JalverexUtils.putJSONString(rawJSON, "type", (this.type != null) ? this.type : "text");
    JalverexUtils.putJSONBoolean(rawJSON, "agent", ! this.isOutgoing);

    if (this.timestamp != null)
      JalverexUtils.putJSONLong(rawJSON, "ts", this.timestamp.getTime());
    if (this.messageText != null)
      JalverexUtils.putJSONString(rawJSON, "body", this.messageText);
    if (this.elementID != null)
      JalverexUtils.putJSONString(rawJSON, "_id", this.elementID);
    if (this.payload != null)
      JalverexUtils.putJSONString(rawJSON, "payload", this.payload);

    return rawJSON.toString();
  }
}
