package com.jalverex.sdk.model;

import java.util.HashMap;

/**
 * Custom event carried by a JalverexIQ: eventData is a JSONObject or a JSONArray.
 */
public class JalverexEvent {
    public String packetID;
    public String eventName;
    public String eventSubname;
    public Object eventData;
    public HashMap<String, String> attributes;
}
