package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.preference.SettingsManager;

/** Opt in to the app lock, then the lock on return after more than 10 s in background. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends AppTest {

    @Test
    public void lockAfterBackgroundTimeoutAsksBiometricsOrDeviceCredential() throws Exception {
        // the host's part: a fingerprint sensor with an enrolled finger, the permission, a device lock
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app()).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT);
        shadowOf(app().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        signIn(MARIO, MARIO_PASSWORD);

        // first run: the opt-in dialog
        ActivityController<MailListActivity> list = openMailbox(MARIO);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(app().getString(R.string.ask_biometric_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SettingsManager.isBiometricAsked() && SettingsManager.isBiometricEnabled());

        // not yet unlocked: the next return opens the lock; a cancel keeps it, back asks again, success lets in
        ActivityController<PasscodeLockActivity> lock = background(list, 0);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        idle();
        assertFalse(lock.get().isFinishing());
        lock.get().onBackPressed();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(lock.get().isFinishing());
        unlock(list, lock);

        // a short time in background: no lock
        assertNull(background(list, 0));

        // more than 10 s (LegalMail times it on the wall clock, so the test waits): the lock; after a lockout the device credential lets in, a failed one does not
        lock = background(list, 10100);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout");
        idle();
        Intent credential = shadowOf(lock.get()).getNextStartedActivityForResult().intent;
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", credential.getAction());
        shadowOf(lock.get()).receiveResult(credential, Activity.RESULT_CANCELED, null);
        assertFalse(lock.get().isFinishing());
        shadowOf(lock.get()).receiveResult(credential, Activity.RESULT_OK, null);
        assertTrue(lock.get().isFinishing());
        unlock(list, lock);
    }

    /** Sends the app to background for the given wall-clock millis and brings it back; returns the lock screen it opened, if any. */
    private static ActivityController<PasscodeLockActivity> background(ActivityController<MailListActivity> list, long millis) throws InterruptedException {
        list.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(millis);
        shadowOf(list.get()).clearNextStartedActivities();
        list.restart().resume();
        idle();
        Intent next = shadowOf(list.get()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(PasscodeLockActivity.class.getName(), next.getComponent().getClassName());
        list.pause();
        ActivityController<PasscodeLockActivity> lock = Robolectric.buildActivity(PasscodeLockActivity.class, next).setup();
        idle();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        return lock;
    }

    private static void unlock(ActivityController<MailListActivity> list, ActivityController<PasscodeLockActivity> lock) {
        lock.pause();
        shadowOf(list.get()).clearNextStartedActivities();
        list.resume();
        lock.stop().destroy();
        idle();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }
}
