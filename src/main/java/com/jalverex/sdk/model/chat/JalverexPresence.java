/*
 * A chat object for an agent joining or leaving. Its JSON is the JSON of JalverexChatObject plus a
 * "type" and an optional "agent", and the JSONObject constructor reads back what jsonObject
 * writes.
 */
package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * An agent joining (ONLINE) or leaving (GONE) the chat.
 */
public class JalverexPresence extends JalverexChatObject {

  public static final int ONLINE = 1;
  public static final int GONE = 2;

  public int type;
  public JalverexAgent agent;

  public JalverexPresence(int type, JalverexAgent agent, Date date) {
    // A presence has no message text; only the date goes to the base class.
    super(null, date);
    this.type = type;
    this.agent = agent;
  }

  public JalverexPresence(JSONObject o) {
    super(o);
    // The value is not checked against ONLINE or GONE, so any stored int comes back unchanged.
    this.type = JalverexUtils.getJSONInt(o, "type");
    JSONObject agentJSON = JalverexUtils.getJSONObject(o, "agent");
    // Without an "agent" object the agent stays null, and jsonObject then omits the key, so the
    // null survives a round trip.
    if (agentJSON != null)
      this.agent = new JalverexAgent(agentJSON);
  }

  @Override
  public JSONObject jsonObject() {
    JSONObject cache = super.jsonObject();
    JalverexUtils.putJSONInt(cache, "type", this.type);
    if (this.agent != null)
      JalverexUtils.putJSONObject(cache, "agent", this.agent.jsonObject());
    return cache;
  }
}
