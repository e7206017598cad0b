/*
 * Draws a filled bubble in the paint's colour. The body is the bounds minus the tail width on the
 * tail side, with corners clamped to half the shorter side. A quadrilateral tail joins the bottom
 * corner to the outer edge. getPadding supplies either the explicit padding or 12dp by 8dp
 * defaults, plus the tail width. setColor, setCornerRadius, setAlpha and setColorFilter
 * invalidate, so changes are redrawn.
 */
package com.jalverex.sdk.internal.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;

/**
 * Chat bubble: a rounded rectangle with a tail at the bottom of one side (tailSide 0 left, 2
 * right, other values no tail). Tail sizes are in dp. Its padding, which a view takes over when
 * the bubble becomes its background, makes room for the tail.
 */
public class JalverexBaloonDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int tailSide;
    private final float tailWidth;
    private final float tailHeight;
    private float cornerRadius;
    private Rect padding;

    public JalverexBaloonDrawable(int tailSide, int tailWidthDp, int tailHeightDp) {
        this.tailSide = tailSide;
        boolean hasTail = tailSide == 0 || tailSide == 2;
        // Any side other than 0 or 2 gets zero tail sizes, so draw uses the full bounds for the
        // body and skips the tail.
        this.tailWidth = hasTail ? JalverexUtils.getPixelFromDPI(tailWidthDp) : 0;
        this.tailHeight = hasTail ? JalverexUtils.getPixelFromDPI(tailHeightDp) : 0;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        // Replaces the default padding; getPadding still adds the tail width on top of these
        // values.
        padding = new Rect(left, top, right, bottom);
    }

    @Override
    public boolean getPadding(Rect outPadding) {
        if (padding != null) {
            outPadding.set(padding);
        } else {
            // Default padding is 12dp horizontally and 8dp vertically, as converted by
            // getPixelFromDPI.
            int h = (int) JalverexUtils.getPixelFromDPI(12);
            int v = (int) JalverexUtils.getPixelFromDPI(8);
            outPadding.set(h, v, h, v);
        }
        // Extra padding on the tail side keeps content off the tail; the tail width is truncated
        // to whole pixels.
        if (tailSide == 0) outPadding.left += (int) tailWidth;
        if (tailSide == 2) outPadding.right += (int) tailWidth;
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        RectF body = new RectF(b);
        if (tailSide == 0) body.left += tailWidth;
        if (tailSide == 2) body.right -= tailWidth;
        // Clamping to half the shorter side stops the arcs overlapping. For example, a radius of
        // 80 on a 100-pixel-tall body becomes 50, giving round ends.
        float radius = Math.min(cornerRadius, Math.min(body.width(), body.height()) / 2);
        canvas.drawRoundRect(body, radius, radius, paint);
        if (tailWidth > 0) {
            Path tail = new Path();
            float edge = (tailSide == 0) ? body.left : body.right;
            float tip = (tailSide == 0) ? b.left : b.right;
            // With bounds 0–200 by 0–100, tailSide 0, tail width 10, tail height 8 and radius 20,
            // the path runs (10,72) → (0,100) → (30,100) → (10,80). This fills the rounded corner
            // and juts out to the left.
            tail.moveTo(edge, b.bottom - tailHeight - radius);
            tail.lineTo(tip, b.bottom);
            tail.lineTo(edge + ((tailSide == 0) ? radius : -radius), b.bottom);
            tail.lineTo(edge, b.bottom - radius);
            tail.close();
            canvas.drawPath(tail, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, since the area outside the rounded body and tail is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
