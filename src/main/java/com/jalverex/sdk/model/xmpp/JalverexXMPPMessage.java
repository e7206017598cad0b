/*
 * Wraps a Smack Message so it can be sent with its own message type and extra attributes. The
 * constructor copies the wrapped message's extensions onto this stanza, and addExtension adds each
 * new extension to both. getBody and getExtension read only from the wrapped message. toXML
 * serialises the wrapped message and then rewrites its opening tag by string replacement.
 */
package com.jalverex.sdk.model.xmpp;

import java.util.HashMap;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Wraps a Smack Message. Body and extension lookups go to the wrapped message, and toXML rewrites
 * the wrapped message's XML to carry jalverexType and the extra attributes.
 */
public class JalverexXMPPMessage extends Stanza {

    /**
     * Defaults to "chat"; passing a null type keeps the default.
     */
    private String jalverexType = "chat";
    private Message internalMessage = null;
    private HashMap<String, String> attributes;

    public JalverexXMPPMessage(Message msg) {
        this(msg, null);
    }

    public JalverexXMPPMessage(Message msg, String type) {
        this.internalMessage = msg;
        if (this.internalMessage != null) {
            for (ExtensionElement ee : internalMessage.getExtensions()) {
                this.addExtension(ee);
            }
        }
        if (type != null) {
            this.jalverexType = type;
        }
    }

    public String getBody() {
        return internalMessage != null ? internalMessage.getBody() : null;
    }


    @Override
    public ExtensionElement getExtension(String elementName) {
        return internalMessage != null ? internalMessage.getExtension(elementName) : null;
    }

    @Override
    public void addExtension(ExtensionElement element) {
        // An extension is added only when none with the same element name and namespace is
        // present, which keeps the constructor's copying from adding duplicates.
        if (!super.hasExtension(element.getElementName(), element.getNamespace())) {
            super.addExtension(element);
        }
        if (internalMessage != null) {
            if (!internalMessage.hasExtension(element.getElementName(), element.getNamespace())) {
                internalMessage.addExtension(element);
            }
        }
    }

    public void addAttribute(String key, String value) {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, value);
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // With no wrapped message nothing is written, and toString then returns "".
        if (internalMessage == null) return null;

        String s = internalMessage.toXML(enclosingNamespace).toString();
        // Drops Smack's type='chat' so the type written below is the one that appears. Example:
        // with type "groupchat", "<message to='x' type='chat'>" becomes "<message type='groupchat'
        // to='x' >".
        if (jalverexType != null) s = s.replace("type='chat'", "");
        String pattern = "<message type='" + jalverexType + "' ";
        if (attributes != null) {
            for (String key : attributes.keySet()) {
                // Each extra attribute is appended after the type as key="value".
                pattern += " " + key + "=\"" + attributes.get(key) + "\"";
            }
        }
        s = s.replace("<message ", pattern);
        return s;
    }

    @Override
    public String toString() {
        CharSequence s = toXML(null);
        return s != null ? s.toString() : "";
    }


}
