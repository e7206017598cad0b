/*
 * Registers and unregisters push notifications for every account on the device, checks Google Play
 * services, and reads or stores the registration id. Each bulk method walks
 * AccountUtils.getAccounts() and delegates per account. The per-account methods map the account to
 * its mailbox id and hand it to the NetworkManager singleton's pushRegister or pushUnregister. The
 * registration id lives in SettingsManager, so getRegistrationId returns whatever
 * storeRegistrationId last saved there, which may be null.
 */
package it.soltaria.mobile.legalmail.util;

import android.accounts.Account;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;

public final class PushNotificationUtils {

    private static final String TAG = "PushNotificationUtils";

    public static final String REFERER = "https://android.app.example/lmob/";

    public static final String NOTIFICATION = "it.soltaria.mobile.legalmail.NOTIFICATION";
    public static final String BROADCAST_NOTIFICATION = "it.soltaria.mobile.legalmail.BROADCAST_NOTIFICATION";

    public enum CurrentAction {
        register, unregister
    }

    public static void registerForRemoteNotification() {
        Log.d(TAG, "registerForRemoteNotification()");
        // With no accounts the loop does nothing and no network call is made.
        for (Account account : AccountUtils.getAccounts())
            registerPushNotificationFor(account);
    }

    public static void registerPushNotificationFor(@NonNull Account account) {
        Log.d(TAG, "registerPushNotificationFor(" + account.name + ")");
        // The server call is keyed by mailbox id; the account name is used only in the log line.
        NetworkManager.getInstance().pushRegister(AccountUtils.getMailboxIdFor(account));
    }

    public static void unregisterForRemoteNotification() {
        Log.d(TAG, "unregisterForRemoteNotification()");
        for (Account account : AccountUtils.getAccounts())
            unregisterPushNotificationFor(account);
    }

    public static void unregisterPushNotificationFor(@NonNull Account account) {
        Log.d(TAG, "unregisterPushNotificationFor(" + account.name + ")");
        NetworkManager.getInstance().pushUnregister(AccountUtils.getMailboxIdFor(account));
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other code yields false, whether or not
     * the user could resolve it.
     */
    public static boolean googlePlayServicesAvailable(@NonNull Context context) {

        int gpsAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (gpsAvailability != ConnectionResult.SUCCESS) {
            // The resolvable and unresolvable cases differ only in the warning that is logged, not
            // in the result.
            if (GoogleApiAvailability.getInstance().isUserResolvableError(gpsAvailability))
                Log.w(TAG, "Google Play service is not available due to a user resolvable error (ConnectionResult=" + gpsAvailability + ")");
            else
                Log.w(TAG, "Google Play service is not available probably because device is not supported (ConnectionResult=" + gpsAvailability + ")");
            return false;
        }
        return true;
    }

    @Nullable
    public static String getRegistrationId() {
        return SettingsManager.getPrefRegistrationId();
    }

    public static void storeRegistrationId(String registrationId) {
        SettingsManager.setPrefRegistrationId(registrationId);
    }
}
