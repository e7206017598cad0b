package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

/**
 * A bot button (quick reply or card button). A tap sends the button's action to the chat as the
 * bot action broadcast.
 */
public class JalverexBotButton extends FrameLayout {

    public Button button;
    private final GradientDrawable background = new GradientDrawable();

    public JalverexBotButton(Context context) {
        super(context);
    }

    public JalverexBotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JalverexBotButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Uses the first Button child, or adds one.
     */
    public void initView(View container) {
        for (int i = 0; i < getChildCount() && button == null; i++) {
            if (getChildAt(i) instanceof Button) {
                button = (Button) getChildAt(i);
            }
        }
        if (button == null) {
            button = new Button(getContext());
            addView(button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        button.setAllCaps(false);
        button.setBackground(background);
    }

    public void setButtonDescriptor(JalverexBotButtonKind descriptor, boolean inCard) {
        setButtonDescriptor(descriptor, inCard, 0, 0, 0, 0);
    }

    /**
     * A quick reply is outlined in the outgoing bubble colour; a card button is flat on the card.
     * The margins place the button inside this view.
     */
    public void setButtonDescriptor(final JalverexBotButtonKind descriptor, boolean inCard, int left, int top, int right, int bottom) {
        JalverexTheme theme = JalverexTheme.getMergedTheme();
        int accent = JalverexTheme.parseColorString(theme.chatBubbleOutgoingColor);
        button.setText(descriptor.userTitle);
        button.setTextColor(accent);
        if (inCard) {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(0, accent);
        } else {
            background.setColor(Color.WHITE);
            background.setStroke(2, accent);
        }
        LayoutParams lp = (LayoutParams) button.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        button.setLayoutParams(lp);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptor.sendIntentForActionSelected(getContext());
            }
        });
    }

    /**
     * Rounds the chosen corners with the theme's bubble radius; the others stay square.
     */
    public void setRoundedCorners(boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        float r = JalverexTheme.getMergedTheme().chatBubbleCornerRadius;
        float tl = topLeft ? r : 0, tr = topRight ? r : 0, br = bottomRight ? r : 0, bl = bottomLeft ? r : 0;
        background.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
    }
}
