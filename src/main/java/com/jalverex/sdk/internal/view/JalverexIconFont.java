/*
 * Sets up text views and buttons to show the icon strings from the nested constants. Each overload
 * builds on the next smaller one, so every call ends in the one-argument setupTextView, which
 * applies the default typeface. The wider overloads add a text size in sp, then a text colour, the
 * icon text and an optional oval background. The button overloads only forward to the text view
 * ones, which works because a Button is a TextView.
 */
package com.jalverex.sdk.internal.view;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

/**
 * Icons of the chat UI, drawn as Unicode symbols in the default typeface.
 */
public class JalverexIconFont {

    /**
     * These are the strings passed as the icon argument; IconTyping repeats one character three
     * times, so it is not a single glyph.
     */
    public static class JalverexFontValues {
        public static final String IconAgent = "\uD83D\uDC64";
        public static final String IconAlert = "\u26A0";
        public static final String IconAttachment = "\uD83D\uDCCE";
        public static final String IconCamera = "\uD83D\uDCF7";
        public static final String IconCameraReverse = "\uD83D\uDD04";
        public static final String IconChatBaloon = "\uD83D\uDCAC";
        public static final String IconClose = "\u2715";
        public static final String IconMike = "\uD83C\uDFA4";
        public static final String IconPaperPlane = "\u27A4";
        public static final String IconTyping = "\u2022\u2022\u2022";
        public static final String LeftArrow = "\u25C0";
        public static final String RightArrow = "\u25B6";
    }

    public static void setupTextView(TextView view) {
        view.setTypeface(Typeface.DEFAULT);
    }

    /**
     * size is in sp; the current text is kept.
     */
    public static void setupTextView(TextView view, int size) {
        setupTextView(view);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Sets size, colour and icon; with round, the view gets a circle of backgroundColor behind it.
     */
    public static void setupTextView(TextView view, int size, int color, String icon, boolean round, int backgroundColor) {
        setupTextView(view, size);
        view.setTextColor(color);
        view.setText(icon);
        // With round false the background is left as it was, so a circle set by an earlier call on
        // the same view stays in place.
        if (round) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(backgroundColor);
            view.setBackground(circle);
        }
    }

    /**
     * Unlike the six-argument form, this keeps the button's current text, colour and background
     * and changes only the typeface and size.
     */
    public static void setupButton(Button button, int size) {
        setupTextView(button, size);
    }

    public static void setupButton(Button button, int size, int color, String icon, boolean round, int backgroundColor) {
        setupTextView(button, size, color, icon, round, backgroundColor);
    }
}
