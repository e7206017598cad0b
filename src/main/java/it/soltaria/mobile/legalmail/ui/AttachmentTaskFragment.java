/*
 * Runs an attachment import in the background through WorkManager and reports back when it ends.
 * newInstance packs the mailbox id, source Uri and attachment path into arguments, onCreate reads
 * them back, and start enqueues an AttachmentImportWorker with that data. The fragment then
 * observes the request's WorkInfo. On success it builds an Attachment from the worker's output,
 * hands itself to the callbacks and dismisses; otherwise it shows an error toast and dismisses.
 */
package it.soltaria.mobile.legalmail.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.unit.worker.AttachmentImportWorker;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.TaskFragment;

import java.io.File;

public class AttachmentTaskFragment extends TaskFragment {

    public static final String TAG = "AttachmentTaskFragment";

    private static final String ARGUMENT_MAILBOX_ID = "mailboxId";
    private static final String ARGUMENT_ATTACHMENT_PATH = "attachmentPath";
    private static final String ARGUMENT_ATTACHMENT_URI = "attachmentUri";

    @Nullable
    protected File destinationFile;
    @Nullable
    protected Attachment attachment;

    private String mailboxId;
    private String attachmentPath;
    private String uri;


    @NonNull
    public static AttachmentTaskFragment newInstance(@NonNull String mailboxId, @NonNull Uri uri, @NonNull String attachmentPath) {
        final Bundle args = new Bundle();
        args.putString(ARGUMENT_MAILBOX_ID, mailboxId);
        args.putString(ARGUMENT_ATTACHMENT_PATH, attachmentPath);
        // The Uri is stored as its string form, and startWork passes that string to the worker
        // unchanged.
        args.putString(ARGUMENT_ATTACHMENT_URI, uri.toString());
        AttachmentTaskFragment fragment = new AttachmentTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null and are passed as null into the worker's
        // input data.
        if (getArguments() != null) {
            mailboxId = getArguments().getString(ARGUMENT_MAILBOX_ID);
            attachmentPath = getArguments().getString(ARGUMENT_ATTACHMENT_PATH);
            uri = getArguments().getString(ARGUMENT_ATTACHMENT_URI);
        }
    }

    @Override
    protected void start() {
        startWork();
    }

    @Override
    protected String dialogTitle() {
        return getString(R.string.retrieving_attachment_dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction, attachment and attachmentPath read as null.
        attachmentPath = null;
        destinationFile = null;
        attachment = null;
    }

    private void startWork() {
        final OneTimeWorkRequest myWork;
        myWork =
                new OneTimeWorkRequest.Builder(AttachmentImportWorker.class)
                        .setInputData(AttachmentImportWorker.getData(uri, mailboxId, attachmentPath))
                        .build();
        // The id comes from this built request, so the observer below tracks this exact run and
        // not other imports.
        WorkManager.getInstance(getContext()).enqueue(myWork);

        WorkManager.getInstance(getContext()).getWorkInfoByIdLiveData(myWork.getId())
                .observe(this, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(@Nullable final WorkInfo workInfo) {
                        final FragmentActivity activity = getActivity();
                        if(activity == null) {
                            Log.d(TAG, "FragmentActivity weak reference is null");
                            return;
                        }

                        // Enqueued and running states are ignored. Only a finished state
                        // (succeeded, failed or cancelled) ends the task, and each finished state
                        // leads to one dismiss.
                        if (workInfo != null && workInfo.getState().isFinished()) {
                            if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                                // The attachment is set before onComplete so the callback can read
                                // it from the fragment it receives.
                                AttachmentTaskFragment.this.attachment = new Attachment(workInfo.getOutputData().getKeyValueMap());
                                callbacks.onComplete(AttachmentTaskFragment.this);
                                dismiss();
                            } else {
                                // On failure or cancellation the fragment shows a toast and closes.
                                Toast.makeText(activity, getString(R.string.add_attachment_error), Toast.LENGTH_LONG).show();
                                dismiss();
                            }
                        }
                    }
                });
    }
}
