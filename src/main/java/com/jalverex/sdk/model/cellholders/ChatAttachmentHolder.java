/*
 * Holds the views of an attachment cell: a network avatar and a fallback text avatar, the
 * attachment image with its container, a retry text, a progress bar and a text view.
 */
package com.jalverex.sdk.model.cellholders;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;

public class ChatAttachmentHolder {
    public RoundedNetworkImageView avatarView;
    public TextView defaultAvatarView;
    public CustomNetworkImageView attachmentView;
    public RelativeLayout attachmentViewContainer;
    public TextView attachmentTxtViewRetry;
    public ProgressBar attachmentProgressBar;
    public TextView attachmentTextView;
}
