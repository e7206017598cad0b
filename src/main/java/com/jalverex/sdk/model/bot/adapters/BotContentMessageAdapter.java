/*
 * RecyclerView adapter over the elements of one bot content message's template. The item count is
 * the number of elements. Every cell has the same view type: card cells when the template is the
 * generic one, button cells for any other template. Binding casts each element to the class its
 * holder expects, so a template's elements must match the chosen type.
 */
package com.jalverex.sdk.model.bot.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.templates.JalverexBotMessageTemplateGeneric;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;
import com.jalverex.sdk.model.cellholders.recyclerview.bot.ChatBotButtonHolder;
import com.jalverex.sdk.model.cellholders.recyclerview.bot.ChatBotTemplateGenericCardHolder;

/**
 * One cell per template element: cards for a generic template, buttons for quick replies.
 */
public class BotContentMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_BUTTON = 0;
    private static final int TYPE_CARD = 1;

    /**
     * This field is public. Replacing it does not refresh the list by itself, because RecyclerView
     * redraws only after a notify call.
     */
    public JalverexBotContentMessage contentMessage;

    public BotContentMessageAdapter(JalverexBotContentMessage contentMessage) {
        this.contentMessage = contentMessage;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends on the template, not on the position, so a list never mixes cards and
        // buttons.
        return (contentMessage.getContent() instanceof JalverexBotMessageTemplateGeneric) ? TYPE_CARD : TYPE_BUTTON;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_CARD) {
            return new ChatBotTemplateGenericCardHolder(inflater.inflate(R.layout.jalverex_chat_bot_generic_card, parent, false));
        }
        return new ChatBotButtonHolder(inflater.inflate(R.layout.jalverex_chat_bot_button, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // An element that is not of the class expected by the holder throws a ClassCastException
        // in the casts below.
        Object element = contentMessage.getContent().getElements().get(position);
        if (holder instanceof ChatBotTemplateGenericCardHolder) {
            ((ChatBotTemplateGenericCardHolder) holder).setElement((JalverexBotGenericElementKind) element);
        } else {
            ((ChatBotButtonHolder) holder).setButtonDescriptor((JalverexBotButtonKind) element);
        }
    }

    @Override
    public int getItemCount() {
        // A null message or one without a template gives 0 items, so the other methods are never
        // called for it.
        return (contentMessage != null && contentMessage.hasTemplate()) ? contentMessage.getContent().getElements().size() : 0;
    }
}
