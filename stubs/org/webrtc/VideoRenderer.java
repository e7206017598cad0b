// Stand-in for the org.webrtc (google-webrtc) library, written for this project: only the members
// the SDK calls. It carries no media: no track is ever created, since video is never offered.
package org.webrtc;

public class VideoRenderer {
    Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
        callbacks = null;
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
    }
}
