/*
 * Callbacks for a tap or long press on a list row, with its position.
 */
package it.soltaria.mobile.legalmail.ui;

import android.view.View;

public interface RecyclerClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
