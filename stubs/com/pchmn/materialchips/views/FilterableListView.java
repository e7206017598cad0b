// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips.views;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pchmn.materialchips.adapter.FilterableAdapter;

/**
 * The suggestion list under a ChipsInput, at most 240dp tall.
 */
public class FilterableListView extends FrameLayout {
    private final FilterableAdapter filterableAdapter;

    public FilterableListView(Context context, FilterableAdapter filterableAdapter) {
        super(context);
        this.filterableAdapter = filterableAdapter;
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(filterableAdapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public FilterableAdapter getFilterableAdapter() {
        return filterableAdapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int max = (int) (240 * getResources().getDisplayMetrics().density);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || size > max) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
