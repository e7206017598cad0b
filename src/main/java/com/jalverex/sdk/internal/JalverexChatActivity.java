/*
 * Runs the full-screen chat screen for the current contact. It builds the message list, input bar,
 * title or media toolbar and a shared status banner from the merged theme, and keeps them in step
 * with connection, presence, message and media callbacks. onStart registers the contact and
 * storage callbacks and loads history. Each chat item is then appended to a copy-on-write list on
 * a background queue, and the adapter is refreshed from a copy on the main thread. onResume
 * registers the bot-action receiver and media callbacks, which onPause and onStop remove. Calls
 * switch between a portrait video strip above the chat and a landscape full-screen layout.
 * Attachments go through a context menu, a permission request, a camera or gallery result, and an
 * upload handed to the contact.
 */
package com.jalverex.sdk.internal;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexActivity;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.image.JalverexImageUtils;
import com.jalverex.sdk.internal.permissions.JalverexPermissionChecker;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.JalverexBotMessage;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotActionKind;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatInfoMessage;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.model.protocol.caps.JalverexCapabilities;
import com.jalverex.sdk.push.JalverexPushUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Much of the screen's state lives on the contact object rather than here. onStart sets
 * isShowingChat and chatActivity and resets unreadMessages, and onStop and hide clear
 * isShowingChat again. Most methods dereference currentContact without a check, so they assume
 * onStart found a contact and did not finish the activity.
 */
public class JalverexChatActivity extends JalverexActivity
{
    /**
     * Background colours for the mike and camera buttons during a call: green when the local track
     * is on, red when it is off. They are static and read once when the class is initialised, so
     * later theme changes do not reach them.
     */
    private static int BTN_MEDIA_ON = JalverexTheme.jalverexGreen();
    private static int BTN_MEDIA_OFF = JalverexTheme.jalverexRed();
    /**
     * Icon size for the landscape media buttons; the portrait toolbar passes 20 instead.
     */
    private static int BTN_LND_SIZE = 30;

    /**
     * These three codes serve both as context-menu item ids in onCreateContextMenu and as request
     * codes for startActivityForResult, so onActivityResult can switch on the same values. Cancel
     * never launches an activity.
     */
    static final int ActionAttachmentTakePhoto = 1;
    static final int ActionAttachmentGalleryPhoto = 2;
    static final int ActionAttachmentCancel = 3;

    private Button buttonMinimize;
    private Button buttonTerminate;
    private Button buttonSend = null;
    private Button buttonAttachment = null;
    private Button buttonMikePortrait;
    private Button buttonSwitchCameraPortrait;
    private Button buttonVideoPortrait;
    private Button buttonMikeLandscape;
    private Button buttonSwitchCameraLandscape;
    private Button buttonVideoLandscape;
    private Button buttonMessageLandscape;

    /**
     * Badge on the landscape message button. It shows internalUnreadMessages and only exists in
     * the full-screen video layout.
     */
    private TextView messageBadgeLandscape;

    private TextView textField;
    private ImageView titleView;
    private JalverexListView tableView;
    private ProgressBar loadingProgressView;
    private View loadingView;
    private TextView loadingViewText;
    private LinearLayout topView;
    private View inputView;
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    private String TAG = "JalverexChat";
    /**
     * Set by enableChatArea and disableChatArea. handleBroadcast drops bot actions while it is
     * false, so quick replies cannot be sent without an agent.
     */
    private boolean chatEnabled = false;
    /**
     * Assigned in onCreate and again in onStart, which finishes the activity when the core has no
     * contact.
     */
    private JalverexContactCore currentContact;
    /**
     * Replaced with a fresh CopyOnWriteArrayList in every onStart, so each visible session
     * rebuilds its content from history and callbacks. Changes are made on messageQueue; the main
     * thread reads it only to copy it.
     */
    private List<JalverexChatObject> messages;
    private JalverexChatAdapter dataSource;
    private TextWatcher textWatcher;
    /**
     * One-shot timer that clears the agent typing indicator 10 seconds after the last typing
     * event; setTyping cancels and replaces it.
     */
    private Timer timerTyping;
    /**
     * Serial background queue for list changes. It is created in onStart and stopped and nulled in
     * onPause (outside calls) and onTerminate.
     */
    private JalverexBackgroundQueue messageQueue;
    /**
     * A single indicator instance reused for every typing event, so identity checks in
     * addChatObjectToMessagesArray and list removal find it.
     */
    private JalverexIsTypingMessage typingMessage;
    /**
     * Hides the red error banner after showErrorView's duration; only one is live at a time, and
     * onDestroy cancels it.
     */
    private Timer timerErrorMessageView;

    /**
     * Containers for the portrait video strip and the landscape full-screen video;
     * prepareVideoViews fills them from whichever layout is loaded.
     */
    private RelativeLayout portraitVideoContainerView;
    private RelativeLayout fullScreenVideoContainerView;

    /**
     * Renderer views for the current orientation: p* for portrait, f* for landscape. They are
     * handed to the WebRTC manager in _showVideoView and detached with null when video is hidden.
     */
    private JalverexVideoView pLocalView;
    private JalverexVideoView pRemoteView;
    private JalverexVideoView fLocalView;
    private JalverexVideoView fRemoteView;

    /**
     * Guards _showVideoView and _hideVideoView, so a repeated show only updates the local preview
     * and a repeated hide returns at once.
     */
    private boolean isShowingVideo = false;

    private LinearLayout mediaButtonsContainerPortrait;
    private LinearLayout mediaButtonsContainerLandscape;

    /**
     * The last alert shown. Each builder stores it here so onStop, onDestroy, hide and the next
     * cleared or unavailable alert can dismiss it.
     */
    private AlertDialog currentAlert;

    /**
     * Set only by the keyboard layout listener. hideKeyboard returns early while it is false.
     */
    private boolean isShowingKeyboard = false;
    /**
     * True from onMinimize until the next onResume. It stops keyboardIsHiding from reopening the
     * media UI while the screen is being minimised.
     */
    private boolean isMinimizing = false;

    /**
     * Counts messages and attachments that arrive in landscape during a full-screen video call;
     * the badge shows it, capped as 99+.
     */
    private int internalUnreadMessages = 0;

    /**
     * Window setup comes before super.onCreate because Android requires window features before any
     * content view is set. If the SDK is not started, the method returns with no layout and
     * onStart then finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        // Both checks name API 28. The inner Build.VERSION check keeps the cutout field access
        // tied directly to SDK_INT.
        if(JalverexUtils.isApiLevelHigherOrEqual(28)) {
            // no title
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER keeps the window out of the display cutout area.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
            }
            getWindow().setAttributes(attrs);

        }


        super.onCreate(savedInstanceState);

        // Returning here leaves no content view; onStart repeats the same check and finishes the
        // activity.
        if(!JalverexCore.manager().isStarted())
        {
            return;
        }

        // Extra put on intents launched from a notification tap. Without it, neither branch below
        // runs.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("jalverex_OpenFromNotif"))
        {
            if ( ! JalverexAPIManager._hasContact()) {
                // does not have contact
                finish();
                // With no contact yet, the chat cannot open here. The activity finishes, records
                // in shared preferences that the chat should open, and relaunches the host app
                // through its launcher intent.
                SharedPreferences sp = getSharedPreferences("JalverexSharedPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat, true);
                editor.commit();
                String packageName = getPackageName();
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(launchIntent);
                return;
            }
            if(JalverexCore.getContactCore().isShowingChat)
            {
                // already showing
                finish();
                return;
            }
        }

        // A transparent window background (colour 0), so only the layout's own background colour
        // or image shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The normal chat layout is set first; the video-landscape branch below replaces it.
        setContentView(R.layout.jalverex_chat_layout_new);
        getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

        this.currentContact = JalverexCore.getContact();
        // During an active video call in landscape, only the full-screen video layout is loaded
        // and all chat setup is skipped. onStart takes the matching branch, which registers badge
        // callbacks instead of the message list.
        if(JalverexWebRTCManager.manager().isActive() && JalverexWebRTCManager.manager().isVideoCall() && this.isLandscape())
        {
            setContentView(R.layout.jalverex_chat_layout_new_videoland);
            getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            return;
        }

        // Order matters. The loading views must exist before anything calls showLoadingView, and
        // setupTable runs before the adapter is attached in onStart. setupTitleArea and
        // setupInputArea read currentContact, which was assigned just above.
        setupLoadingView();
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.chatLayout);
        // The layout colour is applied only when a merged theme exists; other setup methods
        // dereference getMergedTheme() without this check.
        if(layout != null && JalverexTheme.getMergedTheme() != null)
        {
            layout.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
        }
        setupTable();
        setupTitleArea();
        setupInputArea();
        setupActionButtons();
        // Starts with the soft keyboard hidden, even though the list requests focus in setupTable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Handles the bot-action broadcast registered in onResume. Text and postback actions are sent
     * as messages; web_url actions open the payload as a link.
     */
    private void handleBroadcast(String action, Intent intent)
    {
        JalverexLog.VDLog("Broadcast received " + action);

        if(JalverexBotActionKind.BOT_ACTION_SELECTED_BROADCAST.equals(action))
        {
            // Bot buttons stay inert until enableChatArea has run, for example when an agent is
            // present.
            if ( ! chatEnabled) return;
            final Bundle bundle = intent.getExtras();
            JalverexBotActionKind action_kind = null;
            if(bundle != null)
            {
                // The selected action arrives as a Parcelable under the bot-action extra; a
                // missing bundle or extra leaves action_kind null and nothing happens.
                action_kind = (JalverexBotActionKind) bundle.getParcelable(JalverexBotActionKind.BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT);
            }
            if(action_kind != null)
            {
                // Both types send the action's userTitle as the visible text with its payload
                // attached. The type comparison ignores case, so TEXT and Text also match.
                if ("text".equalsIgnoreCase(action_kind.type) || "postback".equalsIgnoreCase(action_kind.type)) {
                    // Example: type "text" gives content type "chat", while "postback" passes
                    // through as "postback".
                    String contentType = "text".equalsIgnoreCase(action_kind.type) ? "chat" : action_kind.type;
                    String title = action_kind.userTitle;
                    String payload = action_kind.payload;
                    JalverexMessage message = new JalverexMessage(title, true, contentType, payload);
                    currentContact.sendMessage(message);
                    // Clears the user's typing state after sending, as the text watcher does when
                    // the field is emptied.
                    currentContact.sendChatState(false);
                }
                // The payload is parsed as a URI and opened with ACTION_VIEW. The browser
                // application-id extra is set to this package.
                if ("web_url".equalsIgnoreCase(action_kind.type))
                {
                    String payload = action_kind.payload;
                    Uri uri = Uri.parse(payload);
                    Intent intentForUrl = new Intent(Intent.ACTION_VIEW, uri);
                    intentForUrl.putExtra("com.android.browser.application_id", getPackageName());

                    // If no activity can view the URL, the failure is only logged and the chat
                    // stays as it was.
                    try
                    {
                        startActivity(intentForUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        JalverexLog.VWLog("cannot open url: " + payload);
                    }
                }
            }
        }
    }


    /**
     * Swaps the title logo for the portrait media toolbar. The mike and camera buttons appear, and
     * are enabled, only when the remote side reports audio or video support. When the WebRTC
     * feature is off, the container is hidden and the method returns before the status refresh at
     * the end.
     */
    private void setupPortraitVideoButtons()
    {
        // The logo and the media buttons share the top bar, so the logo is hidden whenever the
        // toolbar may show.
        if(this.titleView != null)
        {
            this.titleView.setVisibility(View.GONE);
        }
        mediaButtonsContainerPortrait = (LinearLayout)findViewById(R.id.mediaButtonsContainerPortrait);
        if(mediaButtonsContainerPortrait != null)
        {
            mediaButtonsContainerPortrait.setVisibility(View.VISIBLE);
            // The container is made visible first and then hidden again when the feature is off,
            // so the feature flag wins.
            if ( ! JalverexCore.manager()._isWebRTCFeatureEnabled()) {
                // Feature disabled, hide everything
                mediaButtonsContainerPortrait.setVisibility(View.GONE);
                return;
            }

            buttonMikePortrait = (Button)mediaButtonsContainerPortrait.findViewById(R.id.buttonMikePortrait);
            if(buttonMikePortrait != null){
                buttonMikePortrait.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        doAudio();
                    }
                });

                // Visibility and enabled state both follow canRemoteDoAudio, so an unsupported
                // button is hidden and also cannot be clicked.
                buttonMikePortrait.setEnabled(currentContact.canRemoteDoAudio());
                if(currentContact.canRemoteDoAudio()){
                    buttonMikePortrait.setVisibility(View.VISIBLE);
                }
                else {
                    buttonMikePortrait.setVisibility(View.GONE);
                }
            }

            // This button is looked up in the whole activity layout, not inside the portrait
            // container. It stays hidden until __setMediaButtonStatus sees local video on.
            buttonSwitchCameraPortrait = (Button)findViewById(R.id.buttonSwitchCameraPortrait);
            if(buttonSwitchCameraPortrait != null){
                JalverexIconFont.setupButton(buttonSwitchCameraPortrait, 30, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCameraReverse, true, 0);

                buttonSwitchCameraPortrait.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The completion passed to switchCamera is empty; the button icons do not
                        // change when the camera flips.
                        JalverexWebRTCManager.manager().switchCamera(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                            }
                        });
                    }
                });

            }



            buttonVideoPortrait = (Button)mediaButtonsContainerPortrait.findViewById(R.id.buttonVideoPortrait);
            if(buttonVideoPortrait != null)
            {
                buttonVideoPortrait.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The video button refreshes button colours right after requesting the
                        // change; the mike button relies on later status updates.
                        doVideo();
                        __setMediaButtonStatus();
                    }
                });

                if(currentContact.canRemoteDoVideo()){
                    buttonVideoPortrait.setVisibility(View.VISIBLE);
                }
                else {
                    buttonVideoPortrait.setVisibility(View.GONE);
                }

                buttonVideoPortrait.setEnabled(currentContact.canRemoteDoVideo());

            }
        }

        // Runs for any layout that has the container. Without a call it resets the icons; during a
        // call it colours them by the local audio and video state.
        __setMediaButtonStatus();
    }

    /**
     * Wires the four controls of the landscape full-screen video layout. Mike and camera call
     * doAudio and doVideo like their portrait twins. The switch-camera button shows only while
     * local video is on. The message button is a non-clickable holder for the unread badge.
     */
    private void setupLandscapeVideoButtons()
    {
        mediaButtonsContainerLandscape = (LinearLayout)findViewById(R.id.mediaButtonsContainerLandscape);
        if(mediaButtonsContainerLandscape != null)
        {
            // Mike and camera start with a red background; __setMediaButtonStatus at the end
            // recolours them by the live local state.
            buttonMikeLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMikeButton);
            JalverexIconFont.setupButton(buttonMikeLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, JalverexTheme.jalverexRed());

            if(buttonMikeLandscape != null)
            {
                buttonMikeLandscape.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        doAudio();
                    }
                });

                if(currentContact.canRemoteDoAudio()){
                    buttonMikeLandscape.setVisibility(View.VISIBLE);
                }
                else {
                    buttonMikeLandscape.setVisibility(View.GONE);
                }
                buttonMikeLandscape.setEnabled(currentContact.canRemoteDoAudio());
            }

            buttonVideoLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenCameraButton);
            JalverexIconFont.setupButton(buttonVideoLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, JalverexTheme.jalverexRed());

            if(buttonVideoLandscape != null)
            {
                buttonVideoLandscape.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        doVideo();
                    }
                });

                if(currentContact.canRemoteDoVideo()){
                    buttonVideoLandscape.setVisibility(View.VISIBLE);
                }
                else {
                    buttonVideoLandscape.setVisibility(View.GONE);
                }

                buttonVideoLandscape.setEnabled(currentContact.canRemoteDoVideo());
            }

            buttonSwitchCameraLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenSwitchCameraButton);
            JalverexIconFont.setupButton(buttonSwitchCameraLandscape, 30, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCameraReverse, true, JalverexTheme.jalverexWhiteAlpha(0.5));

            if(buttonSwitchCameraLandscape  != null)
            {
                buttonSwitchCameraLandscape.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        JalverexWebRTCManager.manager().switchCamera(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                            }
                        });
                    }
                });
                // Flipping the camera only means something while the local camera is sending, so
                // the button is hidden otherwise.
                if(JalverexWebRTCManager.manager().isLocalVideoEnabled())
                    buttonSwitchCameraLandscape.setVisibility(View.VISIBLE);
                else
                    buttonSwitchCameraLandscape.setVisibility(View.GONE);

                // Enabled by the remote side's video capability, independent of the visibility set
                // just above.
                buttonSwitchCameraLandscape.setEnabled(currentContact.canRemoteDoVideo());

            }

            // Made non-clickable, so in landscape it acts only as a backdrop for the unread-count
            // badge.
            buttonMessageLandscape = (Button)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMessageButton);
            buttonMessageLandscape.setClickable(false);
            JalverexIconFont.setupButton(buttonMessageLandscape, BTN_LND_SIZE, JalverexTheme.jalverexRed(), JalverexIconFont.JalverexFontValues.IconChatBaloon, true, JalverexTheme.jalverexWhiteAlpha(0.5));

            // The badge text is centred, 14sp and white; _setFullscreenMessageBadge fills it in
            // and pulses it.
            RelativeLayout buttonContainer = (RelativeLayout)mediaButtonsContainerLandscape.findViewById(R.id.fullscreenMessageButtonContainer);

            if(buttonContainer != null)
            {
                messageBadgeLandscape = (TextView)buttonContainer.findViewById(R.id.fullscreenMessageTextView);
                messageBadgeLandscape.setGravity(Gravity.CENTER);
                messageBadgeLandscape.setTextSize(14);
                messageBadgeLandscape.setTextColor(Color.WHITE);
            }
        }

        // Applies the live local audio and video state to the landscape buttons just created.
        __setMediaButtonStatus();
    }


    /**
     * Toggles the local camera during a call, or starts a video call when none is active. For an
     * active call it computes camera flags and passes them with the current local audio state to
     * changeMedia. Otherwise it starts WebRTC with callbacks that drive the banner and media UI.
     */
    private void doVideo()
    {
        if(JalverexWebRTCManager.manager().isActive())
        {
            boolean enableFront = JalverexWebRTCManager.manager().isUsingFrontCamera();
            boolean enableBack = JalverexWebRTCManager.manager().isUsingBackCamera();
            boolean enableLocal = JalverexWebRTCManager.manager().isVideoCall();

            // The current call already has video. Example: remote video on and local video off
            // turns the front camera on, which passes (audio, true, false, true, true, false). Any
            // other combination switches all camera flags off, which stops the local camera.
            if(enableLocal)
            {
                // Local video can only be turned on here when the remote video is on and the local
                // video is off.
                boolean videoEnabled = JalverexWebRTCManager.manager().isRemoteVideoEnabled();
                boolean localVideoDisabled = !JalverexWebRTCManager.manager().isLocalVideoEnabled();
                if(videoEnabled && localVideoDisabled)
                {
                    enableFront = enableLocal = true;
                    enableBack = false;
                }
                else
                {
                    enableFront = enableBack = enableLocal = false;
                }
            }
            else
            {
                // Audio-only call: enable local video with the front camera. enableBack keeps
                // whatever isUsingBackCamera returned.
                enableFront = enableLocal = true;
            }
            if( currentContact != null )
            {
                // The first argument keeps the current local audio state, so toggling video does
                // not mute or unmute the mike.
                currentContact.changeMedia(JalverexWebRTCManager.manager().isLocalAudioEnabled(), enableLocal, enableBack, true, enableFront, false);
            }
        }
        else
        {
            if( currentContact != null )
            {
                // While the agent has not answered, onWaiting shows the waiting banner. On a
                // status change, the banner is hidden first and then the media UI is shown, or
                // hidden when every track is off. Errors show a red banner for 3 seconds, with
                // separate text for a rejection.
                currentContact._startWebRTC(true, true, false, true, true, new JalverexContact.JalverexMediaCallbacks()
                {
                    @Override
                    public void onWaiting()
                    {
                        showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_waitingagent_message"));
                    }

                    @Override
                    public void onMediaStatusChanged(JalverexMedia media)
                    {
                        // hideLoadingView(Runnable) runs the completion at once during an audio
                        // call, because the banner then shows the call status.
                        hideLoadingView(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (media.isAllOff())
                                {
                                    hideMediaUI(true);
                                }
                                else
                                    showMediaUI(false, true);
                            }
                        });
                    }

                    @Override
                    public void onError(boolean didRefused, String message)
                    {
                        // didRefused picks the rejected-by-agent text; every other failure gets
                        // the generic media error text.
                        if(didRefused)
                            showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_agentrejected_message"),3000);
                        else
                            showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_error_message"),3000);
                    }

                    @Override
                    public void onCapabilities(JalverexCapabilities caps)
                    {

                    }
                });
            }
        }

    }

    /**
     * The mike button either ends media or starts an audio call. During any active call, including
     * video, it passes false for every flag to changeMedia. With no call it starts WebRTC with
     * audio-style flags and the same callback handling as doVideo.
     */
    private void doAudio()
    {
        if((JalverexWebRTCManager.manager().isActive()))
        {
            // All six arguments are false, so pressing the mike during a video call also turns the
            // cameras off.
            currentContact.changeMedia(false, false, false, false, false, false);
        }
        else
        {

            // The failure and status paths match doVideo: waiting banner, then the media UI or
            // hiding it, and a 3-second red banner on error.
            currentContact._startWebRTC(true, false, false, true, false, new JalverexContact.JalverexMediaCallbacks()
            {
                @Override
                public void onWaiting()
                {
                    showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_waitingagent_message"));
                }

                @Override
                public void onMediaStatusChanged(JalverexMedia media)
                {
                    hideLoadingView(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (media.isAllOff())
                            {
                                hideMediaUI(true);
                            }
                            else
                                showMediaUI(false, true);
                        }
                    });
                }

                @Override
                public void onError(boolean didRefused, String message)
                {
                    if(didRefused)
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_agentrejected_message"),3000);
                    else
                        showErrorView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_error_message"),3000);

                }

                @Override
                public void onCapabilities(JalverexCapabilities caps)
                {

                }
            });
        }
    }

    /**
     * Posts the reset to the main thread, because media callbacks may arrive on other threads.
     */
    private void resetMediaButtonToolbar()
    {
        JalverexUtils.dispatch_on_main_thread(new Runnable()
        {
            @Override
            public void run()
            {
                _resetMediaButtonToolbar();
            }
        });
    }

    /**
     * Idle look with no call. Portrait icons use the theme's top-bar text colour at size 20;
     * landscape icons stay white. Background 0 removes the red or green fill.
     */
    private void _resetMediaButtonToolbar()
    {
        int color = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);

        if(buttonMikePortrait != null) JalverexIconFont.setupButton(buttonMikePortrait, 20, color, JalverexIconFont.JalverexFontValues.IconMike, true, 0);
        if(buttonMikeLandscape != null) JalverexIconFont.setupButton(buttonMikeLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, 0);

        if(buttonVideoPortrait != null) JalverexIconFont.setupButton(buttonVideoPortrait, 20, color, JalverexIconFont.JalverexFontValues.IconCamera, true, 0);
        if(buttonVideoLandscape != null) JalverexIconFont.setupButton(buttonVideoLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, 0);
    }

    /**
     * Refreshes all media buttons on the main thread from the WebRTC manager. With no active call,
     * icons are reset and the portrait switch-camera hidden. During a call, mike and camera are
     * coloured by local audio and video. Switch-camera shows only with local video on; in
     * landscape INVISIBLE keeps its place in the row.
     */
    private void __setMediaButtonStatus()
    {
        JalverexUtils.dispatch_on_main_thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isVideoCall = JalverexWebRTCManager.manager().isActive();

                // Despite its name, isVideoCall is true for any active call, audio-only included.
                if ( ! isVideoCall)
                {
                    resetMediaButtonToolbar();
                    if(buttonSwitchCameraPortrait != null) buttonSwitchCameraPortrait.setVisibility(View.GONE);
                }
                else
                {
                    setMikeButtonState(JalverexWebRTCManager.manager().isLocalAudioEnabled());
                    setVideoButtonState(JalverexWebRTCManager.manager().isLocalVideoEnabled());

                    if(buttonSwitchCameraPortrait != null) buttonSwitchCameraPortrait.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled()?View.VISIBLE:View.GONE);
                    // INVISIBLE rather than GONE, so the landscape buttons keep their positions
                    // when the camera is off.
                    if(buttonSwitchCameraLandscape != null) buttonSwitchCameraLandscape.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled()?View.VISIBLE:View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Same icon for both orientations: white glyph, green background when state is true, red when
     * false.
     */
    private void setMikeButtonState(boolean state)
    {
        if(buttonMikePortrait != null) JalverexIconFont.setupButton(buttonMikePortrait, 20, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, state?BTN_MEDIA_ON:BTN_MEDIA_OFF);
        if(buttonMikeLandscape != null) JalverexIconFont.setupButton(buttonMikeLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconMike, true, state?BTN_MEDIA_ON:BTN_MEDIA_OFF);
    }

    /**
     * Camera counterpart of setMikeButtonState with the same green and red rule.
     */
    private void setVideoButtonState(boolean state)
    {
        if(buttonVideoPortrait != null) JalverexIconFont.setupButton(buttonVideoPortrait, 20, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, state?BTN_MEDIA_ON:BTN_MEDIA_OFF);
        if(buttonVideoLandscape != null) JalverexIconFont.setupButton(buttonVideoLandscape, BTN_LND_SIZE, Color.WHITE, JalverexIconFont.JalverexFontValues.IconCamera, true, state?BTN_MEDIA_ON:BTN_MEDIA_OFF);
    }

    /**
     * Prepares the shared status banner used for connecting and waiting text, audio-call status
     * and errors. It starts GONE, and its colours come from the theme's loading entries.
     */
    void setupLoadingView()
    {
        loadingView = findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);
        loadingViewText = (TextView)findViewById(R.id.loadingText);
        loadingProgressView = (ProgressBar)findViewById(R.id.loadingIndicator);
        // Any exception while tinting the spinner is printed and the default spinner colour stays;
        // the rest of the setup goes on.
        try
        {
            Drawable drawable = loadingProgressView.getIndeterminateDrawable();
            drawable.setColorFilter(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingSpinnerColor), android.graphics.PorterDuff.Mode.MULTIPLY);
            loadingProgressView.setIndeterminateDrawable(drawable);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The show methods recolour the banner, so showLoadingView reapplies these theme colours
        // each time.
        loadingView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingBackgroundColor));
        loadingViewText.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingTextColor));
        loadingProgressView.setBackgroundColor(0);


    }
    /**
     * Fills the top bar. Media buttons replace the logo only when the WebRTC feature is on,
     * capabilities have arrived and the remote side can do audio or video. Otherwise the logo is
     * either the configured custom header bitmap or the bundled drawable masked with the theme's
     * button text colour. onCapabilities calls it again to rebuild the bar once capabilities are
     * known.
     */
    void setupTitleArea()
    {
        titleView = (ImageView)findViewById(R.id.titleImageView);

        mediaButtonsContainerPortrait = (LinearLayout)findViewById(R.id.mediaButtonsContainerPortrait);
        topView = (LinearLayout)findViewById(R.id.topView);
        if (topView!=null)
            topView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewBackgroundColor));
        // Measured up front so topView.getMeasuredHeight() has a value when the portrait video
        // strip slides in or out under it.
        topView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Capabilities must be present first. Until hasRemoteCapabilities is true the logo shows,
        // and onCapabilities later rebuilds the bar.
        if(JalverexCore.manager()._isWebRTCFeatureEnabled() && currentContact != null && currentContact.hasRemoteCapabilities() && (currentContact.canRemoteDoAudio() || currentContact.canRemoteDoVideo()))
        {
            titleView.setVisibility(View.GONE);

            setupPortraitVideoButtons();
        }
        else
        {
            mediaButtonsContainerPortrait.setVisibility(View.GONE);

            // A configured custom header image takes priority over the tinted default logo.
            if(JalverexConfigurationManager.manager()._usesCustomChatViewHeaderImage())
            {
                titleView.setImageBitmap(JalverexConfigurationManager.manager()._getChatHeaderCustomImage());
            }
            else
            {
                int color = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);
                Drawable image = JalverexUtils.maskResourceWithColor(R.drawable.vivochalogo, color);
                titleView.setImageDrawable(image);
            }
            titleView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the input bar. The text field gets a balloon background and theme text colour, and
     * the send button a rounded theme-coloured shape with a localised label. The attachment button
     * shows only when the remote side supports file transfer. It also installs the layout listener
     * that tracks the soft keyboard.
     */
    @SuppressLint("NewApi")
    void setupInputArea()
    {
        textField = (TextView)findViewById(R.id.textField);
        textField.setBackgroundColor(0);
        textField.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatInputViewTextColor));
        buttonSend = ((Button)findViewById(R.id.buttonSend));
        buttonAttachment = (Button)findViewById(R.id.buttonAttachment);
        inputView = findViewById(R.id.inputBox);

        // The balloon drawable is built from three integer arguments, then given a corner radius
        // of 14 and asymmetric padding.
        JalverexBaloonDrawable back = new JalverexBaloonDrawable(2, 18, 8);
        back.setCornerRadius(14);
        back.setPadding(5, 0, 10, 0);
        back.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatInputViewBackgroundColor));

        // setBackground exists from API 16; older levels fall back to setBackgroundDrawable.
        if(JalverexUtils.isApiLevelAtLeast(16))
            inputView.setBackground(back);
        else
            inputView.setBackgroundDrawable(back);


        GradientDrawable shape =  new GradientDrawable();
        shape.setCornerRadius(20);
        shape.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor));

        if(JalverexUtils.isApiLevelAtLeast(16))
            buttonSend.setBackground(shape);
        else
            buttonSend.setBackgroundDrawable(shape);

        // Paper-plane glyph followed by the localised send label; setupButton then applies the
        // icon font at size 16.
        buttonSend.setText(JalverexIconFont.JalverexFontValues.IconPaperPlane + " " + JalverexLocalizationManager.manager().getLocalizedString("button_send"));
        JalverexIconFont.setupButton(buttonSend, 16);
        buttonSend.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonTextColor));



        buttonSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Whitespace-only input is trimmed to nothing and ignored, so blank messages are
                // never sent.
                String text = textField.getText().toString().trim();
                if (text.length() == 0) return;

                // A fixed diagnostic command, matched without regard to case, is not sent. It adds
                // a local outgoing item with the SDK version, device model, Android release and
                // API level.
                if(text.equalsIgnoreCase("/getvivochaversion"))
                {

                    String version = "Jalverex Android SDK \n" +
                            "Version: " + JalverexUtils._getJalverexSDKVersion();
                    version = version + "\nModel: " + Build.MODEL;
                    version = version + "\nVersion: Android " + Build.VERSION.RELEASE;
                    version = version + "\nAPI: " + JalverexUtils.getAndroidVersion();
                    JalverexMessage message = new JalverexMessage(version, new Date(), true);
                    addChatObjectToMessagesArray(message);
                }
                else
                {
                    sendMessage(text);
                }
                // The field is cleared after either branch. The watcher then sees the deletion and
                // sends a not-typing state.
                textField.setText("");
            }
        });

        if ( ! (buttonAttachment == null))
        {
            JalverexIconFont.setupButton(buttonAttachment, 30, JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonTextColor), JalverexIconFont.JalverexFontValues.IconAttachment, true, JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatSendButtonBackgroundColor));

            // Hidden by default and shown below only when file transfer is supported;
            // onCapabilities repeats this check later.
            buttonAttachment.setVisibility(View.GONE);

            buttonAttachment.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Registering just before opening routes the menu to onCreateContextMenu. It
                    // is registered again on every click.
                    JalverexChatActivity.this.registerForContextMenu(buttonAttachment);
                    JalverexChatActivity.this.openContextMenu(buttonAttachment);
                }
            });

            // Remote file-transfer support decides visibility; without a contact the button stays
            // hidden.
            boolean enabled = false;
            if(JalverexCore.getContact() != null)
            {
                enabled  = JalverexCore.getContactCore().canRemoteDoFileTransfer();
            }

            buttonAttachment.setVisibility(enabled?View.VISIBLE:View.GONE);
        }


        // The callback here is empty. The listener's real effect is setting isShowingKeyboard and
        // calling keyboardIsShowing and keyboardIsHiding.
        setKeyboardListener(new KeyboardVisibilityCallback() {
            @Override
            public void onKeyboardVisibilityChanged(boolean isVisible) {
            }
        });


    }

    /**
     * Minimise and close are transparent text buttons in the theme's top-bar colour. Minimise
     * hides the chat through the contact, and close ends the conversation through onTerminate.
     */
    void setupActionButtons()
    {
        int color = JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatTopViewButtonTextColor);

        buttonMinimize = (Button)findViewById(R.id.buttonMinimize);
        buttonMinimize.setBackgroundColor(0);
        buttonMinimize.setTextColor(color);
        buttonMinimize.setText(JalverexLocalizationManager.manager().getLocalizedString("button_minimize"));
        buttonMinimize.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onMinimize();
            }
        });

        buttonTerminate = (Button)findViewById(R.id.buttonTerminate);
        buttonTerminate.setBackgroundColor(0);
        buttonTerminate.setTextColor(color);
        buttonTerminate.setText(JalverexLocalizationManager.manager().getLocalizedString("button_close"));


        buttonTerminate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onTerminate(true);
            }
        });
    }

    /**
     * Sets up the message list. It draws the theme's background bitmap or nothing, has no
     * dividers, and hides the keyboard on any scroll state change. Tapping an attachment retries
     * it when failed or opens it when uploaded; items still uploading do nothing.
     */
    @SuppressLint("NewApi")
    void setupTable()
    {
        tableView = (JalverexListView)findViewById(R.id.tableView);

        // The background bitmap is optional; without one the list is transparent and the layout
        // colour set in onCreate shows through.
        BitmapDrawable bd = JalverexTheme.getMergedTheme().chatBackgroundDrawable;

        if(bd != null)
        {
            if(JalverexUtils.isApiLevelAtLeast(16))
                tableView.setBackground(bd.getCurrent());
            else
                tableView.setBackgroundDrawable(bd.getCurrent());
        }
        else
        {
            tableView.setBackgroundColor(0);
        }

        tableView.setDivider(null);
        tableView.setDividerHeight(0);
        tableView.setFocusableInTouchMode(true);
        tableView.requestFocus();

        // onScrollStateChanged fires on start, fling and idle alike, so any touch scroll dismisses
        // the keyboard.
        tableView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                hideKeyboard();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        tableView.setFocusable(true);

        // Only attachment items react to taps; text, presence and typing items are ignored.
        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View view, int index, long arg)
            {
                if(dataSource == null) return;
                JalverexChatObject object = dataSource.getItem(index);
                if(object != null && object instanceof JalverexAttachment)
                {
                    final JalverexAttachment attachment = (JalverexAttachment)object;
                    // A failed upload asks whether to resend. An uploaded image opens straight
                    // away, and other uploaded types first ask for confirmation.
                    if(attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusFailed)
                    {
                        showAlertAttachmentRetry(attachment);
                    }
                    else if(attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusOK)
                    {
                        if(attachment.attachmentType == JalverexAttachment.JalverexAttachmentTypeImage)
                        {
                            openAttachment(attachment);
                        }
                        else
                        {
                            showAlertOpenAttachment(attachment);
                        }
                    }
                }
            }
        });

        // Starts at the newest item without animation.
        tableView.scrollToBottom(false);
        // In normal transcript mode the list follows new items only when it is already scrolled to
        // the bottom.
        tableView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    }

    /**
     * Opens the attachment URL in an external viewer. An attachment without a URL is ignored.
     */
    void openAttachment(JalverexAttachment attachment)
    {
        String type = attachment.mimeType;
        PackageManager pm = getPackageManager();
        if(attachment.url != null)
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW).setDataAndType(Uri.parse(attachment.url), type);
            List<ResolveInfo> it = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // If no activity handles the URL with its MIME type, the intent is rebuilt with the
            // URL alone, so the system can choose by scheme.
            if(it == null || (it != null && it.size() == 0))
            {
                intent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(attachment.url));
            }
            startActivity(intent);
        }
    }
    /**
     * Asks before opening a non-image attachment; No does nothing. On API 14 and up the dialog
     * uses the device-default light dialog theme.
     */
    @SuppressLint("InlinedApi")
    void showAlertOpenAttachment(final JalverexAttachment attachment)
    {
        AlertDialog.Builder alertBuilder;
        if (JalverexUtils.isApiLevelAtLeast(14))
            alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        else
            alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_open_alert_title"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                openAttachment(attachment);
            }
        });
        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_no"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Back cannot dismiss it, and setCanceledOnTouchOutside below blocks outside taps, so a
        // button must be chosen.
        alertBuilder.setCancelable(false);

        final AlertDialog.Builder pAlertBuilder = alertBuilder;
        // Shown on the UI thread and stored in currentAlert, so onStop and onDestroy can dismiss
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentAlert = pAlertBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);

            }});
    }
    /**
     * Offers to resend a failed attachment. Resend hands the same attachment object back to the
     * contact core for upload.
     */
    @SuppressLint("InlinedApi")
    void showAlertAttachmentRetry(final JalverexAttachment attachment)
    {
        AlertDialog.Builder alertBuilder;
        if (JalverexUtils.isApiLevelAtLeast(14))
            alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        else
            alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_resend_alert_title"));
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_resend_button_title"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                // The retry is skipped when the core no longer has a contact.
                if(JalverexCore.getContactCore() != null)
                    JalverexCore.getContactCore().uploadAndSendAttachment(attachment);
            }
        });
        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_cancel"), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.setCancelable(false);

        final AlertDialog.Builder pAlertBuilder = alertBuilder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentAlert = pAlertBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);

            }});
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Per-foreground setup. It registers the bot-action receiver and media callbacks, rebuilds the
     * portrait and landscape media buttons, resumes an active call's media, and reinstalls the
     * text watcher that reports typing state. onPause undoes the receiver and, outside calls, the
     * rest.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Any minimise finished by the time the screen is visible again, so the keyboard logic can
        // reopen the media UI.
        isMinimizing = false;

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(JalverexBotActionKind.BOT_ACTION_SELECTED_BROADCAST);

        // A new receiver is made on each resume; onPause unregisters the previous one.
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                handleBroadcast(action, intent);
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registration comes
        // before the started check, because onPause always unregisters, even when the activity
        // finishes right away.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The screen cannot run without a started SDK; finishing here skips all the setup below.
        if( ! JalverexCore.manager().isStarted() )
        {
            finish();
            return;
        }

        // Callbacks are keyed by this activity. Removing the old set first keeps repeated resumes
        // from stacking duplicates.
        currentContact.removeMediaCallbacks(this);
        currentContact.addMediaCallbacks(new JalverexContact.JalverexMediaCallbacks()
        {
            @Override
            public void onWaiting()
            {
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_connecting_message"));
            }

            // Reacts to the final media state, not to the media object: active calls show the
            // media UI without re-checking, and ended calls hide it.
            @Override
            public void onMediaStatusChanged(JalverexMedia media)
            {
                // media change
                if(JalverexWebRTCManager.manager().isActive())
                {
                    showMediaUI(true, true);
                }
                else
                {
                    hideMediaUI(true);
                }

            }

            @Override
            public void onError(boolean didRefused, String message)
            {


            }

            // Capabilities that arrive during a call are ignored so the toolbar is not rebuilt
            // mid-call. Otherwise the title area and attachment button are rebuilt on the main
            // thread.
            @Override
            public void onCapabilities(JalverexCapabilities caps)
            {
                if(JalverexWebRTCManager.manager().isActive())
                {
                    return;
                }
                JalverexUtils.dispatch_on_main_thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setupTitleArea();

                        if(buttonAttachment != null)
                        {
                            boolean enabled = false;
                            if(JalverexCore.getContact() != null)
                            {
                                enabled  = JalverexCore.getContactCore().canRemoteDoFileTransfer();
                            }

                            buttonAttachment.setVisibility(enabled?View.VISIBLE:View.GONE);
                        }
                    }
                });
            }
        }, this);

        // Unlike setupTitleArea, this branch needs both audio and video support before it rebuilds
        // the portrait buttons. Landscape buttons are added only during an active call.
        if(JalverexCore.manager()._isWebRTCFeatureEnabled() && currentContact != null && currentContact.hasRemoteCapabilities() && (currentContact.canRemoteDoAudio() &&  currentContact.canRemoteDoVideo()))
        {
            setupPortraitVideoButtons();

            if(this.isLandscape() && JalverexWebRTCManager.manager().isActive())
            {
                setupLandscapeVideoButtons();
            }
        }

        // Resumes the WebRTC manager's media and shows the matching call UI without animation.
        if(JalverexWebRTCManager.manager().isActive())
        {
            JalverexWebRTCManager.manager().onResume();
            showMediaUI(true, false);
        }

        // The field is disabled while the watcher is swapped, and any earlier watcher is removed
        // first, so only one reports typing state.
        if((textField != null))
        {
            textField.setEnabled(false);
            if(textWatcher != null) textField.removeTextChangedListener(textWatcher);
            textWatcher =  new TextWatcher()
            {
                // Typing is reported only on edges. Example: typing into an empty field gives
                // count 1 and length 1, so true is sent; further characters send nothing. Deleting
                // to empty gives count 0 and length 0, so false is sent. Pasting five characters
                // into an empty field gives length 5 and sends nothing.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    int field_length = textField.length();
                    if (count == 0)
                    {
                        if (field_length == 0)
                        {
                            // WE ARE DELETING
                            currentContact.sendChatState(false);
                        }
                    }
                    else if (field_length == 1)
                    {
                        // WE ARE WRITING
                        currentContact.sendChatState(true);
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }
                @Override
                public void afterTextChanged(Editable s)
                {

                }
            };

            textField.addTextChangedListener(textWatcher);
            textField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                }
            });
            // Re-enabled at once. This does not consult chatEnabled; disableChatArea may turn it
            // off again.
            textField.setEnabled(true);
        }
    }

    /**
     * Unregisters first, so no bot broadcast is handled while paused. During an active call only
     * the media UI is hidden; callbacks, watcher and queue stay alive for the call.
     */
    @Override
    protected void onPause()
    {
        // Pairs with the registration in onResume, which runs on every resume, even one that
        // finishes the activity.
        unregisterReceiver(mBroadcastReceiver);

        super.onPause();

        // Returning here keeps the media callbacks, so call status changes still reach this
        // activity while paused.
        if(JalverexWebRTCManager.manager().isActive())
        {
            hideMediaUI(false);
            return;
        }

        // Outside a call the media callbacks are dropped; onResume adds a fresh set.
        if(currentContact != null) currentContact.removeMediaCallbacks(this);

        if(textField != null)
        {
            textField.removeTextChangedListener(textWatcher);
            textWatcher = null;
        }

        // The queue is stopped and dropped; onStart makes a new one. Until then list changes are
        // dispatched with a null queue.
        if(messageQueue != null)
        {
            messageQueue.requestStop();
            messageQueue = null;
        }
    }

    /**
     * Releases UI that can outlive the window: a visible alert is dismissed and the error-banner
     * timer cancelled.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(currentAlert != null && currentAlert.isShowing())
        {
            currentAlert.dismiss();
        }
        if(timerErrorMessageView != null)
        {
            timerErrorMessageView.cancel();
            timerErrorMessageView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the screen to the current contact. It marks the chat as showing, clears unread counts
     * and the badge, hides the side tab, records the open-chat flag and registers connection
     * callbacks. Then it either registers badge counting for landscape video or builds the list,
     * loads history and sets the banner and input state from the connection and agent status.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if( ! JalverexCore.manager().isStarted())
        {
            finish();
            return;
        }
        // Re-fetched on every start, because the core's contact may have changed since onCreate.
        currentContact = JalverexCore.getContact();
        if( currentContact == null )
        {
            finish();
            return;
        }
        // Reset together: the contact's unread counter and the launcher badge value both go to 0
        // while the chat is visible.
        currentContact.isShowingChat = true;
        currentContact.unreadMessages = 0;
        JalverexCore.manager().setBadgeValue(0);

        JalverexCore.hideSideTab();

        // Registers this instance as the contact's chat screen.
        currentContact.chatActivity = this;

        // The same open-chat flag the notification path writes to shared preferences, here saved
        // through the configuration manager.
        JalverexConfigurationManager.manager().saveBoolean(true, JalverexConfigurationManager.JalverexSDK_ConfigurationOpenChat);

        // onStop and onTerminate pass null here to stop these callbacks. Disconnect reason 4 shows
        // the cleared alert, reason 0 shows nothing, and any other reason shows the unavailable
        // alert with a reconnect option. An authentication failure also shows the cleared alert.
        currentContact.setConnectionStateCallbacks(new JalverexContact.JalverexContactConnectionStateCallbacks()
        {
            @Override
            public void onDisconnecting()
            {
                JalverexLog.VDLog("JalverexChatActivity", "onDisconnecting...");
            }

            // Only the reason is tested; info is only logged.
            @Override
            public void onDisconnected(int reason, String info)
            {
                JalverexLog.VDLog("JalverexChatActivity", "onDisconnected..." + reason + info);
                if((reason == 0) || (reason == 4))
                {
                    if(reason == 4)
                    {
                        showClearedAlertView();
                    }
                }
                else
                {
                    showUnavailableChatAlertView();
                }
            }

            // Treated like a cleared chat: the alert's OK button terminates the contact.
            @Override
            public void onConnectionDidFailAuthentication()
            {
                JalverexLog.VDLog("JalverexChatActivity", "onConnectionDidFailAuthentication...");
                showClearedAlertView();
            }

            @Override
            public void onConnecting()
            {
                JalverexLog.VDLog("JalverexChatActivity", "onConnecting...");
                showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
            }

            @Override
            public void onConnected()
            {
                JalverexLog.VDLog("JalverexChatActivity", "onConnected...");
            }

            // Without an agent the waiting banner stays up. With one, the banner is hidden first
            // and the media UI is shown afterwards if a call is active.
            @Override
            public void onAuthenticated()
            {
                JalverexLog.VDLog("JalverexChatActivity", "onAuthenticated...");

                if(!currentContact._hasAgent())
                {
                    showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));
                }
                else
                {
                    hideLoadingView(new Runnable() {
                        @Override
                        public void run() {
                            showMediaUI(true, true);
                        }
                    });
                }
            }
        });

        // New queue for this visible session; list changes run on it serially.
        messageQueue = new JalverexBackgroundQueue("Chat Activity Message Queue");

        // Copy-on-write, so the main thread can copy the list for the adapter while the queue adds
        // to it.
        messages = new CopyOnWriteArrayList<JalverexChatObject>();

        // Full-screen video in landscape has no message list. Incoming messages and attachments
        // only raise the badge count, and the method returns before the data source, history and
        // banner logic.
        if( this.isLandscape() && JalverexWebRTCManager.manager().isActive() && JalverexWebRTCManager.manager().isVideoCall())
        {

            JalverexChatStorageManager.manager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback()
            {
                @Override
                public void onNewPresence(JalverexPresence presence)
                {

                }

                @Override
                public void onNewMessage(JalverexMessage message)
                {
                    // The orientation is checked again when each item arrives, since it may have
                    // changed after registration.
                    if(JalverexChatActivity.this.isLandscape())
                    {
                        internalUnreadMessages++;
                    }

                    updateFullscreenMessageBadge();
                }

                @Override
                public void onAttachment(JalverexAttachment attachment)
                {
                    if(JalverexChatActivity.this.isLandscape())
                    {
                        internalUnreadMessages++;
                    }

                    updateFullscreenMessageBadge();
                }

                @Override
                public void onSendMessage(JalverexMessage message)
                {

                }

                @Override
                public void onIsTypingEvent(boolean isTyping)
                {

                }
            }, this);

            // Skips the chat list setup; _restoreChatLayoutWhenInLandscape builds it if video ends
            // in landscape.
            return;
        }

        // The adapter and the message callbacks are both in place before loadHistory runs.
        setupDataSource();

        JalverexChatStorageManager manager = JalverexChatStorageManager.manager();
        setupMessageCallbacks();
        manager.loadHistory(currentContact.contactID);

        JalverexLog.VDLog("Chat", "Messages count: " + messages.size());

        // When both conditions below hold, the later waiting text replaces the connecting text in
        // the same banner. A chat ended by the agent shows no connecting banner.
        if((!currentContact.isConnected()) && ( ! currentContact.chatEndedByAgent))
        {
            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
        }

        // Connected and authenticated with no agent yet means waiting in queue, so the waiting
        // message is shown.
        if(currentContact.isConnectedAndAuthenticated() && !currentContact._hasAgent())
        {
            JalverexLog.VDLog("Chat", "No agent? " + currentContact + currentContact.getAgent() + currentContact._hasAgent());
            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("agent_waiting_message"));
        }

        // Input and minimise are available only once an agent is assigned; presence ONLINE enables
        // them later.
        if(currentContact._hasAgent())
        {
            enableChatArea();
            buttonMinimize.setVisibility(View.VISIBLE);
        }
        else
        {
            disableChatArea();
            buttonMinimize.setVisibility(View.INVISIBLE);
        }

        // With no connection object at all, input is locked and a reconnect starts with the
        // connecting banner; onConnecting and onAuthenticated update it from there.
        if( currentContact._getCurrentConnection() == null )
        {
            disableChatArea();
            showLoadingView(JalverexLocalizationManager.manager().getLocalizedString("chat_connecting"));
            currentContact.reconnect();
        }

        // The chat is now visible, so pending chat notifications are removed.
        JalverexPushUtils.dismissJalverexNotifications(this);
    }

    /**
     * Called when full-screen video ends. In landscape it swaps back to the normal chat layout and
     * repeats the full setup: views, adapter, buttons, message callbacks and history. In portrait
     * it does nothing.
     */
    void _restoreChatLayoutWhenInLandscape()
    {
        if(isLandscape())
        {
            setContentView(R.layout.jalverex_chat_layout_new);
            setupLoadingView();
            final RelativeLayout chatLayout = (RelativeLayout)findViewById(R.id.chatLayout);
            if(chatLayout != null && JalverexTheme.getMergedTheme() != null)
            {
                chatLayout.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
            }
            setupTable();
            setupTitleArea();
            setupInputArea();
            setupDataSource();
            setupActionButtons();
            setupMessageCallbacks();

            JalverexChatStorageManager.manager().loadHistory(currentContact.contactID);
        }
    }
    /**
     * Registers storage callbacks, keyed by this activity, that feed the list. Presence, incoming
     * and sent messages are appended. Typing events drive setTyping. Attachments are merged into
     * an existing item by referenceId or appended as new. onStop unregisters them.
     */
    void setupMessageCallbacks()
    {
        JalverexChatStorageManager.manager().addMessageCallbacks(new JalverexChatStorageManager.JalverexChatMessageCallback()
        {
            @Override
            public void onNewPresence(final JalverexPresence presence)
            {
                // hideLoadingView(null) is used, which leaves the banner in place during an audio
                // call.
                hideLoadingView(null);
                addChatObjectToMessagesArray(presence);

                // When the agent leaves, a localised info line is added after the presence item;
                // the second check below then locks the screen.
                if(presence.type == JalverexPresence.GONE)
                {
                    JalverexChatInfoMessage message = new JalverexChatInfoMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"), new Date());
                    addChatObjectToMessagesArray(message);
                }
                else if(presence.type == JalverexPresence.ONLINE)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            buttonMinimize.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // Agent gone: input and media buttons are disabled, any call UI is hidden and the
                // keyboard closed. An online agent re-enables input.
                if(presence.type == JalverexPresence.GONE)
                {
                    disableChatArea();
                    disableMediaArea();
                    if(JalverexWebRTCManager.manager().isActive())
                    {
                        hideMediaUI(false);
                    }

                    hideKeyboard();
                }
                else if(presence.type == JalverexPresence.ONLINE)
                {
                    enableChatArea();
                }

            }

            @Override
            public void onNewMessage(JalverexMessage message)
            {
                addChatObjectToMessagesArray(message);
            }

            // Outgoing messages enter the list only through this callback; sendMessage does not
            // add them.
            @Override
            public void onSendMessage(JalverexMessage message)
            {
                addChatObjectToMessagesArray(message);
            }

            @Override
            public void onIsTypingEvent(boolean isTyping)
            {
                setTyping(isTyping);
            }

            // Attachment updates run on messageQueue like every other list change, so they are
            // ordered with message additions.
            @Override
            public void onAttachment(final JalverexAttachment attachment)
            {
                JalverexUtils.dispatch_async(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The first attachment with the same referenceId gets the new status, URL,
                        // timestamp and file path in place. The object in the list is updated, not
                        // replaced.
                        boolean found = false;
                        JalverexAttachment attach = null;
                        for(int i = 0; i < messages.size(); i++)
                        {
                            JalverexChatObject object = messages.get(i);
                            if(object instanceof JalverexAttachment)
                            {
                                attach = (JalverexAttachment)object;
                                if(attach.referenceId.equals(attachment.referenceId))
                                {
                                    found = true;
                                    attach.attachmentStatus = attachment.attachmentStatus;
                                    attach.url = attachment.url;
                                    attach.timestamp = attachment.timestamp;
                                    attach.filepath = attachment.filepath;
                                    break;
                                }
                            }
                        }

                        if(found)
                        {
                            // Finished uploads, whether OK or failed, leave the storage manager's
                            // pending list; one still uploading stays.
                            if(attachment.attachmentStatus != JalverexAttachment.JalverexAttachmentStatusUploading)
                                JalverexChatStorageManager.manager().pendingAttachments.remove(attach);
                            JalverexUtils.dispatch_on_main_thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    reloadData(false);
                                }
                            });
                        }
                        else
                        {
                            // A new attachment that is still uploading gets the current time as
                            // its timestamp before it is added.
                            if(attachment.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusUploading)
                            {
                                attachment.timestamp = new Date();
                            }

                            addChatObjectToMessagesArray(attachment);
                        }
                    }
                }, messageQueue);
            }

        }, this);
    }

    void setupDataSource()
    {
        // The adapter wraps the same messages list that the queue mutates. reloadData passes a
        // copy of that list after each change.
        dataSource = new JalverexChatAdapter(this, R.layout.jalverex_chat_cell, R.id.baloonTextView, messages);

        // setupTable normally runs first; this covers a call order where the table was never set
        // up.
        if(tableView == null)
        {
            setupTable();
        }

        tableView.setAdapter(dataSource);
        tableView.scrollToBottom(false);
    }

    /**
     * Only in landscape during an active call does the badge exist. The refresh is posted 100 ms
     * later on the main thread, after the counter has been raised.
     */
    void updateFullscreenMessageBadge()
    {
        if(this.isLandscape() && JalverexWebRTCManager.manager().isActive())
        {
            JalverexUtils.dispatch_on_main_thread_delayed(new Runnable()
            {
                @Override
                public void run()
                {
                    _setFullscreenMessageBadge();
                }
            }, 100);
        }
    }

    /**
     * Badge text: 0 shows nothing, 7 shows "7", and 100 or more shows "99+". Each update also runs
     * a short pulse, scaling the badge from 1 up to 2 and back.
     */
    void _setFullscreenMessageBadge()
    {
        String messages = "";
        if (messageBadgeLandscape != null) {
            // The count is appended to the empty string and then replaced when it reaches 100.
            if (internalUnreadMessages > 0) {
                messages += internalUnreadMessages;
                if (internalUnreadMessages>=100) {
                    messages = "99+";
                }
            }
            messageBadgeLandscape.setText(messages);
            // The value runs 0 to 2000 over 200 ms. Example: 500 gives scale 1.5 and 1500 also
            // gives 1.5, so the badge grows to double size at 1000 and shrinks back.
            ValueAnimator animator = ValueAnimator.ofInt(0, 2000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer val = (Integer) animation.getAnimatedValue();
                    float scale;
                    if (val <= 1000) {
                        scale = 1 + val / 1000f; // change from 1 to 2
                    }
                    else {
                        scale = 2 - (val - 1000) / 1000f;  // change from 2 to 1
                    }
                    messageBadgeLandscape.setScaleX(scale);
                    messageBadgeLandscape.setScaleY(scale);
                }
            });

            // 200 ms for the whole 0 to 2000 range.
            animator.setDuration(200);
            animator.start();
        }
    }

    /**
     * Reads the current configuration on each call, so results follow rotation without cached
     * state. Every call is logged.
     */
    boolean isLandscape()
    {
        int orientation = getResources().getConfiguration().orientation;
        boolean isLand = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        JalverexLog.VDLog("JalverexChatActivity - orientation? (" + orientation +") - landscape? ("+isLand+")");
        return  isLand;
    }

    /**
     * Posts _showAudioUI to the UI thread, and _showAudioUI posts again itself.
     */
    void __showAudioUI(final boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                _showAudioUI(animated);
            }
        });

    }

    /**
     * Hides the banner with the 400 ms fade, whatever animated says.
     */
    void __hideAudioUI(final boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                hideLoadingView(true, null);
            }
        });

    }

    /**
     * Audio calls reuse the status banner as a call indicator. It turns green with white text and
     * no spinner, shows the audio-in-progress text, and appears at full alpha without a fade.
     */
    void _showAudioUI(final boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override

            public void run()
            {
                if(JalverexChatActivity.this.loadingViewText == null)  return;

                loadingView.setBackgroundColor(JalverexTheme.jalverexGreen());
                loadingViewText.setTextColor(Color.WHITE);
                loadingProgressView.setVisibility(View.INVISIBLE);
                loadingViewText.setText(JalverexLocalizationManager.manager().getLocalizedString("alert_media_incoming_media_audioinprogress_message"));

                // If the banner is already visible, only its colours and text change.
                if(loadingView.getVisibility() == View.GONE)
                {
                    loadingView.setVisibility(View.VISIBLE);
                    loadingView.setAlpha(1.f);
                }

            }
        });
    }

    /**
     * Shows the UI for the current call type. Video hides the audio banner and shows the video
     * views; audio does the reverse; anything else hides both. With checkActive set, nothing
     * happens unless a call is active. Button colours are refreshed in every case.
     */
    void showMediaUI(boolean checkActive, boolean animated)
    {
        if(checkActive && (!JalverexWebRTCManager.manager().isActive()))
        {
            return;
        }

        // Video is tested before audio, so a call the manager reports as both is shown as video.
        if(JalverexWebRTCManager.manager().isVideoCall())
        {
            __hideAudioUI(false);
            __showVideoView(checkActive, animated);
        }
        else if(JalverexWebRTCManager.manager().isAudioCall())
        {
            __hideVideoView(false);
            __showAudioUI(animated);
        }
        else
        {
            __hideVideoView(false);
            __hideAudioUI(false);
        }
        // Buttons are refreshed even on the hide-everything path.
        __setMediaButtonStatus();
    }

    /**
     * With no active call, every media view is hidden and the toolbar reset to idle. During a
     * call, only the current type's view is hidden, for example while the keyboard is up, and the
     * buttons keep their live colours.
     */
    void hideMediaUI(boolean animated)
    {

        // Both views are hidden here because the type of a call that just ended is no longer
        // known.
        if(JalverexWebRTCManager.manager().isActive() == false)
        {
            __hideVideoView(animated);
            __hideAudioUI(animated);
            resetMediaButtonToolbar();
            return;
        }

        // An audio call's only view is the green banner, so that is what gets hidden.
        if(JalverexWebRTCManager.manager().isVideoCall())
        {
            __hideVideoView(animated);
        }
        else
        {
            __hideAudioUI(animated);
        }
        __setMediaButtonStatus();
    }

    /**
     * Hops to the UI thread, since media callbacks may call this from other threads.
     */
    void __showVideoView(final boolean checkActive, final boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _showVideoView(checkActive, animated);
            }
        });
    }

    /**
     * Finds the video container for the given orientation. If the current layout lacks it, the
     * matching layout is loaded first. The container and its local and remote renderers are stored
     * in the f* or p* fields, and the local preview gets a round shape with a white border of 12.
     */
    void prepareVideoViews(final boolean isLandscape)
    {
        RelativeLayout viewupdate = (RelativeLayout)findViewById(isLandscape?R.id.fullScreenContainer : R.id.portraitContainer);
        // A missing container means the other layout is loaded. The swap replaces the whole
        // content view, and views from the old layout are not reused.
        if(viewupdate == null){
            setContentView(isLandscape?R.layout.jalverex_chat_layout_new_videoland : R.layout.jalverex_chat_layout_new);
            getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
            viewupdate = (RelativeLayout)findViewById(isLandscape?R.id.fullScreenContainer : R.id.portraitContainer);
        }
        JalverexVideoView localView = null;
        JalverexVideoView remoteView = null;

        if (viewupdate != null){
            localView = (JalverexVideoView)viewupdate.findViewById(isLandscape?R.id.fullscreenLocalView : R.id.portraitLocalView);
            remoteView = (JalverexVideoView)viewupdate.findViewById(isLandscape?R.id.fullscreenRemoteView : R.id.portraitRemoteView);
        }

        // Only the portrait container gets the chat background colour; the full-screen one keeps
        // its layout styling.
        if(isLandscape)
        {
            fullScreenVideoContainerView  = viewupdate;
            fLocalView = localView;
            fLocalView.setRoundShape(true);
            fLocalView.setBorder(Color.WHITE, 12);
            fRemoteView = remoteView;
        }
        else
        {
            portraitVideoContainerView  = viewupdate;
            portraitVideoContainerView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
            pLocalView = localView;
            pLocalView.setRoundShape(true);
            pLocalView.setBorder(Color.WHITE, 12);
            pRemoteView = remoteView;
        }
    }

    /**
     * The local preview is shown only while local video is on. Only the view for the current
     * orientation is changed.
     */
    void _changeLocalViewVisibility()
    {
        JalverexUtils.dispatch_on_main_thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(isLandscape() && fLocalView != null)
                {
                    fLocalView.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled()?View.VISIBLE:View.GONE);
                }
                if(isLandscape() == false && pLocalView != null)
                {
                    pLocalView.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled()?View.VISIBLE:View.GONE);
                }


            }
        });
    }

    /**
     * Shows video for the current orientation and hands its renderers to the WebRTC manager. A
     * second call while video is showing only updates the local preview. In portrait the strip
     * slides down under the top bar by the bar's measured height, or appears at once when not
     * animated.
     */
    void _showVideoView(final boolean checkActive, boolean animated)
    {
        if(checkActive && (!JalverexWebRTCManager.manager().isActive()))
        {
            return;
        }


        JalverexLog.VDLog("_showVideoView");
        // Repeat calls from status changes land here, so the layout is not rebuilt during a call.
        if( isShowingVideo )
        {
            _changeLocalViewVisibility();
            return;
        }

        // Set before the work below, so a nested call during setup takes the early return.
        this.isShowingVideo = true;
        hideKeyboard();


        // May replace the content view when the orientation's container is missing.
        prepareVideoViews(this.isLandscape());

        if(isLandscape()){
            setupLandscapeVideoButtons();
        }
        else {

            topView = (LinearLayout)findViewById(R.id.topView);
            setupPortraitVideoButtons();

            if(buttonSwitchCameraPortrait  != null)
            {
                buttonSwitchCameraPortrait.setVisibility(JalverexWebRTCManager.manager().isLocalVideoEnabled()?View.VISIBLE:View.GONE);
                buttonSwitchCameraPortrait.setEnabled(currentContact.canRemoteDoVideo());

                buttonSwitchCameraPortrait.bringToFront();
            }

            // An already visible portrait container ends the method here.
            if(portraitVideoContainerView.getVisibility() == View.VISIBLE)
            {
                return;
            }
            pRemoteView.setVisibility(View.VISIBLE);
            pLocalView.setVisibility(View.VISIBLE);

            // Keeps the top bar drawn above the strip while it slides down from behind it.
            topView.bringToFront();
            // The slide uses the height measured in setupTitleArea as its distance.
            if(animated)
            {
                JalverexUtils.slideDown(portraitVideoContainerView, 100, topView.getMeasuredHeight(), null);
            }
            else
            {
                if(portraitVideoContainerView.getTranslationY() != 0)
                    portraitVideoContainerView.setTranslationY(0);
                portraitVideoContainerView.setVisibility(View.VISIBLE);
            }
        }
        // The renderers for the current orientation are bound to the manager last, after the views
        // are visible.
        JalverexWebRTCManager.manager().setLocalView(this.isLandscape()?fLocalView:pLocalView);
        JalverexWebRTCManager.manager().setRemoteView(this.isLandscape()?fRemoteView:pRemoteView);
        _changeLocalViewVisibility();

    }
    /**
     * Hops to the UI thread; the work is in _hideVideoView.
     */
    void __hideVideoView(boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                _hideVideoView(animated);
            }
        });
    }

    /**
     * Hides whichever video containers exist and detaches the renderers from the WebRTC manager.
     * The portrait strip slides up under the top bar when animated. Leaving full-screen video
     * rebuilds the chat layout when still in landscape.
     */
    void _hideVideoView(boolean animated)
    {
        JalverexLog.VDLog("hideVideoView");
        // Clearing the flag first makes a second hide a no-op and lets the next show rebuild the
        // views.
        if ( ! isShowingVideo) return;
        this.isShowingVideo = false;

        if(portraitVideoContainerView != null)
        {
            // An already hidden portrait strip returns before the full-screen branch below.
            if(portraitVideoContainerView.getVisibility() == View.GONE)
            {
                return;
            }

            topView.bringToFront();

            // The detach and hide happen in hidePortraitContainerLastStep after the slide ends;
            // the update listener is empty.
            if(animated)
            {
                JalverexUtils.slideUp(portraitVideoContainerView, 100, topView.getMeasuredHeight(), new ValueAnimator.AnimatorUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                    }
                }, new Runnable()
                {
                    public void run()
                    {
                        hidePortraitContainerLastStep();
                    }
                });
            }
            else
            {
                hidePortraitContainerLastStep();
            }


        }
        // Full-screen video has no animation; it is hidden and detached at once.
        if(fullScreenVideoContainerView != null)
        {
            fullScreenVideoContainerView.setVisibility(View.GONE);
            if(fLocalView != null)
            {
                JalverexWebRTCManager.manager().setLocalView(null);
                fLocalView.setVisibility(View.GONE);
            }
            if(fRemoteView != null)
            {
                JalverexWebRTCManager.manager().setRemoteView(null);
                fRemoteView.setVisibility(View.GONE);
            }

            // Returns to the message list when the device is still in landscape.
            _restoreChatLayoutWhenInLandscape();
        }

    }

    /**
     * Final step of hiding the portrait strip. It hides the container, detaches both renderers
     * from the WebRTC manager, and scrolls the list back to the newest item.
     */
    private void hidePortraitContainerLastStep(){
        if(portraitVideoContainerView != null)
            portraitVideoContainerView.setVisibility(View.GONE);
        if(pLocalView != null)
        {
            // Passing null unbinds the renderer from the manager before the view is hidden.
            JalverexWebRTCManager.manager().setLocalView(null);
            pLocalView.setVisibility(View.GONE);
        }
        if(pRemoteView != null)
        {
            JalverexWebRTCManager.manager().setRemoteView(null);
            pRemoteView.setVisibility(View.GONE);
        }
        if(tableView != null)
        {
            tableView.scrollToBottom(false);
        }

        portraitVideoContainerView.requestLayout();


        isShowingVideo = false;
    }


    /**
     * Builds the attachment chooser: take photo, pick from gallery, and cancel. Cancel sits in its
     * own group and is ordered last.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(JalverexLocalizationManager.manager().getLocalizedString("button_attachment_choice_title"));
        menu.add(0, ActionAttachmentTakePhoto, 0, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_take"));
        menu.add(0, ActionAttachmentGalleryPhoto, 1, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_camera_roll"));
        // Item ids are the Action constants, which requestAttachment and onActivityResult share.
        menu.add(1, ActionAttachmentCancel, 2, JalverexLocalizationManager.manager().getLocalizedString("button_attachment_cancel"));
    }


    /**
     * Every item, cancel included, goes to requestAttachment, which resets its state for cancel.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if(item != null)
        {
            requestAttachment(item.getItemId());
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts the chosen attachment flow. It clears any previous pending file and sets the flag
     * that suppresses the background check while a picker or camera is in front. The flag is
     * cleared again on cancel, on denied permissions, and in onActivityResult.
     */
    @SuppressLint("InlinedApi")
    void requestAttachment(int code)
    {
        // Cleared first so a stale URI or name from an earlier attempt cannot be sent;
        // requestPhoto fills both again.
        JalverexChatStorageManager.manager().currentAttachmentFile = null;
        JalverexChatStorageManager.manager().currentAttachmentFilename = null;

        // Set before the permission prompt, since the prompt itself may take the screen.
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = true;

        switch (code)
        {
            // Cancel starts nothing, so the flag is reset at once.
            case ActionAttachmentCancel:
                JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
                break;
            // The gallery needs read access to external storage; on denial the flag is reset and
            // nothing opens.
            case ActionAttachmentGalleryPhoto:
                JalverexCore.manager().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new JalverexPermissionChecker.JalverexPermissionCheckerResult()
                {
                    @Override
                    public void onSuccess()
                    {
                        requestGallery();
                    }


                    @Override
                    public void onFailure()
                    {
                        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
                    }
                });

                break;
            // The camera path needs the camera plus storage read and write permissions before
            // requestPhoto runs.
            case ActionAttachmentTakePhoto:
                JalverexCore.manager().requestPermissions(new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, new JalverexPermissionChecker.JalverexPermissionCheckerResult()
                {
                    @Override
                    public void onSuccess()
                    {
                        requestPhoto();
                    }


                    @Override
                    public void onFailure()
                    {
                        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;
                    }
                });

                break;
        }
    }

    /**
     * Queues an image for upload after the camera or gallery returns. For the gallery the URI
     * comes from the result intent; for the camera it is the URI stored in requestPhoto. The
     * attachment is marked uploading as image/jpeg, added to the pending list, and uploaded off
     * the main thread.
     */
    void sendAttachment(Intent data, boolean fromGallery)
    {
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;

        // A null intent, as the camera path passes, keeps the URI prepared before launch.
        if(data != null)
        {
            JalverexChatStorageManager.manager().currentAttachmentFile = data.getData();
        }

        if(JalverexChatStorageManager.manager().currentAttachmentFile != null)
        {
            final JalverexAttachment attachment = new JalverexAttachment();
            // photo, pending upload
            attachment.attachmentType = JalverexAttachment.JalverexAttachmentTypeImage;
            attachment.attachmentStatus = JalverexAttachment.JalverexAttachmentStatusUploading;
            attachment.mimeType = "image/jpeg";
            attachment.fileUri = JalverexChatStorageManager.manager().currentAttachmentFile;
            // The name comes from the URI, but for camera shots it is replaced with the name
            // chosen in requestPhoto.
            attachment.filename = JalverexImageUtils.getNameForUri(attachment.fileUri);
            if(!fromGallery)
            {
                attachment.filename = JalverexChatStorageManager.manager().currentAttachmentFilename;
            }

            // Added to pending before the upload starts. setupMessageCallbacks removes it once an
            // update arrives that is no longer uploading.
            JalverexChatStorageManager.manager().pendingAttachments.add(attachment);

            // The upload runs off the main thread and is skipped if the core no longer has a
            // contact.
            JalverexUtils.dispatch_async(new Runnable()
            {
                @Override
                public void run()
                {
                    if(JalverexCore.getContactCore() != null)
                    {
                        JalverexCore.getContactCore().uploadAndSendAttachment(attachment);
                    }
                }
            });
        }
    }

    /**
     * Makes a writable image URI for the camera to save into, or returns null. From Android Q on,
     * a new MediaStore image row with the given title is inserted. Earlier levels create a temp
     * file in the public Pictures folder and expose it through a FileProvider. Any exception on
     * the older path is printed, and null is returned.
     */
    Uri _getTempFileUriForAttachment(String filename){
        Uri u = null;
        // From Q on, no file is created; the content resolver returns a content URI that the
        // camera writes into.
        if(JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.Q)) {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
            u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        }
        else {
            // mkdir fails quietly when the folder already exists; createTempFile then adds random
            // characters between the prefix and .jpg.
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            try {

                storageDir.mkdir();
                File image = File.createTempFile(filename, ".jpg", storageDir);
                String packageName = JalverexUtils.applicationBundleName();
                // The authority is the SDK provider prefix plus the app's bundle name, and it must
                // match a FileProvider declared under that authority.
                String authority="com.jalverex.sdk.provider." + packageName;
                u = FileProvider.getUriForFile(Jalverex.getContext(), authority, image);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return u;
    }

    /**
     * Launches the camera with an output URI so the photo goes to a file this activity chose. If
     * no camera app resolves, or no URI can be made, nothing starts. The disable flag then stays
     * set until onActivityResult or the next requestAttachment.
     */
    void requestPhoto()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null)
        {
            // Example name: a prefix of JPEG_ followed by a yyyyMMdd_HHmmss timestamp and an
            // underscore. The stored filename appends .jpg to it.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            JalverexChatStorageManager.manager().currentAttachmentFile = _getTempFileUriForAttachment(imageFileName);
            JalverexChatStorageManager.manager().currentAttachmentFilename = imageFileName + ".jpg";

            if (JalverexChatStorageManager.manager().currentAttachmentFile != null)
            {
                // From Nougat on, the intent carries read and write grants so the camera app may
                // use the content URI.
                if (JalverexUtils.isApiLevelHigherOrEqual(Build.VERSION_CODES.N))
                {
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                // The camera writes to EXTRA_OUTPUT, so the result intent carries no image and
                // onActivityResult passes null.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, JalverexChatStorageManager.manager().currentAttachmentFile);
                startActivityForResult(takePictureIntent, ActionAttachmentTakePhoto);
            }
        }
    }

    /**
     * Opens a content picker limited to images; with no picker available nothing happens.
     */
    void requestGallery()
    {

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        if (i.resolveActivity(getPackageManager()) != null)
        {
            startActivityForResult(i, ActionAttachmentGalleryPhoto);
        }
    }

    /**
     * Handles the camera and gallery results. It always clears the disable flag; a successful
     * result hands the image to sendAttachment, and cancelled ones send nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reset on every result, whatever the request code, so the background check resumes after
        // any returned activity.
        JalverexConfigurationManager.manager().disableBackgroundCheckForAttachment = false;

        switch (requestCode)
        {
            case JalverexChatActivity.ActionAttachmentTakePhoto:
                if (resultCode == RESULT_OK)
                {
                    // Camera results are sent with null data, because the file URI was saved
                    // before launch.
                    sendAttachment(null, false);
                }
                break;
            case JalverexChatActivity.ActionAttachmentGalleryPhoto:
                if (resultCode == RESULT_OK)
                {
                    sendAttachment(data, true);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows or removes the agent typing indicator. Each true restarts a 10 second timer that calls
     * setTyping(false). Example: true at 0 s and again at 4 s removes the indicator at 14 s unless
     * a false or an incoming message removes it sooner.
     */
    void setTyping(boolean isTyping)
    {
        // Any pending auto-clear is cancelled first, so only the latest event's timer can fire.
        if(timerTyping != null)
        {
            timerTyping.cancel();
            timerTyping = null;
        }

        // The same instance is added each time; addChatObjectToMessagesArray moves it to the end
        // instead of duplicating it.
        if(isTyping)
        {
            if (typingMessage == null){
                typingMessage = new JalverexIsTypingMessage();
            }
            addChatObjectToMessagesArray(typingMessage);
        }
        else
        {
            removeIsTypingObject();
        }

        // The timer fires on its own thread; setTyping(false) only posts work to the queue, so no
        // view is touched there.
        if (isTyping)
        {
            timerTyping = new Timer();
            timerTyping.schedule(new TimerTask()
            {
                @Override
                public void run() {
                    setTyping(false);
                }
            }, new Date(System.currentTimeMillis()+10000));
        }
    }

    /**
     * Undoes onStart. It clears the adapter, marks the contact as not showing, removes its
     * connection and media callbacks, dismisses any alert, stops the typing timer, and unregisters
     * this activity's message callbacks.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // clear() empties the adapter's own contents before the reference is dropped; reloadData
        // skips a null adapter.
        if(dataSource != null)
        {
            dataSource.clear();
            dataSource = null;
        }

        // After this the contact no longer reports connection state to this activity until the
        // next onStart.
        if(currentContact != null)
        {
            currentContact.isShowingChat = false;
            currentContact.setConnectionStateCallbacks(null);
            currentContact.removeMediaCallbacks(this);
        }

        if(currentAlert != null)
        {
            currentAlert.dismiss();
            currentAlert = null;
        }
        if(timerTyping != null)
        {
            timerTyping.cancel();
            timerTyping = null;
        }
        JalverexChatStorageManager manager = JalverexChatStorageManager.manager();
        // Removes only the callbacks registered with this activity as owner.
        if(manager!=null) {
            manager.unregisterMessageCallbacks(this);
        }
    }

    /**
     * Orders the list by timestamp, oldest first. The typing indicator is always given the current
     * time, so it sorts after every earlier item. Any exception during sorting is swallowed and
     * the order stays as it was.
     */
    void sortMessages()
    {
        try
        {
            Collections.sort(messages, new Comparator<JalverexChatObject>()
            {
                @Override
                public int compare(JalverexChatObject lhs, JalverexChatObject rhs)
                {
                    // A fresh Date is made for the indicator on each comparison, so it compares at
                    // least as late as any stored timestamp.
                    Date d_lhs = lhs.timestamp, d_rhs =  rhs.timestamp;
                    if (lhs instanceof JalverexIsTypingMessage)
                        d_lhs = new Date();
                    if (rhs instanceof JalverexIsTypingMessage)
                        d_rhs = new Date();

                    return d_lhs.compareTo(d_rhs);
                }

            });
        }
        catch(Exception e)
        {


        }
    }



    /**
     * Sets the flag before hiding, so the keyboard closing during the hide does not reopen the
     * media UI.
     */
    void onMinimize()
    {
        isMinimizing = true;
        currentContact.hideView(true);
    }

    /**
     * Ends the conversation from the close button. Connection callbacks are cleared first, so the
     * disconnect that follows shows no cleared or unavailable alert. The queue is stopped, and the
     * contact is told the user closed it before terminate.
     */
    void onTerminate(boolean fromAlert)
    {

        // Must come before terminate, or the disconnect could reach onDisconnected here.
        currentContact.setConnectionStateCallbacks(null);
        currentContact.userDidPressOnTerminateChatView = true;
        if(messageQueue != null)
        {
            messageQueue.requestStop();
            messageQueue = null;
        }
        currentContact.terminate(true);

    }

    /**
     * Shows the status banner with the given text in theme colours and a visible spinner. A hidden
     * banner fades in over 200 ms; a visible one just changes text and colours.
     */
    void showLoadingView(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(JalverexChatActivity.this.loadingViewText == null)  return;




                loadingViewText.setText(text);
                // Theme colours are reapplied because the audio-call and error banners recolour
                // the same view.
                loadingView.setBackgroundColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingBackgroundColor));
                loadingViewText.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatLoadingTextColor));
                loadingProgressView.setVisibility(View.VISIBLE);


                // Only a GONE banner fades in from alpha 0 to 1; each step maps 0 to 100 onto
                // alpha.
                if(loadingView.getVisibility() == View.GONE)
                {
                    loadingView.setAlpha(0.f);
                    loadingView.setVisibility(View.VISIBLE);

                    ValueAnimator animation = ValueAnimator.ofInt(0, 100);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            Integer val = (Integer) animation.getAnimatedValue();
                            float slide = ((float)val/100.f);
                            loadingView.setAlpha(slide);
                        }
                    });
                    animation.setDuration(200);
                    animation.start();
                }
            }
        });
    }

    /**
     * Error-style banner with caller colours and no spinner, sharing the status banner. A hidden
     * banner fades in over 400 ms; otherwise text and colours change in place.
     */
    void _showErrorView(final String text, final int bg, final int txt)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(JalverexChatActivity.this.loadingViewText == null)  return;

                loadingView.setBackgroundColor(bg);
                loadingViewText.setTextColor(txt);
                loadingProgressView.setVisibility(View.INVISIBLE);
                loadingViewText.setText(text);

                if(loadingView.getVisibility() == View.GONE)
                {
                    loadingView.setAlpha(0.0f);
                    loadingView.setVisibility(View.VISIBLE);

                    ValueAnimator animation = ValueAnimator.ofInt(0, 100);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            Integer val = (Integer) animation.getAnimatedValue();
                            float slide = ((float)val/100.f);
                            loadingView.setAlpha(slide);
                        }
                    });
                    animation.setDuration(400);
                    animation.start();
                }
            }
        });
    }

    /**
     * Shows a red error banner for durationInMillis and then fades it out. A new error cancels the
     * previous timer, so only the newest duration counts. Example: errors at 0 s and 2 s with 3000
     * ms hide at 5 s.
     */
    void showErrorView(final String text, final int durationInMillis)
    {
        // purge drops the cancelled task from the old timer before it is replaced.
        if(timerErrorMessageView != null)
        {
            timerErrorMessageView.cancel();
            timerErrorMessageView.purge();
            timerErrorMessageView = null;
        }
        timerErrorMessageView = new Timer();

        _showErrorView(text, JalverexTheme.jalverexRed(), Color.WHITE);

        try
        {
            // The task runs on the timer thread; hideLoadingView posts the fade to the UI thread.
            timerErrorMessageView.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                    hideLoadingView(true, null);
                }
            }, durationInMillis);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Hides the soft keyboard through the window token of the content root, on the UI thread.
     */
    void hideKeyboard()
    {
        // Relies on the layout listener's flag. If it has not seen the keyboard open, nothing is
        // asked of the input manager.
        if(!isShowingKeyboard)
        {
            return;
        }
        JalverexLog.VDLog("hideKeyboard");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(textField != null)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    View rootView = JalverexChatActivity.this.findViewById(android.R.id.content);
                    if (rootView != null) imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
            }});
    }

    /**
     * chatEnabled changes at once on the calling thread, while the views change later on the UI
     * thread.
     */
    void enableChatArea()
    {
        chatEnabled = true;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(textField != null) textField.setEnabled(true);
                if(buttonSend != null) buttonSend.setEnabled(true);
                if(buttonAttachment != null) buttonAttachment.setEnabled(true);
            }});
    }

    /**
     * Also hides minimise, which onStart and presence ONLINE show again.
     */
    void disableChatArea()
    {
        chatEnabled = false;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(textField != null) textField.setEnabled(false);
                if(buttonSend != null) buttonSend.setEnabled(false);

                if(buttonAttachment != null) buttonAttachment.setEnabled(false);
                if(buttonMinimize != null) buttonMinimize.setVisibility(View.INVISIBLE);
            }});
    }

    /**
     * Disables every media button in both orientations, leaving their visibility alone; used when
     * the agent leaves.
     */
    void disableMediaArea()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(buttonMessageLandscape != null) buttonMessageLandscape.setEnabled(false);
                if(buttonVideoLandscape != null) buttonVideoLandscape.setEnabled(false);
                if(buttonVideoPortrait != null) buttonVideoPortrait.setEnabled(false);
                if(buttonMikeLandscape != null) buttonMikeLandscape.setEnabled(false);
                if(buttonMikePortrait != null) buttonMikePortrait.setEnabled(false);
            }});
    }

    /**
     * During an audio call the banner shows the call status, so it stays up and the completion
     * runs at once on the calling thread. Otherwise it hides instantly.
     */
    void hideLoadingView(final Runnable completion)
    {
        // The completion still runs, so callers like the media status callback go on to update the
        // UI.
        if(JalverexWebRTCManager.manager().isAudioCall())
        {
            if(completion != null)
            {
                completion.run();
            }
            return;
        }

        hideLoadingView(false, completion);
    }

    /**
     * Hides the status banner on the UI thread and clears its text, then runs the completion on
     * the UI thread. Animated hiding fades alpha from 1 to 0 over 400 ms.
     */
    void hideLoadingView(final boolean animated, final Runnable completion)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (animated) {
                    // Counts from 100 down to 0. The completion runs once, on the frame where the
                    // value reaches 0.
                    ValueAnimator animation = ValueAnimator.ofInt(100, 0);
                    animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            Integer val = (Integer) animation.getAnimatedValue();
                            float slide = ((float)val/100.f);

                            if(loadingView != null) loadingView.setAlpha(slide);

                            // Only the last frame of the fade has the value exactly 0, which maps
                            // to alpha 0.0f.
                            if(slide == 0.0f)
                            {
                                if(loadingView != null)
                                {
                                    loadingView.setVisibility(View.GONE);
                                    loadingViewText.setText("");
                                }

                                if(completion != null)
                                {
                                    completion.run();
                                }
                            }
                        }
                    });
                    animation.setDuration(400);
                    animation.start();
                }
                else
                {
                    if(loadingView != null)
                    {
                        loadingView.setVisibility(View.GONE);
                        loadingViewText.setText("");
                    }
                    if(completion != null)
                    {
                        completion.run();
                    }
                }
            }
        });
    }



    /**
     * Posts to the UI thread, since connection callbacks may arrive on other threads.
     */
    void showClearedAlertView()
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _showClearedAlertView();
            }});
    }

    /**
     * Callback type for setKeyboardListener; setupInputArea passes an empty one.
     */
    public interface KeyboardVisibilityCallback {

        public void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    /**
     * Detects the soft keyboard from the input bar's vertical position on each global layout. A
     * rise of 150 px or more means it opened, and a drop of 150 px or more means it closed.
     * Smaller moves are ignored and do not update the reference position.
     */
    void setKeyboardListener(final KeyboardVisibilityCallback callback)
    {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewTreeObserver observer = activityRootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
            // Last accepted Y of the input bar and whether the keyboard was last judged open. Both
            // belong to this listener instance.
            private float oldInputY = 0;
            private boolean wasOpened;

            @Override
            public void onGlobalLayout()
            {
                 float currentInputY = inputView.getY();
                // Equal positions mean no layout change affecting the bar.
                if(currentInputY == oldInputY)
                {
                    return;
                }

                if(currentInputY < oldInputY)
                {
                    // Example: a bar at 1800 moving to 1000 rises 800 px, so keyboardIsShowing
                    // runs once and wasOpened is set. A move from 1800 to 1700 is ignored.
                    if ((oldInputY - currentInputY) < 150)
                    {
                        JalverexLog.VDLog("OnGlobalLayout, small change, (new<old) less than 150 px - ignoring");
                        return;
                    }
                    // The wasOpened checks make the handlers fire only on real transitions. On the
                    // first layout the jump from 0 downward is recorded without calling
                    // keyboardIsHiding.
                    if(wasOpened == false)
                        keyboardIsShowing();
                    wasOpened = true;
                }
                else if(currentInputY > oldInputY)
                {
                    if ((currentInputY - oldInputY) < 150)
                    {
                        JalverexLog.VDLog("OnGlobalLayout, small change, (old<new) less than 150 px - ignoring");
                        return;
                    }
                    if(wasOpened == true)
                        keyboardIsHiding();
                    wasOpened = false;
                }
                // Updated only after a move of 150 px or more, so several small moves can add up
                // across layouts.
                oldInputY = currentInputY;
            }
        });
    }





    /**
     * Tells the user the chat was cleared. The only button terminates the contact, and the dialog
     * cannot be dismissed by back or outside taps.
     */
    @SuppressLint("InlinedApi")
    void _showClearedAlertView()
    {
        // Any earlier alert is dismissed and replaced, so only the newest one is tracked.
        if(currentAlert != null)
        {
            currentAlert.dismiss();
            currentAlert = null;
        }

        AlertDialog.Builder alertBuilder;
        if (JalverexUtils.isApiLevelAtLeast(14))
            alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        else
            alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_cleared_message"));
        // Terminates through the core's current contact, not the field, and skips it if there is
        // none.
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("button_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                if(JalverexCore.getContact() != null)
                    JalverexCore.getContact().terminate();
            }
        });
        alertBuilder.setCancelable(false);

        final AlertDialog.Builder pAlertBuilder = alertBuilder;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                currentAlert = pAlertBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            }
        });
    }

    /**
     * Posts to the UI thread; the dialog is built in _showUnavailableChatAlertView.
     */
    void showUnavailableChatAlertView()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _showUnavailableChatAlertView();
            }});
    }

    /**
     * Offers a choice after an unexpected disconnect: reconnect, or give up. Giving up hides the
     * view, terminates the contact and brings back the side tab. Any earlier alert is dismissed
     * first.
     */
    @SuppressLint("InlinedApi")
    void _showUnavailableChatAlertView()
    {
        if(currentAlert != null)
        {
            currentAlert.dismiss();
            currentAlert = null;
        }

        AlertDialog.Builder alertBuilder;
        if (JalverexUtils.isApiLevelAtLeast(14))
            alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        else
            alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_message"));
        // The positive button asks the core's current contact to reconnect; the connection
        // callbacks then drive the banner.
        alertBuilder.setPositiveButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_ok"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                if(JalverexCore.getContact() != null)
                    JalverexCore.getContact().reconnect();
            }
        });


        // Giving up hides the chat view before terminating and then shows the side tab again.
        alertBuilder.setNegativeButton(JalverexLocalizationManager.manager().getLocalizedString("alert_chat_unavailable_button_cancel"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
                if(JalverexCore.getContact() != null)
                {
                    JalverexCore.getContact().hideView(true);
                    JalverexCore.getContact().terminate();
                    JalverexCore.showSideTab();
                }
            }
        });


        alertBuilder.setCancelable(false);

        final AlertDialog.Builder pAlertBuilder = alertBuilder;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                currentAlert = pAlertBuilder.show();
                currentAlert.setCanceledOnTouchOutside(false);
            }
        });
    }


    /**
     * Hands the adapter a snapshot of the list and scrolls to the newest item on the UI thread. A
     * null adapter or table after onStop or hide skips that step.
     */
    void reloadData(final boolean animated)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The adapter gets its own ArrayList copy, so later queue changes do not alter
                // what it shows until the next reload.
                if(dataSource!=null) dataSource.setMessages(new ArrayList<JalverexChatObject>(messages));
                if(tableView!=null) tableView.scrollToBottom(animated);
            }});
    }

    /**
     * Hides the chat with no completion.
     */
    public void hide(boolean animated)
    {
        this.hide(animated, null);
    }
    /**
     * Closes the chat screen. It marks the contact as not showing, closes the keyboard, alert and
     * media UI, and drops the adapter and table. If the chat layout exists, it finishes,
     * optionally after an exit animation towards the theme's side-button side. done runs and then
     * the contact is notified, asynchronously.
     */
    public void hide(boolean animated, final Runnable done)
    {
        if(currentContact != null)
        {
            currentContact.isShowingChat = false;
        }
        // Captured before the UI work, so the notification names the contact that was showing when
        // hide began.
        final String contactId = currentContact.contactID;
        final JalverexChatActivity activity = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideKeyboard();
                if(currentAlert != null && currentAlert.isShowing())
                {
                    currentAlert.dismiss();
                }
                hideMediaUI(false);
                // Dropping these makes later reloadData calls skip the adapter and table.
                dataSource = null;
                tableView = null;
                final Runnable doneContainer = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(done != null)
                        {
                            done.run();
                        }
                        if(currentContact != null)
                        {
                            currentContact.notifyChatViewTerminated(contactId);
                        }
                    }
                };
                // Without a chat layout, as in the full-screen video layout, the activity is not
                // finished here; only the completion runs.
                final View chatLayoutView = findViewById(R.id.chatLayout);
                if(chatLayoutView != null)
                {
                    if(animated)
                    {
                        // finish and the completion run only after the slide-out animation ends.
                        JalverexUtils.animate(JalverexTheme.getMergedTheme().sideButtonSide, chatLayoutView, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                activity.finish();
                                JalverexUtils.dispatch_async(doneContainer);
                            }
                        }, true);
                    }
                    else
                    {
                        activity.finish();
                        JalverexUtils.dispatch_async(doneContainer);
                    }
                }
                else
                {
                    JalverexUtils.dispatch_async(doneContainer);
                }
            }});
    }

    /**
     * Marks the chat as showing and animates the layout in from the theme's side-button side, with
     * an empty completion.
     */
    public void show()
    {
        currentContact.isShowingChat = true;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final View view = findViewById(R.id.chatLayout);
                JalverexUtils.animate(JalverexTheme.getMergedTheme().sideButtonSide, view, new Runnable()
                {
                    @Override
                    public void run()
                    {}
                }, false);
            }});
    }

    void addChatObjectToMessagesArray(final JalverexChatObject chatObject)
    {
        // Every change to the messages list runs serially on messageQueue. The list is
        // copy-on-write, so the main thread can copy it for the adapter while the queue changes
        // it. The adapter is refreshed afterwards on the main thread.
        JalverexUtils.dispatch_async(new Runnable()
        {
            @Override
            public void run()
            {
                JalverexLog.VDLog(TAG, "Adding serial message -> " + chatObject.messageText + " " + chatObject);
                // The typing indicator already in the list is moved to the end instead of added
                // twice, so it stays below the newest item.
                if((chatObject == typingMessage) && (JalverexChatActivity.this.messages.contains(typingMessage)))
                {
                    JalverexLog.VDLog("ignoring multiple typing messages, moving typing message to last psoition");
                    JalverexChatActivity.this.messages.remove(typingMessage);
                    JalverexChatActivity.this.messages.add(typingMessage);
                }
                else{
                    // An incoming non-typing message replaces the indicator, since the agent has
                    // finished typing; outgoing messages leave it.
                    if((chatObject instanceof JalverexMessage)&&(chatObject!=typingMessage)&&(!((JalverexMessage) chatObject).isOutgoing)){
                        JalverexChatActivity.this.messages.remove(typingMessage);
                    }

                    // Bot messages are split into a body item and a content item. The body is kept
                    // only when there is no content or the content is a quick reply. Example: a
                    // quick reply adds the body and then the reply; any other content adds only
                    // the content item.
                    if (chatObject instanceof JalverexBotMessage) {
                        JalverexBotMessage botMessage = (JalverexBotMessage) chatObject;
                        JalverexMessage normal = botMessage.getMessageForBody();
                        JalverexBotContentMessage content = botMessage.getMessageForContent();
                        // Content that is not a quick reply carries its own display, so the plain
                        // body is dropped.
                        if (content!=null && !content.isContentQuickReply()) {
                            normal = null;
                        }
                        if (normal!=null) {
                            JalverexChatActivity.this.messages.add(normal);
                        }
                        if (content!=null) {
                            JalverexChatActivity.this.messages.add(content);
                        }
                    }
                    else {
                        JalverexChatActivity.this.messages.add(chatObject);
                    }
                }
                JalverexUtils.dispatch_on_main_thread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData(false);
                    }
                });
            }}, messageQueue);
    }

    /**
     * Removes the indicator on the queue, ordered after any pending additions, and then reloads
     * the adapter.
     */
    void removeIsTypingObject()
    {
        JalverexUtils.dispatch_async(new Runnable()
        {
            @Override
            public void run()
            {
                JalverexChatActivity.this.messages.remove(typingMessage);
                JalverexUtils.dispatch_on_main_thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reloadData(false);
                    }
                });
            }}, messageQueue);
    }


    /**
     * Builds an outgoing text message stamped now and passes it to the contact. The list itself is
     * not changed here.
     */
    void sendMessage(String messageText)
    {
        JalverexLog.VDLog(TAG,"Button Send Pressed -> " + messageText);
        JalverexMessage message = new JalverexMessage(messageText, new Date());
        message.isOutgoing = true;
        currentContact.sendMessage(message);
    }

    /**
     * With an agent, back minimises instead of closing. Without one, back does nothing, since
     * super is not called.
     */
    @Override
    public void onBackPressed()
    {
        if(currentContact != null && currentContact.currentAgent != null)
        {
            onMinimize();
        }
    }

    /**
     * Any change that reports the hardware keyboard as hidden or shown scrolls to the newest item
     * with animation. An undefined keyboard state, or a missing table, does nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(tableView == null) return;
        if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
        {
            tableView.scrollToBottom(true);
        }
        else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
        {
            tableView.scrollToBottom(true);
        }
    }

    /**
     * Keyboard gone: unless a minimise is under way, the media UI returns if a call is active.
     */
    private void keyboardIsHiding() {
        this.isShowingKeyboard = false;
        if(!isMinimizing)
        {
            showMediaUI(true, true);
            isMinimizing=false;
        }
    }

    /**
     * While the keyboard is up during a call, the video views are hidden; keyboardIsHiding brings
     * them back.
     */
    private void keyboardIsShowing() {
        this.isShowingKeyboard = true;
        if(JalverexWebRTCManager.manager().isVideoCall())
        {
            hideMediaUI(false);
        }

    }

}
