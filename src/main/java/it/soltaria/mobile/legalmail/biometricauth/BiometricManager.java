/*
 * Asks for a fingerprint. BiometricBuilder collects a context and four texts, and build creates a
 * manager whose fields never change. authenticate runs BiometricUtils checks in a fixed order and
 * reports the first one that fails through one BiometricCallback method. When all checks pass it
 * shows BiometricPrompt on API 28 and above, or an AlertDialog paired with a FingerprintManager
 * session below that. Each platform result is then passed on to the matching BiometricCallback
 * method.
 */
package it.soltaria.mobile.legalmail.biometricauth;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;

/**
 * Asks for the user's fingerprint: through BiometricPrompt on Android 9+, through
 * FingerprintManager and a plain dialog below. Build it with {@link BiometricBuilder}.
 */
@SuppressWarnings("deprecation")
public class BiometricManager {

    @NonNull private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeButtonText;

    private BiometricManager(@NonNull BiometricBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    /**
     * The checks run in order: SDK version, permission, hardware, enrolled fingerprint. Only the
     * first failure is reported, and it is reported at once, before any dialog is shown.
     */
    public void authenticate(@NonNull BiometricCallback callback) {
        if (!BiometricUtils.isSdkVersionSupported()) {
            callback.onSdkVersionNotSupported();
        } else if (!BiometricUtils.isPermissionGranted(context)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
        } else if (!BiometricUtils.isHardwareSupported(context)) {
            callback.onBiometricAuthenticationNotSupported();
        } else if (!BiometricUtils.isFingerprintAvailable(context)) {
            callback.onBiometricAuthenticationNotAvailable();
        } else {
            try {
                // Build.VERSION_CODES.P is API level 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    authenticateWithPrompt(callback);
                } else {
                    authenticateWithFingerprintManager(callback);
                }
            } catch (RuntimeException e) {
                callback.onBiometricAuthenticationInternalError(e.getLocalizedMessage());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.P)
    private void authenticateWithPrompt(@NonNull final BiometricCallback callback) {
        // BiometricPrompt.Builder.build throws when the title or negative button is missing, so a
        // builder without setTitle leads to onBiometricAuthenticationInternalError through the
        // catch in authenticate.
        new BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButton(negativeButtonText, context.getMainExecutor(), (dialog, which) -> callback.onAuthenticationCancelled())
                .build()
                .authenticate(new CancellationSignal(), context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSuccessful();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // An unrecognised finger does not end the prompt; the user can try again,
                        // and each failure is reported on its own.
                        callback.onAuthenticationFailed();
                    }
                });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void authenticateWithFingerprintManager(@NonNull final BiometricCallback callback) {
        // The signal is shared between the dialog's button and the error callback so that a cancel
        // from the button can be told apart from other errors.
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(subtitle + "\n\n" + description)
                .setCancelable(false)
                .setNegativeButton(negativeButtonText, (d, which) -> {
                    // The signal is cancelled before the callback runs. The later
                    // FINGERPRINT_ERROR_CANCELED then finds isCanceled true and is suppressed, so
                    // the user's cancel is reported only once.
                    cancellationSignal.cancel();
                    callback.onAuthenticationCancelled();
                })
                .show();
        // The call uses no crypto object, flags 0 and a null handler. The dialog is already
        // showing when the session starts.
        context.getSystemService(FingerprintManager.class).authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Any error ends the session, so the dialog is closed before deciding whether to
                // report the error.
                dialog.dismiss();
                // Cancelling through the negative button is already reported as cancelled.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED || !cancellationSignal.isCanceled()) {
                    callback.onAuthenticationError(errorCode, errString);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                callback.onAuthenticationHelp(helpCode, helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // The dialog is closed before the callback runs, so the host sees no leftover
                // dialog.
                dialog.dismiss();
                callback.onAuthenticationSuccessful();
            }

            @Override
            public void onAuthenticationFailed() {
                // The dialog stays open after a rejected finger while the session waits for
                // another try.
                callback.onAuthenticationFailed();
            }
        }, null);
    }

    /**
     * Setters store their values without checks and return the builder for chaining. build does no
     * validation, so any text not set stays null.
     */
    public static class BiometricBuilder {

        @NonNull private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public BiometricBuilder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public BiometricBuilder setSubtitle(@NonNull String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        @NonNull
        public BiometricBuilder setDescription(@NonNull String description) {
            this.description = description;
            return this;
        }

        @NonNull
        public BiometricBuilder setNegativeButtonText(@NonNull String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        @NonNull
        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
