package com.jalverex.sdk.internal;

/**
 * State of the audio and video of a call.
 */
public class JalverexMedia {
    public boolean audio;
    public boolean video;

    public boolean isAllOff() {
        return !audio && !video;
    }
}
