/*
 * Lets the user set an alias for a mailbox account, which arrives as a parcelable argument created
 * by newInstance. The current alias, if any, becomes the field's hint. On Finish, the trimmed text
 * is stored, or the current alias is kept when the field is empty, and the host activity is
 * closed.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;

public class NewMailboxAliasFragment extends Fragment {

    public final static String TAG = NewMailboxAliasFragment.class.getSimpleName();

    private static final String ARGUMENT_ACCOUNT = "account";

    private Account account;

    /**
     * Use this factory rather than the constructor, because onCreate reads the account only from
     * the arguments bundle.
     */
    @NonNull
    public static NewMailboxAliasFragment newInstance(@NonNull final Account account) {
        NewMailboxAliasFragment fragment = new NewMailboxAliasFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            account = getArguments().getParcelable(ARGUMENT_ACCOUNT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.f_mail_box_alias, container, false);
        Button finishButton = view.findViewById(R.id.nmaFinishButton);
        final EditText aliasEditText = view.findViewById(R.id.nmaAliasEditText);

        // A non-empty saved alias becomes the hint, so the user sees the value that an empty field
        // keeps.
        String accountAlias = AccountUtils.getMailboxAliasFor(account);
        if (accountAlias != null && !accountAlias.isEmpty())
            aliasEditText.setHint(accountAlias);
        else
            aliasEditText.setHint(R.string.newmailbox_alias_hint);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alias = aliasEditText.getText().toString().trim();
                // An empty field falls back to the stored alias, so pressing Finish without typing
                // leaves the alias unchanged.
                if (alias.isEmpty())
                    alias = AccountUtils.getMailboxAliasFor(account);
                AccountUtils.setMailboxAliasFor(account, alias);
                getActivity().finish();
            }
        });

        return view;
    }
}
