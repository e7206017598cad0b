/*
 * Adapts a list of chat objects to a ListView, drawing each one as one of four row kinds: text or
 * typing bubbles, attachment bubbles, bot content carousels, and status lines for presence and
 * info messages. setMessages builds the adapter's own deduplicated list, which getCount and
 * getItem read. getItemViewType and getView both branch on the exact runtime class, so a recycled
 * row always carries the holder type its class needs. For incoming bubbles, getAgent picks the
 * avatar. It takes the latest online presence before the message, or else the current contact's
 * agent, and theme colors are read from the merged theme on every bind.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.adapters.BotContentMessageAdapter;
import com.jalverex.sdk.model.cellholders.ChatAttachmentHolder;
import com.jalverex.sdk.model.cellholders.ChatBotContentHolder;
import com.jalverex.sdk.model.cellholders.ChatMessageHolder;
import com.jalverex.sdk.model.cellholders.ChatStatusHolder;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatInfoMessage;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.othersource.JalverexLinearSnapHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JalverexChatAdapter extends ArrayAdapter<JalverexChatObject> {

	/**
	 * Kept for the lazy inflater lookup in getView and for building the bot content layout
	 * manager.
	 */
	private Context context;
	/**
	 * getCount and getItem are overridden to read this list, so rows come from it and not from the
	 * list given to the superclass constructor.
	 */
	private List<JalverexChatObject> messages;
	/**
	 * Fetched on the first getView call and reused after that.
	 */
	private LayoutInflater inflater = null;
	
	public JalverexChatAdapter(Context context, int resource,
			int textViewResourceId, List<JalverexChatObject> objects) {
		super(context, resource, textViewResourceId, objects);

		this.context  = context;
		
		// At this point messages is still null, so setMessages skips the clear and only builds the
		// copy and notifies.
		this.setMessages(objects);
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}
	
	@Override
	public JalverexChatObject getItem(int position) {
		return messages.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so the same object gets a different id after setMessages
		// changes what comes before it.
		return position;
	}
	
	/**
	 * Clears the old list and builds a fresh ArrayList, adding each incoming object only when
	 * isAlreadyThere finds no match among those already added. Order is kept, and a later
	 * duplicate is dropped. A null argument throws at newMessages.size().
	 */
	public void setMessages(List<JalverexChatObject> newMessages)
	{
		if (messages != null)
			messages.clear();
		messages = new ArrayList<JalverexChatObject>();
		for (int i=0; i<newMessages.size(); i++)
		{
			JalverexChatObject obj = newMessages.get(i);
			// The cast holds because messages was just created as an ArrayList above.
			if (!JalverexChatStorageManager.manager().isAlreadyThere((ArrayList<JalverexChatObject>)messages, obj))
			{
				messages.add(obj);
			}
		}
		
		// Tells the ListView to rebind, so the new contents are drawn.
		notifyDataSetChanged();
	}
	
	/**
	 * Scans from the end of the list for the first ONLINE presence strictly earlier than
	 * timestamp. GONE presences are skipped, not treated as a stop. Example: online A at 10:00 and
	 * online B at 10:05 with a message at 10:03; B fails the test and A is returned. With no match
	 * it falls back to the contact's agent, which may be null.
	 */
	public JalverexAgent getAgent(Date timestamp)
	{
		if (timestamp == null)
			return null;
		
		JalverexAgent toRet = null;
		for (int i=messages.size()-1; i>=0; i--)
		{
			JalverexChatObject msg = messages.get(i);
			if (msg instanceof JalverexPresence)
			{
				JalverexPresence thePresence = (JalverexPresence)msg;
				if (thePresence.type == JalverexPresence.ONLINE) {
					// The test is strict, so a presence with exactly the message's timestamp does
					// not count.
					if (thePresence.timestamp.before(timestamp)) {
						return thePresence.agent;
					}
				}				
			}
		}
		
		// This fallback is reached both when no presence matches and when the list holds none.
		if (JalverexAPIManager.manager().contact() != null)
			toRet = JalverexAPIManager.manager().contact().getAgent();
		
		return toRet;
	}
	
	@Override
	public int getViewTypeCount() {
	    // Must stay in step with getItemViewType, which returns values 0 to 3; ListView needs
	    // every returned type to be below this count.
	    return 4;
	}

	@Override
	public int getItemViewType(int position) {

	    JalverexChatObject obj = getItem(position);
	    // The comparison is by exact class, so a subclass of any listed type is not matched here
	    // and falls through to 0.
	    if (obj.getClass() == JalverexMessage.class || obj.getClass() == JalverexIsTypingMessage.class) {
	        return 1;
	    }
	    else if (obj.getClass() == JalverexAttachment.class)
	    	return 2;
	    else if (obj.getClass() == JalverexBotContentMessage.class)
	    	return 3;

	    // Status cells (presence and info messages)
	    return 0;

	}
	
	/**
	 * Inflates a layout and builds a holder only when no row is recycled; otherwise it reads the
	 * holder from the row's tag. ListView hands back only rows of the same view type, so the tag's
	 * holder class matches the one this object's class needs. The second half binds data,
	 * resetting every view a recycled row may have changed.
	 */
	@SuppressLint({ "NewApi", "RtlHardcoded" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		JalverexChatObject obj = getItem(position);
		
		if (inflater == null)
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View row = convertView;
		ChatMessageHolder holder = null;
		ChatStatusHolder holderStatus = null;
		ChatAttachmentHolder holderAttachment = null;
		ChatBotContentHolder holderBotContent = null;

		
		if (row == null)
		{
			if (obj.getClass() == JalverexMessage.class || obj.getClass() == JalverexIsTypingMessage.class)
			{
				// Inflating with a null parent ignores the layout root's layout_ attributes, so
				// the ListView gives the row its default layout params.
				row = inflater.inflate(R.layout.jalverex_chat_cell, null);
				holder=new ChatMessageHolder();
				holder.baloonTextView=(TextView)row.findViewById(R.id.baloonTextView);
				holder.avatarView=(RoundedNetworkImageView)row.findViewById(R.id.avatarView);
				holder.defaultAvatarView = (TextView)row.findViewById(R.id.defaultAvatarView);
				row.setTag(holder);
			}
			else if (obj.getClass() == JalverexAttachment.class)
			{
				row = inflater.inflate(R.layout.jalverex_chat_attachment_cell, null);
				holderAttachment = new ChatAttachmentHolder();
				holderAttachment.avatarView = (RoundedNetworkImageView)row.findViewById(R.id.avatarView);
				holderAttachment.defaultAvatarView = (TextView)row.findViewById(R.id.defaultAvatarView);
				holderAttachment.attachmentView = (CustomNetworkImageView)row.findViewById((R.id.attachmentView));
				holderAttachment.attachmentViewContainer = (RelativeLayout)row.findViewById(R.id.attachmentViewContainer);
				holderAttachment.attachmentTxtViewRetry = (TextView)row.findViewById(R.id.buttonAttachmentRetry);
				holderAttachment.attachmentProgressBar = (ProgressBar)row.findViewById(R.id.attachmentProgress);
				holderAttachment.attachmentTextView = (TextView)row.findViewById(R.id.attachmentTextView);
				row.setTag(holderAttachment);
			}
			else if (obj.getClass() == JalverexBotContentMessage.class) {
				row = inflater.inflate(R.layout.jalverex_chat_bot_content_cell, null);
				holderBotContent = new ChatBotContentHolder();
				holderBotContent.recyclerView = (JalverexRecyclerView)row.findViewById(R.id.botContentCellRecyclerView);

				holderBotContent.recyclerView.setHasFixedSize(true);
				holderBotContent.recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

				holderBotContent.recyclerView.setItemMargins(5, 5, 5, 5);

				// The snap helper is attached only when the row is created, so a recycled row
				// keeps it and never gets a second one.
				JalverexLinearSnapHelper snapHelper = new JalverexLinearSnapHelper();
				snapHelper.attachToRecyclerView(holderBotContent.recyclerView);

				// Use jalverex arrows for indicators
				View leftArrow = row.findViewById(R.id.bot_content_left_arrow);
				View rightArrow = row.findViewById(R.id.bot_content_right_arrow);
				// The arrow views from this cell's layout are handed to the recycler view once,
				// together with the holder.
				holderBotContent.recyclerView.setArrowIndicators(leftArrow, rightArrow);

				row.setTag(holderBotContent);
			}
			else if (obj.getClass() == JalverexPresence.class || obj.getClass() == JalverexChatInfoMessage.class)
			{
				row = inflater.inflate(R.layout.jalverex_chat_status_cell, null);
				holderStatus=new ChatStatusHolder();
				holderStatus.statusTextView=(TextView)row.findViewById(R.id.statusTextView);
				holderStatus.circle = row.findViewById(R.id.statusCircleView);
				row.setTag(holderStatus);
			}
		}
		else
		{
			if (obj.getClass() == JalverexMessage.class || obj.getClass() == JalverexIsTypingMessage.class)
				holder=(ChatMessageHolder)row.getTag();
			else if (obj.getClass() == JalverexAttachment.class)
				holderAttachment = (ChatAttachmentHolder)row.getTag();
			else if (obj.getClass() == JalverexBotContentMessage.class)
				holderBotContent = (ChatBotContentHolder)row.getTag();
			else if (obj.getClass() == JalverexPresence.class || obj.getClass() == JalverexChatInfoMessage.class)
				holderStatus=(ChatStatusHolder)row.getTag();
		}
			
		// Read once here and used below to choose between setBackground (API 16 and up) and the
		// older setBackgroundDrawable.
		int androidVersion = JalverexUtils.getAndroidVersion();
		
		if ((obj.getClass() == JalverexMessage.class) || (obj.getClass() == JalverexIsTypingMessage.class))
		{
			boolean isOut = false;
			
			// Typing rows take this branch too, so the cast relies on JalverexIsTypingMessage being
			// a JalverexMessage.
			JalverexMessage theMessage = (JalverexMessage)obj;
			// The agent is looked up by the message's time, so each incoming bubble shows the
			// agent who was online when it arrived.
			JalverexAgent theAgent = getAgent(theMessage.timestamp);
			
			TextView baloonTextView = holder.baloonTextView;
			RoundedNetworkImageView avatarView = holder.avatarView;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)baloonTextView.getLayoutParams();
			TextView defaultAvatarView = holder.defaultAvatarView;
			
	        baloonTextView.setText(theMessage.messageText);
	        // setTextSize without a unit uses scaled pixels.
	        baloonTextView.setTextSize(18);
	        
	        // Plain messages get sans serif, while typing rows draw their text with the icon font
	        // at 18.
	        if (obj.getClass() == JalverexMessage.class)
	        	baloonTextView.setTypeface(Typeface.SANS_SERIF);
	        else
	        	JalverexIconFont.setupTextView(baloonTextView, 18);
	        
	        // Support to urls and e-mail addresses recognition
	        Linkify.addLinks(baloonTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
	        
			// Outgoing bubbles hide both avatars and pin to the right with an 80 px left margin.
			// Incoming ones mirror this with the margins swapped.
			if (theMessage.isOutgoing)
			{
				isOut = true;
				avatarView.setVisibility(View.GONE);
				defaultAvatarView.setVisibility(View.GONE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.leftMargin = 80;
				params.rightMargin = 4;
			}
			else
			{
				// A rule value of 0 removes ALIGN_PARENT_RIGHT; without it, a recycled row that
				// was outgoing would stay pinned right.
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				if (theAgent != null && theAgent.avatarURL != null)
				{
					avatarView.setVisibility(View.VISIBLE);
					defaultAvatarView.setVisibility(View.GONE);
					// Loaded through the shared network image loader from the API manager.
					avatarView.setImageUrl(theAgent.avatarURL, JalverexAPIManager.manager().getNetworkImageLoader());
				}
				else
				{
					// With no avatar URL, an agent glyph colored with the chat background is drawn
					// on a dark rounded shape instead.
					defaultAvatarView.setText(JalverexIconFont.JalverexFontValues.IconAgent);
					defaultAvatarView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
					JalverexIconFont.setupTextView(defaultAvatarView, 40);
			    	
			    	// Draw rounded background
					GradientDrawable shape =  new GradientDrawable();
					shape.setCornerRadius(JalverexUtils.getPixelFromDPI(40));
	        		shape.setColor(Color.parseColor("#34495E"));
	        		// setBackground exists only from API 16, so older devices use
	        		// setBackgroundDrawable.
	        		if (JalverexUtils.isApiLevelAtLeast(16))
	        			defaultAvatarView.setBackground(shape);
	        		else
	        			defaultAvatarView.setBackgroundDrawable(shape);
					defaultAvatarView.setVisibility(View.VISIBLE);
					avatarView.setVisibility(View.GONE);
				}
				
				params.leftMargin = 4;
				params.rightMargin = 80;
			}
			// The params object was changed in place; setting it again makes the view lay itself
			// out with the new rules and margins.
			baloonTextView.setLayoutParams(params);
			
			// Side of the balloon tail: 2 for outgoing, 0 for incoming
        	int gravity = 0;
        	if (isOut)
        		gravity = 2;
        	else
        		gravity = 0;
        	
        	// A new drawable is built on each bind, so the tail side and color always follow the
        	// current message and not what the recycled row showed.
        	JalverexBaloonDrawable balloon = new JalverexBaloonDrawable(gravity, 9, 4);
			balloon.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);

			// Draw background for bubble chat
			if (isOut)
			{
				balloon.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
				
				baloonTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
				// Links take the same color as the text, so they stay readable on the bubble
				// color.
				baloonTextView.setLinkTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
			}
			else
			{
				balloon.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
				
				baloonTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
				baloonTextView.setLinkTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
			}
			
			if (androidVersion >= 16)
        		baloonTextView.setBackground(balloon);
        	else
        		baloonTextView.setBackgroundDrawable(balloon);
		}
		else if (obj.getClass() == JalverexPresence.class)
		{
			JalverexPresence presence = (JalverexPresence)obj;
			JalverexAgent theAgent = presence.agent;
			// For GONE presences the name comes from the current contact's agent, not from the
			// presence's own agent.
			if (presence.type == JalverexPresence.GONE)
				theAgent = (JalverexCore.getContact() != null ? JalverexCore.getContact().getAgent() : null);
					
			TextView statusView = holderStatus.statusTextView;
			View bubble = holderStatus.circle;
			
			statusView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			// Built as the localized "agent" word, then the name, then the online or offline
			// phrase; with no agent the name is left out. A null name yields two spaces between
			// the parts.
			String statusText = "";
			String statusTextPart1 = JalverexLocalizationManager.manager().getLocalizedString("agent_online");
			String statusTextPart2 = JalverexLocalizationManager.manager().getLocalizedString("agent");
			// Starts as the online circle and is swapped for the offline circle below when the
			// presence is GONE.
			Drawable toAdd = JalverexCore.getContext().getResources().getDrawable(R.drawable.jalverex_chat_online_circle);
			if (presence.type == JalverexPresence.GONE)
			{
				statusTextPart1 = JalverexLocalizationManager.manager().getLocalizedString("agent_offline");
				toAdd = JalverexCore.getContext().getResources().getDrawable(R.drawable.jalverex_chat_offline_circle);
			}

			if (theAgent != null)
			{
				String theName = theAgent.name != null ? theAgent.name : "";
				statusText = statusTextPart2 + " " + theName + " " + statusTextPart1;
			}
			else
				statusText = statusTextPart2 + " " + statusTextPart1;
        	
        	if (androidVersion >= 16)
        		bubble.setBackground(toAdd);
        	else
        		bubble.setBackgroundDrawable(toAdd);
        	
			// Info messages share view type 0 and hide the circle, so a recycled row needs it
			// shown again here.
			bubble.setVisibility(View.VISIBLE);
			
			statusView.setText(statusText);
			statusView.setGravity(Gravity.LEFT);
			statusView.setBackgroundColor(Color.TRANSPARENT);
			statusView.setTypeface(Typeface.SANS_SERIF);
			statusView.setTextSize(18);
			statusView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatStatusTextColor));
		}
		else if (obj.getClass() == JalverexChatInfoMessage.class)
		{
			TextView statusTextView = holderStatus.statusTextView;
			
			// Hidden because a row recycled from a presence would still show its status circle.
			holderStatus.circle.setVisibility(View.GONE);
			
			JalverexChatInfoMessage theMessage = (JalverexChatInfoMessage)obj;
			String messageText = theMessage.messageText;
	        // The typeface and gravity are set on every bind, since this text view is shared with
	        // presence rows that style it differently.
	        statusTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			statusTextView.setText(messageText);
			statusTextView.setBackgroundColor(Color.TRANSPARENT);
			statusTextView.setGravity(Gravity.CENTER);
			statusTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatStatusTextColor));
		}
		else if (obj.getClass() == JalverexBotContentMessage.class) {
			JalverexBotContentMessage theMessage = (JalverexBotContentMessage)obj;
			JalverexRecyclerView recyclerView = holderBotContent.recyclerView;
			// A new BotContentMessageAdapter is set on each bind, so a recycled carousel shows
			// only this message's content.
			recyclerView.setAdapter(new BotContentMessageAdapter(theMessage));

			// Layout manager sized from the row's measured width and the message content
			recyclerView.setLayoutManager(new JalverexRecyclerLinearLayoutManager(context,
                    row.getMeasuredWidth(), theMessage.getContent()));
		}
		else if (obj.getClass() == JalverexAttachment.class)
		{
			boolean isOut = false;
			
			JalverexAttachment theAttachment = (JalverexAttachment)obj;
			JalverexAgent theAgent = getAgent(theAttachment.timestamp);
			
			CustomNetworkImageView attachmentView = holderAttachment.attachmentView;
			RelativeLayout attachmentViewContainer = holderAttachment.attachmentViewContainer;
			RoundedNetworkImageView avatarView = holderAttachment.avatarView;
			ProgressBar attachmentProgressBar = holderAttachment.attachmentProgressBar;
			// The progress bar and the retry button are hidden first, so a recycled row drops its
			// old state; the status checks below show them again when needed.
			attachmentProgressBar.setVisibility(View.GONE);
			TextView attachmentTxtViewRetry = holderAttachment.attachmentTxtViewRetry;
			attachmentTxtViewRetry.setVisibility(View.GONE);
			// The retry icon is styled on every bind, with the alert glyph, a red background and
			// white text.
			JalverexIconFont.setupTextView(attachmentTxtViewRetry, 20, JalverexTheme.jalverexRed(), JalverexIconFont.JalverexFontValues.IconAlert, true, Color.WHITE);
			attachmentTxtViewRetry.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)attachmentViewContainer.getLayoutParams();
			TextView defaultAvatarView = holderAttachment.defaultAvatarView;
			
			attachmentView.setVisibility(View.VISIBLE);
			attachmentView.setDefaultImageResId(R.drawable.vvc_default_attachment);
			// Clearing the URL first keeps a recycled row from showing the previous image;
			// attachments that are not images keep the default image.
			attachmentView.setImageUrl(null, JalverexAPIManager.manager().getNetworkImageLoader());
			if (JalverexUtils.isApiLevelAtLeast(16))
				attachmentView.setCropToPadding(true);
	    	// Alpha and background are reset because the status and type checks below change them
	    	// only in some cases.
	    	attachmentView.setAlpha(1.0f);
	        attachmentView.setBackgroundColor(Color.TRANSPARENT);
			// Status 1: sending
			if (theAttachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusUploading)
			{
				attachmentProgressBar.setVisibility(View.VISIBLE);
				// Half alpha dims the preview while the upload runs; failed attachments are dimmed
				// the same way.
				attachmentView.setAlpha(0.5f);
			}
			// Status 2: failed, show retry
			if (theAttachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusFailed)
			{
				attachmentTxtViewRetry.setVisibility(View.VISIBLE);
				attachmentView.setAlpha(0.5f);
			}
			// Type 1: image
			if (theAttachment.attachmentType == JalverexAttachment.JalverexAttachmentTypeImage)
			{
				attachmentView.setBackgroundColor(Color.WHITE);
				// A white background sits behind the loaded image, and only image-type attachments
				// load their URL.
				attachmentView.setImageUrl(theAttachment.url, JalverexAPIManager.manager().getNetworkImageLoader());
			}
			
			TextView attachmentTextView = holderAttachment.attachmentTextView;
			// The description is preferred; if it is null the filename is used, and if both are
			// null the text is cleared.
			String attTitle = theAttachment.description != null ? theAttachment.description : theAttachment.filename;
			if (attTitle != null)
			{
				attachmentTextView.setText(attTitle);
				attachmentTextView.setTextSize(18);
				attachmentTextView.setTypeface(Typeface.SANS_SERIF);
				if (theAttachment.isOutgoing)
					attachmentTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
				else
					attachmentTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
			}
			else
				attachmentTextView.setText("");
			
			if (theAttachment.isOutgoing)
			{
				isOut = true;
				avatarView.setVisibility(View.GONE);
				defaultAvatarView.setVisibility(View.GONE);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.leftMargin = 80;
				params.rightMargin = 4;
			}
			else
			{
				// Clears a right alignment left over from an outgoing recycled row, as in the text
				// bubble branch.
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				if (theAgent != null && theAgent.avatarURL != null)
				{
					avatarView.setVisibility(View.VISIBLE);
					defaultAvatarView.setVisibility(View.GONE);
					avatarView.setImageUrl(theAgent.avatarURL, JalverexAPIManager.manager().getNetworkImageLoader());
				}
				else
				{
					defaultAvatarView.setText(JalverexIconFont.JalverexFontValues.IconAgent);
					defaultAvatarView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
					JalverexIconFont.setupTextView(defaultAvatarView, 40);
					
					// Draw rounded background
					GradientDrawable shape =  new GradientDrawable();
			    	shape.setCornerRadius(JalverexUtils.getPixelFromDPI(40));
	        		shape.setColor(Color.parseColor("#34495E"));
	        		if (JalverexUtils.isApiLevelAtLeast(16))
	        			defaultAvatarView.setBackground(shape);
	        		else
	        			defaultAvatarView.setBackgroundDrawable(shape);
	        		defaultAvatarView.setVisibility(View.VISIBLE);
		        	avatarView.setVisibility(View.GONE);
				}
				
				params.leftMargin = 4;
				params.rightMargin = 80;
			}
			// Applies the changed rules and margins to the container, which holds the image and
			// caption inside the balloon.
			attachmentViewContainer.setLayoutParams(params);

			// Side of the balloon tail: 2 for outgoing, 0 for incoming
			int gravity = 0;
			if (isOut)
				gravity = 2;
			else
				gravity = 0;
			
        	// The balloon is drawn behind the whole attachment container, not behind the image
        	// alone.
        	JalverexBaloonDrawable balloon = new JalverexBaloonDrawable(gravity, 9, 4);
        	balloon.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);
        	
			if (isOut)
				balloon.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
			else
				balloon.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
			
			if (androidVersion >= 16)
				attachmentViewContainer.setBackground(balloon);
			else
				attachmentViewContainer.setBackgroundDrawable(balloon);
		}
		
		return row;
	}
}
