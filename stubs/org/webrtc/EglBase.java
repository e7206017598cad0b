// Stand-in for the org.webrtc (google-webrtc) library, written for this project: only the members
// the SDK calls. It carries no media: no track is ever created, since video is never offered.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
