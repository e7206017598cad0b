/*
 * Wraps the platform LocationManager in a singleton that forwards network-provider position
 * updates to one registered callback. startLocationFetching subscribes this object as the
 * listener, and stopLocationFetching unsubscribes it. onLocationChanged converts each Location and
 * hands it on. The context comes from Jalverex.getContext() on every call, so without one both
 * start and stop do nothing.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.model.JalverexGeoLocation;

/**
 * Reports the device position to the callback while fetching is on. Without the location
 * permission nothing is reported.
 */
public class JalverexLocationManager implements LocationListener {

    public interface JalverexLocationCallback {
        void notifyNewLocation(JalverexGeoLocation geoLocation);
    }

    private static JalverexLocationManager sInstance;
    /**
     * Holds a single listener; setting a new one replaces the previous one.
     */
    private JalverexLocationCallback callback;

    public static synchronized JalverexLocationManager manager() {
        if (sInstance == null) {
            sInstance = new JalverexLocationManager();
        }
        return sInstance;
    }

    public void setLocationUpdateCallback(JalverexLocationCallback callback) {
        this.callback = callback;
    }

    /**
     * distance is the least move, in metres, between two reports.
     */
    public void startLocationFetching(double distance) {
        // Without a context or system service, fetching is skipped silently.
        LocationManager lm = systemManager();
        if (lm == null) return;
        try {
            // Reports come from the network provider no more often than every 60000 ms and only
            // after a move of at least the given distance. They are delivered on the main thread's
            // looper.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, (float) distance, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            JalverexLog.VWLog("location not available: " + e.getMessage());
        }
    }

    public void stopLocationFetching() {
        LocationManager lm = systemManager();
        // Removes this listener, stopping the updates registered in startLocationFetching.
        if (lm != null) lm.removeUpdates(this);
    }

    private LocationManager systemManager() {
        Context context = Jalverex.getContext();
        return (context != null) ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // With no callback set, the update is dropped, so register the callback before starting to
        // catch the first report.
        if (callback != null) callback.notifyNewLocation(new JalverexGeoLocation(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
