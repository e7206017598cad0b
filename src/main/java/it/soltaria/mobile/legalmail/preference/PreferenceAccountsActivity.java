/*
 * Settings hub that lists the user's accounts and links out to the other settings screens. These
 * include per-account mailbox settings, creating a new mailbox, text size, fingerprint unlock and
 * how invoices are shown. onCreate wires every view once. onResume, which the lifecycle runs after
 * every onCreate, reloads the accounts into the adapter and keeps only those that have a mailbox
 * alias. The invoice mode is stored in SettingsManager as a key taken from
 * preference_invoice_show_mode_keys. Its label comes from preference_invoice_show_mode at the same
 * index, so both arrays must stay in the same order.
 */
package it.soltaria.mobile.legalmail.preference;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.biometricauth.BiometricUtils;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.ui.BaseActivity;
import it.soltaria.mobile.legalmail.ui.NewMailboxActivity;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class PreferenceAccountsActivity extends AppCompatActivity {

    private static final String TAG = "PreferenceAccountsA";

    private Toolbar toolbar;
    private ListView accountList;
    private CustomAccountListAdapter accountAdapter;
    private TextView buildVersion;
    private Switch fingerprintSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_preference_accounts);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.preference_accounts_title));
        setSupportActionBar(toolbar);
        toolbar.setNavigationContentDescription(R.string.close_and_go_back);
        // The navigation icon is handled by BaseActivity.navigateUpOrBack, the same way as the
        // action bar's home button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.navigateUpOrBack(PreferenceAccountsActivity.this, null);
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // The adapter gets a mutable ArrayList because updateData clears and refills that same
        // list; a bare Arrays.asList list is fixed-size, so clear() would throw
        // UnsupportedOperationException.
        accountAdapter = new CustomAccountListAdapter(
                new ArrayList<>(Arrays.asList(AccountUtils.getAccounts())),
                PreferenceAccountsActivity.this);

        accountList = findViewById(R.id.prefAccountUserList);
        accountList.setAdapter(accountAdapter);
        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Account is passed to the mailbox settings screen as the "account" extra.
                Account clickedAccount = accountAdapter.getItem(position);
                Intent preferenceMailboxIntent = new Intent(PreferenceAccountsActivity.this,
                        PreferenceMailboxActivity.class);
                preferenceMailboxIntent.putExtra("account", clickedAccount);
                startActivity(preferenceMailboxIntent);
            }
        });

        findViewById(R.id.prefAccountNewMailBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PreferenceAccountsActivity.this,
                        NewMailboxActivity.class);
                // The CREATE_ACCOUNT action and the current account's mailbox id tell
                // NewMailboxActivity to add a mailbox.
                intent.setAction("it.soltaria.mobile.legalmail.CREATE_ACCOUNT");
                intent.putExtra("mailboxId", AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount()));
                startActivity(intent);
            }
        });

        buildVersion = findViewById(R.id.buildVersion);
        buildVersion.setText("3.4.4 - 20210607");

        fingerprintSwitch = findViewById(R.id.fingerprint_switch);
        // The switch is set before its listener is attached, so this initial value does not write
        // back to the settings.
        fingerprintSwitch.setChecked(SettingsManager.isBiometricEnabled());
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                SettingsManager.setBiometricEnabled(checked);
                // Any toggle also marks that the user has already been asked about biometrics.
                SettingsManager.setBiometricAsked(true);
            }
        });
        // The switch's parent row is hidden, not only the switch, when the device has no usable
        // fingerprint hardware.
        if (!BiometricUtils.isFingerprintAvailable(this)) {
            ((View) fingerprintSwitch.getParent()).setVisibility(View.GONE);
        }

        // setting invoice show mode
        final String[] typeOfInvoiceMode =
                getResources().getStringArray(R.array.preference_invoice_show_mode_keys);
        setTextPreference();
        findViewById(R.id.prefAccountInvoiceType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays -1 if the stored mode matches no key, and then the dialog opens with no
                // item checked.
                int position = -1;
                int i = 0;
                for (String s : typeOfInvoiceMode) {
                    if (SettingsManager.getInvoiceShowMode().equals(s)) {
                        position = i;
                    }
                    i++;
                }
                new AlertDialog.Builder(PreferenceAccountsActivity.this)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.preference_invoice_show_mode), position,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Reads the checked row from the dialog's list. For
                                        // example, picking row 1 stores keys[1] and shows
                                        // labels[1].
                                        int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                        SettingsManager.setInvoiceShowMode(typeOfInvoiceMode[position]);
                                        ((TextView) findViewById(R.id.prefAccountInvoiceType)).setText(
                                                getString(R.string.pref_settings_invoice_type,
                                                        getResources().getStringArray(R.array.preference_invoice_show_mode)[position]));
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton("Annulla", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                }
        });

        LinearLayout Linear_TextSizeActivity = findViewById(R.id.Linear_TextSizeActivity);
        Linear_TextSizeActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PreferenceAccountsActivity.this, PreferenceTextSizeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Puts the label of the stored invoice mode on the row; if no key matches, the layout's own
     * text stays.
     */
    private void setTextPreference(){

        final String[] typeOfInvoiceMode =
                getResources().getStringArray(R.array.preference_invoice_show_mode_keys);

        int i = 0;
        for (String s : typeOfInvoiceMode) {
            if (SettingsManager.getInvoiceShowMode().equals(s)) {
                ((TextView) findViewById(R.id.prefAccountInvoiceType)).setText(
                        getString(R.string.pref_settings_invoice_type,
                                getResources().getStringArray(R.array.preference_invoice_show_mode)[i]));
            }
            i++;
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Runs on every return to this screen, so accounts added in NewMailboxActivity show up
        // without restarting it.
        accountAdapter.updateData(new ArrayList<>(Arrays.asList(AccountUtils.getAccounts())));
    }

    private static class CustomAccountListAdapter extends ArrayAdapter<Account> {

        @NonNull private final ArrayList<Account> dataSet;
        @NonNull private final Context context;

        public CustomAccountListAdapter(@NonNull ArrayList<Account> data, @NonNull Context context) {
            super(context, R.layout.c_drawer_menu_account_item, data);
            this.dataSet = data;
            this.context = context;
        }

        public void updateData(@NonNull ArrayList<Account> newData) {
            if (dataSet != null) {
                dataSet.clear();
                for (Account account : newData) {
                    // Accounts with an empty alias are dropped. For example, with three accounts
                    // where one has no alias, the list shows two.
                    if (!TextUtils.isEmpty(AccountUtils.getMailboxAliasFor(account)))
                        dataSet.add(account);
                }
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            Account account = getItem(position);
            ViewHolder viewHolder;

            // Views are inflated only when there is none to recycle; a recycled view keeps the
            // visible arrow and its holder from that first inflate.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.c_drawer_menu_account_item, parent, false);
                viewHolder.alias = convertView.findViewById(R.id.dmiAccountDisplayName);
                viewHolder.email = convertView.findViewById(R.id.dmiAccountMailBoxId);
                convertView.findViewById(R.id.dmiArrowRight).setVisibility(View.VISIBLE);

                convertView.setTag(viewHolder);
            }
            else viewHolder = (ViewHolder) convertView.getTag();

            // The alias is the first line and the account's primary address is the second.
            viewHolder.alias.setText(AccountUtils.getMailboxAliasFor(account));
            viewHolder.email.setText(AccountUtils.getPrimaryAddressFor(account));

            return convertView;
        }

        private static class ViewHolder  {
            TextView alias;
            TextView email;
        }
    }
}
