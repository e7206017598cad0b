/*
 * Stores the mailbox accounts in Android's AccountManager, together with the app state tied to
 * them. The key constants name the user-data entries, and paired getters and setters read and
 * write them as strings. The current account is kept by name in the default shared preferences.
 * Two volatile fields hold the latest saved account and the details of the latest removal until
 * other calls clear them. removeAccount deletes the account and its Realm mailbox, then announces
 * the outcome through EventDispatcher. getAuthToken falls back to NetworkManager to log in again
 * when no token is cached.
 */
package it.soltaria.mobile.legalmail.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.Events;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.Log;

/**
 * The mailboxes are AccountManager accounts of type {@link LegalMail#ACCOUNT_TYPE}, named after
 * their mailbox id; the password is the account password, the mailbox data is kept as user data
 * and the session token as auth token of type {@link LegalMail#MWEB_XSRF_TOKEN_TYPE}.
 */
public final class AccountUtils {

    private static final String TAG = "AccountUtils";

    /**
     * Preference key holding the name, which is the mailbox id, of the current account.
     */
    private static final String PREF_CURRENT_ACCOUNT = "PREF_CURRENT_ACCOUNT";

    /**
     * User-data keys. AccountManager stores each value as a String, so the enabled flag is written
     * with String.valueOf and read back with parseBoolean.
     */
    private static final String KEY_X_USER_ID = "xUserId";
    private static final String KEY_MAILBOX_ENABLED = "mailboxEnabled";
    private static final String KEY_MAILBOX_ALIAS = "mailboxAlias";
    private static final String KEY_PRIMARY_ADDRESS = "primaryAddress";
    private static final String KEY_SPACE_USED = "spaceUsed";
    private static final String KEY_SPACE_LIMIT = "spaceLimit";
    private static final String KEY_PERCENTAGE_SPACE_USED = "percentageSpaceUsed";
    private static final String KEY_PUSH_REGISTRATION_ID = "pushRegistrationId";

    /** The account saved last, until it becomes the current one or is removed. */
    @Nullable private static volatile Account newAccount;
    /** Why the last account was removed, until the user has been told. */
    @Nullable private static volatile AccountInfo accountInfo;

    public enum DeleteAccountReason {
        WRONG_CREDENTIAL, PASSWORD_EXPIRED, ACCOUNT_LOCKED, MAILBOX_NO_PEC, USER_LOGOUT
    }

    private AccountUtils() {
    }

    @NonNull
    private static AccountManager accountManager() {
        return AccountManager.get(LegalMail.context);
    }

    @NonNull
    public static Account[] getAccounts() {
        // Returns only accounts of the app's type, as an empty array when there are none.
        return accountManager().getAccountsByType(LegalMail.ACCOUNT_TYPE);
    }

    @Nullable
    public static Account getAccount(@Nullable String mailboxId) {
        if (mailboxId == null) return null;
        for (Account account : getAccounts()) {
            // Names are compared exactly, with case counting, and the first match is returned.
            if (account.name.equals(mailboxId)) return account;
        }
        return null;
    }

    @Nullable
    public static Account getAccountByPrimaryAddress(@Nullable String primaryAddress) {
        if (TextUtils.isEmpty(primaryAddress)) return null;
        for (Account account : getAccounts()) {
            // Upper and lower case letters match each other. An account with no stored address
            // never matches, because equalsIgnoreCase(null) is false.
            if (primaryAddress.equalsIgnoreCase(getPrimaryAddressFor(account))) return account;
        }
        return null;
    }

    /**
     * Adds the account for the mailbox, or updates its password and status when it exists.
     */
    @NonNull
    public static Account saveAccount(@NonNull String mailboxId, @NonNull String password, @Nullable String xUserId, boolean mailboxEnabled) {
        final AccountManager am = accountManager();
        final Account account = new Account(mailboxId, LegalMail.ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account cannot be added, as when one with
        // this name and type exists. The stored password is then replaced instead.
        if (!am.addAccountExplicitly(account, password, null)) {
            am.setPassword(account, password);
        }
        // A null xUserId leaves this key reading as null.
        am.setUserData(account, KEY_X_USER_ID, xUserId);
        setMailboxEnabledStatus(account, mailboxEnabled);
        // Set whether the account was added or updated. It stays set until setCurrentAccount or
        // removeAccount clears it for this account.
        newAccount = account;
        return account;
    }

    @Nullable
    public static Account getNewAccount() {
        return newAccount;
    }

    @Nullable
    public static Account getCurrentAccount() {
        // Gives null when no name is stored, or when the stored name no longer matches any
        // account, as after it was removed.
        return getAccount(SettingsManager.getDefaultSharedPreferences().getString(PREF_CURRENT_ACCOUNT, null));
    }

    public static void setCurrentAccount(@NonNull Account account) {
        SettingsManager.getDefaultSharedPreferences().edit().putString(PREF_CURRENT_ACCOUNT, account.name).apply();
        // Once an account becomes current, getNewAccount stops reporting it.
        if (account.equals(newAccount)) newAccount = null;
    }

    @Nullable
    public static String getCurrentMailboxId() {
        return getMailboxIdFor(getCurrentAccount());
    }

    /**
     * The account name is the mailbox id, so this works for a removed account too.
     */
    @Nullable
    public static String getMailboxIdFor(@Nullable Account account) {
        return account == null ? null : account.name;
    }

    @Nullable
    public static String getPasswordFor(@NonNull Account account) {
        return accountManager().getPassword(account);
    }

    public static boolean getMailboxEnabledStatus(@NonNull Account account) {
        // A missing value reads as null, which parseBoolean turns into false, so an account
        // without the key counts as disabled.
        return Boolean.parseBoolean(accountManager().getUserData(account, KEY_MAILBOX_ENABLED));
    }

    public static void setMailboxEnabledStatus(@NonNull Account account, boolean enabled) {
        accountManager().setUserData(account, KEY_MAILBOX_ENABLED, String.valueOf(enabled));
    }

    @Nullable
    public static String getMailboxAliasFor(@NonNull Account account) {
        return accountManager().getUserData(account, KEY_MAILBOX_ALIAS);
    }

    public static void setMailboxAliasFor(@NonNull Account account, @Nullable String alias) {
        accountManager().setUserData(account, KEY_MAILBOX_ALIAS, alias);
    }

    @Nullable
    public static String getPrimaryAddressFor(@NonNull Account account) {
        return accountManager().getUserData(account, KEY_PRIMARY_ADDRESS);
    }

    public static void setPrimaryAddressFor(@NonNull Account account, @Nullable String primaryAddress) {
        accountManager().setUserData(account, KEY_PRIMARY_ADDRESS, primaryAddress);
    }

    @Nullable
    public static String getSpaceUsedFor(@NonNull Account account) {
        return accountManager().getUserData(account, KEY_SPACE_USED);
    }

    public static void setSpaceUsedFor(@NonNull Account account, @Nullable String spaceUsed) {
        accountManager().setUserData(account, KEY_SPACE_USED, spaceUsed);
    }

    @Nullable
    public static String getSpaceLimitFor(@NonNull Account account) {
        return accountManager().getUserData(account, KEY_SPACE_LIMIT);
    }

    public static void setSpaceLimitFor(@NonNull Account account, @Nullable String spaceLimit) {
        accountManager().setUserData(account, KEY_SPACE_LIMIT, spaceLimit);
    }

    @Nullable
    public static String getPercentageSpaceUsedFor(@NonNull Account account) {
        return accountManager().getUserData(account, KEY_PERCENTAGE_SPACE_USED);
    }

    public static void setPercentageSpaceUsedFor(@NonNull Account account, @Nullable String percentage) {
        accountManager().setUserData(account, KEY_PERCENTAGE_SPACE_USED, percentage);
    }

    @Nullable
    public static String getPushRegistrationIdForAccount(@NonNull Account account) {
        return accountManager().getUserData(account, KEY_PUSH_REGISTRATION_ID);
    }

    public static void setPushRegistrationIdForAccount(@NonNull Account account, @Nullable String registrationId) {
        accountManager().setUserData(account, KEY_PUSH_REGISTRATION_ID, registrationId);
    }

    public static void setAuthToken(@NonNull Account account, @Nullable String authToken) {
        // A null token clears the cached token of this type.
        accountManager().setAuthToken(account, LegalMail.MWEB_XSRF_TOKEN_TYPE, authToken);
    }

    /**
     * Returns the stored token; when there is none (e.g. just invalidated) logs in again with the
     * stored credentials, on the calling thread, and returns the new one (null if that fails).
     * The callers store it.
     */
    @Nullable
    @WorkerThread
    public static String getAuthToken(@NonNull Account account) {
        // peekAuthToken reads only the cache and does not call the authenticator.
        final String authToken = accountManager().peekAuthToken(account, LegalMail.MWEB_XSRF_TOKEN_TYPE);
        // An empty string counts as no token, just as null does.
        return TextUtils.isEmpty(authToken) ? NetworkManager.getInstance().refreshToken(account, TAG) : authToken;
    }

    /**
     * Removes the account and its local mailbox, then publishes {@link Events#DeleteAccountSuccess}
     * with the {@link AccountInfo} (also kept for {@link #getAccountInfo()}), or
     * {@link Events#DeleteAccountFailure}.
     */
    public static void removeAccount(@NonNull Account account, @NonNull DeleteAccountReason reason) {
        // Built before removal, because the primary address is user data that goes away with the
        // account.
        final AccountInfo info = new AccountInfo(reason, getPrimaryAddressFor(account));
        // On failure the local mailbox data is kept, accountInfo is left unchanged and only the
        // failure event is published.
        if (!accountManager().removeAccountExplicitly(account)) {
            Log.w(TAG, "Failed to remove " + account);
            EventDispatcher.getInstance().publish(new Event<>(Events.DeleteAccountFailure, info));
            return;
        }
        // Keeps getNewAccount from returning an account that no longer exists.
        if (account.equals(newAccount)) newAccount = null;
        // Each call opens its own Realm instance and closes it once the mailbox is deleted.
        try (Realm realm = Realm.getDefaultInstance()) {
            DataManager.getInstance().deleteMailbox(realm, account.name, true);
        }
        // Stored before publishing, so a subscriber that reacts to the event can already read it
        // through getAccountInfo.
        accountInfo = info;
        EventDispatcher.getInstance().publish(new Event<>(Events.DeleteAccountSuccess, info));
    }

    @Nullable
    public static AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public static void resetAccountInfo() {
        // Clears the stored details; the next successful removal sets them again.
        accountInfo = null;
    }

    /**
     * Turns on the periodic sync of the account's mailbox.
     */
    public static void scheduleSync(@NonNull Account account) {
        // Automatic sync has to be on for the periodic entry to run.
        ContentResolver.setSyncAutomatically(account, LegalMail.AUTHORITY, true);
        // The poll frequency is in seconds. Calling this again with the same empty extras replaces
        // the period rather than adding a second schedule.
        ContentResolver.addPeriodicSync(account, LegalMail.AUTHORITY, Bundle.EMPTY, LegalMail.SYNC_POLL_FREQUENCY);
    }
}
