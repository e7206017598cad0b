/*
 * Hosts one draft-editing fragment in a screen that shows only the toolbar, and turns each
 * incoming intent (create, edit, create from a mail, or a mailto view) into a fresh fragment while
 * recording the mailbox and folder in the base class. Two background flows run beside it: a
 * contact import, tried on start until it has once succeeded or failed, and a file pick for
 * attachments. Either flow may first ask for a runtime permission through a headless permission
 * fragment, whose result only sets a flag. The chooser, the contact task and the attachment task
 * are then started from onResumeFragments, and the task callbacks hand contacts or the finished
 * attachment back to the draft fragment.
 */
package it.soltaria.mobile.legalmail.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.PermissionFragment;
import it.soltaria.mobile.legalmail.util.TaskFragment;
import it.soltaria.mobile.legalmail.util.contact.ContactTaskFragment;
import it.soltaria.mobile.legalmail.util.contact.ContactUtils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Hosts the NewDraftFragment used to create and edit drafts.
 */
public class NewDraftActivity extends BaseActivity implements TaskFragment.TaskCallbacks,
    PermissionFragment.PermissionCallbacks, NewDraftFragment.NewDraftFragmentListener {

  /**
   * onActivityResult matches this request code to recognise the result of the chooser started by
   * showFileChooser.
   */
  private static final int REQUEST_FILE_SELECT = 0;
  /**
   * processIntent handles these actions; any other non-null action goes to the base class.
   */
  public static final String ACTION_CREATE_DRAFT = "it.soltaria.mobile.legalmail.CREATE_DRAFT";
  public static final String ACTION_EDIT_DRAFT = "it.soltaria.mobile.legalmail.EDIT_DRAFT";
  public static final String ACTION_CREATE_DRAFT_FROM_MAIL =
      "it.soltaria.mobile.legalmail.CREATE_DRAFT_FROM_MAIL";

  public static final String EXTRA_DRAFT_PRIMARY_KEY = "draftPrimaryKey";
  public static final String EXTRA_DRAFT_FROM_MAIL_PRIMARY_KEY = "draftFromMailPrimaryKey";
  /**
   * Key for a serialized DraftUtils.DraftType, read only for ACTION_CREATE_DRAFT_FROM_MAIL.
   */
  public static final String EXTRA_DRAFT_TYPE = "drafType";

  /**
   * Bundle key under which attachmentPath survives activity recreation.
   */
  private static final String EXTRA_ATTACHMENT_PATH = "attachmentPath";

  public static final String TAG = "NewDraftActivity";

  /**
   * onComplete and onFailure compare this field by identity, so it must be the instance registered
   * under ContactTaskFragment.TAG; showContactTaskFragment refreshes it from the fragment manager.
   */
  private ContactTaskFragment contactTaskFragment;

  /**
   * Set by showPermissionFragment and removed from the manager in onFinished.
   */
  private PermissionFragment permissionFragment;

  private AttachmentTaskFragment attachmentTaskFragment;

  /**
   * Supplied by the draft fragment in onAddAttachment and kept until onUriAttached consumes it;
   * without a path, a picked URI starts no attachment task.
   */
  @Nullable
  private String attachmentPath;
  /**
   * Set in onActivityResult and consumed in onResumeFragments; unlike the path, it is not saved in
   * instance state.
   */
  @Nullable
  private Uri attachmentUri;

  /**
   * Set in onFinished from the permission outcome and acted on later in onResumeFragments, which
   * then clears them.
   */
  private boolean showContactDialog = false;
  private boolean showFileChooser = false;


  public NewDraftActivity() {
    super(TAG);
  }

  /**
   * Returns null until processIntent has committed a fragment under NewDraftFragment.TAG.
   */
  @Nullable
  private NewDraftFragment newDraftFragment() {
    NewDraftFragment newDraftFragment = null;

    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag(NewDraftFragment.TAG);
    if (fragment != null) {
      newDraftFragment = (NewDraftFragment) fragment;
    }

    return newDraftFragment;
  }

  @Override
  protected void setup(@NonNull Bundle featureBundle, @NonNull Set<String> eventTagSet) {
    // Only the toolbar is enabled; the drawer, its toggle and the floating button are off for this
    // screen.
    featureBundle.putBoolean("feature_toolbar", true);
    featureBundle.putBoolean("feature_drawer", false);
    featureBundle.putBoolean("feature_drawerToggle", false);
    featureBundle.putBoolean("feature_fab", false);
  }


  @Override
  public void onBackPressed() {
    NewDraftFragment fragment = newDraftFragment();
    // The draft fragment is asked first, and the default back runs only if it returns true or no
    // fragment exists.
    if (fragment == null || fragment.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Restoring the path lets a file picked during recreation still be paired with the path the
    // fragment asked for.
    if (savedInstanceState != null) {
      attachmentPath = savedInstanceState.getString(EXTRA_ATTACHMENT_PATH);
    }

    setToolbarAsUp(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        NewDraftActivity.navigateUpOrBack(NewDraftActivity.this, null);
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Whether create or edit fragment, we need to get contact list in case it was not updated yet.
    if (!SettingsManager.isContactListUpdated() && !SettingsManager.isContactListUpdatedFailure()) {
      if (ContextCompat
          .checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
          != PackageManager.PERMISSION_GRANTED) {
        showPermissionFragment(Manifest.permission.READ_CONTACTS);
      } else {
        showContactTaskFragment();
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    // The picker flag set in showFileChooser is cleared for every request code and result.
    LegalMail.setFilePickerShown(false);
    switch (requestCode) {
      case REQUEST_FILE_SELECT:
        // If the file selection was successful
        if (resultCode == Activity.RESULT_OK) {
          Uri uri = data.getData();
          if (uri != null) {
            // Only stored here; the attachment fragment is shown from onResumeFragments.
            attachmentUri = uri;
          }
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the path is saved, so a URI received but not yet handled is not restored.
    outState.putString(EXTRA_ATTACHMENT_PATH, attachmentPath);
  }

  @Override
  protected void onResumeFragments() {
    Log.d(TAG, "onResumeFragments()");
    super.onResumeFragments();
    // At most one pending action runs per resume, in this order; if both flags are set, the file
    // chooser waits for a later resume.
    if (showContactDialog) {
      showContactTaskFragment();
      showContactDialog = false;
    } else if (showFileChooser) {
      showFileChooser();
      showFileChooser = false;
    } else if (attachmentUri != null) {
      onUriAttached(attachmentUri);
      attachmentUri = null;
    }
  }

  @Override
  public void finish() {
    super.finish();
    // The hold and exit_modal animations replace the default transition for every finish.
    overridePendingTransition(R.anim.hold, R.anim.exit_modal);
  }


  /////////////////////
  // TaskCallbacks
  /////////////////////

  @Override
  public void onProgress(@NonNull TaskFragment taskFragment) {
  }

  @Override
  public void onComplete(@NonNull TaskFragment taskFragment) {
    // Identity check, so a contact task is recognised only if contactTaskFragment points to that
    // same instance.
    if (taskFragment == contactTaskFragment) {

      ArrayList contactList = contactTaskFragment.getContactList();
      SettingsManager.setContactList(contactList);
      Log.d(TAG, ContactTaskFragment.TAG + " finished... " + contactList.size()
          + " contacts retreived");

      FragmentManager fragmentManager = getSupportFragmentManager();
      NewDraftFragment newDraftFragment = (NewDraftFragment) fragmentManager
          .findFragmentByTag(NewDraftFragment.TAG);

      // If the fragment is not detached from screen (and is still alive while doing something
      // else...)
      if (newDraftFragment != null && !newDraftFragment.isDetached()) {
        // The second argument is true when READ_CONTACTS is denied; the chips go only to a
        // fragment that exists and is attached.
        newDraftFragment.setContactListOnInputs(ContactUtils
            .chipListFromContactList(contactList,
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_DENIED));
      }
    } else if (taskFragment instanceof AttachmentTaskFragment) {
      // The field is taken from the callback because it is null after the activity is recreated.
      attachmentTaskFragment = (AttachmentTaskFragment) taskFragment;
      // A null attachment is an error: any destination file the task made is deleted, the deletion
      // result logged, and an error toast shown.
      if (attachmentTaskFragment.attachment != null) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NewDraftFragment newDraftFragment = (NewDraftFragment) fragmentManager
            .findFragmentByTag(NewDraftFragment.TAG);

        // If the fragment is not detached from screen (and is still alive while doing something
        // else...)
        if (newDraftFragment != null && !newDraftFragment.isDetached()) {
          newDraftFragment.attachmentSelected(attachmentTaskFragment.attachment);
        }
      } else {
        if (attachmentTaskFragment.destinationFile != null) {
          Log.e(TAG, "File " + attachmentTaskFragment.destinationFile.getAbsolutePath()
              + " deleted: "
              + attachmentTaskFragment.destinationFile.delete());
        }
        Toast.makeText(this, getString(R.string.add_attachment_error), Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onFailure(@NonNull TaskFragment taskFragment) {
    // The failure flag stops onStart from retrying the import; failures of other tasks are not
    // handled here.
    if (taskFragment == contactTaskFragment) {
      Toast.makeText(this, R.string.contactTaskFragment_import_failure_toast, Toast.LENGTH_SHORT)
          .show();
      SettingsManager.setContactListUpdatedFailure();
    }
  }


  ///////////////////////////////
  // PermissionCallbacks
  ///////////////////////////////

  @Override
  public void onFinished(@NonNull String permission, boolean showDialog) {
    // commitAllowingStateLoss lets the removal run even after the state has been saved, where
    // commit would throw.
    if (permissionFragment != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(permissionFragment).commitAllowingStateLoss();
    }

    switch (permission) {
      case Manifest.permission.READ_CONTACTS:
        // Only a flag is set; the contact task or chooser starts in onResumeFragments, when
        // fragment transactions are allowed.
        showContactDialog = showDialog;
        break;
      case Manifest.permission.READ_EXTERNAL_STORAGE:
        showFileChooser = showDialog;
        break;
    }

  }

  /**
   * When a new attachment is to be added request read permission and open a file chooser
   */
  @Override
  public void onAddAttachment(@NonNull String attachmentPath) {
    // onUriAttached needs this path once the chooser returns a URI.
    this.attachmentPath = attachmentPath;

    if (ContextCompat
        .checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      showPermissionFragment(Manifest.permission.READ_EXTERNAL_STORAGE);
    } else {
      showFileChooser();
    }
  }

  @Override
  public void onSendDraft(@NonNull Draft draft) {
    // Sends the draft key with the current folder and mailbox to MailListActivity; CLEAR_TOP
    // brings an existing instance forward and finishes the activities above it.
    Intent i = new Intent(this, MailListActivity.class);
    i.setAction("it.soltaria.mobile.legalmail.SEND_DRAFT");
    i.putExtra("draftPrimaryKey", draft.getPrimaryKey());
    i.putExtra("folderId", currentFolderId);
    i.putExtra("folderName", currentFolderName);
    i.putExtra("mailboxId", currentMailboxId);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);

  }


  /////////////////////
  // Private
  /////////////////////

  private void showFileChooser() {
    // GET_CONTENT with any MIME type and CATEGORY_OPENABLE offers only content that can be opened
    // as a stream.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);

    LegalMail.setFilePickerShown(true);
    startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_SELECT);
  }

  private void onUriAttached(@NonNull Uri uri) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // An existing task under the tag is reused; a new one starts only when none exists and a path
    // is known, and the path is cleared in both cases.
    attachmentTaskFragment = (AttachmentTaskFragment) fragmentManager
        .findFragmentByTag(AttachmentTaskFragment.TAG);

    if (attachmentTaskFragment == null && attachmentPath != null) {
      attachmentTaskFragment = AttachmentTaskFragment.newInstance(this.currentMailboxId, uri, attachmentPath);
      attachmentTaskFragment.show(fragmentManager, AttachmentTaskFragment.TAG);
    }
    attachmentPath = null;
  }


  private void showContactTaskFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Looking up the tag first keeps a second contact dialog from opening when one is already
    // shown.
    contactTaskFragment = (ContactTaskFragment) fragmentManager
        .findFragmentByTag(ContactTaskFragment.TAG);

    if (contactTaskFragment == null) {
      contactTaskFragment = new ContactTaskFragment();
      contactTaskFragment.show(fragmentManager, ContactTaskFragment.TAG);
    }
  }

  private void showPermissionFragment(@NonNull String permission) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    permissionFragment = (PermissionFragment) fragmentManager
        .findFragmentByTag(PermissionFragment.TAG);

    // As with the contact task, a permission fragment already under the tag is reused instead of
    // adding another.
    if (permissionFragment == null) {
      permissionFragment = PermissionFragment.newInstance(permission);
      FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      ft.add(permissionFragment, PermissionFragment.TAG).commit();
    }
  }

  @Override
  protected void processIntent(@NonNull Intent intent) {
    Log.d(TAG, "processIntent(" + intent + ")");
    // These extras may be absent; only the ACTION_VIEW branch supplies defaults for them.
    String mailboxId = intent.getStringExtra("mailboxId");
    String folderId = intent.getStringExtra("folderId");
    String folderName = intent.getStringExtra("folderName");

    // An intent without an action is ignored, and no fragment is created.
    if (intent.getAction() != null) {

      switch (intent.getAction()) {
        case ACTION_CREATE_DRAFT:
          handleCreateDraft(mailboxId, folderId, folderName, null);
          break;
        case ACTION_CREATE_DRAFT_FROM_MAIL:
          String draftFromMailPK = intent.getStringExtra(EXTRA_DRAFT_FROM_MAIL_PRIMARY_KEY);

          handleCreateDraftFromMail(mailboxId, folderId, folderName, draftFromMailPK,
              (DraftUtils.DraftType) getIntent().getSerializableExtra(EXTRA_DRAFT_TYPE));
          break;
        case ACTION_EDIT_DRAFT:
          String draftPrimaryKey = intent.getStringExtra(EXTRA_DRAFT_PRIMARY_KEY);

          handleEditDraft(mailboxId, folderId, folderName, draftPrimaryKey);
          break;
        case Intent.ACTION_VIEW:
          // A 'mailto' link carries the recipient after the "mailto:" prefix, before any "?".
          String recipient = "mailto".equals(getIntent().getScheme()) && (
              getIntent().getDataString().length() > 7) ?
              getIntent().getDataString().substring(7).split("\\?")[0] : null;

          if (TextUtils.isEmpty(mailboxId)) {
            Account account = AccountUtils.getCurrentAccount();
            if (account != null) {
              mailboxId = AccountUtils.getMailboxIdFor(account);
            }
          }

          if (TextUtils.isEmpty(folderId)) {
            folderId = FolderUtils.SystemFolder.INBOX.remoteId;
          }

          if (TextUtils.isEmpty(folderName)) {
            folderName = getString(R.string.inbox);
          }

          // With no mailbox, neither from the extras nor from an account, the intent goes to the
          // base class instead.
          if (!TextUtils.isEmpty(mailboxId)) {
            handleCreateDraft(mailboxId, folderId, folderName, recipient);
          } else {
            super.processIntent(intent);
          }
          break;
        default:
          super.processIntent(intent);
      }

    }
  }


  /**
   * Records mailbox and folder in base-class fields, which onSendDraft and onUriAttached read
   * later, then replaces whatever is in contentFrame with a new draft for the optional recipient.
   */
  private void handleCreateDraft(@NonNull String mailboxId, @NonNull String currentFolderId,
      @NonNull String currentFolderName, @Nullable String recipient, @Nullable Uri... attachments) {
    this.currentMailboxId = mailboxId;
    this.currentFolderId = currentFolderId;
    this.currentFolderName = currentFolderName;

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.contentFrame,
        NewDraftFragment.newInstance(this.currentMailboxId, this.currentFolderId, recipient, (Uri[]) null),
        NewDraftFragment.TAG);
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    fragmentTransaction.commit();
  }

  /**
   * Replacing under the same tag means a newly delivered intent drops the current fragment and
   * loads the given draft into a new one.
   */
  private void handleEditDraft(@NonNull String mailboxId, @NonNull String currentFolderId,
      @NonNull String currentFolderName, @NonNull String draftPrimaryKey) {
    this.currentMailboxId = mailboxId;
    this.currentFolderId = currentFolderId;
    this.currentFolderName = currentFolderName;

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.contentFrame,
        NewDraftFragment.newInstance(this.currentMailboxId, this.currentFolderId, draftPrimaryKey),
        NewDraftFragment.TAG);
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    fragmentTransaction.commit();
  }


  /**
   * The new fragment gets the source mail's key and the draft type, which DraftUtils.DraftType
   * defines.
   */
  private void handleCreateDraftFromMail(@NonNull String mailboxId,
      @NonNull String currentFolderId, @NonNull String currentFolderName,
      @NonNull String draftFromMailPrimaryKey, @NonNull DraftUtils.DraftType draftType) {
    this.currentMailboxId = mailboxId;
    this.currentFolderId = currentFolderId;
    this.currentFolderName = currentFolderName;

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.contentFrame,
        NewDraftFragment.newInstance(this.currentMailboxId, this.currentFolderId, draftFromMailPrimaryKey,
            draftType),
        NewDraftFragment.TAG);
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

    fragmentTransaction.commit();
  }


  /**
   * This layout must contain contentFrame, because all three handle methods replace that
   * container.
   */
  @Override
  protected int layoutResId() {
    return R.layout.a_newdraft;
  }
}
