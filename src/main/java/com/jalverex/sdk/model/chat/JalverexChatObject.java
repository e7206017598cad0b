/*
 * Holds the text, ID and timestamp shared by chat messages and attachments, and converts them to
 * and from JSON. Subclasses extend both the JSONObject constructor and jsonObject with their own
 * keys.
 */
package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

// Base class representing any type of generic object that can be sent or
// received by the chat system, such as a text message or an attachment.

public class JalverexChatObject {

  public String messageText;
  public String elementID;
  public Date timestamp;

  public JalverexChatObject() {
    // Every instance starts with a random UUID as its ID; later constructors or setters may
    // replace it.
    this.elementID = UUID.randomUUID().toString();
  }

  public JalverexChatObject(String messageText, Date date) {
    this();
    this.messageText = messageText;
    this.timestamp = date;
  }

  public JalverexChatObject(JSONObject o) {
    this();
    this.messageText = JalverexUtils.getJSONString(o, "messageText");
    this.elementID = JalverexUtils.getJSONString(o, "elementID");

    // A missing or non-numeric timestamp leaves timestamp null, because the exception is
    // swallowed.
    try {
      long ts = o.getLong("timestamp");
      this.timestamp = new Date(ts);
    } catch (Exception e) {}
  }

  public String className() {
    return this.getClass().toString();
  }

  public JSONObject jsonObject() {
    JSONObject cache = new JSONObject();
    JalverexUtils.putJSONString(cache, "messageText", this.messageText);
    JalverexUtils.putJSONString(cache, "elementID", this.elementID);

    try {
      if (this.timestamp != null) {
        cache.put("timestamp", this.timestamp.getTime());
      } else {
        // A null timestamp is written as 0, which the JSONObject constructor reads back as the
        // epoch date rather than null.
        cache.put("timestamp", 0);
      }
    } catch (JSONException e) {}

    return cache;
  }

  @Override
  public String toString() {
    return "JalverexChatObject(" + className() + ") | id: " + this.elementID + " | ts: " + this.timestamp;
  }
}
