/*
 * Shows the mails of one mailbox folder from the local Realm database and keeps them in step with
 * the server through NetworkManager requests, whose results come back as tagged events.
 * onCreateView queries the managed mails and wraps them in an auto-updating MailListAdapter. It
 * also wires taps, long presses and an end-of-list scroll listener. requestDataRefresh sends page
 * requests, and processEvent clears the refreshing flag and spinner when the matching response
 * arrives, then asks for folder status and missing previews. Selection is kept in the adapter as a
 * set of primary keys; that set starts and ends an ActionMode whose menu hands detached mail
 * copies to the host listener, as the swipe actions on single rows do. The outbox folder is never
 * refreshed or paged.
 */
package it.soltaria.mobile.legalmail.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.google.android.material.snackbar.Snackbar;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.MailActionNetworkCall;
import it.soltaria.mobile.legalmail.network.MailListNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;
import it.soltaria.mobile.legalmail.util.rate.AppRate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Shows the paginated ordered list of Mails of a folder.
 * <p>
 * Pulling the list down triggers the update from server.
 * <p>
 * Each item can be swiped to reveal a "delete" action and a "seen/unseen" action.
 * <p>
 * After a successful list update, the Mail Preview is fetched for every Mail that has none, to
 * show the cropped content of the message.
 */
public class MailListFragment extends BaseFragment<MailListFragment.MailListFragmentListener>
        implements ActionMode.Callback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed to the base constructor and used as the log tag.
     */
    public static final String TAG = "MailListFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the selected primary keys, and from which
     * onCreateView reads them back to rebuild the adapter's selection.
     */
    private static final String EXTRA_SELECTED_ITEMS = "selectedItems";
    private RecyclerView              recyclerView;
    private MailListAdapter           listAdapter;
    private TextView                  emptyListTextView;
    private SwipeRefreshLayout        swipeRefreshContainer;
    /**
     * Read from the database in onCreateView and again after each matching list response. It may
     * be null, in which case onScrolled does no paging; otherwise its message count limits how far
     * paging goes.
     */
    protected Folder currentFolder;
    /**
     * Set by requestDataRefresh and cleared only when a list response for this mailbox and folder
     * arrives. onScrolled returns early while it is set, so reaching the end of the list sends one
     * page request rather than one per scroll event.
     */
    private boolean                   isDataRefreshing;
    @Nullable
    private Snackbar noNetworkSnackbar;
    @Nullable
    private ActionMode actionMode;

    /**
     * Logged and reported when copying a swiped mail out of Realm throws IllegalArgumentException;
     * in that case the mail itself is forwarded.
     */
    private String unmanagedMailError = "Mail should be a managed Realm object";

    public MailListFragment() {
        super(TAG);
    }

    @NonNull
    public static MailListFragment newInstance(@NonNull String mailboxId, @NonNull String folderId) {
        MailListFragment fragment = new MailListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mailboxId", mailboxId);
        bundle.putString("folderId", folderId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setup(@NonNull Bundle featureBundle, @NonNull Set<String> eventTagSet) {
        eventTagSet.addAll(Arrays.asList("MailListNetCallSuccess",
                "MailListNetCallFailure",
                "DeleteMailNetCallSuccess"));
    }

    @Override
    protected void processEvent(@NonNull Event event) {
        switch(event.tag) {
            case "MailListNetCallSuccess":
            case "MailListNetCallFailure":
                MailListNetworkCall.NetworkResponseEvent listResponseEvent;
                listResponseEvent = (MailListNetworkCall.NetworkResponseEvent) event;

                String mailboxId = listResponseEvent.networkRequest.mailboxId;
                String folderId = listResponseEvent.networkRequest.folderId;

                // Answers for another mailbox or folder are skipped entirely, and in that case
                // isDataRefreshing keeps its current value.
                if(mailboxId.equals(currentMailboxId)) {
                    if(folderId.equals(currentFolderId)) {
                        // Re-reads the folder so that the pagination check in onScrolled uses the
                        // message count as it is now stored.
                        this.currentFolder = DataManager.getInstance().fetchFolder(realm,
                                mailboxId, folderId);
                        isDataRefreshing = false;
                        swipeRefreshContainer.setRefreshing(false);
                        
                        if(listResponseEvent.isSuccessful()) {
                            if (listResponseEvent.networkResponse.result != null) {
                                //---------- FOLDER STATUS SYNCHRONIZATION --------------------
                                if(getFilterBy()!= NetworkManager.FilterBy.ALL ){
                                    List<Folder> folders = new LinkedList<>();

                                    folders.add(DataManager.getInstance().createFolder(currentMailboxId, currentFolderId));
                                    NetworkManager.getInstance().folderStatus(currentMailboxId,folders);
                                }

                                //---------- MAILS PREVIEW SYNCHRONIZATION --------------------
                                List<Mail> mailsToPreviewOnServer = new ArrayList<>();
                                for(Mail mail : listResponseEvent.networkResponse.result) {
                                    if(mail.getPreview() == null) {
                                        mailsToPreviewOnServer.add(mail);
                                    }
                                }
                                if(!mailsToPreviewOnServer.isEmpty()) {
                                    NetworkManager.getInstance().mailPreview(currentMailboxId, mailsToPreviewOnServer);
                                }
                            }
                        }
                    }
                }
                break;
            case "DeleteMailNetCallSuccess":
                MailActionNetworkCall.NetworkResponseEvent mailActionResponseEvent;
                mailActionResponseEvent = (MailActionNetworkCall.NetworkResponseEvent) event;

                List<Mail> mails = mailActionResponseEvent.networkResponse.result;
                break;
            // Every other tag goes to BaseFragment.
            default:
                super.processEvent(event);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.f_mail_list, container, false);
        emptyListTextView = (TextView) rootView.findViewById(R.id.noMailToRead);

        swipeRefreshContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.mailSwipeContainer);
        swipeRefreshContainer.setOnRefreshListener(this);
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_blue_light, android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light);
        // Outbox cannot be pulled to refresh, which matches requestDataRefresh ignoring that
        // folder.
        swipeRefreshContainer.setEnabled(!FolderUtils.isOutbox(currentMailboxId, currentFolderId));

        //----------- ADAPTER -----------

        DataManager dataManager = DataManager.getInstance();
        currentFolder = dataManager.fetchFolder(realm, currentMailboxId, currentFolderId);
        // Sent folders pass an empty filter array, so every sent mail is listed; other folders
        // apply the user's activated filters. MailListAdapter casts this list to
        // OrderedRealmCollection, so the query must return one.
        List<Mail> dbMails = dataManager.fetchManagedMails(realm, currentMailboxId, currentFolderId, true, true, SettingsManager.getMailOrder(), FolderUtils.isSent(currentFolder) ? new MailUtils.FilterBy[]{} : SettingsManager.getActivatedFilters());

        // Selected ids saved before recreation rebuild the selection, and the adapter constructor
        // then restarts the ActionMode when the set is not empty.
        if (savedInstanceState != null) {//restore selected items, if any
            ArrayList<String> selectedItemIds = savedInstanceState.getStringArrayList(EXTRA_SELECTED_ITEMS);
            if (selectedItemIds != null) {
                listAdapter = new MailListAdapter(dbMails, new HashSet<>(selectedItemIds));
            } else {
                listAdapter = new MailListAdapter(dbMails);
            }
        } else {
            listAdapter = new MailListAdapter(dbMails);
        }
        // Every change to the data, which the Realm adapter reports by itself, re-checks whether
        // the empty message or the list should be shown.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Rows inserted at position 0 are new mails above the current view, so the list
                // scrolls back to the top to show them.
                if (positionStart == 0) {//position start = 0 is inserted at top
                    recyclerView.scrollToPosition(0);
                }
                onDataChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onDataChanged();
            }

            private void onDataChanged() {
                if(listAdapter.getItemCount() > 0) {
                    emptyListTextView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        //----------- RECYCLER -----------
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mailRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView
                .getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Tap and long press are handled by position, through the Realm-backed adapter.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView,
                new RecyclerClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        RecyclerView.ViewHolder viewHolder = recyclerView
                                .findViewHolderForLayoutPosition(position);
                        // A tap counts only when the row's swipe panel is closed; a tap on a row
                        // with an open panel does nothing here.
                        if (((MailViewHolder) viewHolder).swipeLayout
                                .getOpenStatus() == SwipeLayout.Status.Close) {
                            Mail item;
                            // The position can be stale if the data changed after the touch, so an
                            // out-of-range index just drops the tap.
                            try {
                                item = listAdapter.getItem(position);
                            } catch (IndexOutOfBoundsException e) {
                                return;
                            }
                            if (item == null) {
                                return;
                            }
                            // Mails waiting to be moved cannot be opened or selected; the toast
                            // says whether the move is pending or whether the network is needed to
                            // finish it.
                            if (MailUtils.willBeMovedElsewhere(item)) {
                                // don't allow to interact with a mail being moved
                                if (LegalMail.networkAvailable()) {
                                    Toast.makeText(getActivity(),
                                            MailListFragment.this.getString(R
                                                    .string.move_in_progress), Toast.LENGTH_SHORT)
                                         .show();
                                } else {
                                    Toast.makeText(getActivity(),
                                            MailListFragment.this.getString(R
                                                    .string.action_need_network), Toast
                                                    .LENGTH_SHORT)
                                         .show();
                                }
                            } else {
                                // In selection mode a tap adds or removes the row from the
                                // selection; otherwise the host opens the mail.
                                if (listAdapter.isInSelectionMode()) {
                                    listAdapter.toggleSelection(item);
                                } else if (MailListFragment.this.fragmentListener != null) {
                                    MailListFragment.this.fragmentListener.onSelectMail(item);
                                }
                            }
                        }

                    }

                    @Override
                    public void onLongClick(View view, int position) {
                        // A long press toggles selection, which starts selection mode when the set
                        // was empty. Mails being moved cannot be selected.
                        Mail item = listAdapter.getItem(position);
                        if (item != null) {
                            if (!MailUtils.willBeMovedElsewhere(item)) {
                                listAdapter.toggleSelection(item);
                            }

                        }
                    }
                }));
        // Paging by scroll is only set up outside the outbox.
        if (!FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // No request while one is pending, or while the folder record is unknown and
                    // no message count can be compared.
                    if (isDataRefreshing || currentFolder == null) {
                        return;
                    }

                    //find if the list have reach the end of it
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                            .getLayoutManager();

                    if (dy > 0) { // scrolling down
                        int visibleItemCount = linearLayoutManager.getChildCount();
                        int fetchedItemCounts = linearLayoutManager.getItemCount();
                        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                        // True once the last loaded row is on screen. For example, with 8 rows
                        // visible, the first visible at index 22 and 30 loaded, 22 + 8 = 30 >= 30
                        // triggers the check below.
                        if ((visibleItemCount + firstVisibleItem) >= fetchedItemCounts) {
                            //if have reach the end of the list then if tot is not reach yet then call for data
                            if (currentFolder.getMessageCount() == null || fetchedItemCounts < currentFolder.getMessageCount()) {
                                // Pages forward by the number of rows already loaded. For example,
                                // with 30 rows loaded this asks for first 30 and last 60.
                                requestDataRefresh(false, fetchedItemCounts, fetchedItemCounts + MailUtils.PAGINATION_OFFSET);
                            }
                        }
                    }
                }
            });
        }

        recyclerView.setAdapter(listAdapter);
        // The observer only reacts to later changes, so the first choice between the empty message
        // and the list is made here.
        if (listAdapter.getItemCount() > 0) {
            emptyListTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyListTextView.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
            if (checkConnection()) {
                // Spinner is shown only when there is nothing in the list yet; with cached rows
                // the refresh runs silently.
                requestDataRefresh(listAdapter.getItemCount() == 0, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // Hands the rate prompt decision to AppRate each time the activity is created.
        AppRate.getInstance().showRate(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume asks again for the first page with the spinner shown, so the list is
        // refreshed after returning from another screen.
        requestDataRefresh(true, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection is saved only in selection mode; with no key present, onCreateView starts
        // with nothing selected.
        if (listAdapter.isInSelectionMode()) {
            outState.putStringArrayList(EXTRA_SELECTED_ITEMS, new ArrayList<>(listAdapter.getSelectedItemIds()));
        }
    }

    @Override
    public void onRefresh() {
        // Pull to refresh reloads the first page.
        if (checkConnection()) {
            requestDataRefresh(true, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
        } else {
            // When offline no request is sent, so no response would end the spinner; it is stopped
            // here and checkConnection shows the snackbar.
            swipeRefreshContainer.setRefreshing(false);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The snackbar is anchored to the swipe container of the view being destroyed, so it is
        // dismissed together with that view.
        if (noNetworkSnackbar != null) {
            noNetworkSnackbar.dismiss();
            noNetworkSnackbar = null;
        }
    }

    @Override
    public boolean onCreateActionMode(@NonNull ActionMode actionMode, Menu menu) {
        // The floating button is hidden for the duration of selection mode and shown again in
        // onDestroyActionMode.
        actionMode.getMenuInflater().inflate(R.menu.f_mail_list_selected_menu, menu);
        if (getBaseActivity() != null) {
            getBaseActivity().fab.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returns false because the menu is not changed here; configureMenuItems sets item
        // visibility directly whenever the selection changes.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, @NonNull MenuItem menuItem) {
        List<Mail> tmpItems = listAdapter.getSelectedItems();
        // The mails are detached copies made before the mode is finished below, since finishing
        // clears the selection through onDestroyActionMode. Listeners therefore get stable objects
        // that do not depend on the Realm list.
        Mail[] selectedItems = realm.copyFromRealm(tmpItems).toArray(new Mail[0]);
        // An empty selection just closes the mode without calling any action.
        if(selectedItems.length == 0) {
            if (this.actionMode != null)  this.actionMode.finish();
            return true;
        }
        switch(menuItem.getItemId()) {
            case R.id.mailSeenMenuItem:
                if (fragmentListener != null) {
                    fragmentListener.onSeenAction(selectedItems);
                }
                break;
            case R.id.mailUnseenMenuItem:
                if (fragmentListener != null) {
                    fragmentListener.onUnseenAction(selectedItems);
                }
                break;
            case R.id.mailDeleteMenuItem:
                if (fragmentListener != null) {
                    fragmentListener.onDeleteAction(selectedItems);
                }
                break;
            case R.id.mailSpamMenuItem:
                if (fragmentListener != null) {
                    fragmentListener.onMarkAsSpamAction(selectedItems);
                }
                break;
            case R.id.mailNotSpamMenuItem:
                if (fragmentListener != null) {
                    fragmentListener.onMarkAsNotSpamAction(selectedItems);
                }
                break;
            case R.id.mailMoveMenuItem:
                if (fragmentListener != null) {
                    fragmentListener.onMoveAction(selectedItems);
                }
                break;
            default:
                // Unknown items return false and leave the mode open.
                return false;
        }
        // Finishing the mode triggers onDestroyActionMode, which clears the selection and shows
        // the floating button again.
        if (this.actionMode != null)  this.actionMode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The field is cleared first, so setInSelection(false) below finds no mode and does not
        // call finish on the mode that is already ending.
        this.actionMode = null;
        listAdapter.unselectedAll();
        listAdapter.setInSelection(false);
        if (getBaseActivity() != null) getBaseActivity().fab.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onIconSetChanged(boolean isCustomIconSetActive) {
        //Notify the whole list to re-render, not very optimal approach, but will work.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a first-page refresh when online, then re-runs the local query with the current order
     * and filters and swaps it into the adapter, so the new order shows without waiting for the
     * server.
     */
    void sort() {
        if (checkConnection()) {
            requestDataRefresh(true, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
        }
        DataManager dataManager = DataManager.getInstance();
        List<Mail> dbMails = dataManager.fetchManagedMails(realm, currentMailboxId, currentFolderId, true,true, SettingsManager.getMailOrder(), FolderUtils.isSent(currentFolder) ? new MailUtils.FilterBy[]{} : SettingsManager.getActivatedFilters());
        listAdapter.updateData(dbMails);
    }

    /**
     * first and last are the page bounds sent to the server. The initial page uses
     * PAGINATION_INITIAL_INDEX to PAGINATION_OFFSET, and scrolling uses loaded count to loaded
     * count plus PAGINATION_OFFSET. The order is always by date.
     */
    void requestDataRefresh(boolean refreshingUi, int first, int last) {
        Log.d(TAG, "requestDataRefresh(" + refreshingUi + ")");
        //get Mails Data from server
        if (currentMailboxId == null || currentFolderId == null || FolderUtils.isOutbox
                (currentMailboxId, currentFolderId)) {
            // Without both ids, or for the outbox, nothing is sent and isDataRefreshing is left
            // untouched.
            return;
        }
        swipeRefreshContainer.setRefreshing(refreshingUi);
        // Cleared in processEvent when the response for this folder arrives.
        isDataRefreshing = true;
        NetworkManager.getInstance().mailList(currentMailboxId, currentFolderId, first, last,
                getFilterBy(), NetworkManager.OrderBy.DATE);
    }

    private NetworkManager.FilterBy getFilterBy() {
        // Sent folders always ask for all mails. Otherwise the PEC filter takes priority over the
        // receipt filter; for example, with both enabled the request uses PEC.
        if (FolderUtils.isSent(currentFolder)) {
            return NetworkManager.FilterBy.ALL;
        }
        if (SettingsManager.isFilterPecEnabled()) {
            return NetworkManager.FilterBy.PEC;
        } else if (SettingsManager.isFilterReceiptEnabled()) {
            return NetworkManager.FilterBy.NO_REC;
        }
        return NetworkManager.FilterBy.ALL;
    }

    /**
     * Show a snackbar if the network is not available
     *
     * @return true if connection is ok.
     */
    private boolean checkConnection() {
        // When offline, a snackbar shows for 8 seconds with a retry action; callers skip their
        // request when this returns false.
        if (!LegalMail.networkAvailable()) {
            noNetworkSnackbar = Snackbar.make(swipeRefreshContainer, getString(R.string
                    .no_connection), 8000 /*8sec*/);
            noNetworkSnackbar
                    .getView()
                    .setBackgroundColor(ContextCompat.getColor(getContext(), R
                            .color.greyish_brown));
            noNetworkSnackbar
                    .setAction(getString(R.string.retry)
                            .toUpperCase(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry goes through onRefresh, which checks the connection again and
                            // may show a new snackbar.
                            noNetworkSnackbar.dismiss();
                            onRefresh();
                        }
                    });
            noNetworkSnackbar
                    .setActionTextColor(ContextCompat.getColor(getContext(), R.color
                            .warning_no_connection));
            noNetworkSnackbar
                    .show();
            return false;
        }

        return true;
    }

    /**
     * Backed by a live Realm collection. Selection is held as a set of primary keys rather than
     * positions, so it survives data updates and can be saved as strings.
     */
    class MailListAdapter extends RealmRecyclerViewAdapter<Mail, MailViewHolder> {
        @NonNull
        private final Set<String> selectedItemIds;
        private boolean inSelectionMode;

        MailListAdapter(@NonNull List<Mail> mails) {
            this(mails, new HashSet<>());
        }

        MailListAdapter(@NonNull List<Mail> mails, @NonNull Set<String> selectedItemIds) {
            // The true flag makes RealmRecyclerViewAdapter notify the list by itself when the
            // Realm data changes; the cast requires a Realm ordered collection.
            super((OrderedRealmCollection<Mail>) mails, true);
            this.selectedItemIds = selectedItemIds;
            // A non-empty restored set starts the ActionMode at once, and the menu is then
            // configured for those items.
            setInSelection(!selectedItemIds.isEmpty());
            configureMenuItems();
        }

        void toggleSelection(@NonNull Mail mail) {
            setSelect(mail, !isSelected(mail));
        }

        void setSelect(@NonNull Mail mail, boolean selected) {
            // The mode before the change decides how much is rebound: entering or leaving
            // selection mode rebinds every row, while other changes rebind only this mail's row.
            boolean wasInSelectionMode = inSelectionMode;
            if (selected) {
                selectedItemIds.add(mail.getPrimaryKey());
            } else {
                selectedItemIds.remove(mail.getPrimaryKey());
            }
            // Removing the last id leaves selection mode and finishes the ActionMode; adding the
            // first starts it.
            setInSelection(!selectedItemIds.isEmpty());
            configureMenuItems();
            // Rebinds the row so its activated state shows the new selection, or every row when
            // selection mode changes so that swiping follows it.
            if (wasInSelectionMode != inSelectionMode) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(mail);
            }
        }

        boolean isSelected(@NonNull Mail mail) {
            return selectedItemIds.contains(mail.getPrimaryKey());
        }

        /**
         * Only the ids are cleared and the rows rebound; the mode flag is changed separately by
         * the caller.
         */
        void unselectedAll() {
            selectedItemIds.clear();
            notifyDataSetChanged();
        }

        boolean isInSelectionMode() {
            return inSelectionMode;
        }

        /**
         * On entry, starts the ActionMode from the activity toolbar if none is running, and in
         * every selected state updates its title with the plural count, for example 3 selected.
         * Leaving finishes the mode.
         */
        void setInSelection(boolean selected) {
            this.inSelectionMode = selected;
            if (this.inSelectionMode) {
                if (actionMode == null && getBaseActivity() != null) {
                    actionMode = getBaseActivity().toolbar.startActionMode(MailListFragment.this);
                }
                if (actionMode != null) {
                    actionMode.setTitle(getResources()
                            .getQuantityString(R.plurals.selected, selectedItemIds.size(), selectedItemIds.size()));
                }
            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }

        @NonNull
        List<Mail> getSelectedItems() {
            List<Mail> ret;
            List<Mail> mailItems = getData();
            if (mailItems == null) {
                ret = Collections.emptyList();
            } else {
                ret = new ArrayList<>(selectedItemIds.size());
                // linear search of each selected id in the data set
                for (String id : selectedItemIds) {
                    for (Mail mail : mailItems) {
                        if (mail.getPrimaryKey().equals(id)) {
                            ret.add(mail);
                            break;
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Runs only while an ActionMode exists. Each action is shown only if it applies to all
         * selected mails, so a mixed selection hides actions that fit some mails but not others.
         */
        private void configureMenuItems() {
            if (actionMode != null) {
                List<Mail> selectedItems = getSelectedItems();

                actionMode.getMenu().findItem(R.id.mailSeenMenuItem)
                          .setVisible(areAllMarkableAsSeen(selectedItems));
                actionMode.getMenu().findItem(R.id.mailUnseenMenuItem)
                          .setVisible(areAllMarkableAsUnseen(selectedItems));
                actionMode.getMenu().findItem(R.id.mailDeleteMenuItem)
                          .setVisible(!selectedItems.isEmpty());
                actionMode.getMenu().findItem(R.id.mailSpamMenuItem)
                        .setVisible(areAllMarkableAsSpam(selectedItems));
                actionMode.getMenu().findItem(R.id.mailNotSpamMenuItem)
                        .setVisible(areAllMarkableAsNotSpam(selectedItems));
				// Delete is hidden while viewing the trash folder.
				actionMode.getMenu().findItem(R.id.mailDeleteMenuItem)
                        .setVisible(!FolderUtils.isTrash(currentMailboxId, currentFolderId));
                // Move is hidden in the sent and spam folders, and elsewhere shown whenever
                // something is selected.
                if (FolderUtils.isSent(currentMailboxId, currentFolderId) || FolderUtils.isSpam(currentMailboxId, currentFolderId)) {
                    actionMode.getMenu().findItem(R.id.mailMoveMenuItem).setVisible(false);
                } else {
                    actionMode.getMenu().findItem(R.id.mailMoveMenuItem)
                            .setVisible(!selectedItems.isEmpty());
                }
            }
        }

        /**
         * True only when the list is non-empty and every mail is received, not a draft, and seen
         * or about to be; for example, one seen and one unseen mail make both this and the seen
         * check false.
         */
        private boolean areAllMarkableAsUnseen(@NonNull List<Mail> mails) {
            if (mails.isEmpty()) {
                return false;
            } else {
                for (Mail mail : mails) {
                    if (!mail.isSent() && !MailUtils.isDraft(mail) && MailUtils.isOrWillBeSeen(mail)) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }

        /**
         * Mirror of the unseen check: every mail must be received, not a draft, and not yet seen
         * or about to be.
         */
        private boolean areAllMarkableAsSeen(@NonNull List<Mail> mails) {
            if (mails.isEmpty()) {
                return false;
            } else {
                for (Mail mail : mails) {
                    if (!mail.isSent() && !MailUtils.isDraft(mail) && !MailUtils.isOrWillBeSeen(mail)) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }

        /**
         * Every mail must be eligible for spam marking and not already spam or being marked; an
         * empty list gives false.
         */
        private boolean areAllMarkableAsSpam(@NonNull List<Mail> mails) {
            if (mails.isEmpty()) {
                return false;
            } else {
                for (Mail mail : mails) {
                    if (MailUtils.canBeMarkAsSpam(mail) && !MailUtils.isOrWillBeSpam(mail)) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }

        /**
         * Every mail must be eligible and already spam or being marked as spam.
         */
        private boolean areAllMarkableAsNotSpam(@NonNull List<Mail> mails) {
            if (mails.isEmpty()) {
                return false;
            } else {
                for (Mail mail : mails) {
                    if (MailUtils.canBeMarkAsSpam(mail) && MailUtils.isOrWillBeSpam(mail)) {
                        continue;
                    }
                    return false;
                }
                return true;
            }
        }

        @NonNull
        @Override
        public MailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.f_mail_list_item, parent, false);
            return new MailViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MailViewHolder holder, int position) {
            // The position is passed along with the item, which getItem returns from the live
            // Realm data.
            holder.bindMail(getItem(position), position);
        }

        @NonNull
        public Set<String> getSelectedItemIds() {
            return selectedItemIds;
        }

        /**
         * The cast requires a Realm ordered collection, as in the constructor.
         */
        public void updateData(@Nullable List<Mail> data) {
            super.updateData((OrderedRealmCollection<Mail>) data);
        }

        /**
         * Finds the row by indexOf in the current data; nothing is rebound when there is no data
         * or the mail is not found (-1).
         */
        public void notifyItemChanged(Mail mail) {
            if(getData() != null) {
                int position = getData().indexOf(mail);
                if (position >= 0) {
                    super.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Holds one row's views, including the swipe panels for delete and seen/unseen, and rebinds
     * all their state on every bind because rows are reused.
     */
    class MailViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final TextView    fromTextView;
        @NonNull
        private final TextView    subjectTextView;
        @NonNull
        private final TextView    previewTextView;
        @NonNull
        private final TextView    dateTextView;
        @NonNull
        private final ImageView   statusImageView;
        @NonNull
        private final ImageView   attachmentImageView;
        @NonNull
        private final SwipeLayout swipeLayout;
        @NonNull
        private final View        deletePulledLayout;
        @NonNull
        private final View        seenPulledLayout;
        @NonNull
        private final ImageView   seenImageView;
        @NonNull
        private final TextView    seenTextView;
        @NonNull
        private final TextView invoiceLabelTextView;
        @NonNull
        private final TextView orderLabelTextView;

        public MailViewHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.mailSwipeLayout);
            fromTextView = (TextView) itemView.findViewById(R.id.mailFromTextView);
            subjectTextView = (TextView) itemView.findViewById(R.id.mailSubjectTextView);
            previewTextView = (TextView) itemView.findViewById(R.id.mailPreviewTextView);
            dateTextView = (TextView) itemView.findViewById(R.id.mailDateTextView);
            statusImageView = (ImageView) itemView.findViewById(R.id.mailStatusImageView);
            attachmentImageView = (ImageView) itemView.findViewById(R.id.mailAttachmentImageView);


            // The pulled panels and labels are looked up inside the swipe layout.
            deletePulledLayout = swipeLayout.findViewById(R.id.mailDeletePulledLayout);
            seenPulledLayout = swipeLayout.findViewById(R.id.mailSeenPulledLayout);
            seenImageView = (ImageView) swipeLayout.findViewById(R.id.mailMarkAsSeenImageView);
            seenTextView = (TextView) swipeLayout.findViewById(R.id.mailMarkAsSeenTextView);
            invoiceLabelTextView = (TextView) swipeLayout.findViewById(R.id.mailLabelInvoice);
            orderLabelTextView = (TextView) swipeLayout.findViewById(R.id.mailLabelOrder);
        }

        /**
         * The seen/unseen swipe is allowed only for non-null mails that are not drafts, not sent
         * or being sent, and not being moved.
         */
        public boolean enableSwipeSeen(@Nullable Mail mail) {
            return mail != null
                    && !MailUtils.isDraft(mail)
                    && !MailUtils.isOrWillBeSent(mail)
                    && !MailUtils.willBeMovedElsewhere(mail);
        }

        /**
         * Delete swipe is allowed unless the mail is null, already deleted or being deleted, or
         * being moved.
         */
        public boolean enableSwipeDelete(@Nullable Mail mail) {
            return mail != null
                    && !MailUtils.isOrWillBeDeleted(mail)
                    && !MailUtils.willBeMovedElsewhere(mail);
        }

        /**
         * Binds the mail to the view holder
         *
         * @param mail the mail
         * @param position the adapter position of the mail
         */
        public void bindMail(@NonNull final Mail mail, int position) {

            // Sent mails show their first recipient; received ones show the sender.
            if(!mail.isSent()) {
                fromTextView.setText(mail.getFromToDisplay());
            } else {
                fromTextView.setText(mail.getFirstToToDisplay());
            }
            subjectTextView.setText(mail.getSubject());
            dateTextView.setText(mail.getFormattedDate());

            // The preview is cleared explicitly, so a reused row never shows the preview of its
            // previous mail.
            if (mail.getPreview() != null) {
                previewTextView.setText(mail.getPreview());
            } else {
                previewTextView.setText(null);
            }


            // Mails being moved are shown in italics and half transparent, with the swipe panel
            // labeled mark as seen.
            if (MailUtils.willBeMovedElsewhere(mail)) {
                fromTextView.setTypeface(null, Typeface.ITALIC);
                subjectTextView.setTypeface(null, Typeface.ITALIC);
                previewTextView.setTypeface(null, Typeface.ITALIC);

                fromTextView.setTextColor(ContextCompat.getColor(getContext(), (R.color
                        .black_two)));
                subjectTextView.setTextColor(ContextCompat.getColor(getContext(), (R.color
                        .black_two)));

                seenImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable
                        .ic_mail_unread));
                seenTextView.setText(getString(R.string.mark_as_seen));
                swipeLayout.setAlpha(0.5f);
            } else if (MailUtils.isDraft(mail) || MailUtils.isOrWillBeSeen(mail) || MailUtils.isOrWillBeSent(mail)) {
                fromTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                subjectTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                previewTextView.setTypeface(null, Typeface.NORMAL);

                fromTextView.setTextColor(ContextCompat.getColor(getContext(), (R.color
                        .greyish_brown)));
                subjectTextView.setTextColor(ContextCompat.getColor(getContext(), (R.color
                        .greyish_brown)));

                seenImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable
                        .ic_mail_read));
                seenTextView.setText(getString(R.string.mark_as_unseen));
                swipeLayout.setAlpha(1.0f);
            } else {
                fromTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                subjectTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                previewTextView.setTypeface(null, Typeface.NORMAL);

                fromTextView.setTextColor(ContextCompat.getColor(getContext(), (R.color
                        .black_two)));
                subjectTextView.setTextColor(ContextCompat.getColor(getContext(), (R.color
                        .black_two)));

                seenImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable
                        .ic_mail_unread));
                seenTextView.setText(getString(R.string.mark_as_seen));
                swipeLayout.setAlpha(1.0f);
            }

            if (mail.hasAttachments()) {
                attachmentImageView.setVisibility(View.VISIBLE);
            } else {
                attachmentImageView.setVisibility(View.GONE);
            }

            statusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    MailUtils.mailTypeDrawable(mail)));

            // PullOut slides the hidden panel in alongside the row as it is dragged.
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

            // sent mails and drafts have no seen/unseen action
            if (!mail.isSent() && !MailUtils.isDraft(mail)) {
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, seenPulledLayout);
            }

            // The listener is set again on each bind so that it refers to the mail now shown in
            // this row.
            deletePulledLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Mail safeMail;
                    try {
                        // The listener gets a detached copy, so it does not hold a live Realm
                        // object. If the copy throws IllegalArgumentException, the failure is
                        // logged and reported and the original is passed instead.
                        safeMail = mail.isManaged() ? realm.copyFromRealm(mail) : mail;
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, unmanagedMailError, e);
                        AnalyticsHelper.getInstance().sendEvent(new EventBuilder("mail_list_ui", "delete_email", "failure",unmanagedMailError));
                        safeMail = mail;
                    }

                    // The row is closed before the action is forwarded.
                    swipeLayout.close();
                    if (fragmentListener != null) {
                        fragmentListener.onDeleteAction(safeMail);
                    }
                }
            });

            // Invoice takes priority: a mail flagged as both invoice and order shows only the
            // invoice label.
            if (mail.isInvoice()){
                invoiceLabelTextView.setVisibility(View.VISIBLE);
                orderLabelTextView.setVisibility(View.GONE);
            } else if (mail.isOrder()){
                orderLabelTextView.setVisibility(View.VISIBLE);
                invoiceLabelTextView.setVisibility(View.GONE);
            } else {
                invoiceLabelTextView.setVisibility(View.GONE);
                orderLabelTextView.setVisibility(View.GONE);
            }

            seenPulledLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Mail safeMail;
                    try {
                        safeMail = mail.isManaged() ? realm.copyFromRealm(mail) : mail;
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, unmanagedMailError, e);
                        AnalyticsHelper.getInstance().sendEvent(new EventBuilder("mail_list_ui", "seen_unseen_mail", "failure",unmanagedMailError));
                        safeMail = mail;
                    }

                    // The action flips the current state: a mail that is neither seen nor being
                    // marked seen gets onSeenAction, any other gets onUnseenAction.
                    boolean seen = !MailUtils.isOrWillBeSeen(safeMail);

                    if (fragmentListener != null) {
                        if (seen) {
                            fragmentListener.onSeenAction(safeMail);
                        } else {
                            fragmentListener.onUnseenAction(safeMail);
                        }
                    }

                    swipeLayout.close();
                    // Rebinds the row so the panel icon and label follow the new state.
                    listAdapter.notifyItemChanged(safeMail);
                }
            });

            // Activated state marks selected rows.
            itemView.setActivated(listAdapter.isSelected(mail));
            // All swiping is turned off in selection mode, which is why entering or leaving that
            // mode rebinds every row.
            swipeLayout.setSwipeEnabled(!listAdapter.isInSelectionMode());
            // The delete and seen edges are then enabled per mail by the two checks above.
            swipeLayout.setRightSwipeEnabled(enableSwipeDelete(mail));
            swipeLayout.setLeftSwipeEnabled(enableSwipeSeen(mail));
        }
    }

    /**
     * Implemented by the host; receives the selected mail to open and the seen, unseen, delete,
     * spam, not spam and move actions forwarded from this list.
     */
    public interface MailListFragmentListener extends BaseFragmentListener, MailActionListener {

        /**
         * Called on a tap outside selection mode, with the adapter's item for that row.
         */
        void onSelectMail(@NonNull Mail mail);

    }
}
