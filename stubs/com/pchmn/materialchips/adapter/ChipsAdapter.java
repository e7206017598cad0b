// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips.adapter;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.views.ChipsInputEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected chips of a ChipsInput, each drawn as a rounded label with a remove mark; a tap on a
 * chip removes it.
 */
public class ChipsAdapter extends RecyclerView.Adapter<ChipsAdapter.ChipViewHolder> {
    private final ChipsInput chipsInput;
    private final ChipsInputEditText editText;
    private final List<ChipInterface> chipList = new ArrayList<>();

    public ChipsAdapter(ChipsInput chipsInput, ChipsInputEditText editText) {
        this.chipsInput = chipsInput;
        this.editText = editText;
    }

    public ChipsInputEditText getEditText() {
        return editText;
    }

    public List<ChipInterface> getChipList() {
        return chipList;
    }

    @Override
    public int getItemCount() {
        return chipList.size();
    }

    @NonNull
    @Override
    public ChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = parent.getResources().getDisplayMetrics().density;
        TextView textView = new TextView(parent.getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE0E0E0);
        background.setCornerRadius(16 * density);
        textView.setBackground(background);
        textView.setSingleLine(true);
        textView.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) (2 * density), (int) (2 * density), (int) (2 * density), (int) (2 * density));
        textView.setLayoutParams(params);
        return new ChipViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipViewHolder holder, int position) {
        ChipInterface chip = chipList.get(position);
        // Only text is shown: the chip's avatar is never drawn, and the ✕ is part of the label,
        // not a separate button, unlike the library's chip views.
        String label = TextUtils.isEmpty(chip.getLabel()) ? chip.getInfo() : chip.getLabel();
        ((TextView) holder.itemView).setText(label + "  \u2715");
    }

    class ChipViewHolder extends RecyclerView.ViewHolder {
        ChipViewHolder(TextView itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && position < chipList.size()) {
                    chipsInput.removeChip(chipList.get(position));
                }
            });
        }
    }
}
