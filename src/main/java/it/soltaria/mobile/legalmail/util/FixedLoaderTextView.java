/*
 * A loader text view that, at the start of each touch gesture, clears its text and sets it back
 * before the touch is dispatched as usual.
 */
package it.soltaria.mobile.legalmail.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elyeproj.loaderviewlibrary.LoaderTextView;

public class FixedLoaderTextView extends LoaderTextView {
    public FixedLoaderTextView(Context context) {
        super(context);
    }

    public FixedLoaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLoaderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getActionMasked drops the pointer-index bits, and only ACTION_DOWN resets the text, so
        // move and up events pass through untouched.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            CharSequence oldText = getText();
            // Passing through null makes the view go through a text change while ending with the
            // same content.
            setText(null);
            setText(oldText);
        }
        return super.dispatchTouchEvent(event);
    }
}
