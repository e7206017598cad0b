/*
 * Shows the mail search results for one mailbox. Each search first fills the list from the local
 * Realm store. When the network is available it also asks the server for a range of matching
 * mails, inside a folder scope picked by the selected tab. Server replies come back as dispatcher
 * events handled in processEvent, which clears the refreshing flag, stores the server's total
 * count and requests previews for results that have no preview text. The adapter's data observer
 * switches between the list and the empty-state text and reports a count to the listener.
 * Scrolling down to the end of the list calls searchMails for the next range, which is blocked
 * while isDataRefreshing is set.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.SearchMailNetworkCall;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class SearchFragment extends BaseFragment<SearchFragment.SearchFragmentListener> {
	/**
	 * The same key is used in the creation arguments and in the saved instance state, so onCreate
	 * can read the text from either bundle.
	 */
	private static final String ARGUMENT_TEXT_TO_SEARCH = "textToSearch";

	public static final String TAG = SearchFragment.class.getSimpleName();

	private TextView emptyListTextView;
	private Folder currentFolder;
	private RecyclerView recyclerView;
	/**
	 * Set when a remote search is sent and cleared only when a success or failure event for this
	 * mailbox arrives. While it is true the scroll listener requests no further range.
	 */
	private boolean isDataRefreshing;
	private MailListAdapter listAdapter;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Restored in onCreate, from the saved state first and then from the arguments. Every
	 * searchMails call with non-empty text replaces it.
	 */
	@Nullable
	private String textToSearch;
	/**
	 * In questo caso ho il numero di risultati da visualizzaze
	 * */
	private Integer searchResultCount;

	private String actionId;

	/**
	 * A value of 0 limits the search to currentFolderId. Any other value uses the folders that
	 * DataManager.fetchFolders returns for the DRAFT argument. searchMails overwrites it on each
	 * call that has non-empty text.
	 */
	int selectedTabPosition = 0;

	public SearchFragment() {
		super(TAG);
	}

	/**
	 * Puts the mailbox id and folder id under the keys "mailboxId" and "folderId", next to the
	 * search text. Of these three values, this class itself reads back only the text.
	 */
	@NonNull
	public static SearchFragment newInstance(@NonNull final String mailboxId, @NonNull final String initialFolderId, @NonNull final String textToSearch) {
		SearchFragment fragment = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("mailboxId", mailboxId);
		args.putString("folderId", initialFolderId);
		args.putString(ARGUMENT_TEXT_TO_SEARCH, textToSearch);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Adds the two search result tags to the given set. These are the tags that processEvent
	 * handles in its first branch.
	 */
	@Override
	protected void setup(@NonNull Bundle args, @NonNull Set<String> dispatchEventTags) {
		final List<String> temp =  Arrays.asList("SearchMailNetCallSuccess", "SearchMailNetCallFailure");
		dispatchEventTags.addAll(temp);
	}

	@Override
	protected void processEvent(@NonNull Event event) {
		switch (event.tag) {
			case "SearchMailNetCallSuccess":
			case "SearchMailNetCallFailure":
				// Both tags arrive as NetworkResponseEvent objects whose request is a
				// SearchMailNetworkCall.Request. The casts depend on these being the only tags
				// routed to this branch.
				AbstractNetworkCall.NetworkResponseEvent e = (AbstractNetworkCall.NetworkResponseEvent) event;
				SearchMailNetworkCall.Request req = (SearchMailNetworkCall.Request) e.networkRequest;

				// Search is per mailbox
				if (req.mailboxId.equals(currentMailboxId)) {
					// Stop refreshing data
					isDataRefreshing = false;
					// Cleared on failure as well as on success, so the spinner stops and paging
					// can resume. A response for a different mailbox leaves the flag set.
					swipeRefreshLayout.setRefreshing(false);

					// We have results?
					if (e.isSuccessful()) {
						JsonObject body = ((SearchMailNetworkCall.Response) e.networkResponse).successResponseBody;
						// A missing or JSON-null "messagesCount" leaves searchResultCount unchanged,
						// which is still null until a server response carries a count.
						if (body != null && body.has("messagesCount") && !body.get("messagesCount").isJsonNull()) {
							// This is the server's total number of matches, which onDataChanged
							// reports instead of the number of loaded rows. For example, with 20
							// rows loaded and a messagesCount of 57, the listener receives 57.
							searchResultCount = ((SearchMailNetworkCall.Response) e.networkResponse).successResponseBody.get("messagesCount").getAsInt();
						}

						// Results whose preview is null or empty are collected, so one mailPreview
						// call covers the whole batch. No call is made when every result already
						// has a preview.
						List<Mail> mailsToRequestPreview = new ArrayList<>();
						for (Mail successMail : ((SearchMailNetworkCall.Response) e.networkResponse).result) {
							// Ask for preview
							if (TextUtils.isEmpty(successMail.getPreview())) {
								mailsToRequestPreview.add(successMail);
							}

						}
						if (!mailsToRequestPreview.isEmpty()) {
							NetworkManager.getInstance().mailPreview(currentMailboxId, mailsToRequestPreview);
						}
					}
				}

				break;
			default:
				// Any other tag goes to the base class handling.
				super.processEvent(event);
				break;
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			textToSearch = savedInstanceState.getString(ARGUMENT_TEXT_TO_SEARCH);
		} else if (getArguments() != null) {
			textToSearch = getArguments().getString(ARGUMENT_TEXT_TO_SEARCH);
		}
		// Reset on every creation, so the count falls back to the loaded row count until a new
		// server response carries a total.
		searchResultCount = null;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.f_mail_list, container, false);
		emptyListTextView = view.findViewById(R.id.noMailToRead);
		swipeRefreshLayout = view.findViewById(R.id.mailSwipeContainer);
		// Pull-to-refresh is turned off. The layout serves only as a loading spinner, driven
		// through setRefreshing.
		swipeRefreshLayout.setEnabled(false);

		// getFilterBy reads this folder to decide whether the folder counts as sent.
		currentFolder = DataManager.getInstance().fetchFolder(realm, currentMailboxId, currentFolderId);

		// The adapter starts with no data. Rows first appear when searchMails calls updateData.
		listAdapter = new MailListAdapter(null);
		// Every kind of change notification ends in onDataChanged. This keeps the visibility and
		// the reported count in step with the adapter's contents, including changes the Realm
		// collection pushes on its own.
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

			// A non-empty adapter shows the list and hides the empty-state text; an empty adapter
			// does the reverse. The count is reported on each change, even when it has not
			// changed.
			private void onDataChanged() {
				if (listAdapter.getItemCount() > 0) {
					emptyListTextView.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
				} else {
					recyclerView.setVisibility(View.GONE);
					emptyListTextView.setVisibility(View.VISIBLE);
				}

				if (fragmentListener != null) {
					// The server total, once known, wins over the row count. Before any response
					// with messagesCount arrives, the number of locally loaded mails is reported.
					if (searchResultCount!=null) {
						fragmentListener.onSearchResultCountChanged(searchResultCount);
					} else {
						fragmentListener.onSearchResultCountChanged(listAdapter.getItemCount());
					}
				}
			}
		});
		// onDataChanged uses recyclerView. It is assigned here, before the adapter is attached and
		// before any data reaches the adapter.
		recyclerView = view.findViewById(R.id.mailRecyclerView);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(mLayoutManager);
		DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
		recyclerView.addItemDecoration(mDividerItemDecoration);
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerClickListener() {
			@Override
			public void onClick(View view, int position) {

				// Clicks are ignored when there is no mail at that position or no listener is
				// attached.
				Mail mail = listAdapter.getItem(position);
				if (mail != null && fragmentListener != null) {
					fragmentListener.onSearchResultItemSelected(mail);
				}

			}

			@Override
			public void onLongClick(View view, int position) {
			}
		}));
		recyclerView.setAdapter(listAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull final RecyclerView recyclerView, int dx, int dy) {
				// While a request is in flight, further scroll events return here, so no duplicate
				// range requests are sent.
				if (isDataRefreshing) {
					return;
				}

				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				// Only downward scrolls can trigger loading.
				if (dy > 0) {
					int totalItemCount = layoutManager.getItemCount();
					// Load the next page once the end of the list is visible
					if (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= totalItemCount) {
						// The next range starts at the current item count and ends
						// PAGINATION_OFFSET further on. For example, with 20 items it runs from 20
						// to 20 + PAGINATION_OFFSET. searchMails also reloads the local matches
						// into the adapter before sending the request.
						searchMails(textToSearch, LegalMail.networkAvailable(), selectedTabPosition, totalItemCount, totalItemCount + MailUtils.PAGINATION_OFFSET);
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// When a remote request will be sent, the flag is set before searching so the scroll
		// listener cannot request a page while the first one loads. This runs again on every onStart.
		final boolean isNetworkAvailable = LegalMail.networkAvailable();
		final boolean sendsRequest = isNetworkAvailable && !TextUtils.isEmpty(textToSearch);
		swipeRefreshLayout.setRefreshing(sendsRequest);
		isDataRefreshing = sendsRequest;
		// The first range runs from PAGINATION_INITIAL_INDEX to PAGINATION_OFFSET, searched with
		// the stored tab.
		searchMails(textToSearch, isNetworkAvailable, selectedTabPosition, MailUtils.PAGINATION_INITIAL_INDEX, MailUtils.PAGINATION_OFFSET);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the search text is saved. selectedTabPosition starts again at 0 after the fragment
		// is recreated.
		outState.putString(ARGUMENT_TEXT_TO_SEARCH, textToSearch);
	}

	/**
	 * Returns without changing any state when the text is empty. Otherwise it stores the text and
	 * tab, replaces the adapter's contents with the local matches, and then, if the network is
	 * available, requests the fromIndex to toIndex range from the server. It is called from
	 * onStart and from the scroll listener, and it is public so the host can start a new search or
	 * switch tabs.
	 */
	public void searchMails(@NonNull final String textToSearch, final boolean isNetworkAvailable, final int selectedTabPosition, final int fromIndex, final int toIndex) {
		if (TextUtils.isEmpty(textToSearch)) {
			return;
		}
		this.textToSearch= textToSearch;
		this.selectedTabPosition =selectedTabPosition;
		Log.d(TAG, "Searching for mails " + (isNetworkAvailable ? "(including remotes)" : "(without including remote) with '" + textToSearch + "'"));

		String[] folderIdsScope;
		// The first tab searches only the current folder, the others a wider set of folders
		if (selectedTabPosition == 0){
			folderIdsScope = new String[]{currentFolderId};
		}else {
			List<Folder> scopeFolders = DataManager.getInstance().fetchFolders(realm, currentMailboxId, FolderUtils.SystemFolder.DRAFT);
			folderIdsScope = FolderUtils.folderIdsFor(scopeFolders);
		}

		// Local search first
		List<Mail> mails = realm == null ? new ArrayList<>() : DataManager.getInstance().searchMail(realm, currentMailboxId, textToSearch, folderIdsScope);
		// listAdapter is created in onCreateView. A call made before the view exists leaves the
		// displayed list unchanged.
		if (listAdapter != null) {
			listAdapter.updateData(mails);
		}

		if (isNetworkAvailable) {
			swipeRefreshLayout.setRefreshing(true);
			// Paging stays blocked from this point until processEvent receives the matching
			// response.
			isDataRefreshing = true;
			// The filter is worked out again for each request, so a change in settings applies to
			// the next range.
			NetworkManager.getInstance().searchMail(currentMailboxId, textToSearch,fromIndex, toIndex, getFilterBy(), folderIdsScope);
		}
	}

	/**
	 * A sent folder always uses ALL, whatever the settings. Otherwise the PEC setting takes
	 * priority over the receipt setting, and ALL is used when neither setting is enabled.
	 */
	private NetworkManager.FilterBy getFilterBy() {
		NetworkManager.FilterBy filterBy;
		if (FolderUtils.isSent(currentFolder)) {
			filterBy = NetworkManager.FilterBy.ALL;
		} else if (SettingsManager.isFilterPecEnabled()) {
			filterBy = NetworkManager.FilterBy.PEC;
		} else if (SettingsManager.isFilterReceiptEnabled()) {
			filterBy = NetworkManager.FilterBy.NO_REC;
		} else {
			filterBy = NetworkManager.FilterBy.ALL;
		}
		return filterBy;
	}

	/**
	 * Declared as an inner, non-static class so that bindMail and configureTextViewsForMailSeen
	 * can call the fragment's getContext.
	 */
	class MailViewHolder extends RecyclerView.ViewHolder {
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

		public MailViewHolder(@NonNull View itemView) {
			super(itemView);

			swipeLayout = itemView.findViewById(R.id.mailSwipeLayout);
			fromTextView = itemView.findViewById(R.id.mailFromTextView);
			subjectTextView = itemView.findViewById(R.id.mailSubjectTextView);
			previewTextView = itemView.findViewById(R.id.mailPreviewTextView);
			dateTextView = itemView.findViewById(R.id.mailDateTextView);
			statusImageView = itemView.findViewById(R.id.mailStatusImageView);
			attachmentImageView = itemView.findViewById(R.id.mailAttachmentImageView);
		}

		public void bindMail(@NonNull Mail mail, final int position) {
			// A sent mail shows its first recipient, while any other mail shows its sender.
			if (!mail.isSent()) {
				fromTextView.setText(mail.getFromToDisplay());
			} else {
				fromTextView.setText(mail.getFirstToToDisplay());
			}
			subjectTextView.setText(mail.getSubject());
			dateTextView.setText(mail.getFormattedDate());

			if (mail.getPreview() != null) {
				previewTextView.setText(mail.getPreview());
			} else {
				// The text is cleared explicitly so a recycled row does not keep the previous
				// mail's preview.
				previewTextView.setText(null);
			}

			configureTextViewsForMailSeen(mail);

			if (mail.hasAttachments()) {
				attachmentImageView.setVisibility(View.VISIBLE);
			} else {
				attachmentImageView.setVisibility(View.GONE);
			}

			// The status icon depends on the mail type, as mapped by MailUtils.mailTypeDrawable.
			int drawableId = MailUtils.mailTypeDrawable(mail);
			final Context context = getContext();
			statusImageView.setImageDrawable(ContextCompat.getDrawable(context, drawableId));

			// We don't want this to be swiped at all
			swipeLayout.setRightSwipeEnabled(false);
		}

		/**
		 * Sent mails, drafts and mails that are seen or about to be seen get normal greyish_brown
		 * text. All other mails are styled as unread, in bold black_two. Both branches set both
		 * the colour and the typeface, so a recycled row never keeps the previous row's style.
		 */
		private void configureTextViewsForMailSeen(@NonNull Mail mail) {
			if (mail.isSent() || MailUtils.isDraft(mail) || MailUtils.isOrWillBeSeen(mail)) {
				fromTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
				fromTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				subjectTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
				subjectTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			} else {
				fromTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black_two));
				fromTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				subjectTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black_two));
				subjectTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			}
		}
	}

	private class MailListAdapter extends RealmRecyclerViewAdapter<Mail, MailViewHolder> {
		MailListAdapter(@Nullable List<Mail> mails) {
			// The list is cast to Realm's ordered collection. The true flag turns on automatic
			// updates, so changes in Realm reach the data observer registered in onCreateView.
			super((OrderedRealmCollection<Mail>) mails, true);
		}

		@NonNull
		@Override
		public MailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_mail_list_item, parent, false);

			return new MailViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(@NonNull MailViewHolder holder, int position) {
			Mail mail = getItem(position);
			holder.bindMail(mail, position);
		}

		public void updateData(@Nullable List<Mail> mails) {
			// Replaces the backing collection, which fires the observer and so updates the
			// visibility and the reported count.
			super.updateData((OrderedRealmCollection<Mail>) mails);
		}
	}

	/**
	 * The host receives the tapped mail and every change in the result count.
	 */
	public interface SearchFragmentListener extends BaseFragmentListener {
		void onSearchResultItemSelected(@NonNull Mail mail);
		void onSearchResultCountChanged(int count);
	}
}
