/*
 * Shows one level of folders in a RecyclerView, with an empty-state text when that level has no
 * entries. ManageFolderActivity owns the data: it passes lists through folderAdapter.setDataset
 * and switches the list on and off with lockUI and unlockUI. Tapping a row posts the bound folder
 * to the listener's onFolderSelected on the main thread.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.util.FolderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ManageFolderFragment extends
        BaseFragment<ManageFolderFragment.ManageFolderFragmentListener> {

    public static final String TAG = ManageFolderFragment.class.getSimpleName();

    @NonNull
    public static ManageFolderFragment newInstance(@NonNull String currentMailboxId) {
        final ManageFolderFragment fragment = new ManageFolderFragment();
        // Supply parameters as an arguments
        Bundle args = new Bundle();
        // Stored under the key "mailboxId"; setup in this class reads nothing from the bundle.
        args.putString("mailboxId", currentMailboxId);
        fragment.setArguments(args);
        return fragment;
    }

    private RecyclerView recyclerView;
    /**
     * Package-visible so the activity can call setDataset on it; null until onCreateView runs.
     */
    AbstractFolderAdapter folderAdapter;
    private TextView emptyList;

    public ManageFolderFragment() {
        // Passes TAG to BaseFragment.
        super(TAG);
    }

    @Override
    protected void setup(@NonNull Bundle bundle, @NonNull Set<String> additionalTags) {

    }

    public void lockUI() {
        recyclerView.setEnabled(false);
    }

    public void unlockUI() {
        recyclerView.setEnabled(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // View creation
        final View view = inflater.inflate(R.layout.f_manage_folder, container, false);

        recyclerView = view
                .findViewById(R.id.manageFolderList);
        // A new, empty adapter is created with each view, so the dataset must be set again after
        // the view is rebuilt.
        folderAdapter = new CustomFolderAdaper(getContext());
        recyclerView.setAdapter(folderAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        this.emptyList = (TextView) view.findViewById(R.id.manageFolderEmptyText);

        return view;
    }

    public interface ManageFolderFragmentListener extends BaseFragmentListener {
        void onFolderSelected(Folder folder);
    }

    public class CustomFolderAdaper extends AbstractFolderAdapter {

        public CustomFolderAdaper(@NonNull Context context) {
            super(context);
        }

        @Override
        public void setDataset(@NonNull List<Folder> folders) {
            // Copied, so later changes to the caller's list, such as openFolder removing a child,
            // stay hidden until the next call.
            dataset = new ArrayList<>(folders);

            // An empty level hides the list and shows manageFolderEmptyText in its place.
            if (dataset.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                emptyList.setVisibility(View.VISIBLE);
            } else {
                emptyList.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            // Rebinds every row, since no per-item change is reported.
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull AbstractFolderAdapter.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final Folder folder = dataset.get(position);

            // System roots get the ic_folder drawable, and every other folder gets ic_folder_open.
            if( FolderUtils.isSystemRootFolder(folder)){ //root
                holder.icon.setImageDrawable(ContextCompat
                        .getDrawable(ManageFolderFragment.this.getContext(), R.drawable.ic_folder));
            }
            else{
                holder.icon.setImageDrawable(ContextCompat
                        .getDrawable(ManageFolderFragment.this.getContext(), R.drawable.ic_folder_open));
            }

            // The folder is captured at bind time, while the listener is checked at tap time. The
            // call is posted to the main looper, so it runs after the current click dispatch
            // returns.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragmentListener != null) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fragmentListener.onFolderSelected(folder);
                            }
                        });
                    }
                }
            });
        }
    }
}
