/*
 * A RecyclerView that shows or hides two optional arrow views according to its horizontal scroll
 * position. The check runs when the view is attached to the window and after every scroll event.
 * setArrowIndicators supplies and styles the arrows. The check reads the adapter, which must be a
 * BotContentMessageAdapter, and chooses a left-edge threshold from the type of the adapter's
 * template. setItemMargins adds fixed offsets around each item.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.adapters.BotContentMessageAdapter;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateQuickReplies;

public class JalverexRecyclerView extends RecyclerView {

    public JalverexRecyclerView(Context context) {
        super(context);
        setupScrollListener();
    }

    public JalverexRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupScrollListener();
    }

    public JalverexRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupScrollListener();
    }

    /**
     * Each call adds one more decoration. RecyclerView sums the offsets of all its decorations, so
     * calling this twice doubles the margins.
     */
    public void setItemMargins(final int left, final int top, final int right, final int bottom) {
        this.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(left, top, right, bottom);
            }
        });
    }

    private void setupScrollListener() {
        this.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                didScroll(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        showIndicatorsIfNeeded();
    }

    /**
     * Both fields are set only by setArrowIndicators. Either may be null, and code that uses them
     * skips a null one.
     */
    public View leftArrowIndicator;
    public View rightArrowIndicator;
    /**
     * Both views are cast to TextView without a check, so they must be TextViews. They share one
     * rounded, translucent dark-grey drawable and start GONE until the next indicator check.
     */
    public void setArrowIndicators(View left, View right) {
        leftArrowIndicator = left;
        rightArrowIndicator = right;

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.argb(216, 85, 85, 85));
        gd.setCornerRadius(10);
        if (leftArrowIndicator != null) {
            leftArrowIndicator.setVisibility(View.GONE);
            JalverexIconFont.setupTextView((TextView) leftArrowIndicator);
            ((TextView) leftArrowIndicator).setText(JalverexIconFont.JalverexFontValues.LeftArrow);
            leftArrowIndicator.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ((TextView) leftArrowIndicator).setGravity(Gravity.CENTER);
            ((TextView) leftArrowIndicator).setTextColor(Color.WHITE);
            leftArrowIndicator.setBackground(gd);
        }
        if (rightArrowIndicator != null) {
            rightArrowIndicator.setVisibility(View.GONE);
            JalverexIconFont.setupTextView((TextView) rightArrowIndicator);
            ((TextView) rightArrowIndicator).setText(JalverexIconFont.JalverexFontValues.RightArrow);
            rightArrowIndicator.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ((TextView) rightArrowIndicator).setGravity(Gravity.CENTER);
            ((TextView) rightArrowIndicator).setTextColor(Color.WHITE);
            rightArrowIndicator.setBackground(gd);
        }
    }

    private void didScroll(RecyclerView recyclerView, int dx, int dy) {
        showIndicatorsIfNeeded();
    }

    /**
     * Both arrows are hidden first, so they stay hidden when there is no adapter or when it has
     * one item or none.
     */
    private void showIndicatorsIfNeeded() {
        if (leftArrowIndicator != null) {
            leftArrowIndicator.setVisibility(View.GONE);
        }
        if (rightArrowIndicator != null) {
            rightArrowIndicator.setVisibility(View.GONE);
        }

        if (this.getAdapter() == null) return;
        int childCount = this.getAdapter().getItemCount();
        if (childCount <= 1) return;

        float currentScroll = this.computeHorizontalScrollOffset();
        float totalWidth = this.computeHorizontalScrollRange();
        float frameWidth = this.getWidth();
        // The right arrow hides only when the end of the viewport reaches the scroll range plus
        // 160. For example, a range of 1000 and a width of 400 give 1160, so the arrow shows until
        // the offset reaches 760.
        final float padding = 80f + 80f;
        totalWidth+=padding;

        // The threshold is 300 for generic templates, 150 for horizontal quick replies, 300 for
        // other quick replies and 0 otherwise. The class test is an exact match, so subclasses get
        // 0. With 0, the left flag is false for any non-negative offset, so the left arrow shows.
        float firstOffsetTo20percent = 0f;
        // Throws ClassCastException if another adapter type is set.
        BotContentMessageAdapter adapter = ((BotContentMessageAdapter) this.getAdapter());
        JalverexBotContentMessage contentMessage = adapter.contentMessage;
        if (contentMessage != null && contentMessage.getContent() != null) {
            if (JalverexBotMessageTemplateGeneric.class == contentMessage.getContent().getClass()) {
                firstOffsetTo20percent = 300;
            }
            if (JalverexBotMessageTemplateQuickReplies.class == contentMessage.getContent().getClass()) {
                if ("horizontal".equalsIgnoreCase(contentMessage.getContent().getOrientation())) {
                    firstOffsetTo20percent = 150;
                } else {
                    firstOffsetTo20percent = 300;
                }
            }
        }

        // Both flags mean "hide". The left arrow stays hidden while the offset is below 85% of the
        // threshold; with 300 it stays hidden until the offset reaches 255. The right arrow hides
        // once the end of the viewport reaches the padded width.
        boolean showLeftArrow = currentScroll < (firstOffsetTo20percent * .85);
        boolean showRightArrow = (currentScroll + frameWidth) >= totalWidth;

        // When the padded content fits inside the view, both arrows are hidden.
        if (totalWidth <= frameWidth) {
            showRightArrow = true;
            showLeftArrow = true;
        }

        if (leftArrowIndicator != null) {
            leftArrowIndicator.setVisibility(showLeftArrow ? View.GONE:View.VISIBLE);
        }
        if (rightArrowIndicator != null) {
            rightArrowIndicator.setVisibility(showRightArrow ? View.GONE:View.VISIBLE);
        }
    }
}
