/*
 * Carries a JalverexEvent inside an IQ whose child element name is the constructor argument.
 * setEvent copies the event's packet id, name, subname and data into fields. Smack later reads
 * those fields through getIQChildElementBuilder when it serialises the IQ, so setEvent has to run
 * before the IQ is sent.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.model.JalverexEvent;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;

/**
 * IQ that carries a Jalverex event. The event name and optional code become the "type" and "code"
 * attributes, and the payload becomes JSON text inside a urn:xmpp:json:0 element.
 */
public class JalverexIQ extends IQ implements ExtensionElement {

    private static String XMLNS = "http://jalverex.org/xmpp";
    /**
     * Child element name, which getElementName returns; the copy constructor leaves it as
     * "request".
     */
    private String NAME = "request";
    protected String id;
    protected String name;
    protected String subname;
    protected Object data;

    public JalverexEvent event;

    public JalverexIQ(String iqName) {
        super(iqName);
        NAME = iqName;
    }

    public JalverexIQ(IQ packet) {
        super(packet);
    }


    public void setEvent(JalverexEvent event) {
        this.event = event;
        if (this.event != null) {
            this.id = event.packetID;
            this.name = event.eventName;
            this.subname = event.eventSubname;
            this.data = event.eventData;
        }
    }


    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
        // Builds a fresh builder from this IQ and ignores the one passed in.
        IQ.IQChildElementXmlStringBuilder sb = new IQ.IQChildElementXmlStringBuilder(this);
        sb.attribute("type", name);
        if (subname != null) sb.attribute("code", subname);
        sb.rightAngleBracket();
        sb.halfOpenElement("json").attribute("xmlns", "urn:xmpp:json:0").rightAngleBracket();
        // Null data is written as the empty object "{}"; escape keeps characters such as < and &
        // in the JSON from breaking the XML.
        sb.escape(data!=null?data.toString():"{}");
        sb.closeElement("json");
        return sb;
    }

    @Override
    public String getNamespace() {
        return XMLNS;
    }

    @Override
    public String getElementName() {
        return NAME;
    }


}
