/*
 * Drawer header view that shows the current account's mailbox alias and primary address, and
 * switches between expanded and collapsed when the account chooser is tapped. The expanded flag
 * lives only in the checked state of the CheckedTextView, which also shows the up or down arrow,
 * so isExpanded, expandHeader and collapseHeader all read or write that one widget. Each state
 * change is reported to the optional DrawerMenuHeaderListener after the widget is updated. Account
 * text is set separately through updateAccount.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;

/**
 * Compound view that inflates its own layout into itself, so it works both from XML and from code;
 * all three constructors end in init.
 */
public class DrawerMenuHeader extends LinearLayout {

    private static final String TAG = DrawerMenuHeader.class.getSimpleName();

    //-------------------------------------------------------------------
    // Native View components
    //-------------------------------------------------------------------

    private ImageView imageLogo;
    /**
     * Shows the mailbox alias of the account last passed to updateAccount.
     */
    private TextView expandableUserListAlias;
    /**
     * Shows the primary address of the account last passed to updateAccount.
     */
    private TextView expandableUserListDisplayName;
    /**
     * Its checked state is the only record of expanded versus collapsed; there is no separate
     * boolean field.
     */
    private CheckedTextView checkedTextView;
    /**
     * Null until setDrawerMenuHeaderListener is called, so the collapse done inside init notifies
     * nobody.
     */
    private @Nullable DrawerMenuHeaderListener drawerMenuHeaderListener;
    /**
     * The whole tappable chooser area; each click on it flips the header state.
     */
    private View drawerMenuChooserAccount;

    public DrawerMenuHeader(@NonNull Context context) {
        super(context);
        init(context);
    }

    public DrawerMenuHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerMenuHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Initialize the component, specifically the layout is inflated and attached to this view.
     * In addition the click listener that toggles the header is set on the account chooser,
     * and the header starts collapsed.
     *
     * @param context
     */
    private void init(@NonNull Context context) {
        // Passing true for attachToRoot adds the inflated children under this LinearLayout, which
        // must happen before the findViewById calls below or they find nothing.
        LayoutInflater.from(context).inflate(R.layout.c_menu_header, this, true);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));


        imageLogo               = findViewById(R.id.legalMailLogo);
        expandableUserListAlias = findViewById(R.id.expandableUserListAlias);
        expandableUserListDisplayName = findViewById(R.id.expandableUserListDisplayName);
        checkedTextView = findViewById(R.id.drawerMenuAccountCheckedTextView);
        drawerMenuChooserAccount = findViewById(R.id.drawerMenuChooserAccount);

        drawerMenuChooserAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanded goes to collapsed and collapsed to expanded, and each path also
                // notifies the listener if one is set.
                if (isExpanded()) {
                    collapseHeader();
                } else {
                    expandHeader();
                }
            }
        });

        // Runs after the views are looked up because collapseHeader uses checkedTextView.
        collapseHeader();

    }

    @Nullable
    public DrawerMenuHeaderListener getDrawerMenuHeaderListener() {
        return drawerMenuHeaderListener;
    }

    /**
     * Passing null stops notifications; the current state is not re-sent to a newly set listener.
     */
    public void setDrawerMenuHeaderListener(@Nullable DrawerMenuHeaderListener drawerMenuHeaderListener) {
        this.drawerMenuHeaderListener = drawerMenuHeaderListener;
    }

    public boolean isExpanded() {
        return checkedTextView.isChecked();
    }

    public boolean isCollapsed() {
        return !isExpanded();
    }


    public void expandHeader() {
        // The arrow and checked flag are set on every call, and the listener is notified even if
        // the header was already expanded, since the previous state is not checked.
        checkedTextView.setCheckMarkDrawable(R.drawable.ic_arrow_dropup);
        checkedTextView.setChecked(true);

        if (drawerMenuHeaderListener != null) {
            drawerMenuHeaderListener.onDrawerMenuHeaderExpanded();
        }
    }


    public void collapseHeader() {
        // Mirrors expandHeader with the down arrow, again notifying without checking the previous
        // state.
        checkedTextView.setCheckMarkDrawable(R.drawable.ic_arrow_dropdown);
        checkedTextView.setChecked(false);

        if (drawerMenuHeaderListener != null) {
            drawerMenuHeaderListener.onDrawerMenuHeaderCollapsed();
        }
    }


    /**
     * Only the two text views are refreshed; the expanded or collapsed state is left as it was.
     */
    public void updateAccount(@NonNull Account account) {
        Log.d(TAG, "updateAccount(" + account + ")");
        expandableUserListAlias.setText(AccountUtils.getMailboxAliasFor(account));
        expandableUserListDisplayName.setText(AccountUtils.getPrimaryAddressFor(account));
    }



    //--------------------------------------------------------------------------
    // Interfaces
    //--------------------------------------------------------------------------

    public interface DrawerMenuHeaderListener {

        /**
         * Called after the header switches to collapsed, including repeated collapses.
         */
        void onDrawerMenuHeaderCollapsed();

        void onDrawerMenuHeaderExpanded();
    }

}
