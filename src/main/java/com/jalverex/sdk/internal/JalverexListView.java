/*
 * Scrolls a ListView to its last adapter item, either animated or as an immediate jump.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The chat's message list.
 */
public class JalverexListView extends ListView {

    public JalverexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollToBottom(boolean animated) {
        // With no adapter or an empty one the method returns early, so count - 1 is never -1.
        int count = (getAdapter() != null) ? getAdapter().getCount() : 0;
        if (count == 0) {
            return;
        }
        // smoothScrollToPosition animates the scroll, while setSelection jumps straight to the
        // item.
        if (animated) {
            smoothScrollToPosition(count - 1);
        } else {
            setSelection(count - 1);
        }
    }
}
