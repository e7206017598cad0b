/*
 * Shows the drafts of one mailbox folder as a live Realm-backed list, fetched page by page through
 * NetworkManager, with the results arriving later as tagged events in processEvent. A draft-list
 * request sets isDataRefreshing, and only the matching response clears it, so scroll paging waits
 * for each answer before asking for the next page. Long-press starts a selection mode that runs an
 * ActionMode, whose only visible action deletes the selected drafts. Each row also has a swipe-out
 * delete action. In the outbox there is no refreshing or paging, rows are dimmed and cannot be
 * opened, and a left swipe offers to cancel sending.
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
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.DraftListNetworkCall;
import it.soltaria.mobile.legalmail.network.MailActionNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The adapter passes this fragment to startActionMode as the ActionMode callback. The swipe
 * container calls onRefresh as its refresh listener.
 */
public class DraftListFragment extends BaseFragment<DraftListFragment.DraftListFragmentListener> implements ActionMode.Callback, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = "DraftListFragment";
    /**
     * Bundle key for the primary keys of the selected drafts. It is written only while selection
     * mode is on.
     */
    private static final String EXTRA_SELECTED_ITEMS = "selectedItems";

    /**
     * Reloaded from DataManager on every matching list response, so the message count that limits
     * paging stays current.
     */
    protected Folder currentFolder;

    private DraftListAdapter listAdapter;
    private RecyclerView recyclerView;
    private TextView emptyListTextView;
    private SwipeRefreshLayout swipeRefreshContainer;
    @Nullable
    private ActionMode actionMode;
    @Nullable
    private Snackbar noNetworkSnackbar;

    /**
     * Set by requestDataRefresh and cleared only by a response for this mailbox and folder. While
     * it is set, the scroll listener asks for no further pages.
     */
    private boolean isDataRefreshing;

    public DraftListFragment() {
        super(TAG);
    }

    @NonNull
    public static DraftListFragment newInstance(@NonNull String mailboxId, @NonNull String folderId) {
        DraftListFragment fragment = new DraftListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("mailboxId", mailboxId);
        arguments.putString("folderId", folderId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void setup(@NonNull Bundle extras, @NonNull Set<String> subscribedEvent) {
        subscribedEvent.addAll(Arrays.asList(
                "DraftListNetCallSuccess",
                "DraftListNetCallFailure",
                "DeleteMailNetCallSuccess"
        ));
    }

    @Override
    protected void processEvent(@NonNull Event event) {
        String eventTag = event.tag;
        String mailboxId;
        String folderId;
        switch (eventTag) {
            case "DraftListNetCallSuccess":
            case "DraftListNetCallFailure": {
                AbstractNetworkCall.NetworkResponseEvent responseEvent = (AbstractNetworkCall.NetworkResponseEvent) event;
                mailboxId = ((DraftListNetworkCall.Request) responseEvent.networkRequest).mailboxId;
                folderId = ((DraftListNetworkCall.Request) responseEvent.networkRequest).folderId;
                // Only a response to a request for this fragment's mailbox and folder changes
                // state. Any other response is ignored and leaves the refresh flag as it was.
                if (mailboxId.equals(currentMailboxId) && folderId.equals(currentFolderId)) {
                    currentFolder = DataManager.getInstance().fetchFolder(realm, mailboxId, folderId);
                    // Success and failure both end the refresh, so after an error the spinner
                    // stops and paging can start again.
                    isDataRefreshing = false;
                    swipeRefreshContainer.setRefreshing(false);

                    // Body lookups are started only when the call succeeded and returned a
                    // non-null list.
                    if (responseEvent.isSuccessful() && ((DraftListNetworkCall.Response) responseEvent.networkResponse).result != null) {
                        // drafts without a body need their original content to be fetched
                        List<Draft> retryDrafts = new ArrayList<>();
                        for (Draft draft : ((DraftListNetworkCall.Response) responseEvent.networkResponse).result) {
                            if(draft.getBody() == null) {
                                retryDrafts.add(draft);
                            }
                        }
                        // Sends one mailOriginalContent request for each draft that came back
                        // without a body.
                        for(Draft draft : retryDrafts) {
                            NetworkManager.getInstance().mailOriginalContent(draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
                        }
                    }
                }
            }
            break;
            case "DeleteMailNetCallSuccess": {
                AbstractNetworkCall.NetworkResponseEvent responseEvent = (AbstractNetworkCall.NetworkResponseEvent) event;
                // Handled here so that this tag never reaches the base class.
                List<Mail> mails = (List<Mail>) (List) ((MailActionNetworkCall.Response) responseEvent.networkResponse).result;
                break;
            }
            default:
                super.processEvent(event);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.f_mail_list, container, false);

        emptyListTextView = view.findViewById(R.id.noMailToRead);
        swipeRefreshContainer = view.findViewById(R.id.mailSwipeContainer);
        swipeRefreshContainer.setOnRefreshListener(this);
        swipeRefreshContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_blue_light, android.R.color.holo_blue_dark, android.R.color.holo_blue_light);

        // OUTBOX
        // disable refresh action the user cannot refresh the outbox
        swipeRefreshContainer.setEnabled(!FolderUtils.isOutbox(currentMailboxId, currentFolderId));

        DataManager dataManager = DataManager.getInstance();
        // Loaded before the adapter exists, so the scroll listener can read the message count from
        // the first scroll.
        currentFolder = dataManager.fetchFolder(realm, currentMailboxId, currentFolderId);
        // The adapter casts this list to OrderedRealmCollection, so it must be a Realm collection
        // and not a plain list.
        List<Draft> drafts = dataManager.fetchManagedDrafts(realm, currentMailboxId, currentFolderId, false, true, true);

        ArrayList<String> selectedItemIds;
        // Restored ids make the adapter start in selection mode, because its constructor turns the
        // mode on for any non-empty set.
        if (savedInstanceState != null && (selectedItemIds = savedInstanceState.getStringArrayList(EXTRA_SELECTED_ITEMS)) != null) {
            listAdapter = new DraftListAdapter(drafts, new HashSet<>(selectedItemIds));
        } else {
            listAdapter = new DraftListAdapter(drafts);
        }

        // The adapter reports Realm changes through these callbacks. Each one re-runs the
        // empty-list check, so the placeholder text and the list swap visibility as drafts appear
        // or vanish.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Items inserted at position 0 scroll the list to the top so they can be seen. An
                // inserted page further down leaves the scroll position alone.
                if (positionStart == 0) {
                    // items inserted at the top: scroll to top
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
                if (listAdapter.getItemCount() > 0) {
                    emptyListTextView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyListTextView.setVisibility(View.VISIBLE);
                }
            }
        });

        // list
        recyclerView = view.findViewById(R.id.mailRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // The dividers follow the layout manager's vertical orientation.
        RecyclerView.ItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

        recyclerView.addItemDecoration(divider);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerClickListener() {

            @Override
            public void onClick(View view, int position) {
                // A tap counts only when the row's swipe layout is fully closed. With a delete or
                // cancel view pulled out, the tap does nothing.
                DraftViewHolder draftViewHolder = (DraftViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
                if (draftViewHolder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {

                    Draft draft = listAdapter.getItem(position);
                    if (draft == null) {
                        return;
                    }
                    // Drafts in the outbox, or drafts that are about to be moved, can neither be
                    // opened nor selected. A toast explains why.
                    if(FolderUtils.isOutbox(currentMailboxId, currentFolderId) || DraftUtils.willBeMovedElsewhere(draft)) {
                        Toast.makeText(getActivity(), getString(R.string.action_ongoing_draft), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // In selection mode a tap changes whether the draft is selected. Otherwise the
                    // host is asked to open the draft, which it receives as the managed object.
                    if (listAdapter.isInSelectionMode()) {
                        listAdapter.toggleSelection(draft);
                    } else {
                        if (fragmentListener != null) {
                            fragmentListener.onSelectDraft(draft);
                        }
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                Draft draft = listAdapter.getItem(position);
                // A long-press applies the same limits silently. The first toggle adds the draft
                // and starts the action mode.
                if(draft == null || FolderUtils.isOutbox(currentMailboxId, currentFolderId) || DraftUtils.willBeMovedElsewhere(draft)) {
                    return;
                }
                listAdapter.toggleSelection(draft);
            }
        }));

        // Paging is never set up for the outbox, since requestDataRefresh would ignore it anyway.
        if (!FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (isDataRefreshing) {
                        return;
                    }

                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // Only downward scrolls can load more. For example, 10 rows on screen, a first
                    // visible position of 20 and 30 items gives 10 + 20 ≥ 30, so the next page is
                    // requested starting from index 30.
                    if (dy > 0) {
                        int visibleItemCount = layoutManager.getChildCount();
                        int totalItemCount = layoutManager.getItemCount();
                        int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                        // A null message count means the total is unknown, so loading continues
                        // until the count is known and reached.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // load more only while the folder may hold more messages than those loaded
                            if (currentFolder.getMessageCount() == null || totalItemCount < currentFolder.getMessageCount()) {
                                // With 30 items loaded this calls draftList with first 30 and
                                // last 60.
                                requestDataRefresh(false, totalItemCount, totalItemCount + MailUtils.PAGINATION_OFFSET);
                            }
                        }
                    }
                }
            });
        }

        // The adapter is attached only after its observer is registered, so the first change
        // events already update the empty view.
        recyclerView.setAdapter(listAdapter);

        // The observer reacts only to changes, so the initial visibility has to be set here by
        // hand.
        if (listAdapter.getItemCount() > 0) {
            emptyListTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyListTextView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // if folder is outbox can't refresh

        if (!FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
            // The first page is asked for only when online. The spinner shows only if there is no
            // cached draft to display meanwhile. When offline, checkConnection shows the snackbar
            // and no request is sent.
            if (checkConnection()) {
                requestDataRefresh(listAdapter.getItemCount() == 0, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The live id set is copied into an ArrayList for the bundle. Primary keys are saved
        // rather than positions, so the selection still matches after the list reloads.
        if (listAdapter.isInSelectionMode()) {
            ArrayList<String> selectedItemIds = new ArrayList<>(listAdapter.getSelectedItemIds());
            outState.putStringArrayList(EXTRA_SELECTED_ITEMS, selectedItemIds);
        }
    }


    // UI METHODS

    @Override
    public void onRefresh() {
        // Also called by the snackbar's retry button. When still offline, the pulled spinner is
        // cancelled and a new snackbar appears.
        if (checkConnection()) {
            requestDataRefresh(true, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
        } else {
            swipeRefreshContainer.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The snackbar is anchored to the view that is being destroyed, so it is dismissed and the
        // reference is dropped.
        if (noNetworkSnackbar != null) {
            noNetworkSnackbar.dismiss();
            noNetworkSnackbar = null;
        }
    }

    // ACTION MODE

    @Override
    public boolean onCreateActionMode(@NonNull ActionMode actionMode, Menu menu) {
        // The floating action button is hidden while the contextual bar is shown.
        // onDestroyActionMode shows it again.
        actionMode.getMenuInflater().inflate(R.menu.f_mail_list_selected_menu, menu);
        if (getBaseActivity() != null) {
            getBaseActivity().fab.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, @NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.mailDeleteMenuItem: {
                if (fragmentListener != null) {
                    // copyFromRealm detaches the drafts from Realm, so the listener gets objects
                    // that can still be read after the stored records are deleted.
                    Draft[] selectedDrafts = realm.copyFromRealm(listAdapter.getSelectedItems()).toArray(new Draft[0]);
                    fragmentListener.onDeleteAction(selectedDrafts);
                }
                // Finishing the mode runs onDestroyActionMode, which clears the selection and
                // leaves selection mode.
                if (this.actionMode != null) {
                    this.actionMode.finish();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clearing the field lets the next selection start a fresh action mode. Clearing the ids
        // and then the flag brings every row back to its normal, swipeable state.
        this.actionMode = null;
        listAdapter.unselectAll();
        listAdapter.setInSelection(false);
        if (getBaseActivity() != null) {
            getBaseActivity().fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false and shows a retry snackbar when there is no network. The field keeps only the
     * latest snackbar.
     */
    private boolean checkConnection() {
        if (!LegalMail.networkAvailable()) {
            // Snackbar treats this number as a custom duration in milliseconds.
            noNetworkSnackbar = Snackbar.make(swipeRefreshContainer, getString(R.string.no_connection), 8000);
            noNetworkSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
            noNetworkSnackbar.setAction(getString(R.string.retry).toUpperCase(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    noNetworkSnackbar.dismiss();
                    onRefresh();
                }
            });
            noNetworkSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.warning_no_connection));
            noNetworkSnackbar.show();
            return false;
        }
        return true;
    }

    /**
     * Asks the network manager for drafts from first to last. The answer arrives as
     * a DraftListNetCall event in processEvent.
     */
    void requestDataRefresh(boolean animated, int first, int last) {
        Log.d(TAG, "requestDataRefresh(" + animated + ")");
        // Don't refresh the outbox
        if (FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
            return;
        }
        // The animated flag controls only the spinner. isDataRefreshing is set in every case so
        // that scroll paging pauses.
        swipeRefreshContainer.setRefreshing(animated);
        isDataRefreshing = true;
        NetworkManager.getInstance().draftList(currentMailboxId, currentFolderId, first, last);
    }

    // Callbacks

    @Override
    protected void onIconSetChanged(boolean iconsEnabled) {
        // Rebinds every visible row.
        listAdapter.notifyDataSetChanged();
    }

    // VIEW HOLDERS

    class DraftViewHolder extends RecyclerView.ViewHolder {

        /**
         * Its open state decides whether a tap counts. It also hosts the delete and cancel views
         * that are pulled out by swiping.
         */
        @NonNull
        private final SwipeLayout swipeLayout;

        @NonNull
        private final TextView fromTextView;

        @NonNull
        private final TextView subjectTextView;

        @NonNull
        private final TextView previewTextView;

        @NonNull
        private final TextView dateTextView;

        @NonNull
        private final ImageView statusImageView;

        @NonNull
        private final ImageView attachmentImageView;

        @NonNull
        private final View deletePulledLayout;

        @NonNull
        private final View cancelPulledLayout;

        /**
         * Kept so that rebinding a recycled holder removes the previous listener before adding one
         * for the new draft. Otherwise listeners tied to old drafts would pile up.
         */
        @Nullable
        private SwipeLayout.SwipeListener cancelSwipeListener;

        public DraftViewHolder(@NonNull View view) {
            super(view);
            this.swipeLayout = view.findViewById(R.id.mailSwipeLayout);
            this.fromTextView = view.findViewById(R.id.mailFromTextView);
            this.subjectTextView = view.findViewById(R.id.mailSubjectTextView);
            this.previewTextView = view.findViewById(R.id.mailPreviewTextView);
            this.dateTextView = view.findViewById(R.id.mailDateTextView);
            this.statusImageView = view.findViewById(R.id.mailStatusImageView);
            this.attachmentImageView = view.findViewById(R.id.mailAttachmentImageView);
            this.deletePulledLayout = swipeLayout.findViewById(R.id.mailDeletePulledLayout);
            this.cancelPulledLayout = swipeLayout.findViewById(R.id.draftCancelPulledLayout);
        }

        public void bindDraft(@NonNull final Draft draft, int listPosition) {
            fromTextView.setText(draft.getFirstToToDisplay());
            subjectTextView.setText(draft.getSubject());
            dateTextView.setText(draft.getFormattedDate());

            // A missing body clears the preview, so a recycled row does not keep the text of the
            // draft it showed before.
            if (draft.getBody() != null) {
                String previewText = draft.getBody();
                previewTextView.setText(previewText);
            } else {
                previewTextView.setText(null);
            }

            // drafts in the outbox or about to be moved are shown dimmed
            if (!FolderUtils.isOutbox(currentMailboxId, currentFolderId) && !DraftUtils.willBeMovedElsewhere(draft)) {
                // Colours, typefaces and alpha are set in both branches, because a recycled row
                // would otherwise keep the style of its previous draft.
                fromTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
                fromTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                subjectTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
                subjectTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                previewTextView.setTypeface(null, Typeface.NORMAL);
                swipeLayout.setAlpha(1.0f);
            } else {
                fromTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black_two));
                fromTextView.setTypeface(null, Typeface.ITALIC);
                subjectTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black_two));
                subjectTextView.setTypeface(null, Typeface.ITALIC);
                previewTextView.setTypeface(null, Typeface.ITALIC);
                swipeLayout.setAlpha(0.5f);
            }

            // The stored mail for the same ids is looked up, because its attachment flag also
            // counts when the draft's own attachment list is empty.
            Mail mail = DataManager.getInstance().fetchMail(realm, draft.getMailboxId(), draft.getFolderId(),
                            draft.getMailId());

            // attachments
            if (draft.getAttachments().isEmpty() && !(mail != null && mail.hasAttachments())) {
                // The clip icon is hidden only when the draft has no attachments and there is no
                // stored mail with attachments.
                attachmentImageView.setVisibility(View.GONE);
            } else {
                attachmentImageView.setVisibility(View.VISIBLE);
            }

            statusImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), DraftUtils.draftTypeDrawable(draft)));

            // swipe layout
            swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

            // Only outbox rows get the cancel view on the left edge, together with a swipe
            // listener that checks whether cancelling is allowed.
            if (FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
                swipeLayout.addDrag(SwipeLayout.DragEdge.Left, cancelPulledLayout);

                if (cancelSwipeListener != null) {
                    swipeLayout.removeSwipeListener(cancelSwipeListener);
                }
                cancelSwipeListener = new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        Log.d(TAG, "onStartOpen");
                        // Each callback first checks that the managed draft still exists and is
                        // managed, since it can be deleted while the row is on screen. If the
                        // draft cannot be retried, the swipe closes. Only the start of opening
                        // also shows a toast.
                        if(draft.isValid() && draft.isManaged()) {
                            Draft cancelDraft = realm.copyFromRealm(draft);
                            if(!enableTriggerCancelAction(cancelDraft)) {
                                swipeLayout.close();
                                Toast.makeText(getContext(), R.string.action_cancel_send_draft_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                        Log.d(TAG, "onOpen");
                        if(draft.isValid() && draft.isManaged()) {
                            Draft cancelDraft = realm.copyFromRealm(draft);
                            if(!enableTriggerCancelAction(cancelDraft)) {
                                swipeLayout.close();
                            }
                        }
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                        Log.d(TAG, "onStartClose");                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                        Log.d(TAG, "onClose");
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                        Log.d(TAG, "onUpdate");
                        if(draft.isValid() && draft.isManaged()) {
                            Draft cancelDraft = realm.copyFromRealm(draft);
                            if(!enableTriggerCancelAction(cancelDraft)) {
                                swipeLayout.close();
                            }
                        }
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                        Log.d(TAG, "onHandRelease");
                        if(draft.isValid() && draft.isManaged()) {
                            Draft cancelDraft = realm.copyFromRealm(draft);
                            if(!enableTriggerCancelAction(cancelDraft)) {
                                swipeLayout.close();
                            }
                        }
                    }
                };
                swipeLayout.addSwipeListener(cancelSwipeListener);

                // The copy is taken before the swipe closes. The host gets it only when a listener
                // is attached and the draft can be retried; in every other case a failure toast is
                // shown.
                cancelPulledLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Draft cancelDraft = realm.copyFromRealm(draft);
                        swipeLayout.close();
                        if (fragmentListener != null && enableTriggerCancelAction(draft)) {
                            fragmentListener.onCancelSendDraft(cancelDraft);
                        } else {
                            Toast.makeText(getContext(), R.string.action_cancel_send_draft_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // Every row is given this delete action, and the host receives a detached copy of the
            // draft.
            deletePulledLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Draft deleteDraft = realm.copyFromRealm(draft);
                    swipeLayout.close();
                    if (fragmentListener != null) {
                        fragmentListener.onDeleteAction(deleteDraft);
                    }
                }
            });

            // The activated state draws the selection highlight.
            itemView.setActivated(listAdapter.isSelected(draft));
            // Selection mode turns off swiping as a whole. The two edge settings that follow then
            // decide which directions are allowed.
            swipeLayout.setSwipeEnabled(!listAdapter.isInSelectionMode());
            swipeLayout.setRightSwipeEnabled(enableSwipeDelete(draft));
            swipeLayout.setLeftSwipeEnabled(enableSwipeSeenOrCancel(draft));
        }

        boolean enableSwipeSeenOrCancel(@Nullable Draft draft) {
            // The left swipe, which reveals the cancel view, exists only in the outbox.
            return draft != null && FolderUtils.isOutbox(currentMailboxId, currentFolderId);
        }

        synchronized boolean enableSwipeDelete(@Nullable Draft draft) {
            // Drafts that are about to be moved cannot be swiped to delete.
            return draft != null && !DraftUtils.willBeMovedElsewhere(draft);
        }

        synchronized boolean enableTriggerCancelAction(@Nullable Draft draft) {
            // Cancelling is offered only for drafts that DraftUtils.willBeRetry accepts.
            return draft != null && DraftUtils.willBeRetry(draft);
        }
    }

    // ADAPTERS

    class DraftListAdapter extends RealmRecyclerViewAdapter<Draft, DraftViewHolder> {

        @NonNull
        private final Set<String> selectedItemIds;
        private boolean inSelectionMode;

        DraftListAdapter(@NonNull List<Draft> drafts) {
            this(drafts, new HashSet<String>());
        }

        DraftListAdapter(@NonNull List<Draft> drafts, @NonNull Set<String> selectedItemIds) {
            // With autoUpdate true, the adapter listens to the Realm collection and issues the
            // fine-grained notifications that the fragment's observer reacts to.
            super((OrderedRealmCollection<Draft>) drafts, true);
            this.selectedItemIds = selectedItemIds;
            // An empty set starts outside selection mode. Any restored id starts inside it.
            this.inSelectionMode = !selectedItemIds.isEmpty();
        }

        void toggleSelection(@NonNull Draft draft) {
            setSelect(draft, !isSelected(draft));
        }

        /**
         * Selecting starts the action mode if none is running and the activity is present. The
         * title then shows the count; for example, a third selected draft gives the quantity
         * string for 3.
         */
        void setSelect(@NonNull Draft draft, boolean isSelected) {
            boolean wasInSelectionMode = inSelectionMode;
            if (isSelected) {
                selectedItemIds.add(draft.getPrimaryKey());
                if (actionMode == null && getBaseActivity() != null) {
                    actionMode = getBaseActivity().toolbar.startActionMode(DraftListFragment.this);
                }
            } else {
                selectedItemIds.remove(draft.getPrimaryKey());
            }
            if (actionMode != null) {
                actionMode.setTitle(getResources().getQuantityString(R.plurals.selected, selectedItemIds.size(), selectedItemIds.size()));
            }
            // The mode stays on even when the last draft is deselected. Only
            // setInSelection(false), called from onDestroyActionMode, turns it off. With an empty
            // set, configureMenuItems hides the delete item.
            inSelectionMode = true;
            configureMenuItems();
            // Rebinds the row so its activated state shows the new selection, or every row when
            // selection mode starts so that swiping follows it.
            if (wasInSelectionMode) {
                notifyItemChanged(draft);
            } else {
                notifyDataSetChanged();
            }
        }

        boolean isSelected(@NonNull Draft draft) {
            return selectedItemIds.contains(draft.getPrimaryKey());
        }

        /**
         * Every row is rebound so that no highlight is left behind.
         */
        void unselectAll() {
            selectedItemIds.clear();
            this.notifyDataSetChanged();
        }

        boolean isInSelectionMode() {
            return inSelectionMode;
        }

        /**
         * True starts the action mode if needed and sets the count title. False only clears the
         * flag.
         */
        void setInSelection(boolean selectionEnabled) {
            this.inSelectionMode = selectionEnabled;
            if (this.inSelectionMode) {
                if (actionMode == null && getBaseActivity() != null) {
                    actionMode = getBaseActivity().toolbar.startActionMode(DraftListFragment.this);
                }
                if (actionMode != null) {
                    actionMode.setTitle(getResources().getQuantityString(R.plurals.selected, selectedItemIds.size(), selectedItemIds.size()));
                }
            }
        }

        @NonNull
        List<Draft> getSelectedItems() {
            // Reads through the fragment's adapter field, which is this same instance.
            List<Draft> drafts = listAdapter.getData();
            if (drafts == null) {
                return Collections.emptyList();
            }
            // Each selected id is matched by a linear scan over the data. Ids whose draft is no
            // longer in the list are skipped, so the result can be shorter than the id set.
            List<Draft> selecteds = new ArrayList<>(selectedItemIds.size());
            for (String id : selectedItemIds) {
                for (Draft draft : drafts) {
                    if (draft.getPrimaryKey().equals(id)) {
                        selecteds.add(draft);
                        break;
                    }
                }
            }
            return selecteds;
        }

        /**
         * The menu is shared with mail lists. Only delete is shown, and only while at least one
         * selected draft is still in the list.
         */
        private void configureMenuItems() {
            if (actionMode != null) {
                List<Draft> selectedMails = getSelectedItems();
                actionMode.getMenu().findItem(R.id.mailSeenMenuItem).setVisible(false);
                actionMode.getMenu().findItem(R.id.mailUnseenMenuItem).setVisible(false);
                actionMode.getMenu().findItem(R.id.mailDeleteMenuItem).setVisible(!selectedMails.isEmpty());
                actionMode.getMenu().findItem(R.id.mailSpamMenuItem).setVisible(false);
                actionMode.getMenu().findItem(R.id.mailNotSpamMenuItem).setVisible(false);
                actionMode.getMenu().findItem(R.id.mailMoveMenuItem).setVisible(false);

            }
        }

        @Override
        @NonNull
        public DraftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_mail_list_item, parent, false);
            return new DraftViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DraftViewHolder holder, int position) {
            Draft draft = getItem(position);
            holder.bindDraft(draft, position);
        }

        @NonNull
        public Set<String> getSelectedItemIds() {
            // Returns the live set, not a copy. onSaveInstanceState copies it into a list itself.
            return selectedItemIds;
        }

        public void updateData(@Nullable List<Draft> drafts) {
            // The cast requires an OrderedRealmCollection or null.
            super.updateData((OrderedRealmCollection<Draft>) drafts);
        }

        public void notifyItemChanged(Draft draft) {
            if (getData() != null) {
                // Drafts that are not in the current data get position -1, and no change is sent
                // for them.
                int position = getData().indexOf(draft);
                if (position >= 0) {
                    super.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Implemented by the host. onSelectDraft receives the managed draft from the list, while
     * onCancelSendDraft receives a detached copy.
     */
    public interface DraftListFragmentListener extends BaseFragmentListener, MailActionListener {

        void onSelectDraft(@NonNull Draft draft);

        void onCancelSendDraft(@NonNull Draft draft);
    }

}
