package com.jalverex.sdk.model;

import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Date;

/**
 * Incoming row shown while the agent is typing.
 */
public class JalverexIsTypingMessage extends JalverexMessage {
    public JalverexIsTypingMessage() {
        super(JalverexIconFont.JalverexFontValues.IconTyping, new Date(), false);
    }
}
