/*
 * Wraps an Android Location; getLocation returns the same object that was passed in.
 */
package com.jalverex.sdk.model;

import android.location.Location;

public class JalverexGeoLocation {
    private final Location location;

    public JalverexGeoLocation(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
