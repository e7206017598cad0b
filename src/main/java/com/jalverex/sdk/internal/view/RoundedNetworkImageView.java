/*
 * Volley's NetworkImageView clipped to the circle inscribed in the view. Each onDraw rebuilds the
 * clip path from the current size, clips the canvas, lets the superclass draw the image and
 * restores the canvas.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image clipped to a circle (agent avatars).
 */
public class RoundedNetworkImageView extends NetworkImageView {

    private final Path clip = new Path();

    public RoundedNetworkImageView(Context context) {
        super(context);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw because the view size can change, and the field is
        // reused so drawing allocates nothing. A 120×80 view gets centre (60, 40) and radius 40,
        // so its sides are cut off.
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Saving and restoring limits the clip to the image drawn by the superclass.
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
