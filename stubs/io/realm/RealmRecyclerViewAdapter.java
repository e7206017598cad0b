// Stand-in for Realm's RecyclerView adapter (io.realm:android-adapters) written for this project, over the in-memory
// Realm stand-in, with only the members the app calls.
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * With autoUpdate, live results in the adapter notify the removed, inserted and changed rows when
 * they change, as Realm's adapter does (removals from the last, so positions stay valid).
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> listener;
    @Nullable
    private OrderedRealmCollection<T> data;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
        this.listener = (results, changeSet) -> {
            int[] deletions = changeSet.getDeletions();
            for (int i = deletions.length - 1; i >= 0; i--) notifyItemRemoved(deletions[i]);
            for (int i : changeSet.getInsertions()) notifyItemInserted(i);
            for (int i : changeSet.getChanges()) notifyItemChanged(i);
        };
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate) listen(data, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (autoUpdate) listen(data, false);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Nullable
    public T getItem(int index) {
        return data == null ? null : data.get(index);
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return data;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> newData) {
        if (autoUpdate) {
            listen(data, false);
            listen(newData, true);
        }
        this.data = newData;
        notifyDataSetChanged();
    }

    private void listen(@Nullable OrderedRealmCollection<T> data, boolean on) {
        if (data instanceof RealmResults) {
            if (on) ((RealmResults<T>) data).addChangeListener(listener);
            else ((RealmResults<T>) data).removeChangeListener(listener);
        }
    }
}
