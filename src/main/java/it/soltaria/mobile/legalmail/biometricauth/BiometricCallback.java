package it.soltaria.mobile.legalmail.biometricauth;

/**
 * Outcome of {@link BiometricManager#authenticate(BiometricCallback)}. Error and help codes are
 * the FingerprintManager ones (BiometricPrompt uses the same values).
 */
public interface BiometricCallback {

    void onSdkVersionNotSupported();

    void onBiometricAuthenticationNotSupported();

    void onBiometricAuthenticationNotAvailable();

    void onBiometricAuthenticationPermissionNotGranted();

    void onBiometricAuthenticationInternalError(String error);

    void onAuthenticationFailed();

    /** The user pressed the negative button. */
    void onAuthenticationCancelled();

    void onAuthenticationSuccessful();

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationError(int errorCode, CharSequence errString);
}
