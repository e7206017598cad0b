/*
 * Keeps the SDK's process-wide state in one lazily created instance and ties the host app, the
 * API, configuration, WebRTC and location managers to the chat UI. A public start records the
 * first activity and its Application, then the private start stores the account, service and
 * server, registers lifecycle, orientation and agent-availability callbacks, asks for the remote
 * configuration, and only then marks the SDK started. The side tab is always removed on the main
 * thread and rebuilt only if canShowSideTab allows it, so agent availability updates, activity
 * resumes, cutout changes and language overrides all come down to one hide-then-show path. Contact
 * creation goes through the API manager and its results are posted to the main thread. The
 * service's media flags decide between a plain chat and a video chat, and the last resumed
 * activity hosts any failure dialogs.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.view.OrientationEventListener;
import android.view.View;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.internal.view.JalverexFloatingWidget;
import com.jalverex.sdk.internal.view.JalverexSideTab;
import com.jalverex.sdk.model.JalverexGeoLocation;
import com.jalverex.sdk.model.JalverexLocalization;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.datacollection.JalverexDataCollection;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

/**
 * Singleton class of the SDK
 *
 * This is the internal core element of the SDK, not visible to the customers.
 */
public class JalverexCore {
    /**
     * Created on the first manager() call and never cleared, so stop() leaves the same instance
     * and its fields in place for a later start.
     */
    private static JalverexCore sInstance;
    /**
     * Set to true only at the end of the private start and to false in stop(). The public start
     * uses it to refuse a second start, and side tab code reads it through isStarted.
     */
    private boolean mIsStarted = false;
    private boolean mDevMode = false;
    private String accountID = null; // account ID
    private String serviceID = null; // service ID
    private String server = null; // server
    private JalverexTheme devTheme;
    /**
     * Starts as true and is read through _isAppInForegroundState.
     */
    boolean _isAppInForeground = true;
    /**
     * Static, so it outlives the instance state. The built-in callback in createChat(ans) calls it
     * after connecting and opening the chat, or after a failure and before the failure dialog.
     */
    protected static Jalverex.JalverexContactCreationCallback contactCreationCallback;
    protected JalverexChatStorageManager.JalverexChatMessageCallback messageCallback;
    protected JalverexContact.JalverexContactEventCallbacks contactEventCallbacks;
    protected JalverexConfigurationCallback configurationCallback;
    /**
     * Created on first use by getDefaultQueue.
     */
    private JalverexBackgroundQueue defaultQueue;

    /**
     * Set on activity create and resume and by the public start, and cleared on pause only if the
     * paused activity is this one. It can be null between a pause and the next resume, and the
     * failure dialogs are built on whatever value it holds.
     */
    private Activity currentActivity;

    /**
     * These four opt-outs are static and the two below are instance fields. The disable methods
     * only ever set them to true, and stop() does not reset them.
     */
    private static boolean devDoesNotWantLocation;
    private static boolean devDoesNotWantScreenshot;
    private static boolean devDoesNotWantCannedQuestions;
    private static boolean devDoesNotWantWebRTC;
    private boolean devDoesNotWantFileTransfer = false;
    private boolean devDoesNotWantButton = false;

    /**
     * The last safe cutout insets seen by the orientation listener. A change in any of the four
     * triggers a side tab refresh.
     */
    private int latestTopInset = 0;
    private int latestLeftInset = 0;
    private int latestRightInset = 0;
    private int latestBottomInset = 0;
    /**
     * -1 until the first landscape reading, then 2 for landscape left or 4 for landscape right. It
     * is updated only while the device is in landscape.
     */
    private int latestOrientationLandscape = -1;

    /**
     * Floating widget shown while a WebRTC session is active. It is created lazily by
     * _getContactWidget and set to null by hideContactWidget.
     */
    private JalverexFloatingWidget contactWidget;

    /**
     * When true, a pending contact is restored but its chat view is not opened automatically on an
     * availability update.
     */
    private boolean devDoesNotWantChatAutoOpeningOnRestart = false;

    /**
     * Form data that showChatAction passes to chat creation when the user taps the side tab.
     */
    private JalverexDataCollection dataCollection;
    /**
     * Recreated on every _showSideTab and set to null on every _hideSideTab, so a non-null value
     * means a tab was built and not yet hidden.
     */
    private JalverexSideTab sideButton; /** the floating side tab for chat */
    /**
     * The value from the latest agent availability notification. canShowSideTab uses it to allow
     * the tab when no contact exists.
     */
    private boolean onLatestUpdateAgentWasAvailable = false;
    /**
     * Created on the first bindCustomAction and keyed by action name.
     */
    private HashMap<String, Jalverex.JalverexCustomActionCallback> customActionCallbacks;
    /**
     * Receives agent availability data, always posted to the main thread.
     */
    private Jalverex.JalverexCallbacks callbacks;
    /**
     * This field and the next two are kept only so that stop() can disable or unregister what
     * registerActivityCallbacks installed.
     */
    private OrientationEventListener orientationEventListener;
    private ComponentCallbacks componentCallbacks;
    private Application.ActivityLifecycleCallbacks activityCallbacks;
    /**
     * These three static fields drive the rate-limited logging in
     * notifyCustomEngagementButtonShown.
     */
    private static boolean customSideTabHooksLogIsEnabled;
    private static boolean customSideTabWasShowing;
    private static Date customSideTabLastLogDate;
    /**
     * Maps a permission request code to the callback that _notifyPermissionResult invokes.
     */
    private SparseArray<JalverexPermissionChecker.JalverexPermissionCheckerResult> permissionCallbacks;
    /**
     * Created lazily by getMainHandler and bound to the main looper.
     */
    private Handler mainHandler;
    private boolean locationServiceEnabled;

    /**
     * Private, so manager() is the only way to get an instance.
     */
    private JalverexCore() {
        // empty constructor
    }

    /**
     * Single-slot listener for the result of the remote configuration request.
     */
    public interface JalverexConfigurationCallback {
        void onConfiguration(boolean success, String error);
    }

    /**
     * Replaces any previously set callback. Only one listener is kept.
     */
    public static void addConfigurationCallback(JalverexConfigurationCallback callback) {
        JalverexCore.manager().configurationCallback = callback;
    }

    /**
     * Does nothing when no callback has been set, so the result is dropped.
     */
    public static void _notifyConfigurationResult(boolean result, String msg) {
        if (JalverexCore.manager().configurationCallback != null) {
            JalverexCore.manager().configurationCallback.onConfiguration(result, msg);
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized JalverexCore manager() {
        if (JalverexCore.sInstance == null) {
            JalverexCore.sInstance = new JalverexCore();
        }
        return JalverexCore.sInstance;
    }

    /**
     * Returns null until an Application has been stored by start. An NPE thrown anywhere in the
     * chain is also turned into null.
     */
    public static Context getContext() {
        try {
            return (manager().app() != null)?manager().app().getApplicationContext():null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Created lazily on the first call. The method is not synchronized, unlike manager().
     */
    public static Handler getMainHandler() {
        if (manager().mainHandler == null) {
            Looper looper = Looper.getMainLooper();
            manager().mainHandler = new Handler(looper);
        }
        return manager().mainHandler;
    }

    /**
     * Returns the API manager's contact whether or not the SDK is started. getContactCore below
     * adds that check.
     */
    JalverexContactCore contactCore() {
        return JalverexAPIManager.manager().contact();
    }

    /**
     * Null while the SDK is stopped, even if the API manager still holds a contact.
     */
    static JalverexContactCore getContactCore() {
        return manager().isStarted() ? manager().contact() : null;
    }

    /**
     * The same contact as contactCore, typed with the public interface.
     */
    public JalverexContact contact() {
        return JalverexAPIManager.manager().contact();
    }

    public static JalverexContact getContact() {
        return manager().contact();
    }

    /**
     * Stored only. showChatAction reads it when a tab tap has to create a contact.
     */
    public static void setDataCollection(JalverexDataCollection ans) {
        JalverexCore.manager().dataCollection = ans;
    }

    public static JalverexDataCollection getDataCollection() {
        return manager().dataCollection;
    }

    /**
     * Forwarded directly to the API manager. No check on whether the SDK has started.
     */
    public static void setPushRegistrationID(String regID) {
        JalverexAPIManager.manager().sendPushToken(regID);
    }

    public static void setDeveloperMode(boolean developerMode) {
        manager().mDevMode = developerMode;
    }

    public boolean getDeveloperMode() {
        return mDevMode;
    }

    /**
     * With block set to true, canShowSideTab returns false, so the refresh hides the tab and does
     * not rebuild it. Setting it back to false lets the refresh show it again if the other
     * conditions allow.
     */
    public static void setBlockSideButton(boolean block) {
        manager().devDoesNotWantButton = block;
        manager().refreshSideTab();
    }

    /**
     * Host app uses this method to define the image to display in the top bar of the chat view.
     *
     * @param imageID The R.drawable.drawableID used
     */
    public static void setChatViewHeaderImage(int imageID) {
        // When no Resources are available, the call is silently ignored.
        Resources resources = JalverexUtils.getResources();
        if (resources != null) {
            // The decoded bitmap goes through the Bitmap overload, which ignores a null result and
            // keeps the previous header image.
            Bitmap bitmapImage = BitmapFactory.decodeResource(resources, imageID);
            JalverexCore.setChatViewHeaderImage(bitmapImage);
        }
    }

    public static void setChatViewHeaderImage(Bitmap image) {
        // A null image leaves both the stored image and the custom-image flag unchanged.
        if (image != null) {
            JalverexConfigurationManager.manager().customChatHeaderImage = image;
            JalverexConfigurationManager.manager().devSetsCustomChatHeaderImage = true;
        }

    }

    /* Activity members ! */
    public static void onActivityStop(Activity activity) {
        // On ICE_CREAM_SANDWICH and later, the lifecycle callbacks registered in start already
        // call the same _onActivity handlers. These manual hooks act only on older versions, and
        // returning early here avoids handling each event twice.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /** no longer interesting for upper versions */
            return;
        }
        _onActivityStop(activity);
    }

    public static void onActivityPause(Activity activity) {
        // Same version gate as onActivityStop.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /** no longer interesting for upper versions */
            return;
        }
        _onActivityPause(activity);
    }

    public static void onActivityDestroy(Activity activity) {
        // Same version gate as onActivityStop.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /** no longer interesting for upper versions */
            return;
        }
        _onActivityDestroy(activity);
    }

    public static void onActivityStart(Activity activity) {
        // Same version gate as onActivityStop.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /** no longer interesting for upper versions */
            return;
        }
        _onActivityStart(activity);
    }

    public static void onActivityResume(Activity activity) {
        // Same version gate as onActivityStop. On old versions this resume path is what sets
        // currentActivity and shows the tab.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /** no longer interesting for upper versions */
            return;
        }
        _onActivityResume(activity);
    }

    public static void onActivityCreate(Activity activity) {
        // Same version gate as onActivityStop.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            /** no longer interesting for upper versions */
            return;
        }
        _onActivityCreate(activity);
    }

    public boolean isShowingSideTab() {
        // False both when no tab exists and when one exists but reports it is not showing.
        return sideButton != null && sideButton.isShowing();
    }

    public static boolean start(Activity activity, String accountID, String serviceID, String server) {
        // A second start returns true without updating the activity, account, service or server.
        if (manager().mIsStarted) {
            // do not start the SDK again
            return true;
        }
        // The activity and Application must be stored before the private start runs, because
        // registerActivityCallbacks and getContext read the Application through app().
        manager().currentActivity = activity;
        JalverexConfigurationManager.manager().setSharedApplication(activity.getApplication());
        return manager().start(accountID, serviceID, server);
    }

    public static boolean stop() {
        // Marks the SDK stopped before hiding the tab. Any queued _showSideTab runnable then sees
        // isStarted false and returns without rebuilding the tab.
        JalverexLog.VILog("Stopping Jalverex...");

        manager().mIsStarted = false;
        // Posted to the main thread, so the tab may still be visible when stop() returns.
        hideSideTab();

        // unregister App callbacks
        if (manager().app() != null) {
            //only for API >= ICE_CREAM_SANDWICH
            if (manager().activityCallbacks != null) {
                // The listeners are unregistered only when they were created, which happens only
                // on ICE_CREAM_SANDWICH and later.
                manager().app().unregisterActivityLifecycleCallbacks(manager().activityCallbacks);
            }
            if (manager().componentCallbacks != null) {
                manager().app().unregisterComponentCallbacks(manager().componentCallbacks);
            }

            if (manager().orientationEventListener != null) {
                // Disabled and set to null so that a later start creates a fresh listener.
                manager().orientationEventListener.disable();
                manager().orientationEventListener = null;
            }
        }

        // The API and configuration managers are stopped after the local listeners are removed.
        // Feature opt-outs, IDs and the theme are left as they are.
        JalverexAPIManager.manager().stop();
        JalverexConfigurationManager.manager().stop();
        JalverexLog.VILog("Jalverex is stopped!");

        return true;
    }

    public static void setTheme(JalverexTheme theme) {
        // Stored only. JalverexTheme.getMergedTheme supplies the side and position that
        // _showSideTab reads.
        JalverexCore.manager().devTheme = theme;
    }

    public static JalverexTheme getTheme() {
        return JalverexCore.manager().devTheme;
    }

    public void setCallbacks(Jalverex.JalverexCallbacks cb) {
        callbacks = cb;
    }

    public static void addLocalization(JalverexLocalization localizable) {
        // A null localization, or one without a language, is dropped silently.
        if (localizable != null && localizable.getLanguage() != null) {
            JalverexLocalizationManager.manager().addLocalization(localizable);
        }
    }

    public void _enableLocationService(boolean enable, double distance) {
        // When the location feature is disabled, neither the flag nor the fetching state changes.
        if (!_isLocationFeatureEnabled()) {
            return;
        }
        locationServiceEnabled = enable;
        if (locationServiceEnabled) {
            // The distance argument is used only when starting. Stopping ignores it.
            JalverexLocationManager.manager().startLocationFetching(distance);
        } else {
            JalverexLocationManager.manager().stopLocationFetching();
        }
    }

    public static void setContactColor(String colorString) {
        JalverexConfigurationManager.manager().setContactColor(colorString);
    }

    public void bindCustomAction(String action, Jalverex.JalverexCustomActionCallback callback) {
        // The map is created on the first bind. Binding an action that is already bound replaces
        // its callback.
        if (customActionCallbacks == null) {
            customActionCallbacks = new HashMap<>();
        }
        customActionCallbacks.put(action, callback);
    }

    public Jalverex.JalverexCustomActionCallback getCustomActionCallback(String action) {
        Jalverex.JalverexCustomActionCallback jalverexCustomActionCallback = null;
        if (customActionCallbacks!= null) {
            // Returns null when nothing is bound for the action or nothing has been bound at all.
            jalverexCustomActionCallback = customActionCallbacks.get(action);
        }
        return jalverexCustomActionCallback;
    }

    public void disableLocationFeature() {
        // One-way switch. It also has to be set before start to keep registerCallbacks from
        // installing the location listener.
        devDoesNotWantLocation = true;
    }

    public void disableScreenshotFeature() {
        // One-way switch read through _isScreenshotFeatureEnabled.
        devDoesNotWantScreenshot = true;
    }

    public void disableCannedQuestionFeature() {
        // One-way switch read through _isCannedQuestionFeatureEnabled.
        devDoesNotWantCannedQuestions = true;
    }

    public void disableAudioVideoFeature() {
        // One-way switch. WebRTC stays disabled from then on even when the device supports it.
        devDoesNotWantWebRTC = true;
    }

    public void disableFileTransferFeature() {
        // One-way switch read through _isFileTransferFeatureEnabled.
        devDoesNotWantFileTransfer = true;
    }

    public void disableChatViewAutoRestoringOnAppKill() {
        // Read in the availability callback, where it stops a restored chat from opening by
        // itself.
        devDoesNotWantChatAutoOpeningOnRestart = true;
    }

    public static void showSideTab() {
        // Posted to the main thread because _showSideTab builds views. The tab is always hidden
        // first and then rebuilt if allowed.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexCore.manager()._showSideTab();
            }
        });
    }

    public void overrideLanguage(String language) {
        if (language != null) {
            // A copy of the language is stored, and the localization cache is reset so that later
            // lookups use the new language.
            JalverexConfigurationManager.manager().overridenLanguage = new String(language);
            JalverexLocalizationManager.manager().resetLocalization();
            //Try to force refreshing the texts.
            if (isShowingSideTab()) {
                refreshSideTab();
            }
        }
    }

    private void refreshSideTab() {
        JalverexLog.VDLog("RefreshSideTab:");
        // Does the same work as showSideTab, reachable from instance code, with an extra debug
        // log.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexCore.manager()._showSideTab();
            }
        });
    }

    public boolean _isAppInForegroundState() {
        return _isAppInForeground;
    }

    public boolean _isLocationFeatureEnabled() {
        // True unless disableLocationFeature was called.
        return !devDoesNotWantLocation;
    }

    public boolean _isScreenshotFeatureEnabled() {
        return !devDoesNotWantScreenshot;
    }

    public boolean _isCannedQuestionFeatureEnabled() {
        return !devDoesNotWantCannedQuestions;
    }

    public boolean _isFileTransferFeatureEnabled() {
        return !devDoesNotWantFileTransfer;
    }

    public boolean _isWebRTCFeatureEnabled() {
        // Requires both device support and no opt-out. Device support is checked on every call.
        if (!JalverexContactCore.isWebRTCAvailable()) {
            return false;
        } else {
            return !devDoesNotWantWebRTC;
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    private void _showSideTab() {
        JalverexLog.VDLog("_showSideTab");
        // Captured before the hide, because the hide sets sideButton to null and canShowSideTab
        // would otherwise always see no tab.
        final boolean isShowing = sideButton != null && sideButton.isShowing();
        // Runs after the old tab is gone, on the main thread. A stop() that happened in between
        // makes the isStarted check return.
        _hideSideTab(new Runnable() {
            @Override
            public void run() {
                JalverexLog.VDLog("_hideSideTab - done");
                JalverexLog.VDLog("_showSideTab - starting after hiding");
                if (!isStarted()) {
                    return;
                }
                boolean canShow = canShowSideTab();
                boolean hiding = !canShow;
                // Logs event "1" only on a change from not showing to showable. Example: the tab
                // was visible and a refresh runs, so isShowing is true and canShow is true and
                // nothing is logged; on a first show, isShowing is false and canShow is true, so
                // the event is sent.
                if (isShowing != canShow && canShow) {
                    JalverexAPIManager.manager().asyncLogEvent("1");
                }
                if (hiding) {
                    return;
                }
                // A new tab is built on every show, using the application context so it does not
                // depend on a single activity.
                sideButton = new JalverexSideTab(getContext().getApplicationContext());

                // Side and position come from the merged theme each time, so a theme change takes
                // effect on the next refresh.
                final int side = JalverexTheme.getMergedTheme().sideButtonSide;
                final int position = JalverexTheme.getMergedTheme().sideButtonPosition;
                sideButton.show(side, position, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing the listener on the first tap keeps repeated taps from starting
                        // several chat creations.
                        v.setOnClickListener(null);
                        showChatAction();
                    }

                });

                // The side text animation runs only while a started contact exists that has not
                // terminated.
                if (getContactCore() != null && !getContactCore().isTerminated) {
                    sideButton.animateSideText(true);
                } else {
                    sideButton.animateSideText(false);
                }
            }
        });
    }

    private JalverexFloatingWidget _getContactWidget() {
        // Returns null unless WebRTC is enabled and the WebRTC manager is active. Otherwise it
        // reuses the existing widget or creates one.
        if (!_isWebRTCFeatureEnabled()) {
            return null;
        }
        if (!JalverexWebRTCManager.manager().isActive()) {
            return null;
        }
        if (contactWidget == null) {
            contactWidget = new JalverexFloatingWidget(getContext().getApplicationContext());
        }
        return contactWidget;
    }

    public void showContactWidget() {
        final JalverexContactCore contact = (JalverexContactCore) getContact();
        // The widget is shown only for a contact that is still running, or one that the agent
        // ended, while WebRTC is active and the chat view is not on screen.
        if (contact != null && (!contact.isTerminated || contact.chatEndedByAgent)) {
            if (JalverexWebRTCManager.manager().isActive()) {
                if (!contact.isShowingChat) {
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            _showContactWidget();
                        }
                    });
                }
            }
        }
    }

    public void hideContactWidget() {
        // Hidden on the main thread and then set to null, so the next show builds a new widget.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                if (contactWidget != null) {
                    contactWidget.hide();
                    contactWidget = null;
                }
            }
        });
    }

    public void _showContactWidget() {
        // These two checks match the ones in _getContactWidget, so the call below returns a widget
        // here.
        if (!_isWebRTCFeatureEnabled()) {
            return;
        }
        if (!JalverexWebRTCManager.manager().isActive()) {
            return;
        }

        // The WebRTC manager is resumed before the widget appears. The side tab hide is posted
        // rather than run immediately.
        JalverexWebRTCManager.manager().onResume();

        _hideSideTab(null);
        contactWidget = _getContactWidget();
        // Tapping the widget removes its own listener and opens the chat view, which also hides
        // the widget.
        contactWidget.show(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //disable the callback -> animation is running
                v.setOnClickListener(null);
                showChatActivity();
            }
        }, null);
    }

    @SuppressLint("InlinedApi")
    public static void createVideoChat(JalverexDataCollection ans) {
        // Default callback used when the caller passes none. Success needs no action here, and
        // failure clears the loading badge and shows a dialog.
        JalverexCore.createVideoChat(ans, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(JalverexContact contact) {
                /** nothing to do */
                /** these callbacks are handled only in createVideoChat(ans,callback) */
            }

            @Override
            public void onCreationFailure() {
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        JalverexCore.manager().hideLoadingBadge();
                        /* display a message to warn the user about the failure */
                        String title = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
                        String okText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                        @SuppressLint("WrongConstant") AlertDialog.Builder builder = null;

                        // The dialog is built on the current activity, which is null after that
                        // activity has paused.
                        Activity a = JalverexCore.manager().getCurrentActivity();
                        // From API 14, the builder is wrapped in the device-default light dialog
                        // theme. Older versions use the activity's own theme.
                        if (JalverexUtils.isApiLevelAtLeast(14)) {
                            ContextThemeWrapper ctw = new ContextThemeWrapper(a, android.R.style.Theme_DeviceDefault_Light_Dialog);
                            builder = new AlertDialog.Builder(ctw);
                        } else {
                            builder = new AlertDialog.Builder(a);
                        }
                        builder.setMessage(title);
                        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The side tab comes back only once the user dismisses the dialog
                                // with OK.
                                JalverexCore.showSideTab();
                            }
                        });
                        builder.show();
                    }
                });
            }
        });
    }

    public static void createVideoChat(JalverexDataCollection ans, final Jalverex.JalverexContactCreationCallback callback) {

        // On a device without WebRTC support, the failure callback is invoked synchronously and no
        // contact is created.
        if (!JalverexContactCore.isWebRTCAvailable()) {
            JalverexLog.VELog("VideoChat is not available for the current device.");
            if (callback != null) {
                callback.onCreationFailure();
            }
            return;

        }

        // create the chat and then start of VideoChat
        JalverexCore.createChat(ans, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(final JalverexContact contact) {

                // A null contact from a reported success is treated as a failure.
                if (contact != null) {
                    // The presence listener is registered before contact.connect() below, so
                    // presences that arrive after connecting reach it.
                    getContactCore()._getStorageManager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback() {
                        @Override
                        public void onNewPresence(JalverexPresence presence) {
                            // Only an ONLINE presence starts WebRTC. Other presences are ignored
                            // and the listener keeps waiting.
                            if (presence != null && presence.type == JalverexPresence.ONLINE) { // agent online
                                // The five boolean flags are passed to _startWebRTC as they stand.
                                // Their meaning is defined by that method.
                                getContactCore()._startWebRTC(true, false, false, true, true, new JalverexContact.JalverexMediaCallbacks() {
                                    @Override
                                    public void onWaiting() {
                                        // While media is being negotiated, the floating widget is
                                        // shown as a placeholder.
                                        JalverexCore.manager().showContactWidget();
                                    }

                                    @Override
                                    public void onMediaStatusChanged(JalverexMedia media) {
                                        // media status change.
                                        if (callback != null) {
                                            // Success is reported here, from media status changes,
                                            // not when the contact is created, so it happens on
                                            // each status change.
                                            callback.onCreationSuccess(contact);
                                        }
                                        JalverexCore.manager().showContactWidget();
                                    }

                                    @Override
                                    public void onError(boolean userCanceled, String error) {
                                        /* notice something went wrong */
                                        if (callback != null) {
                                            // A WebRTC error, including one canceled by the user,
                                            // is reported as a creation failure.
                                            callback.onCreationFailure();
                                        }
                                    }

                                    @Override
                                    public void onCapabilities(JalverexCapabilities capabilities) {

                                    }
                                });
                                // Unregistered right after starting, so later ONLINE presences do
                                // not start WebRTC again.
                                getContactCore()._getStorageManager().unregisterMessageCallbacks(contact);
                            } // else ignore the notification, as the agent is not available
                        }

                        @Override
                        public void onNewMessage(JalverexMessage msg) {
                            // nothing to do at the moment
                        }

                        @Override
                        public void onSendMessage(JalverexMessage msg) {
                            // nothing to do at the moment
                        }

                        @Override
                        public void onAttachment(JalverexAttachment resource) {
                            // nothing to do at the moment
                        }

                        @Override
                        public void onIsTypingEvent(boolean isTyping) {
                            // nothing to do at the moment
                        }
                    },contact);

                    contact.connect(); // connect the contact
                } else {
                    if (callback != null) {
                        callback.onCreationFailure();
                    }
                }
            }

            @Override
            public void onCreationFailure() {
                if (callback != null) {
                    callback.onCreationFailure();
                }
            }
        });
    }

    public JalverexBackgroundQueue getDefaultQueue() {
        // Created on the first call with a fixed queue name and reused after that.
        if (defaultQueue == null) {
            defaultQueue = new JalverexBackgroundQueue("Jalverex Default Queue");
        }
        return defaultQueue;
    }

    public static void createChat(JalverexDataCollection ans, Jalverex.JalverexContactCreationCallback callback) {
        // With an existing contact, no new one is created and success is reported synchronously on
        // the calling thread. Otherwise the result arrives later on the main thread through
        // createContact.
        JalverexContact contact = getContact();
        if (contact == null) {
            createContact(ans,"chat", null, callback);
        } else if (callback != null) {
            callback.onCreationSuccess(JalverexCore.getContact());
        }
    }

    public static void createChat(JalverexDataCollection ans) {
        // Default flow: on success connect, open the chat view, then tell the external callback.
        // On failure tell the external callback first, then show a dialog and the side tab.
        JalverexCore.createChat(ans, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(JalverexContact contact) {
                // Checks that the success arrives on the main thread, which createContact provides
                // for new contacts.
                JalverexUtils._isMainThread("3 internal creation success");
                /** connect */
                JalverexCore.manager().contact().connect();
                /** actually show chat activity */
                JalverexCore.showChatActivity();
                /** call external callback */
                if (contactCreationCallback != null) {
                    contactCreationCallback.onCreationSuccess(contact);
                }
            }

            @Override
            public void onCreationFailure() {
                // Posted to the main thread, since the callback and the dialog both touch the UI.
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {

                        /** call external callback */
                        if (contactCreationCallback != null) {
                            contactCreationCallback.onCreationFailure();
                        }

                        /* display a message to warn the user about the failure */
                        String title = JalverexLocalizationManager.manager().getLocalizedString("alert_contact_creation_failure_message");
                        String okText = JalverexLocalizationManager.manager().getLocalizedString("button_ok");
                        AlertDialog.Builder builder = null;
                        // Uses the last resumed activity, which may be null after a pause.
                        Activity a = JalverexCore.manager().getCurrentActivity();
                        builder = new AlertDialog.Builder(a);

                        builder.setMessage(title);
                        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                        /** show the side button */
                        JalverexCore.showSideTab();
                    }
                });
            }
        });
    }

    public Activity getCurrentActivity() {
        // Reads through manager(), so any instance returns the singleton's activity.
        return manager().currentActivity;
    }

    public static void showChatActivity() {
        // The tab and widget hides are posted to the main thread. The chat view is asked to show
        // right away, and nothing happens without a contact.
        JalverexCore.manager()._hideSideTab(null);
        JalverexCore.manager().hideContactWidget();
        if (JalverexCore.getContact() != null) {
            JalverexCore.getContact().showView(true);
        }
    }

    public String getAccountID() {
        return this.accountID;
    }

    public String getServiceID() {
        return this.serviceID;
    }

    public String getServer() {
        return this.server;
    }

    public static void hideSideTab() {
        // Static entry that hides the tab with no follow-up action.
        manager()._hideSideTab(null);
    }

    private void _hideSideTab(final Runnable done) {
        // Always runs on the main thread. done runs after the tab is removed, including when there
        // was no tab, so callers can chain a rebuild.
        JalverexUtils.dispatch_on_main_thread(new Runnable() {
            @Override
            public void run() {
                JalverexLog.VDLog("_hideSideTab " + sideButton);
                if (sideButton != null) {
                    sideButton.hide();
                    sideButton = null;
                }
                if (done != null) {
                    done.run();
                }
            }
        });

    }

    public void setBadgeValue(int count) {
        // The count is saved under "vvc_unread_msg_count" even when no tab exists, and only a live
        // tab shows it.
        JalverexConfigurationManager.manager().saveInt(count, "vvc_unread_msg_count");
        if (sideButton != null) {
            sideButton.showBadge(count);
        }
    }

    public void showLoadingBadge() {
        // Does nothing when no tab exists. The same holds for hideLoadingBadge below.
        if (sideButton != null) {
            sideButton.showLoadingBadge();
        }
    }

    public void hideLoadingBadge() {
        if (sideButton != null) {
            sideButton.hideLoadingBadge();
        }
    }

    /**
     * Media flags: 1 = connection, 2 = video, 4 = audio.
     */
    private int getPreferredMediaFromService() {
        // Bit 1 is always set. Bit 4 is added only if the auto-start setting contains "audio" in
        // any case and audio is enabled, and bit 2 likewise for "video". Example: setting
        // "Audio,Video" with audio true and video false gives 1 | 4 = 5; bit 2 is clear, so
        // showChatAction creates a plain chat.
        boolean audio = JalverexConfigurationManager.manager().getConfigurationBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaAudio, false);
        boolean video = JalverexConfigurationManager.manager().getConfigurationBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationMediaVideo, false);

        int basicMedia = 1;
        int autoMedia = 0;

        String autoStartMedia = JalverexConfigurationManager.manager().getString(JalverexConfigurationManager.JalverexSDK_ConfigurationAutoStartMedia);
        if (autoStartMedia!= null && autoStartMedia instanceof String) {
            // Lowercased with the English locale so that the match does not depend on the device
            // language.
            if (autoStartMedia.toLowerCase(Locale.ENGLISH).contains("audio")
                && audio) {
                autoMedia |= 4;
            }
            if (autoStartMedia.toLowerCase(Locale.ENGLISH).contains("video")
                && video) {
                autoMedia |= 2;
            }
        }

        return basicMedia | autoMedia;

    }

    private boolean start(String accountID, String serviceID, String server) {
        JalverexLog.VILog("Jalverex (Android SDK "+JalverexUtils._getJalverexSDKVersion()+" | flavor:full) is starting...");
        this.accountID = accountID;
        this.serviceID = serviceID;

        if (server != null) {
            if (!server.startsWith("https://")) {
                server = "https://" + server;
            }
            JalverexConfigurationManager.manager().saveLocalConfigurationString(JalverexConfigurationManager.JalverexSDK_ConfigurationApiBaseURL, server);
        }
        this.server = server;

        // register both Application and Activity callbacks
        registerActivityCallbacks();
        registerCallbacks();

        JalverexAPIManager.manager().asyncGetConfig();

        // Set last, so side tab runnables that run before this point see a stopped SDK and do
        // nothing.
        mIsStarted = true;

        JalverexLog.VILog("Jalverex (Android SDK "+JalverexUtils._getJalverexSDKVersion()+") has started!");

        return true;
    }

    private boolean canShowSideTab() {
        // The developer block and the started flag are checked first, so a blocked or stopped SDK
        // never shows the tab, whatever other state it has.
        if (devDoesNotWantButton || !mIsStarted) { /** user wants to control the button flow!! */
            return false;
        }

        // Without a remote configuration the tab stays hidden. The same check in showChatAction
        // ignores taps.
        if (!JalverexAPIManager.manager().hasRemoteConfiguration()) {
            return false;
        }

        boolean started = mIsStarted;
        boolean isShowingButton = (sideButton != null && sideButton.isShowing());
        boolean isShowingChat = contactCore() != null && contactCore().isShowingChat;
        boolean agentAvailable = onLatestUpdateAgentWasAvailable;
        boolean isShowingFloating = contactWidget!= null && contactWidget.isShowing();
        boolean hasContact = contactCore() != null;

        // Returns true only when nothing else is on screen (tab, chat or floating widget) and
        // either a contact exists or the last update reported an agent. Example: a contact exists
        // while the agent is offline, nothing is showing, so the tab is shown.
        boolean resp = started
                && !isShowingButton
                && !isShowingChat
                && !isShowingFloating
                && (hasContact || agentAvailable);

        String respString = Boolean.toString(resp);
        String startedString = Boolean.toString(started);
        String isShowingBtnString = Boolean.toString(isShowingButton);
        String isShowingCString = Boolean.toString(isShowingChat);
        String isShowingFloatingString = Boolean.toString(isShowingFloating);
        String hasContactString = Boolean.toString(hasContact);
        String agentAString = Boolean.toString(agentAvailable);

        // Debug trace of every input and the result, for reading side tab decisions in the log.
        String finalMsg = "canShowButton";
        finalMsg += "- started ";
        finalMsg += startedString;
        finalMsg += " isShowBtn ";
        finalMsg += isShowingBtnString;
        finalMsg += " isShowCht ";
        finalMsg += isShowingCString;
        finalMsg += " isShowFloating ";
        finalMsg += isShowingFloatingString;
        finalMsg += " hasContact ";
        finalMsg += hasContactString;
        finalMsg += " agentAvailable ";
        finalMsg += agentAString;
        finalMsg += " -> resp ";
        finalMsg += respString;

        JalverexLog.VDLog(finalMsg);

        return resp;
    }

    public void setMessageCallback(JalverexChatStorageManager.JalverexChatMessageCallback callback) {
        // Stored only. These three setters replace any earlier value; the creation callback is
        // static.
        messageCallback = callback;
    }

    public void setContactEventCallbacks(JalverexContact.JalverexContactEventCallbacks callback) {
        contactEventCallbacks = callback;
    }

    public void setContactCreationCallback(Jalverex.JalverexContactCreationCallback callback) {
        contactCreationCallback = callback;
    }

    private void registerCallbacks() {
        // Called on each agent availability update. It restores a pending contact, may open its
        // chat, and otherwise shows or hides the tab from availability.
        JalverexAPIManager.manager().setProactivityCallbacks(new JalverexAPIManager.JalverexProactivityCallbacks() {
            @Override
            public void notifyNewAgentAvailability(final boolean available, final int numberOfAgents, final JSONObject data) {
                // The remote open-chat setting. It must be true for a restored chat to open by
                // itself.
                boolean enabled = JalverexConfigurationManager.manager().getBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);
                onLatestUpdateAgentWasAvailable = available;

                //if we have a contact, try to restore the chat, even if the agent is not available
                boolean skipAvailability = false;

                // With a pending contact, the chat is restored whatever the availability. If
                // auto-opening is allowed and a contact exists, the view opens and the tab logic
                // is skipped; otherwise skipAvailability goes back to false and availability
                // decides the tab.
                if (JalverexAPIManager.manager().hasPendingContact()) {
                    JalverexCore.manager().restoreChatIfNeeded();
                    skipAvailability = true;
                    if (enabled && !devDoesNotWantChatAutoOpeningOnRestart && JalverexCore.getContact() != null) {
                        //check if developer wants to restore the chat automatically
                        // open chat
                        JalverexCore.getContact().showView(true);
                    } else {
                        skipAvailability = false;
                    }
                }

                /**
                 * Do not open chat activity, show button if needed
                 **/
                if (!skipAvailability) {
                    // Example: no pending contact and available is true, so the tab is shown;
                    // later available is false, so it is hidden.
                    if ( available ) {
                        JalverexCore.showSideTab();
                    } else {
                        JalverexCore.hideSideTab();
                    }
                }

                if (callbacks != null) {
                    // The host callback is always posted to the main thread with the same
                    // availability, agent count and data.
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            callbacks.onNewAgentData(available, numberOfAgents, data);
                        }
                    });
                }
            }
        } );

        // Registered only if location is enabled at start time, so disableLocationFeature has to
        // be called before start to skip it.
        if (_isLocationFeatureEnabled()) {
            JalverexLocationManager.manager().setLocationUpdateCallback(new JalverexLocationManager.JalverexLocationCallback() {
                @Override
                public void notifyNewLocation(JalverexGeoLocation geoLocation) {
                    JalverexLog.VDLog("JalverexSDK", "YEEE Received location " + geoLocation.getLocation());
                    // Locations are dropped while the SDK is stopped or no contact exists.
                    if (getContactCore() != null) {
                        getContactCore()._newGeoLocation(geoLocation);
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private void registerActivityCallbacks() {
        // app() must be non-null here. The public start stores it before calling the private
        // start.
        final Application app = app();

        // Nothing below is registered on versions before ICE_CREAM_SANDWICH, and there the host
        // app forwards lifecycle events through the public onActivity methods.
        if (JalverexUtils.getAndroidVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            activityCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity activity) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivityStopped: " + activity.toString());
                    // Each callback logs the event and forwards it to the same private handler
                    // used by the manual hooks.
                    JalverexCore._onActivityStop(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivityStarted: " + activity.toString());
                    JalverexCore._onActivityStart(activity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivitySaveInstanceState: " + activity.toString());
                    /** nothing special */
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivityResumed: " + activity.toString());
                    JalverexCore._onActivityResume(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivityPaused: " + activity.toString());
                    JalverexCore._onActivityPause(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivityDestroyed: " + activity.toString());
                    JalverexCore._onActivityDestroy(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    JalverexLog.VDLog("ActivityLifeCycle", "onActivityCreated: " + activity.toString());
                    JalverexCore._onActivityCreate(activity);
                }
            };
            app.registerActivityLifecycleCallbacks(activityCallbacks);

            // The fastest sensor rate is used so that a rotation shows up promptly. A change is
            // acted on only when the cutout insets or the landscape side actually differ.
            orientationEventListener = new OrientationEventListener(Jalverex.getContext(), SensorManager.SENSOR_DELAY_FASTEST) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // Negative values are OrientationEventListener.ORIENTATION_UNKNOWN, reported
                    // when the device lies flat.
                    if (orientation < 0) {
                        return;
                    }

                    // DisplayCutout exists from API 28, so earlier versions have no cutout insets
                    // to track.
                    if (!JalverexUtils.isApiLevelHigherOrEqual(28)) {
                        return; /** nothing to do, no notch */
                    }

                    DisplayCutout displayCutout = JalverexUtils.getNotch();
                    if (displayCutout == null) {
                        return;
                    }

                    Integer currentTopInset = displayCutout.getSafeInsetTop();
                    Integer currentLeftInset = displayCutout.getSafeInsetLeft();
                    Integer currentRightInset = displayCutout.getSafeInsetRight();
                    Integer currentBottomInset = displayCutout.getSafeInsetBottom();

                    // Compares the current safe insets with the last stored ones. Any difference
                    // marks the tab for a refresh.
                    boolean somethingChanged = !(currentTopInset == latestTopInset &&
                            currentLeftInset == latestLeftInset &&
                            currentRightInset == latestRightInset &&
                            currentBottomInset == latestBottomInset);
                    // Rotating between the two landscape sides may keep the same insets, so the
                    // side is tracked as well.
                    if (JalverexUtils.isLandscape()) {
                        boolean isRight = JalverexUtils.isLandscapeRight();
                        boolean isLeft = !isRight;

                        //landscape can have multiple orientations: refresh the button when it flips
                        if (latestOrientationLandscape != -1) { //first time we dont need it
                            if (isRight && latestOrientationLandscape == 2 /** previously landscape left */ ||
                                    isLeft && latestOrientationLandscape == 4 /** previously landscape right */) {
                                somethingChanged = true;
                            }
                        }

                        //update orientation
                        latestOrientationLandscape = -1;
                        if (isLeft) {
                            latestOrientationLandscape = 2;
                        }
                        if (isRight) {
                            latestOrientationLandscape = 4;
                        }
                    }

                    // The insets are stored on every reading, whether or not a refresh follows.
                    latestTopInset = displayCutout.getSafeInsetTop();
                    latestLeftInset = displayCutout.getSafeInsetLeft();
                    latestRightInset = displayCutout.getSafeInsetRight();
                    latestBottomInset = displayCutout.getSafeInsetBottom();

                    // The refresh goes through the hide-then-show path, so the new tab is placed
                    // using the current cutout.
                    if (somethingChanged) {
                        JalverexLog.VDLog("Requesting update for side tab, margin have changed");
                        refreshSideTab();
                    }

                }
            };
            orientationEventListener.enable();

            // Both methods are empty. The object exists so that stop() has something to
            // unregister.
            componentCallbacks = new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    /** not interested in orientation changes here */
                }

                @Override
                public void onLowMemory() {
                    // nothing interesting to do here
                }
            };
            app.registerComponentCallbacks(componentCallbacks);
        }
    }

    private static void _onActivityStop(Activity activity) {
        // Only logs. Stop events do not change any state.
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStop: " + activity.toString());
        // nothing interesting for this application
    }

    private static void _onActivityPause(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityPause: " + activity.toString());
        // do not track the paused activity as current
        if (JalverexCore.manager().currentActivity == activity) {
            JalverexCore.manager().currentActivity = null;
        }

        // Popups are dismissed on pause only when the SDK is started and has a contact.
        if (getContactCore() != null) {
            getContactCore().dismissPopups();
        }
    }

    private static void _onActivityDestroy(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityDestroy: " + activity.toString());
        // nothing interesting for this application
    }

    private static void _onActivityStart(Activity activity) {
        // Only logs. Tracking and UI updates happen on resume.
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityStart: " + activity.toString());
    }

    private static void _onActivityResume(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityResume: " + activity.toString());

        // track the last resumed activity as current - and display the side button
        JalverexCore.manager().currentActivity = activity;

        // An active WebRTC session gets the floating widget instead of the tab. Otherwise the tab
        // is requested 200 ms after the resume.
        if (JalverexWebRTCManager.manager().isActive()) {
            JalverexCore.manager().showContactWidget();
        } else {
            // show the side tab after a short delay
            JalverexUtils.dispatch_on_main_thread_delayed(new Runnable() {
                @Override
                public void run() {
                    JalverexCore.showSideTab();
                }
            }, 200);

        }
        // A popup held back while no activity was in front is shown now. contactCore() does not
        // check whether the SDK has started.
        JalverexContactCore contact = JalverexCore.manager().contactCore();
        if (contact!= null) {
            contact.showPendingPopup();
        }
    }

    private static void _onActivityCreate(Activity activity) {
        JalverexLog.VDLog("JalverexActivityLifeCycle", "onActivityCreate: " + activity.toString());
        // Also tracked on create, so an activity that is created but not yet resumed already
        // counts as current.
        JalverexCore.manager().currentActivity = activity;
    }

    private void showChatAction() {

        // Taps are ignored while a contact is being created or before the remote configuration
        // exists.
        if (JalverexAPIManager.manager().isCreatingContact()) {
            return; // just ignore this action
        }

        if (!JalverexAPIManager.manager().hasRemoteConfiguration()) {
            return; // do nothing, as no configuration is available
        }

        // The contact is read before restoreChatIfNeeded runs.
        JalverexContactCore contact = (JalverexContactCore) getContact();

        restoreChatIfNeeded();

        // With a contact, its chat view opens in place of the tab. Without one, a contact is
        // created using the service's media preference.
        if (contact != null) {
            hideSideTab();
            contact.showView(true);
        } else {
            sideButton.showLoadingBadge();
            // at this moment, it is possible that we need to have a video instead of a simple chat contact, if the service has video turned ON
            int capabilities = getPreferredMediaFromService();

            // Bit 2 means the service auto-starts video and video is enabled, which leads to a
            // video chat. Any other combination creates a plain chat.
            if ((capabilities & 2) == 2) {
                JalverexCore.createVideoChat(JalverexCore.getDataCollection());
            } else {
                JalverexCore.createChat(dataCollection);
            }
            // The tab stops reacting to taps while creation is in progress.
            sideButton.removeClickListener();
        }
    }

    private void restoreChatIfNeeded() {
        // Jalverex: restore contact
        if (JalverexCore.getContact() == null && JalverexAPIManager.manager().hasPendingContact()) {
            JalverexAPIManager.manager().restorePendingContact();
        }
    }

    public Application app() {
        // The Application stored by the public start. It is null before that.
        return JalverexConfigurationManager.manager().getSharedApplication();
    }

    public static void createContact(JalverexDataCollection ans, String type, JSONObject data, final Jalverex.JalverexContactCreationCallback callback) {
        // Both results are posted to the main thread. A null callback means they are dropped.
        JalverexAPIManager.manager().createNewContact(ans, type, data, new Jalverex.JalverexContactCreationCallback() {
            @Override
            public void onCreationSuccess(final JalverexContact contact) {
                if (callback != null) {
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCreationSuccess(contact);
                        }
                    });
                }
            }

            @Override
            public void onCreationFailure() {
                if (callback != null) {
                    JalverexUtils.dispatch_on_main_thread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCreationFailure();
                        }
                    });
                }
            }
        });
    }

    public static void createWeblead(JalverexDataCollection ans, String destination, Jalverex.JalverexContactCreationCallback callback) {
        // The destination is sent as the "uri" field of a "weblead" contact.
        JSONObject data = new JSONObject();
        JalverexUtils.putJSONString(data,"uri",destination);
        createContact(ans,"weblead", data, callback);
    }

    public static void createCallBackNow(JalverexDataCollection ans, String destination, Jalverex.JalverexContactCreationCallback callback) {
        // Same payload as createWeblead, sent as a "cbn" contact.
        JSONObject data = new JSONObject();
        JalverexUtils.putJSONString(data,"uri",destination);
        createContact(ans,"cbn", data, callback);
    }

    public static void storeSurvey(String contactId, JalverexDataCollection data, Jalverex.JalverexSurveyCallback callback) {
        // Forwarded to the API manager. The callback receives the outcome from there.
        JalverexAPIManager.manager().asyncStoreSurvey(contactId, data, callback);
    }

    public void notifyCustomEngagementButtonShown() {
        // Instance wrappers for hosts that draw their own engagement button. They feed the
        // rate-limited logger below.
        JalverexCore.notifyCustomEngagementButtonShown(true);
    }

    public void notifyCustomEngagementButtonHidden() {
        JalverexCore.notifyCustomEngagementButtonShown(false);
    }

    static void notifyCustomEngagementButtonShown(boolean showing) {
        // Marks that the host reports on a custom button. From then on,
        // _customSideTabHooksLogIsEnabled returns true.
        customSideTabHooksLogIsEnabled = true;
        final Date now = new Date();

        // The first call starts the clock at the current time.
        if (customSideTabLastLogDate == null) {
            customSideTabLastLogDate = now;
        }

        boolean shouldLogNow = true;

        // A repeated state is logged at most once every two minutes, while a change is stored and
        // logged at once. Example: shown at 0 s is logged "1", shown again at 30 s is skipped,
        // hidden at 40 s is logged "0". A very first call with showing false matches the default
        // state with zero elapsed time, so it is not logged.
        if (customSideTabWasShowing == showing) {
            //only log with an interval of 2 mins.

            long distance = now.getTime() - customSideTabLastLogDate.getTime();
            if (distance < 2*60*1000 /** 2 mins in millis */) {
                shouldLogNow = false;
            }
        } else {
            customSideTabWasShowing = showing; //keep the new state and log it right away
        }

        JalverexLog.VDLog("CustomSideTab logging --> "+showing);

        if (shouldLogNow) {
            // The clock restarts only when an event is actually sent.
            customSideTabLastLogDate = now;
            final String value = showing?"1":"0";
            JalverexAPIManager.manager().asyncLogEvent(value);
        }
    }

    public boolean _customSideTabHooksLogIsEnabled() {
        return customSideTabHooksLogIsEnabled;
    }

    public boolean _customSideTabWasShowing() {
        return customSideTabWasShowing;
    }

    public boolean _isUsingCustomSideTab() {
        // True when the built-in side tab has been blocked with setBlockSideButton.
        return devDoesNotWantButton;
    }

    public static String getVVCU() {
        // Returned as the configuration manager provides it.
        return JalverexConfigurationManager.manager().getVVCU();
    }

    public static String getVVCT() {
        // Returned as the configuration manager provides it.
        return JalverexConfigurationManager.manager().getVVCT();
    }

    public void requestPermission(String permission, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
        // Wraps one permission in an array and uses a random request code.
        String [] permissions = new String[1];
        permissions[0] = permission;
        requestPermissions(permissions, callback);
    }

    public void requestPermission(int requestCode, String permission, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
        // Wraps one permission in an array and keeps the caller's request code.
        String [] permissions = new String[1];
        permissions[0] = permission;
        requestPermissions(requestCode, permissions, callback);
    }


    public boolean hasPermission(String permission) {
        // Asks the permission checker directly. No callback is stored.
        return JalverexPermissionChecker.hasPermission(permission);
    }

    public void requestPermissions(String[] permissions, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
        // The request code is any random int, negative values included, and the callback is stored
        // under it.
        Random rand = new Random();
        int requestId = rand.nextInt();
        requestPermissions(requestId, permissions,callback);
    }

    public void requestPermissions(int requestCode, String[] permissions, JalverexPermissionChecker.JalverexPermissionCheckerResult callback) {
        if (permissionCallbacks == null) {
            permissionCallbacks = new SparseArray<>();
        }
        // The callback is stored before the check starts, so a result that comes back at once can
        // already find it.
        permissionCallbacks.put(requestCode, callback);
        JalverexPermissionChecker.check(requestCode, permissions);
    }

    public void _notifyPermissionResult(int requestCode, String[] permissions, boolean hasValidPermissionResults) {
        // Results are ignored when no request has ever been made or when the code has no stored
        // callback.
        if (permissionCallbacks == null) {
            return;
        }

        // The callback stays in the map after it is notified.
        JalverexPermissionChecker.JalverexPermissionCheckerResult callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            // The permissions array is not inspected here. Only the caller's
            // hasValidPermissionResults flag decides between success and failure.
            if (hasValidPermissionResults) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
