/*
 * Sizes and mirrors a TextureView intended to receive video frames. Every frame and surface
 * callback is empty. The view registers itself as its own surface listener, and only setMirror
 * changes anything visible, by flipping the view horizontally.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * Video frame sink on a TextureView. This build has no WebRTC library, so no frame ever arrives
 * and nothing is drawn.
 */
public class JalverexTextureViewRenderer extends TextureView implements VideoRenderer.Callbacks, TextureView.SurfaceTextureListener {

    public JalverexTextureViewRenderer(Context context) {
        super(context);
        // Registers itself as the surface listener in each constructor, so the surface callbacks
        // below are always attached.
        setSurfaceTextureListener(this);
    }

    public JalverexTextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void release() {
    }

    public void setMirror(boolean mirror) {
        // A scaleX of -1 flips the view horizontally around its pivot; 1 restores normal
        // orientation.
        setScaleX(mirror ? -1 : 1);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        // no frames, nothing to scale
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself once it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
