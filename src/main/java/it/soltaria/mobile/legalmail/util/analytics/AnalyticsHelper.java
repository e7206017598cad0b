/*
 * Holds a single FirebaseAnalytics wrapper and forwards events to it. init must run before any
 * getInstance call: if getInstance comes first, it creates an instance with no FirebaseAnalytics,
 * init then leaves that instance in place, and sendEvent drops every event.
 */
package it.soltaria.mobile.legalmail.util.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    private final static String TAG = "AnalyticsHelper";

    private FirebaseAnalytics firebaseAnalytics;
    private static AnalyticsHelper analyticsHelper;

    private AnalyticsHelper(@NonNull Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private AnalyticsHelper() {
    }

    public static void init(@NonNull Context context) {
        if (analyticsHelper == null) {
            analyticsHelper = new AnalyticsHelper(context);
        }
    }

    public static AnalyticsHelper getInstance() {
        if (analyticsHelper == null) {
            analyticsHelper = new AnalyticsHelper();
        }
        return analyticsHelper;
    }

    public void sendEvent(@NonNull AnalyticsEvent analyticsEvent) {
        // Null only when the instance came from the no-argument constructor.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(analyticsEvent.getEvent(), analyticsEvent.getBundle());
        }
    }
}
