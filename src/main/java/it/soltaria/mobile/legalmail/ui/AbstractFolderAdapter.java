/*
 * Binds a list of Folder objects to rows inflated from one item layout, showing each folder's
 * display name with an open-folder icon and sliding rows in from the left the first time their
 * position is reached. Callers replace the whole list through setDataset. Subclasses call super in
 * onBindViewHolder and then restyle the row using dataset and the ViewHolder's view fields.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Folder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFolderAdapter extends RecyclerView.Adapter<AbstractFolderAdapter.ViewHolder> {

    @NonNull
    private final Context context;

    /**
     * Highest position animated so far; -1 means none yet. setDataset does not reset it, so after
     * the list is replaced only rows beyond the previous highest position animate.
     */
    private int lastPosition = -1;

    /**
     * Package-visible so subclasses can look up the Folder at a bound position.
     */
    List<Folder> dataset;

    public AbstractFolderAdapter(@NonNull Context context) {
        this.context = context;
        this.dataset = new ArrayList<>();
    }

    public void setDataset(@NonNull List<Folder> dataset) {
        // Copies into a new list, so later changes to the caller's list don't change what the
        // adapter shows until setDataset is called again.
        this.dataset = new ArrayList<>(dataset);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View folderItemView;
        folderItemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.a_manage_folder_item, parent, false);

        return new ViewHolder(folderItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        holder.folderDisplayName.setText(dataset.get(position).getDisplayName());

        // TODO: disegnare le folder in modo diverso a seconda del tipo di folder
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder_open));
        holder.folder = dataset.get(position);

        setAnimation(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }


    private void setAnimation(@NonNull final View viewToAnimate, int position) {
        // Only a position beyond every earlier one animates. Binding 0, 1 and 2 animates all
        // three; scrolling back so that 1 is rebound plays no animation.
        if (position > lastPosition) {
            final Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    /**
     * Holds the row's four views. The base bind fills only the title and icon, leaving arrow and
     * folderPath for subclasses.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        protected TextView folderDisplayName;
        protected ImageView icon;
        protected ImageView arrow;
        protected TextView folderPath;

        private Folder folder;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            folderDisplayName  = (TextView) itemView.findViewById(R.id.manageFolderItemTitle);
            icon = (ImageView) itemView.findViewById(R.id.manageFolderItemImgFolder);
            arrow = (ImageView) itemView.findViewById(R.id.manageFolderItemArrow);
            folderPath = (TextView) itemView.findViewById(R.id.manageFolderItemPath);
        }
    }
}
