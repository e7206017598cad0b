/*
 * Reports changes in soft keyboard visibility for an activity to a callback. The keyboard counts
 * as open when the input method is active and accepting text, and the window's visible frame is
 * more than 75 dp shorter than the root view. The current state is reported once during
 * construction. After that, a global layout listener compares each layout's state with the last
 * one and calls back only on a change; it is added on resume and removed on pause through the
 * activity lifecycle.
 */
package it.soltaria.mobile.legalmail.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.CallSuper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class KeyboardEventListener implements LifecycleObserver {

    private AppCompatActivity activity;
    private KeyboardEventListenerCallback callback;
    private OnGlobalLayoutListener listener;

    public KeyboardEventListener(AppCompatActivity activity, KeyboardEventListenerCallback callback) {
        // activity must be assigned before listener() runs, because the listener reads the
        // keyboard state through it when it initialises lastState.
        this.activity = activity;
        this.callback = callback;
        this.listener = listener();
        initEvent();
    }

    private void initEvent() {
        // The first report is sent whatever the state is; later reports come only from the layout
        // listener when the state changes.
        callback.onChangeKeyboardVisibility(isKeyboardOpen());
        activity.getLifecycle().addObserver(this);
    }

    private OnGlobalLayoutListener listener() {
        return new OnGlobalLayoutListener() {
            // Because lastState starts at the state seen at construction, the first layout pass
            // calls back only if that state has changed.
            private boolean lastState = isKeyboardOpen();
            @Override
            public void onGlobalLayout() {
                boolean isKeyboardOpen = isKeyboardOpen();
                if (isKeyboardOpen != lastState) {
                    callback.onChangeKeyboardVisibility(isKeyboardOpen);
                    lastState = isKeyboardOpen;
                }
            }
        };
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    @CallSuper
    void onLifecycleResume() {
        // The instance kept in the field is the one added here and removed on pause, so removal
        // finds it.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    @CallSuper
    void onLifecyclePause() {
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    private View getRootView() {
        return activity.findViewById(android.R.id.content).getRootView();
    }

    private Float convertDpToPx(Float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                activity.getResources().getDisplayMetrics()
        );
    }

    private boolean isKeyboardOpen() {
        return getInputMethodManagerStatus() && checkKeyboardMargin();
    }

    private boolean getInputMethodManagerStatus() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        return manager != null
                && manager.isActive()
                && manager.isAcceptingText();
    }

    private boolean checkKeyboardMargin() {
        Rect visibleRect = new Rect();
        View rootView = getRootView();
        rootView.getWindowVisibleDisplayFrame(visibleRect);
        // Height hidden below the visible frame. With a 2000 px root and a 1200 px visible frame,
        // the hidden height is 800 px, compared with 75 dp, which is about 197 px at density
        // 2.625.
        int marginSize = rootView.getHeight() - visibleRect.height();
        float dp75 = convertDpToPx(75f);
        int pxValue = Math.round(dp75);
        return marginSize > pxValue;
    }

    private boolean isKeyboardClose() {
        return !isKeyboardOpen();
    }
}
