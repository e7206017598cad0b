/*
 * A grid view that measures itself at the height of all its rows, so the whole grid is laid out at
 * once rather than inside a scrolling window of its own.
 */
package it.soltaria.mobile.legalmail.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandedGridView extends GridView {
    public ExpandedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandedGridView(Context context) {
        super(context);
    }

    public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // measure with the largest possible height so that all rows are laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits, leaving 30 bits for the size value.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }

}
