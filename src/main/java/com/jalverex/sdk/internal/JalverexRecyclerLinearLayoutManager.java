/*
 * Lays out the items of a bot template list in a row or a column, chosen from the template's
 * orientation string, and gives the layout fixed side paddings of 90 px.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.model.bot.templates.JalverexBotTemplate;

public class JalverexRecyclerLinearLayoutManager extends LinearLayoutManager {

    private final JalverexBotTemplate currentTemplate;
    private int parentWidth = 0;

    /**
     * The orientation comes from the template, not from the orientation argument: "horizontal" in
     * any letter case gives HORIZONTAL and any other value gives VERTICAL. The template must not
     * be null, because getOrientation is called on it.
     */
    public JalverexRecyclerLinearLayoutManager(Context context, int orientation, JalverexBotTemplate template) {
        super(context, RecyclerView.HORIZONTAL, false);
        currentTemplate = template;
        if ("horizontal".equalsIgnoreCase(currentTemplate.getOrientation())) {
            super.setOrientation(HORIZONTAL);
        } else {
            super.setOrientation(VERTICAL);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        // Measures the view at exactly the screen width with no height limit, and keeps the
        // measured width before asking for a new layout.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(view.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        parentWidth = view.getMeasuredWidth();

        requestLayout();
    }

    @Override
    public int getPaddingLeft() {
        return 90;
    }

    @Override
    public int getPaddingRight() {
        return getPaddingLeft();
    }
}
