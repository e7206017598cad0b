package com.jalverex.sdk.model.chat;

import java.util.Date;

/**
 * A local status line of the chat, such as the chat being closed.
 */
public class JalverexChatInfoMessage extends JalverexChatObject {

  public JalverexChatInfoMessage(String messageText, Date date) {
    super(messageText, date);
  }
}
