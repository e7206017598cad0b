/*
 * Holds the recycler view of a bot content cell for reuse.
 */
package com.jalverex.sdk.model.cellholders;

import com.jalverex.sdk.internal.JalverexRecyclerView;

public class ChatBotContentHolder {
    public JalverexRecyclerView recyclerView;
}
