/*
 * Hosts the mailbox screen: a mail list, or a draft list for drafts and outbox folders, fills
 * contentFrame, and an opened mail goes into contentFrameDetail when the layout has one or into
 * MailDetailActivity when it does not. Fragment callbacks for delete, move, seen and spam are
 * forwarded to ActionManager, and nothing is changed here directly. Deleting or sending shows an
 * undo snackbar tagged with its action ids. The "Action added" event dismisses the matching
 * snackbar, and the snackbar's click unschedules those ids. On resume the activity consumes
 * notification extras and requests the SMS state once per mailbox; the success event shows an SMS
 * alert, which is deferred through a BiometricAsked subscription while a biometric prompt is
 * pending.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.DeleteFolderContentNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.SMSStateNetworkCall;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;
import it.soltaria.mobile.legalmail.util.SnackbarUtils;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Root activity of the application
 * <p/>
 * It is a {@link BaseActivity} that has the responsibility to show the {@link MailListFragment} and the {@link MailDetailFragment}.
 * <p/>
 * The {@link MailListFragment} is contained in a specific container so can be on tablets the two fragments must be displayed at the same time while on
 * smaller devices is better to launch a dedicated activity to show {@link MailDetailFragment}, for this reason two layouts are required and the usage
 * of the {@link MailDetailFragment} depends on the layout.
 */
public class MailListActivity extends BaseActivity
        implements MailListFragment.MailListFragmentListener, MailDetailFragment.MailDetailFragmentListener, DraftListFragment.DraftListFragmentListener {

  /**
   * Passed to the superclass constructor and used as the log tag in every Log call below.
   */
  public static final String TAG = "MailListActivity";

  /**
   * Intent action handled by processIntent. It reads the draftPrimaryKey extra and sends that
   * draft instead of passing the intent to the superclass.
   */
  public static final String ACTION_SEND_DRAFT = "it.soltaria.mobile.legalmail.SEND_DRAFT";

  /**
   * Values of the notification "type" extra that handleNotification acts on. A notification with
   * any other type still has its extras cleared but opens nothing.
   */
  private static class NotificationType {
    public static final String NEW_MAIL = "NEW_MAIL";
  }

  /**
   * Monitor for every read and write of snackbar. The undo creators, the onPause dismissal and the
   * "Action added" handler therefore all see the same reference.
   */
  @NonNull
  private final Object snackbarLock = new Object();
  /**
   * The pending snackbar.
   */
  @Nullable
  private Snackbar snackbar;
  /**
   * Built on the first showSortPopupMenu call and reused after that. onFolderChanged resets it to
   * null, so the next opening inflates it again and re-reads the stored order.
   */
  @Nullable
  private PopupMenu sortPopupMenu;
  /**
   * Set from the showMailboxAlias extra in processIntent and consumed in onResume. The alias
   * screen is therefore shown once per request, and only after the activity is resumed.
   */
  private boolean isMailboxAliasRequired = false;

  /**
   * The superclass receives TAG.
   */
  public MailListActivity() {
    super(TAG);
  }

  /**
   * Get the {@link MailListFragment MailListFragment} shown in this activity.
   *
   * @return the {@link MailListFragment MailListFragment} shown in this activity
   */
  @Nullable
  private MailListFragment mailListFragment() {
    // Looked up by tag, so it is null while DraftListFragment occupies contentFrame: replacing
    // contentFrame removes the other list.
    return (MailListFragment) getSupportFragmentManager().findFragmentByTag(MailListFragment.TAG);
  }

  /**
   * Counterpart of mailListFragment for drafts and outbox folders. It returns null while the mail
   * list is shown.
   */
  private DraftListFragment draftListFragment() {
    return (DraftListFragment) getSupportFragmentManager().findFragmentByTag(DraftListFragment.TAG);
  }

  /**
   * Get the {@link MailDetailFragment MailDetailFragment} shown in this activity.
   *
   * @return the {@link MailDetailFragment MailDetailFragment} shown in this activity
   */
  @Nullable
  private MailDetailFragment mailDetailFragment() {
    // A fragment is registered under this tag only in the two-pane branch of onMailChanged.
    return (MailDetailFragment) getSupportFragmentManager().findFragmentByTag(MailDetailFragment.TAG);
  }

  /**
   * The four feature flags are read by the base activity. Each event name added here is delivered
   * to processEvent. BiometricAsked is not listed: it is subscribed only on demand.
   */
  @Override
  protected void setup(@NonNull Bundle features, @NonNull Set<String> eventsToSubscribe) {
    features.putBoolean("feature_toolbar", true);
    features.putBoolean("feature_drawer", true);
    features.putBoolean("feature_drawerToggle", true);
    features.putBoolean("feature_fab", true);

    eventsToSubscribe.addAll(Arrays.asList(
        "Action added",
        "DeleteFolderContentNCFailure",
        "SMSStateNetCallSuccess",
        "SMSStateNetCallFailure"
    ));
  }

  @Override
  protected void onFABPressed() {
    showNewDraft();
  }

  @Override
  public void lockUI() {
    super.lockUI();

    // Uses the same drafts/outbox test that onFolderChanged uses to choose the fragment, so the
    // lock reaches whichever list is currently in contentFrame.
    if (FolderUtils.isDraft(currentMailboxId, currentFolderId)
        || FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
      draftListFragment().lockFragmentUI();
    } else {
      mailListFragment().lockFragmentUI();
    }
  }

  @Override
  public void unlockUI() {
    super.unlockUI();

    // Mirrors lockUI so that unlocking reaches the same fragment that was locked.
    if (FolderUtils.isDraft(currentMailboxId, currentFolderId)
        || FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
      draftListFragment().unlockFragmentUI();
    } else {
      mailListFragment().unlockFragmentUI();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onPostCreate(@Nullable Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Applies the inherited current folder name. onFolderChanged sets it again whenever it
    // replaces the list.
    setTitle(currentFolderName);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // handle notification
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      handleNotification(bundle);
    }

    // Ask for the SMS state if not asked yet
    if (!DataManager.getInstance().isAlreadyAskedSMSState(currentMailboxId) && !SettingsManager.isSmsNotificationDenied(currentMailboxId)) {
      NetworkManager.getInstance().smsState(currentMailboxId);
    }

    // The extra is removed and the flag cleared before the alias screen is shown. A later resume
    // therefore does not show it again.
    if (isMailboxAliasRequired) {
      getIntent().removeExtra("showMailboxAlias");
      showNewMailboxAlias(AccountUtils.getAccount(currentMailboxId));
      isMailboxAliasRequired = false;
    }

    if (currentMailboxId != null) {
      // Session and mailbox info are refreshed when support is enabled for this mailbox, or when
      // the inherited responses collection holds fewer than two entries.
      if (SupportManager.getInstance().isEnableSupport(currentMailboxId) || responses.size() < 2) {
        NetworkManager.getInstance().session(currentMailboxId);
        NetworkManager.getInstance().mailboxInfo(currentMailboxId);
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Dismisses the pending undo snackbar and drops the reference, so "Action added" events that
    // arrive after the pause find no snackbar to match.
    synchronized (snackbarLock) {
      if (snackbar != null) {
        snackbar.dismiss();
        snackbar = null;
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Removes the on-demand BiometricAsked subscription made in processEvent. It is made again
    // only if an SMS state arrives while a biometric prompt is pending.
    EventDispatcher.getInstance().unsubscribe(this, "BiometricAsked");
  }


  @Override
  public boolean onCreateOptionsMenu(@NonNull Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.a_menu_root, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
    // Returning false while finishing keeps the menu from being shown.
    if (isFinishing()) {
      return false;
    }

    final MenuItem clearMenuItem = menu.findItem(R.id.m_main_clear);
    // Clear is offered only in trash or spam, the same rule clearFolder checks before opening its
    // dialog.
    boolean visibility = FolderUtils.isTrash(currentMailboxId, currentFolderId) || FolderUtils.isSpam(currentMailboxId, currentFolderId);
    setMenuItemVisibility(clearMenuItem, visibility);

    final MenuItem searchMenuItem = menu.findItem(R.id.m_main_search);
    // Search is hidden in drafts and outbox, whose list is a DraftListFragment.
    visibility = !FolderUtils.isDraft(currentMailboxId, currentFolderId) && !FolderUtils.isOutbox(currentMailboxId, currentFolderId);
    setMenuItemVisibility(searchMenuItem, visibility);

    final MenuItem sortMenuItem = menu.findItem(R.id.m_main_sort_menu);
    // Sort is hidden in drafts, outbox and sent. The popup's handlers call mailListFragment(), so
    // the draft folders must not reach them.
    visibility = !FolderUtils.isDraft(currentMailboxId, currentFolderId)
        && !FolderUtils.isOutbox(currentMailboxId, currentFolderId)
        && !FolderUtils.isSent(currentMailboxId, currentFolderId);
    setMenuItemVisibility(sortMenuItem, visibility);


    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.m_main_clear:
        clearFolder();
        return true;

      case R.id.m_main_search: {
        // Search runs in its own activity, scoped by the current mailbox, folder id and folder
        // name extras.
        final Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("mailboxId", currentMailboxId);
        intent.putExtra("folderId", currentFolderId);
        intent.putExtra("folderName", currentFolderName);
        startActivity(intent);
        return true;
      }

      case R.id.m_main_sort_menu:
        showSortPopupMenu();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void handleNotification(@NonNull Bundle bundle) {
    // -1 is the default when the extra is absent, so only a real id cancels the posted
    // notification. The extra is then removed so the cancel runs once.
    int notificationID = bundle.getInt("notificationID", -1);
    if (notificationID != -1) {
      NotificationManagerCompat.from(this).cancel(notificationID);
      getIntent().removeExtra("notificationID");
    }

    String incomingMailboxId = bundle.getString("mailboxId");
    String incomingFolderId = bundle.getString("folderId");
    String incomingMailId = bundle.getString("mailId");
    String incomingType = bundle.getString("type");

    // All four values must be non-empty. If any is missing, the method returns and leaves these
    // extras untouched.
    if (TextUtils.isEmpty(incomingMailboxId) || TextUtils.isEmpty(incomingFolderId) || TextUtils.isEmpty(incomingMailId) || TextUtils.isEmpty(incomingType)) {
      // the extras do not describe a notified mail
      return;
    } else {
      // clear Intent
      getIntent().removeExtra("mailboxId");
      getIntent().removeExtra("folderId");
      getIntent().removeExtra("mailId");
      getIntent().removeExtra("type");
    }

    // Only NEW_MAIL opens anything, and only when the mail already exists in the local store
    // reached through the inherited realm.
    if (incomingType.equals(NotificationType.NEW_MAIL)) {
      final DataManager dataManager = DataManager.getInstance();

      final Mail targetMail = dataManager.fetchMail(realm, incomingMailboxId, incomingFolderId, incomingMailId);
      if (targetMail != null) {
        Folder targetFolder = dataManager.fetchFolder(realm, incomingMailboxId, incomingFolderId);

        // If the folder is not stored locally, the inbox label stands in as the title passed to
        // openMail.
        String folderName = targetFolder != null ? targetFolder.getDisplayName() : MailListActivity.this.getString(R.string.inbox);
        openMail(incomingMailboxId, incomingFolderId, folderName, incomingMailId);
      }
    }

  }

  @Override
  protected void onFolderChanged() {
    super.onFolderChanged();

    // The list is replaced only when none exists or the shown one belongs to a different mailbox
    // or folder. Reselecting the same folder keeps the current fragment instance.
    if (FolderUtils.isDraft(currentMailboxId, currentFolderId) || FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
      final DraftListFragment draftListFragment = draftListFragment();
      if (draftListFragment == null
          || !TextUtils.equals(draftListFragment.currentMailboxId, currentMailboxId)
          || !TextUtils.equals(draftListFragment.currentFolderId, currentFolderId)) {

        final DraftListFragment fragment = DraftListFragment.newInstance(currentMailboxId, currentFolderId);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Replacing contentFrame removes the mail list, which is why mailListFragment() returns
        // null in these folders.
        ft.replace(R.id.contentFrame, fragment, DraftListFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();

        setTitle(currentFolderName);
        // Dropping the popup and invalidating the menu makes onPrepareOptionsMenu recompute clear,
        // search and sort visibility for the new folder type.
        sortPopupMenu = null;
        ActivityCompat.invalidateOptionsMenu(this); // Update contextual menu
      }
    } else {
      final MailListFragment fragment = mailListFragment();
      if (fragment == null || !TextUtils.equals(fragment.currentMailboxId, currentMailboxId) || !TextUtils.equals(fragment.currentFolderId, currentFolderId)) {

        final MailListFragment newFragment = MailListFragment.newInstance(currentMailboxId, currentFolderId);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.contentFrame, newFragment, MailListFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets this replacement run even after the activity state has been
        // saved, at the cost of not recording it in that saved state.
        ft.commitAllowingStateLoss();

        setTitle(currentFolderName);
        sortPopupMenu = null;
        ActivityCompat.invalidateOptionsMenu(this); // Update contextual menu
      }
    }
  }

  private void closeDetail() {
    // Looks up the fragment by container id rather than tag, so whatever sits in
    // contentFrameDetail is removed. On layouts without that container nothing is found.
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment mailDetailFragment = fragmentManager.findFragmentById(R.id.contentFrameDetail);
    if (mailDetailFragment != null) {
      fragmentManager.beginTransaction().remove(mailDetailFragment).commit();
    }
    // Clearing currentMailId and invalidating the menu makes the options menu reflect that no mail
    // is open. Delete and move call this after acting on the open mail.
    currentMailId = null;
    // Update contextual menu
    ActivityCompat.invalidateOptionsMenu(this);
  }

  /**
   * Called when the mailId has changed.
   */
  @Override
  protected void onMailChanged() {
    super.onMailChanged();

    // A null mail id means the detail should close. Otherwise the container's presence in the
    // layout decides between the two-pane and single-pane paths.
    if (currentMailId == null) {
      closeDetail();
    } else {
      if (findViewById(R.id.contentFrameDetail) != null) {
        final FragmentManager fm = getSupportFragmentManager();

        final FragmentTransaction ft = fm.beginTransaction();
        // The new detail fragment replaces any previous one in the pane. The false flag is passed
        // straight to MailDetailFragment.newInstance.
        ft.replace(R.id.contentFrameDetail, MailDetailFragment.newInstance(currentMailboxId, currentFolderId, currentMailId, false), MailDetailFragment.TAG);
        ft.commit();

        ActivityCompat.invalidateOptionsMenu(this);
      } else {
        // the detail activity must be shown
        final Intent intent = new Intent(this, MailDetailActivity.class)
            .setAction("it.soltaria.mobile.legalmail.OPEN_MAIL")
            .putExtra("mailboxId", currentMailboxId)
            .putExtra("folderId", currentFolderId)
            .putExtra("mailId", currentMailId);
        // Cleared before launch, so this activity does not keep tracking a mail as open while
        // MailDetailActivity shows it. A later delete of that mail therefore skips closeDetail.
        currentMailId = null;
        startActivity(intent);
      }
    }
  }

  /**
   * Clear the messages contained in this folder. It works only on trash and spam.
   */
  private void clearFolder() {
    // Same trash/spam rule as the clear menu item. Any other folder returns without showing a
    // dialog.
    if (!FolderUtils.isSpam(currentMailboxId, currentFolderId) && !FolderUtils.isTrash(currentMailboxId, currentFolderId)) {
      return;
    }

    // Both texts format the current folder name into their strings. Only the confirm button issues
    // the network delete, and its failure returns as the DeleteFolderContentNCFailure event.
    new AlertDialog.Builder(this)
        .setTitle(String.format(MailListActivity.this.getString(R.string.dialog_clear_folder_title), currentFolderName))
        .setMessage(String.format(MailListActivity.this.getString(R.string.dialog_clear_folder_message), currentFolderName))
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            NetworkManager.getInstance().deleteFolderContent(currentMailboxId, currentFolderId);
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        }).show();
  }


  /**
   * Show the sort popup menu.
   */
  private void showSortPopupMenu() {
    // The anchor is the toolbar's sort item view, looked up by the menu item id.
    final View anchor = findViewById(R.id.m_main_sort_menu);
    // Built only once per folder, because onFolderChanged resets the field. Later calls just show
    // the existing popup.
    if (sortPopupMenu == null) {
      sortPopupMenu = new PopupMenu(this, anchor);

      sortPopupMenu.inflate(R.menu.menu_sort_mails);
      findViewById(R.id.m_main_sort_menu).setVisibility(View.VISIBLE);

      // The checked entry reflects the stored order: by date when isOrderedByDate, otherwise
      // unseen first.
      if (SettingsManager.isOrderedByDate()) {
        sortPopupMenu.getMenu().findItem(R.id.sort_most_recent_date).setChecked(true);
      } else {
        sortPopupMenu.getMenu().findItem(R.id.sort_unseen_first).setChecked(true);
      }

      sortPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(@NonNull MenuItem item) {
          // Each choice saves the order in SettingsManager, then asks the mail list to re-sort
          // with it.
          switch (item.getItemId()) {
            case R.id.sort_most_recent_date:
              item.setChecked(!item.isChecked());
              SettingsManager.setOrderMails(MailUtils.SortBy.Date);
              mailListFragment().sort();
              return true;

            case R.id.sort_unseen_first:
              item.setChecked(true);
              SettingsManager.setOrderMails(MailUtils.SortBy.Unseen);
              mailListFragment().sort();
              return true;

            default:
              return false;
          }
        }
      });
    }

    sortPopupMenu.show();
  }

  @Override
  protected void onRefresh() {
    // Only the mail list receives the refresh; in drafts and outbox, mailListFragment() is null
    // and nothing is forwarded.
    super.onRefresh();

    final MailListFragment fragment = mailListFragment();
    if (fragment != null) {
      fragment.onRefresh();
    }
  }

  @Override
  public void onSelectMail(@NonNull Mail mail) {
    // When offline, a mail whose body is null is not opened; the user gets a toast instead.
    if(!LegalMail.networkAvailable() && mail.getBody() == null) {
      Toast.makeText(this, getString(R.string.mail_not_available_offline), Toast.LENGTH_SHORT).show();
    } else {
      final Folder incomingFolder = DataManager.getInstance().fetchFolder(realm, mail.getMailboxId(), mail.getFolderId());
      // Same fallback as handleNotification: if the folder is not stored, the inbox label is used.
      String folderName = incomingFolder != null ? incomingFolder.getDisplayName() : getString(R.string.inbox);
      openMail(mail.getMailboxId(), mail.getFolderId(), folderName, mail.getMailId());
    }
  }

  /**
   * A draft has been selected.
   *
   * @param draft the draft selected
   */
  @Override
  public void onSelectDraft(@NonNull Draft draft) {
    Log.d(TAG, "onSelectDraft(" + draft + ")");
    // A draft scheduled for sending opens as its stored mail, if that mail exists. A draft pending
    // deletion is only logged. Any other draft reopens in the editor.
    if (DraftUtils.willBeSent(draft)) { // if this draft will be sent
      Mail mail = DataManager.getInstance().fetchMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
      if (mail != null) {
        onSelectMail(mail);
      } else {
        Log.w(TAG, "It seems that selected " + draft + " will be sent but it is not yet created!");
      }
    } else if (DraftUtils.willBeDeleted(draft)) {
      Log.w(TAG, "It seems that selected " + draft + " will be deleted!");
    } else {
      showNewDraft(draft);
    }
  }

  @Override
  public void onCancelSendDraft(@NonNull Draft draft) {
    Log.d(TAG, "onCancelSendDraft(" + draft + ")");
    // Cancelling is attempted only for drafts that willBeRetry accepts. For any other draft the
    // user just sees the failure toast.
    if (DraftUtils.willBeRetry(draft)) {
      ActionManager.getInstance().cancelSendDraft(draft);
      Toast.makeText(this, R.string.action_cancel_send_draft, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, R.string.action_cancel_send_draft_failed, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The delete action on one or more mails.
   * <p/>
   * Here are defined also the behaviour in the case the detail fragment must be closed or not.
   * Nothing gets deleted here since it just sends an action to the manager which is supposed to take care of the deletion.
   *
   * @param mails the mails to delete
   */
  @Override
  public void onDeleteAction(@NonNull Mail... mails) {
    // send the action to the manager
    final String actionId = ActionManager.getInstance().deleteMail(currentMailboxId, mails);

    // Show the undo snackbar
    synchronized (snackbarLock) {

      // The plural is chosen by count. For example, three mails select the plural form with 3
      // substituted; the snackbar stays up for 5000 ms.
      String messageText = MailListActivity.this.getResources().getQuantityString(R.plurals.mails_deleted, mails.length, mails.length);
      MailListActivity.this.snackbar =
          SnackbarUtils.makeGenericError(findViewById(R.id.coordinatorLayout), messageText, 5000, new ActionSnackbarListener(actionId));

      // A single action id is stored as a String tag. The draft path stores a String[], and
      // processEvent tells them apart with instanceof.
      MailListActivity.this.snackbar.getView().setTag(actionId);
      MailListActivity.this.snackbar.show();
    }

    // Check if the detail activity must be closed
    for (Mail mail : mails) {
      // If the open detail shows one of the deleted mails, the detail is closed.
      if (currentMailId != null && currentMailId.equals(mail.getMailId())) {
        closeDetail();
      }
    }

    ActivityCompat.invalidateOptionsMenu(this);
  }

  @Override
  public void onDeleteAction(@NonNull Draft[] drafts) {
    // ActionManager returns a list of action ids, and the undo snackbar must unschedule every one
    // of them.
    final List<String> actionIdList = ActionManager.getInstance().deleteDrafts(currentMailboxId, drafts);

    // Show the undo snackbar
    synchronized (snackbarLock) {

      String messageText = MailListActivity.this.getResources().getQuantityString(R.plurals.mails_deleted, drafts.length, drafts.length);
      // The ids go into a String[] because both the tag and ActionSnackbarListener take an array.
      final String[] actionIds = actionIdList.toArray(new String[actionIdList.size()]);
      MailListActivity.this.snackbar =
          SnackbarUtils.makeGenericError(findViewById(R.id.coordinatorLayout), messageText, 5000,
              new ActionSnackbarListener(actionIds));

      // The array tag lets processEvent dismiss this snackbar when an event carries any one of
      // these ids.
      MailListActivity.this.snackbar.getView().setTag(actionIds);
      MailListActivity.this.snackbar.show();
    }

    // Check if the detail activity must be closed
    for (Draft draft : drafts) {
      // Compares each draft's mail id with the open mail, as the mail delete does.
      if (currentMailId != null && currentMailId.equals(draft.getMailId())) {
        closeDetail();
      }
    }

    ActivityCompat.invalidateOptionsMenu(this);
  }

  /**
   * Mark as seen one or more mails.
   * It just sends the action to the manager, nothing is handled here.
   *
   * @param mails the mails to mark as seen
   */
  @Override
  public void onSeenAction(@NonNull Mail... mails) {
    final ActionManager actionManager = ActionManager.getInstance();
    actionManager.markAsSeen(currentMailboxId, mails);
  }

  /**
   * Mark as unseen one or more mails.
   * It just sends the action to the manager, nothing is handled here.
   *
   * @param mails the mails to mark as unseen
   */
  @Override
  public void onUnseenAction(@NonNull Mail... mails) {
    final ActionManager actionManager = ActionManager.getInstance();
    actionManager.markAsUnseen(currentMailboxId, mails);
  }

  /**
   * Mark as spam one or more mails.
   * It just sends the action to the manager, nothing is handled here.
   *
   * @param mails the mails to mark as spam
   */
  @Override
  public void onMarkAsSpamAction(@NonNull Mail... mails) {
    final ActionManager actionManager = ActionManager.getInstance();
    actionManager.markAsSpam(currentMailboxId, mails);
  }

  /**
   * Mark as not spam one or more mails.
   * It just sends the action to the manager, nothing is handled here.
   *
   * @param mails the mails to mark as not spam
   */
  @Override
  public void onMarkAsNotSpamAction(@NonNull Mail... mails) {
    final ActionManager actionManager = ActionManager.getInstance();
    actionManager.markAsNotSpam(currentMailboxId, mails);
  }

  /**
   * The move action on one or more mails.
   * <p/>
   * To move the mail a {@link ChooseFolderDialogFragment ChooseFolderDialogFragment} is required.
   * Nothing gets moved here since it just sends an action to the manager which is supposed to take care of the move.
   *
   * @param mails the mails to move
   */
  @Override
  public void onMoveAction(@NonNull final Mail... mails) {
    final FragmentManager fm = getSupportFragmentManager();

    // The dialog gets the current mailbox and folder. The move runs only when a folder is chosen,
    // since a null folder means nothing was picked.
    final ChooseFolderDialogFragment chooseFolderDialogFragment = ChooseFolderDialogFragment.newInstance(currentMailboxId, currentFolderId);
    chooseFolderDialogFragment.setOnChooseFolderListener(new ChooseFolderDialogFragment.OnChooseFolderListener() {
      @Override
      public void onFolderChoosed(@Nullable Folder folder) {
        if (folder != null) {
          ActionManager actionManager = ActionManager.getInstance();
          actionManager.moveMail(folder, mails);
          // The detail is closed after any move, even when the moved mails were not the open one.
          closeDetail();
        }
      }
    });
    // Shown under the tag "ChooseFolderDialogF" in this activity's fragment manager.
    chooseFolderDialogFragment.show(fm, "ChooseFolderDialogF");
  }

  @Override
  public void onReplyMail(@NonNull Mail mail) {
    // Reply, reply-all and forward differ only in the DraftType passed to showNewDraft.
    showNewDraft(mail, DraftUtils.DraftType.reply);
  }

  @Override
  public void onReplyAllMailReply(@NonNull Mail mail) {
    showNewDraft(mail, DraftUtils.DraftType.replyAll);
  }

  @Override
  public void onForwardMail(@NonNull Mail mail) {
    showNewDraft(mail, DraftUtils.DraftType.forward);
  }

  @Override
  protected void onIconSetChanged(final boolean isAlternativeIcon) {
    // Forwarded to whichever list currently fills contentFrame, chosen by the same drafts/outbox
    // test.
    if (FolderUtils.isDraft(currentMailboxId, currentFolderId) || FolderUtils.isOutbox(currentMailboxId, currentFolderId)) {
      draftListFragment().onIconSetChanged(isAlternativeIcon);
    } else {
      mailListFragment().onIconSetChanged(isAlternativeIcon);
    }
  }

  @Override
  public void processEvent(@NonNull Event event) {
    switch (event.tag) {
      case "Action added": {
        // The payload is an action id. The visible undo snackbar is dismissed when its tag holds
        // that id. For example, a tag of ["a","b"] with payload "b" dismisses it.
        final String actionId = (String) event.payload;

        synchronized (snackbarLock) {
          if (snackbar != null && snackbar.isShown()) {
            if (snackbar.getView().getTag() instanceof String[]) {
              final List<String> actionIdList = Arrays.asList((String[]) snackbar.getView().getTag());
              if (actionIdList.contains(actionId)) {
                snackbar.dismiss();
              }
            } else {
              // With a String tag the match is exact; an id belonging to another snackbar is only
              // logged.
              if (snackbar.getView().getTag().equals(actionId)) {
                snackbar.dismiss();
              } else {
                // The action for another activity
                Log.d(TAG, "Received an action not pending for the current caller");
              }
            }
          }
        }

        break;
      }

      case "DeleteFolderContentNCFailure": {
        final AbstractNetworkCall.NetworkResponseEvent networkEvent = (AbstractNetworkCall.NetworkResponseEvent) event;
        // The request identifies the mailbox and folder whose clearing failed. The error is shown
        // only if that folder is still the one on screen.
        final DeleteFolderContentNetworkCall.Request request = (DeleteFolderContentNetworkCall.Request) networkEvent.networkRequest;
        final String folderId = request.folderId;
        final String mailboxId = request.mailboxId;
        if (currentFolderId.equals(folderId) && currentMailboxId.equals(mailboxId)) {
          DeleteFolderContentNetworkCall.Response response = (DeleteFolderContentNetworkCall.Response) networkEvent.networkResponse;
          // The server's localized failure message is shown for 5000 ms, anchored to contentFrame.
          SnackbarUtils.makeGenericError(findViewById(R.id.contentFrame), response.localizedFailureMessage, 5000, null).show();
        }
        break;
      }

      case "SMSStateNetCallSuccess": {
        // The call's result says whether the server has SMS notifications active.
        SettingsManager.setSmsStateActive(currentMailboxId,
            ((SMSStateNetworkCall.Response) ((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).result);
        // The state is stored before the account lookup. If there is no account for the mailbox,
        // processEvent returns and shows no alert.
        final Account account = AccountUtils.getAccount(currentMailboxId);
        if(account == null) return;

        // While a biometric prompt is pending, the alert waits for the BiometricAsked event.
        // Otherwise it appears only when this mailbox has not been asked yet and the stored state
        // is active.
        if (DataManager.getInstance().getIsAskingForBiometric()) {
            // it is asking for the biometric so it is better to show the alert for SMS at the end of the occupation
            EventDispatcher.getInstance().subscribe(this, "BiometricAsked");
          } else if (!DataManager.getInstance().isAlreadyAskedSMSState(currentMailboxId) && SettingsManager.isSmsStateActive(currentMailboxId)) {
            showSMSAlert(account);
          }
        break;
      }

      case "SMSStateNetCallFailure": {
        // The error is not handled
        DataManager.getInstance().setAlreadyAskedSMSState(true, currentMailboxId);
        SettingsManager.setSmsStateActive(currentMailboxId, false);
        break;
      }

      case "BiometricAsked": {
        Log.d(TAG, "BiometricAsked!");
        // The deferred path repeats the success handler's account and state checks before showing
        // the alert.
        final Account account = AccountUtils.getAccount(currentMailboxId);
        if(account == null) return;
        if (!DataManager.getInstance().isAlreadyAskedSMSState(currentMailboxId) && SettingsManager.isSmsStateActive(currentMailboxId)) {
          showSMSAlert(account);
        }
        break;

      }

      default:
        super.processEvent(event);
    }
  }

  private void showSMSAlert(@NonNull final Account account) {
    // The SMS state may arrive when the activity is already finishing
    if (isFinishing()) {
      return;
    }

    // Both dialogs can't be cancelled, so only their single button closes them. Which dialog
    // appears depends on whether the app may post notifications.
    if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
      String message = getString(R.string.sms_advice_text_with_notification, AccountUtils.getPrimaryAddressFor(account));
      new AlertDialog.Builder(this)
          .setTitle(getString(R.string.sms_title))
          .setMessage(message)
          .setCancelable(false)
          .setNeutralButton(getString(R.string.next), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              // Choosing next deactivates SMS notification on the server, marks the mailbox as
              // asked so onResume stops requesting the state, and records an "sms_disabled"
              // analytics event.
              NetworkManager.getInstance().deactivateSMSNotification(currentMailboxId);
              DataManager.getInstance().setAlreadyAskedSMSState(true, currentMailboxId);
              AnalyticsHelper.getInstance().sendEvent(new EventBuilder("sms_disabled"));
            }
          })
          .create().show();
    } else {
      String emailWithoutNotification = getString(R.string.sms_message_without_notification, AccountUtils.getPrimaryAddressFor(account));
      new AlertDialog.Builder(this)
          .setTitle(getString(R.string.sms_title))
          .setMessage(emailWithoutNotification)
          .setCancelable(false)
          .setNeutralButton(getString(R.string.sms_enable_push), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              // This path leaves the mailbox unmarked, so the state is requested and the alert
              // shown again on a later resume.
              openNotificationSettings();
            }
          })
          .create().show();

    }
  }

  private void openNotificationSettings() {
    Intent intent = new Intent();
    // Above API 25 the platform package extra is used. APIs 21 to 25 take the "app_package" and
    // "app_uid" extras instead. Older versions fall back to the app details screen through a
    // package: URI.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {//android 8 and later
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra("app_package", getPackageName());
      intent.putExtra("app_uid", getApplicationInfo().uid);
    } else {
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setData(Uri.parse("package:" + getPackageName()));
    }
    startActivity(intent);
  }

  @Override
  protected void processIntent(@NonNull Intent intent) {
    Log.d(TAG, "processIntent(" + intent + ")");

    // The three extras are read up front, but only the send-draft branch uses them directly. The
    // default branch lets the superclass read the intent itself.
    final String mailboxIdExtra = intent.getStringExtra("mailboxId");
    final String folderIdExtra = intent.getStringExtra("folderId");
    final String folderNameExtra = intent.getStringExtra("folderName");

    final String action = intent.getAction();

    // An intent without an action is not processed at all, and the superclass is not called for
    // it.
    if(action != null) {
      switch (action) {
        case ACTION_SEND_DRAFT: {
          final String draftIdExtra = intent.getStringExtra("draftPrimaryKey");
          handleSendDraft(mailboxIdExtra, folderIdExtra, folderNameExtra, draftIdExtra);
          break;
        }

        default: {
          // Records the alias request for onResume before the superclass handles the rest of the
          // intent.
          isMailboxAliasRequired = intent.getBooleanExtra("showMailboxAlias", false);
          super.processIntent(intent);
        }
      }
    }
  }

  /**
   * Handle the send of the selected draft.
   *
   * @param mailboxIdArg  the mailbox id
   * @param folderIdArg   the folder id
   * @param folderNameArg the folder name
   * @param draftIdArg    the draft id
   */
  private void handleSendDraft(@NonNull final String mailboxIdArg, @NonNull final String folderIdArg, @NonNull final String folderNameArg, @NonNull final String draftIdArg) {
    // The mailbox and folder are switched first, so the target folder is shown before the draft is
    // sent. Objects.equals also covers a null current id.
    if (!Objects.equals(currentMailboxId, mailboxIdArg)) {
      // update the selected mailbox
      setCurrentMailboxId(mailboxIdArg);
    }

    if (!Objects.equals(currentFolderId, folderIdArg)) {
      // update the selected folder
      setCurrentFolderId(folderIdArg, folderNameArg);
    }

    final DataManager dataManager = DataManager.getInstance();

    // If the draft is no longer stored, the method logs and returns without sending or showing a
    // snackbar.
    final Draft draft = dataManager.fetchDraft(draftIdArg);
    if (draft == null) {
      Log.w(TAG, "It seems that draft '" + draftIdArg + "' has been deleted while sending it!");
      return;
    }

    // send the action to the manager
    final ActionManager actionManager = ActionManager.getInstance();
    // The returned action id becomes both the snackbar tag and the id the undo unschedules.
    final String actionId = actionManager.sendDraft(draft);

    // Show the undo snackbar
    synchronized (snackbarLock) {
      // A success snackbar anchored at contentFrame offers undo for 5000 ms, under the same lock
      // as the delete snackbars.
      MailListActivity.this.snackbar =
          SnackbarUtils.makeGenericSuccess(findViewById(R.id.contentFrame), R.string.mail_sent, 5000, new ActionSnackbarListener(actionId));

      MailListActivity.this.snackbar.getView().setTag(actionId);
      MailListActivity.this.snackbar.show();
    }
  }

  @Override
  protected int layoutResId() {
    // The layout inflated for this activity. Whether it holds contentFrameDetail decides if
    // onMailChanged uses the in-activity pane.
    return R.layout.a_base;
  }

  /**
   * It defines the behaviour of the undo operation wrapped inside a snackbar.
   */
  private class ActionSnackbarListener implements View.OnClickListener {

    /**
     * Every action id created by one user operation: one for a mail delete or a send, possibly
     * several for a draft delete.
     */
    private final String[] actionIds;

    ActionSnackbarListener(String... actionIds) {
      this.actionIds = actionIds;
    }

    @Override
    public void onClick(View view) {
      // undo the action
      final ActionManager actionManager = ActionManager.getInstance();
      // Unschedules every id together, so one tap undoes the whole operation.
      actionManager.unscheduleActions(actionIds);

      // The mail list is re-sorted so the deleted mails show again. When the draft list is
      // showing, this lookup returns null and no sort runs.
      if(mailListFragment() != null) {
        // Sort to show deleted mails again
        mailListFragment().sort();
      }
    }
  }
}
