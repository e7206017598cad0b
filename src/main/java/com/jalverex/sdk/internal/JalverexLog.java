/*
 * Sends every SDK message to Android's log under the one "JalverexSDK" tag. String.valueOf turns a
 * null message into the text "null".
 */
package com.jalverex.sdk.internal;

import android.util.Log;

public class JalverexLog {
    private static final String TAG = "JalverexSDK";

    public static void VDLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * The tag argument is not the Android tag; it becomes a prefix of the message.
     */
    public static void VDLog(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void VILog(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void VWLog(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void VELog(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
