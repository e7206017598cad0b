/*
 * Holds a status cell's text view and its circle view.
 */
package com.jalverex.sdk.model.cellholders;

import android.view.View;
import android.widget.TextView;

public class ChatStatusHolder {
    public TextView statusTextView;
    public View circle;
}
