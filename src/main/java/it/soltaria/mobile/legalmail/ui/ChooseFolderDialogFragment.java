/*
 * Shows a dialog listing the folders of one mailbox to choose from, and reports the folder the
 * user taps. newInstance stores the mailbox id and current folder id as arguments, and onCreate
 * reads them back. onCreateView loads the mailbox's folders from Realm without the excluded system
 * folders, drops the current folder, and gives the rest to a CustomFolderAdaper. Tapping a row
 * calls the optional OnChooseFolderListener and then dismisses; the cancel button only dismisses.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChooseFolderDialogFragment extends DialogFragment {

    public static final String TAG = "ChooseFolderDialogF";

    private static final String MAILBOX_ID_EXTRA = "mailboxId";
    private static final String FOLDER_ID_EXTRA = "folderId";

    @Nullable
    private AbstractFolderAdapter folderAdapter;
    @Nullable
    private OnChooseFolderListener onChooseFolderListener;

    @Nullable
    private String mailboxId;
    @Nullable
    private String folderId;

    private Button cancel;

    private RecyclerView folderRecyclerView;
    private TextView emptyFolders;


    /**
     * Implemented by the caller to receive the tapped folder; it is called before the dialog
     * dismisses itself.
     */
    public interface OnChooseFolderListener {
        void onFolderChoosed(final Folder folder);
    }



    @NonNull
    public static ChooseFolderDialogFragment newInstance(@NonNull String mailboxId, @NonNull String folderId) {
        final ChooseFolderDialogFragment chooseFolderDialogFragment = new ChooseFolderDialogFragment();
        final Bundle args = new Bundle();
        args.putString(MAILBOX_ID_EXTRA, mailboxId);
        args.putString(FOLDER_ID_EXTRA, folderId);
        chooseFolderDialogFragment.setArguments(args);
        return chooseFolderDialogFragment;
    }

    public ChooseFolderDialogFragment() {
        super();
        // Drawing no frame, together with the transparent window background set in onCreateView,
        // leaves the inflated layout as the dialog's only visible surface.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);
    }

    /**
     * The listener is kept only in this field, not in the arguments. While it is null, tapping a
     * folder just closes the dialog.
     */
    public void setOnChooseFolderListener(OnChooseFolderListener onChooseFolderListener) {
        this.onChooseFolderListener = onChooseFolderListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mailboxId = getArguments().getString(MAILBOX_ID_EXTRA);
            folderId = getArguments().getString(FOLDER_ID_EXTRA);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(" + savedInstanceState + ")");

        View view = inflater.inflate(R.layout.d_move_folder, container);

        // Clears the window background so only the inflated layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        folderRecyclerView = view.findViewById(R.id.dMoveFolderDialogList);

        folderAdapter = new ChooseFolderDialogFragment.CustomFolderAdaper(getContext());
        folderRecyclerView.setAdapter(folderAdapter);


        // Declares that adapter content changes don't alter the RecyclerView's own size.
        folderRecyclerView.setHasFixedSize(true);
        folderRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        folderRecyclerView.setItemAnimator(new DefaultItemAnimator());

        emptyFolders = view.findViewById(R.id.dMoveFolderEmptyText);

        cancel = view.findViewById(R.id.dMoveFolderCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The try-with-resources below closes this Realm as soon as fetchFolders returns.
        final Realm realm = Realm.getDefaultInstance();
        final List<Folder> fetchedFolderList;

        // Fetch the folders of the mailbox, excluding draft, trash, outbox, sent and spam.
        try (Realm ignored = realm) {
            fetchedFolderList = DataManager.getInstance().
                    fetchFolders(realm,
                            this.mailboxId,
                            FolderUtils.SystemFolder.DRAFT,
                            FolderUtils.SystemFolder.TRASH,
                            FolderUtils.SystemFolder.OUTBOX,
                            FolderUtils.SystemFolder.SENT,
                            FolderUtils.SystemFolder.SPAM);
        }

        List<Folder> showableFolders = new ArrayList<>();
        // Example: if Inbox, Work and Archive are fetched and folderId is Work's id, Inbox and
        // Archive are kept, in fetch order.
        for (Folder currentFolder : fetchedFolderList) {
            // Exclude the current folder from the list.
            if (currentFolder.getFolderId().equals(this.folderId)) {
                continue;
            }

            // Called on each kept folder for its effect on that folder; nothing is read from a
            // return value.
            FolderUtils.userFriendlyRootName(currentFolder, false);

            showableFolders.add(currentFolder);
        }

        // The empty text shows only when no folder is left, including when the current folder was
        // the only one fetched.
        if (showableFolders.isEmpty()) {
            emptyFolders.setVisibility(View.VISIBLE);
        } else {
            emptyFolders.setVisibility(View.GONE);
        }

        folderAdapter.setDataset(showableFolders);

        return view;
    }



    /**
     * Non-static so rows can reach the dialog's listener, context and dismiss. It restyles each
     * row after the base bind.
     */
    public class CustomFolderAdaper extends AbstractFolderAdapter {


        public CustomFolderAdaper(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            final Folder folder = dataset.get(position);


            // Replaces the icon set by the base bind: system root folders get the closed-folder
            // icon, and all others the open one.
            if (FolderUtils.isSystemRootFolder(folder)) {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_folder));
            } else {
                holder.icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_folder_open));
            }

            // Rows here hide the arrow and show the folder's display path.
            holder.arrow.setVisibility(View.GONE);
            holder.folderPath.setVisibility(View.VISIBLE);
            holder.folderPath.setText(folder.getDisplayPath());


            // The listener field is read when the click happens, so a listener set after the rows
            // were bound still receives the choice.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onChooseFolderListener!=null) {
                        onChooseFolderListener.onFolderChoosed(folder);
                    }
                    dismiss();
                }
            });


        }
    }
}
