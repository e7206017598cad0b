/*
 * Shows one mail, or its envelope, an invoice, an order or an attached EML message, in the
 * contentFrame container, chosen by the intent's action. onCreate reads flags from the intent and,
 * when the layout has a contentFrameDetail view, keeps the activity open only for search, envelope
 * or EML requests. processIntent sends each known action to a handler that copies the intent
 * extras into the inherited current* fields and then replaces the fragment in contentFrame.
 * Delete, seen, spam and move callbacks from MailDetailFragment go to the ActionManager singleton
 * with currentMailboxId and then finish the activity. Reply and forward callbacks open a draft and
 * leave the activity open.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.Set;

/**
 * Hosts MailDetailFragment and receives its user actions through MailDetailFragmentListener.
 */
public class MailDetailActivity extends BaseActivity implements MailDetailFragment.MailDetailFragmentListener {


    public static final String TAG = "MailDetailActivity";


    /**
     * These action strings are compared with the intent action in onCreate, for the layout
     * decision, and in processIntent, for dispatch.
     */
    public static final String ACTION_SHOW_ENVELOPE = "it.soltaria.mobile.legalmail.SHOW_ENVELOPE";
    public static final String ACTION_SHOW_INVOICE = "it.soltaria.mobile.legalmail.SHOW_INVOICE";
    public static final String ACTION_SHOW_ORDER = "it.soltaria.mobile.legalmail.SHOW_ORDER";
    public static final String ACTION_OPEN_EML = "it.soltaria.mobile.legalmail.OPEN_EML";
    /**
     * Boolean flag to indicate if started for search: {@value}
     */
    @Deprecated
    public static final String EXTRA_SEARCH_MODE = "searchMode";

    /**
     * These three flags are set only in onCreate, from the launching intent. They decide whether a
     * layout with a detail frame keeps this activity.
     */
    private boolean isSearchMode;
    private boolean isShowEnvelope;
    private boolean isEmlMessage;

    public MailDetailActivity() {
        super(TAG);
    }

    /**
     * Turns on the toolbar and drawer and turns off the drawer toggle and the floating action
     * button, through keys in featureBundle. eventTagSet is not changed.
     */
    @Override
    protected void setup(@NonNull final Bundle featureBundle, @NonNull final Set<String> eventTagSet) {
        featureBundle.putBoolean("feature_toolbar", true);
        featureBundle.putBoolean("feature_drawer", true);
        featureBundle.putBoolean("feature_drawerToggle", false);
        featureBundle.putBoolean("feature_fab", false);
    }

    @Override
    protected int layoutResId() {
        return R.layout.a_base;
    }


    /**
     * Drawer groups with id Menu.NONE are hidden here. Every other group uses the base class rule.
     */
    @Override
    public boolean shouldShowDrawerMenuGroup(int groupId) {
        if (groupId == Menu.NONE) {
            return false;
        } else {
            return super.shouldShowDrawerMenuGroup(groupId);
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there is no intent, all three flags stay false, so on a layout with a detail frame
        // the activity finishes below.
        if (getIntent() != null) {
            isSearchMode = getIntent().getBooleanExtra(EXTRA_SEARCH_MODE, false);
            isShowEnvelope = ACTION_SHOW_ENVELOPE.equals(getIntent().getAction());
            isEmlMessage = ACTION_OPEN_EML.equals(getIntent().getAction());
        }

        // The layout counts as a phone layout when it contains contentFrameDetail.
        boolean phoneLayout = findViewById(R.id.contentFrameDetail) != null;

        if(phoneLayout) {
            // That frame is hidden only for search, envelope or EML requests. Any other request
            // finishes the activity and returns early, so no title or toolbar is set up.
            if (isSearchMode || isShowEnvelope || isEmlMessage) {
                findViewById(R.id.contentFrameDetail).setVisibility(View.GONE);
            } else {
                finish();
                return;
            }
        }

        setTitle("");
        // Up in the toolbar calls navigateUpOrBack with this activity and a null second argument.
        setToolbarAsUp(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUpOrBack(MailDetailActivity.this, null);
            }
        });
    }

    @Override
    protected void processIntent(@NonNull Intent intent) {
        Log.d(TAG, "processIntent(" + intent + ")");

        // Every extra is read whatever the action is. Each handler uses only the extras it takes,
        // and getStringExtra gives null for a missing key.
        final String mailboxId = intent.getStringExtra("mailboxId");
        final String folderId = intent.getStringExtra("folderId");
        final String folderName = intent.getStringExtra("folderName");
        final String mailId = intent.getStringExtra("mailId");
        final String attachmentId = intent.getStringExtra("attachmentId");
        final String invoiceId = intent.getStringExtra("invoiceId");
        final String orderId = intent.getStringExtra("orderId");

        // A null action, or one not listed in the switch, is passed to the base implementation.
        if(intent.getAction() != null) {
            switch (intent.getAction()) {

                case ACTION_SHOW_INVOICE:
                    handleShowInvoice(mailboxId, folderId, folderName, mailId, invoiceId);
                    break;

                case ACTION_SHOW_ORDER:
                    handleShowOrder(mailboxId, folderId, folderName, mailId, orderId);
                    break;

                case ACTION_SHOW_ENVELOPE:
                    handleShowEnvelope(mailboxId, folderId, folderName, mailId);
                    break;

                case ACTION_OPEN_EML:
                    handleOpenEml(mailboxId, folderId, folderName, mailId, attachmentId);
                    break;

                default:
                    super.processIntent(intent);
            }
        } else {
            super.processIntent(intent);
        }
    }

    @Override
    protected void onMailChanged() {
        // The base onMailChanged runs first. Then the content frame gets a normal detail fragment
        // for the current ids, with false as the last argument, where the envelope path passes
        // true.
        super.onMailChanged();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.contentFrame, MailDetailFragment.newInstance(currentMailboxId, currentFolderId, currentMailId, false), MailDetailFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Storing the ids in the inherited fields lets later callbacks use them. For example,
     * onDeleteAction reads currentMailboxId after this handler has set it.
     */
    protected void handleShowEnvelope(@NonNull String mailboxId, @NonNull String folderId, @NonNull String folderName, @NonNull String mailId) {
        Log.d(TAG, "handleShowEnvelope(" + mailboxId + ", " + folderId + ", " + folderName + ", " + mailId + ")");

        currentMailboxId = mailboxId;
        currentFolderId = folderId;
        currentFolderName = folderName;
        currentMailId = mailId;

        onEnvelopChanged();
    }

    /**
     * Also stores currentInvoiceId, which onInvoiceChanged uses both for the fragment and for its
     * tag.
     */
    protected void handleShowInvoice(@NonNull String mailboxId, @NonNull String folderId, @NonNull String folderName, @NonNull String mailId, @NonNull String invoiceId) {
        Log.d(TAG, "handleShowInvoice(" + mailboxId + ", " + folderId + ", " + folderName + ", " + mailId + ")");

        currentMailboxId = mailboxId;
        currentFolderId = folderId;
        currentFolderName = folderName;
        currentMailId = mailId;
        currentInvoiceId = invoiceId;

        onInvoiceChanged();
    }

    /**
     * Also stores currentOrderId for onOrderChanged.
     */
    protected void handleShowOrder(@NonNull String mailboxId, @NonNull String folderId, @NonNull String folderName, @NonNull String mailId, @NonNull String orderId) {
        Log.d(TAG, "handleShowOrder(" + mailboxId + ", " + folderId + ", " + folderName + ", " + mailId + ")");

        currentMailboxId = mailboxId;
        currentFolderId = folderId;
        currentFolderName = folderName;
        currentMailId = mailId;
        currentOrderId = orderId;

        onOrderChanged();
    }

    /**
     * All arguments may be null here, unlike the other handlers. They are stored as given.
     */
    protected void handleOpenEml(@Nullable String mailboxId, @Nullable String folderId, @Nullable String folderName, @Nullable String mailId, @Nullable String attachmentId) {

        currentMailboxId = mailboxId;
        currentFolderId = folderId;
        currentFolderName = folderName;
        currentMailId = mailId;
        currentAttachmentId = attachmentId;

        onEmlChanged();
    }

    /**
     * The fragment tag includes the attachment id. For attachmentId "a1" the tag is
     * MailDetailFragment.TAG + "_a1_detail", so each attachment has its own tag.
     */
    protected void onEmlChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.contentFrame, MailDetailFragment.newInstance(currentMailboxId, currentFolderId, currentMailId, currentAttachmentId), MailDetailFragment.TAG + "_" + currentAttachmentId + "_detail");
        ft.setCustomAnimations(R.anim.enter_push, R.anim.exit_push);
        ft.commit();
    }

    /**
     * Passes true to newInstance, where onMailChanged passes false. The tag carries no extra id,
     * so it is MailDetailFragment.TAG + "_detail".
     */
    protected void onEnvelopChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.contentFrame, MailDetailFragment.newInstance(currentMailboxId, currentFolderId, currentMailId, true), MailDetailFragment.TAG + "_detail");
        ft.setCustomAnimations(R.anim.enter_push, R.anim.exit_push);
        ft.commit();
    }

    /**
     * Built through newInstanceForInvoice. The tag embeds currentInvoiceId in the same way as the
     * EML tag embeds the attachment id.
     */
    protected void onInvoiceChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.contentFrame, MailDetailFragment.newInstanceForInvoice(currentMailboxId, currentFolderId, currentMailId, currentInvoiceId), MailDetailFragment.TAG + "_" + currentInvoiceId + "_detail");
        ft.setCustomAnimations(R.anim.enter_push, R.anim.exit_push);
        ft.commit();
    }

    /**
     * Built through newInstanceForOrder. The tag embeds currentOrderId.
     */
    protected void onOrderChanged() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.contentFrame, MailDetailFragment.newInstanceForOrder(currentMailboxId, currentFolderId, currentMailId, currentOrderId), MailDetailFragment.TAG + "_" + currentOrderId + "_detail");
        ft.setCustomAnimations(R.anim.enter_push, R.anim.exit_push);
        ft.commit();
    }


    /**
     * The mails are deleted in the mailbox stored by the last handler, and then the activity
     * closes.
     */
    @Override
    public void onDeleteAction(@NonNull Mail... mails) {
        ActionManager.getInstance().deleteMail(currentMailboxId, mails);
        finish();
    }

    /**
     * This overload takes a plain Draft array, not varargs, and removes the drafts from
     * currentMailboxId.
     */
    @Override
    public void onDeleteAction(@NonNull Draft[] drafts) {
        ActionManager.getInstance().deleteDrafts(currentMailboxId, drafts);
        finish();
    }

    /**
     * Seen, unseen, spam and not-spam all follow one pattern: call ActionManager with
     * currentMailboxId, then finish.
     */
    @Override
    public void onSeenAction(@NonNull Mail... mails) {
        ActionManager.getInstance().markAsSeen(currentMailboxId, mails);
        finish();
    }

    @Override
    public void onUnseenAction(@NonNull Mail... mails) {
        ActionManager.getInstance().markAsUnseen(currentMailboxId, mails);
        finish();
    }

    @Override
    public void onMarkAsSpamAction(@NonNull Mail... mails) {
        ActionManager.getInstance().markAsSpam(currentMailboxId, mails);
        finish();
    }

    @Override
    public void onMarkAsNotSpamAction(@NonNull Mail... mails) {
        ActionManager.getInstance().markAsNotSpam(currentMailboxId, mails);
        finish();
    }

    /**
     * Opens a folder picker for the current mailbox and folder. Nothing is moved until the
     * listener fires.
     */
    @Override
    public void onMoveAction(@NonNull Mail... mails) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final ChooseFolderDialogFragment fragment = ChooseFolderDialogFragment.newInstance(currentMailboxId, currentFolderId);
        fragment.setOnChooseFolderListener(new ChooseFolderDialogFragment.OnChooseFolderListener() {
            @Override
            public void onFolderChoosed(@Nullable final Folder folder) {
                // A null folder skips the move, but the activity finishes in either case. The
                // mails are the array captured when the move action started.
                if(folder != null) {
                    ActionManager.getInstance().moveMail(folder, mails);
                }

                finish();
            }
        });
        // The dialog is shown with the tag "ChooseFolderDialogF".
        fragment.show(fragmentManager, "ChooseFolderDialogF");
    }

    /**
     * Reply, reply all and forward call showNewDraft with the matching DraftUtils.DraftType, and
     * the activity stays open.
     */
    @Override
    public void onReplyMail(@NonNull Mail mail) {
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

}
