package it.soltaria.mobile.legalmail.util.rate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.util.Log;

/**
 * Class to manage Rate dialog
 */
public final class AppRate {

    private static final String TAG = "AppRate";

    private static final String PREF_RATE_LAUNCH_TIME_KEY = "PREF_RATE_LAUNCH_TIME_KEY";
    private static final String PREF_RATE_NOT_SHOW_AGAIN_KEY = "PREF_RATE_NOT_SHOW_AGAIN_KEY";
    private static final String PREF_RATE_REMIND_INTERVAL_KEY = "PREF_RATE_REMIND_INTERVAL_KEY";
    private static final String PREF_RATE_LAST_VERSION_DIALOG_FOR_REVIEW_KEY = "PREF_RATE_LAST_VERSION_DIALOG_FOR_REVIEW_KEY";
    private static final String PREF_RATE_TOTAL_COUNT_DIALOG_FOR_REVIEW_KEY = "PREF_RATE_TOTAL_COUNT_DIALOG_FOR_REVIEW_KEY";

    /**
     * 90 × 24 × 60 × 60 × 1000 = 7,776,000,000 ms. This is above the int range, hence the long
     * literal.
     */
    private static final long REMIND_INTERVAL = 7776000000L; // 90 days
    private static final int DAYS_FROM_FIRST_INSTALLATION = 10;
    private static final int NUM_OF_APP_LAUNCH = 10;

    @VisibleForTesting
    public String currentVersion;
    /**
     * Milliseconds since the epoch, as reported by PackageInfo.
     */
    private long firstInstallTime;

    /**
     * Private constructor. Inizialitazion
     */
    private AppRate() {
        // Reads LegalMail.context, so that must be set before the first getInstance call.
        PackageManager pm = LegalMail.context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(LegalMail.context.getPackageName(), 0);
            this.currentVersion = info.versionName;
            this.firstInstallTime = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "PackageManager error", e);
        }
    }

    /**
     * Singleton
     *
     * @return Instance of singleton
     */
    public static AppRate getInstance() {
        // The holder class builds INSTANCE on first access. Class initialization runs it only
        // once, even across threads.
        return AppRate.SingletonHelper.INSTANCE;
    }

    /**
     * Start counting
     */
    public void monitor() {
        updateCounter();
    }

    /**
     * Kept in a field so the completion listener launches the flow with the manager that made the
     * request.
     */
    ReviewManager manager;

    /**
     * Check if is time to show dialog and, if so, launch the review flow
     */
    public void showRate(@NonNull final Context context) {
        Log.d(TAG, "showRate - init");
        // context must be an Activity. The cast runs before any check, so a wrong type throws even
        // when no review would be shown.
        Activity activity = (Activity) context;

        if (isValidCondition(DAYS_FROM_FIRST_INSTALLATION, NUM_OF_APP_LAUNCH, System.currentTimeMillis())) {
            manager = ReviewManagerFactory.create(context);
            AppRate appRate = this;
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    // The remind time is stamped whatever the result, which restarts the 90-day
                    // wait.
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        appRate.setRemindInterval();
                        Log.d(TAG, "Review completed with result " + task2.isSuccessful());
                    });
                } else {
                    // There was some problem
                    Log.d(TAG, "ReviewInfo task is failed");
                }
            });
        } else {
            Log.d(TAG, "showRate - condition is not valid");
        }
        Log.d(TAG, "showRate - done");
    }

    /**
     * Get preference
     *
     * @return SharedPreference
     */
    private SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(LegalMail.context);
    }

    /**
     * Increment the LaunchCounter
     */
    private void incLaunchCounter() {
        SharedPreferences pref = getDefaultSharedPreferences();

        // A missing key reads as 0, so the first launch stores 1.
        int launchCount = pref.getInt(PREF_RATE_LAUNCH_TIME_KEY, 0);
        launchCount++;
        pref.edit().putInt(PREF_RATE_LAUNCH_TIME_KEY, launchCount).apply();
    }

    /**
     * Retrive the LaunchCounter
     *
     * @return Launch counter
     */
    private int getLaunchCounter() {
        SharedPreferences pref = getDefaultSharedPreferences();

        return pref.getInt(PREF_RATE_LAUNCH_TIME_KEY, 0);
    }

    /**
     * Set if don't show dialog again
     *
     * @param value If is true don't show again
     */
    private void setNoShowAgain(boolean value) {
        SharedPreferences pref = getDefaultSharedPreferences();

        pref.edit().putBoolean(PREF_RATE_NOT_SHOW_AGAIN_KEY, value).apply();
    }

    /**
     * Get if dialog rate have to showed
     *
     * @return If is true don't show again
     */
    private boolean getNoShowAgain() {
        SharedPreferences pref = getDefaultSharedPreferences();

        return pref.getBoolean(PREF_RATE_NOT_SHOW_AGAIN_KEY, false);
    }

    /**
     * Set remind interval. Save timestamp for now
     */
    private void setRemindInterval() {
        SharedPreferences pref = getDefaultSharedPreferences();

        pref.edit().putLong(PREF_RATE_REMIND_INTERVAL_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * Retrive interval to remind
     *
     * @return Timestamp of last remider set
     */
    private long getRemindInterval() {
        SharedPreferences pref = getDefaultSharedPreferences();

        // The default 0 means never stamped, so the 90-day check passes at once.
        return pref.getLong(PREF_RATE_REMIND_INTERVAL_KEY, 0);
    }

    /**
     * Save the current version
     */
    private void setRateLastVersionDialogForReview() {
        SharedPreferences pref = getDefaultSharedPreferences();

        pref.edit().putString(PREF_RATE_LAST_VERSION_DIALOG_FOR_REVIEW_KEY, currentVersion).apply();
    }

    /**
     * Getter of last version saved for show dialog
     *
     * @return Version name saved
     */
    private String getRateLastVersionDialogForReviewKey() {
        SharedPreferences pref = getDefaultSharedPreferences();

        // An empty string means no version has been stored yet.
        return pref.getString(PREF_RATE_LAST_VERSION_DIALOG_FOR_REVIEW_KEY, "");
    }

    /**
     * Increment the number of dialog showed
     */
    private void incRateTotalCountDialogShowed() {
        SharedPreferences pref = getDefaultSharedPreferences();

        int value = pref.getInt(PREF_RATE_TOTAL_COUNT_DIALOG_FOR_REVIEW_KEY, 0);
        value++;
        pref.edit().putInt(PREF_RATE_TOTAL_COUNT_DIALOG_FOR_REVIEW_KEY, value).apply();
    }

    /**
     * Getter of number of dialog showed
     */
    private int getRateTotalCountDialogShowed() {
        SharedPreferences pref = getDefaultSharedPreferences();

        return pref.getInt(PREF_RATE_TOTAL_COUNT_DIALOG_FOR_REVIEW_KEY, 0);
    }

    /**
     * Update the number of launch app
     */
    private void updateCounter() {
        boolean isDifferentVersion = isDifferentVersion();
        // True while no version has been stored.
        boolean lastVersionRated = getRateLastVersionDialogForReviewKey().isEmpty();

        // Launches are counted only while the stored version is missing or differs. After
        // resetSharedPreferences saves the current version, further launches of that version are
        // not counted.
        if (isDifferentVersion || lastVersionRated) {
            incLaunchCounter();
        }
    }

    /**
     * Check if have to show dialog
     *
     * @param numDayFromFirstLaunch Number of days to wait before show dialog
     * @param numLaunch             Number of launches to wait before show dialog
     * @param now                   Timestamp of now
     * @return True of false
     */
    @VisibleForTesting
    public boolean isValidCondition(final int numDayFromFirstLaunch, final int numLaunch, final long now) {
        boolean valid = false;
        // The no-show flag blocks only while the version is unchanged. A new version lifts it.
        if (!getNoShowAgain() || isDifferentVersion()) {
            // The flag is cleared here even when the conditions below then fail.
            setNoShowAgain(false);
            if (isAllConditionsSatisfy(numDayFromFirstLaunch, numLaunch, now)) {
                valid = true;
            }
        }
        return valid;
    }


    /**
     * Check all conditions
     *
     * @param numDayFromFirstLaunch Number of days to wait before show dialog
     * @param numLaunch             Number of launches to wait before show dialog
     * @param now                   Timestamp of now
     * @return True of false
     */
    @VisibleForTesting
    public boolean isAllConditionsSatisfy(final int numDayFromFirstLaunch, final int numLaunch, final long now) {
        // All five must hold: enough launches, enough days since install, 90 days since the remind
        // stamp, a version differing from the stored one, and fewer than 3 dialogs so far.
        boolean valid;
        int launchCount = getLaunchCounter();

        valid = launchCount >= numLaunch;
        // For 10 days: 10 × 86,400,000 = 864,000,000 ms. The product is computed in int.
        valid = valid && ((now - firstInstallTime) >= (numDayFromFirstLaunch * 24 * 60 * 60 * 1000));
        valid = valid && ((now - getRemindInterval()) >= REMIND_INTERVAL);
        valid = valid && isDifferentVersion();
        // The count is raised only by resetSharedPreferences, so it caps reviews at three across
        // versions.
        valid = valid && getRateTotalCountDialogShowed() < 3;
        return valid;
    }

    /**
     * Clear all preferences to defaults
     */
    @VisibleForTesting
    public void clearAllPreferences() {
        SharedPreferences pref = getDefaultSharedPreferences();

        pref.edit().putInt(PREF_RATE_LAUNCH_TIME_KEY, 0).apply();
        pref.edit().putBoolean(PREF_RATE_NOT_SHOW_AGAIN_KEY, false).apply();
        pref.edit().putLong(PREF_RATE_REMIND_INTERVAL_KEY, 0).apply();
        pref.edit().putString(PREF_RATE_LAST_VERSION_DIALOG_FOR_REVIEW_KEY, "").apply();
        pref.edit().putInt(PREF_RATE_TOTAL_COUNT_DIALOG_FOR_REVIEW_KEY, 0).apply();
    }

    @VisibleForTesting
    public void resetSharedPreferences() {
        SharedPreferences pref = getDefaultSharedPreferences();

        // After this, isDifferentVersion is false until the app version changes, which blocks the
        // review. The zeroed remind stamp leaves the time check open for then.
        setRateLastVersionDialogForReview(); //Save the current version
        incRateTotalCountDialogShowed();
        setNoShowAgain(true);
        pref.edit().putInt(PREF_RATE_LAUNCH_TIME_KEY, 0).apply();
        pref.edit().putLong(PREF_RATE_REMIND_INTERVAL_KEY, 0).apply();
    }

    /**
     * Getter different version
     *
     * @return True if current version is different than saved
     */
    private boolean isDifferentVersion() {
        return !currentVersion.equals(getRateLastVersionDialogForReviewKey());
    }

    private static class SingletonHelper {

        private static final AppRate INSTANCE = new AppRate();
    }
}
