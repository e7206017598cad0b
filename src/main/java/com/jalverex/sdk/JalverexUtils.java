/*
 * Stateless helpers shared across the SDK: null-tolerant JSON reads and writes, posting work to
 * the main thread or a background queue, platform and package queries, AES text encryption, screen
 * and resource metrics, and view slide animations. The thread, resource and screen helpers reach
 * the app through Jalverex.getContext() and JalverexCore.manager(), so their answers come from
 * whatever context and current activity the SDK holds. The JSON and encryption helpers need
 * neither.
 */
package com.jalverex.sdk;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.jalverex.sdk.internal.JalverexBackgroundQueue;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the SDK. The JSON helpers never throw and read null for a null object, a
 * missing key or a JSON null.
 */
public class JalverexUtils {

    private static final String SDK_VERSION = "1.0.0";

    /* JSON */

    public static Object getObjectFromJSON(JSONObject json, String key) {
        if (json == null || key == null) return null;
        Object o = json.opt(key);
        // JSONObject.NULL is mapped to Java null, so callers test one value for absent: {"a":null}
        // and {} both give null for "a".
        return (o == JSONObject.NULL) ? null : o;
    }

    public static Object getObjectFromJSONArray(JSONArray array, int index) {
        if (array == null) return null;
        // opt returns null for an index out of range, so -1 or a too large index reads null rather
        // than throwing.
        Object o = array.opt(index);
        return (o == JSONObject.NULL) ? null : o;
    }

    public static String getJSONString(JSONObject json, String key) {
        Object o = getObjectFromJSON(json, key);
        // Any non-null value is stringified, so a number 5 gives "5" and a nested object gives its
        // JSON text.
        return (o != null) ? o.toString() : null;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        Object o = getObjectFromJSON(json, key);
        // A value of another type, such as a string holding JSON text, gives null rather than
        // being parsed.
        return (o instanceof JSONObject) ? (JSONObject) o : null;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        Object o = getObjectFromJSON(json, key);
        return (o instanceof JSONArray) ? (JSONArray) o : null;
    }

    public static boolean getJSONBoolean(JSONObject json, String key) {
        Object o = getObjectFromJSON(json, key);
        if (o instanceof Boolean) return (Boolean) o;
        // Non-boolean values count as true only when their text is "true" in any case: "TRUE"
        // gives true, while 1 or "yes" gives false.
        return o != null && "true".equalsIgnoreCase(o.toString());
    }

    public static int getJSONInt(JSONObject json, String key) {
        // optInt also converts numbers and numeric strings, truncating fractions: 4.9 and "4" both
        // give 4; a missing key or an unconvertible value gives 0, so 0 cannot tell absent from
        // zero.
        return (json != null && key != null) ? json.optInt(key, 0) : 0;
    }

    private static void putJSON(JSONObject json, String key, Object value) {
        if (json == null || key == null) return;
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // The failure is logged and swallowed, so callers of the typed putters never see a
            // JSONException.
            JalverexLog.VWLog("cannot put " + key + ": " + e.getMessage());
        }
    }

    public static void putJSONString(JSONObject json, String key, String value) {
        // Each typed putter goes through putJSON; they differ only in the value type they accept,
        // with primitives boxed on the way.
        putJSON(json, key, value);
    }

    public static void putJSONObject(JSONObject json, String key, JSONObject value) {
        putJSON(json, key, value);
    }

    public static void putJSONArray(JSONObject json, String key, JSONArray value) {
        putJSON(json, key, value);
    }

    public static void putJSONBoolean(JSONObject json, String key, boolean value) {
        putJSON(json, key, value);
    }

    public static void putJSONInt(JSONObject json, String key, int value) {
        putJSON(json, key, value);
    }

    public static void putJSONLong(JSONObject json, String key, long value) {
        putJSON(json, key, value);
    }

    /* Threads */

    /**
     * Always posted, also from the main thread, so the runnable runs after the current work.
     */
    public static void dispatch_on_main_thread(Runnable runnable) {
        JalverexCore.getMainHandler().post(runnable);
    }

    public static void dispatch_on_main_thread_delayed(Runnable runnable, long delayMillis) {
        // The delay counts from the moment of posting, on the same main handler as
        // dispatch_on_main_thread.
        JalverexCore.getMainHandler().postDelayed(runnable, delayMillis);
    }

    public static void dispatch_async(Runnable runnable) {
        dispatch_async(runnable, null);
    }

    /**
     * A null queue means the SDK's default queue.
     */
    public static void dispatch_async(Runnable runnable, JalverexBackgroundQueue queue) {
        if (queue == null) {
            // The default queue is looked up on each call, only when none is passed.
            queue = JalverexCore.manager().getDefaultQueue();
        }
        queue.post(runnable);
    }

    public static boolean _isMainThread(String where) {
        // myLooper() is null on a thread without a looper, which counts as not main.
        boolean isMain = Looper.myLooper() == Looper.getMainLooper();
        JalverexLog.VDLog(where + " on main thread: " + isMain);
        return isMain;
    }

    /* Platform */

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isApiLevelHigherOrEqual(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String _getJalverexSDKVersion() {
        return SDK_VERSION;
    }

    public static String applicationBundleName() {
        // Uses the SDK context and returns null when there is none yet.
        return applicationBundleName(Jalverex.getContext());
    }

    public static String applicationBundleName(Context context) {
        return (context != null) ? context.getPackageName() : null;
    }

    public static String getApplicationLabel(Context context) {
        // Unlike the overload above, this expects a non-null context.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * Jalverex pushes carry a "jalverex" marker and the message text.
     */
    public static boolean isJalverexPushData(Map<String, String> data) {
        // Only the presence of the "jalverex" key is checked, so its value may be anything, while
        // "message" must map to a non-null value.
        return data != null && data.containsKey("jalverex") && data.get("message") != null;
    }

    /* Encryption: AES/CBC with a random IV in front of the cipher text, Base64 encoded. A null or
     * empty key leaves the data unchanged. */

    private static SecretKeySpec aesKey(String key) throws Exception {
        // The key text is hashed with SHA-256 and the first 16 of its 32 bytes form an AES-128
        // key, so a key string of any length yields a key of the right size, and the same string
        // always gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * Returns null when the message cannot be encrypted.
     */
    public static String encryptMessage(String message, String key) {
        // A null or empty key returns the message unchanged, which differs from the null returned
        // on a crypto failure.
        if (key == null || key.isEmpty() || message == null) return message;
        try {
            byte[] iv = new byte[16];
            // A fresh random IV per call makes equal messages encrypt to different outputs; it is
            // stored in front so decryptString can read it back.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // Layout is the 16-byte IV then the cipher text: a 5-byte message pads to one 16-byte
            // block, giving 32 bytes and a 44-character Base64 string without line breaks.
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            JalverexLog.VELog("encryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the text cannot be decrypted with the key.
     */
    public static String decryptString(String text, String key) {
        if (key == null || key.isEmpty() || text == null) return text;
        try {
            // The first 16 decoded bytes are the IV and the rest the cipher text; bad Base64,
            // input shorter than 16 bytes or a padding error from a wrong key all end in the catch
            // below.
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            JalverexLog.VELog("decryption failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A String gives its encrypted String. A JSONObject gives {"encrypted": cipher text of the
     * object}, which decryptJSON turns back into the object.
     */
    public static Object encryptJSON(Object data, String key) {
        if (key == null || key.isEmpty() || data == null) return data;
        // Strings are encrypted directly without a wrapper; anything else is encrypted as its
        // toString() text, so a JSONObject becomes its JSON text.
        if (data instanceof String) return encryptMessage((String) data, key);
        JSONObject wrapper = new JSONObject();
        putJSONString(wrapper, "encrypted", encryptMessage(data.toString(), key));
        return wrapper;
    }

    /**
     * An object without an "encrypted" string is returned as it is.
     */
    public static Object decryptJSON(JSONObject json, String key) {
        String cipherText = getJSONString(json, "encrypted");
        // A null or empty key returns the object as it is, even when it carries an "encrypted"
        // field.
        if (key == null || key.isEmpty() || cipherText == null) return json;
        String plain = decryptString(cipherText, key);
        try {
            // Null is returned both when decryption fails and when the plain text is not a JSON
            // object, such as an encrypted bare string.
            return (plain != null) ? new JSONObject(plain) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getRandomUUIDNoDashes() {
        // Gives 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /* Resources and screen */

    public static Resources getResources() {
        Context context = Jalverex.getContext();
        return (context != null) ? context.getResources() : null;
    }

    public static Drawable getDrawable(Resources resources, int id) {
        // A null theme resolves the drawable without a theme; resources must be non-null.
        return resources.getDrawable(id, null);
    }

    public static Drawable maskResourceWithColor(int resourceId, int color) {
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = getDrawable(getResources(), resourceId).mutate();
        // SRC_IN keeps the drawable's alpha shape and paints it in the given colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name; anything else gives black.
     */
    public static int parseColorString(String color) {
        try {
            // trim allows surrounding spaces; a null string throws inside the try and also falls
            // to black.
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            JalverexLog.VWLog("bad color " + color);
            return Color.BLACK;
        }
    }

    public static float getPixelFromDPI(int dpi) {
        // dp times screen density: 56 on a density 2.0 screen gives 112.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, getResources().getDisplayMetrics());
    }

    /**
     * Status bar plus action bar.
     */
    public static int getTopBarsHeight() {
        Resources res = getResources();
        // The system dimen is looked up by name; id 0 means not found and counts as no status bar.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = (id > 0) ? res.getDimensionPixelSize(id) : 0;
        return statusBar + getActionBarHeight();
    }

    /**
     * The current activity's actionBarSize, or 56dp when it has none.
     */
    public static int getActionBarHeight() {
        Activity activity = JalverexCore.manager().getCurrentActivity();
        TypedValue tv = new TypedValue();
        if (activity != null && activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // With resolveRefs true the attribute yields a dimension in tv.data, converted here
            // with the app display metrics.
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        // For example 168 px at density 3.0.
        return (int) getPixelFromDPI(56);
    }

    public static boolean isTablet() {
        // Uses the smallest width, so the answer does not change with rotation.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isRTL() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Landscape with the device turned clockwise (display rotation 270).
     */
    public static boolean isLandscapeRight() {
        WindowManager wm = (WindowManager) Jalverex.getContext().getSystemService(Context.WINDOW_SERVICE);
        // A null window manager counts as not landscape-right.
        return wm != null && wm.getDefaultDisplay().getRotation() == Surface.ROTATION_270;
    }

    /**
     * The current activity's display cutout; null before API 28 or without one.
     */
    @TargetApi(28)
    public static DisplayCutout getNotch() {
        Activity activity = JalverexCore.manager().getCurrentActivity();
        // The API check comes first, so the inset and cutout calls below never run on older
        // devices.
        if (!isApiLevelHigherOrEqual(28) || activity == null || activity.getWindow() == null) return null;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Root insets are null while the decor view is not attached.
        return (insets != null) ? insets.getDisplayCutout() : null;
    }

    /* Animations */

    /**
     * Slides the view horizontally towards (hide) or in from (show) the side of the side tab:
     * 0 left, anything else right. done runs at the end.
     */
    public static void animate(int side, View view, final Runnable done, boolean hide) {
        // Before layout the width is 0, so the screen width is used as the slide distance.
        float width = view.getWidth() > 0 ? view.getWidth() : getResources().getDisplayMetrics().widthPixels;
        float offScreen = (side == 0) ? -width : width;
        // The start position is set explicitly: a hide starts from the resting place and a show
        // from off screen, whatever a previous animation left.
        view.setTranslationX(hide ? 0 : offScreen);
        // For example width 300, side 0 and hide go from 0 to -300 over 300 ms;
        // setUpdateListener(null) clears a listener left by slideUp, since view.animate() hands
        // back the same animator for a view.
        view.animate().translationX(hide ? offScreen : 0).setDuration(300).setUpdateListener(null).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (done != null) done.run();
            }
        });
    }

    /**
     * Shows the view sliding down from offset pixels above its place.
     */
    public static void slideDown(View view, int duration, int offset, final Runnable done) {
        // Made visible before moving so it is drawn during the slide; an offset of 100 starts it
        // at -100 and ends at 0.
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(-offset);
        view.animate().translationY(0).setDuration(duration).setUpdateListener(null).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (done != null) done.run();
            }
        });
    }

    /**
     * Moves the view up by offset pixels.
     */
    public static void slideUp(View view, int duration, int offset, ValueAnimator.AnimatorUpdateListener listener, final Runnable done) {
        // Starts from the current translation and leaves visibility alone; listener receives each
        // frame and may be null.
        view.animate().translationY(-offset).setDuration(duration).setUpdateListener(listener).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (done != null) done.run();
            }
        });
    }
}
