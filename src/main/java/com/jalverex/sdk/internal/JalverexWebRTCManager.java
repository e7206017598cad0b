package com.jalverex.sdk.internal;

/**
 * Audio and video calls. This build carries no WebRTC library: no call is ever active.
 */
public class JalverexWebRTCManager {

    private static JalverexWebRTCManager sInstance;

    public static synchronized JalverexWebRTCManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexWebRTCManager();
        }
        return sInstance;
    }

    public static boolean isLibraryAvailable() {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public boolean isVideoCall() {
        return false;
    }

    public boolean isAudioCall() {
        return false;
    }

    public boolean isLocalVideoEnabled() {
        return false;
    }

    public boolean isLocalAudioEnabled() {
        return false;
    }

    public boolean isRemoteVideoEnabled() {
        return false;
    }

    public boolean isUsingFrontCamera() {
        return false;
    }

    public boolean isUsingBackCamera() {
        return false;
    }

    /**
     * No camera is in use, so there is nothing to switch and done is not run.
     */
    public void switchCamera(Runnable done) {
    }

    public void onResume() {
    }

    public void setLocalView(JalverexVideoView view) {
    }

    public void setRemoteView(JalverexVideoView view) {
    }
}
