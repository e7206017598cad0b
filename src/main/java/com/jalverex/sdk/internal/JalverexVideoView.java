/*
 * A RelativeLayout that hosts a JalverexVideoSurface inflated from a layout. It covers the surface
 * with a loading overlay when the track changes and removes the overlay when the surface renders
 * its first frame. It can also clip itself to a circle with a border ring. If the WebRTC library
 * is not available, nothing is inflated and mSurface stays null, so every call that uses the
 * surface does nothing. The isLoading flag keeps the overlay from being added or removed twice.
 * setBorder prepares the paint, onSizeChanged builds the paths, and dispatchDraw draws the ring
 * and then clips the children.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoTrack;

public class JalverexVideoView extends RelativeLayout {
    private JalverexVideoSurface mSurface;

    private boolean isLoading = false; // do we need to display a spinner?
    private RelativeLayout loadingView = null;

    private boolean shouldHaveRoundShape = false; // should I display as a circle?
    private Paint borderPaint;
    private Path clippingPath;
    private Path borderPath;
    private int borderColor = Color.WHITE; // only applied when using round shape
    private int strokeWidth = 0; // only applied when using round shape

    public JalverexVideoView(Context context) {
        super(context);
        initView();
    }

    public JalverexVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public JalverexVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // if the library is not available do not show anything
        if (!JalverexWebRTCManager.isLibraryAvailable()) return;

        inflate(getContext(), R.layout.jalverex_video_view, this);

        mSurface = findViewById(R.id.jalverex_view_surface);
        // The surface already posts this callback to the main thread, so the overlay is removed
        // directly, without hideLoading.
        mSurface.setFirstFrameRenderedCallback(new Runnable() {
            @Override
            public void run() {
                JalverexVideoView.this._hideLoading();
            }
        });
    }

    /**
     * Local views are mirrored and scaled to fit; remote views use balanced scaling.
     */
    void setIsLocalView(boolean isLocal) {
        if (mSurface != null) {
            mSurface.init(isLocal);
        }
    }

    /**
     * Releases any earlier state of the surface before initialising it again. Exceptions thrown by
     * release are swallowed.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (mSurface != null) {
            this.release();
            JalverexLog.VDLog("JalverexWebRTCViews", "Init surface view " + this);
            mSurface.init(sharedContext, rendererEvents);
        }
    }

    public void release() {
        try {
            if (mSurface != null) {
                JalverexLog.VDLog("JalverexWebRTCViews", "release surface view " + this);
                mSurface.release();
            }
        } catch (Exception e) {
            // ignore any exception on release
        }
    }

    void setVideoTrack(VideoTrack track) {
        setVideoTrack(track, false);
    }
    void setVideoTrack(VideoTrack track, boolean forceReset) {
        JalverexLog.VDLog("JalverexWebRTCViews", "JalverexVideoView (" + this.getId() + ") (force:" + forceReset + ") setVideoTrack " + track);
        if (mSurface != null) {
            JalverexLog.VDLog("JalverexWebRTCViews", "JalverexVideoView (" + this.getId() + ") (force:" + forceReset + ") setVideoTrack " + track + " - surface ok");
            // The result is true only for a different track or a forced reset. isLoading is then
            // cleared so that showLoading runs its check again. An overlay that is still attached
            // is not added twice, because of the parent check.
            boolean changed = mSurface.setVideoTrack(track, forceReset);

            if (changed) {
                isLoading = false;
                showLoading();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (mSurface != null) {
            mSurface.setVisibility(visibility);
        }

        JalverexLog.VDLog("JalverexWebRTCViews", "JalverexVideoView setVisibility: " + visibility + "   for " + this.getId());
    }

    /**
     * Built once and reused: a dark-grey layer with a centred 60x60 indeterminate spinner. The
     * spinner is created with JalverexCore's context instead of this view's context.
     */
    private RelativeLayout getProgressBar() {
        if (loadingView == null) {
            loadingView = new RelativeLayout(getContext());
            loadingView.setBackgroundColor(Color.DKGRAY);

            ProgressBar bar = new ProgressBar(JalverexCore.getContext());
            bar.setIndeterminate(true);
            Drawable drawable = JalverexUtils.getDrawable(getResources(), R.drawable.jalverex_loading_progress);
            if (drawable != null) {
                bar.setIndeterminateDrawable(drawable);
            }
            RelativeLayout.LayoutParams loadingLP = new LayoutParams(60, 60);
            loadingLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingView.addView(bar, loadingLP);
        }
        return loadingView;
    }

    public void showLoading() {
        JalverexLog.VDLog("JalverexWebRTCViews", "showLoading " + this.getId());

        // Views are added on the main thread. isLoading is set inside the posted task, so when two
        // quick calls post two tasks, the second one stops at the isLoading check.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if (JalverexVideoView.this.isLoading) return;

                JalverexVideoView.this.isLoading = true;
                JalverexLog.VDLog("JalverexWebRTCViews", "showLoading running");
                // show the loading progress view
                RelativeLayout progressBar = JalverexVideoView.this.getProgressBar();
                if (progressBar.getParent() == JalverexVideoView.this) {
                    JalverexLog.VDLog("JalverexWebRTCViews", "showLoading running but progress bar is already there");
                    return;
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                JalverexVideoView.this.addView(progressBar, params);
                progressBar.bringToFront();
            }
        });
    }
    public void hideLoading() {
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexVideoView.this._hideLoading();
            }
        });
    }
    /**
     * Removes a view, so it must run on the main thread. hideLoading posts it, and the first-frame
     * callback calls it directly.
     */
    public void _hideLoading() {
        JalverexLog.VDLog("JalverexWebRTCViews", "hideLoading " + this.getId());
        if (!isLoading) {
            return;
        }
        JalverexLog.VDLog("JalverexWebRTCViews", "hideLoading running " + this.getId());
        isLoading = false;
        removeView(getProgressBar());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // The paths are built only here, when the size changes while round shape is on, or when
        // round shape is turned on (setRoundShape calls this with the current size). Example:
        // 200x150 with a stroke of 10 gives a clip radius of 70 and a border radius of 75, so a 5
        // px ring shows.
        if (shouldHaveRoundShape && (width != oldw || height != oldh) ) {
            int diameter = Math.min(width - strokeWidth, height - strokeWidth);
            int radius = diameter / 2;

            clippingPath = new Path();
            clippingPath.addCircle(width / 2, height / 2, radius, Path.Direction.CW);
            borderPath = new Path();
            borderPath.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        }
        super.onSizeChanged(width, height, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The ring is drawn before the clip is applied, so the part outside the clip circle stays
        // visible. Children are drawn only inside the clip circle.
        if (shouldHaveRoundShape) {
            int restoreCount = canvas.save(); // save canvas before clipping

            if (strokeWidth > 0) {
                canvas.drawPath(borderPath, borderPaint);
            }
            canvas.clipPath(clippingPath);
            super.dispatchDraw(canvas);

            canvas.restoreToCount(restoreCount); // Restore canvas after clipping
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void setRoundShape(boolean roundShape) {
        shouldHaveRoundShape = roundShape;
        // A view already laid out keeps its size, so its paths are built now.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // A transparent background lets the corners outside the circle show what is behind the
        // view; a square view gets a black background.
        if (roundShape) {
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * The paint fills, so the ring is the area between the border circle and the smaller clip
     * circle. The paths use the new stroke width only when onSizeChanged next rebuilds them, for
     * example through setRoundShape.
     */
    public void setBorder(int color, int strokeWidth) {
        this.borderColor = color;
        this.strokeWidth = strokeWidth;
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(this.borderColor);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(strokeWidth);
        requestLayout();
    }
}
