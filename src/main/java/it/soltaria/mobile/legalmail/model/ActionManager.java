package it.soltaria.mobile.legalmail.model;

import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmList;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.action.ActionService;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.pushnotification.LMNotificationManager;
import it.soltaria.mobile.legalmail.util.ExponentialBackoff;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils.SystemFolder;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

import static it.soltaria.mobile.legalmail.model.ActionType.CANCEL_SEND_DRAFT;
import static it.soltaria.mobile.legalmail.model.ActionType.MARK_AS_NOT_SPAM;
import static it.soltaria.mobile.legalmail.model.ActionType.MARK_AS_READ;
import static it.soltaria.mobile.legalmail.model.ActionType.MARK_AS_SPAM;
import static it.soltaria.mobile.legalmail.model.ActionType.MARK_AS_UNREAD;
import static it.soltaria.mobile.legalmail.model.ActionType.MOVE;
import static it.soltaria.mobile.legalmail.model.ActionType.REMOVE;
import static it.soltaria.mobile.legalmail.model.ActionType.REMOVE_ATTACHMENT;
import static it.soltaria.mobile.legalmail.model.ActionType.REMOVE_DRAFT;
import static it.soltaria.mobile.legalmail.model.ActionType.SEND_DRAFT;
import static it.soltaria.mobile.legalmail.model.ActionType.UPDATE_DRAFT;
import static it.soltaria.mobile.legalmail.model.ActionType.UPLOAD_ATTACHMENT;

/**
 * Singleton that queues actions on mails and drafts and keeps, for each mail and each draft, the
 * actions recorded for it. Most actions are handled at once by ActionExecutor. REMOVE, SEND_DRAFT,
 * REMOVE_DRAFT and RETRY_SEND_DRAFT first wait in pendingAction, where they can still be cancelled
 * by id.
 */
public final class ActionManager {

    public static final String TAG = "ActionManager";
    private static final String ACTION_TYPE_NOT_HANDLED = "Action type not handled: ";
    private static final String ASSERT_ERROR_MESSAGE_MAIL_NOT_NULL = "Mail should not be null here!";

    private static ActionManager instance = null;

    public static synchronized @NonNull ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }
        return instance;
    }

    private final @NonNull ActionExecutor actionExecutor = new ActionExecutor();

    /**
     * Contains the list of all the action enqueued.
     */
    public final @NonNull @VisibleForTesting ConcurrentLinkedQueue<Action> actionQueue;
    /**
     * Contains the list of all the action scheduled.
     */
    public final @NonNull
    @VisibleForTesting
    ArrayMap<Action, Future> pendingAction;
    /**
     * Map that relates all the {@link Mail} impacted by actions with their status.
     */
    final @NonNull
    @VisibleForTesting
    ArrayMap<Mail, MailActionsStatus> mailActionStatusMap;
    /**
     * Map that relates all the {@link Draft} impacted by actions with their status.
     */
    final @NonNull
    @VisibleForTesting
    ArrayMap<String, DraftActionsStatus> draftActionStatusMap;
    /**
     * This is the current {@link Action} being executed or null if there is none.
     */
    private @Nullable Action currentAction;

    private ActionManager() {
        // The queue is reloaded from the db and the status maps are rebuilt from it, so the willBe
        // queries survive a restart. pendingAction starts empty. ActionType.valueOf throws for a
        // stored type that matches no constant.
        actionQueue = new ConcurrentLinkedQueue<>(DataManager.getInstance().fetchAllActions());
        pendingAction = new ArrayMap<>();
        mailActionStatusMap = new ArrayMap<>();
        draftActionStatusMap = new ArrayMap<>();
        for (Action action : actionQueue) {
            switch (ActionType.valueOf(action.getType())) {
                case MARK_AS_READ:
                case MARK_AS_UNREAD:
                case MARK_AS_SPAM:
                case MARK_AS_NOT_SPAM:
                case MOVE:
                case REMOVE:
                    addMailActionStatus(action);
                    break;
                case UPLOAD_ATTACHMENT:
                case REMOVE_ATTACHMENT:
                case UPDATE_DRAFT:
                case SEND_DRAFT:
                case REMOVE_DRAFT:
                case RESTORE_DRAFT:
                case RETRY_SEND_DRAFT:
                case CANCEL_SEND_DRAFT:
                    addDraftActionStatus(action);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One mail can appear in several actions. The lookup depends on Mail equality.
     */
    private void addMailActionStatus(@NonNull Action action) {
        for (Mail mail : action.getMails()) {
            MailActionsStatus status = mailActionStatusMap.get(mail);
            if (status == null) {
                status = new MailActionsStatus();
                mailActionStatusMap.put(mail, status);
            }
            status.addAction(action);
        }
    }

    /**
     * Unlike the mail map, this one is keyed by the draft primary key string.
     */
    private void addDraftActionStatus(@NonNull Action action) {
        String draftId = action.getDraftPrimaryKey();
        DraftActionsStatus status = draftActionStatusMap.get(draftId);
        if (status == null) {
            status = new DraftActionsStatus();
            draftActionStatusMap.put(draftId, status);
        }
        status.addAction(action);
    }

    /**
     * Creates an Action with given {@code actionType} on given {@link Mail}s to be executed on the
     * mailbox specified by the given {@code mailboxId}.
     *
     * @param actionType  The type of the action to create
     * @param mailboxId   The id of the mailbox on which the action is to be executed
     * @param mail        The mail list on which the action is to be executed
     * @return The Action created with given {@code actionType}
     */
    private static
    @NonNull
    Action createMailAction(@NonNull ActionType actionType,
                            @NonNull String mailboxId,
                            @NonNull Mail... mail) {
        Action action = DataManager.getInstance().createAction(mailboxId, actionType);
        action.setMails(new RealmList<>(mail));
        action.setTimestamp(System.currentTimeMillis());
        return action;
    }

    /**
     * Creates an Action with given {@code actionType} on given {@link Draft} to be executed on the
     * mailbox specified by the given {@code mailboxId}.
     *
     * @param actionType      The type of the action to create
     * @param mailboxId       The id of the mailbox on which the action is to be executed
     * @param draftPrimaryKey The draft id on which the action is to be executed
     * @return The Action created with given {@code actionType}
     */
    private static @NonNull
    Action createDraftAction(@NonNull ActionType actionType,
                             @NonNull String mailboxId,
                             @NonNull String draftPrimaryKey) {
        return createDraftAction(actionType, mailboxId, draftPrimaryKey, 0);
    }

    /**
     * Creates an Action with given {@code actionType} on given {@link Draft} to be executed on the
     * mailbox specified by the given {@code mailboxId}.
     *
     * @param actionType      The type of the action to create
     * @param mailboxId       The id of the mailbox on which the action is to be executed
     * @param draftPrimaryKey The draft id on which the action is to be executed
     * @return The Action created with given {@code actionType}
     */
    private static @NonNull
    Action createDraftAction(@NonNull ActionType actionType,
                             @NonNull String mailboxId,
                             @NonNull String draftPrimaryKey, @NonNull int attempts) {
        Action action = DataManager.getInstance().createAction(mailboxId, actionType);
        action.setDraftPrimaryKey(draftPrimaryKey);
        action.setTimestamp(System.currentTimeMillis());
        // The retry count drives the backoff delay in scheduleAction and the retry decision in
        // removeDraftAction.
        action.setRetryAttempts(attempts);
        return action;
    }

    /**
     * Schedules the given {@link Action} to be handled after a delay by {@link #actionExecutor}
     * and keeps it in {@link #pendingAction} until then.
     *
     * @param action The action to schedule
     * @return The unique identifier of the scheduled action
     */
    @NonNull
    @VisibleForTesting
    synchronized String scheduleAction(@NonNull Action action) {
        // Runs before the delay starts. For mails that are not already heading elsewhere,
        // nextFolderId is cleared here, and addAction sets the real target once the action is
        // handled.
        onSchedulingAction(action);
        ScheduledFutureAction future = new ScheduledFutureAction(action);
        // The 5000 ms delay is the window in which unscheduleActions can still cancel the action.
        // RETRY_SEND_DRAFT uses the backoff delay for its current attempt count instead.
        int delay = LegalMail.ACTION_EXECUTION_DELAY;
        if (ActionType.RETRY_SEND_DRAFT.name().equals(action.getType())) {
            delay = ExponentialBackoff.calculate(action.getRetryAttempts());
        }
        // scheduleAction holds the manager's monitor, and the task first calls the synchronized
        // handleNewAction. So the put below always happens before the task's finally removes the
        // entry, whatever the delay.
        ScheduledFuture<Void> scheduledFuture = actionExecutor.schedule(future, delay, TimeUnit.MILLISECONDS);
        pendingAction.put(action, scheduledFuture);
        // This id is what unscheduleActions and cancelSendDraft match against.
        return action.getPrimaryKey();
    }

    /**
     * Called before the scheduling of an action.
     *
     * @param action The action to be scheduled
     */
    private void onSchedulingAction(@NonNull Action action) {
        switch (ActionType.valueOf(action.getType())) {
            case MARK_AS_SPAM:
            case MARK_AS_NOT_SPAM:
            case MOVE:
            case REMOVE:
                // This uses executeTransaction without the isInTransaction check found in
                // addMailAction, so the thread must not already be inside a transaction on the
                // default Realm.
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        @SuppressWarnings("ConstantConditions")
                        public void execute(@NonNull final Realm realm) {
                            for (Mail mail : action.getMails()) {
                                updateNextFolder(realm, null, mail);
                                realm.insertOrUpdate(mail);
                            }
                        }
                    });
                }
                break;
            case SEND_DRAFT:
            case REMOVE_DRAFT:
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        @SuppressWarnings("ConstantConditions")
                        public void execute(@NonNull final Realm realm) {
                            updateNextFolder(realm, null, action.getDraftPrimaryKey());
                        }
                    });
                }
                break;
            case RESTORE_DRAFT:
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        @SuppressWarnings("ConstantConditions")
                        public void execute(@NonNull final Realm realm) {
                            restoreDraftFoldersIds(realm, action.getDraftPrimaryKey());
                        }
                    });
                }
            default:
        }
    }

    /**
     * Called when a scheduled action is going to be canceled.
     *
     * @param action The action to cancel
     */
    private void onCancellingAction(@NonNull Action action) {
        // Reverse of onSchedulingAction. Mails that are not already heading elsewhere keep their
        // current folder as target, and drafts get DRAFT as their target. The OUTBOX-to-DRAFT case
        // in updateNextFolder lets the draft be pulled back.
        switch (ActionType.valueOf(action.getType())) {
            case MARK_AS_SPAM:
            case MARK_AS_NOT_SPAM:
            case MOVE:
            case REMOVE:
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        @SuppressWarnings("ConstantConditions")
                        public void execute(@NonNull final Realm realm) {
                            for (Mail mail : action.getMails()) {
                                updateNextFolder(realm, mail.getFolderId(), mail);
                                realm.insertOrUpdate(mail);
                            }
                        }
                    });
                }
                break;

            case SEND_DRAFT:
            case REMOVE_DRAFT:
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        @SuppressWarnings("ConstantConditions")
                        public void execute(@NonNull final Realm realm) {
                            updateNextFolder(realm, FolderUtils.SystemFolder.DRAFT.remoteId, action.getDraftPrimaryKey());
                        }
                    });
                }
                break;
            default:
        }
    }

    /**
     * Enqueues the given {@link Action}.
     *
     * @param action The action to enqueue
     */
    private synchronized void submitAction(@NonNull Action action) {
        // Submitted tasks start at once on any of the pool threads, so two quick submissions can
        // be handled in either order. They are not kept in pendingAction, so they cannot be
        // unscheduled, and the action only shows up in the queue once its task has run.
        actionExecutor.submit(new ScheduledFutureAction(action));
    }

    /**
     * Removes all the scheduled {@link Action}s identified by given {@code actionId}s.
     *
     * @param actionIds The id of the actions to not schedule
     * @return {@code true} if all the action specified have been canceled
     */
    public synchronized boolean unscheduleActions(@NonNull String... actionIds) {
        // cancel(false) does not interrupt a task that has started. Such a task returns false, its
        // id is not counted, and no folder state is reverted.
        Set<String> canceledActions = new HashSet<>();
        for (String actionId : actionIds) {
            for (Action action : pendingAction.keySet()) {
                if (action.getPrimaryKey().equals(actionId)) {
                    if (cancelScheduledAction(action)) {
                        onCancellingAction(action);
                        canceledActions.add(actionId);
                        // The break also matters because cancelScheduledAction has just removed
                        // this entry from the key set being iterated.
                        break; // We found the action so we can skip other iterations.
                    }
                }
            }
        }
        // With no ids the result is true. A repeated id also passes, because the set already holds
        // it from the first match.
        return canceledActions.containsAll(Arrays.asList(actionIds)); // All the action ids specified for the cancel have been found.
    }

    /**
     * Cancels the scheduling of the given {@link Action}.
     *
     * @param action The action to unscheduled
     * @return {@code true} if the action was properly unscheduled
     */
    public synchronized boolean cancelScheduledAction(@NonNull Action action) {
        // The action must currently be in pendingAction. For any other action the remove yields
        // null and the cancel call throws NullPointerException. The entry is removed even when
        // cancel returns false.
        return removeScheduledAction(action).cancel(false);
    }

    /**
     * Removes from {@link #pendingAction} the given {@link Action}.
     *
     * @param action The action to unscheduled
     * @return The unscheduled {@link Future} or null if the action was not there
     */
    private synchronized Future removeScheduledAction(@NonNull Action action) {
        return pendingAction.remove(action);
    }

    /**
     * Builds {@link ActionType#MARK_AS_READ} action for the specified {@link Mail} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code mail} objects belongs to
     * @param mail      The mail objects on which execute the {@link ActionType#MARK_AS_READ} action.
     */
    public synchronized void markAsSeen(@NonNull String mailboxId, @NonNull Mail... mail) {
        submitAction(createMailAction(MARK_AS_READ, mailboxId, mail));
    }

    /**
     * Builds {@link ActionType#MARK_AS_UNREAD} action for the specified {@link Mail} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code mail} objects belongs to
     * @param mail      The mail objects on which execute the {@link ActionType#MARK_AS_UNREAD} action.
     */
    public synchronized void markAsUnseen(@NonNull String mailboxId, @NonNull Mail... mail) {
        submitAction(createMailAction(MARK_AS_UNREAD, mailboxId, mail));
    }

    /**
     * Builds {@link ActionType#MARK_AS_SPAM} action for the specified {@link Mail} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code mail} objects belongs to
     * @param mail      The mail objects on which execute the {@link ActionType#MARK_AS_SPAM} action.
     */
    public synchronized void markAsSpam(@NonNull String mailboxId, @NonNull Mail... mail) {
        submitAction(createMailAction(MARK_AS_SPAM, mailboxId, mail));
    }

    /**
     * Builds {@link ActionType#MARK_AS_NOT_SPAM} action for the specified {@link Mail} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code mail} objects belongs to
     * @param mail      The mail objects on which execute the {@link ActionType#MARK_AS_NOT_SPAM} action.
     */
    public synchronized void markAsNotSpam(@NonNull String mailboxId, @NonNull Mail... mail) {
        submitAction(createMailAction(MARK_AS_NOT_SPAM, mailboxId, mail));
    }

    /**
     * Builds {@link ActionType#MOVE} action for the specified {@link Mail} objects.
     * The given {@link Mail} will be moved to the given {@link Folder}
     *
     * @param destinationFolder    The folder to which all given {@code mails} should be moved to
     * @param mails                The {@link Mail} objects to move
     */
    public synchronized void moveMail(@NonNull Folder destinationFolder, @NonNull Mail... mails) {
        Log.d(TAG, "moveMail(" + Arrays.toString(mails) + ") to " + destinationFolder);
        // The action takes the destination folder's mailbox. The move queries compare against that
        // mailbox.
        Action action = createMailAction(MOVE, destinationFolder.getMailboxId(), mails);
        action.setDestinationFolderId(destinationFolder.getFolderId());
        submitAction(action);
    }

    /**
     * Builds {@link ActionType#REMOVE} action for the specified {@link Mail} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code mail} objects belongs to
     * @param mails     The {@link Mail} objects to delete
     * @return The id of the scheduled action, can be used to cancel such action
     */
    public synchronized @NonNull String deleteMail(@NonNull String mailboxId, @NonNull Mail... mails) {
        Log.d(TAG, "deleteMail(" + Arrays.toString(mails) + ")");
        // Delayed, so the returned id can still cancel the removal during the delay.
        return scheduleAction(createMailAction(REMOVE, mailboxId, mails));
    }

    /**
     * Builds {@link ActionType#REMOVE_ATTACHMENT} action for the specified {@link Draft} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code draft} objects belongs to
     * @param attachment The attachment objects on which execute the {@link ActionType#REMOVE_ATTACHMENT} action.
     * @param draft     The draft objects on which execute the {@link ActionType#REMOVE_ATTACHMENT} action.
     */
    public synchronized void removeAttachment(@NonNull String mailboxId, @NonNull Attachment attachment, @NonNull Draft draft) {
        Action action = createDraftAction(REMOVE_ATTACHMENT, mailboxId, draft.getPrimaryKey());
        action.setAttachment(attachment);
        submitAction(action);
    }

    /**
     * Builds {@link ActionType#UPDATE_DRAFT} action for the specified {@link Draft} objects.
     *
     * @param draft     The draft objects on which execute the {@link ActionType#UPDATE_DRAFT} action.
     */
    public synchronized void updateDraft(@NonNull Draft draft) {
        Log.d(TAG, "updateDraft(" + draft + ")");
        submitAction(createDraftAction(UPDATE_DRAFT, draft.getMailboxId(), draft.getPrimaryKey()));
    }

    /**
     * Builds {@link ActionType#SEND_DRAFT} action for the specified {@link Draft} objects.
     *
     * @param draft The draft objects on which execute the {@link ActionType#SEND_DRAFT} action.
     * @return The id of the scheduled action, can be used to cancel such action
     */
    public synchronized @NonNull String sendDraft(@NonNull Draft draft) {
        Log.d(TAG, "sendDraft(" + draft + ")");
        return sendDraft(draft,0);
    }

    /**
     * Builds {@link ActionType#SEND_DRAFT} action for the specified {@link Draft} objects.
     *
     * @param draft The draft objects on which execute the {@link ActionType#SEND_DRAFT} action.
     * @param attempts The number of current attempts
     * @return The id of the scheduled action, can be used to cancel such action
     */
    public synchronized @NonNull String sendDraft(@NonNull Draft draft, int attempts) {
        Log.d(TAG, "sendDraft(" + draft + ") and attempts " + attempts);
        // The UPDATE_DRAFT runs at once, while the send waits for the delay. canBeExecuted then
        // holds the send back until the update has left the queue.
        submitAction(createDraftAction(ActionType.UPDATE_DRAFT, draft.getMailboxId(), draft.getPrimaryKey()));
        return scheduleAction(createDraftAction(SEND_DRAFT, draft.getMailboxId(), draft.getPrimaryKey(), attempts));
    }

    public synchronized void sendDrafts(@NonNull List<Draft> draftList) {
        Log.d(TAG, "sendDrafts(" + Arrays.toString(draftList.toArray()) + ")");
        for (Draft draft : draftList) {
            // Drafts with a queued or pending send, or a pending retry, are skipped so the same
            // draft is not sent twice.
            if(!willBeRetrySend(draft.getPrimaryKey()))
                sendDraft(draft,0);
        }
    }

    public void restoreStuckDrafts(@NonNull List<Draft> draftList){
        Log.d(TAG, "restoreStuckDrafts(" + Arrays.toString(draftList.toArray()) + ")");
        for(Draft draft : draftList){
            // Restored at once too, so the outgoing drafts fetched next already include it.
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> restoreDraftFoldersIds(r, draft.getPrimaryKey()));
            }
            submitAction(createDraftAction(ActionType.RESTORE_DRAFT, draft.getMailboxId(), draft.getPrimaryKey()));
        }
    }

    public synchronized @NonNull String retrySendDraft(@NonNull Draft draft, int attempts) {
        Log.d(TAG, "retrySendDraft(" + draft + ") with "+attempts+" ");
        // A notification goes out when attempts is a multiple of 5, including 0. For example: 0,
        // 5, 10.
        if(attempts % 5 == 0) {
            LMNotificationManager.from(LegalMail.context)
                    .setChannel("legalmail_local_notification_channel_id")
                    .setContentTitle(LegalMail.context.getString(R.string.local_notification_title))
                    .setContentText(String.format(LegalMail.context.getString(R.string.local_notification_body),
                            draft.getSubject()))
                    .send();
        }
        return scheduleAction(createDraftAction(ActionType.RETRY_SEND_DRAFT, draft.getMailboxId(), draft.getPrimaryKey(), attempts));
    }
    /**
     * Builds {@link ActionType#CANCEL_SEND_DRAFT} action for the specified {@link Draft} object
     * and unschedules its pending retry, if any.
     *
     * @param draft The draft on which execute the {@link ActionType#CANCEL_SEND_DRAFT} action.
     */
    public synchronized void cancelSendDraft(@NonNull Draft draft) {
        Log.d(TAG, "cancelSendDraft(" + draft + ")");
        submitAction(createDraftAction(ActionType.CANCEL_SEND_DRAFT, draft.getMailboxId(), draft.getPrimaryKey()));
        // No pending retry is signalled by an empty id. The CANCEL_SEND_DRAFT submitted above does
        // not depend on it.
        String draftPendingActionId = getDraftPendingActionId(draft.getPrimaryKey());
        if(!TextUtils.isEmpty(draftPendingActionId))
            this.unscheduleActions(draftPendingActionId);
    }

    /**
     * Builds {@link ActionType#REMOVE_DRAFT} action for the specified {@link Draft} objects.
     *
     * @param mailboxId The id of the mailbox to which given {@code draft} objects belongs to
     * @param draft     The draft objects on which execute the {@link ActionType#REMOVE_DRAFT} action.
     * @return The ids of the scheduled actions, can be used to cancel such actions
     */
    public synchronized @NonNull List<String> deleteDrafts(@NonNull String mailboxId, @NonNull Draft... draft) {
        Log.d(TAG, "deleteDrafts(" + Arrays.toString(draft) + ")");
        List<String> actionsId = new ArrayList<>();
        for (Draft d : draft) {
            // One delayed action per draft. The ids come back in the same order as the drafts.
            actionsId.add(scheduleAction(createDraftAction(REMOVE_DRAFT, d.getMailboxId(), d.getPrimaryKey())));
        }
        return actionsId;
    }

    /**
     * Verifies is a given {@code actionType} is enqueued in given {@code mailStatus} and their
     * execution started.
     *
     * @param actionsStatus The {@link MailActionsStatus} to verify
     * @param actionType    The {@link ActionType} to verify
     * @return {@code true} if given {@code actionsStatus} contains given {@code actionType} and it is in progress
     */
    private synchronized boolean containsAndIsInProgress(@NonNull MailActionsStatus actionsStatus, @NonNull ActionType actionType) {
        // "In progress" means the action last handed out by nextAction and not yet completed or
        // failed.
        Action action = actionsStatus.get(actionType);
        return action != null && action.equals(currentAction);
    }

    /**
     * Verifies is a given {@code actionType} is enqueued in given {@code mailStatus} and their
     * execution has not started yet.
     *
     * @param actionsStatus The {@link MailActionsStatus} to verify
     * @param actionType    The {@link ActionType} to verify
     * @return {@code true} if given {@code actionsStatus} contains given {@code actionType} and it is not in progress
     */
    private synchronized boolean containsAndIsNotInProgress(@NonNull MailActionsStatus actionsStatus, @NonNull ActionType actionType) {
        Action action = actionsStatus.get(actionType);
        return action != null && !action.equals(currentAction);
    }

    /**
     * Verifies if given {@link Mail} has a pending (or in progress) {@link ActionType#MARK_AS_READ} action.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} will be marked as seen
     */
    public synchronized boolean willBeMarkedAsSeen(@NonNull Mail mail) {
        MailActionsStatus actionsStatus = mailActionStatusMap.get(mail);
        // Only recorded actions are checked. A mark action that was just submitted becomes visible
        // once its task has handled it.
        return actionsStatus != null && actionsStatus.contains(ActionType.MARK_AS_READ);
    }

    /**
     * Verifies if given {@link Mail} has a pending (or in progress) {@link ActionType#MARK_AS_UNREAD} action.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} will be marked as unseen
     */
    public synchronized boolean willBeMarkedAsUnseen(@NonNull Mail mail) {
        MailActionsStatus actionsStatus = mailActionStatusMap.get(mail);
        return actionsStatus != null && actionsStatus.contains(ActionType.MARK_AS_UNREAD);
    }

    /**
     * Verifies if given {@link Mail} has a pending (or in progress) {@link ActionType#MOVE} action.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} will be moved to another folder
     */
    public synchronized boolean willBeMoved(@NonNull Mail mail) {
        MailActionsStatus actionsStatus = mailActionStatusMap.get(mail);
        if (actionsStatus != null && actionsStatus.contains(ActionType.MOVE))
            return true;
        // This also covers delayed actions that have not been handled yet.
        for (Action action : pendingAction.keySet()) {
            if (ActionType.MOVE.name().equals(action.getType())) {
                if (action.getMails().contains(mail))
                    return true;
            }
        }
        return false;
    }

    public synchronized boolean willBeMovedToFolder(@NonNull String mailboxId, @NonNull String folderId, @NonNull Mail mail) {
        Set<Mail> mailsWillBeMovedToFolder = getMailsWillBeMovedToFolder(mailboxId, folderId);
        return mailsWillBeMovedToFolder.contains(mail);
    }

    public synchronized @NonNull Set<Mail> getMailsWillBeMovedToFolder(@NonNull String mailboxId, @NonNull String folderId) {
        // A TreeSet without a comparator needs Mail to be Comparable, and it removes duplicates by
        // compareTo.
        Set<Mail> mails = new TreeSet<>();
        addMailsWillBeMovedToFolder(mails, mailboxId, folderId);
        addMailsWillPendingBeMovedToFolder(mails, mailboxId, folderId);
        return mails;
    }

    private void addMailsWillBeMovedToFolder(@NonNull Set<Mail> mails, @NonNull String mailboxId, @NonNull String folderId) {
        for (ArrayMap.Entry<Mail, MailActionsStatus> e : mailActionStatusMap.entrySet()) {
            Mail mail = e.getKey();
            MailActionsStatus actionsStatus = e.getValue();
            if (!mail.getMailboxId().equals(mailboxId)) continue;
            Action action = actionsStatus.get(ActionType.MOVE);
            if (action == null) continue;
            String moveAction_destinationFolderId = action.getDestinationFolderId();
            String moveAction_destinationMailboxId = action.getMailboxId();
            // A move's mailbox is the destination folder's mailbox, as set in moveMail.
            if (moveAction_destinationMailboxId.equals(mailboxId) && moveAction_destinationFolderId.equals(folderId))
                mails.add(mail);
        }
    }

    private void addMailsWillPendingBeMovedToFolder(@NonNull Set<Mail> mails, @NonNull String mailboxId, @NonNull String folderId) {
        for (Action action : pendingAction.keySet()) {
            if (ActionType.MOVE.name().equals(action.getType())) {
                String moveAction_destinationFolderId = action.getDestinationFolderId();
                String moveAction_destinationMailboxId = action.getMailboxId();
                if (moveAction_destinationMailboxId.equals(mailboxId) && moveAction_destinationFolderId.equals(folderId)) {
                    mails.addAll(action.getMails());
                }
            }
        }
    }

    /**
     * Verifies if given {@link Mail} has a pending (or in progress) {@link ActionType#REMOVE} action.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} will be deleted from server
     */
    public synchronized boolean willBeDeleted(@NonNull Mail mail) {
        MailActionsStatus actionsStatus = mailActionStatusMap.get(mail);
        if (actionsStatus != null && actionsStatus.contains(ActionType.REMOVE))
            return true;
        for (Action action : pendingAction.keySet()) {
            if (ActionType.REMOVE.name().equals(action.getType())) {
                if (action.getMails().contains(mail))
                    return true;
            }
        }
        return false;
    }

    /**
     * Retrieves the list of the mails that pending (or in progress) {@link ActionType#REMOVE} action.
     *
     * @param mailboxId The id of the mailbox of the enqueued mails to consider
     * @return the {@link Set} of the mails that will be deleted from server
     */
    public synchronized @NonNull Set<Mail> getMailsWillBeDeleted(@NonNull String mailboxId) {
        Set<Mail> mails = new TreeSet<>();
        for (ArrayMap.Entry<Mail, MailActionsStatus> e : mailActionStatusMap.entrySet()) {
            Mail mail = e.getKey();
            MailActionsStatus actionsStatus = e.getValue();
            if (!mail.getMailboxId().equals(mailboxId)) continue;
            Action action = actionsStatus.get(ActionType.REMOVE);
            if (action == null) continue;
            mails.add(mail);
        }
        for (Action action : pendingAction.keySet()) {
            if (ActionType.REMOVE.name().equals(action.getType())) {
                mails.addAll(action.getMails());
            }
        }
        return mails;
    }

    /**
     * Verifies if given {@link Mail} has a pending (or in progress) {@link ActionType#MARK_AS_SPAM} action.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} will be marked as spam
     */
    public synchronized boolean willBeMarkedAsSpam(@NonNull Mail mail) {
        Set<Mail> mails = getMailsWillBeMarkedAsSpam(mail.getMailboxId());
        return mails.contains(mail);
    }

    public synchronized @NonNull Set<Mail> getMailsWillBeMarkedAsSpam(@NonNull String mailboxId) {
        Set<Mail> mails = new TreeSet<>();
        for (ArrayMap.Entry<Mail, MailActionsStatus> e : mailActionStatusMap.entrySet()) {
            Mail mail = e.getKey();
            MailActionsStatus actionsStatus = e.getValue();
            if (!mail.getMailboxId().equals(mailboxId)) continue;
            Action action = actionsStatus.get(ActionType.MARK_AS_SPAM);
            if (action == null) continue;
            mails.add(mail);
        }
        for (Action action : pendingAction.keySet()) {
            if (ActionType.MARK_AS_SPAM.name().equals(action.getType())) {
                String moveAction_mailboxId = action.getMailboxId();
                if (moveAction_mailboxId.equals(mailboxId)) {
                    mails.addAll(action.getMails());
                }
            }
        }
        return mails;
    }

    /**
     * Verifies if given {@link Mail} has a pending (or in progress) {@link ActionType#MARK_AS_NOT_SPAM} action.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} will be marked as not spam
     */
    public synchronized boolean willBeMarkedAsNotSpam(@NonNull Mail mail) {
        Set<Mail> mails = getMailsWillBeMarkedAsNotSpam(mail.getMailboxId());
        return mails.contains(mail);
    }

    public synchronized @NonNull Set<Mail> getMailsWillBeMarkedAsNotSpam(@NonNull String mailboxId) {
        Set<Mail> mails = new TreeSet<>();
        for (ArrayMap.Entry<Mail, MailActionsStatus> e : mailActionStatusMap.entrySet()) {
            Mail mail = e.getKey();
            MailActionsStatus actionsStatus = e.getValue();
            if (!mail.getMailboxId().equals(mailboxId)) continue;
            Action action = actionsStatus.get(ActionType.MARK_AS_NOT_SPAM);
            if (action == null) continue;
            mails.add(mail);
        }
        for (Action action : pendingAction.keySet()) {
            if (ActionType.MARK_AS_NOT_SPAM.name().equals(action.getType())) {
                String moveAction_mailboxId = action.getMailboxId();
                if (moveAction_mailboxId.equals(mailboxId)) {
                    mails.addAll(action.getMails());
                }
            }
        }
        return mails;
    }

    /**
     * Verifies if given {@link Mail} has a {@link ActionType#MOVE}, {@link ActionType#REMOVE},
     * {@link ActionType#MARK_AS_SPAM} or {@link ActionType#MARK_AS_NOT_SPAM} action in progress.
     *
     * @param mail The mail object
     * @return {@code true} if given {@code mail} is going to be moved to another folder.
     */
    public synchronized boolean isMovingElsewhere(@NonNull Mail mail) {
        // Only an action currently running counts. A queued folder change that has not started
        // does not.
        MailActionsStatus actionsStatus = mailActionStatusMap.get(mail);
        if (actionsStatus == null) return false;
        ActionType[] onTheMoveActions = new ActionType[]
                {REMOVE, MARK_AS_SPAM, MARK_AS_NOT_SPAM, MOVE};
        boolean v = false;
        for (ActionType actionType : onTheMoveActions) {
            if (containsAndIsInProgress(actionsStatus, actionType)) {
                v = true;
                break;
            }
        }
        return v;
    }

    /**
     * Verifies if given {@link Mail} has an action in progress.
     *
     * @param mail The mail object
     * @return {@code true} if one of the actions of given {@code mail} is in progress.
     */
    public synchronized boolean isSomeMailActionInProgress(@NonNull Mail mail) {
        MailActionsStatus actionsStatus = mailActionStatusMap.get(mail);
        if (actionsStatus == null) return false;
        for (Action action : actionsStatus.allActions()) {
            if (action.equals(currentAction))
                return true;
        }
        return false;
    }

    /**
     * Verifies if given {@link Attachment} has a pending (or in progress) {@link ActionType#REMOVE_ATTACHMENT} action.
     *
     * @param attachment       The attachment object
     * @param draftPrimaryKey The draft id of the draft which holds this {@link Attachment}
     * @return {@code true} if given {@code attachment} will be removed from the given draft
     */
    public synchronized boolean willBeRemoved(@NonNull Attachment attachment, @NonNull String draftPrimaryKey) {
        DraftActionsStatus actionsStatus = draftActionStatusMap.get(draftPrimaryKey);
        return actionsStatus != null && actionsStatus.containsRemoveAttachment(attachment);
    }

    /**
     * Verifies if given {@link Attachment} has a pending (or in progress) {@link ActionType#UPLOAD_ATTACHMENT} action.
     *
     * @param attachment       The attachment object
     * @param draftPrimaryKey The draft id of the draft which holds this {@link Attachment}
     * @return {@code true} if given {@code attachment} will be uploaded from the given draft
     */
    public synchronized boolean willBeUploaded(@NonNull Attachment attachment, @NonNull String draftPrimaryKey) {
        DraftActionsStatus actionsStatus = draftActionStatusMap.get(draftPrimaryKey);
        return actionsStatus != null && actionsStatus.containsUploadAttachment(attachment);
    }

    /**
     * Verifies if given {@link Attachment} has a current execution of {@link ActionType#UPLOAD_ATTACHMENT} action.
     *
     * @param attachment       The attachment object
     * @param draftPrimaryKey The draft id of the draft which holds this {@link Attachment}
     * @return {@code true} if given {@code attachment} is being uploaded from the given draft
     */
    public synchronized boolean isUploading(@NonNull Attachment attachment, @NonNull String draftPrimaryKey) {
        DraftActionsStatus actionsStatus = draftActionStatusMap.get(draftPrimaryKey);
        if (actionsStatus == null) return false;
        Action uploadAction = actionsStatus.getUploadAttachmentAction(attachment);
        return uploadAction != null && uploadAction.equals(currentAction);
    }

    /**
     * Verifies if given draft has a pending (or in progress) {@link ActionType#REMOVE_DRAFT} action.
     *
     * @param draftPrimaryKey The draft id to verify
     * @return {@code true} if given {@code draft} will be moved to the trash folder
     */
    public synchronized boolean willBeDeleted(@NonNull String draftPrimaryKey) {
        DraftActionsStatus actionsStatus = draftActionStatusMap.get(draftPrimaryKey);
        if (actionsStatus != null && actionsStatus.contains(REMOVE_DRAFT))
            return true;
        for (Action action : pendingAction.keySet()) {
            if (ActionType.REMOVE_DRAFT.name().equals(action.getType())
                    && action.getDraftPrimaryKey().equals(draftPrimaryKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies if given {@link Draft} has a pending (or in progress) {@link ActionType#SEND_DRAFT} action.
     *
     * @param draftPrimaryKey The draft id to verify
     * @return {@code true} if given {@code mail} will be sent
     */
    public synchronized boolean willBeSent(@NonNull String draftPrimaryKey) {
        for (DraftActionsStatus status : draftActionStatusMap.values()) {
            Action action = status.get(ActionType.SEND_DRAFT);
            if (action != null && draftPrimaryKey.equals(action.getDraftPrimaryKey())) {
                return true;
            }
        }
        for (Action action : pendingAction.keySet()) {
            if (ActionType.SEND_DRAFT.name().equals(action.getType())
                    && draftPrimaryKey.equals(action.getDraftPrimaryKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Verifies if given {@link Draft} has a pending {@link ActionType#RETRY_SEND_DRAFT} action.
     *
     * @param draftPrimaryKey The draft id to verify
     * @return {@code true} if given {@code mail} will be sent
     */
    public synchronized boolean willBeRetry(@NonNull String draftPrimaryKey) {
        // Only retries still waiting in the delay are seen. Once handled, they no longer match
        // here.
        for (Action action : pendingAction.keySet()) {
            if (ActionType.RETRY_SEND_DRAFT.name().equals(action.getType())
                    && draftPrimaryKey.equals(action.getDraftPrimaryKey())) {
                return true;
            }
        }
        return false;
    }

    public synchronized String getDraftPendingActionId(@NonNull String draftPrimaryKey) {
        for (Action action : pendingAction.keySet()) {
            if (ActionType.RETRY_SEND_DRAFT.name().equals(action.getType())
                    && draftPrimaryKey.equals(action.getDraftPrimaryKey())) {
                return action.getPrimaryKey();
            }
        }
        return "";
    }

    /**
     * Verifies if given {@link Draft} has a pending (or in progress) {@link ActionType#SEND_DRAFT}
     * or a pending {@link ActionType#RETRY_SEND_DRAFT} action.
     *
     * @param draftPrimaryKey The draft id to verify
     * @return {@code true} if given {@code mail} will be sent
     */
    public synchronized boolean willBeRetrySend(@NonNull String draftPrimaryKey) {
        for (DraftActionsStatus status : draftActionStatusMap.values()) {
            Action action = status.get(ActionType.SEND_DRAFT);
            if (action != null && draftPrimaryKey.equals(action.getDraftPrimaryKey())) {
                return true;
            }
        }
        for (Action action : pendingAction.keySet()) {
            if ((ActionType.SEND_DRAFT.name().equals(action.getType())
                    && draftPrimaryKey.equals(action.getDraftPrimaryKey())) || ((ActionType.RETRY_SEND_DRAFT.name().equals(action.getType())
                    && draftPrimaryKey.equals(action.getDraftPrimaryKey())))) {
                return true;
            }
        }
        return false;
    }

    public synchronized @NonNull Set<String> getDraftsWillBeSent(@NonNull String mailboxId) {
        Set<String> ids = new TreeSet<>();
        for (DraftActionsStatus status : draftActionStatusMap.values()) {
            Action action = status.get(ActionType.SEND_DRAFT);
            if (action != null && action.getMailboxId().equals(mailboxId)) {
                ids.add(action.getDraftPrimaryKey());
            }
        }
        for (Action action : pendingAction.keySet()) {
            if (ActionType.SEND_DRAFT.name().equals(action.getType())
                    && action.getMailboxId().equals(mailboxId)) {
                ids.add(action.getDraftPrimaryKey());
            }
        }
        return ids;
    }

    /**
     * @return The number of actions enqueued.
     */
    public synchronized int actionCount() {
        // Counts queued actions only. Pending and not yet handled submissions are excluded.
        return actionQueue.size();
    }

    /**
     * Retrieves the next action to be executed from the {@link #actionQueue}.
     * WARNING: do not retrieved the next action until you are sure every Realm processing is
     * done for the current executing {@link Action}!
     *
     * @return The next {@link Action}, NULL pointer if {@link #actionQueue} is empty or the next
     * action cannot be executed now.
     */
    public synchronized @Nullable Action nextAction() {
        // The head is only peeked. It stays in actionQueue until actionCompleted or actionFailed
        // removes it, so calling again before either of them returns the same action.
        if (actionQueue.isEmpty()) return null;
        Action next = actionQueue.peek();
        if (canBeExecuted(next)) {
            currentAction = next;
            Log.d(TAG, "New action in progress: " + next);
            return next;
        }
        /* If we arrive here we have decided to put the action at the end of queue to be
           executed later.
         */
        Log.d(TAG, "Rescheduling next action because it cannot be executed now: " + next);
        // A blocked head is rotated to the tail, and null is returned even when later actions
        // could run now. The caller has to ask again. The order is the insertion order of the
        // queue. The timestamp is refreshed but is not used for ordering here.
        actionQueue.remove(next);
        next.setTimestamp(System.currentTimeMillis());
        actionQueue.add(next);
        return null;
    }

    /**
     * Verifies if given {@code action} can be executed at the moment.
     *
     * @param action The action to verify
     * @return {@code true} if given {@code action} can be executed at the moment.
     */
    private synchronized boolean canBeExecuted(@NonNull Action action) {
        switch (ActionType.valueOf(action.getType())) {
            case SEND_DRAFT:
                /* We want to send this draft if no update or attachment action related to same
                   draft is still enqueued!
                 */
                DraftActionsStatus status = draftActionStatusMap.get(action.getDraftPrimaryKey());
                // A draft with no status has nothing pending, so its send may run. Otherwise the
                // send waits while any update or attachment action for the same draft is still
                // queued. For example, sendDraft first queues an UPDATE_DRAFT, so the SEND_DRAFT
                // goes after it.
                return status == null ||
                        !status.containsAtLeastOne(ActionType.UPDATE_DRAFT,
                                ActionType.UPLOAD_ATTACHMENT, ActionType.REMOVE_ATTACHMENT);
            default:
                // Do nothing so every other action that is not related to a draft can be executed
                return true;
        }
    }

    /**
     * Called in any moment an Action has been failed it execution.
     * This method will decrease the remaining attempts of the failed Action if required, otherwise
     * it moves the Action to the end of the queue.
     *
     * @param shouldReduceAttempts {@code true} to decrease the remaining attempts of the action
     */
    @Deprecated
    public synchronized void actionFailed(final boolean shouldReduceAttempts) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    actionFailed(realm, shouldReduceAttempts);
                }
            });
        }
    }

    public synchronized void actionFailed(@NonNull Realm realm, final boolean shouldReduceAttempts) {
        // The action is fetched again by primary key inside the given Realm. Queue entries can be
        // detached copies (see the copyFromRealm below), and writes have to go through this
        // transaction. If there is no current action, or its row is gone, nothing changes.
        Action action = currentAction != null ?
                DataManager.getInstance().fetchManagedAction(realm, currentAction.getPrimaryKey())
                : null;
        if (action == null) {
            Log.w(TAG, "It seems Action in progress was set null before actionFailed is called!");
            return;
        }

        boolean shouldReduceAttemptsLocal = shouldReduceAttempts;
        // Without network, failures never use up attempts. The action is only rotated to the tail.
        if (shouldReduceAttemptsLocal && !LegalMail.networkAvailable()) {
            Log.w(TAG, "Network not available so we will not decrese attempts even if it was required (shouldReduceAttempts=true)");
            shouldReduceAttemptsLocal = false;
        }

        if (shouldReduceAttemptsLocal) {
            int remainingExecutionAttempt = action.getExecutionAttempts();
            // See if the current execution of this action should not be taken in account because it's attempts are ended.
            if (remainingExecutionAttempt <= 0) {
                Log.w(TAG, "Execution failed for " + action + " (no more attempts remaining)");

                // Send the analytics
                EventBuilder eventWS = new EventBuilder(
                        "action_manager",
                        action.getType(),
                        "failure",
                        "no more attempts");
                AnalyticsHelper.getInstance().sendEvent(eventWS);

                // Failure path: mail and draft folder targets are reverted, and a SEND_DRAFT may
                // schedule a retry through removeDraftAction.
                removeActionCompletely(realm, action, false);
                return;
            }
            remainingExecutionAttempt--;
            Log.d(TAG, "Execution failed for " + action + " (attempts remaining " + remainingExecutionAttempt + ")");
            // In this branch the action is not moved, so it stays at the head of actionQueue and
            // nextAction hands it out again next.
            action.setExecutionAttempts(remainingExecutionAttempt);
        } else {
            // Attempts are not decreased, so we move the action to the end of the queue
            // to be executed later.
            action.setTimestamp(System.currentTimeMillis());
            // The action goes back at the tail as a detached copy, which carries the new timestamp
            // and does not depend on this Realm instance after the transaction ends.
            actionQueue.remove(action);
            actionQueue.add(realm.copyFromRealm(action));
        }

        // Clearing this lets nextAction hand out a new action. Until then every "in progress"
        // check still matches the failed action.
        currentAction = null;
    }

    @Deprecated
    public synchronized void actionCompleted() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    actionCompleted(realm);
                }
            });
        }
    }

    /**
     * Called in any moment an {@link Action} has successfully completed its execution.
     */
    public synchronized void actionCompleted(@NonNull Realm realm) {

        Action action = currentAction != null ?
                DataManager.getInstance().fetchManagedAction(realm, currentAction.getPrimaryKey())
                : null;

        if (action == null) {
            Log.w(TAG, "It seems there is no more Action in progress while actionCompleted is called!");
            return;
        }

        removeActionCompletely(realm, action, true);

        Log.d(TAG, "Execution completed for " + currentAction + " (remaining " + actionQueue.size() + " actions)");
        currentAction = null;
    }

    private synchronized void handleNewAction(@NonNull Action action) {
        switch (ActionType.valueOf(action.getType())) {
            case MARK_AS_READ:
            case MARK_AS_UNREAD:
            case MARK_AS_SPAM:
            case MARK_AS_NOT_SPAM:
            case MOVE:
            case REMOVE:
                handleNewMailAction(action);
                break;
            case UPLOAD_ATTACHMENT:
            case REMOVE_ATTACHMENT:
            case UPDATE_DRAFT:
            case SEND_DRAFT:
            case REMOVE_DRAFT:
            case RESTORE_DRAFT:
            case RETRY_SEND_DRAFT:
            case CANCEL_SEND_DRAFT:
                handleNewDraftAction(action);
                break;
            default:
        }
    }

    private void handleNewMailAction(@NonNull Action action) {
        List<Mail> notExecutableMail = new ArrayList<>();
        // Iterates over a copy of the mail list. The status map gets an entry for each mail that
        // is not skipped, even a fresh one.
        for (Mail mail : new ArrayList<>(action.getMails())) {
            MailActionsStatus status = mailActionStatusMap.get(mail);
            if (status == null)
                status = new MailActionsStatus();
            if (!status.isEmpty())
                removesUnexecutedComplementaryOrConflictActions(status, mail, action, notExecutableMail);
            // Mails collected here are stripped from the action by addMailAction. If none are
            // left, the action is never enqueued.
            if (notExecutableMail.contains(mail)) {
                Log.w(TAG, "Skipping handling of " + action + " for " + mail +
                        " because the complementary action or one moving it elsewhere is now in progress!");
                continue;
            }
            // Adding to the status replaces any stored action of the same type for this mail.
            status.addAction(action);
            mailActionStatusMap.put(mail, status);
        }
        addMailAction(action, notExecutableMail);
    }

    private void removesUnexecutedComplementaryOrConflictActions(@NonNull MailActionsStatus status, @NonNull Mail mail,
                                                                 @NonNull Action action, @NonNull List<Mail> notExecutableMail) {
        List<Action> unexecutedActions = new ArrayList<>();
        addUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, action, notExecutableMail);
        removeMailActionsIfPossible(unexecutedActions, status, mail, action);
    }

    private void removeMailActionsIfPossible(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull Action action) {
        for (Action a : unexecutedActions) {
            if (a.equals(currentAction)) {
                Log.w(TAG, "Skipping remove of " + a + " because it is already in progress!");
                continue;
            }
            try (Realm realm = Realm.getDefaultInstance()) {
                Action managedAction = DataManager.getInstance().fetchManagedAction(realm, a.getPrimaryKey());
                if (managedAction != null) {
                    status.removeAction(managedAction);
                    removeMailAction(realm, managedAction, mail, false);
                } else {
                    Log.w(TAG, "It seems " + a + " has been deleted while handling " + action + "!");
                }
            }
        }
    }

    private void addUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions,
                                                             @NonNull MailActionsStatus status, @NonNull Mail mail,
                                                             @NonNull Action action, @NonNull List<Mail> notExecutableMail) {
        switch (ActionType.valueOf(action.getType())) {
            case MARK_AS_READ:
                addMarkAsReadUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, notExecutableMail);
                break;
            case MARK_AS_UNREAD:
                addMarkAsUnReadUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, notExecutableMail);
                break;
            case MARK_AS_SPAM:
                addMarkAsSpamUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, notExecutableMail);
                break;
            case MARK_AS_NOT_SPAM:
                addMarkAsNotSpamUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, notExecutableMail);
                break;
            case MOVE:
                addMoveUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, notExecutableMail);
                break;
            case REMOVE:
                addRemoveUnexecutedComplementaryOrConflictActions(unexecutedActions, status, mail, notExecutableMail);
                break;
            default:
        }
    }

    /**
     * A folder change in progress drops this mail from the new action. Otherwise every queued
     * action for the mail is removed, except the one in progress, which is skipped later.
     */
    private void addRemoveUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull List<Mail> notExecutableMail) {
        if (isMovingElsewhere(mail))
            notExecutableMail.add(mail);
        else
            unexecutedActions.addAll(status.allActions());
    }

    private void addMoveUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull List<Mail> notExecutableMail) {
        if (isMovingElsewhere(mail))
            notExecutableMail.add(mail);
        else
            unexecutedActions.addAll(status.allActions());
    }

    /**
     * A queued SPAM that has not started and a new NOT_SPAM cancel each other out. The SPAM is
     * removed and the new action is dropped for this mail. Without such a pair, every other queued
     * action for the mail is removed, except the one in progress, which
     * removeMailActionsIfPossible skips.
     */
    private void addMarkAsNotSpamUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull List<Mail> notExecutableMail) {
        if (isMovingElsewhere(mail))
            notExecutableMail.add(mail);
        else if (containsAndIsNotInProgress(status, MARK_AS_SPAM)) {
            unexecutedActions.add(status.get(MARK_AS_SPAM));
            notExecutableMail.add(mail);
        } else
            unexecutedActions.addAll(status.allActions());
    }

    private void addMarkAsSpamUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull List<Mail> notExecutableMail) {
        if (isMovingElsewhere(mail))
            notExecutableMail.add(mail);
        else if (containsAndIsNotInProgress(status, MARK_AS_NOT_SPAM)) {
            unexecutedActions.add(status.get(MARK_AS_NOT_SPAM));
            notExecutableMail.add(mail);
        } else
            unexecutedActions.addAll(status.allActions());
    }

    private void addMarkAsUnReadUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull List<Mail> notExecutableMail) {
        // A duplicate queued UNREAD, or a folder change in progress, drops the new action. A
        // queued READ cancels against it, leaving no change. Otherwise nothing is removed. A READ
        // already in progress does not count, so the new UNREAD is kept next to it.
        if (containsAndIsNotInProgress(status, MARK_AS_UNREAD) || isMovingElsewhere(mail))
            notExecutableMail.add(mail);
        else if (containsAndIsNotInProgress(status, MARK_AS_READ)) {
            unexecutedActions.add(status.get(MARK_AS_READ));
            notExecutableMail.add(mail);
        }
    }

    private void addMarkAsReadUnexecutedComplementaryOrConflictActions(@NonNull List<Action> unexecutedActions, @NonNull MailActionsStatus status, @NonNull Mail mail, @NonNull List<Mail> notExecutableMail) {
        if (containsAndIsNotInProgress(status, MARK_AS_READ) || isMovingElsewhere(mail))
            notExecutableMail.add(mail);
        else if (containsAndIsNotInProgress(status, MARK_AS_UNREAD)) {
            unexecutedActions.add(status.get(MARK_AS_UNREAD));
            notExecutableMail.add(mail);
        }
    }

    private void handleNewDraftAction(@NonNull Action action) {
        List<String> ignore = new ArrayList<>();
        String draftId = action.getDraftPrimaryKey();
        Draft draft = DataManager.getInstance().fetchDraft(draftId);
        // If the draft no longer exists, the action is deleted and nothing is enqueued or added to
        // the status.
        if (draft == null) {
            Log.w(TAG, "It seems draft has been deleted while handling " + action);
            removeDraftAction(action, false);
            return;
        }
        DraftActionsStatus status = draftActionStatusMap.get(draftId);
        if (status == null)
            status = new DraftActionsStatus();
        // While a REMOVE_DRAFT or CANCEL_SEND_DRAFT for this draft is in its status, every new
        // action for the draft is ignored. That includes a new sendDraft after cancelSendDraft,
        // until the cancel has completed or failed out of the status.
        if (status.contains(REMOVE_DRAFT) || status.contains(CANCEL_SEND_DRAFT)) {
            Log.w(TAG, "Skipping handling of " + action + " for draft '" + draftId + "' because there is a REMOVE action for the same draft!");
            ignore.add(draftId);
        } else {
            List<Action> actionToRemove = new ArrayList<>();
            switch (ActionType.valueOf(action.getType())) {
                case UPLOAD_ATTACHMENT:
                    // Skip a duplicate upload, and skip any upload for an attachment that has a
                    // queued removal.
                    if (status.containsUploadAttachment(action.getAttachment()) ||
                            status.containsRemoveAttachment(action.getAttachment())) {
                        ignore.add(draftId);
                    }
                    break;
                case REMOVE_ATTACHMENT:
                    if (status.containsRemoveAttachment(action.getAttachment())) {
                        ignore.add(draftId);
                    }
                    if (status.containsUploadAttachment(action.getAttachment())) {
                        actionToRemove.add(status.getUploadAttachmentAction(action.getAttachment()));
                    }
                    // If the draft still lists the attachment, it is deleted locally and no
                    // REMOVE_ATTACHMENT is enqueued. So the action is only queued when the
                    // attachment is already gone from the draft and no removal for it is queued.
                    if (draft.getAttachments().contains(action.getAttachment())) {
                        DataManager.getInstance().deleteDraftAttachment(draftId, action.getAttachment());
                        ignore.add(draftId);
                    }
                    break;
                case UPDATE_DRAFT:
                    // Enqueue an upload for every attachment that has none yet
                    for (Attachment attachment : draft.getAttachments()) {
                        if (!status.containsUploadAttachment(attachment)) {
                            Action action1 = createDraftAction(UPLOAD_ATTACHMENT, attachment.getMailboxId(), draftId);
                            action1.setAttachment(attachment);
                            status.addAction(action1);
                            addDraftAction(action1, Collections.emptyList());
                        }
                    }
                    Action action1 = status.get(UPDATE_DRAFT);
                    // A new UPDATE_DRAFT is dropped only when the stored one is the action
                    // currently running. If it is merely queued, both are kept in the multimap.
                    if (action1 != null && action1.equals(currentAction)) {
                        ignore.add(draftId);
                    }
                    break;
                case SEND_DRAFT:
                    // Skip it if a SEND_DRAFT is already enqueued for this draft
                    if (status.contains(SEND_DRAFT)) {
                        ignore.add(draftId);
                    }
                    break;
                case REMOVE_DRAFT:
                case CANCEL_SEND_DRAFT:
                    // Drop all the other actions enqueued for this draft
                    actionToRemove.addAll(status.allActions());
                    break;
                default:
                    break;
            }
            for (Action a : actionToRemove) {
                if (a.equals(currentAction)) {
                    Log.w(TAG, "Skipping remove of " + a + " because it is already in progress!");
                    continue;
                }
                removeDraftAction(a, false);
                status.removeAction(a);
            }
        }
        // Only actions that are not ignored are recorded in the status. The status is also put
        // into the map here, which covers a status that was freshly created above.
        if (!ignore.contains(draftId)) {
            status.addAction(action);
            draftActionStatusMap.put(draftId, status);
        }
        addDraftAction(action, ignore);
    }

    private void addMailAction(@NonNull final Action newAction, @NonNull final List<Mail> ignoreList) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // A transaction already open on this thread's Realm is reused, because starting
            // another one inside it is not allowed.
            if (realm.isInTransaction()) {
                addMailAction(realm, newAction, ignoreList);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public void execute(@NonNull final Realm realm) {
                        addMailAction(realm, newAction, ignoreList);
                    }
                });
            }
        }
    }

    private void addMailAction(@NonNull Realm realm, @NonNull Action newAction, @NonNull List<Mail> ignoreList) {
        if (ignoreList.size() > 0) {
            // This changes the action's own mail list before it is persisted. An action that ends
            // up with no mails is neither enqueued nor stored, and ActionService is not started.
            newAction.getMails().removeAll(ignoreList);
            if (!newAction.getMails().isEmpty()) {
                addAction(realm, newAction);
            }
        } else {
            addAction(realm, newAction);
        }
    }

    private void addDraftAction(@NonNull final Action newAction, @NonNull final List<String> ignoreList) {
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm.isInTransaction()) {
                addDraftAction(realm, newAction, ignoreList);
            } else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public void execute(@NonNull final Realm realm) {
                        addDraftAction(realm, newAction, ignoreList);
                    }
                });
            }
        }
    }

    private void addDraftAction(@NonNull Realm realm, @NonNull Action newAction, @NonNull List<String> ignoreList) {
        // The ignore list only ever holds this action's draft id, so checking the first element is
        // enough.
        if (!ignoreList.isEmpty() && ignoreList.get(0).equals(newAction.getDraftPrimaryKey())) {
            // Nothing to add
        } else {
            addAction(realm, newAction);
        }
    }

    private void updateNextFolder(@NonNull Realm realm, @Nullable String nextFolderId, @NonNull List<Mail> mails) {
        updateNextFolder(realm, nextFolderId, mails.toArray(new Mail[mails.size()]));
    }

    private void updateNextFolder(@NonNull Realm realm, @Nullable String nextFolderId, @NonNull Mail... mails) {
        for (Mail mail : mails) {
            // A deleted managed mail is no longer valid and is skipped.
            if (!mail.isValid()) continue; // Mail is no longer valid, has been removed
            // The target is only overwritten when the mail is not already heading elsewhere, that
            // is when nextFolderId is null or equals folderId. This is why conflicting queued
            // actions are removed before addAction runs. A failed removal resets nextFolderId to
            // folderId, which lets the new action set its own target.
            if (mail.getNextFolderId() == null || mail.getFolderId().equals(mail.getNextFolderId())) {
                mail.setNextFolderId(nextFolderId);
            }
        }
    }

    private void updateNextFolder(@NonNull Realm realm, @Nullable String nextFolderId, @NonNull String draftPrimaryKey) {
        Draft draft = DataManager.getInstance().fetchManagedDraft(realm, draftPrimaryKey);
        if (draft != null) {
            if (draft.getNextFolderId() == null || draft.getFolderId().equals(draft.getNextFolderId())) {
                draft.setNextFolderId(nextFolderId);
                if (draft.getMailId() != null) {
                    Mail mail = DataManager.getInstance().fetchManagedMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
                    if (mail != null) {
                        updateNextFolder(realm, nextFolderId, mail);
                    }
                }
            } else if (SystemFolder.OUTBOX.remoteId.equals(draft.getNextFolderId())
                    && SystemFolder.DRAFT.remoteId.equals(nextFolderId)) {
                draft.setNextFolderId(nextFolderId);
            }
        }
    }

    private void restoreDraftFoldersIds(@NonNull Realm realm, @NonNull String draftPrimaryKey) {
        Draft draft = DataManager.getInstance().fetchManagedDraft(realm, draftPrimaryKey);
        if (draft != null) {
            if (draft.getFolderId().equals(draft.getNextFolderId())) {
                // Applied only when the draft has no other pending target. These are fixed literal
                // ids, not SystemFolder remote ids.
                draft.setFolderId("INBOX%252FDraft");
                draft.setNextFolderId("INBOX%252FOutbox");
            }
        }
    }

    private synchronized void addAction(@NonNull Realm realm, @NonNull Action action) {
        // The duplicate check relies on Action equality. ActionService is started below even when
        // the add is skipped.
        if (actionQueue.contains(action)) {
            Log.w(TAG, "Skipping add " + action + " because the same action is already enqueued!");
        } else {
            Log.d(TAG, "addAction(" + action + ")");
            switch (ActionType.valueOf(action.getType())) {
                case MARK_AS_SPAM:
                    updateNextFolder(realm, SystemFolder.SPAM.remoteId, action.getMails());
                    break;
                case MARK_AS_NOT_SPAM:
                    updateNextFolder(realm, SystemFolder.INBOX.remoteId, action.getMails());
                    break;
                case MOVE:
                    updateNextFolder(realm, action.getDestinationFolderId(), action.getMails());
                    break;
                case REMOVE:
                    updateNextFolder(realm, SystemFolder.TRASH.remoteId, action.getMails());
                    break;
                case SEND_DRAFT:
                    updateNextFolder(realm, SystemFolder.OUTBOX.remoteId, action.getDraftPrimaryKey());
                    break;
                case REMOVE_DRAFT:
                    updateNextFolder(realm, SystemFolder.TRASH.remoteId, action.getDraftPrimaryKey());
                    break;
                case RESTORE_DRAFT:
                    restoreDraftFoldersIds(realm, action.getDraftPrimaryKey());
                    break;
                case CANCEL_SEND_DRAFT:
                    updateNextFolder(realm, SystemFolder.DRAFT.remoteId, action.getDraftPrimaryKey());
                    break;
                default:
                    break;
            }
            actionQueue.add(action);
            realm.insertOrUpdate(action);
        }
        // Started after every add attempt, so queued work gets picked up.
        ActionService.enqueueWork(LegalMail.context, new Intent(LegalMail.context, ActionService.class));
    }

    /**
     * Removes the given {@link Action} object from all the data structures and from the db.
     *
     * @param action           The action to remove
     * @param doneSuccessfully {@code true} if action has been successfully executed
     */
    private synchronized void removeActionCompletely(@NonNull Realm realm, @NonNull Action action, boolean doneSuccessfully) {
        switch (ActionType.valueOf(action.getType())) {
            case MARK_AS_READ:
            case MARK_AS_UNREAD:
            case MARK_AS_SPAM:
            case MARK_AS_NOT_SPAM:
            case MOVE:
            case REMOVE:
                // Iterates over a copy, because removeMailAction removes each mail from
                // action.getMails().
                for (Mail mail : new ArrayList<>(action.getMails())) {
                    MailActionsStatus status = mailActionStatusMap.get(mail);
                    if (status != null)
                        status.removeAction(action);
                    removeMailAction(realm, action, mail, doneSuccessfully);
                }
                break;
            case UPLOAD_ATTACHMENT:
            case REMOVE_ATTACHMENT:
            case UPDATE_DRAFT:
            case SEND_DRAFT:
            case REMOVE_DRAFT:
            case RESTORE_DRAFT:
            case RETRY_SEND_DRAFT:
            case CANCEL_SEND_DRAFT:
                DraftActionsStatus status = draftActionStatusMap.get(action.getDraftPrimaryKey());
                if (status != null)
                    status.removeAction(action);
                removeDraftAction(realm, action, doneSuccessfully);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the given {@link Action} onto the given {@link Mail} object: more specifically it
     * removes the mail from the {@link Action#getMails()} list and, if there are not more mails
     * inside such collection it also removes the {@link Action} itself.
     *
     * @param mail             The mail on which to apply the action
     * @param doneSuccessfully {@code true} if operation should be considered successfully done
     */
    private void removeMailAction(@NonNull Realm realm, @NonNull final Action managedAction,
                                  @NonNull final Mail mail, final boolean doneSuccessfully) {
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    removeMailAction(realm, managedAction, mail, doneSuccessfully);
                }
            });
            return;
        }

        switch (ActionType.valueOf(managedAction.getType())) {
            case MARK_AS_SPAM:
            case MARK_AS_NOT_SPAM:
            case MOVE:
            case REMOVE:
                // Folders only change when the mail has a pending target that differs from its
                // current folder. On success, folderId takes nextFolderId, so both become equal
                // and the next folder-changing action can set a new target. On failure,
                // nextFolderId is reset to folderId. When nextFolderId is null, success leaves the
                // mail as it is and failure sets nextFolderId to the current folder.
                if (!mail.getFolderId().equals(mail.getNextFolderId())) {
                    if (doneSuccessfully) {
                        if (mail.getNextFolderId() != null)
                            mail.setFolderId(mail.getNextFolderId());
                    } else {
                        mail.setNextFolderId(mail.getFolderId());
                    }
                }
                break;
            default:
                // The other action types don't change the folder of the mail
                break;
        }
        // An action on several mails is taken apart one mail at a time. For example, with three
        // mails the first two calls only shorten the list, and the third call deletes the action
        // from the queue and the db.
        managedAction.getMails().remove(mail);
        if (managedAction.getMails().isEmpty()) {
            // All the action parameters have been taken into account.
            removeAction(realm, managedAction);
        }
    }

    private void removeDraftAction(@NonNull Action action, boolean doneSuccessfully) {
        try (Realm realm = Realm.getDefaultInstance()) {
            removeDraftAction(realm, action, doneSuccessfully);
        }
    }
    /**
     * Applies the given {@link Action} onto its {@link Draft}: it updates the folders of the draft
     * according to the result, schedules a new send attempt of a failed draft when allowed, and
     * removes the {@link Action} itself.
     *
     * @param doneSuccessfully {@code true} if operation should be considered successfully done
     */
    private void removeDraftAction(@NonNull final Realm realm, @NonNull final Action action, boolean doneSuccessfully) {
        if (!realm.isInTransaction()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    removeDraftAction(realm, action, doneSuccessfully);
                }
            });
            return;
        }

        switch (ActionType.valueOf(action.getType())) {
            case SEND_DRAFT:
            case REMOVE_DRAFT:
                DataManager datamanager = DataManager.getInstance();
                Draft draft = datamanager.fetchManagedDraft(realm, action.getDraftPrimaryKey());
                // Only SEND_DRAFT and REMOVE_DRAFT change the draft's folder, and only when it has
                // a pending target that differs from its folder.
                if (draft != null && !draft.getFolderId().equals(draft.getNextFolderId())) {
                    if (doneSuccessfully) {
                        if (draft.getNextFolderId() != null) {
                            draft.setFolderId(draft.getNextFolderId());
                            if (draft.getMailId() != null) {
                                Mail mail = datamanager.fetchManagedMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
                                if (mail != null && mail.getNextFolderId() != null)
                                    mail.setFolderId(mail.getNextFolderId());
                            }
                        }
                    } else {
                        // A failed send that was in progress schedules a RETRY_SEND_DRAFT while
                        // ExponentialBackoff accepts the current count and no REMOVE_DRAFT is
                        // pending for the draft. The count on the action is raised first, so the
                        // retry carries the new value. retrySendDraft may also show a
                        // notification.
                        if(SEND_DRAFT.name().equals(action.getType())
                                && currentAction != null
                                && action.getPrimaryKey().equals(currentAction.getPrimaryKey())
                                && ExponentialBackoff.isValidAttempt(action.getRetryAttempts()) && !willBeDeleted(action.getDraftPrimaryKey())) {
                            action.increaseRetryAttempts();
                            retrySendDraft(draft, action.getRetryAttempts());
                        }else{
                            // No more retries: the draft and its mail stay in their current folder
                            draft.setNextFolderId(draft.getFolderId());
                            if (draft.getMailId() != null) {
                                Mail mail = datamanager.fetchManagedMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
                                if (mail != null)
                                    mail.setNextFolderId(mail.getFolderId());
                            }
                        }
                    }
                }
                break;
            default:
                // The other action types don't change the folder of the draft
                break;
        }
        // The action is always removed from the queue and the db, whatever the outcome. A retry is
        // a separate new action.
        removeAction(realm, action);
    }

    /**
     * Removes the given {@link Action} from the list of actions to be executed.
     *
     * @param action The action to remove
     */
    private synchronized void removeAction(@NonNull Realm realm, @NonNull Action action) {
        if (actionQueue.contains(action)) {
            actionQueue.remove(action);
        }
        DataManager.getInstance().deleteObject(realm, action);
    }

    synchronized void removeMailActions(@NonNull Realm realm, @NonNull Mail mail) {
        MailActionsStatus status = mailActionStatusMap.get(mail);
        if (status != null) {
            // Iterate over a copy since the status is modified inside the loop
            for (Action action : new ArrayList<>(status.allActions())) {
                if (action.equals(currentAction)) continue;
                status.removeAction(action);
                Action managedAction = DataManager.getInstance().fetchManagedAction(realm, action.getPrimaryKey());
                if (managedAction != null) {
                    removeMailAction(realm, managedAction, mail, false);
                } else {
                    Log.w(TAG, "It seems " + action + " has been deleted while removeMailActions is called!");
                }
            }
        }
    }

    synchronized void removeDraftActions(@NonNull Realm realm, @NonNull Draft draft) {
        DraftActionsStatus status = draftActionStatusMap.get(draft.getPrimaryKey());
        if (status != null) {
            // Iterate over a copy since the status is modified inside the loop
            for (Action action : new ArrayList<>(status.allActions())) {
                if (action.equals(currentAction)) continue;
                status.removeAction(action);
                removeDraftAction(realm, action, false);
            }
        }
    }

    /**
     * Keeps the actions enqueued for a single {@link Mail}, one per action type.
     */
    @VisibleForTesting
    static class MailActionsStatus {

        /**
         * Keyed by the action type name, so a mail holds at most one action per type. Adding a
         * second action of the same type replaces the first here, but the first one stays in
         * actionQueue.
         */
        @NonNull
        private final HashMap<String, Action> actionMap = new HashMap<>();

        boolean isEmpty() {
            return actionMap.isEmpty();
        }

        /**
         * Verifies is {@code actionType} is enqueued in with current {@link MailActionsStatus}.
         *
         * @param actionType The {@link ActionType} to verify
         * @return {@code true} if given {@code actionType} has been added to current status
         */
        boolean contains(@NonNull ActionType actionType) {
            return actionMap.containsKey(actionType.name());
        }

        /**
         * Verifies is at least of the actions contained in {@code types}} has been previously added
         * to this status.
         *
         * @param types The enqueued actions
         */
        boolean containsAtLeastOne(@NonNull ActionType... types) {
            for (ActionType type : types) {
                if (contains(type))
                    return true;
            }
            return false;
        }

        /**
         * Retrieves the corresponding {@link Action} for given {@code actionType} stored in
         * current {@link MailActionsStatus}.
         *
         * @param actionType The {@link ActionType} to retrieve
         */
        @Nullable
        Action get(@NonNull ActionType actionType) {
            return actionMap.get(actionType.name());
        }

        /**
         * Removes the corresponding {@link Action} for given {@code actionType} from the current status.
         *
         * @param actionType The {@link ActionType} to remove
         */
        void remove(@NonNull ActionType actionType) {
            actionMap.remove(actionType.name());
        }

        /**
         * Adds the given {@link Action} to the current {@link MailActionsStatus}.
         *
         * @param action The action to add
         */
        void addAction(@NonNull Action action) {
            actionMap.put(action.getType(), action);
        }

        /**
         * Removes the given {@link Action} to the current {@link MailActionsStatus}.
         *
         * @param action The action to remove
         */
        void removeAction(@NonNull Action action) {
            // Removal goes by type, not by identity: whatever action of this type is stored gets
            // dropped, even when it is a different action from the one passed in.
            actionMap.remove(action.getType());
        }

        void clear() {
            actionMap.clear();
        }

        @NonNull
        Collection<Action> allActions() {
            // This is a live view, so callers that change the status while looping copy it first.
            return actionMap.values();
        }

    }

    /**
     * Keeps the actions enqueued for a single {@link Draft}, grouped by action type.
     */
    @VisibleForTesting
    static class DraftActionsStatus {

        /**
         * A multimap, so a draft can hold several actions of one type, for example one
         * UPLOAD_ATTACHMENT per attachment. Lookups by type return the whole list.
         */
        @NonNull
        final ArrayListValuedHashMap<String, Action> actionMap = new ArrayListValuedHashMap<>();

        boolean isEmpty() {
            return actionMap.isEmpty();
        }

        /**
         * Retrieves the corresponding upload {@link Action} for given {@code attachment} stored in
         * current {@link DraftActionsStatus}.
         *
         * @param attachment The {@link Action} to retrieve
         */
        @Nullable
         Action getUploadAttachmentAction(@NonNull Attachment attachment) {
            // ArrayListValuedHashMap.get returns an empty list for a missing key, never null, so
            // the loop needs no null check.
            List<Action> actions = actionMap.get(ActionType.UPLOAD_ATTACHMENT.name());
            for (Action action : actions) {
                if (attachment.equals(action.getAttachment()))
                    return action;
            }
            return null;
        }

        /**
         * Retrieves the corresponding remove {@link Action} for given {@code attachment} stored in
         * current {@link DraftActionsStatus}.
         *
         * @param attachment The {@link Action} to retrieve
         */
        @Nullable
         Action getRemoveAttachmentAction(@NonNull Attachment attachment) {
            List<Action> actions = actionMap.get(ActionType.REMOVE_ATTACHMENT.name());
            for (Action action : actions) {
                if (attachment.equals(action.getAttachment()))
                    return action;
            }
            return null;
        }

        boolean containsUploadAttachment(@NonNull Attachment attachment) {
            return getUploadAttachmentAction(attachment) != null;
        }

        boolean containsRemoveAttachment(@NonNull Attachment attachment) {
            return getRemoveAttachmentAction(attachment) != null;
        }

        /**
         * Verifies is {@code actionType} is enqueued in with current {@link DraftActionsStatus}.
         *
         * @param actionType The {@link ActionType} to verify
         * @return {@code true} if given {@code actionType} has been added to current status
         */
        boolean contains(@NonNull ActionType actionType) {
            return actionMap.containsKey(actionType.name());
        }

        /**
         * Verifies is at least of the actions contained in {@code types}} has been previously added
         * to this status.
         *
         * @param types The enqueued actions
         */
        boolean containsAtLeastOne(@NonNull ActionType... types) {
            for (ActionType type : types) {
                if (contains(type))
                    return true;
            }
            return false;
        }

        /**
         * Retrieves the corresponding {@link Action} for given {@code actionType} stored in
         * current {@link DraftActionsStatus}.
         *
         * @param actionType The {@link ActionType} to retrieve
         */
        @Nullable
        Action get(@NonNull ActionType actionType) {
            List<Action> actions = actionMap.get(actionType.name());
            if (actions.size() > 0) {
                // Returns the first action added of this type, or null when there is none.
                return actions.get(0);
            }
            return null;
        }

        /**
         * Removes the corresponding {@link Action} for given {@code actionType} from the current status.
         *
         * @param actionType The {@link ActionType} to remove
         */
        void remove(@NonNull ActionType actionType) {
            actionMap.remove(actionType.name());
        }

        /**
         * Adds the given {@link Action} to the current {@link DraftActionsStatus}.
         *
         * @param action The action to add
         */
        void addAction(@NonNull Action action) {
            actionMap.put(action.getType(), action);
        }

        /**
         * Removes the given {@link Action} to the current {@link DraftActionsStatus}.
         *
         * @param action The action to remove
         */
        void removeAction(@NonNull Action action) {
            // removeMapping drops only this action under its type and leaves the others of the
            // same type in place. Once the last one for a type is gone, the key goes too, so
            // contains turns false.
            actionMap.removeMapping(action.getType(), action);
        }

        @NonNull
        Collection<Action> allActions() {
            return actionMap.values();
        }

    }

    /**
     * Handles a new {@link Action} and publishes an event once it has been added.
     */
    private class ScheduledFutureAction implements Callable<Void> {

        @NonNull
        private final Action action;

        ScheduledFutureAction(@NonNull Action action) {
            this.action = action;
        }

        @Override
        @Nullable
        public Void call() throws Exception {
            // Errors are recorded and logged here instead of reaching the executor. The finally
            // clears the pendingAction entry, which does nothing for submitted actions.
            try {
                handleNewAction(action);
                // Published after handling, even when the action was ignored.
                EventDispatcher.getInstance().publish(new Event<>("Action added", action.getPrimaryKey()));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(TAG, "An error occurred handling the following action: " + action, e);
            } finally {
                removeScheduledAction(action);
            }
            return null;
        }

    }

    /**
     * Executor of the submitted and scheduled {@link Action}s.
     */
    private class ActionExecutor extends ScheduledThreadPoolExecutor {

        private final String TAG = "ActionExecutor";
        /**
         * The pool has ten threads, but handleNewAction and the state changes lock on the manager,
         * so handling is serialized.
         */
        private static final int MAX_ACTION_WORKERS = 10;

        public ActionExecutor() {
            super(MAX_ACTION_WORKERS);
        }

        /**
         * We use this method to intercept an {@link Exception} during execution of an action,
         * to understand if there is any error.
         *
         * @param r The runnable affected
         * @param t The error raised, if any
         */
        @Override
        protected void afterExecute(Runnable r, @Nullable Throwable t) {
            super.afterExecute(r, t);
            // For a Future, errors end up inside it rather than in t. get() returns immediately
            // here because the task has already finished.
            if (t == null && r instanceof Future<?>) {
                try {
                    ((Future<?>) r).get();
                } catch (CancellationException ce) {
                    t = ce;
                } catch (ExecutionException ee) {
                    t = ee.getCause();
                } catch (InterruptedException ie) {
                    // ignore/reset
                    Thread.currentThread().interrupt();
                }
            }
            if (t != null) {
                Log.e(TAG, "Error while executing an action: " +
                        t.getLocalizedMessage(), t);
            }
        }

    }
}
