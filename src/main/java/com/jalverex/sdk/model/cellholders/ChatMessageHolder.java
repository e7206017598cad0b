/*
 * Holds a message cell's balloon text and its two avatar views: a network image and a fallback
 * text.
 */
package com.jalverex.sdk.model.cellholders;

import android.widget.TextView;

import com.jalverex.sdk.internal.view.RoundedNetworkImageView;

public class ChatMessageHolder {
    public TextView baloonTextView;
    public RoundedNetworkImageView avatarView;
    public TextView defaultAvatarView;
}
