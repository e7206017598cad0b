package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

/**
 * Interface for expressing the capabilities of an object to express a failure which has
 * already been localized.
 */
public interface FailableResponseBody {
    /**
     * Returns a message already localized, ready to show to the user.
     */
    @NonNull
    String getLocalizedFailureMessage();
}
