package it.soltaria.mobile.legalmail;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: a device with Google Play services, which Robolectric lacks. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
