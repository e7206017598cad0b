/*
 * RecyclerView row holder that draws one bot button. The constructor finds the JalverexBotButton
 * view and initializes it. setButtonDescriptor then applies the descriptor, padding, rounded
 * corners and a fixed size.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.JalverexBotButton;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

public class ChatBotButtonHolder extends RecyclerView.ViewHolder {

    JalverexBotButton botButton;
    JalverexBotButtonKind buttonDescriptor;

    public ChatBotButtonHolder(View itemView) {
        super(itemView);

        // A null itemView leaves botButton null; setButtonDescriptor then stores the descriptor
        // but renders nothing.
        if (itemView != null) {
            botButton = itemView.findViewById(R.id.botButton);
            botButton.initView(itemView);
        }
    }

    public void setButtonDescriptor(JalverexBotButtonKind buttonDescriptor) {
        this.buttonDescriptor = buttonDescriptor;
        if (this.botButton != null && this.buttonDescriptor != null) {
            // actually render the button
            this.botButton.setButtonDescriptor(buttonDescriptor, false);
            this.botButton.setPadding(10, 10, 10, 10);
            this.botButton.setRoundedCorners(true, true, true, true);

            // size
            int horizontalTargetWidth = (int)JalverexUtils.getPixelFromDPI(150);
            // Height never changes with orientation, so every button gets a 44 dp minimum height.
            int verticalTargetHeight = (int)JalverexUtils.getPixelFromDPI(44);
            int targetWidth = horizontalTargetWidth;
            int targetHeight = verticalTargetHeight;

            // vertical
            if ("vertical".equalsIgnoreCase(buttonDescriptor.templateOrientation)) {
                // A vertical template (any letter case) widens the button from 150 dp to 300 dp.
                targetWidth = (int)JalverexUtils.getPixelFromDPI(300);
            }
            // Equal minimum and maximum widths pin the width, for example 300 dp for a vertical
            // template. Height gets only a minimum, so content can make it taller.
            this.botButton.button.setMinWidth(targetWidth);
            this.botButton.button.setMaxWidth(targetWidth);
            this.botButton.button.setMinHeight(targetHeight);
        }
    }
}
