package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.soltaria.mobile.legalmail.R;

/**
 * Hosts {@link NewMailboxAliasFragment} for the account passed in the "account" extra; the
 * fragment finishes this activity once the alias is set.
 */
public class NewMailboxAliasActivity extends AppCompatActivity {

    private static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plain toolbar + contentFrame shell.
        setContentView(R.layout.a_newdraft);
        setSupportActionBar(findViewById(R.id.toolbar));

        final Account account = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        // Without an account there is nothing to name.
        if (account == null) {
            finish();
            return;
        }
        // A re-created activity keeps the restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentFrame, NewMailboxAliasFragment.newInstance(account), NewMailboxAliasFragment.TAG)
                    .commit();
        }
    }
}
