// Stand-in for the org.webrtc (google-webrtc) library, written for this project: only the members
// the SDK calls. It carries no media: no track is ever created, since video is never offered.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final List<VideoRenderer> renderers = new ArrayList<>();
    private boolean enabled;

    VideoTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
