/*
 * Renders a WebRTC video track into a texture view. It attaches a lazily created VideoRenderer,
 * which wraps this view, to the current track. The renderer is detached and disposed when the
 * track changes or the surface texture is destroyed. The first frame after each track change is
 * noticed, and the optional callback is then posted to the main thread.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.jalverex.sdk.JalverexUtils;

import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

public class JalverexVideoSurface extends JalverexTextureViewRenderer implements TextureView.SurfaceTextureListener {
    /**
     * Fires once per track assignment. It is posted through dispatch_on_main_thread_delayed with a
     * delay argument of 1.
     */
    private Runnable firstFrameRenderedCallback;
    private VideoTrack currentVideoTrack;
    private VideoRenderer videoRenderer;
    private boolean firstFrameRendered = false;

    public JalverexVideoSurface(Context context) {
        super(context);
    }

    public JalverexVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstFrameRenderedCallback(Runnable doOnFirstFrame) {
        firstFrameRenderedCallback = doOnFirstFrame;
    }

    public void init(boolean mirror) {
        // Mirrored (local) video fits the whole frame; other video uses balanced scaling.
        RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
        if (mirror) {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
        }
        setMirror(mirror);
        setScalingType(scalingType);
    }

    public boolean setVideoTrack(VideoTrack track) {
        return setVideoTrack(track, false);
    }

    public boolean setVideoTrack(VideoTrack track, boolean force) {
        // With the same track and no force, nothing changes and the method returns false.
        // Otherwise it returns true, also when the track is null, which only detaches.
        if (currentVideoTrack == track && !force) return false;

        JalverexLog.VDLog("JalverexWebRTC", "setVideoTrack: " + track + " -> " + this);

        // The old renderer is removed from its track and disposed, so getVideoRenderer creates a
        // fresh one for the new track.
        if (currentVideoTrack != null) {
            currentVideoTrack.removeRenderer(getVideoRenderer());
            resetVideoRenderer();
        }
        currentVideoTrack = null;

        currentVideoTrack = track;
        // Cleared so that the next frame rendered counts as the first frame of the new track.
        firstFrameRendered = false;

        if (currentVideoTrack != null) {
            currentVideoTrack.setEnabled(true);
            currentVideoTrack.addRenderer(getVideoRenderer());
        }

        return true;
    }

    public boolean hasVideoTrack() {
        return currentVideoTrack != null;
    }

    public boolean hasRenderedFirstFrame() {
        return firstFrameRendered;
    }

    private VideoRenderer getVideoRenderer() {
        if (videoRenderer == null) {
            videoRenderer = new VideoRenderer(this);
        }
        return videoRenderer;
    }

    private void resetVideoRenderer() {
        if (videoRenderer != null) {
            videoRenderer.dispose();
        }
        videoRenderer = null;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Detaching here also disposes the renderer, so no frames go to a texture that no longer
        // exists.
        setVideoTrack(null); // stop the renderer when the texture is gone
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        super.renderFrame(frame);
        // Only setVideoTrack clears this flag, so the callback runs at most once per track.
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            JalverexLog.VDLog("JalverexWebRTC", "firstFrameRendered " + this);
            if (firstFrameRenderedCallback != null) {
                JalverexUtils.dispatch_on_main_thread_delayed(firstFrameRenderedCallback, 1);
            }
        }
    }
}
