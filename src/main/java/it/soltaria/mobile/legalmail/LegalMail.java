/*
 * Starts the app's singletons, analytics, push registration, network and lifecycle observers and
 * pending draft delivery when the process starts, then puts resumed activities behind a biometric
 * lock. The static fields isAuthenticate, enteredInBackground and isFilePickerShown are changed
 * through setAuthenticate, setEnteredInBackground and setFilePickerShown. onActivityResumed reads
 * them to decide whether to launch PasscodeLockActivity: the background time is recorded on stop,
 * and a return after more than ten seconds shows the lock again. The static context is set in
 * onCreate and must exist before helpers such as getMimeType, networkAvailable and isTablet are
 * called.
 */
package it.soltaria.mobile.legalmail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import it.soltaria.mobile.legalmail.action.ActionService;
import it.soltaria.mobile.legalmail.action.ConnectionStatusReceiver;
import it.soltaria.mobile.legalmail.biometricauth.BiometricUtils;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.ui.PasscodeLockActivity;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.PushNotificationUtils;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;
import it.soltaria.mobile.legalmail.util.rate.AppRate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("WeakerAccess")
public class LegalMail extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = LegalMail.class.getSimpleName();
    public static final int ACTION_EXECUTION_ATTEMPTS = 5;
    public static final int ACTION_EXPONENTIAL_BACKOFF_ATTEMPTS = 40;
    public static final int ACTION_EXECUTION_DELAY = 5000;
    public final static long SYNC_POLL_FREQUENCY = 5 * 60;
    public final static String ACCOUNT_TYPE = "legalmail.it";
    public final static String AUTHORITY = "it.soltaria.mobile.legalmail.provider";
    public static final String APP_NAME = "Legalmail";
    /**
     * Joins the name, " v", the version name, " - " and the version code, e.g. "Legalmail v1.2.3 -
     * 42".
     */
    public final static String APP_NAME_AND_VERSION = APP_NAME + " v" + BuildConfig.VERSION_NAME + " - " + BuildConfig.VERSION_CODE;
    public final static String APP_VERSION_AND_BUILD = BuildConfig.VERSION_NAME + " - " + BuildConfig.VERSION_CODE;
    public static final String MWEB_XSRF_TOKEN_TYPE = "MWEB_XSRF_TOKEN";
    public static final String MWEB_XSRF_TOKEN_LABEL = "MWEB_XSRF";
    /**
     * Puts quotes around both paths in moveFileSystem messages, so they read as 'from' to 'to'.
     */
    private static final String LOG_TO_SPACE = "' to '";
    /**
     * Application context, set at the start of onCreate; the static helpers below dereference it,
     * so calling them before onCreate throws a NullPointerException.
     */
    public static Context context;

    /**
     * Wall-clock millis at which an authenticated app went to the background, or -1 when reset. It
     * starts at 0, which isBiometricActivityRequired treats as a long-past background time, not as
     * -1.
     */
    private static long enteredInBackground;
    /**
     * Whether the user has passed the lock in this process; set through setAuthenticate and
     * cleared when PasscodeLockActivity resumes.
     */
    private static boolean isAuthenticate;
    /**
     * While true, leaving the app for a file picker does not start the background timer.
     */
    private static boolean isFilePickerShown;
    /**
     * Instance flag that limits the enrolment dialog to once per run, even after "next", which
     * leaves the stored asked flag false.
     */
    private boolean isBiometricAskedThisTime = false;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // Must come before every init step, since initActionService and the static helpers read
        // context.
        context = getApplicationContext();
        // Before anything that may call AnalyticsHelper.getInstance(), which would keep an
        // instance without Firebase.
        initAnalytics();
        // Managers are created next so the later steps, and retrySendOutgoingDrafts in
        // particular, find their singletons ready.
        initManager();
        initPushNotification();
        initObserver();
        initActionService();
        initWebViewDataSource();
        retrySendOutgoingDrafts();
        AppRate.getInstance().monitor();
    }

    protected void initManager() {
        Log.d(TAG, "initManager");
        // Only getInstance is called, to create each singleton eagerly in this order; the returned
        // instances are not kept.
        EventDispatcher.getInstance();
        NetworkManager.getInstance();
        DataManager.getInstance();
        ActionManager.getInstance();
    }

    protected void initPushNotification() {
        Log.d(TAG, "initPushNotification");
        PushNotificationUtils.registerForRemoteNotification();
    }

    protected void initAnalytics() {
        Log.d(TAG, "initAnalytics");
        AnalyticsHelper.init(this);
    }

    protected void registerNetworkChangeReceiver() {
        Log.d(TAG, "registerNetworkChangeReceiver");
        // Registered on the application, so the receiver gets connectivity broadcasts for the life
        // of the process, not of one activity.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new ConnectionStatusReceiver(), intentFilter);
    }

    protected void initActionService() {
        Log.d(TAG, "initActionService");
        // Queues one unit of work for ActionService at startup, using the static context; the
        // intent carries no extras.
        Intent intent = new Intent(context, ActionService.class);
        ActionService.enqueueWork(context, intent);
    }

    protected void initObserver() {
        Log.d(TAG, "initObserver");
        // Gives this object every activity's callbacks, which drive the portrait lock and the
        // biometric gate.
        registerActivityLifecycleCallbacks(this);
        registerNetworkChangeReceiver();
        registerApplicationLifecycleObserver();

    }

    protected void initWebViewDataSource() {
        // getProcessName and setDataDirectorySuffix need API 28, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.d(TAG, "initWebViewDataSource");
            // Android allows only one process to use a WebView data directory, so any other
            // process of the app needs its own suffix before it creates a WebView.
            String processName = getProcessName();
            if (!BuildConfig.APPLICATION_ID.equals(processName)) {
                // Secondary processes get their own WebView data directory
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    private void registerApplicationLifecycleObserver() {
        // ProcessLifecycleOwner sends ON_STOP only after the last activity stops, not on each
        // switch between activities, so the listener sees the app as a whole leave the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ForegroundBackgroundListener());
    }

    protected void retrySendOutgoingDrafts() {
        // fetchOutgoingDraft on the next line is evaluated only after restoreStuckDrafts returns,
        // so its result reflects the restore.
        ActionManager.getInstance().restoreStuckDrafts(DataManager.getInstance().fetchRestoreDrafts());
        ActionManager.getInstance().sendDrafts(DataManager.getInstance().fetchOutgoingDraft());
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated: " + activity);
        // Phones lock to portrait unless the activity is a support activity or Play Core's dialog
        // wrapper; tablets keep free rotation.
        if (!isTablet() && !isSupportActivity(activity) && isFullscreenActivity(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.v(TAG, "onActivityStarted: " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.v(TAG, "onActivityResumed: " + activity);
        // An activity opened with a "type" or "showMailboxAlias" extra skips the gate and leaves
        // the lock state untouched.
        if (activity.getIntent().getExtras() != null && (activity.getIntent().getExtras().containsKey("type") || activity.getIntent().getExtras().containsKey("showMailboxAlias"))) {
            return;
        } else if (activity instanceof PasscodeLockActivity) {
            enteredInBackground = -1;
            isAuthenticate = false;
            return;
        }

        // Without a supported SDK, hardware, an enrolled fingerprint and the permission, nothing
        // below runs and no lock is shown.
        if (isBiometricSupported()) {
            // The enrolment offer comes first, until the user answers yes or no; the DataManager
            // flag marks the dialog as up.
            if (!SettingsManager.isBiometricAsked() && !isBiometricAskedThisTime) {
                DataManager.getInstance().setIsAskingForBiometric(true);
                askForBiometric(activity);
            } else if ((SettingsManager.isBiometricEnabled()) && isBiometricActivityRequired()) {
                askBiometricAccess(activity);
            } else if (isAuthenticate) {
                enteredInBackground = -1;
            }
        }
    }

    /**
     * Decides whether the lock must be shown again. For example, a stop recorded at t and a resume
     * at t+12,000 ms exceeds the 10,000 ms limit and returns true, while a resume at t+8,000
     * returns false.
     */
    private boolean isBiometricActivityRequired() {
        // not authenticated yet: always show the biometric activity
        if (!isAuthenticate) {
            return true;
        }
        // the app went to background after authenticating, enteredInBackground value will be different from -1
        if (enteredInBackground != -1) {
            // TIMEOUT for 10 second of background
            return System.currentTimeMillis() - enteredInBackground > 10000;
        }
        // otherwise it returns false (already authenticated and never left the app)
        return false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.v(TAG, "onActivityPaused: " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v(TAG, "onActivityStopped: " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.v(TAG, "onActivitySaveInstanceState: " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.v(TAG, "onActivityDestroyed: " + activity);
    }

    /**
     * Runs the system mv command in a child process and blocks until it exits. Any line on stderr,
     * or a nonzero exit code, counts as failure and is logged, then raised as an IOException;
     * InterruptedException comes from waitFor.
     */
    public static void moveFileSystem(@NonNull String repoPath, @NonNull String launchRepoPath) throws IOException, InterruptedException {
        Log.d(TAG, "Moving '" + repoPath + LOG_TO_SPACE + launchRepoPath + "'...");
        boolean hadErrors = false;
        Process process = new ProcessBuilder("mv", repoPath, launchRepoPath).start();
        // Stderr is read to the end before waitFor, so the child cannot stall on a full pipe while
        // this thread waits.
        try (BufferedReader error = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            for (String line; (line = error.readLine()) != null; ) {
                Log.v(TAG, " .." + line + "..");
                hadErrors = true;
            }
            // mv gets no input and its stdout is not used, so both streams are closed before the
            // wait.
            process.getOutputStream().close();
            process.getInputStream().close();
            if (process.waitFor() != 0) {
                hadErrors = true;
            }
            if (hadErrors) {
                Log.w(TAG, "...'" + repoPath + LOG_TO_SPACE + launchRepoPath + "' move failed!");

                throw new IOException("An error occurred while moving '" + repoPath + LOG_TO_SPACE + launchRepoPath + "'");
            } else {
                Log.d(TAG, "...'" + repoPath + LOG_TO_SPACE + launchRepoPath + "' correctly moved!");
            }
        } finally {
            // Runs even when reading or waiting throws, so the child process is destroyed in every
            // case.
            process.destroy();
        }
    }

    /**
     * Returns null when neither the content resolver nor the extension table knows the type.
     */
    @Nullable
    public static String getMimeType(File file) {
        String type = null;
        Uri uri = Uri.fromFile(file);
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // If scheme is a content
            type = context.getContentResolver().getType(uri);
        } else {
            // If scheme is a File
            // This will replace white spaces with %20 and also other special characters. This will avoid returning null values on file name with spaces and special characters.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

            // Get the MimeType
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());

            // .eml is not recognized by MimeTypeMap
            if (TextUtils.isEmpty(type)) {
                // For example "message.EML" gives the extension "EML", the table finds nothing,
                // and this case-insensitive check gives message/rfc822.
                if (fileExtension.equalsIgnoreCase("eml")) {
                    type = "message/rfc822";
                }
            }
        }
        return type;
    }

    /**
     * A network that is still connecting counts as available. Each call that finds no network
     * sends a system_status / network_reachable / disconnected analytics event.
     */
    public static boolean networkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean available = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!available) {
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("system_status", "network_reachable", "disconnected"));
        }
        return available;
    }

    public static void checkOnMainThread() {
    }

    public static boolean isTablet() {
        // Reads a boolean resource, so the answer follows the resource qualifiers that the device
        // matches.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isSupportActivity(Activity activity) {
        return SupportManager.isSupportActivity(activity);
    }

    public static boolean isFullscreenActivity(Activity activity) {
        // Every activity except Play Core's dialog wrapper counts as fullscreen, so the wrapper is
        // never forced to portrait.
        return !(activity instanceof PlayCoreDialogWrapperActivity);
    }

    private boolean isBiometricSupported() {
        // All four checks must pass; && stops at the first failure, so the hardware is queried
        // only on a supported SDK.
        return BiometricUtils.isSdkVersionSupported() && BiometricUtils.isHardwareSupported(this) && BiometricUtils.isFingerprintAvailable(this) && BiometricUtils.isPermissionGranted(this);
    }

    private void askForBiometric(@NonNull Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Yes stores asked and enabled. Next stores neither, so the question comes back on a later
        // run. No stores asked with biometrics off. Each button clears the DataManager asking flag
        // and publishes BiometricAsked.
        builder.setTitle(getString(R.string.ask_biometric_title))
                .setMessage(getString(R.string.ask_biometric_message))
                .setPositiveButton(getString(R.string.ask_biometric_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SettingsManager.setBiometricAsked(true);
                        SettingsManager.setBiometricEnabled(true);
                        DataManager.getInstance().setIsAskingForBiometric(false);
                        EventDispatcher.getInstance().publish(new Event<>("BiometricAsked", new Object()));
                    }
                })
                .setNeutralButton(getString(R.string.ask_biometric_next), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SettingsManager.setBiometricAsked(false);
                        SettingsManager.setBiometricEnabled(false);
                        DataManager.getInstance().setIsAskingForBiometric(false);
                        EventDispatcher.getInstance().publish(new Event<>("BiometricAsked", new Object()));
                    }
                })
                .setNegativeButton(getString(R.string.ask_biometric_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        SettingsManager.setBiometricAsked(true);
                        SettingsManager.setBiometricEnabled(false);
                        DataManager.getInstance().setIsAskingForBiometric(false);
                        EventDispatcher.getInstance().publish(new Event<>("BiometricAsked", new Object()));
                    }
                })
                .create()
                .show();
        // Set right after show, not on a button click, so a later resume in this run does not open
        // a second dialog while this one is still showing.
        isBiometricAskedThisTime = true;
    }

    private void askBiometricAccess(@NonNull Activity activity) {
        // Started from the current activity; the resume of PasscodeLockActivity then resets the
        // lock state.
        activity.startActivity(new Intent(activity, PasscodeLockActivity.class));
    }

    /**
     * reset clears the recorded background time, so the ten-second window starts over from the
     * next stop.
     */
    public static void setAuthenticate(boolean state, boolean reset) {
        isAuthenticate = state;
        if (reset) {
            enteredInBackground = -1;
        }
    }

    public static void setEnteredInBackground() {
        // Nothing is recorded before authentication or while a file picker is open, so coming back
        // from the picker does not bring up the lock.
        if (isAuthenticate && !isFilePickerShown) {
            enteredInBackground = System.currentTimeMillis();
        }
    }

    public static void setFilePickerShown(boolean state) {
        isFilePickerShown = state;
    }
}
