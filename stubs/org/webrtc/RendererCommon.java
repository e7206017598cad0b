// Stand-in for the org.webrtc (google-webrtc) library, written for this project: only the members
// the SDK calls. It carries no media: no track is ever created, since video is never offered.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_BALANCED }
}
