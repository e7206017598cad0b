/*
 * An agent's name and avatar URL that round-trip through JSON under the keys "name" and
 * "avatarURL". The JSONObject constructor reads exactly the keys that jsonObject writes.
 */
package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

public class JalverexAgent {
  public String name;
  public String avatarURL;

  public JalverexAgent(String name, String avatarURL) {
    this.name = name;
    this.avatarURL = avatarURL;
  }

  public JalverexAgent(JSONObject o) {
    this(JalverexUtils.getJSONString(o, "name"), JalverexUtils.getJSONString(o, "avatarURL"));
  }

  /**
   * Each call builds a new object, so changing the result does not affect the agent.
   */
  public JSONObject jsonObject() {
    JSONObject cache = new JSONObject();
    JalverexUtils.putJSONString(cache, "name", this.name);
    JalverexUtils.putJSONString(cache, "avatarURL", this.avatarURL);
    return cache;
  }
}
