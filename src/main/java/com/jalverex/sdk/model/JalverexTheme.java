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
     * The host's theme (a new theme starts from the defaults), or the defaults when no theme was
     * set. Never null.
     */
    public static JalverexTheme getMergedTheme() {
        JalverexTheme t = JalverexCore.getTheme();
        return (t != null) ? t : new JalverexTheme();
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
