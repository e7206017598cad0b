// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips.adapter;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions of a ChipsInput: the filterable list less the chips already selected, whose label or
 * info contains the typed text (ignoring case). A tap adds the suggestion as a chip.
 */
public class FilterableAdapter extends RecyclerView.Adapter<FilterableAdapter.ItemViewHolder> {
    private final ChipsInput chipsInput;
    private final List<ChipInterface> filteredList = new ArrayList<>();
    private List<? extends ChipInterface> items = new ArrayList<>();

    public FilterableAdapter(ChipsInput chipsInput) {
        this.chipsInput = chipsInput;
    }

    public void setItems(List<? extends ChipInterface> items) {
        this.items = items != null ? items : new ArrayList<ChipInterface>();
    }

    public void filter(CharSequence text, List<? extends ChipInterface> selected) {
        String query = text.toString().trim().toLowerCase(Locale.ROOT);
        filteredList.clear();
        for (ChipInterface item : items) {
            if (!ChipsInput.containsInfo(selected, item.getInfo())
                    && (contains(item.getLabel(), query) || contains(item.getInfo(), query))) {
                filteredList.add(item);
            }
        }
        notifyDataSetChanged();
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    public List<ChipInterface> getFilteredList() {
        return new ArrayList<>(filteredList);
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        textView.setPadding(2 * pad, pad, 2 * pad, pad);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        ChipInterface item = filteredList.get(position);
        String label = item.getLabel() != null ? item.getLabel() : "";
        SpannableString text = new SpannableString(label + "\n" + item.getInfo());
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        ((TextView) holder.itemView).setText(text);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(TextView itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < filteredList.size()) {
                    chipsInput.addChip(filteredList.get(position));
                }
            });
        }
    }
}
