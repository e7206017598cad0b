/*
 * Binds a generic bot card into a recycled LinearLayout row; the card can have an image, a title,
 * a subtitle and buttons. setElement first hides every part and clears old buttons and click
 * listeners, so a reused holder keeps nothing from its previous element. It then shows only the
 * parts the element supplies and attaches the element's default action to one view. It inflates
 * one button view per descriptor, with spacers between them, and finally calls setupUI to apply
 * theme colours and fonts.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexBotButton;
import com.jalverex.sdk.internal.view.JalverexSpacingView;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;

public class ChatBotTemplateGenericCardHolder extends RecyclerView.ViewHolder {

    public CustomNetworkImageView imageView;
    public TextView titleLabel;
    public TextView subtitleLabel;
    public LinearLayout buttonsContainer;
    public LinearLayout mainLayout;

    private JalverexBotGenericElementKind element;

    public ChatBotTemplateGenericCardHolder(View itemView) {
        super(itemView);

        // With a null itemView every field stays null, and setElement would then fail on its first
        // view call.
        if (itemView != null) {
            this.imageView = itemView.findViewById(R.id.botImageView);
            this.titleLabel = itemView.findViewById(R.id.botTitleLabel);
            this.subtitleLabel = itemView.findViewById(R.id.botSubtitleLabel);
            this.buttonsContainer = itemView.findViewById(R.id.botButtonsContainer);

            // The cast requires the row's root view to be a LinearLayout; setupUI later sets the
            // balloon background on it.
            this.mainLayout = (LinearLayout)itemView;
        }
    }

    /**
     * Requires a holder built with a non-null itemView, since every view field is used here
     * without a null check.
     */
    public void setElement(JalverexBotGenericElementKind element) {
        this.element = element;

        // invisibilize
        this.imageView.setVisibility(View.GONE);
        this.titleLabel.setVisibility(View.GONE);
        this.subtitleLabel.setVisibility(View.GONE);
        this.buttonsContainer.setVisibility(View.GONE);
        this.buttonsContainer.removeAllViews();
        this.imageView.setOnClickListener(null);
        this.titleLabel.setOnClickListener(null);
        this.subtitleLabel.setOnClickListener(null);

        // set texts to UI
        View touchSensibleContainer = null;

        // image
        if (element.imageUrl != null) {

            // The placeholder drawable shows until the network image loader delivers the image for
            // imageUrl.
            this.imageView.setDefaultImageResId(R.drawable.jalverex_bot_image_placeholder);
            this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.imageView.setVisibility(View.VISIBLE);
            this.imageView.setBackgroundColor(Color.WHITE);
            this.imageView.setImageUrl(element.imageUrl, JalverexAPIManager.manager().getNetworkImageLoader());
            touchSensibleContainer = this.imageView;
        }

        // title
        if (element.title != null) {
            this.titleLabel.setText(element.title);
            this.titleLabel.setVisibility(View.VISIBLE);
            if (touchSensibleContainer == null) {
                touchSensibleContainer = this.titleLabel;
            }
        }

        // subtitle
        if (element.subtitle != null) {
            this.subtitleLabel.setText(element.subtitle);
            this.subtitleLabel.setVisibility(View.VISIBLE);
            if (touchSensibleContainer == null) {
                touchSensibleContainer = this.subtitleLabel;
            }
        }

        // Only one view gets the click handler, picked in the order image, title, subtitle. For
        // example, a card with a title and subtitle but no image makes only the title tappable.
        if (touchSensibleContainer != null) {
            touchSensibleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this call's element, so a tap fires the default action
                    // of the element bound most recently through this listener.
                    element.defaultAction.sendIntentForActionSelected(Jalverex.getContext());
                }
            });
        }

        // buttons
        if (this.element.getButtons() != null) {

            // A non-null but empty button list still makes the container visible, with no children
            // in it.
            this.buttonsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < this.element.getButtons().size(); i++) {

                JalverexBotButtonKind button = this.element.getButtons().get(i);
                View newButtonContainer;
                JalverexBotButton newButton;

                // init our template
                newButtonContainer = LayoutInflater.from(this.buttonsContainer.getContext())
                        .inflate(R.layout.jalverex_chat_bot_button, null);
                // Inflating with no parent means the layout root's own layout parameters are not
                // applied; addView later gives it the container's default parameters.
                newButton = newButtonContainer.findViewById(R.id.botButton);
                newButton.initView(newButtonContainer);

                // actually render the button
                newButton.setButtonDescriptor(
                        button,
                        true,
                        0,
                        0,
                        0,
                        0
                );
                newButton.setPadding(0, 30, 0, 30);
                // Only the last button gets rounded bottom corners. With three buttons, i == 2 is
                // rounded, and spacers follow i == 0 and i == 1, giving button, spacer, button,
                // spacer, button.
                if (i == this.element.getButtons().size()-1) {
                    newButton.setRoundedCorners(false, false, true, true);
                }

                // add it to the array layout
                this.buttonsContainer.addView(newButtonContainer);
                if (i != this.element.getButtons().size()-1) {
                    JalverexSpacingView spacer = new JalverexSpacingView(this.buttonsContainer.getContext());
                    this.buttonsContainer.addView(spacer);
                }
            }
        }

        // setupUI must run after element is assigned, because it reads the element's buttons and
        // subtitle.
        setupUI();
    }

    /**
     * Builds a new balloon drawable on every bind, with the incoming bubble colour and corner
     * radius from the merged theme, and styles both labels with the incoming text colour.
     */
    private void setupUI() {

        // colors
        JalverexBaloonDrawable balloon = new JalverexBaloonDrawable(Color.WHITE, 0, 0);
        balloon.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);
        balloon.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
        balloon.setPadding(0, 2, 0, 0);

        int textColor = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor);

        // determine if we need bold text
        boolean isBoldText = false;
        // Bold applies when the button list is null or empty. For example, a title-only card with
        // two buttons keeps a normal-weight title.
        if (this.element.getButtons() == null || (this.element.getButtons() != null && this.element.getButtons().size() == 0)) {
            isBoldText = true;
        }

        // Configure the text labels (title + subtitle)
        if (this.titleLabel != null) {
            this.titleLabel.setTextColor(textColor);
            this.titleLabel.setTextSize(16);
            // The title is also bold whenever a subtitle exists, whatever the buttons are.
            this.titleLabel.setTypeface(Typeface.SANS_SERIF, (this.element.subtitle != null || isBoldText == true) ? Typeface.BOLD : Typeface.NORMAL);
            // Size 16 uses TextView's default scaled-pixel unit; the 30 dp minimum height is
            // converted to pixels with getPixelFromDPI.
            this.titleLabel.setMinHeight((int)JalverexUtils.getPixelFromDPI(30));
        }
        if (this.subtitleLabel != null) {
            this.subtitleLabel.setTextColor(textColor);
            this.subtitleLabel.setTextSize(16);
            this.subtitleLabel.setTypeface(Typeface.SANS_SERIF);
            this.subtitleLabel.setMinHeight((int)JalverexUtils.getPixelFromDPI(30));
        }

        // main layer
        this.mainLayout.setBackground(balloon);
    }
}
