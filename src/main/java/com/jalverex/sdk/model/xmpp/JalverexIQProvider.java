/*
 * Parses a request or event element from the jalverex namespace. It reads the type, code and freq
 * attributes from the opening tag, then pulls parser events until the closing tag. Along the way
 * it parses the text of a urn:xmpp:json:0 child as a JSON array when the text starts with "[", and
 * as a JSON object otherwise. The results go into a new JalverexEvent, which is wrapped in a
 * JalverexIQ named after the opening element.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.JalverexEvent;

import java.util.HashMap;

import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Rebuilds a JalverexIQ and its JalverexEvent from a request or event element.
 */
public class JalverexIQProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws Exception {

        String name = parser.getName();
        String namespace = parser.getNamespace();

        String eventName = null;
        String eventSubname = null;
        String freq = null;
        Object eventData = null;

        // For any other element name or namespace the attributes stay null, but the body is still
        // scanned for a json child.
        if ((name.equals("request") || name.equals("event")) && namespace.equals("http://jalverex.org/xmpp")) {
            eventName = parser.getAttributeValue("", "type");
            eventSubname = parser.getAttributeValue("", "code");
            freq = parser.getAttributeValue("", "freq");
        }

        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String elementName = parser.getName();
            String elementNS = parser.getNamespace();

            if (eventType == XmlPullParser.START_TAG) {
                if (elementName.equals("json") && elementNS.equals("urn:xmpp:json:0")) {
                    // nextText reads through the json end tag, so the loop never sees that
                    // END_TAG.
                    String text = parser.nextText();
                    if (text != null) {
                        // Example: "[1,2]" becomes a JSONArray, while "{"a":1}" or anything else
                        // is handed to the JSONObject constructor.
                        boolean isArray = text.startsWith("[");
                        try {
                            eventData = isArray ? new JSONArray(text) : new JSONObject(text);
                        } catch (Exception e) {
                            // malformed JSON leaves the event data unset
                        }
                    } else {
                        JalverexLog.VDLog("JalverexSDK", "Error parsing json " + text);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Parsing stops at the first closing request or event tag; end tags with other
                // names are passed over.
                if (parser.getName().equals("request") || elementName.equals("event")) {
                    done = true;
                }
            }
        }


        JalverexEvent event = new JalverexEvent();
        event.eventName = eventName;
        event.eventSubname = eventSubname;
        if (event.attributes == null) event.attributes = new HashMap<>();
        // freq is stored only when the opening tag carried it.
        if (freq != null) event.attributes.put("freq", freq);
        event.eventData = eventData;

        // The IQ takes the opening element's name, so an "event" element gives an IQ whose child
        // element is "event"; setEvent then copies the event fields for later serialisation.
        JalverexIQ iq = new JalverexIQ(name);
        iq.setEvent(event);

        return iq;
    }
}
