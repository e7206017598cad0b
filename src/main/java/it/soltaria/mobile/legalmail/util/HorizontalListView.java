/*
 * Shows adapter items side by side in one row that scrolls by drag and fling. The gesture listener
 * and the Scroller only change offset, through setOffset, which clamps it and requests a layout.
 * onLayout then rebuilds the children from position 0, attaching only those that overlap the
 * visible width and reusing views from the previous pass. maxOffset stays unbounded until a layout
 * reaches the last item, and the data observer resets it whenever the adapter's data changes. Taps
 * are mapped back to adapter positions through firstPosition.
 */
package it.soltaria.mobile.legalmail.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A list laid out in one row that the user scrolls and flings sideways. Only the items in view are
 * attached; their views are reused. A tap on an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** How far the row is scrolled to the left, in pixels. */
    private int offset;
    /** The largest offset, known once the last item has been laid out. */
    private int maxOffset = Integer.MAX_VALUE;
    /**
     * Adapter position of the first attached child, so child i shows position firstPosition + i;
     * -1 after a layout that attached none.
     */
    private int firstPosition;
    /**
     * Views taken off the row during a layout and handed to the adapter's getView for reuse;
     * emptied at the end of each layout.
     */
    private final Queue<View> recycledViews = new ArrayDeque<>();
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Item count or widths may have changed, so the old bound no longer holds until the
            // last item is laid out again.
            maxOffset = Integer.MAX_VALUE;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so the finger takes over; returning true lets the detector
                // receive the rest of the gesture.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, which raises offset and moves
                // the items left.
                setOffset(offset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A finger moving left gives a negative velocityX, so it is negated to fling
                // towards larger offsets, kept within 0..maxOffset; invalidate leads to
                // computeScroll.
                scroller.fling(offset, 0, (int) -velocityX, 0, 0, maxOffset, 0, 0);
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Children sit left to right in position order, so the first whose span holds
                    // the tap's x is the tapped item.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        // Scroll position and reusable views belong to the old adapter, so both are reset before
        // maxOffset is cleared and a layout requested.
        offset = 0;
        recycledViews.clear();
        dataObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void setOffset(int newOffset) {
        // With maxOffset 100, 150 becomes 100 and -20 becomes 0.
        offset = Math.max(0, Math.min(newOffset, maxOffset));
        requestLayout();
    }

    @Override
    public void computeScroll() {
        // True while a fling runs; each call moves the row to the scroller's current x.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
        }
    }

    private void measureItem(View child, int heightMeasureSpec) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            child.setLayoutParams(params);
        }
        // Width is unspecified so the item reports its natural width; height comes from the row's
        // exact height and params.height.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                ViewGroup.getChildMeasureSpec(heightMeasureSpec, 0, params.height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            recycledViews.add(getChildAt(i));
        }
        // Every former child is queued for reuse and detached, so the row is rebuilt from scratch
        // on each layout.
        removeAllViewsInLayout();
        if (adapter == null) return;

        final int width = right - left;
        final int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY);
        firstPosition = -1;
        int x = -offset;
        // With width 300, offset 250 and items 100 wide, x starts at -250: items 0 and 1 end at
        // -150 and -50 and are skipped, items 2 to 5 are attached from -50 to 350, and the loop
        // stops at 350.
        for (int position = 0; position < adapter.getCount() && x < width; position++) {
            // poll gives null once the queue is empty, and getView then makes a new view.
            View child = adapter.getView(position, recycledViews.poll(), this);
            measureItem(child, heightSpec);
            int childRight = x + child.getMeasuredWidth();
            if (childRight > 0) {
                if (firstPosition < 0) firstPosition = position;
                addViewInLayout(child, -1, child.getLayoutParams(), true);
                child.layout(x, 0, childRight, child.getMeasuredHeight());
            } else {
                // An item wholly left of the view is measured only for its width; its view goes
                // back for the next position.
                recycledViews.add(child);
            }
            x = childRight;
            if (position == adapter.getCount() - 1) {
                // Total row width minus view width: four items 100 wide in a 300 wide view give
                // 400 - 300 = 100; a row narrower than the view gives 0.
                maxOffset = Math.max(0, x + offset - width);
            }
        }
        // A shrunken data set can leave offset past the new bound; setOffset pulls it back and
        // requests another layout.
        if (offset > maxOffset) {
            setOffset(maxOffset);
        }
        // Leftover views are dropped, so the next layout reuses only the children attached in this
        // one.
        recycledViews.clear();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The row handles every gesture itself; taps reach the items through onSingleTapUp.
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
