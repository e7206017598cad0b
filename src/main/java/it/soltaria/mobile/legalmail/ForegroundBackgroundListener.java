/*
 * Records each move of the whole app to the background so that LegalMail can decide when the
 * biometric lock screen has to be shown again.
 */
package it.soltaria.mobile.legalmail;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import it.soltaria.mobile.legalmail.util.Log;

class ForegroundBackgroundListener implements LifecycleObserver {

    public static final String TAG = "ForegroundBackList";

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopSomething() {
        Log.d(TAG, "Application is entering in background mode");
        LegalMail.setEnteredInBackground();
    }
}
