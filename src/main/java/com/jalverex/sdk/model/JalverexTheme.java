package com.jalverex.sdk.model;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;

/**
 * Look of the chat and of the side tab. A new theme holds the defaults; the host changes the
 * fields it wants and passes it to Jalverex.setTheme.
 */
public class JalverexTheme {

    /** 0 left edge, 1 right edge */
    public int sideButtonSide = 1;
    /** vertical slot of the side tab, 0 (top) to 4 (bottom) */
    public int sideButtonPosition = 2;
    public float chatBubbleCornerRadius = 24;
    public BitmapDrawable chatBackgroundDrawable;

    public String chatBackgroundColor = "#FFFFFF";
    public String chatBubbleIncomingColor = "#ECEFF1";
    public String chatBubbleIncomingTextColor = "#212121";
    public String chatBubbleOutgoingColor = "#1E88E5";
    public String chatBubbleOutgoingTextColor = "#FFFFFF";
    public String chatInputViewBackgroundColor = "#F5F5F5";
    public String chatInputViewTextColor = "#212121";
    public String chatLoadingBackgroundColor = "#FFFFFF";
    public String chatLoadingSpinnerColor = "#1E88E5";
    public String chatLoadingTextColor = "#212121";
    public String chatSendButtonBackgroundColor = "#1E88E5";
    public String chatSendButtonTextColor = "#FFFFFF";
    public String chatStatusTextColor = "#757575";
    public String chatTopViewBackgroundColor = "#1E88E5";
    public String chatTopViewButtonTextColor = "#FFFFFF";

    /**
     * The host's theme with every colour it left null taken from the defaults; the defaults alone
     * when no theme was set. Never null.
     */
    public static JalverexTheme getMergedTheme() {
        JalverexTheme d = new JalverexTheme();
        JalverexTheme t = JalverexCore.getTheme();
        if (t == null) {
            return d;
        }
        JalverexTheme m = new JalverexTheme();
        m.sideButtonSide = t.sideButtonSide;
        m.sideButtonPosition = t.sideButtonPosition;
        m.chatBubbleCornerRadius = t.chatBubbleCornerRadius;
        m.chatBackgroundDrawable = t.chatBackgroundDrawable;
        m.chatBackgroundColor = or(t.chatBackgroundColor, d.chatBackgroundColor);
        m.chatBubbleIncomingColor = or(t.chatBubbleIncomingColor, d.chatBubbleIncomingColor);
        m.chatBubbleIncomingTextColor = or(t.chatBubbleIncomingTextColor, d.chatBubbleIncomingTextColor);
        m.chatBubbleOutgoingColor = or(t.chatBubbleOutgoingColor, d.chatBubbleOutgoingColor);
        m.chatBubbleOutgoingTextColor = or(t.chatBubbleOutgoingTextColor, d.chatBubbleOutgoingTextColor);
        m.chatInputViewBackgroundColor = or(t.chatInputViewBackgroundColor, d.chatInputViewBackgroundColor);
        m.chatInputViewTextColor = or(t.chatInputViewTextColor, d.chatInputViewTextColor);
        m.chatLoadingBackgroundColor = or(t.chatLoadingBackgroundColor, d.chatLoadingBackgroundColor);
        m.chatLoadingSpinnerColor = or(t.chatLoadingSpinnerColor, d.chatLoadingSpinnerColor);
        m.chatLoadingTextColor = or(t.chatLoadingTextColor, d.chatLoadingTextColor);
        m.chatSendButtonBackgroundColor = or(t.chatSendButtonBackgroundColor, d.chatSendButtonBackgroundColor);
        m.chatSendButtonTextColor = or(t.chatSendButtonTextColor, d.chatSendButtonTextColor);
        m.chatStatusTextColor = or(t.chatStatusTextColor, d.chatStatusTextColor);
        m.chatTopViewBackgroundColor = or(t.chatTopViewBackgroundColor, d.chatTopViewBackgroundColor);
        m.chatTopViewButtonTextColor = or(t.chatTopViewButtonTextColor, d.chatTopViewButtonTextColor);
        return m;
    }

    private static String or(String value, String fallback) {
        return (value != null) ? value : fallback;
    }

    public static int parseColorString(String color) {
        return JalverexUtils.parseColorString(color);
    }

    public static int jalverexRed() {
        return Color.rgb(0xE5, 0x39, 0x35);
    }

    public static int jalverexGreen() {
        return Color.rgb(0x43, 0xA0, 0x47);
    }

    /**
     * White with the given opacity, 0.0 to 1.0.
     */
    public static int jalverexWhiteAlpha(double alpha) {
        return Color.argb((int) Math.round(Math.max(0, Math.min(1, alpha)) * 255), 255, 255, 255);
    }
}
