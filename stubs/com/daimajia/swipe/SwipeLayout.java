// Stand-in for the daimajia AndroidSwipeLayout library (com.daimajia.swipe), written for this
// project: only the members the app calls.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The last child is the surface; a horizontal drag slides it (translationX) to show the bottom
 * view of that edge: the one given to addDrag, or else a child with layout_gravity left / right.
 * On release it settles open past half the bottom view's width (or on a fling), closed otherwise.
 * A tap on an open surface closes it.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Only Left and Right exist here, so only horizontal swipes are possible; the library's
     * DragEdge also has Top and Bottom.
     */
    public enum DragEdge { Left, Right }

    /**
     * PullOut is the only mode, and setShowMode ignores its argument; the library also has
     * LayDown, which keeps the bottom view fixed while the surface slides off it.
     */
    public enum ShowMode { PullOut }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private boolean swipeEnabled = true;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;
    private int offset;
    private float downX, downY;
    private int downOffset;
    private boolean tracking, dragging, gestureCancelled;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;
    private int settleTarget;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    public void addDrag(DragEdge dragEdge, View child) {
        dragEdges.put(dragEdge, child);
        if (child.getParent() != this) {
            addView(child, 0);
        }
        updateViews();
    }

    /**
     * The bottom views are always pulled out beside the surface.
     */
    public void setShowMode(ShowMode mode) {
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        View bottom = bottomView(offset > 0 ? DragEdge.Left : DragEdge.Right);
        return bottom != null && Math.abs(offset) >= bottom.getWidth() ? Status.Open : Status.Middle;
    }

    /**
     * Slides the surface back; a drag in progress is dropped.
     */
    public void close() {
        if (tracking) {
            gestureCancelled = true;
            dragging = false;
        }
        settleTo(0);
    }

    private View surfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottomView(DragEdge edge) {
        View view = dragEdges.get(edge);
        if (view != null) {
            return view;
        }
        int wanted = edge == DragEdge.Left ? Gravity.LEFT : Gravity.RIGHT;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity, getLayoutDirection());
            if (!dragEdges.containsValue(child) && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == wanted) {
                return child;
            }
        }
        return null;
    }

    private int range(DragEdge edge) {
        boolean enabled = swipeEnabled && (edge == DragEdge.Left ? leftSwipeEnabled : rightSwipeEnabled);
        View bottom = bottomView(edge);
        return enabled && bottom != null ? bottom.getWidth() : 0;
    }

    private int clamp(int value) {
        return Math.max(-range(DragEdge.Right), Math.min(range(DragEdge.Left), value));
    }

    private void setOffset(int newOffset) {
        if (newOffset == offset) {
            return;
        }
        Status before = getOpenStatus();
        offset = newOffset;
        updateViews();
        Status after = getOpenStatus();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (before == Status.Close && after != Status.Close) {
                listener.onStartOpen(this);
            }
            if (before == Status.Open && after != Status.Open) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, offset, 0);
            if (after == Status.Open && before != Status.Open) {
                listener.onOpen(this);
            }
            if (after == Status.Close && before != Status.Close) {
                listener.onClose(this);
            }
        }
    }

    private void updateViews() {
        View surface = surfaceView();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(offset);
        for (DragEdge edge : DragEdge.values()) {
            View bottom = bottomView(edge);
            if (bottom == null || bottom == surface) {
                continue;
            }
            boolean left = edge == DragEdge.Left;
            bottom.setVisibility((left ? offset > 0 : offset < 0) ? VISIBLE : INVISIBLE);
            bottom.setTranslationX(left ? surface.getLeft() + offset - bottom.getRight() : surface.getRight() + offset - bottom.getLeft());
        }
    }

    private void settleTo(int target) {
        if (settleAnimator != null && settleAnimator.isStarted() && settleTarget == target) {
            return;
        }
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (offset == target) {
            return;
        }
        settleTarget = target;
        settleAnimator = ValueAnimator.ofInt(offset, target);
        // Every settle takes a fixed 200 ms whatever the distance, whereas the library settles
        // through ViewDragHelper, which works out the slide's duration from the distance and the
        // release velocity.
        settleAnimator.setDuration(200);
        settleAnimator.addUpdateListener(animation -> setOffset((Integer) animation.getAnimatedValue()));
        settleAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateViews();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
            return false;
        }
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return startDragIfHorizontal(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            endGesture();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled && offset == 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                track(ev);
                if ((dragging || startDragIfHorizontal(ev)) && !gestureCancelled) {
                    setOffset(clamp(downOffset + Math.round(ev.getX() - downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                track(ev);
                if (dragging && !gestureCancelled) {
                    release();
                } else if (!dragging && !gestureCancelled && offset != 0 && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && onSurface(downX)) {
                    close();
                }
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        tracking = true;
        dragging = false;
        gestureCancelled = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    private void track(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    private void endGesture() {
        tracking = false;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        if (dragging || gestureCancelled || !tracking) {
            return dragging;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                && clamp(downOffset + Math.round(dx)) != downOffset) {
            dragging = true;
            if (settleAnimator != null) {
                settleAnimator.cancel();
            }
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    private boolean onSurface(float x) {
        View surface = surfaceView();
        return surface != null && x >= surface.getLeft() + offset && x < surface.getRight() + offset;
    }

    private void release() {
        float xvel = 0, yvel = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            xvel = velocityTracker.getXVelocity();
            yvel = velocityTracker.getYVelocity();
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onHandRelease(this, xvel, yvel);
        }
        if (gestureCancelled) {
            return;
        }
        int target = 0;
        if (offset > 0) {
            int width = range(DragEdge.Left);
            target = xvel > minFlingVelocity || (xvel >= -minFlingVelocity && offset > width / 2) ? width : 0;
        } else if (offset < 0) {
            int width = range(DragEdge.Right);
            target = xvel < -minFlingVelocity || (xvel <= minFlingVelocity && -offset > width / 2) ? -width : 0;
        }
        settleTo(target);
    }
}
