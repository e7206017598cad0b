/*
 * Describes one analytics event as a name and an optional parameters bundle.
 */
package it.soltaria.mobile.legalmail.util.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface AnalyticsEvent {

    @NonNull String getEvent();

    @Nullable Bundle getBundle();

}
