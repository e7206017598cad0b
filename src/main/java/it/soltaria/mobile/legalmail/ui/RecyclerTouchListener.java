/*
 * Turns raw touches on a RecyclerView into tap and long-press callbacks on a
 * RecyclerClickListener. Touches are fed through a GestureDetector while they are being
 * intercepted, but they are never consumed. Taps are reported from onInterceptTouchEvent, and long
 * presses from the detector's own callback.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener extends RecyclerView.SimpleOnItemTouchListener{
    private final boolean disallowTouch;
    @Nullable
    private final RecyclerClickListener clickListener;
    @Nullable
    private final GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, @NonNull final RecyclerView recyclerView, @Nullable RecyclerClickListener clickListener){
        this.disallowTouch = false;
        this.clickListener = clickListener;
        // The gesture detector is created once per listener and keeps the gesture state between
        // successive events.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on the lifting
                // finger of a single tap, which is the signal onInterceptTouchEvent uses to report
                // a click.
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                // The row is looked up under the press point, so a long press on empty space
                // reports nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    clickListener.onLongClick(child, recyclerView.getChildLayoutPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        // Only events over a row reach the gesture detector, because the short-circuit skips it
        // when there is no child or no listener.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if(child != null && clickListener != null && gestureDetector.onTouchEvent(e)){
            clickListener.onClick(child, recyclerView.getChildLayoutPosition(child));
        }
        // Returning false lets the RecyclerView keep handling scrolling and the child views keep
        // their own touches.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.onRequestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
