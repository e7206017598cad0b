// Stand-in for the MaterialChipsInput library (com.pchmn.materialchips), written for this project:
// only the members the app calls.
package com.pchmn.materialchips.views;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text field of a ChipsInput; it sits three parents below it (frame, row, ChipsInput).
 */
public class ChipsInputEditText extends AppCompatEditText {
    public ChipsInputEditText(Context context) {
        super(context);
    }
}
