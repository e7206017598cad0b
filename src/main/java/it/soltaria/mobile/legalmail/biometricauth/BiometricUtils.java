/*
 * Reports whether fingerprint login can be offered: a new enough Android release, a sensor, at
 * least one enrolled fingerprint and the needed permission. The two sensor checks share a lookup
 * that gives no manager below Android 6.0, so they return false on older devices without calling
 * the platform. A SecurityException from the manager also counts as false. Each check stands
 * alone, so callers combine them as they need.
 */
package it.soltaria.mobile.legalmail.biometricauth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

/**
 * Checks whether fingerprint authentication can be used on this device.
 */
@SuppressWarnings("deprecation")
public final class BiometricUtils {

    private BiometricUtils() {
    }

    /** Fingerprint authentication needs Android 6.0. */
    public static boolean isSdkVersionSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isHardwareSupported(@NonNull Context context) {
        final FingerprintManager fingerprintManager = fingerprintManager(context);
        try {
            // The null check covers releases below Android 6.0, where fingerprintManager returns
            // null.
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /** True when at least one fingerprint is enrolled. */
    public static boolean isFingerprintAvailable(@NonNull Context context) {
        final FingerprintManager fingerprintManager = fingerprintManager(context);
        try {
            return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isPermissionGranted(@NonNull Context context) {
        // Android 9 and later check USE_BIOMETRIC; earlier releases check USE_FINGERPRINT.
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Manifest.permission.USE_BIOMETRIC : Manifest.permission.USE_FINGERPRINT;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static FingerprintManager fingerprintManager(@NonNull Context context) {
        // The SDK guard is needed because both FingerprintManager and getSystemService(Class)
        // arrive with API 23.
        return isSdkVersionSupported() ? context.getSystemService(FingerprintManager.class) : null;
    }
}
