/*
 * Base for a retained, non-cancelable progress dialog that runs a task defined by a subclass.
 * Subclasses supply start() and dialogTitle(); the hosting context must implement TaskCallbacks,
 * which is exposed to subclasses as callbacks for reporting progress, completion or failure.
 * start() runs the first time the dialog is created, and retaining the instance keeps the task and
 * the started flag alive across configuration changes.
 */
package it.soltaria.mobile.legalmail.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public abstract class TaskFragment extends DialogFragment {

    public interface TaskCallbacks {
        void onProgress(@NonNull TaskFragment taskFragment);
        void onComplete(@NonNull TaskFragment taskFragment);
        void onFailure(@NonNull TaskFragment taskFragment);
    }

    protected abstract void start();
    protected abstract String dialogTitle();

    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached.
     */
    protected TaskCallbacks callbacks;
    private boolean started;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (TaskCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement TaskCallbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps this instance, and the started flag, when the host is recreated.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setIndeterminate(true);
        dialog.setTitle(dialogTitle());
        dialog.setCancelable(false);
        // start() is invoked once per fragment instance, not on every onCreateDialog call.
        if (!started) {
            started = true;
            start();
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void dismiss() {
        // Skips dismissal when the fragment is not added or is already being removed, and uses the
        // state-loss variant so dismissing after the host has saved its state does not throw.
        if (isAdded() && !isRemoving())
            super.dismissAllowingStateLoss();
    }
}
