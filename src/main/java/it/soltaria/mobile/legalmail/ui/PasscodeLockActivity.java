/*
 * Locks the screen until the user authenticates. On every resume, and on back presses, the user is
 * asked for biometric authentication through the app's BiometricManager builder. A device with no
 * secure lock set up records a failed result at once. A biometric lockout error switches to the
 * system device-credential screen, whose OK result counts as success. A timeout or a cancellation
 * asks again. Each recorded result goes to LegalMail.setAuthenticate and then closes the activity.
 */
package it.soltaria.mobile.legalmail.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.biometricauth.BiometricCallback;
import it.soltaria.mobile.legalmail.biometricauth.BiometricManager;
import it.soltaria.mobile.legalmail.util.Log;

    public class PasscodeLockActivity extends AppCompatActivity {

    public static final String TAG = PasscodeLockActivity.class.getSimpleName();
    private static final int LOCK_REQUEST_CODE = 221;

    private KeyguardManager keyguardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_passcode_lock);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onBackPressed() {
        // Back does not leave the lock screen; it shows the biometric prompt again.
        askBiometricAccess();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    protected void onResume() {
        super.onResume();
        // Prompting in onResume covers both the first launch and a return from the
        // device-credential screen when that screen was not confirmed.
        askBiometricAccess();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void askBiometricAccess(){

        // Without a secure lock screen there is nothing to authenticate against, so the result is
        // recorded as false and the activity closes.
        if (!keyguardManager.isDeviceSecure()) {
            Log.d(TAG,"askBiometricAccess with device not Secure");
            saveAuthenticationResult(false);
        }
        else {
            Log.d(TAG,"askBiometricAccess run BiometricBuilder");
            //Displaying the BiometricBuilder
            new BiometricManager.BiometricBuilder(PasscodeLockActivity.this)
                .setTitle(getString(R.string.biometric_title))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setDescription(getString(R.string.biometric_description))
                .setNegativeButtonText(getString(R.string.biometric_negative_button_text))
                .build()
                .authenticate(new LMBiometricCallback());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (LOCK_REQUEST_CODE == requestCode) {
            // Any result other than OK records nothing; the prompt reappears when onResume runs.
            if(resultCode == Activity.RESULT_OK)
                saveAuthenticationResult(true);
        }
    }



    @RequiresApi(api = Build.VERSION_CODES.M)
    private class LMBiometricCallback implements BiometricCallback {

        @Override
        public void onSdkVersionNotSupported() {
            Log.d(TAG,"onSdkVersionNotSupported");
        }

        @Override
        public void onBiometricAuthenticationNotSupported() {
            Log.d(TAG,"onBiometricAuthenticationNotSupported");
        }

        @Override
        public void onBiometricAuthenticationNotAvailable() {
            Log.d(TAG,"onBiometricAuthenticationNotAvailable");
        }

        @Override
        public void onBiometricAuthenticationPermissionNotGranted() {
            Log.d(TAG,"onBiometricAuthenticationPermissionNotGranted");
        }

        @Override
        public void onBiometricAuthenticationInternalError(String error) {
            Log.d(TAG,"onBiometricAuthenticationInternalError: " + error);
        }

        @Override
        public void onAuthenticationFailed() {
            Log.d(TAG,"onAuthenticationFailed");
        }

        @Override
        public void onAuthenticationCancelled() {
            Log.d(TAG,"onAuthenticationCancelled");
            // Cancelling reopens the prompt, so it can't be dismissed without authenticating.
            askBiometricAccess();
        }

        @Override
        public void onAuthenticationSuccessful() {
            Log.d(TAG,"onAuthenticationSuccessful");
            saveAuthenticationResult(true);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            Log.d(TAG,"onAuthenticationHelp code: "+ helpCode + ", helpString: " + helpString);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            Log.d(TAG,"onAuthenticationError code: "+ errorCode + ", errString: "+ errString);

            // Both temporary and permanent lockout fall back to the device PIN, pattern or
            // password.
            if (
                    errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                            || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT
            ) {
                startStrongAuthentication();
            }
            // A timeout simply restarts biometric authentication.
            if (
                    errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT
            ) {
                askBiometricAccess();
            }
        }

        private void startStrongAuthentication() {
            // The result comes back to onActivityResult under LOCK_REQUEST_CODE.
            Intent startStrongAuthentication = keyguardManager.createConfirmDeviceCredentialIntent(getString(R.string.strongAuthentication_title), getString(R.string.strongAuthentication_subtitle));
            startActivityForResult(startStrongAuthentication, LOCK_REQUEST_CODE);
        }

    }


    private void saveAuthenticationResult(boolean success){
        // The first argument is always true; only the second carries the authentication outcome.
        LegalMail.setAuthenticate(true, success);
        finish();
    }

}
