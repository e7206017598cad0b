/*
 * Runs the compose screen for a mail draft, which is either a new blank draft (optionally with one
 * To address), an existing draft reopened by primary key, or a draft the server builds from an
 * existing mail for a given DraftType. onCreate copies the arguments into fields, onCreateView
 * binds the views and loads an existing draft, and onStart then either asks NetworkManager for a
 * draft from the mail, whose result arrives in processEvent, or creates a temporary local draft.
 * The To, CC and CCN chip inputs are turned into address strings by updateDraft, which writes them
 * with subject and body into the Realm draft and keeps a detached copy in currentDraft. While a
 * draft is open it stays locked through DataManager. It is unlocked either when sending, after
 * canSend accepts it, or in onPause when the activity finishes, where an empty draft is deleted
 * and any other is handed to ActionManager.
 */
package it.soltaria.mobile.legalmail.ui;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.adapter.ChipsAdapter;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.views.ChipsInputEditText;
import com.pchmn.materialchips.views.FilterableListView;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.DraftFromMailNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;
import it.soltaria.mobile.legalmail.util.PermissionFragment;
import it.soltaria.mobile.legalmail.util.contact.Contact;
import it.soltaria.mobile.legalmail.util.contact.ContactTaskFragment;
import it.soltaria.mobile.legalmail.util.contact.ContactUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Listens to global focus changes of its own view tree so that text typed into a chip field and
 * left behind becomes a chip. The listener type parameter is the type of the inherited
 * fragmentListener used for send and attach requests.
 */
public class NewDraftFragment extends BaseFragment<NewDraftFragment.NewDraftFragmentListener> implements ViewTreeObserver.OnGlobalFocusChangeListener{

	public static final String TAG = NewDraftFragment.class.getSimpleName();

	/**
	 * Argument keys. The draft primary key constant also serves as the saved-state key in
	 * onSaveInstanceState.
	 */
	private static final String ARGUMENT_DRAFT_PRIMARY_KEY = "draftPrimaryKey";
	private static final String ARGUMENT_DRAFT_TO_ADDRESS = "draftToAddress";
	private static final String ARGUMENT_DRAFT_FROM_MAIL_PRIMARY_KEY = "draftFromMailPrimaryKey";
	private static final String ARGUMENT_DRAFT_TYPE = "draftType";

	public static final int RESULT_MAIL_SENT = 200;
	public static final int RESULT_CREATE_FAILED = 300;
	public static final int RESULT_NO_DRAFT_FOLDER = 400;

	/**
	 * Limits checked in canSend with a strict greater-than, so exactly 10 CC, 20 To or 20
	 * attachments still pass.
	 */
	private static final int MAX_CC_COUNT = 10;
	private static final int MAX_TO_COUNT = 20;
	private static final int MAX_ATTACHMENT_COUNT = 20;
	/**
	 * 15 * 1024 * 1024 = 15,728,640 bytes, compared with the summed attachment sizes of the draft
	 * and of its associated mail.
	 */
	private static final int MAX_ATTACHMENT_SIZE = 15 * 1024 * 1024; // 15 MiB
	/**
	 * Typing one of these characters right after a valid address turns it into a chip in
	 * ChipsInputListener.onTextChanged.
	 */
	private static final ArrayList<Character> validChipsSeparators = new ArrayList<>(Arrays.asList(' ', ',', ';'));

	/**
	 * Key of the draft being edited; once non-null, onStart no longer creates or requests a draft,
	 * and it is taken from saved state when the view is recreated.
	 */
	@Nullable
	private String draftPrimaryKey;
	/**
	 * Detached copy of the draft; updateDraft replaces it with a fresh copyFromRealm after each
	 * save, and null hides the send and attach menu items.
	 */
	@Nullable
	protected Draft currentDraft;
	/**
	 * Mail record matched by the draft's mailbox, folder and mail ids; null for a temporary draft.
	 */
	@Nullable
	protected Mail currentDraftMail;
	/**
	 * Address applied once by createTemporaryDraft and then set to null.
	 */
	@Nullable
	private String draftToAddress;

	@Nullable
	private String draftFromMailPrimaryKey;
	/**
	 * Non-null only for drafts built from a mail; it also makes isAnAnswer true and moves focus to
	 * the body in refreshView.
	 */
	@Nullable
	private DraftUtils.DraftType draftType;

	private LinearLayout contactImportRetry;
	private TextView setPermissionContactList, fromTextView;
	private TextView toErrorTextView;
	private ChipsInput toChipsInput, ccChipsInput, ccnChipsInput;
	private ImageButton showCCImageButton, disablePermission;
	private RelativeLayout permissionView;
	private View recipientsExtraView;
	private EditText subjectEditText, bodyEditText;
	private GridView attachmentGridView;
	private AttachmentsAdapter attachmentsAdapter;
	/**
	 * Reset to true on every onCreateView and cleared by the dismiss button, which keeps the
	 * contacts permission box hidden for that view.
	 */
	private boolean showPermission;

	public NewDraftFragment() {
		super(TAG);
	}

	@NonNull
	public static NewDraftFragment newInstance(@NonNull String mailboxId, @NonNull String folderId, @Nullable String draftToAddress, @Nullable Uri... uris) {
		NewDraftFragment fragment = new NewDraftFragment();

		Bundle args = new Bundle();
		args.putString("mailboxId", mailboxId);
		args.putString("folderId", folderId);
		if (draftToAddress != null) {
			args.putString(ARGUMENT_DRAFT_TO_ADDRESS, draftToAddress);
		}
		fragment.setArguments(args);

		return fragment;
	}

	@NonNull
	public static NewDraftFragment newInstance(@NonNull String mailboxId, @NonNull String folderId, @NonNull String draftPrimaryKey) {
		NewDraftFragment fragment = new NewDraftFragment();

		Bundle args = new Bundle();
		args.putString("mailboxId", mailboxId);
		args.putString("folderId", folderId);
		args.putString(ARGUMENT_DRAFT_PRIMARY_KEY, draftPrimaryKey);
		fragment.setArguments(args);

		return fragment;
	}

	@NonNull
	public static NewDraftFragment newInstance(@NonNull String mailboxId, @NonNull String folderId, @NonNull String draftFromMailPrimaryKey, @NonNull DraftUtils.DraftType draftType) {
		NewDraftFragment fragment = new NewDraftFragment();

		Bundle args = new Bundle();
		args.putString("mailboxId", mailboxId);
		args.putString("folderId", folderId);
		args.putString(ARGUMENT_DRAFT_FROM_MAIL_PRIMARY_KEY, draftFromMailPrimaryKey);
		args.putSerializable(ARGUMENT_DRAFT_TYPE, draftType);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void setup(@NonNull Bundle argumentsBundle, @NonNull Set<String> registerEventTag) {
		registerEventTag.addAll(Arrays.asList("CreateDraftFromMailNCSuccess", "CreateDraftFromMailNCFailure"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keys absent from the bundle leave the matching fields null, which is how onStart later
		// tells the three creation modes apart.
		if (getArguments() != null) {
			draftPrimaryKey = getArguments().getString(ARGUMENT_DRAFT_PRIMARY_KEY);
			draftToAddress = getArguments().getString(ARGUMENT_DRAFT_TO_ADDRESS);
			draftFromMailPrimaryKey = getArguments().getString(ARGUMENT_DRAFT_FROM_MAIL_PRIMARY_KEY);
			draftType = (DraftUtils.DraftType) getArguments().getSerializable(ARGUMENT_DRAFT_TYPE);
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.f_newdraft, container, false);

		attachmentGridView = rootView.findViewById(R.id.newdraftAttachmentGridView);
		attachmentsAdapter = new AttachmentsAdapter(new ArrayList<>());
		attachmentGridView.setAdapter(attachmentsAdapter);

		// Text sizes come from two separate preference files, defaulting to 18 for the title row
		// and 16 for the body.
		int title_size = getActivity().getSharedPreferences("title_size", Context.MODE_PRIVATE).getInt("title_size", 18);
		int content_size = getActivity().getSharedPreferences("content_size", Context.MODE_PRIVATE).getInt("content_size", 16);

		// Same view as fromTextView, looked up twice; this reference only sets the size.
		TextView over = rootView.findViewById(R.id.newdraftFromTextView);
		over.setTextSize(title_size);

		toErrorTextView = rootView.findViewById(R.id.newdraftToErrorTextView);

		toChipsInput = rootView.findViewById(R.id.newdraftToChipsInput);
		toChipsInput.setPadding(0, 0, 0, 0);
		ccChipsInput = rootView.findViewById(R.id.newdraftCCChipsInput);
		ccnChipsInput = rootView.findViewById(R.id.newdraftCCNChipsInput);
		showCCImageButton = rootView.findViewById(R.id.newdraftShowCCImageButton);
		recipientsExtraView = rootView.findViewById(R.id.newdraftCCLayout);
		fromTextView = rootView.findViewById(R.id.newdraftFromTextView);
		bodyEditText = rootView.findViewById(R.id.newDraftBodyEditText);
		bodyEditText.setTextSize(content_size);
		subjectEditText = rootView.findViewById(R.id.newdraftSubjectEditText);
		subjectEditText.setTextSize(title_size);

		setPermissionContactList = rootView.findViewById(R.id.newdraftContactListAuthorization);
		permissionView = rootView.findViewById(R.id.newdraftPermissionBox);
		contactImportRetry = rootView.findViewById(R.id.contactImportRetry);
		disablePermission = rootView.findViewById(R.id.newdraftDisablePermissionBoxButton);

		// The permission box may show again for each new view, even after a previous dismiss.
		showPermission = true;

		contactImportRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showContactTaskFragment();
			}
		});

		setPermissionContactList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPermissionFragment(Manifest.permission.READ_CONTACTS);
			}
		});

		disablePermission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPermission = false;
				permissionView.setVisibility(View.GONE);
			}
		});

		// Shows the mailbox's primary address as sender; if no account exists the field keeps its
		// layout text.
		Account account = AccountUtils.getAccount(currentMailboxId);
		if(account!=null) {
			String emailAddress = AccountUtils.getPrimaryAddressFor(account);
			fromTextView.setText(emailAddress);
		}

		// The To field gets the subclass listener that also toggles the empty-recipient error
		// text.
		toChipsInput.addChipsListener(new ToChipsInputListener(toChipsInput));
		ccChipsInput.addChipsListener(new ChipsInputListener(ccChipsInput));
		ccnChipsInput.addChipsListener(new ChipsInputListener(ccnChipsInput));

		showCCImageButton.setOnClickListener(new ShowCCOnClickListener());

		rootView.getViewTreeObserver().addOnGlobalFocusChangeListener(this);

		// A key saved in onSaveInstanceState wins over the arguments, so a draft created in an
		// earlier onStart is reopened after recreation instead of a second one being made.
		if (savedInstanceState != null && savedInstanceState.containsKey(ARGUMENT_DRAFT_PRIMARY_KEY)) {
			draftPrimaryKey = savedInstanceState.getString(ARGUMENT_DRAFT_PRIMARY_KEY);
		}

		if (draftPrimaryKey != null) {
			DataManager dataManager = DataManager.getInstance();
			currentDraft = dataManager.fetchDraft(draftPrimaryKey);
			// A key that no longer resolves to a draft ends the screen, returning the view without
			// binding any data.
			if (currentDraft == null) {
				getActivity().finish();
				return rootView;
			}

			// Locked for as long as the screen edits it; the matching unlock happens on send or in
			// onPause when finishing.
			dataManager.lock(currentDraft);
			currentDraftMail = dataManager.fetchMail(realm, currentDraft.getMailboxId(), currentDraft.getFolderId(), currentDraft.getMailId());

			// A null body is treated as a failed download: a toast is shown and the activity
			// finishes, though refreshView still runs below.
			if(currentDraft.getBody()==null){
				Toast.makeText(getContext(), R.string.error_networkcall_failed, Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}

			refreshView();
		}

		// Rebuilds the menu so onPrepareOptionsMenu sees whether a draft was loaded.
		setHasOptionsMenu(true);
		ActivityCompat.invalidateOptionsMenu(getActivity());
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (draftPrimaryKey == null) {
			if (draftFromMailPrimaryKey != null) {
				// The mail must still exist locally; the UI stays locked until processEvent
				// receives the success or failure event, and the network call gets an unmanaged
				// copy of the mail.
				Mail mail = DataManager.getInstance().fetchManagedMail(realm, draftFromMailPrimaryKey);
				if (mail != null) {
					getBaseActivity().lockUI();
					NetworkManager.getInstance().createDraftFromMail(currentMailboxId, realm.copyFromRealm(mail), draftType);
				} else {
					Toast.makeText(getContext(), R.string.error_networkcall_failed, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			} else {
				createTemporaryDraft();
			}
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (currentDraft != null) {
			outState.putString(ARGUMENT_DRAFT_PRIMARY_KEY, currentDraft.getPrimaryKey());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (currentDraft != null) {
			updateDraft();

			if (getActivity().isFinishing()) {
				DataManager.getInstance().unlock(currentDraft);

				// A draft judged empty by DraftUtils.isEmpty is removed from Realm inside a
				// transaction instead of being handed to ActionManager.
				if (DraftUtils.isEmpty(currentDraft)) {
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(@NonNull Realm realm) {
							DataManager.getInstance().deleteObject(realm, currentDraft);
						}
					});
				} else {
					ActionManager.getInstance().updateDraft(currentDraft);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
		Log.v(TAG, "onCreateOptionsMenu");
		inflater.inflate(R.menu.f_newdraft, menu);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu(" + menu + ")");

		setMenuItemVisibility(menu.findItem(R.id.action_send), currentDraft != null);
		setMenuItemVisibility(menu.findItem(R.id.action_attach), currentDraft != null);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected(" + item.getItemId() + ")");

		// Without a draft no item of this menu is handled here.
		if (currentDraft == null) {
			return super.onOptionsItemSelected(item);
		}

		switch (item.getItemId()) {
			case R.id.action_attach: {
				if (fragmentListener != null) {
					// Passes the draft's attachment folder to the host, which later reports a
					// chosen file through attachmentSelected.
					fragmentListener.onAddAttachment(DraftUtils.pathForAttachments(currentDraft));
				}

				return true;
			}
			case R.id.action_send: {
				// canSend already saved the draft through updateDraft. Recent contacts are stored,
				// the host sends the draft, and then the lock is released and all draft fields are
				// cleared before finishing so that onPause neither saves nor deletes it again.
				if (canSend()) {

					saveRecentContacts();

					if (fragmentListener != null) {
						fragmentListener.onSendDraft(currentDraft);
					}
					DataManager.getInstance().unlock(currentDraft);
					currentDraft = null;

					draftPrimaryKey = null;
					currentDraftMail = null;
					getActivity().finish();
				}

				return true;
			}
			//-------------------------------------------------
			// Default
			//-------------------------------------------------
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		List<Contact> contactList = SettingsManager.getContactList();
		if(CollectionUtils.isEmpty(contactList))
			contactList = new ArrayList<>();

		// Whether contacts may be read is passed on to chipListFromContactList along with the
		// merged list.
		boolean permission = getContext()!=null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
		ArrayList<Contact> recentContacts = SettingsManager.getRecentContacts(currentMailboxId);
		if (recentContacts != null) {
			for (Contact c : recentContacts) {
				if(!contactList.contains(c))
					contactList.add(c);
			}
		}
		List<Chip> chipList = ContactUtils.chipListFromContactList(contactList, permission);

		if(chipList!=null && !chipList.isEmpty()){
			if(toChipsInput.getFilterableList()==null || toChipsInput.getFilterableList().isEmpty())
				toChipsInput.setFilterableList(chipList);
			if(ccChipsInput.getFilterableList()==null || ccChipsInput.getFilterableList().isEmpty())
				ccChipsInput.setFilterableList(chipList);
			if(ccnChipsInput.getFilterableList()==null || ccnChipsInput.getFilterableList().isEmpty())
				ccnChipsInput.setFilterableList(chipList);
		}

		// When focus leaves a chip's edit text, the enclosing ChipsInput is found by walking up
		// the parents, and any text left in it becomes a chip. Text that is not a valid email gets
		// a chip with an empty avatar Uri, which updateDraft later drops as invalid.
		if(oldFocus instanceof ChipsInputEditText) {
			ViewParent parent = oldFocus.getParent();
			ChipsInput chipsInput = null;
			while(parent!=null) {
				if(parent instanceof ChipsInput) {
					chipsInput = (ChipsInput) parent;
					break;
				} else {
					parent = parent.getParent();
				}
			}

			if (chipsInput == null)
				return;

			// RecyclerView throws if its adapter is changed while it computes a layout, so no chip
			// is added at that moment.
			if(chipsInput.getRecyclerView().isComputingLayout())
				return;

			ChipsAdapter chipsAdapter = (ChipsAdapter) chipsInput.getRecyclerView().getAdapter();

			if (chipsAdapter == null) {
				return;
			}

			if (chipsAdapter.getEditText().getText() == null) {
				return;
			}

			String text = chipsAdapter.getEditText().getText().toString().trim();
			if (!TextUtils.isEmpty(text)) {
				if ( !MailUtils.isValidEmail(text)) {
					chipsInput.addChip(new Chip(Uri.EMPTY, text, text));
				} else {
					chipsInput.addChip(new Chip(text, text));
				}

				// give the focus back to the view that was about to get it
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (newFocus != null) {
							newFocus.requestFocus();
						}
					}
				});
			}
		}

		// A focus change with no previous view onto a LinearLayout also commits pending chip text
		// via updateChips.
		if(oldFocus==null && newFocus instanceof LinearLayout){
			updateChips();
		}
	}

	/**
	 * Returns false when it used the back press to close an open suggestion list by clearing the
	 * input's focus, and true to let the caller go on. The ChipsInput is taken as the third parent
	 * of the focused edit text.
	 */
	public boolean onBackPressed() {
		if(getActivity().getCurrentFocus() instanceof ChipsInputEditText) {
			ChipsInput chipsInput = (ChipsInput) getActivity().getCurrentFocus().getParent().getParent().getParent();
			if(chipsInput.getFilterableListView()!=null && chipsInput.getFilterableListView().isShown()){
				chipsInput.clearFocus();
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	/**
	 * Checks the info (address) of every selected chip in To, CC and CCN and returns false at the
	 * first one that is not a valid email.
	 */
	private boolean allChipsAreValid() {
		for (ChipInterface chip : toChipsInput.getSelectedChipList()) {
			if (!MailUtils.isValidEmail(chip.getInfo())) {
				return false;
			}
		}
		for (ChipInterface chip : ccChipsInput.getSelectedChipList()) {
			if (!MailUtils.isValidEmail(chip.getInfo())) {
				return false;
			}
		}
		for (ChipInterface chip : ccnChipsInput.getSelectedChipList()) {
			if (!MailUtils.isValidEmail(chip.getInfo())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Finds a chip input whose edit text holds text, checking To, then CC, then CCN, so the later
	 * one wins when several have text. It adds the first filtered suggestion if the suggestion
	 * list has matches, otherwise the raw text as a chip. For example, typed text matching one
	 * contact adds that contact's chip instead of the typed text.
	 */
	private void updateChips() {
		ChipsInput emptyChipsInput = null;

		if(!TextUtils.isEmpty(((ChipsAdapter) toChipsInput.getRecyclerView().getAdapter()).getEditText().getText().toString())) {
			emptyChipsInput = toChipsInput;
		}
		if(!TextUtils.isEmpty(((ChipsAdapter) ccChipsInput.getRecyclerView().getAdapter()).getEditText().getText().toString())) {
			emptyChipsInput = ccChipsInput;
		}
		if(!TextUtils.isEmpty(((ChipsAdapter) ccnChipsInput.getRecyclerView().getAdapter()).getEditText().getText().toString())) {
			emptyChipsInput = ccnChipsInput;
		}

		final ChipsInput finalEmptyChipsInput = emptyChipsInput;
		if(finalEmptyChipsInput==null)
			return;

		if(finalEmptyChipsInput.getRecyclerView().isComputingLayout())
			return;

		ChipsAdapter chipsAdapter = (ChipsAdapter) finalEmptyChipsInput.getRecyclerView().getAdapter();
		String text = chipsAdapter.getEditText().getText().toString();
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}

		FilterableListView flv = finalEmptyChipsInput.getFilterableListView();
		if(flv == null)
			return;

		List<ChipInterface> list = flv.getFilterableAdapter().getFilteredList();

		// With no suggestion match, an invalid address still becomes a chip, marked by an empty
		// avatar Uri.
		if(list.isEmpty()) {
			if ( !MailUtils.isValidEmail(text)) {
				finalEmptyChipsInput.addChip(new Chip(Uri.EMPTY, text, text));
			} else {
				finalEmptyChipsInput.addChip(new Chip(text, text));
			}
		}else {
			finalEmptyChipsInput.addChip(list.get(0));
		}
	}

	/**
	 * Validation order matters: pending text is committed to chips first, invalid chips stop the
	 * send without a toast, the draft is saved, and only then are the stored counts, attachment
	 * limits and body checked. Each failing check shows its own toast and returns false.
	 */
	private boolean canSend() {
		if (currentDraft == null) {
			return false;
		}

		updateChips();

		if (!allChipsAreValid()) {
			return false;
		}

		updateDraft();

		// Counts are read from the saved address strings, not from the chip views; 0 To or 21 To
		// both reject the send.
		if (DraftUtils.tosSize(currentDraft) == 0) {
			Toast.makeText(getContext(), getString(R.string.newdraft_empty_to_error), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (DraftUtils.tosSize(currentDraft) > MAX_TO_COUNT) {
			Toast.makeText(getContext(), getString(R.string.newdraft_max_to_error), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (DraftUtils.ccsSize(currentDraft) > MAX_CC_COUNT) {
			Toast.makeText(getContext(), getString(R.string.newdraft_max_cc_error), Toast.LENGTH_SHORT).show();
			return false;
		}

		// When the draft has an associated mail, that mail's attachments count toward the limits
		// too; for example 15 draft attachments plus 6 on the mail give 21 and are rejected.
		Mail mail = DataManager.getInstance().fetchMail(realm, currentDraft.getMailboxId(), currentDraft.getFolderId(), currentDraft.getMailId());
		if (mail != null) {
			if ((currentDraft.getAttachments().size() + mail.getAttachments().size()) > MAX_ATTACHMENT_COUNT) {
				Toast.makeText(getContext(), getString(R.string.newdraft_max_attachment_count_error), Toast.LENGTH_SHORT).show();
				return false;
			}

			if ((DraftUtils.attachmentsSize(currentDraft) + MailUtils.attachmentsSize(mail)) > MAX_ATTACHMENT_SIZE) {
				Toast.makeText(getContext(), getString(R.string.newdraft_max_attachment_size_error), Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			if (currentDraft.getAttachments().size() > MAX_ATTACHMENT_COUNT) {
				Toast.makeText(getContext(), getString(R.string.newdraft_max_attachment_count_error), Toast.LENGTH_SHORT).show();
				return false;
			}

			if (DraftUtils.attachmentsSize(currentDraft) > MAX_ATTACHMENT_SIZE) {
				Toast.makeText(getContext(), getString(R.string.newdraft_max_attachment_size_error), Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		// An empty body rejects the send, even if recipients and subject are set.
		if (TextUtils.isEmpty(currentDraft.getBody())) {
			Toast.makeText(getContext(), getString(R.string.newdraft_empty_body_error), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Serializes the To chips as comma-separated "Label <address>" entries; for labels L1, L2 and
	 * addresses e1, e2 that gives "L1 <e1>,L2 <e2>". CC entries use the same form, CCN entries the
	 * form "\"Label\"<address>", and both go into one string stored as the CC addresses. Chips
	 * with an invalid address are skipped and removed from their input.
	 */
	private void updateDraft() {
		StringBuilder toChipsInputString = new StringBuilder();
		List<Chip> chipsToRemove = new ArrayList<>();
		for (int i = 0; i < ((ChipsAdapter)toChipsInput.getRecyclerView().getAdapter()).getChipList().size(); i++) {
			Chip chip = (Chip) ((ChipsAdapter)toChipsInput.getRecyclerView().getAdapter()).getChipList().get(i);
			if ( !MailUtils.isValidEmail(chip.getInfo())) {
				chipsToRemove.add(chip);
				continue;
			} else {
				toChipsInputString.append(chip.getLabel());
				toChipsInputString.append(" <").append(chip.getInfo()).append(">");
				if (i < ((ChipsAdapter)toChipsInput.getRecyclerView().getAdapter()).getChipList().size() -1) {
					toChipsInputString.append(",");
				}
			}
		}

		// Removal happens after the loop because the loop reads the same adapter chip list it
		// would otherwise shrink.
		for (Chip chip : chipsToRemove) {
			toChipsInput.removeChip(chip);
		}

		final String toChipsInputFinalString = toChipsInputString.toString();

		// The builder and removal list are reused for the CC pass after the To string has been
		// captured.
		toChipsInputString.delete(0, toChipsInputString.length());
		chipsToRemove.clear();

		for (int i = 0; i < ((ChipsAdapter)ccChipsInput.getRecyclerView().getAdapter()).getChipList().size(); i++) {
			Chip chip = (Chip) ((ChipsAdapter)ccChipsInput.getRecyclerView().getAdapter()).getChipList().get(i);
			if ( !MailUtils.isValidEmail(chip.getInfo())) {
				chipsToRemove.add(chip);
				continue;
			} else {
				toChipsInputString.append(chip.getLabel());
				toChipsInputString.append(" <").append(chip.getInfo()).append(">");
				if (i < ((ChipsAdapter)ccChipsInput.getRecyclerView().getAdapter()).getChipList().size() -1) {
					toChipsInputString.append(",");
				}
			}
		}

		for (Chip chip : chipsToRemove) {
			ccChipsInput.removeChip(chip);
		}

		chipsToRemove.clear();
		// CCN addresses follow the CC ones in the same string, so the two parts need a separator.
		if (toChipsInputString.length() > 0 && !((ChipsAdapter)ccnChipsInput.getRecyclerView().getAdapter()).getChipList().isEmpty()) {
			toChipsInputString.append(",");
		}
		for (int i = 0; i < ((ChipsAdapter)ccnChipsInput.getRecyclerView().getAdapter()).getChipList().size(); i++) {
			Chip chip = (Chip) ((ChipsAdapter)ccnChipsInput.getRecyclerView().getAdapter()).getChipList().get(i);
			if ( !MailUtils.isValidEmail(chip.getInfo())) {
				chipsToRemove.add(chip);
				continue;
			} else {
				toChipsInputString.append("\"");
				toChipsInputString.append(chip.getLabel());
				toChipsInputString.append("\"");
				toChipsInputString.append("<").append(chip.getInfo()).append(">");
				if (i < ((ChipsAdapter)ccnChipsInput.getRecyclerView().getAdapter()).getChipList().size() -1) {
					toChipsInputString.append(",");
				}
			}
		}

		for (Chip chip : chipsToRemove) {
			ccnChipsInput.removeChip(chip);
		}

		final String ccChipsInputFinalString = toChipsInputString.toString() ;
		final Account account = AccountUtils.getAccount(currentMailboxId);

		// Without an account for the mailbox nothing is written; the activity finishes and the
		// draft keeps its previous contents.
		if (account == null) {
			Log.w(TAG, "It seems that current mailbox '" + currentMailboxId + "' has been removed!");
			getActivity().finish();

			return;
		}

		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(@NonNull Realm realm) {
				DataManager dataManager = DataManager.getInstance();
				// The draft is fetched as a managed object inside the transaction, updated, and
				// copied back out so currentDraft can be read outside any transaction.
				Draft managedDraft = dataManager.fetchManagedDraft(realm, currentDraft.getPrimaryKey());

				managedDraft.setToAddresses(toChipsInputFinalString);
				managedDraft.setCcAddresses(ccChipsInputFinalString);
				managedDraft.setFromEmail(AccountUtils.getPrimaryAddressFor(account));
				managedDraft.setFromDisplayName(AccountUtils.getMailboxAliasFor(account));
				managedDraft.setBody(bodyEditText.getText().toString());
				managedDraft.setSubject(subjectEditText.getText().toString());
				// The date is refreshed on every save, including the ones from onPause.
				managedDraft.setDate(new Date());

				currentDraft = realm.copyFromRealm(managedDraft);
			}
		});
	}

	/**
	 * Stores only the To chips as the mailbox's recent contacts, replacing the stored list; each
	 * one is inserted at index 0, so the stored order is the reverse of the chip order.
	 */
	private void saveRecentContacts() {
		List<Chip> toDraftsChip = (List<Chip>) toChipsInput.getSelectedChipList();

		ArrayList<Contact> oldContacts = new ArrayList<>();

		for (Chip c : toDraftsChip) {
			Uri uri = c.getAvatarUri();
			String name = c.getLabel();
			String email = c.getInfo();

			// The avatar Uri is rebuilt from its string form; a chip without one yields a contact
			// with a null Uri.
			Contact newRecentContact = uri != null ? new Contact(Uri.parse(uri.toString()), name, email) : new Contact(null, name, email);
			oldContacts.add(0,newRecentContact);
		}

		SettingsManager.setRecentContact(currentMailboxId, oldContacts);
	}

	/**
	 * Persists the attachment through DataManager, mirrors it into the in-memory draft, and shows
	 * the grid in case it was hidden because the draft had none.
	 */
	private void addAttachment(@NonNull Attachment attachment) {
		if (currentDraft == null) {
			return;
		}

		DataManager.getInstance().addDraftAttachment(currentDraft.getPrimaryKey(), attachment);
		currentDraft.getAttachments().add(attachment);

		attachmentGridView.setVisibility(View.VISIBLE);
		attachmentsAdapter.addAttachment(attachment);
	}

	/**
	 * True whenever a DraftType argument was supplied, i.e. the draft is built from a mail.
	 */
	private boolean isAnAnswer() {
		return draftType != null;
	}

	@Override
	protected void processEvent(@NonNull Event event) {
		BaseActivity baseActivity = getBaseActivity();
		switch (event.tag) {
			case "CreateDraftFromMailNCSuccess": {
				currentDraft = ((DraftFromMailNetworkCall.Response) ((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).result;
				if (currentDraft != null) {
					draftPrimaryKey = currentDraft.getPrimaryKey();
					DataManager.getInstance().lock(currentDraft);
					currentDraftMail = DataManager.getInstance().fetchMail(realm, currentDraft.getMailboxId(), currentDraft.getFolderId(), currentDraft.getMailId());
				} else {
					draftPrimaryKey = null;
					currentDraftMail = null;
				}

				refreshView();
				ActivityCompat.invalidateOptionsMenu(getActivity());

				if (baseActivity != null) {
					baseActivity.unlockUI();
				}

				break;
			}
			case "CreateDraftFromMailNCFailure": {
				if (baseActivity != null) {
					baseActivity.unlockUI();
					baseActivity.finish();
				}

				break;
			}
			default: {
				super.processEvent(event);
			}
		}
	}

	/**
	 * Creates the blank draft inside one Realm transaction and locks it while the UI is locked. An
	 * initial To address is wrapped as "<address>" and cleared so a later call can't apply it
	 * again, and the view and menu are refreshed afterwards.
	 */
	private void createTemporaryDraft() {
		getBaseActivity().lockUI();

		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(@NonNull Realm realm) {

				DataManager dataManager = DataManager.getInstance();
				Draft draft = dataManager.createTemporaryDraft(currentMailboxId);

				if(draftToAddress!=null) {
					draft.setToAddresses("<" + draftToAddress + ">");
					draftToAddress = null;
				}

				realm.insertOrUpdate(draft);

				draftPrimaryKey = draft.getPrimaryKey();
				currentDraft = draft;
				currentDraftMail = null;

				dataManager.lock(currentDraft);
			}
		});

		refreshView();
		ActivityCompat.invalidateOptionsMenu(getActivity());
		getBaseActivity().unlockUI();
	}

	@SuppressLint("SetTextI18n")
	private void refreshView() {
		if (currentDraft == null) {
			return;
		}

		subjectEditText.setText(currentDraft.getSubject());

		// A blank body for a mailbox with a signature enabled gets two line separators, "--",
		// another separator and the signature.
		if(TextUtils.isEmpty(currentDraft.getBody()) && SettingsManager.isSignatureUsedForUser(currentDraft.getMailboxId())){
			String oldBody = System.getProperty("line.separator")+System.getProperty("line.separator")+"--"+System.getProperty("line.separator")+SettingsManager.getSignatureForUser(currentDraft.getMailboxId());
			bodyEditText.setText(oldBody);
		} else {
			bodyEditText.setText(currentDraft.getBody());
		}

		// Only attachments that DraftUtils reports as not going to be removed are listed; with
		// none, the grid is hidden.
		List<Attachment> attachments = DraftUtils.getAttachmentsWillBeNotRemoved(realm, currentDraft);
		if (attachments.isEmpty()) {
			attachmentGridView.setVisibility(View.GONE);
		} else {
			attachmentGridView.setVisibility(View.VISIBLE);
			attachmentsAdapter.updateData(attachments);
		}

		bodyEditText.requestFocus();
		// For drafts from a mail, focus is moved to the body again after pending events, since
		// other views may take it during layout.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(draftType != null) {
					View currentFocus = getView();
					if(currentFocus!=null) {
						currentFocus.clearFocus();
					}
					bodyEditText.requestFocus();
				}
			}
		});

		String[] tos = DraftUtils.tosArray(currentDraft);
		for (String to : tos) {
			// Removing by address before adding keeps repeated refreshes from duplicating chips.
			toChipsInput.removeChipByInfo(MailUtils.emailFromAddress(to));
    		toChipsInput.addChip(new Chip(MailUtils.displayNameFromAddress(to), MailUtils.emailFromAddress(to)));
    	}

		String[] ccs = DraftUtils.ccsArray(currentDraft);
		for (String cc : ccs) {
			ccChipsInput.removeChipByInfo(MailUtils.emailFromAddress(cc));
    		ccChipsInput.addChip(new Chip(MailUtils.displayNameFromAddress(cc), MailUtils.emailFromAddress(cc)));
    	}
	}

	/**
	 * Entry point for a file chosen by the host; a draft that already has an attachment with the
	 * same filename gets a toast instead.
	 */
	public void attachmentSelected(@NonNull Attachment attachment) {
		if (currentDraft != null) {
			if(!DraftUtils.containsAttachmentFilename(currentDraft, attachment.getFilename())){
				addAttachment(attachment);
			} else{
				Toast.makeText(getContext(), getString(R.string.add_attachment_alreadyexists), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sets suggestions only on inputs that don't have focus, leaving an open suggestion list
	 * untouched, then clears focus from the whole view.
	 */
	public void setContactListOnInputs(List<Chip> chipList) {
		if(!toChipsInput.hasFocus()) {
			toChipsInput.setFilterableList(chipList);
		}

		if(!ccChipsInput.hasFocus()) {
			ccChipsInput.setFilterableList(chipList);
		}

		if(!ccnChipsInput.hasFocus()) {
			ccnChipsInput.setFilterableList(chipList);
		}

		View view = getView();
		if(view!=null)
			view.clearFocus();
	}

	/**
	 * Adds a PermissionFragment for the given permission under its tag with no UI container, and
	 * hides the permission box.
	 */
	private void showPermissionFragment(@NonNull String appPermission){
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

		PermissionFragment pf = PermissionFragment.newInstance(appPermission);
		fragmentManager.beginTransaction().add(pf,PermissionFragment.TAG).commit();
		permissionView.setVisibility(View.GONE);
	}

	/**
	 * Shows the contact import dialog only if one with that tag isn't already attached, then hides
	 * the retry row either way.
	 */
	private void showContactTaskFragment(){
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		ContactTaskFragment contactTaskFragment = (ContactTaskFragment) fragmentManager.findFragmentByTag(ContactTaskFragment.TAG);

		if (contactTaskFragment == null) {
			contactTaskFragment = new ContactTaskFragment();
			contactTaskFragment.show(fragmentManager, ContactTaskFragment.TAG);
		}
		contactImportRetry.setVisibility(View.GONE);
	}

	/**
	 * Toggles the CC/CCN section and switches the arrow icon between up and down to match.
	 */
	private class ShowCCOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(recipientsExtraView.getVisibility()==View.GONE) {
				recipientsExtraView.setVisibility(View.VISIBLE);
				showCCImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dropdown_up));
			}
			else {
				recipientsExtraView.setVisibility(View.GONE);
				showCCImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_dropdown_down));
			}
		}
	}

	/**
	 * Shared chip listener for CC and CCN. It holds the input through a WeakReference and does
	 * nothing once the input has been collected.
	 */
	private class ChipsInputListener implements ChipsInput.ChipsListener {

		@NonNull
		private final WeakReference<ChipsInput> chipsInputWeakReference;

		public ChipsInputListener(ChipsInput chipsInput) {
			chipsInputWeakReference = new WeakReference<>(chipsInput);
		}

		@Override
		public void onChipAdded(ChipInterface chip, int newSize) {
		}

		@Override
		public void onChipRemoved(ChipInterface chip, int newSize) {
		}

		@Override
		public void onTextChanged(@NonNull CharSequence text) {
			final ChipsInput chipsInput = chipsInputWeakReference.get();
			if (chipsInput == null) {
				return;
			}

			// The permission box shows only while contacts access is not granted, the system says
			// a rationale should be shown, and the user has not dismissed it for this view.
			if(getContext()!=null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED  &&
					shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)&&
					showPermission)
				permissionView.setVisibility(View.VISIBLE);
			
			if(SettingsManager.isContactListUpdatedFailure())
				contactImportRetry.setVisibility(View.VISIBLE);

			// Text ending in a space, comma or semicolon is trimmed without that character; a
			// valid address then becomes a chip, while anything else is left in the field.
			if(!TextUtils.isEmpty(text) && validChipsSeparators.contains(text.toString().charAt(text.length()-1))) {

				String t = text.toString().substring(0, text.length() - 1).trim();
				if (TextUtils.isEmpty(t)) {
					return;
				}

				if ( !MailUtils.isValidEmail(t)) {
					return;
				} else {
					chipsInput.addChip(new Chip(t, t));
				}
			}
		}
	}

	/**
	 * To field listener: hides the missing-recipient error when a chip is added and shows it when
	 * the last To chip is removed.
	 */
	private class ToChipsInputListener extends ChipsInputListener {

		ToChipsInputListener(ChipsInput chipsInput) {
			super(chipsInput);
		}

		@Override
		public void onChipAdded(ChipInterface chip, int newSize) {
			if (newSize > 0) {
				toErrorTextView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onChipRemoved(ChipInterface chip, int newSize) {
			if (newSize <= 0) {
				toErrorTextView.setVisibility(View.VISIBLE);
			} else {
				toErrorTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Grid adapter over a list reference it doesn't copy: updateData replaces the list, and add
	 * and remove change it in place before notifying the grid.
	 */
	private class AttachmentsAdapter extends BaseAdapter {

		private List<Attachment> data;

		public AttachmentsAdapter(@NonNull List<Attachment> data) {
			updateData(data);
		}

		@Override
		public synchronized int getCount() {
			return data.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		@Nullable
		public synchronized Object getItem(int position) {
			return data.get(position);
		}

		@Override
		@Nullable
		public View getView(int position, @Nullable View convertView, ViewGroup parent) {
			// Recycled cells keep their AttachmentViewHolder in the view tag, so only new cells
			// inflate a layout and look up child views.
			Attachment attachment = data.get(position);

			AttachmentViewHolder attachmentViewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.f_newdraft_attachment, parent, false);
				attachmentViewHolder = new AttachmentViewHolder(convertView);
				convertView.setTag(attachmentViewHolder);
			}

			attachmentViewHolder = (AttachmentViewHolder) convertView.getTag();
			attachmentViewHolder.bindAttachment(attachment);

			return convertView;
		}

		public synchronized void updateData(@NonNull List<Attachment> data) {
			this.data = data;
			this.notifyDataSetChanged();
		}

		public synchronized void addAttachment(@NonNull Attachment attachment) {
			// The contains check, based on equals, keeps the same attachment from appearing twice
			// in the grid.
			if (!this.data.contains(attachment)) {
				this.data.add(attachment);
				this.notifyDataSetChanged();
			}
		}

		public synchronized void removeAttachment(@NonNull Attachment attachment) {
			this.data.remove(attachment);
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Holds one cell's views; the attachment field is reassigned on every bind, so the delete
	 * button acts on whatever the recycled cell currently shows.
	 */
	private class AttachmentViewHolder {

		@NonNull
		private final TextView nameTextView;
		@NonNull
		private final ImageView iconImageView;
		@NonNull
		private final ImageButton deleteButton;

		private Attachment attachment;

		public AttachmentViewHolder(@NonNull View v) {
			nameTextView = v.findViewById(R.id.aiNameTextView);
			iconImageView = v.findViewById(R.id.aiIconImageView);
			deleteButton = v.findViewById(R.id.aiDeleteButton);

			final ActionManager actionManager = ActionManager.getInstance();
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion is refused while ActionManager reports the attachment as uploading
					// for this draft; otherwise it is removed through ActionManager, from the
					// in-memory draft and from the grid.
					if (currentDraft != null && !actionManager.isUploading(attachment, currentDraft.getPrimaryKey())) {
						actionManager.removeAttachment(currentMailboxId, attachment, currentDraft);

						currentDraft.getAttachments().remove(attachment);
						attachmentsAdapter.removeAttachment(attachment);
					} else {
						Toast.makeText(LegalMail.context, R.string.attachment_in_upload_error, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		public void bindAttachment(@NonNull Attachment attachment) {
			this.attachment = attachment;

			nameTextView.setText(attachment.getFilename());
		}
	}

	/**
	 * Host callbacks: onSendDraft receives the saved draft just before the screen finishes, and
	 * onAddAttachment receives the folder where a picked attachment belongs.
	 */
	public interface NewDraftFragmentListener extends BaseFragmentListener {

		void onSendDraft(@NonNull Draft currentDraft);

		void onAddAttachment(@NonNull String draftAttachmentsPath);
	}
}
