// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.adapter.ChipsAdapter;
import com.pchmn.materialchips.adapter.FilterableAdapter;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.views.ChipsInputEditText;
import com.pchmn.materialchips.views.FilterableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chips in a RecyclerView, then the text field, then the suggestion list:
 * ChipsInput > row > frame > ChipsInputEditText. Enter commits the typed text (the first
 * suggestion if one shows), a tapped suggestion becomes a chip, Delete on empty text removes the
 * last chip. The suggestions show while the field has focus and non-empty text matches some.
 */
public class ChipsInput extends LinearLayout {
    private final List<ChipsListener> listeners = new ArrayList<>();
    private final ChipsInputEditText editText;
    private final ChipsAdapter chipsAdapter;
    private final RecyclerView recyclerView;
    private final FilterableListView filterableListView;
    private List<? extends ChipInterface> filterableList;

    public ChipsInput(Context context) {
        this(context, null);
    }

    public ChipsInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        editText = new ChipsInputEditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setBackground(null);

        chipsAdapter = new ChipsAdapter(this, editText);
        recyclerView = new RecyclerView(context);
        // A horizontal LinearLayoutManager keeps all chips on one scrolling line, and the text
        // field sits in its own frame below that list. In the library, the field is the last item
        // of the chips list and the chips wrap onto new lines.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(chipsAdapter);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(VERTICAL);
        row.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        FrameLayout frame = new FrameLayout(context);
        frame.addView(editText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        row.addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        filterableListView = new FilterableListView(context, new FilterableAdapter(this));
        filterableListView.setVisibility(GONE);
        addView(filterableListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                refreshSuggestions();
                for (ChipsListener listener : new ArrayList<>(listeners)) {
                    listener.onTextChanged(text);
                }
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                commitText();
                return true;
            }
            return false;
        });
        editText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                    && editText.length() == 0 && !chipsAdapter.getChipList().isEmpty()) {
                removeChip(chipsAdapter.getChipList().get(chipsAdapter.getChipList().size() - 1));
                return true;
            }
            return false;
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> refreshSuggestions());
    }

    public void addChipsListener(ChipsListener listener) {
        listeners.add(listener);
    }

    public void setFilterableList(List<? extends ChipInterface> list) {
        filterableList = list;
        filterableListView.getFilterableAdapter().setItems(list);
        refreshSuggestions();
    }

    public List<? extends ChipInterface> getFilterableList() {
        return filterableList;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public FilterableListView getFilterableListView() {
        return filterableListView;
    }

    public List<? extends ChipInterface> getSelectedChipList() {
        return new ArrayList<>(chipsAdapter.getChipList());
    }

    /**
     * Adds the chip unless one with the same info is there, clearing the typed text either way.
     */
    public void addChip(ChipInterface chip) {
        List<ChipInterface> chips = chipsAdapter.getChipList();
        boolean duplicate = containsInfo(chips, chip.getInfo());
        if (!duplicate) {
            chips.add(chip);
            chipsAdapter.notifyItemInserted(chips.size() - 1);
        }
        editText.setText(null);
        if (duplicate) {
            return;
        }
        refreshSuggestions();
        for (ChipsListener listener : new ArrayList<>(listeners)) {
            listener.onChipAdded(chip, chips.size());
        }
    }

    public void removeChip(ChipInterface chip) {
        List<ChipInterface> chips = chipsAdapter.getChipList();
        int index = chips.indexOf(chip);
        if (index < 0) {
            return;
        }
        chips.remove(index);
        chipsAdapter.notifyItemRemoved(index);
        refreshSuggestions();
        for (ChipsListener listener : new ArrayList<>(listeners)) {
            listener.onChipRemoved(chip, chips.size());
        }
    }

    public void removeChipByInfo(String info) {
        for (ChipInterface chip : new ArrayList<>(chipsAdapter.getChipList())) {
            if (TextUtils.equals(chip.getInfo(), info)) {
                removeChip(chip);
            }
        }
    }

    public static boolean containsInfo(List<? extends ChipInterface> chips, String info) {
        for (ChipInterface chip : chips) {
            if (chip.getInfo() != null && chip.getInfo().equalsIgnoreCase(info)) {
                return true;
            }
        }
        return false;
    }

    private void commitText() {
        String text = editText.getText() != null ? editText.getText().toString().trim() : "";
        if (text.isEmpty()) {
            return;
        }
        List<ChipInterface> suggestions = filterableListView.getFilterableAdapter().getFilteredList();
        if (filterableListView.getVisibility() == VISIBLE && !suggestions.isEmpty()) {
            addChip(suggestions.get(0));
        } else {
            addChip(new Chip(text, text));
        }
    }

    private void refreshSuggestions() {
        CharSequence text = editText.getText() != null ? editText.getText() : "";
        FilterableAdapter adapter = filterableListView.getFilterableAdapter();
        adapter.filter(text, chipsAdapter.getChipList());
        boolean show = editText.hasFocus() && text.toString().trim().length() > 0 && adapter.getItemCount() > 0;
        filterableListView.setVisibility(show ? VISIBLE : GONE);
    }

    public interface ChipsListener {
        void onChipAdded(ChipInterface chip, int newSize);

        void onChipRemoved(ChipInterface chip, int newSize);

        void onTextChanged(CharSequence text);
    }
}
