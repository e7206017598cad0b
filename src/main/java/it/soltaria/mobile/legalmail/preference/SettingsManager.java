package it.soltaria.mobile.legalmail.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.util.MailUtils;
import it.soltaria.mobile.legalmail.util.contact.Contact;
import it.soltaria.mobile.legalmail.util.contact.ContactUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Settings manager
 */
public final class SettingsManager {

    /**
     * Settings telling whether the signature is used or not.
     */
    public static final String PREF_SIGNATURE_USED_KEY = "PREF_SETTINGS_SIGN_USED";

    /**
     * Settings storing the signature string.
     */
    public static final String PREF_SIGNATURE_KEY = "PREF_SETTINGS_SIGN";

    /**
     * Setting telling whether the first-run welcome process is done.
     */
    public static final String PREF_WELCOME_DONE = "PREF_WELCOME_DONE";

    /**
     * Setting for mail ordering
     */
    public static final String PREF_ORDER_MAILS = "PREF_ORDER_MAILS";

    /**
     * Setting for mail filters (PEC)
     */
    public static final String PREF_FILTER_PEC = "PREF_FILTERS_PEC";

    /**
     * Setting for mail filters (RECEIPT)
     */
    public static final String PREF_FILTER_RECEIPT = "PREF_FILTERS_RECEIPT";

    /**
     * Setting for latest searches storage
     */
    public static final String PREF_LATEST_SEARCH = "PREF_LATEST_SEARCH";

    /**
     * Setting for the authentication status
     */
    public static final String PREF_AUTHENTICATION_STATUS = "PREF_AUTHENTICATION_STATUS";

    /**
     * Setting for the recent contact list
     */
    public static final String PREF_RECENT_CONTACT = "PREF_RECENT_CONTACT";

    /**
     * Settings for the JSON-stored contact list
     */
    public static final String PREF_CONTACT_LIST = "PREF_CONTACT_LIST";

    /**
     * Setting for icons set
     */
    public static final String PREF_ICON_SET = "PREF_ICON_SET";

    /**
     * Setting for SMS state
     */
    public static final String PREF_SMS_ACTIVE = "PREF_SMS_ACTIVE";

    /**
     * Setting for SMS notification denied
     */
    public static final String PREF_SMS_DENIED = "PREF_SMS_DENIED";

    /**
     * Setting for biometric prompt asked
     */
    public static final String PREF_BIO_ASKED = "PREF_BIO_ASKED";

    /**
     * Setting for biometric enabled
     */
    public static final String PREF_BIO_ENABLED = "PREF_BIO_ENABLED";

    /**
     * Setting for invoice show mode
     */
    public static final String PREF_INVOICE_MODE = "PREF_INVOICE_MODE";

    /**
     * Setting for order show mode
     */
    public static final String PREF_ORDER_MODE = "PREF_ORDER_MODE";

    /**
     * Setting for Registration ID
     */
    public static final String PREF_REG_ID = "registration_id";

    /**
     * The maximum amount of elements allowed in the recent search list
     */
    public static final int MAX_RECENTS = 10;

    /**
     * Once the contact list is updated, this value will be set to true.
     */
    private static boolean contactListUpdated;

    /**
     * If the contact list update fails, this value will be set to true.
     */
    private static boolean contactListUpdatedFailure;

    /**
     * Returns the default shared preferences for LegalMail.
     *
     * @return The default shared preferences for LegalMail.
     */
    public static SharedPreferences getDefaultSharedPreferences() {
        // Every default-preferences accessor goes through LegalMail.context, so it must be
        // available before any call.
        return PreferenceManager.getDefaultSharedPreferences(LegalMail.context);
    }

    /**
     * Each mailbox gets its own private preferences file named by its address. The same key
     * therefore holds separate values per account.
     */
    public static SharedPreferences getMailboxPreferences(@NonNull String mailboxAddress) {
        return LegalMail.context.getSharedPreferences(mailboxAddress, Context.MODE_PRIVATE);
    }

    public static boolean isFirstRunProcessComplete() {
        return getDefaultSharedPreferences().getBoolean(PREF_WELCOME_DONE, false);
    }

    public static void markFirstRunProcessesDone(boolean status) {
        getDefaultSharedPreferences().edit().putBoolean(PREF_WELCOME_DONE, status).apply();
    }

    public static void setOrderMails(@NonNull MailUtils.SortBy sortingMode) {
        SharedPreferences.Editor editor = SettingsManager.getDefaultSharedPreferences().edit();
        editor.putString(PREF_ORDER_MAILS, sortingMode.name());
        // commit writes synchronously on the calling thread, unlike the apply calls used elsewhere
        // in this class.
        editor.commit();
    }

    public static MailUtils.SortBy getMailOrder() {
        // valueOf throws IllegalArgumentException if the stored text is not a SortBy constant
        // name. Renaming a constant breaks values already saved with name().
        return MailUtils.SortBy.valueOf(getDefaultSharedPreferences().getString(PREF_ORDER_MAILS, MailUtils.SortBy.Date.name()));
    }

    public static boolean isOrderedByDate() {
        return MailUtils.SortBy.valueOf(getDefaultSharedPreferences().getString(PREF_ORDER_MAILS, MailUtils.SortBy.Date.name())).equals(MailUtils.SortBy.Date);
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference or
     * the callback may silently stop.
     */
    public static void registerSettingsChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getDefaultSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterSettingsChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getDefaultSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void setFilterPecEnabled(boolean pecEnabled) {
        SharedPreferences.Editor editor = SettingsManager.getDefaultSharedPreferences().edit();
        if (pecEnabled) {
            editor.putString(PREF_FILTER_PEC, MailUtils.FilterBy.OnlyPec.name());
        } else {
            // Putting null removes the key, and isFilterPecEnabled treats an absent key as
            // disabled.
            editor.putString(PREF_FILTER_PEC, null);
        }

        editor.commit();
    }

    public static boolean isFilterPecEnabled() {
        return getDefaultSharedPreferences().getString(PREF_FILTER_PEC, null) != null;
    }

    public static void setFilterReceiptEnabled(boolean receiptEnabled) {
        SharedPreferences.Editor editor = SettingsManager.getDefaultSharedPreferences().edit();
        if (receiptEnabled) {
            editor.putString(PREF_FILTER_RECEIPT, MailUtils.FilterBy.NoReceipts.name());
        } else {
            editor.putString(PREF_FILTER_RECEIPT, null);
        }

        editor.commit();
    }

    public static boolean isFilterReceiptEnabled() {
        return getDefaultSharedPreferences().getString(PREF_FILTER_RECEIPT, null) != null;
    }

    /**
     * Returns an empty array, never null, when no filter is on. NoReceipts always comes before
     * OnlyPec.
     */
    @NonNull
    public static MailUtils.FilterBy[] getActivatedFilters() {
        ArrayList<MailUtils.FilterBy> filters = new ArrayList<>();

        if (isFilterReceiptEnabled()) {
            filters.add(MailUtils.FilterBy.NoReceipts);
        }

        if (isFilterPecEnabled()) {
            filters.add(MailUtils.FilterBy.OnlyPec);
        }

        return filters.toArray(new MailUtils.FilterBy[0]);
    }


    /**
     * The custom linked list class used for the recent searches.
     *
     * We want to override the addFirst method, so that it checks for duplicates and also to prevent the search list to
     * go past a certain number.
     */
    public static class CustomLinkedList<T> extends LinkedList<T> {

        private CustomLinkedList() {}

        @Override
        public void addFirst(T e) {
            // An existing entry is moved to the front without growing the list. A new entry at
            // MAX_RECENTS first evicts the oldest, so addFirst keeps the size at 10 or less. Other
            // add methods are not capped.
            if (contains(e)) {
                super.remove(e);
            } else if ((size() >= MAX_RECENTS) && !contains(e)) {
                super.removeLast();
            }

            super.addFirst(e);
        }
    }

    public static void saveRecentSearch(@NonNull String mailboxAddress, @NonNull String searchString) {

        SharedPreferences mailboxSharedPreferences = getMailboxPreferences(mailboxAddress);
        SharedPreferences.Editor editor = mailboxSharedPreferences.edit();

        Gson gson = new Gson();

        // This is null when nothing has been stored yet, because Gson returns null for empty
        // input.
        CustomLinkedList<String> stringsList = getRecentSearches(mailboxAddress);

        if (stringsList != null) {
            stringsList.addFirst(searchString);
        } else {
            stringsList = new CustomLinkedList<>();
            stringsList.add(searchString);
        }

        // The whole list is re-serialized as JSON and stored under a single key in the mailbox
        // file.
        editor.putString(PREF_LATEST_SEARCH, gson.toJson(stringsList));
        editor.commit();
    }

    public static CustomLinkedList<String> getRecentSearches(@NonNull String mailboxAddress) {

        SharedPreferences mailboxSharedPreferences = getMailboxPreferences(mailboxAddress);

        // The empty-string default makes Gson return null, so callers must handle a null list.
        String strings = mailboxSharedPreferences.getString(PREF_LATEST_SEARCH, "");
        Type listType = new TypeToken<CustomLinkedList<String>>() {
        }.getType();
        return new Gson().fromJson(strings, listType);
    }

    //
    // Signature services
    //

    /**
     * Gets the signature for the user identified by the specified address.
     *
     * @param accountAddress The user address
     * @return The assigned signature, or an empty string if none.
     */
    @NonNull
    public static String getSignatureForUser(@NonNull String accountAddress) {
        SharedPreferences prefs = getMailboxPreferences(accountAddress);
        return prefs.getString(PREF_SIGNATURE_KEY, "");
    }

    /**
     * Returns whether the signature for the specified user is enabled or not.
     *
     * @param accountAddress The user address
     * @return TRUE if enabled, FALSE otherwise.
     */
    public static boolean isSignatureUsedForUser(@NonNull String accountAddress) {
        SharedPreferences prefs = getMailboxPreferences(accountAddress);
        return prefs.getBoolean(PREF_SIGNATURE_USED_KEY, false);
    }

    /**
     * Returns whether the contact list has been updated or not.
     *
     * @return True, if updated, or false otherwise.
     */
    public static boolean isContactListUpdated() {
        return contactListUpdated;
    }

    /**
     * Sets the update failure flag to true.
     */
    public static void setContactListUpdatedFailure() {
        contactListUpdatedFailure = true;
    }

    /**
     * Returns whether the contact list update failed or not.
     *
     * @return The value of the flag (true if failed, false otherwise).
     */
    public static boolean isContactListUpdatedFailure() {
        return contactListUpdatedFailure;
    }

    /**
     * Sets the contact list to the specified one.
     *
     * @param contacts The contact list.
     */
    public static void setContactList(@NonNull ArrayList<Contact> contacts) {

        // These flags live only in memory, are not persisted, and start false in each new process.
        // Both are set before the list is written.
        contactListUpdated = true;
        contactListUpdatedFailure = false;

        SharedPreferences prefs = getDefaultSharedPreferences();
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(PREF_CONTACT_LIST, ContactUtils.toJson(contacts));
        edit.commit();
    }

    /**
     * Returns the array list of contacts, or null.
     *
     * @return The array list of contacts, or null
     */
    public static ArrayList<Contact> getContactList() {
        SharedPreferences prefs = getDefaultSharedPreferences();

        String json = prefs.getString(PREF_CONTACT_LIST, null);
        // Returns null, not an empty list, when no contact list was ever saved.
        if (json == null) {
            return null;
        }

        Type contactListType = new TypeToken<List<Contact>>() {
        }.getType();
        return ContactUtils.fromJson(json, contactListType);
    }

    /**
     * Sets the recent contacts for a certain mail account.
     *
     * @param account          The owner of the recent list
     * @param recentcontactlist The list of contacts to save
     */
    public static void setRecentContact(@NonNull String account, @NonNull ArrayList<Contact> recentcontactlist) {

        SharedPreferences mailPreferences = getMailboxPreferences(account);
        SharedPreferences.Editor editor = mailPreferences.edit();

        /* load old list */
        ArrayList<Contact> newRecentList = getRecentContacts(account);

        if(newRecentList != null) {

            // Each incoming contact is moved to the front in turn, so the input ends up reversed.
            // For example, old [A, B] plus input [C, A] gives [A, C, B]. Duplicates are found
            // through Contact equality. The list has no size limit.
            for(Contact contact : recentcontactlist) {
                if(newRecentList.contains(contact)) {
                    newRecentList.remove(contact);
                }

                newRecentList.add(0, contact);
            }
        }
        else {
            // When nothing is stored, the input is saved in its given order.
            newRecentList = new ArrayList<>();
            newRecentList.addAll(recentcontactlist);
        }

        editor.putString(PREF_RECENT_CONTACT, ContactUtils.toJson(newRecentList));
        editor.commit();
    }

    /**
     * Returns the ArrayList recent contact of saved ones.
     * */
    public static ArrayList<Contact> getRecentContacts(@NonNull String account) {

        SharedPreferences mailPreferences = getMailboxPreferences(account);
        String json = mailPreferences.getString(PREF_RECENT_CONTACT, null);

        if(json == null)
            return  null;

        Type listType = new TypeToken<List<Contact>>() {}.getType();
        return ContactUtils.fromJson(json, listType);
    }

    /**
     * Icon set and SMS services
     */
    public static void setIconSet(@NonNull String account, boolean useAlternativeSet) {

        SharedPreferences mailPreferences = getMailboxPreferences(account);
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putBoolean(PREF_ICON_SET, useAlternativeSet);
        editor.apply();
    }

    public static boolean isAlternativeIconSet(@NonNull String account) {

        SharedPreferences mailPreferences = getMailboxPreferences(account);
        return mailPreferences.getBoolean(PREF_ICON_SET, false);
    }

    public static boolean isSmsStateActive(@NonNull String mailAddress) {

        SharedPreferences mailPreferences = getMailboxPreferences(mailAddress);
        // The SMS state defaults to active, unlike the other per-mailbox flags, which default to
        // false.
        return mailPreferences.getBoolean(SettingsManager.PREF_SMS_ACTIVE, true);
    }

    public static void setSmsStateActive(@NonNull String mailAddress, boolean smsUse) {

        SharedPreferences mailPreferences = getMailboxPreferences(mailAddress);
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putBoolean(SettingsManager.PREF_SMS_ACTIVE, smsUse);
        editor.apply();
    }

    public static boolean isSmsNotificationDenied(@NonNull String mailAddress) {

        SharedPreferences mailPreferences = getMailboxPreferences(mailAddress);
        return mailPreferences.getBoolean(SettingsManager.PREF_SMS_DENIED, false);
    }

    public static void setSmsNotificationDenied(@NonNull String mailAddress, boolean denied) {

        SharedPreferences mailPreferences = getMailboxPreferences(mailAddress);
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putBoolean(SettingsManager.PREF_SMS_DENIED, denied);
        editor.apply();
    }

    /**
     * Biometrics services
     */
    public static boolean isBiometricAsked() {

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        return mailPreferences.getBoolean(SettingsManager.PREF_BIO_ASKED, false);
    }

    public static void setBiometricAsked(boolean asked) {

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putBoolean(SettingsManager.PREF_BIO_ASKED, asked);
        editor.apply();
    }

    public static boolean isBiometricEnabled() {

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        return mailPreferences.getBoolean(SettingsManager.PREF_BIO_ENABLED, false);
    }

    public static void setBiometricEnabled(boolean enabled) {

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putBoolean(SettingsManager.PREF_BIO_ENABLED, enabled);
        editor.apply();
    }

    /**
     * Show invoice mode services
     */
    public static String getInvoiceShowMode(){

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        // Returns "soltaria" when no mode was ever set.
        return mailPreferences.getString(PREF_INVOICE_MODE, "soltaria");
    }

    public static void setInvoiceShowMode(String value){

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putString(PREF_INVOICE_MODE, value);
        editor.apply();
    }

    /**
     * Show order mode services
     */
    public static String getOrderShowMode(){

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        // Returns "soltaria" when no mode was ever set.
        return mailPreferences.getString(PREF_ORDER_MODE, "soltaria");
    }

    public static void setOrderShowMode(String value){

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putString(PREF_ORDER_MODE, value);
        editor.apply();
    }

    /**
     * Registration ID services
     */
    public static String getPrefRegistrationId(){

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        // Returns an empty string, not null, when no registration id is stored.
        return mailPreferences.getString(PREF_REG_ID, "");
    }

    public static void setPrefRegistrationId(String registrationId){

        SharedPreferences mailPreferences = getDefaultSharedPreferences();
        SharedPreferences.Editor editor = mailPreferences.edit();

        editor.putString(PREF_REG_ID, registrationId);
        editor.apply();
    }

}
