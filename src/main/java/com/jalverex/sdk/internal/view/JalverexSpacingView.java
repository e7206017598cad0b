/*
 * A light grey divider that fills the parent's width and is one density-scaled dp high. It sets
 * LinearLayout parameters itself, so it is meant to be added to a LinearLayout.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A one-dp divider between stacked bot buttons.
 */
public class JalverexSpacingView extends View {

    public JalverexSpacingView(Context context) {
        super(context);
        // The rounded density gives the pixel height: 1.5 gives 2 px and 2.625 gives 3 px. The
        // floor of 1 keeps a density below 0.5 from rounding to an invisible 0.
        int height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setBackgroundColor(Color.parseColor("#DDDDDD"));
    }
}
