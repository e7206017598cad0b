/*
 * Dialog for creating, renaming or deleting a mail folder of the current account's mailbox,
 * configured through fragment arguments. A newInstance factory stores the folder ID, action type
 * and optionally name and path in the argument Bundle; onCreate reads them back, keeping the name
 * only for non-create actions and the path only for rename. onCreateDialog builds an AlertDialog
 * whose title, button and body depend on the type, with a positive button that calls
 * NetworkManager and dismisses. The host must implement OnCancelFolderActionListener, held between
 * onAttach and onDetach and told when Cancel is pressed.
 */
package it.soltaria.mobile.legalmail.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.Log;

/**
 * Arguments travel in a Bundle rather than constructor parameters because the framework recreates
 * fragments with the empty constructor and restores only the arguments.
 */
public class FolderActionDialogFragment extends DialogFragment {

    public static final String TAG = "FolderActionDialogF";

    /**
     * Bundle keys are private, so only the newInstance factories write them.
     */
    private static final String ARG_PARAM_FOLDER = "ARG_PARAM_FOLDER";
    private static final String ARG_PARAM_DIALOG_TYPE = "ARG_PARAM_DIALOG_TYPE";
    private static final String ARG_PARAM_FOLDER_NAME = "ARG_PARAM_FOLDER_NAME";
    private static final String ARG_PARAM_FOLDER_PATH = "ARG_PARAM_FOLDER_PATH";
    /**
     * Accepted action types; onCreateDialog throws IllegalStateException for any other value,
     * including null.
     */
    public static final String DIALOG_TYPE_CREATE = "DIALOG_TYPE_CREATE";
    public static final String DIALOG_TYPE_DELETE = "DIALOG_TYPE_DELETE";
    public static final String DIALOG_TYPE_RENAME = "DIALOG_TYPE_RENAME";

    /**
     * Read in onCreate; passed as the second argument of createFolder, or as the folder to rename
     * or delete.
     */
    private @Nullable String folderId = null;
    /**
     * Stays null for DIALOG_TYPE_CREATE even if a name argument was supplied, because onCreate
     * does not read it then.
     */
    private @Nullable String folderName = null;
    private @Nullable String folderPath = null;
    /**
     * Null when no arguments were set or the key is missing; onCreateDialog maps that to the empty
     * string so it reaches the default branch.
     */
    private @Nullable String dialogType;

    /**
     * Taken from the host context in onAttach and nulled in onDetach.
     */
    private OnCancelFolderActionListener mListener;
    /**
     * Kept as a field so the positive-button listeners can read the typed name at click time; it
     * exists for every type, though its view is shown only for rename and create.
     */
    private EditText editTextFolder;

    public FolderActionDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @param folderId folder ID to manage
     * @param dialogType type of action [DIALOG_TYPE_CREATE, DIALOG_TYPE_DELETE, DIALOG_TYPE_RENAME]
     */
    public static @NonNull FolderActionDialogFragment newInstance(String folderId, String dialogType) {
        // Omits the name and path keys, so getString returns null for them in onCreate.
        FolderActionDialogFragment fragment = new FolderActionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_FOLDER, folderId);
        args.putString(ARG_PARAM_DIALOG_TYPE, dialogType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @param folderId folder ID to manage
     * @param folderName folder name to manage (not valid during the creation of a new folder)
     * @param dialogType type of action [DIALOG_TYPE_CREATE, DIALOG_TYPE_DELETE, DIALOG_TYPE_RENAME]
     */
    public static @NonNull FolderActionDialogFragment newInstance(String folderId, String folderName, String dialogType) {
        FolderActionDialogFragment fragment = new FolderActionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_FOLDER, folderId);
        args.putString(ARG_PARAM_DIALOG_TYPE, dialogType);
        args.putString(ARG_PARAM_FOLDER_NAME, folderName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @param folderId folder ID to manage
     * @param folderName folder name to manage (not valid during the creation of a new folder)
     * @param folderPath folder path (only read for DIALOG_TYPE_RENAME)
     * @param dialogType type of action [DIALOG_TYPE_CREATE, DIALOG_TYPE_DELETE, DIALOG_TYPE_RENAME]
     */
    public static @NonNull FolderActionDialogFragment newInstance(String folderId, String folderName, String folderPath, String dialogType) {
        FolderActionDialogFragment fragment = new FolderActionDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_FOLDER, folderId);
        args.putString(ARG_PARAM_DIALOG_TYPE, dialogType);
        args.putString(ARG_PARAM_FOLDER_NAME, folderName);
        args.putString(ARG_PARAM_FOLDER_PATH, folderPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only if the fragment was built without a factory; then every field
        // keeps its default and onCreateDialog throws on the null type.
        if (getArguments() != null) {
            folderId = getArguments().getString(ARG_PARAM_FOLDER);
            dialogType = getArguments().getString(ARG_PARAM_DIALOG_TYPE);
            // For creation the name argument is ignored, so the edit text starts empty; only
            // rename prefills it.
            if (!DIALOG_TYPE_CREATE.equals(dialogType)) {
                folderName = getArguments().getString(ARG_PARAM_FOLDER_NAME);
            }
            if (DIALOG_TYPE_RENAME.equals(dialogType)) {
                folderPath = getArguments().getString(ARG_PARAM_FOLDER_PATH);
            }
        }
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog hosts it through setView, which only
        // rename and create call.
        View dialogView = inflater.inflate(R.layout.d_manage_folder, null);

        editTextFolder = dialogView.findViewById(R.id.dNewEdtFolderEditText);

        int title;
        int positiveButton;
        DialogInterface.OnClickListener positiveButtonOnClickListener;
        // Switching on a null String throws NullPointerException, so null becomes the empty
        // string, which matches no case and falls into default.
        switch (dialogType == null ? "" : dialogType) {
            case DIALOG_TYPE_RENAME:
                // Prefills the field with the current name read in onCreate.
                editTextFolder.setText(folderName);
                title = R.string.manage_folder_rename;
                positiveButton = R.string.rename;
                positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The mailbox ID is resolved from the current account at click time, not
                        // when the dialog was built, and the new name is the field's raw text.
                        NetworkManager.getInstance().renameFolder(AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount()), folderId, editTextFolder.getText().toString());
                        FolderActionDialogFragment.this.dismiss();
                    }
                };
                builder.setView(dialogView);
                break;
            case DIALOG_TYPE_DELETE:
                title = R.string.delete_folder_dialog_title;
                // The message resource is a format pattern taking the folder name; no view is set,
                // so only this text shows.
                builder.setMessage(String.format(getString(R.string.delete_folder_dialog_message), folderName));
                positiveButton = R.string.delete;
                positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        NetworkManager.getInstance().deleteFolder(AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount()), folderId);
                        FolderActionDialogFragment.this.dismiss();
                    }
                };
                break;
            case DIALOG_TYPE_CREATE:
                title = R.string.manage_folder_create;
                positiveButton = R.string.create;
                positiveButtonOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends folderId together with the typed name; folderName and folderPath
                        // are not read on this path.
                        NetworkManager.getInstance().createFolder(AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount()), folderId, editTextFolder.getText().toString());
                        FolderActionDialogFragment.this.dismiss();
                    }
                };
                builder.setView(dialogView);
                break;
            default:
                // Any type outside the three constants ends here, and the exception propagates out
                // of onCreateDialog.
                Log.e(TAG, "onCreateDialog receive unexpected value of dialog type");
                throw new IllegalStateException("Unexpected value: " + dialogType);
        }

        // Every case either assigns title, positiveButton and the listener or throws, which Java's
        // definite-assignment check requires before this use.
        builder.setTitle(title)
                .setPositiveButton(positiveButton, positiveButtonOnClickListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel dismisses first and then notifies the host.
                        FolderActionDialogFragment.this.dismiss();
                        FolderActionDialogFragment.this.mListener.cancel();
                    }
                });

        Dialog dialog = builder.create();
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    // Container Activity must implement this interface
    public interface OnCancelFolderActionListener {
        /**
         * Called only from the Cancel button, not after a positive action dismisses the dialog.
         */
        void cancel();
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");
        super.onAttach(context);
        try {
            // The cast fails at attach time when the host does not implement the interface, and is
            // rethrown with a message naming the context.
            mListener = (OnCancelFolderActionListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context + " must implement OnCancelFolderActionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to the host after detaching.
        mListener = null;
        super.onDetach();
    }
}
