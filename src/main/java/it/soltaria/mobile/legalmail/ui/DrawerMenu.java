/*
 * Navigation drawer view that drives one ExpandableListView and swaps it between two adapters. The
 * folder adapter has four groups: PEC and receipt filter switches, system folders, custom folders
 * and settings entries. The account adapter has two groups: the mailbox accounts and the account
 * actions. Collapsing the header shows the folders and expanding it shows the accounts.
 * updateFolderList and updateAccountList rebuild each adapter's map from section title to
 * children, and they re-bind the list only when that kind of adapter is already attached. Child
 * taps become DrawerMenuListener calls: folders and accounts are recognised by type, and fixed
 * entries by group and child position.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Custom menu component for the drawer part of the application's main window.
 */
public class DrawerMenu extends RelativeLayout {

    private static final String TAG = "DrawerMenu";

    /**
     * Attributes.
     */

    @Nullable
    private DrawerMenuListener drawerMenuListener;

    private DrawerMenuHeader drawerMenuHeader;
    private ExpandableListView drawerListViewMain;

    /**
     * Section titles read from resources during field initialisation, after the View superclass
     * constructor has run. Their order fixes the group positions 0 to 3 that the click handler,
     * showFolderList and DrawerAdapterMain rely on. The same strings are used as keys in
     * drawerElementsMain, so two equal titles would map to one entry.
     */
    private final List<String> drawerSectionsMain = new ArrayList<>
            (Arrays.asList(getResources().getStringArray(R.array.drawer_sections_list)));
    private final List<String> drawerSectionsAccount = new ArrayList<>
            (Arrays.asList(getResources().getStringArray(R.array.drawer_sections_list_account)));

    /**
     * Children of folder group 0. The index decides the behaviour: DrawerAdapterMain binds child 0
     * to the PEC filter switch and child 1 to the receipt filter switch. This one list instance is
     * put into every map that updateFolderList builds.
     */
    private final ArrayList<Object> pecFilterList =
            new ArrayList<>(Arrays.asList(getResources().getString(R.string.action_show_pec), getResources().getString(R.string.action_hide_receipt)));

    /**
     * Maps each section title to its children. updateFolderList replaces the whole map each time
     * it runs. The selection runnable in showFolderList reads this field when it runs, not when it
     * is posted.
     */
    private HashMap<String, ArrayList<Object>> drawerElementsMain;
    private DrawerAdapterMain drawerAdapterMain;

    /**
     * Children of account group 1. The click handler treats child 0 as the add-mailbox action and
     * child 1 as the manage-mailboxes action.
     */
    private final ArrayList<Object> accountSettingsList =
            new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.drawer_sections_list_account)));

    /**
     * Both the account map and its adapter stay null until updateAccountList is first called.
     */
    private HashMap<String, ArrayList<Object>> drawerElementsAccount;
    private DrawerAdapterAccounts drawerAdapterAccount;
    /**
     * Keeps the parent from intercepting touches (and scrolling the drawer) while a Switch is being toggled.
     */
    private View.OnTouchListener switchOnTouchListener = new OnTouchListener() {
        // Interface method of the anonymous listener; getParent() has no receiver here, so it
        // refers to DrawerMenu's own parent, not the parent of the touched Switch.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewParent listView = getParent();
            // Stops the drawer's container from taking over the gesture, so a horizontal drag on a
            // Switch toggles it instead of moving the drawer.
            listView.requestDisallowInterceptTouchEvent(true);
            // Returning false leaves the event unconsumed, so the Switch still handles the touch
            // itself.
            return false;
        }
    };

    /**
     * Current folderId
     */
    private String currentFolderId;

    /*
     * Construction.
     */

    public DrawerMenu(@NonNull Context context) {
        // All three constructors finish with init, so the view gets the same setup whether it is
        // built in code or inflated from XML.
        super(context);
        init(context);
    }

    public DrawerMenu(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerMenu(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private synchronized void init(@NonNull final Context context) {

        Log.d(TAG, "init(" + context + ")");

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches c_drawer_menu under this layout, so the findViewById lookup below can find the
        // ExpandableListView.
        inflater.inflate(R.layout.c_drawer_menu, this, true);

        setBackgroundColor(ContextCompat.getColor(context, R.color.drawer_background));

        // Inflated without a parent because it is added below as a list header rather than as a
        // child of this layout.
        drawerMenuHeader = (DrawerMenuHeader) inflater.inflate(R.layout.c_drawer_header, null, false);
        drawerMenuHeader.setDrawerMenuHeaderListener(new DrawerMenuHeader.DrawerMenuHeaderListener() {
            @Override
            public void onDrawerMenuHeaderCollapsed() {
                showFolderList();
            }

            @Override
            public void onDrawerMenuHeaderExpanded() {
                showAccountList();
            }
        });

        // The list is inflated from c_drawer_menu, so this lookup only works after the inflate
        // above.
        drawerListViewMain = (ExpandableListView) findViewById(R.id.drawerListView_main);

        // Single choice mode makes each setItemChecked call highlight one row and clear the
        // previous one.
        drawerListViewMain.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        // Added as a non-selectable header. It takes flat position 0, and every group and child
        // index is shifted by one.
        drawerListViewMain.addHeaderView(drawerMenuHeader, null, false);

        // Consumes every group tap, so the user cannot collapse or expand a section. Only
        // showFolderList and showAccountList change expansion.
        drawerListViewMain.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        drawerListViewMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(@NonNull final ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // getFlatListPosition counts the header view, so this index fits setItemChecked
                // and getItemAtPosition. Example: the header is at 0, group 0 at 1, its two
                // switches at 2 and 3, group 1 at 4, so system folder 0 lands at 5 when group 0 is
                // expanded.
                final int flatListIndex = parent.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                // The row is marked as checked before any dispatch, so even rows that end up
                // returning false are highlighted.
                parent.setItemChecked(flatListIndex, true);

                // Resolves to the adapter's getChild for that row, so the result is a Folder, an
                // Account or a String, depending on the group and on the attached adapter.
                final Object item = parent.getItemAtPosition(flatListIndex);

                // Checked by type before any position check. In the folder view, folders in groups
                // 1 and 2 are handled here, and in the account view, accounts in group 0 are
                // handled here.
                if (item instanceof Folder) {
                    if (drawerMenuListener != null) {
                        drawerMenuListener.onDrawerMenuFolderSelected((Folder) item);
                    }
                    return true;
                } else if (item instanceof Account) {
                    if (drawerMenuListener != null) {
                        drawerMenuListener.onDrawerMenuAccountSelected((Account) item);
                    }
                    return true;
                }

                // Only String rows get this far, and the attached adapter decides what each
                // position means.
                if (drawerListViewMain.getExpandableListAdapter() instanceof DrawerAdapterMain) {
                    switch (groupPosition) {
                        // Group 0 holds the filter switches, which act through their own
                        // listeners. Groups 1 and 2 hold folders, which were already handled by
                        // the type checks above.
                        case 0:
                            return false;
                        case 1:
                            return false;
                        case 2:
                            return false;
                        case 3:
                            // The positions match the icons bound in DrawerAdapterMain: 0 is
                            // settings, 1 is guide and feedback, 2 is live chat. Any further child
                            // is left unhandled.
                            switch (childPosition) {
                                case 0:
                                    if (DrawerMenu.this.drawerMenuListener != null) {
                                        DrawerMenu.this.drawerMenuListener.
                                                onDrawerMenuItemSelected(R.string.menu_item_settings);
                                    }
                                    return true;
                                case 1:
                                    if (DrawerMenu.this.drawerMenuListener != null) {
                                        DrawerMenu.this.drawerMenuListener.
                                                onDrawerMenuItemSelected(R.string.menu_item_guide_feedback);
                                    }
                                    return true;
                                case 2:
                                    if (DrawerMenu.this.drawerMenuListener != null) {
                                        DrawerMenu.this.drawerMenuListener.
                                                onDrawerMenuItemSelected(R.string.menu_item_live_chat);
                                    }
                                    return true;
                                default:
                                    return false;
                            }
                        default:
                            break;
                    }
                } else if (drawerListViewMain.getExpandableListAdapter() instanceof DrawerAdapterAccounts) {
                    // Group 0 holds accounts, which the type check has already dispatched.
                    switch (groupPosition) {
                        case 0:
                            return false;
                        case 1:
                            switch (childPosition) {
                                case 0:
                                    if (DrawerMenu.this.drawerMenuListener != null) {
                                        DrawerMenu.this.drawerMenuListener.
                                                onDrawerMenuItemSelected(R.string.menu_section_account_add_box_mail);
                                    }
                                    return true;
                                case 1:
                                    if (DrawerMenu.this.drawerMenuListener != null) {
                                        DrawerMenu.this.drawerMenuListener.
                                                onDrawerMenuItemSelected(R.string.menu_section_account_manage_box_mail);
                                    }
                                    return true;
                                default:
                                    return false;
                            }

                        default:

                            break;

                    }
                }

                // Rows not matched by any case, such as a folder-view group past 3, report the
                // click as not handled.
                return false;
            }
        });


        // Builds drawerAdapterMain from an empty list with INBOX as the current id and a null
        // account id. No adapter is attached yet, so updateFolderList does not re-bind. The
        // listener is still null here as well, so this adapter's weak reference holds nothing.
        updateFolderList(null, "INBOX", Collections.<Folder>emptyList());

        // Attaches the folder view explicitly, since the call above only re-binds when a
        // DrawerAdapterMain is already attached.
        showFolderList();
    }

    /**
     * synchronized getter and setter.
     *
     * @return the event listeners
     */

    public synchronized DrawerMenuListener getDrawerMenuListener() {
        return drawerMenuListener;
    }

    /**
     * DrawerAdapterMain copies the listener into a weak reference when it is built. A listener set
     * here reaches the switch and divider callbacks only after the next updateFolderList.
     */
    public synchronized void setDrawerMenuListener(final DrawerMenuListener drawerMenuListener) {
        this.drawerMenuListener = drawerMenuListener;
    }

    /**
     * Views.
     */

    public synchronized void showFolderList() {
        // Swaps in the current folder adapter. Its group count and children come from the map
        // built by the last updateFolderList.
        drawerListViewMain.setAdapter(drawerAdapterMain);
        drawerListViewMain.invalidate();
        drawerListViewMain.deferNotifyDataSetChanged();

        // Each of the four groups is expanded unless a listener is set and rejects that group.
        // With no listener, all four are expanded.
        if (drawerMenuListener != null && !drawerMenuListener.shouldShowDrawerMenuGroup(0)) {
            drawerListViewMain.collapseGroup(0);
        } else {
            drawerListViewMain.expandGroup(0);
        }
        if (drawerMenuListener != null && !drawerMenuListener.shouldShowDrawerMenuGroup(1)) {
            drawerListViewMain.collapseGroup(1);
        } else {
            drawerListViewMain.expandGroup(1);
        }
        if (drawerMenuListener != null && !drawerMenuListener.shouldShowDrawerMenuGroup(2)) {
            drawerListViewMain.collapseGroup(2);
        } else {
            drawerListViewMain.expandGroup(2);
        }
        if (drawerMenuListener != null && !drawerMenuListener.shouldShowDrawerMenuGroup(3)) {
            drawerListViewMain.collapseGroup(3);
        } else {
            drawerListViewMain.expandGroup(3);
        }

        // Posting to the main looper moves the highlight to a later main-thread pass, after the
        // adapter swap and expansion above.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Searches the system folders (group 1) first and the custom folders (group 2)
                // second. The first folder whose id equals currentFolderId is checked, and if none
                // matches, no row is checked.
                final List<Object> systemFolders = drawerElementsMain.get(drawerSectionsMain.get(1));
                boolean found = false;
                for (int i = 0; i < systemFolders.size(); i++) {
                    if (((Folder) systemFolders.get(i)).getFolderId().equals(currentFolderId)) {
                        // Uses packed position (1, i). For example, if the current folder is the
                        // third system folder, it is child 2 of group 1, and its flat index is
                        // found the same way as in the click handler.
                        int flatListIndex = drawerListViewMain.getFlatListPosition(
                                ExpandableListView.getPackedPositionForChild(1, i));
                        drawerListViewMain.setItemChecked(flatListIndex, true);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    final List<Object> customFolders = drawerElementsMain.get(drawerSectionsMain.get(2));
                    for (int i = 0; i < customFolders.size(); i++) {
                        if (((Folder) customFolders.get(i)).getFolderId().equals(currentFolderId)) {
                            int flatListIndex = drawerListViewMain.getFlatListPosition(
                                    ExpandableListView.getPackedPositionForChild(2, i));
                            drawerListViewMain.setItemChecked(flatListIndex, true);
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Keeps the folders in their given order and splits them into system and custom folders with
     * FolderUtils.isSystemRootFolder. It then builds a new adapter on each call and re-binds only
     * when the folder view is already showing.
     */
    public synchronized void updateFolderList(@Nullable String accountId, @NonNull String currentFolderId, @NonNull List<Folder> folderList) {

        Log.d(TAG, "updateFolderList(" + folderList.size() + ", " + currentFolderId);

        // Stored for the selection pass in showFolderList, which matches it against
        // Folder.getFolderId.
        this.currentFolderId = currentFolderId;

        final ArrayList<Object> customFolders = new ArrayList<>();
        final ArrayList<Object> systemFolders = new ArrayList<>();
        for (final Folder folder : folderList) {
            if (FolderUtils.isSystemRootFolder(folder)) {
                systemFolders.add(folder);
            } else {
                customFolders.add(folder);
            }
        }
        SupportManager supportManager = SupportManager.getInstance();
        ArrayList<Object> settingsList;
        // The account id decides which settings list is used for group 3. The click handler maps
        // group 3 by position, so the order of the first three entries in either array matters.
        if (supportManager.isEnableSupport(accountId)) {
            settingsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_list)));
        }else{
            settingsList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.settings_list_no_shop)));
        }

        // Keys are the section titles, in the order given by drawerSectionsMain. The adapter reads
        // this same map later, so each of the four titles needs an entry or getChildrenCount has
        // nothing to size.
        drawerElementsMain = new HashMap<>();
        drawerElementsMain.put(drawerSectionsMain.get(0), pecFilterList);
        drawerElementsMain.put(drawerSectionsMain.get(1), systemFolders);
        drawerElementsMain.put(drawerSectionsMain.get(2), customFolders);
        drawerElementsMain.put(drawerSectionsMain.get(3),
                settingsList);

        // The adapter captures whichever listener is set at this moment.
        drawerAdapterMain = new DrawerAdapterMain(drawerElementsMain, drawerSectionsMain, drawerMenuListener);
        // When the account view is showing, the new adapter is only stored, and the next header
        // collapse attaches it.
        if (drawerListViewMain.getExpandableListAdapter() instanceof DrawerAdapterMain) {
            showFolderList();
        }
    }

    /**
     * Both account groups are always expanded; unlike the folder view, no listener is asked first.
     */
    public synchronized void showAccountList() {
        drawerListViewMain.setAdapter(drawerAdapterAccount);
        drawerListViewMain.invalidate();
        drawerListViewMain.deferNotifyDataSetChanged();

        drawerListViewMain.expandGroup(0);
        drawerListViewMain.expandGroup(1);
    }

    /**
     * Copies the accounts into a list of Objects to fit the adapter's map type, and passes the
     * current account to the header.
     */
    public synchronized void updateAccountList(@NonNull final Account curAccount, @NonNull final Account[] accountList) {

        Log.d(TAG, "updateAccountList(" + curAccount + ", " + Arrays.toString(accountList));

        final ArrayList<Object> accountList_obj = new ArrayList<>();
        Collections.addAll(accountList_obj, accountList);

        drawerMenuHeader.updateAccount(curAccount);

        drawerElementsAccount = new HashMap<>();
        drawerElementsAccount.put(drawerSectionsAccount.get(0), accountList_obj);
        drawerElementsAccount.put(drawerSectionsAccount.get(1), accountSettingsList);

        // The new adapter is attached at once only while the account view is showing; otherwise it
        // waits for the next header expand.
        this.drawerAdapterAccount = new DrawerAdapterAccounts(drawerElementsAccount, drawerSectionsAccount);
        if (drawerListViewMain.getExpandableListAdapter() instanceof DrawerAdapterAccounts) {
            showAccountList();
        }
    }

    /**
     * Callbacks from the drawer. onDrawerMenuItemSelected receives string resource ids as action
     * codes: the settings, guide, live chat and account entries, menu_section_custom_folders from
     * the divider button, and action_show_pec or action_hide_receipt after a filter switch
     * toggles. shouldShowDrawerMenuGroup is asked about groups 0 to 3 each time showFolderList
     * runs.
     */
    public interface DrawerMenuListener {

        void onDrawerMenuFolderSelected(@NonNull Folder folder);

        void onDrawerMenuItemSelected(int itemResId);

        void onDrawerMenuAccountSelected(@NonNull Account account);

        boolean shouldShowDrawerMenuGroup(int drawerMenuGroup);

    }

    /**
     * Static adapter for the account view. headers gives the group order, and children are looked
     * up in items by header string.
     */
    private static class DrawerAdapterAccounts extends BaseExpandableListAdapter {

        @NonNull
        private final HashMap<String, ArrayList<Object>> items;

        @NonNull
        private final List<String> headers;

        public DrawerAdapterAccounts(@NonNull final HashMap<String, ArrayList<Object>> items,
                                     @NonNull final List<String> headers) {

            this.items = items;
            this.headers = headers;
        }

        @Override
        public int getGroupCount() {
            return headers.size();
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            // Each header must have an entry in items; updateAccountList puts one for both account
            // titles.
            return items.get(headers.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return headers.get(groupPosition);
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            return items.get(headers.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(final int groupPosition) {
            // Ids are plain positions and hasStableIds is false, so the list cannot keep row
            // identity across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Nullable
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, @Nullable View view,
                                 @NonNull final ViewGroup parent) {

            // Reuses the divider layout and hides both its text and its button, so each account
            // group header shows only as a bare divider.
            if (view == null) {
                final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.c_drawer_divider, parent, false);
            }

            final TextView textView = (TextView) view.findViewById(R.id.folderListDividerText);
            final ImageButton imageButton = (ImageButton) view.findViewById(R.id.folderListDividerAction);

            textView.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);

            return view;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition,
                                 final boolean isLastChild, @Nullable final View convertView,
                                 @NonNull final ViewGroup parent) {

            // A new row view is inflated on every call and convertView is ignored, except as the
            // return value of the default case.
            final Context context = parent.getContext();
            final LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (groupPosition) {
                case 0:
                    // Rows for group 0 show the mailbox alias and primary address from
                    // AccountUtils. The unread counter is kept invisible, so the row keeps its
                    // layout space.
                    final Account account = (Account) getChild(groupPosition, childPosition);
                    final View view = inflater.inflate(R.layout.c_drawer_menu_account_item, parent, false);
                    final TextView accountName = (TextView) view.findViewById(R.id.dmiAccountDisplayName);
                    accountName.setText(AccountUtils.getMailboxAliasFor(account));
                    final TextView accountMailBox = (TextView) view.findViewById(R.id.dmiAccountMailBoxId);
                    accountMailBox.setText(AccountUtils.getPrimaryAddressFor(account));
                    final TextView accountMailToRead = (TextView) view.findViewById(R.id.dmiAccountMailToRead);
                    accountMailToRead.setVisibility(View.INVISIBLE);
                    return view;
                case 1:
                    final String name = (String) getChild(groupPosition, childPosition);
                    final View item = inflater.inflate(R.layout.c_drawer_menu_item, parent, false);
                    final ImageView icon = (ImageView) item.findViewById(R.id.folderIcon);
                    final TextView textView = (TextView) item.findViewById(R.id.folderName);
                    textView.setText(name);
                    final TextView unseenView = (TextView) item.findViewById(R.id.folderUnseen);
                    unseenView.setVisibility(View.INVISIBLE);
                    // Child 1 is manage-mailboxes, matching the click handler, so it gets the
                    // settings icon; every other child gets the add icon.
                    if (childPosition == 1) {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_settings));
                    } else {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add));
                    }

                    return item;
                default:
                    break;
            }

            // Only reached for groups other than 0 and 1.
            return convertView;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Returning true keeps every child row enabled, so taps reach the OnChildClickListener
            // set in init.
            return true;
        }

    }

    /**
     * Inner, non-static class so its switch rows can share DrawerMenu's switchOnTouchListener. The
     * listener is held through a WeakReference and read again on each callback.
     */
    private class DrawerAdapterMain extends BaseExpandableListAdapter {

        @NonNull
        private final HashMap<String, ArrayList<Object>> items;

        @NonNull
        private final List<String> headers;

        @NonNull
        private final WeakReference<DrawerMenuListener> drawerMenuListenerWeakReference;

        // Strong references to the newest switch listeners: SharedPreferences holds them weakly.
        private SharedPreferences.OnSharedPreferenceChangeListener pecSwitchListener, receiptSwitchListener;

        public DrawerAdapterMain(@NonNull final HashMap<String, ArrayList<Object>> items,
                                 @NonNull final List<String> headers,
                                 @Nullable final DrawerMenuListener drawerMenuListener) {

            this.items = items;
            this.headers = headers;
            drawerMenuListenerWeakReference = new WeakReference<>(drawerMenuListener);
        }

        @Override
        public int getGroupCount() {
            return headers.size();
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            return items.get(headers.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return headers.get(groupPosition);
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            return items.get(headers.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Nullable
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, @Nullable View convertView,
                                 @NonNull final ViewGroup parent) {

            // Every group header uses the divider layout. The title is always set to the custom
            // folders label, and visibility below decides whether it shows.
            if (convertView == null) {

                final LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.c_drawer_divider, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(R.id.folderListDividerText);

            final int saveGroupName = R.string.menu_section_custom_folders;
            textView.setText(saveGroupName);

            final ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.folderListDividerAction);

            // Only the custom folders section shows its title and action button
            if (groupPosition == 2) {
                textView.setVisibility(View.VISIBLE);
                imageButton.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
                imageButton.setVisibility(View.GONE);
            }

            // The click listener is replaced on every bind. A tap sends
            // menu_section_custom_folders as the action code, and only group 2 shows the button.
            imageButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final DrawerMenuListener drawerMenuListener = drawerMenuListenerWeakReference.get();
                    if (drawerMenuListener != null)
                        drawerMenuListener.onDrawerMenuItemSelected(saveGroupName);
                }

            });

            return convertView;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, @NonNull final ViewGroup parent) {

            final Context context = parent.getContext();
            final LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Like the account adapter, this method inflates a fresh view on every call instead of
            // reusing convertView.
            switch (groupPosition) {
                case 0:
                    final String title = ((String) getChild(groupPosition, childPosition));

                    final View view = inflater.inflate(R.layout.c_drawer_menu_switch_item, parent, false);
                    final Switch tmpSwitch = (Switch) view.findViewById(R.id.itemSwitch);
                    tmpSwitch.setText(title);

                    final ImageView icon = (ImageView) view.findViewById(R.id.itemIcon);
                    switch (childPosition) {
                        case 0:
                            // The stored state is applied before the change listener is attached,
                            // so setting up the switch does not itself fire a filter change.
                            tmpSwitch.setChecked(SettingsManager.isFilterPecEnabled());
                            tmpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Stores the new PEC filter state and then reports
                                    // action_show_pec; if the weak reference has been cleared,
                                    // only the setting changes.
                                    SettingsManager.setFilterPecEnabled(isChecked);
                                    DrawerMenuListener drawerMenuListener = drawerMenuListenerWeakReference.get();
                                    if(drawerMenuListener != null){
                                        drawerMenuListener.onDrawerMenuItemSelected(R.string.action_show_pec);
                                    }
                                }
                            });
                            // Reacts when the PREF_FILTERS_RECEIPT key changes while the receipt
                            // filter reads as enabled. Unchecking the PEC switch fires its own
                            // change listener, which stores false and reports the change. Each
                            // bind registers another listener and overwrites the field.
                            SettingsManager.registerSettingsChangedListener(pecSwitchListener = (sharedPreferences, key) -> {
                                if ("PREF_FILTERS_RECEIPT".equalsIgnoreCase(key) && SettingsManager.isFilterReceiptEnabled()) {
                                    tmpSwitch.setChecked(false);
                                }
                            });
                            tmpSwitch.setOnTouchListener(switchOnTouchListener);
                            icon.setBackgroundResource(R.drawable.ic_check_circle);
                            break;
                        case 1:
                            // Same pattern as child 0, with the roles of the two filters swapped.
                            tmpSwitch.setChecked(SettingsManager.isFilterReceiptEnabled());
                            tmpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    SettingsManager.setFilterReceiptEnabled(isChecked);
                                    DrawerMenuListener drawerMenuListener = drawerMenuListenerWeakReference.get();
                                    if(drawerMenuListener != null){
                                        drawerMenuListener.onDrawerMenuItemSelected(R.string.action_hide_receipt);
                                    }
                                }
                            });
                            SettingsManager.registerSettingsChangedListener(receiptSwitchListener = (sharedPreferences, key) -> {
                                // Unchecks the receipt switch when PREF_FILTERS_PEC changes while
                                // the PEC filter reads as enabled. The receipt switch's listener
                                // then stores false and reports action_hide_receipt.
                                if ("PREF_FILTERS_PEC".equalsIgnoreCase(key) && SettingsManager.isFilterPecEnabled()) {
                                    tmpSwitch.setChecked(false);
                                }
                            });
                            tmpSwitch.setOnTouchListener(switchOnTouchListener);
                            icon.setBackgroundResource(R.drawable.ic_receipt);
                            break;
                    }

                    return view;
                case 1:
                    final Folder folder = (Folder) getChild(groupPosition, childPosition);

                    final View systemItem = inflater.inflate(R.layout.c_drawer_menu_item, parent, false);

                    final String systemName = folder.getDisplayName();
                    final TextView systemNameText = (TextView) systemItem.findViewById(R.id.folderName);
                    systemNameText.setText(systemName);

                    final TextView systemUnseenText = (TextView) systemItem.findViewById(R.id.folderUnseen);
                    // A null unseen count is treated like zero, and the counter is set to
                    // INVISIBLE rather than GONE so rows stay aligned.
                    if (folder.getUnseenCount() != null && folder.getUnseenCount() > 0) {
                        systemUnseenText.setText(String.valueOf(folder.getUnseenCount()));
                        systemUnseenText.setVisibility(View.VISIBLE);
                    } else {
                        systemUnseenText.setVisibility(View.INVISIBLE);
                    }

                    final ImageView systemIcon = (ImageView) systemItem.findViewById(R.id.folderIcon);
                    // Enum.valueOf needs getRole to be exactly the name of a SystemFolder
                    // constant, and it throws for null or unknown names. Known roles without a
                    // case below keep the layout's default icon.
                    final FolderUtils.SystemFolder systemFolder = FolderUtils.SystemFolder.valueOf(folder.getRole());
                    switch (systemFolder) {
                        case INBOX:
                            systemIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_inbox_on));
                            break;
                        case DRAFT:
                            systemIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_drafts));
                            break;
                        case SPAM:
                            systemIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_junk));
                            break;
                        case SENT:
                            systemIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sent));
                            break;
                        case TRASH:
                            systemIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_trash));
                            break;
                        case OUTBOX:
                            systemIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_outbox));
                            break;
                        default:
                            break;
                    }

                    return systemItem;
                case 2:
                    final Folder folder1 = (Folder) getChild(groupPosition, childPosition);

                    final View item = inflater.inflate(R.layout.c_drawer_menu_item, parent, false);

                    final TextView textView = (TextView) item.findViewById(R.id.folderName);
                    // Runs before getDisplayPath is read, and whatever it returns is discarded.
                    FolderUtils.userFriendlyRootName(folder1, true);
                    textView.setText(folder1.getDisplayPath());

                    final ImageView icon1 = (ImageView) item.findViewById(R.id.folderIcon);

                    final TextView unseenView = (TextView) item.findViewById(R.id.folderUnseen);
                    if (folder1.getUnseenCount() != null && folder1.getUnseenCount() > 0) {
                        unseenView.setText(String.valueOf(folder1.getUnseenCount()));
                        unseenView.setVisibility(View.VISIBLE);
                    } else {
                        unseenView.setVisibility(View.INVISIBLE);
                    }

                    icon1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder));

                    return item;
                case 3:
                    final String name = (String) getChild(groupPosition, childPosition);
                    final View item2 = inflater.inflate(R.layout.c_drawer_menu_item, parent, false);
                    final ImageView icon2 = (ImageView) item2.findViewById(R.id.folderIcon);
                    final TextView textView2 = (TextView) item2.findViewById(R.id.folderName);
                    textView2.setText(name);
                    final TextView unseenView2 = (TextView) item2.findViewById(R.id.folderUnseen);
                    unseenView2.setVisibility(View.INVISIBLE);
                    // The icons follow the click mapping in init: 0 settings, 1 help, 2 live chat.
                    // Any later child keeps the layout's default icon.
                    switch (childPosition) {
                        case 0:
                            icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_settings));
                            break;
                        case 1:
                            icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_help));
                            break;
                        case 2:
                            icon2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_live_help));
                            break;
                    }

                    return item2;
                default:
                    break;
            }

            // Only reached for a group position past 3.
            return convertView;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition, final int childPosition) {
            // Every child, switch rows included, stays enabled so the child click handler sees it
            // and checks the row.
            return true;
        }

    }
}
