/*
 * Drains the app's pending action queue in the background by turning each queued mail, draft or
 * attachment action into a blocking call on the network layer and then settling it. Work arrives
 * through enqueueWork. onHandleWork loops while the shared ActionManager reports actions, and
 * processAction routes each action by its stored type string to an attachment, draft or mail
 * handler. Draft and attachment handlers choose a remote call from the draft's virtual id and mail
 * id. Mail handlers refresh the status of the affected folders after the server answers. Outcomes
 * go back to ActionManager through actionCompleted or actionFailed, sometimes inside a Realm write
 * transaction together with a local draft change.
 */
package it.soltaria.mobile.legalmail.action;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.JobIntentService;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.model.Action;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.ActionType;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.CreateDraftNetworkCall;
import it.soltaria.mobile.legalmail.network.EditDraftNetworkCall;
import it.soltaria.mobile.legalmail.network.MailActionNetworkCall;
import it.soltaria.mobile.legalmail.network.MarkMailNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.RemoveAttachmentNetworkCall;
import it.soltaria.mobile.legalmail.network.SendDraftNetworkCall;
import it.soltaria.mobile.legalmail.network.UpdateDraftNetworkCall;
import it.soltaria.mobile.legalmail.network.UploadAttachmentNetworkCall;
import it.soltaria.mobile.legalmail.util.AttachmentUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

 /**
  * onHandleWork runs on the JobIntentService worker thread, so the blocking Future.get calls in
  * the execute methods wait on that thread rather than the main thread.
  */
 public class ActionService extends JobIntentService {
    /**
     * Fixed job id passed by enqueueWork. JobIntentService requires the same id for every enqueue
     * of one service class.
     */
    static final int JOB_ID = 1000;
    public static final String TAG = "ActionService";

    private static final String ATTACHMENTS_NOT_NULL_ASSERTION_MESSAGE = "Attachments should not be null here!";
    private static final String DRAFT_NOT_NULL_ASSERTION_MESSAGE = "Draft should not be null here!";
    /**
     * Server failure code meaning the remote draft is gone. The send, update, upload and
     * remove-attachment failure paths compare against it to clear the local virtual id and report
     * failure with false.
     */
    private static final String E_DRAFT_NOT_FOUND = "E_DRAFT_NOT_FOUND";

     /**
      * Convenience method for enqueuing work in to this service.
      */
     public static void enqueueWork(Context context, Intent work) {
         // onHandleWork reads nothing from the intent beyond a null check, so any non-null intent
         // starts a drain of the whole queue.
         enqueueWork(context, ActionService.class, JOB_ID, work);
     }

    /**
     * Processes all the pending actions in the {@link ActionManager} queue.
     * @see ActionManager#actionFailed(boolean) if the execution of an action fails
     * @see ActionManager#actionCompleted() if the execution of an action successfully ends
     */
    @Override
    protected void onHandleWork(@Nullable Intent intent) {
        if (intent == null) {
            Log.w(TAG, "Skipping service execution because the received intent is null");
            return;
        }

        // Connectivity is checked once here, before draining starts, and not again between
        // actions.
        if (!LegalMail.networkAvailable()) {
            Log.d(TAG, "Skipping service execution because there is not internet connection");
            return;
        }

        final ActionManager actionManager = ActionManager.getInstance();
        // The loop exits only when actionCount() reports zero, so its progress depends on the
        // actionCompleted and actionFailed calls that the handlers make on this same singleton. A
        // null from nextAction is skipped, and the count is read again.
        while (actionManager.actionCount() > 0) {
            Log.v(TAG, "There are " + actionManager.actionCount() + " actions in the queue");

            @Nullable
            final Action action = actionManager.nextAction();
            if (action != null) {
                processAction(action, actionManager);
            }
        }
    }

    private void processAction(@NonNull Action action, @NonNull ActionManager actionManager) {
        // valueOf throws IllegalArgumentException if the stored type string matches no ActionType
        // constant. The string checks that follow compare against the same constant names.
        final ActionType actionType = ActionType.valueOf(action.getType());

        // Attachment types are tested before draft types. Any type that is neither falls through
        // to the mail handler.
        if (isAttachmentAction(action)) {
            processAttachmentAction(action, actionType, actionManager);
        } else if (isDraftAction(action)) {
            processDraftAction(action, actionType, actionManager);
        } else {
            processMailAction(action, actionType, actionManager);
        }
    }

    private void processAttachmentAction(@NonNull Action action, @NonNull ActionType actionType, @NonNull ActionManager actionManager) {
        // An attachment action that carries no attachment is reported as completed, not failed,
        // because there is nothing to upload or remove.
        if (action.getAttachment() == null) {
            Log.w(TAG, "It seems that there is no valid attachment handling " + action);
            actionManager.actionCompleted();
            return;
        }

        // Only the two attachment types can reach this switch, because isAttachmentAction admits
        // just UPLOAD_ATTACHMENT and REMOVE_ATTACHMENT.
        switch (actionType) {
            case UPLOAD_ATTACHMENT:
                uploadAttachment(action);
                break;
            case REMOVE_ATTACHMENT:
                removeAttachment(action);
                break;
        }
    }

    private void processDraftAction(@NonNull Action action, @NonNull ActionType actionType, @NonNull ActionManager actionManager) {
        // Fetch Draft
        final Draft draft = DataManager.getInstance().fetchDraft(action.getDraftPrimaryKey());
        // The draft is looked up by the primary key stored on the action. If the draft is missing,
        // the action is stale, so it is completed rather than failed and no network call is made.
        if (draft == null) {
            Log.w(TAG, "It seems that draft '" + action.getDraftPrimaryKey() + "' has been deleted before handling " + action);
            actionManager.actionCompleted();
            return;
        }

        // Dispatch to the appropriate method
        switch (actionType) {
            case UPDATE_DRAFT:
                updateDraft(draft);
                break;
            case SEND_DRAFT:
                sendDraft(draft);
                break;
            case REMOVE_DRAFT:
                removeDraft(draft);
                break;
            case RESTORE_DRAFT:
                restoreDraft(draft);
                break;
            case CANCEL_SEND_DRAFT:
                cancelSendDraft(draft);
                break;
            case RETRY_SEND_DRAFT:
                // Only the retry case forwards the action's retry attempt count. retrySendDraft
                // passes that count on when it queues a fresh send.
                retrySendDraft(draft, action.getRetryAttempts());
                break;
        }
    }

    private void processMailAction(@NonNull Action action, @NonNull ActionType actionType, @NonNull ActionManager actionManager) {
        // A null or empty mail list is completed here, before any execute method reads
        // mails.get(0) for the mailbox id.
        List<Mail> mails = action.getMails();
        if (mails == null || mails.isEmpty()) {
            Log.w(TAG, "It seems that there is no valid mail handling " + action);
            actionManager.actionCompleted();
            return;
        }

        switch (actionType) {
            // Each pair of opposite types shares one executor, and the boolean picks the
            // direction. For example, MARK_AS_READ passes true and MARK_AS_UNREAD passes false to
            // the same seen-flag call.
            case MARK_AS_READ:
                executeMarkAsSeen(mails, true);
                break;
            case MARK_AS_UNREAD:
                executeMarkAsSeen(mails, false);
                break;
            case MARK_AS_SPAM:
                executeMarkAsSpam(mails, true);
                break;
            case MARK_AS_NOT_SPAM:
                executeMarkAsSpam(mails, false);
                break;
            case MOVE:
                // MOVE is the only mail action that reads the destination folder id stored on the
                // action.
                executeMove(mails, action.getDestinationFolderId());
                break;
            case REMOVE:
                executeDelete(mails);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Deprecated
    private boolean isDraftAction(@NonNull final Action action) {
        return action.getType().equals(ActionType.UPDATE_DRAFT.name()) ||
               action.getType().equals(ActionType.SEND_DRAFT.name()) ||
               action.getType().equals(ActionType.REMOVE_DRAFT.name()) ||
               action.getType().equals(ActionType.RESTORE_DRAFT.name()) ||
               action.getType().equals(ActionType.RETRY_SEND_DRAFT.name()) ||
               action.getType().equals(ActionType.CANCEL_SEND_DRAFT.name());
    }

    /**
     * Compares the stored type string with enum constant names, the same strings that valueOf
     * parsed in processAction.
     */
    private boolean isAttachmentAction(@NonNull final Action action) {
        return action.getType().equals(ActionType.UPLOAD_ATTACHMENT.name()) ||
               action.getType().equals(ActionType.REMOVE_ATTACHMENT.name());
    }

    @WorkerThread
    private void executeCreateDraft(@NonNull Draft draft) {
        try {
            ActionManager actionManager = ActionManager.getInstance();
            // Reached only when the draft has neither a virtual id nor a mail id. The call sends
            // the mailbox id, the local primary key and the PLAIN body type name, and future.get
            // blocks this worker thread until the network call finishes.
            Future<CreateDraftNetworkCall.Response> future = NetworkManager.getInstance().createDraft(draft.getMailboxId(), draft.getPrimaryKey(), NetworkManager.BodyType.PLAIN.name());
            CreateDraftNetworkCall.Response response = future.get();
            if (response.isSuccessful()) {
                actionManager.actionFailed(false);
            } else if (response.isNetworkError()) {
                actionManager.actionFailed(true);
            } else {
                actionManager.actionFailed(false);
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while creating " + draft, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeCreateDraft", "failure"));
            ActionManager.getInstance().actionFailed(true);
            // Restores the thread's interrupt flag when the blocking future.get() was interrupted;
            // every execute method ends with the same catch block.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeSendDraft(@NonNull Draft toEdit) {
        try {
            final ActionManager actionManager = ActionManager.getInstance();
            // Reached only when the draft already has a remote virtual id. Success is recorded in
            // analytics before the action is completed.
            Future<SendDraftNetworkCall.Response> future = NetworkManager.getInstance().sendDraft(toEdit);
            final SendDraftNetworkCall.Response response = future.get();
            if (response.isSuccessful()) {
                AnalyticsHelper.getInstance().sendEvent(new EventBuilder("mail", "send", "success"));
                actionManager.actionCompleted();
            } else if (response.isNetworkError()) {
                // For a generic network error, the HTTP response code is turned into a string and
                // attached to the analytics event as its label.
                AnalyticsHelper.getInstance().sendEvent(new EventBuilder("mail", "send", "failure", "generic_network_error", String.valueOf(response.responseCode)));
                actionManager.actionFailed(true);
            } else {
                // A missing failure body maps to the placeholder code no_code. That code matches
                // no case below and so takes the default branch, which fails with true.
                final String code = response.failureResponseBody != null ? response.failureResponseBody.getCode() : "no_code";
                AnalyticsHelper.getInstance().sendEvent(new EventBuilder("mail", "send", "failure", "specific_network_error", code));
                // Remove draft virtualId..
                try (@Nullable Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            // Edits inside the transaction go to a managed draft fetched from this
                            // realm, not to toEdit. If the draft has been deleted in the meantime,
                            // the action is failed with true.
                            Draft draft = DataManager.getInstance().fetchManagedDraft(realm, toEdit.getPrimaryKey());
                            if (draft == null) {
                                actionManager.actionFailed(realm, true);
                                return;
                            }
                            // Example: a body with code E_DRAFT_NOT_FOUND clears the virtual id
                            // and fails with false. The next UPDATE_DRAFT for this draft then
                            // finds virtualId null in updateDraft; if mailId is also null, it
                            // recreates the remote draft through executeCreateDraft. Any other
                            // code fails with true.
                            switch (code) {
                                case E_DRAFT_NOT_FOUND:
                                    // The following marks the Action as failed without re-adding it to the queue
                                    draft.setVirtualId(null);
                                    realm.insertOrUpdate(draft);
                                    actionManager.actionFailed(realm, false);
                                    break;
                                default:
                                    actionManager.actionFailed(realm, true);
                            }
                        }
                    });
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while sending " + toEdit, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeSendDraft", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeUpdateDraft(@NonNull Draft toEdit) {
        try {
            final ActionManager actionManager = ActionManager.getInstance();
            // Pushes local edits to a remote draft that already has a virtual id. The flow mirrors
            // executeSendDraft, except that success sends no analytics event and failures are
            // labelled draft/update.
            Future<UpdateDraftNetworkCall.Response> future = NetworkManager.getInstance().updateDraft(toEdit);
            final UpdateDraftNetworkCall.Response response = future.get();
            if (response.isSuccessful()) {
                actionManager.actionCompleted();
            } else if (response.isNetworkError()) {
                AnalyticsHelper.getInstance().sendEvent(new EventBuilder("draft", "update", "failure", "generic_network_error", String.valueOf(response.responseCode)));
                actionManager.actionFailed(true);
            } else {
                final String code = response.failureResponseBody != null ? response.failureResponseBody.getCode() : "no_code";
                AnalyticsHelper.getInstance().sendEvent(new EventBuilder("draft", "update", "failure", "specific_network_error", code));
                // Remove draft virtualId..
                try (@Nullable Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            Draft draft = DataManager.getInstance().fetchManagedDraft(realm, toEdit.getPrimaryKey());
                            if (draft == null) {
                                actionManager.actionFailed(realm, true);
                                return;
                            }
                            // The code handling matches executeSendDraft: only E_DRAFT_NOT_FOUND
                            // drops the virtual id and fails with false, and every other code,
                            // including no_code, fails with true.
                            switch (code) {
                                case E_DRAFT_NOT_FOUND:
                                    // The following marks the Action as failed without re-adding it to the queue
                                    draft.setVirtualId(null);
                                    realm.insertOrUpdate(draft);
                                    actionManager.actionFailed(realm, false);
                                    break;
                                default:
                                    actionManager.actionFailed(realm, true);
                            }
                        }
                    });
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while updating " + toEdit, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeUpdateDraft", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeRemoveAttachment(@NonNull Attachment toRemove, @NonNull Draft draft) {
        try {
            // Reached only from removeAttachment when the draft has a virtual id, so the server is
            // asked to drop toRemove from that existing remote draft.
            Future<RemoveAttachmentNetworkCall.Response> future = NetworkManager.getInstance().removeAttachment(draft, toRemove);
            final RemoveAttachmentNetworkCall.Response response = future.get();
            if (response.isSuccessful()) {
                ActionManager.getInstance().actionCompleted();
            } else if (response.isNetworkError()) {
                ActionManager.getInstance().actionFailed(true);
            } else {
                // Unsuccessful responses that are not network errors are settled inside a write
                // transaction, because some codes also change local draft data.
                try (@Nullable Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            Draft managedDraft = DataManager.getInstance().fetchManagedDraft(realm, draft.getPrimaryKey());
                            if (managedDraft == null) {
                                ActionManager.getInstance().actionFailed(realm, true);
                                return;
                            }
                            // The failure code is computed inline here. A null failure body yields
                            // no_code, which falls to the default branch.
                            switch (response.failureResponseBody != null ? response.failureResponseBody.getCode() : "no_code") {
                                case E_DRAFT_NOT_FOUND:
                                    // The following marks the Action as failed without re-adding it to the queue
                                    managedDraft.setVirtualId(null);
                                    realm.insertOrUpdate(managedDraft);
                                    ActionManager.getInstance().actionFailed(realm, false);
                                    break;

                                // Both codes mean the server does not recognise this attachment.
                                // The local attachment is therefore deleted and the action
                                // completed in the same transaction instead of being failed.
                                case "E_DRAFT_PARAM_ATTACHID_NOT_VALID":
                                case "E_DRAFT_ATTACHMENT_NOT_FOUND": {
                                    DataManager.getInstance().deleteDraftAttachment(realm, managedDraft.getPrimaryKey(), toRemove);
                                    ActionManager.getInstance().actionCompleted(realm);
                                    break;
                                }

                                default: {
                                    ActionManager.getInstance().actionFailed(realm, true);
                                }
                            }

                        }
                    });
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while removing " + toRemove + " from " + draft, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeRemoveAttachment", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeEditDraft(@NonNull Draft draft) {
        try {
            // Reached from the dispatchers when virtualId is null and mailId is set. The edit call
            // targets the existing message identified by that mail id.
            Future<EditDraftNetworkCall.Response> future = NetworkManager.getInstance().editDraft(draft);
            final EditDraftNetworkCall.Response response = future.get();
            if (response.isSuccessful()) {
                ActionManager.getInstance().actionFailed(false);
            } else if (response.isNetworkError()) {
                ActionManager.getInstance().actionFailed(true);
            } else {
                try (@Nullable Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            Draft managedDraft = DataManager.getInstance().fetchManagedDraft(realm, draft.getPrimaryKey());
                            if (managedDraft == null) {
                                ActionManager.getInstance().actionFailed(realm, true);
                                return;
                            }
                            switch (response.failureResponseBody != null ? response.failureResponseBody.getCode() : "no_code") {
                                // Example: E_MESSAGE_NOT_FOUND clears the mail id. With virtualId
                                // also null, the next UPDATE_DRAFT or UPLOAD_ATTACHMENT for this
                                // draft takes the executeCreateDraft branch instead of calling
                                // edit again.
                                case "E_MESSAGE_NOT_FOUND":
                                    // The following marks the Action as failed without re-adding it to the queue
                                    managedDraft.setMailId(null);
                                    realm.insertOrUpdate(managedDraft);
                                    ActionManager.getInstance().actionFailed(realm, false);
                                    break;
                                default:
                                    ActionManager.getInstance().actionFailed(realm, true);
                            }
                        }
                    });
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while editing " + draft, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeEditDraft", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeUploadAttachment(@NonNull Attachment toUpload, @NonNull Draft draft) {
        try {
            final ActionManager actionManager = ActionManager.getInstance();
            // The network manager can return null instead of a future. That case is failed with
            // true before get() is reached, since calling get() on null would throw
            // NullPointerException.
            Future<UploadAttachmentNetworkCall.Response> future = NetworkManager.getInstance().uploadAttachment(draft, toUpload);
            if (future == null) {
                // This can happen when we can't determine the mimetype yet for some reason.
                Log.e(TAG, "Error while uploading " + toUpload + ": maybe null mimetype");
                actionManager.actionFailed(true);
                return;
            }
            final UploadAttachmentNetworkCall.Response response = future.get();
            if (response.isSuccessful()) {
                actionManager.actionCompleted();
            } else if (response.isNetworkError()) {
                actionManager.actionFailed(true);
            } else {
                try (@Nullable Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(@NonNull Realm realm) {
                            Draft managedDraft = DataManager.getInstance().fetchManagedDraft(realm, draft.getPrimaryKey());
                            if (managedDraft == null) {
                                actionManager.actionFailed(realm, true);
                                return;
                            }
                            // Only E_DRAFT_NOT_FOUND is handled specially here. Unlike attachment
                            // removal, no attachment-specific code completes the action.
                            switch (response.failureResponseBody != null ? response.failureResponseBody.getCode() : "no_code") {
                                case E_DRAFT_NOT_FOUND:
                                    // The following marks the Action as failed without re-adding it to the queue
                                    managedDraft.setVirtualId(null);
                                    realm.insertOrUpdate(managedDraft);
                                    actionManager.actionFailed(realm, false);
                                    break;
                                default:
                                    actionManager.actionFailed(realm, true);
                            }
                        }
                    });
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while uploading " + toUpload, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeUploadAttachment", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeMove(@NonNull List<Mail> mails, @NonNull String destinationFolderId) {
        // An empty list is completed at once so that mails.get(0) below always has an element. The
        // same guard opens the other three mail executors.
        if (mails.isEmpty()) {
            Log.w(TAG, "MOVE skipped because mail list was empty!");
            ActionManager.getInstance().actionCompleted();
            return;
        }

        // The mailbox id comes from the first mail and is used for the whole batch, as is that
        // mail's folder id below. The batch is therefore treated as one mailbox and one source
        // folder.
        String mailboxId = mails.get(0).getMailboxId();
        try {
            Future<MailActionNetworkCall.Response> future = NetworkManager.getInstance().moveMail(mailboxId, mails, destinationFolderId);
            final MailActionNetworkCall.Response response = future.get();
            // Only a network error fails the action. Any other response, successful or not, counts
            // as done and triggers the folder refresh.
            if (response.isNetworkError()) {
                ActionManager.getInstance().actionFailed(true);
            } else {
                List<Folder> foldersToUpdate = new LinkedList<>();
                // Folder status is requested for the source folder and the destination folder. The
                // result of folderStatus is not read before the action is completed.
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, mails.get(0).getFolderId()));
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, destinationFolderId));
                NetworkManager.getInstance().folderStatus(mailboxId, foldersToUpdate);
                ActionManager.getInstance().actionCompleted();
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while moving " + mails + " to folder '" + destinationFolderId + "'", e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeMove", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeDelete(@NonNull List<Mail> mails) {
        if (mails.isEmpty()) {
            Log.w(TAG, "Delete skipped because mail list was empty!");
            ActionManager.getInstance().actionCompleted();
            return;
        }

        String mailboxId = mails.get(0).getMailboxId();
        try {
            // Deletion moves work to the trash, so after the call both the trash listing and the
            // folder status are refreshed, unless a network error fails the action.
            Future<MailActionNetworkCall.Response> future = NetworkManager.getInstance().deleteMail(mailboxId, mails);
            final MailActionNetworkCall.Response response = future.get();
            if (response.isNetworkError()) {
                ActionManager.getInstance().actionFailed(true);
            }
            else{
                // reload the first page of the trash folder
                NetworkManager.getInstance().mailList(mailboxId, FolderUtils.SystemFolder.TRASH.remoteId,0, 30, NetworkManager.FilterBy.ALL, NetworkManager.OrderBy.DATE);
                // The two refreshed folders are the first mail's folder and the trash system
                // folder, identified by its remote id.
                List<Folder> foldersToUpdate = new LinkedList<>();
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, mails.get(0).getFolderId()));
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, FolderUtils.SystemFolder.TRASH.remoteId));
                NetworkManager.getInstance().folderStatus(mailboxId, foldersToUpdate);
                ActionManager.getInstance().actionCompleted();

            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while deleting " + mails, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeDelete", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeMarkAsSpam(@NonNull List<Mail> mails, boolean spam) {
        if (mails.isEmpty()) {
            Log.w(TAG, "MARK_AS_SPAM skipped because mail list was empty!");
            ActionManager.getInstance().actionCompleted();
            return;
        }

        String mailboxId = mails.get(0).getMailboxId();
        try {
            // After spam toggling, the inbox and spam system folders are refreshed whatever folder
            // the mails came from, because the mails' own folder id is not used here.
            Future<MailActionNetworkCall.Response> future = NetworkManager.getInstance().markMailAsSpam(mailboxId, mails, spam);
            final MailActionNetworkCall.Response response = future.get();
            if (response.isNetworkError()) {
                ActionManager.getInstance().actionFailed(true);
            } else {
                List<Folder> foldersToUpdate = new LinkedList<>();
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, FolderUtils.SystemFolder.INBOX.remoteId));
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, FolderUtils.SystemFolder.SPAM.remoteId));
                NetworkManager.getInstance().folderStatus(mailboxId, foldersToUpdate);
                ActionManager.getInstance().actionCompleted();
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while marking as " + (spam ? "spam" : "not spam") + ": " + mails, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeMarkAsSpam", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @WorkerThread
    private void executeMarkAsSeen(@NonNull List<Mail> mails, boolean seen) {
        if (mails.isEmpty()) {
            Log.w(TAG, "MarkAsSeen skipped because mail list was empty!");
            ActionManager.getInstance().actionCompleted();
            return;
        }

        String mailboxId = mails.get(0).getMailboxId();
        try {
            // Only the first mail's folder is refreshed after a seen change, whereas move and
            // delete refresh two folders.
            Future<MarkMailNetworkCall.Response> future = NetworkManager.getInstance().markMailAsSeen(mailboxId, mails, seen);
            final MarkMailNetworkCall.Response response = future.get();
            if (response.isNetworkError()) {
                ActionManager.getInstance().actionFailed(true);
            } else {

                List<Folder> foldersToUpdate = new LinkedList<>();
                foldersToUpdate.add(DataManager.getInstance().createFolder(mailboxId, mails.get(0).getFolderId()));
                NetworkManager.getInstance().folderStatus(mailboxId, foldersToUpdate);
                ActionManager.getInstance().actionCompleted();
            }
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Error while marking as " + (seen ? "seen" : "unseen") + ": " + mails, e);
            AnalyticsHelper.getInstance().sendEvent(new EventBuilder("action_service", "executeMarkAsSeen", "failure"));
            ActionManager.getInstance().actionFailed(true);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void removeAttachment(@NonNull Action action) {
        final Attachment toRemove = action.getAttachment();
        final Draft draft = DataManager.getInstance().fetchDraft(action.getDraftPrimaryKey());
        // A draft deleted before this action ran leaves nothing to detach, so the action is
        // completed without a network call.
        if (draft == null) {
            ActionManager.getInstance().actionCompleted();
            return;
        }

        // If we have already created the remote draft, remove the attachment from it
        if (draft.getVirtualId() != null) {
            executeRemoveAttachment(toRemove, draft);
        } else if (draft.getMailId() == null) {
            ActionManager actionManager = ActionManager.getInstance();
            // No remote draft exists: delete the attachment locally and mark the action as completed
            try (@Nullable final Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        // Passing realm puts the queue update in the same write transaction as the
                        // local attachment deletion.
                        DataManager.getInstance().deleteDraftAttachment(realm, draft.getPrimaryKey(), toRemove);
                        actionManager.actionCompleted(realm);
                    }
                });
            }
        } else {
            // With no virtual id but with a mail id, the draft is routed through executeEditDraft
            // instead of removing the attachment from a remote draft.
            executeEditDraft(draft);
        }
    }

    private void uploadAttachment(@NonNull Action action) {
        final Attachment toUpload = action.getAttachment();
        final Draft draft = DataManager.getInstance().fetchDraft(action.getDraftPrimaryKey());

        // The draft is fetched before toUpload is checked. Either value being null completes the
        // action without a network call.
        if (toUpload == null) {
            ActionManager.getInstance().actionCompleted();
            return;
        }

        if (draft == null) {
            ActionManager.getInstance().actionCompleted();
            return;
        }

        // If the file for uploading does not exist, skip this call
        if (!AttachmentUtils.fileForAttachment(toUpload, draft).exists()) {
            ActionManager.getInstance().actionCompleted();
            return;
        }

        // If we have already created the remote draft, edit it, otherwise create it
        if (draft.getVirtualId() != null) {
            // Example: with virtualId set, the attachment is uploaded to the remote draft. With
            // virtualId null and mailId null, executeCreateDraft runs instead. With virtualId null
            // and mailId set, executeEditDraft runs.
            executeUploadAttachment(toUpload, draft);
        } else if (draft.getMailId() == null) {
            executeCreateDraft(draft);
        } else {
            executeEditDraft(draft);
        }
    }

    private void sendDraft(@NonNull Draft draft) {
        // If we have already created the remote draft, send it, otherwise report error
        if (draft.getVirtualId() != null) {
            executeSendDraft(draft);
        } else if (draft.getMailId() == null) {
            // No virtual id and no mail id means no remote draft exists yet. The send is therefore
            // failed with true inside a transaction without any network call.
            try (@Nullable final Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        ActionManager.getInstance().actionFailed(realm, true);
                    }
                });
            }
        } else {
            executeEditDraft(draft);
        }
    }

    private void retrySendDraft(@NonNull Draft draft, int retryAttempts) {
        // resend is computed inside the try block while the Realm instance is still open. The
        // re-queue at the end happens after that instance has been closed.
        boolean resend;
        // Mark action as completed
        try (@Nullable final Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm innerRealm) {
                    // The current retry action is completed first, in its own transaction, before
                    // a new send may be queued at the end of the method.
                    ActionManager.getInstance().actionCompleted(innerRealm);
                }
            });

            // Re-add action if this can be done
            Draft fromDb = DataManager.getInstance().fetchDraft(realm, draft.getPrimaryKey());
            // Example: a draft whose next folder id equals the outbox system folder remote id is
            // queued to send again with the same retryAttempts value. A deleted draft, or one with
            // any other next folder id, is not queued again.
            resend = fromDb != null && FolderUtils.SystemFolder.OUTBOX.remoteId.equals(fromDb.getNextFolderId());
        }

        if (resend) {
            ActionManager.getInstance().sendDraft(draft, retryAttempts);
        }
    }

    private void updateDraft(@NonNull Draft draft) {
        // If we have already created the remote draft, edit it, otherwise create it
        if (draft.getVirtualId() != null) {
            executeUpdateDraft(draft);
        } else if (draft.getMailId() == null) {
            // This is the same three-way choice as in uploadAttachment, except that a draft with a
            // virtual id is updated instead of having an attachment uploaded.
            executeCreateDraft(draft);
        } else {
            executeEditDraft(draft);
        }
    }

    private void removeDraft(@NonNull Draft draft) {
        // If the mail exists, delete it remotely, otherwise delete the local draft
        try (@Nullable final Realm realm = Realm.getDefaultInstance()) {
            // The remote message is looked up locally by mailbox, folder and mail id. If it is
            // found, it is removed through executeDelete, which settles the action itself.
            Mail toDelete = DataManager.getInstance().fetchMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
            if (toDelete != null) {
                executeDelete(Collections.singletonList(toDelete));
            } else {
                // no remote mail: delete the draft locally and mark the action as completed
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(@NonNull Realm realm) {
                        // Deleting the draft locally and completing the action share the same
                        // write transaction.
                        DataManager.getInstance().deleteObject(realm, draft);
                        ActionManager.getInstance().actionCompleted(realm);
                    }
                });
            }
        }
    }

    private void restoreDraft(@NonNull Draft toRestore) {
        try (@Nullable final Realm realm = Realm.getDefaultInstance()) {
            // The draft is read again from this realm by primary key instead of relying on the
            // instance that was passed in.
            Draft draft = DataManager.getInstance().fetchDraft(realm, toRestore.getPrimaryKey());
            if (draft != null) {
                String outboxFullyQualifiedId = "INBOX%252FOutbox";
                String draftFullyQualifiedId = "INBOX%252FDraft";
                // Example: folderId equal to the draft-folder literal and nextFolderId equal to
                // the outbox literal makes bAlreadyRestored true, and the action completes. Any
                // other pair fails the action with true inside a transaction. These literals are
                // compared as written, not through FolderUtils.
                boolean bAlreadyRestored = draftFullyQualifiedId.equals(draft.getFolderId()) && outboxFullyQualifiedId.equals(draft.getNextFolderId());

                if (!bAlreadyRestored) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            ActionManager.getInstance().actionFailed(realm, true);
                        }
                    });
                } else {
                    // mark action as completed
                    ActionManager.getInstance().actionCompleted(realm);
                }
            } else {
                // draft could be deleted in realm, but we don't know how here, just mark the action as completed
                ActionManager.getInstance().actionCompleted(realm);
            }
        }
    }

    private void cancelSendDraft(@NonNull Draft toCancel) {
        try (@Nullable final Realm realm = Realm.getDefaultInstance()) {
            Draft draft = DataManager.getInstance().fetchDraft(realm, toCancel.getPrimaryKey());
            if (draft != null) {
                String draftFullyQualifiedId = "INBOX%252FDraft";
                String outboxFullyQualifiedId = "INBOX%252FOutbox";
                // This test is the inverse of restoreDraft on the next folder. Example: folderId
                // equal to the draft-folder literal and nextFolderId null counts as canceled,
                // because equals on the outbox literal returns false for null, so the action
                // completes.
                boolean bAlreadyCanceled = draftFullyQualifiedId.equals(draft.getFolderId()) && !outboxFullyQualifiedId.equals(draft.getNextFolderId());

                if (!bAlreadyCanceled) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            ActionManager.getInstance().actionFailed(realm, true);
                        }
                    });
                } else {
                    ActionManager.getInstance().actionCompleted(realm);
                }
            } else {
                // draft could be deleted in realm, but we don't know how here, just mark the action as completed
                ActionManager.getInstance().actionCompleted(realm);
            }
        }
    }
}
