/*
 * Exposes an account authenticator to the system through a bound service. onCreate builds the
 * authenticator once, and onBind hands its binder to AccountManager. Only adding an account does
 * real work: it answers with an intent for the new-mailbox screen, which carries the
 * AccountAuthenticatorResponse so that screen can report the result. Of the other operations, some
 * throw UnsupportedOperationException, some return null, and the feature check always answers
 * false.
 */
package it.soltaria.mobile.legalmail.sync.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import it.soltaria.mobile.legalmail.ui.NewMailboxActivity;

/**
 * Declares the app as the authenticator of {@link it.soltaria.mobile.legalmail.LegalMail#ACCOUNT_TYPE}
 * accounts, which AccountManager requires before {@link AccountUtils} can add them. Adding an
 * account from the system settings opens the login screen; tokens are handled by AccountUtils.
 */
public class AuthenticatorService extends Service {

    /**
     * Created in onCreate, which runs before onBind, so onBind never finds it null.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            // The response is passed on so the screen can send the outcome back to AccountManager
            // when the user finishes or cancels.
            final Intent intent = new Intent(context, NewMailboxActivity.class)
                    .setAction(NewMailboxActivity.ACTION_CREATE_ACCOUNT)
                    .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            // Returning KEY_INTENT instead of an account makes AccountManager start this screen.
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Any caller of this, getAuthToken or updateCredentials receives the exception; tokens
            // are read from the cache through AccountUtils instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            // A null result means the outcome will be sent later through the response.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            final Bundle result = new Bundle();
            // Always false, whatever features are asked for.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
