/*
 * Builds the chat side tab as a horizontal LinearLayout holding a hidden spinner, a label and a
 * hidden badge, and attaches it directly to the decor view of the activity that JalverexCore's
 * manager reports as current. show calls hide first, so one object never has two tabs attached,
 * and it creates fresh views on every call. The other methods act on the views from the last show.
 * Before any show they do nothing.
 */
package com.jalverex.sdk.internal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.model.JalverexTheme;

/**
 * The floating tab on a screen edge of the current activity that opens the chat. It shows the
 * localized "sidetab_text", an unread badge and a loading spinner. Call on the main thread.
 */
public class JalverexSideTab {

    private LinearLayout tabView;
    private TextView label;
    private TextView badge;
    private ProgressBar loading;

    public JalverexSideTab(Context context) {
        // the views are built on the current activity when shown
    }

    /**
     * side 0 is the left edge, anything else the right one; position 0 (top) to 4 (bottom) picks
     * one fifth of the screen height. Without a current activity nothing is shown.
     */
    public void show(int side, int position, View.OnClickListener listener) {
        // Removing the earlier tab first stops repeated calls from stacking tabs on the decor
        // view.
        hide();
        Activity activity = JalverexCore.manager().getCurrentActivity();
        if (activity == null || activity.getWindow() == null) {
            // This return comes after hide, so a call made without an activity still removes the
            // old tab.
            return;
        }
        JalverexTheme theme = JalverexTheme.getMergedTheme();
        // The label uses the top bar's button text colour, while the badge always has white text
        // on a fixed red circle.
        int textColor = JalverexTheme.parseColorString(theme.chatTopViewButtonTextColor);
        int pad = (int) JalverexUtils.getPixelFromDPI(10);

        tabView = new LinearLayout(activity);
        tabView.setOrientation(LinearLayout.HORIZONTAL);
        tabView.setGravity(Gravity.CENTER_VERTICAL);
        tabView.setPadding(pad, pad, pad, pad);
        float r = JalverexUtils.getPixelFromDPI(12);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(JalverexTheme.parseColorString(theme.chatTopViewBackgroundColor));
        // only the inner corners are rounded
        bg.setCornerRadii(side == 0 ? new float[]{0, 0, r, r, r, r, 0, 0} : new float[]{r, r, 0, 0, 0, 0, r, r});
        tabView.setBackground(bg);

        loading = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        loading.setVisibility(View.GONE);
        tabView.addView(loading);

        label = new TextView(activity);
        label.setText(JalverexLocalizationManager.manager().getLocalizedString("sidetab_text"));
        label.setTextColor(textColor);
        label.setTextSize(16);
        label.setPadding(pad / 2, 0, pad / 2, 0);
        tabView.addView(label);

        badge = new TextView(activity);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(12);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(JalverexTheme.jalverexRed());
        badge.setBackground(circle);
        int size = (int) JalverexUtils.getPixelFromDPI(20);
        badge.setMinWidth(size);
        badge.setMinHeight(size);
        badge.setVisibility(View.GONE);
        tabView.addView(badge);

        tabView.setOnClickListener(listener);

        // Out-of-range positions are clamped rather than rejected, so -3 gives slot 0 and 9 gives
        // slot 4.
        int slot = Math.max(0, Math.min(4, position));
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | (side == 0 ? Gravity.LEFT : Gravity.RIGHT));
        // The margin is the middle of the chosen fifth of the screen, applied to the tab's top
        // edge. For example, with a height of 2000 px, slot 2 gives 2000 * 5 / 10 = 1000 and slot
        // 0 gives 200.
        lp.topMargin = height * (2 * slot + 1) / 10;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(tabView, lp);
    }

    public void hide() {
        // The pulse is stopped before the tab is detached. The parent check skips tabs that were
        // never attached or were already removed.
        if (tabView != null && tabView.getParent() instanceof ViewGroup) {
            label.clearAnimation();
            ((ViewGroup) tabView.getParent()).removeView(tabView);
        }
        // The reference is cleared even when nothing was removed, so isShowing reports false.
        // label, badge and loading still point to the old views.
        tabView = null;
    }

    public boolean isShowing() {
        // This is false before show, after hide, and also when the tab was removed from its parent
        // elsewhere.
        return tabView != null && tabView.getParent() != null;
    }

    /**
     * A pulsing label marks a chat in progress.
     */
    public void animateSideText(boolean animate) {
        if (label == null) return;
        if (animate) {
            // Opacity goes from 1 to 0.4 in 800 ms and back in reverse, so one full pulse takes
            // 1.6 s and repeats until cleared.
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
            pulse.setDuration(800);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            label.startAnimation(pulse);
        } else {
            label.clearAnimation();
        }
    }

    /**
     * The unread count; 0 hides the badge.
     */
    public void showBadge(int count) {
        if (badge == null) return;
        // For example, 150 shows "99+" and 7 shows "7". The text is still set for 0 or a negative
        // count, but the badge is then hidden.
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void showLoadingBadge() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
    }

    public void hideLoadingBadge() {
        if (loading != null) loading.setVisibility(View.GONE);
    }

    /**
     * This has effect only while a tab exists. The tab stays unclickable until the next show
     * builds a new one with a new listener.
     */
    public void removeClickListener() {
        if (tabView != null) {
            tabView.setOnClickListener(null);
            tabView.setClickable(false);
        }
    }
}
