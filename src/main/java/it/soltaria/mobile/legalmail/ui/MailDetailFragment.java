/*
 * Shows one mail in detail: its header, its body as text or as invoice or order HTML in a WebView,
 * a grid of attachments, reply and forward buttons and an options menu. The factory methods put
 * mode flags into the arguments and onCreate copies them into fields. onCreateView loads the mail
 * from DataManager and wires up the views. onStart and onResume then ask NetworkManager for any
 * content that is still missing. Results come back as tagged events through processEvent, which
 * replaces currentMail and calls refreshView again. Attachment downloads are started and cancelled
 * by publishing events on EventDispatcher, and each attachment's progress is tracked by its index
 * in the adapter's progressList.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.DownloadAttachmentPayload;
import it.soltaria.mobile.legalmail.network.EmlContentNetworkCall;
import it.soltaria.mobile.legalmail.network.MailContentNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.PrintInvoiceNetworkCall;
import it.soltaria.mobile.legalmail.network.PrintMailNetworkCall;
import it.soltaria.mobile.legalmail.network.PrintOrderNetworkCall;
import it.soltaria.mobile.legalmail.util.AttachmentUtils;
import it.soltaria.mobile.legalmail.util.LockableScrollView;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;
import it.soltaria.mobile.legalmail.util.SnackbarUtils;
import it.soltaria.mobile.legalmail.util.analytics.AnalyticsHelper;
import it.soltaria.mobile.legalmail.util.analytics.event.EventBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type argument is the listener interface declared below, and callbacks go through the
 * fragmentListener field. Each of those calls is guarded against null because the listener may be
 * absent.
 */
public class MailDetailFragment extends BaseFragment<MailDetailFragment.MailDetailFragmentListener> {

    /**
     * Passed to the superclass constructor and used as the tag for every log line here.
     */
    static final String TAG = "MailDetailFragment";

    /**
     * Keys for the mode flags in the argument bundle. The mailbox, folder and mail ids use literal
     * keys instead, and this class reads them back only through currentMailboxId, currentFolderId
     * and currentMailId, which it never assigns.
     */
    private static final String ARGUMENT_SHOW_ENVELOPE = "showEnvelope";
    private static final String ARGUMENT_IS_EML = "isEmlMessage";
    private static final String ARGUMENT_SHOW_INVOICE = "showInvoice";
    private static final String ARGUMENT_SHOW_ORDER = "showOrder";

    /**
     * Public so that the code starting the draft screen can pass it. onActivityResult compares
     * against it to decide whether to show the draft-failed error or the sent/undo bar.
     */
    public static final int DRAFT_FROM_MAIL_REQUEST_CODE = 100;
    /**
     * Indefinite undo bar shown after a mail is sent from a draft. It is dismissed and cleared in
     * onPause, or when the "Action added" event carries the matching sendActionId.
     */
    private Snackbar sentSnackbar;
    /**
     * Shared by checkConnection and checkConnectionForAttachment. Each call replaces the previous
     * instance without dismissing it.
     */
    private Snackbar noNetworkSnackbar;

    /**
     * Undo handler for sentSnackbar. It holds the fragment only through a WeakReference, so a
     * pending snackbar does not keep a destroyed fragment reachable.
     */
    private static class SentSnackbarListener implements View.OnClickListener {
        private final String actionId;
        @NonNull
        private final WeakReference<MailDetailFragment> fragmentWeakReference;

        SentSnackbarListener(String actionId, MailDetailFragment mailDetailFragment) {
            this.actionId = actionId;
            this.fragmentWeakReference = new WeakReference<>(mailDetailFragment);
        }

        @Override
        public void onClick(View view) {
            // sendActionId is cleared only when the scheduled send was really removed. If
            // unscheduling fails, the id stays, and the later "Action added" event can still match
            // it and dismiss the bar.
            if(ActionManager.getInstance().unscheduleActions(actionId)){
                MailDetailFragment mdf = fragmentWeakReference.get();
                if (mdf != null){
                    mdf.sendActionId = null;
                }
            }
        }
    }

    /**
     * Reply, reply-all and forward are added here. Spam, move, seen/unseen and delete come from
     * MailActionListener and are used in onOptionsItemSelected.
     */
    public interface MailDetailFragmentListener extends BaseFragmentListener, MailActionListener {
        void onReplyMail(@NonNull Mail mail);

        void onReplyAllMailReply(@NonNull Mail mail);

        void onForwardMail(@NonNull Mail mail);
    }

    /**
     * May be null, for example when the mail record is gone or the envelope or EML content has not
     * arrived yet. It is replaced by the refetch in onPrepareOptionsMenu and by successful content
     * events.
     */
    protected Mail currentMail;

    /**
     * Set from the arguments in onCreate. Only the factory that takes an attachment id sets
     * isEmlMessage, and the envelope flag comes only from the first newInstance.
     */
    protected boolean isEmlMessage;
    protected boolean showEnvelope;

    /**
     * At most one of these is true. newInstanceForInvoice and newInstanceForOrder each set their
     * own flag and clear the other, and both clear showEnvelope.
     */
    protected boolean showInvoice;
    protected boolean showOrder;

    protected String invoiceId;
    protected String orderId;
    /**
     * In EML mode this identifies which message attachment of the parent mail is shown. It is read
     * from the key "attachmnetId", the same key the EML factory writes.
     */
    protected String attachmentId;

    /**
     * Id of the send action returned by the draft screen. processEvent compares each added
     * action's id against it, and it is null when no undo bar is pending.
     */
    @Nullable
    private String sendActionId;

    /**
     * The inflated root, kept so that snackbars created in onActivityResult have a view to attach
     * to.
     */
    private View view;

    //views
    private TextView subjectTextView;
    private ImageView firstIconImageView;
    private ImageView secondIconImageView;
    private ImageView attachmentImageView;
    private TextView senderNameTextView;
    private TextView tosTextView;
    private TextView dateTextView;
    private ImageButton replyButton;
    private ImageButton replyAllButton;

    private View bodyPlaceholder;
    private TextView bodyTextView;
    private WebView bodyWebView;
    private GridView attachmentGridView;
    private AttachmentsAdapter attachmentsAdapter;
    private TextView fastReplyTextView;

    private View containerForwards;
    private ImageButton forwardButton;

    private View showDetailsLayout;
    private TextView showDetailsTextView;
    private ImageView showDetailsArrowImageView;

    private View detailsTosLayout;
    private TextView detailsTosTextView;
    private View detailsFromLayout;
    private TextView detailsFromTextView;
    private View detailsCcLayout;
    private TextView detailsCcTextView;

    /**
     * Scrolling is turned off while the WebView shows invoice or order HTML, and turned back on
     * for ordinary bodies.
     */
    private LockableScrollView scrollView;


    public MailDetailFragment() {
        super(TAG);
    }

    /**
     * Builds a plain mail view. With showEnvelope true the mail is loaded from the record whose id
     * has "/envelope" appended, and the reply/forward row and the menu are hidden.
     */
    @NonNull
    public static MailDetailFragment newInstance(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, boolean showEnvelope) {
        MailDetailFragment fragment = new MailDetailFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("mailboxId", mailboxId);
        argBundle.putString("folderId", folderId);
        argBundle.putString("mailId", mailId);
        argBundle.putBoolean(ARGUMENT_SHOW_ENVELOPE, showEnvelope);
        argBundle.putBoolean(ARGUMENT_SHOW_INVOICE, false);
        argBundle.putBoolean(ARGUMENT_SHOW_ORDER, false);
        fragment.setArguments(argBundle);
        return fragment;
    }

    /**
     * Opens the mail in invoice mode. invoiceId is requested in onStart and its HTML is rendered
     * by refreshView through getBodyInvoice.
     */
    @NonNull
    public static MailDetailFragment newInstanceForInvoice(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String invoiceId) {
        MailDetailFragment fragment = new MailDetailFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("mailboxId", mailboxId);
        argBundle.putString("folderId", folderId);
        argBundle.putString("mailId", mailId);
        argBundle.putBoolean(ARGUMENT_SHOW_ENVELOPE, false);
        argBundle.putString("invoiceId", invoiceId);
        argBundle.putBoolean(ARGUMENT_SHOW_INVOICE, true);
        argBundle.putBoolean(ARGUMENT_SHOW_ORDER, false);
        fragment.setArguments(argBundle);
        return fragment;
    }

    /**
     * Same as the invoice factory, but orderId is requested in onStart and rendered through
     * getBodyOrder.
     */
    @NonNull
    public static MailDetailFragment newInstanceForOrder(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String orderId) {
        MailDetailFragment fragment = new MailDetailFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("mailboxId", mailboxId);
        argBundle.putString("folderId", folderId);
        argBundle.putString("mailId", mailId);
        argBundle.putBoolean(ARGUMENT_SHOW_ENVELOPE, false);
        argBundle.putString("orderId", orderId);
        argBundle.putBoolean(ARGUMENT_SHOW_INVOICE, false);
        argBundle.putBoolean(ARGUMENT_SHOW_ORDER, true);
        fragment.setArguments(argBundle);
        return fragment;
    }


    /**
     * This overload differs from the first one only by its String fourth parameter.
     * ARGUMENT_SHOW_ENVELOPE is left unset, so onCreate reads it as false.
     */
    @NonNull
    public static MailDetailFragment newInstance(@NonNull String mailboxId, @NonNull String folderId, @NonNull String emlMailId, @NonNull String attachmentId) {
        MailDetailFragment fragment = new MailDetailFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString("mailboxId", mailboxId);
        argBundle.putString("folderId", folderId);
        argBundle.putString("mailId", emlMailId);
        argBundle.putString("attachmnetId", attachmentId);
        argBundle.putBoolean(ARGUMENT_IS_EML, true);
        argBundle.putBoolean(ARGUMENT_SHOW_INVOICE, false);
        argBundle.putBoolean(ARGUMENT_SHOW_ORDER, false);
        fragment.setArguments(argBundle);
        return fragment;
    }

    /**
     * Registers the event tags that the processEvent switch handles. Any other tag delivered there
     * goes to the superclass.
     */
    @Override
    protected void setup(@NonNull Bundle args, @NonNull Set<String> interestedEvents) {
        interestedEvents.addAll(Arrays.asList(
                "Action added",
                "MailContentNetCallSuccess",
                "MailContentNetCallFailure",
                "Download Attachment Progress",
                "Download Attachment Failed",
                "Download Attachment Cancelled",
                "Attachment Downloaded",
                "PrintMailNetCallSuccess",
                "PrintMailNetCallFailure",
                "EmlContentNetCallSuccess",
                "EmlContentNetCallFailure",
                "PrintInvoiceNetCallSuccess",
                "PrintInvoiceNetCallFailure",
                "PrintOrderNetCallSuccess",
                "PrintOrderNetCallFailure"
        ));
    }

    /**
     * Absent keys read back as false or null from the Bundle, so a fragment without arguments
     * behaves as a plain mail view with no ids for invoice, order or attachment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showEnvelope = getArguments().getBoolean(ARGUMENT_SHOW_ENVELOPE);
            isEmlMessage = getArguments().getBoolean(ARGUMENT_IS_EML);
            attachmentId = getArguments().getString("attachmnetId");
            showInvoice = getArguments().getBoolean(ARGUMENT_SHOW_INVOICE);
            showOrder = getArguments().getBoolean(ARGUMENT_SHOW_ORDER);
            invoiceId = getArguments().getString("invoiceId");
            orderId = getArguments().getString("orderId");
        }
    }

    /**
     * The mail must be fetched before the views are bound, because the invoice and order buttons
     * and the first refreshView depend on it. The text sizes must be applied before content is
     * set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final DataManager dm = DataManager.getInstance();
        if (isEmlMessage) {
            currentMail = dm.fetchEmlMail(realm, currentMailboxId, currentFolderId, currentMailId, attachmentId);
        } else {
            // Example: mailId "123" with showEnvelope true looks up "123/envelope"; with false it
            // looks up "123" itself.
            currentMail = dm.fetchMail(realm, currentMailboxId, currentFolderId, currentMailId + (this.showEnvelope ? "/envelope" : ""));
        }
        // Only plain views give up on a missing mail, because envelope and EML content is expected
        // from the network instead. finish() does not return early, so the view is still built and
        // refreshView shows the placeholder for the null mail.
        if (!showEnvelope && !isEmlMessage && currentMail == null) {
            // It may happen if, for some reason, the mail on which details user is looking at has been deleted.
            Log.w(TAG, "It seems mail '" + currentMailId + "' has been deleted while showing detail!");
            getActivity().finish();
        }

        view = inflater.inflate(R.layout.f_mail_detail, container, false);
        scrollView = view.findViewById(R.id.scrollView);

        // Title and body sizes are read from two separate preference files, each holding one int
        // key. The defaults are 18 sp and 16 sp.
        SharedPreferences titlePref = getActivity().getSharedPreferences("title_size", Context.MODE_PRIVATE);
        final int defaultTitle = 18;
        int textTitleScale = titlePref.getInt("title_size", defaultTitle);

        SharedPreferences contentPref = getActivity().getSharedPreferences("content_size", Context.MODE_PRIVATE);
        final int defaultContent = 16;
        int textContentScale = contentPref.getInt("content_size", defaultContent);

        subjectTextView = view.findViewById(R.id.mdSubjectTextView);
        subjectTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textTitleScale);
        firstIconImageView = view.findViewById(R.id.mdFirstIconImageView);
        secondIconImageView = view.findViewById(R.id.mdSecondIconImageView);
        attachmentImageView = view.findViewById(R.id.mdAttachmentImageView);
        senderNameTextView = view.findViewById(R.id.mdSenderNameTextView);
        tosTextView = view.findViewById(R.id.mdTosTextView);
        dateTextView = view.findViewById(R.id.mdDateTextView);
        replyButton = view.findViewById(R.id.mdReplyButton);
        replyAllButton = view.findViewById(R.id.mdReplyAllButton);
        forwardButton = view.findViewById(R.id.mdForwardButton);
        bodyPlaceholder = view.findViewById(R.id.mdBodyPlaceholder);
        bodyTextView = view.findViewById(R.id.mdBodyTextView);
        bodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textContentScale);
        bodyWebView = view.findViewById(R.id.mdBodyWebView);
        attachmentGridView = view.findViewById(R.id.mdAttachmentGridView);
        fastReplyTextView = view.findViewById(R.id.mdFastReplyTextView);

        //Details
        showDetailsLayout = view.findViewById(R.id.mdShowDetailsLayout);
        showDetailsTextView = view.findViewById(R.id.mdShowDetailsTextView);
        showDetailsArrowImageView = view.findViewById(R.id.mdShowDetailsArrowImageView);
        detailsTosLayout = view.findViewById(R.id.mdToDetailsLayout);
        detailsTosTextView = view.findViewById(R.id.mdDetailsTosTextView);
        detailsFromLayout = view.findViewById(R.id.mdFromDetailsLayout);
        detailsFromTextView = view.findViewById(R.id.mdDetailsFromTextView);
        detailsCcLayout = view.findViewById(R.id.mdCcDetailsLayout);
        detailsCcTextView = view.findViewById(R.id.mdDetailsCcTextView);
        // The visibility of the To details row doubles as the expanded/collapsed state. The Cc row
        // is toggled only when the mail has Cc addresses, so it stays hidden otherwise.
        showDetailsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header is clickable before any mail has been loaded, so the toggle does
                // nothing until then.
                if (currentMail == null) return;

                if (detailsTosLayout.getVisibility() != View.VISIBLE) {
                    //show details

                    detailsTosLayout.setVisibility(View.VISIBLE);
                    detailsFromLayout.setVisibility(View.VISIBLE);
                    if (currentMail.getCcAddresses() != null && !currentMail.getCcAddresses().isEmpty()) {
                        detailsCcLayout.setVisibility(View.VISIBLE);
                    }
                    showDetailsTextView.setText(getString(R.string.hide_details));
                    showDetailsArrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_maildetail_details_arrowup));

                } else {
                    //hide details

                    detailsTosLayout.setVisibility(View.GONE);
                    detailsFromLayout.setVisibility(View.GONE);
                    if (currentMail.getCcAddresses() != null && !currentMail.getCcAddresses().isEmpty()) {
                        detailsCcLayout.setVisibility(View.GONE);
                    }
                    showDetailsTextView.setText(getString(R.string.details));
                    showDetailsArrowImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_maildetail_details_arrowdown));
                }
            }
        });

        //Reply button
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Replying needs a connection. Offline, only a short toast is shown and the
                // listener is not called.
                if (LegalMail.networkAvailable()) {
                    if (fragmentListener != null) {
                        fragmentListener.onReplyMail(currentMail);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.action_available_online), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Reply all button
        replyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LegalMail.networkAvailable()) {
                    if (fragmentListener != null) {
                        fragmentListener.onReplyAllMailReply(currentMail);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.action_available_online), Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Forward button
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LegalMail.networkAvailable()) {
                    if (fragmentListener != null)
                        fragmentListener.onForwardMail(currentMail);
                } else {
                    Toast.makeText(getContext(), getString(R.string.action_available_online), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Show invoice and order buttons when the mail has them
        if(currentMail != null && currentMail.getInvoiceId() != null && !showInvoice) {
            view.findViewById(R.id.mdShowInvoiceButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.mdShowInvoiceButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), MailDetailActivity.class);
                    intent.setAction("it.soltaria.mobile.legalmail.SHOW_INVOICE");
                    intent.putExtra("mailboxId", currentMail.getMailboxId());
                    intent.putExtra("folderId", currentMail.getFolderId());
                    intent.putExtra("mailId", currentMail.getMailId());
                    intent.putExtra("invoiceId", currentMail.getInvoiceId());
                    startActivity(intent);
                }
            });
        }

        // Same pattern for orders, using the SHOW_ORDER action and the order id.
        if(currentMail != null && currentMail.getOrderId() != null && !showOrder) {
            view.findViewById(R.id.mdShowOrderButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.mdShowOrderButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), MailDetailActivity.class);
                    intent.setAction("it.soltaria.mobile.legalmail.SHOW_ORDER");
                    intent.putExtra("mailboxId", currentMail.getMailboxId());
                    intent.putExtra("folderId", currentMail.getFolderId());
                    intent.putExtra("mailId", currentMail.getMailId());
                    intent.putExtra("orderId", currentMail.getOrderId());
                    startActivity(intent);
                }
            });
        }

        containerForwards = view.findViewById(R.id.mdContainerForward);
        // Envelope views offer no forward or quick reply, so both are hidden.
        if (showEnvelope) {
            containerForwards.setVisibility(View.GONE);
            fastReplyTextView.setVisibility(View.GONE);
        } else {
            containerForwards.setVisibility(View.VISIBLE);
        }

        // Renders whatever is known now, which may be nothing. setHasOptionsMenu follows the
        // envelope flag, and the menu is invalidated so onPrepareOptionsMenu runs again against
        // the current mail.
        refreshView(currentMail);
        setHasOptionsMenu(!showEnvelope);
        ActivityCompat.invalidateOptionsMenu(getActivity());

        return view;
    }

    /**
     * Runs on every start, so invoice and order content is requested again each time the fragment
     * becomes visible. It also marks the mail as seen.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Invoice and order content is requested once subscribed to the answer (onStart), so it
        // cannot arrive unheard. requestDataRefresh may request it again if the body is still missing.
        if(showInvoice) {
            NetworkManager.getInstance().mailInvoiceContent(currentMailboxId, currentFolderId, currentMailId, invoiceId);
        }
        if(showOrder) {
            NetworkManager.getInstance().mailOrderContent(currentMailboxId, currentFolderId, currentMailId, orderId);
        }

        // Envelope and EML views, and a mail not yet loaded, never change the seen state.
        if (currentMail == null || showEnvelope || isEmlMessage)
            return;

        // Only received mails that are neither seen nor already queued as seen are marked. The
        // menu is then invalidated so that "mark as read" switches to "mark as unread".
        if (!currentMail.isSent() && !MailUtils.isOrWillBeSeen(currentMail)) {
            ActionManager.getInstance().markAsSeen(currentMailboxId, currentMail);
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

    }

    /**
     * Each resume renders the mail again and, if its body is still missing, fetches it.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestDataRefresh();
    }

    /**
     * The undo bar is not kept across a pause. sendActionId is kept, so a later "Action added"
     * event can still match it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (sentSnackbar != null) {
            sentSnackbar.dismiss();
            sentSnackbar = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.a_menu_mail_detail, menu);
    }

    /**
     * The mail is fetched again on each preparation, so menu state reflects the latest stored
     * flags. If that fetch returns null, the previously held currentMail is kept.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Log.v(TAG, "onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);

        DataManager dm = DataManager.getInstance();
        Mail mail;
        if (isEmlMessage) {
            mail = dm.fetchEmlMail(realm, currentMailboxId, currentFolderId, currentMailId, attachmentId);
        } else {
            mail = dm.fetchMail(realm, currentMailboxId, currentFolderId, currentMailId + (this.showEnvelope ? "/envelope" : ""));
        }
        if(mail != null){
            this.currentMail = mail;
        }
        // With no mail at all, every menu item is hidden and none of the rules below run.
        if (currentMail == null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setVisible(false);
            }
            return;
        }
        // These rules run in order, and later ones override earlier ones. Example: an unseen spam
        // mail first loses the read, unread and move items. The seen check then shows "mark as
        // read" again, and the spam check shows the spam item titled "not spam", unless
        // canBeMarkAsSpam hides it once more.
        if ((MailUtils.isOrWillBeDeleted(currentMail) || MailUtils.isDraft(currentMail) || MailUtils.isOutbox(currentMail) || MailUtils.isOrWillBeSent(currentMail))) {
            menu.findItem(R.id.mdetail_spam).setVisible(false);
            menu.findItem(R.id.mdetail_show_envelope).setVisible(false);
        }

        if (MailUtils.isOrWillBeSent(currentMail) || MailUtils.isOrWillBeSpam(currentMail)) {
            menu.findItem(R.id.mdetail_markasread).setVisible(false);
            menu.findItem(R.id.mdetail_markasunread).setVisible(false);
            menu.findItem(R.id.mdetail_movein).setVisible(false);
        } else {
            menu.findItem(R.id.mdetail_movein).setVisible(true);
        }

        if (MailUtils.isOrWillBeSeen(currentMail)) {
            menu.findItem(R.id.mdetail_markasread).setVisible(false);
            menu.findItem(R.id.mdetail_markasunread).setVisible(true);
        } else {
            menu.findItem(R.id.mdetail_markasread).setVisible(true);
            menu.findItem(R.id.mdetail_markasunread).setVisible(false);
        }

        if (MailUtils.isOrWillBeSpam(currentMail)) {
            menu.findItem(R.id.mdetail_spam).setVisible(true);
            menu.findItem(R.id.mdetail_spam).setTitle(getString(R.string.menu_mail_not_spam));
            menu.findItem(R.id.mdetail_movein).setVisible(false);
        }

        if (!MailUtils.canBeMarkAsSpam(currentMail)) {
            menu.findItem(R.id.mdetail_spam).setVisible(false);
        }

        if (MailUtils.isOrWillBeDeleted(currentMail)) {
            menu.findItem(R.id.mdetail_delete).setVisible(false);
        } else {
            menu.findItem(R.id.mdetail_delete).setVisible(true);
        }

        // This check sets the final visibility of the envelope item, overriding the hide applied
        // above to deleted, draft, outbox and sent mails.
        if (MailUtils.isEnvelope(currentMail)) {
            menu.findItem(R.id.mdetail_show_envelope).setVisible(true);
        } else {
            menu.findItem(R.id.mdetail_show_envelope).setVisible(false);
        }

        //eml
        if (isEmlMessage) {
            menu.findItem(R.id.mdetail_movein).setVisible(false);
            menu.findItem(R.id.mdetail_markasread).setVisible(false);
            menu.findItem(R.id.mdetail_markasunread).setVisible(false);
            menu.findItem(R.id.mdetail_spam).setVisible(false);
            menu.findItem(R.id.mdetail_delete).setVisible(false);
        }

        // The PDF download items depend only on whether the mail carries an invoice id or an order
        // id.
        menu.findItem(R.id.mdetail_download_invoice).setVisible(currentMail.getInvoiceId() != null);
        menu.findItem(R.id.mdetail_download_order).setVisible(currentMail.getOrderId() != null);
    }

    /**
     * Mail actions are handed to the listener. Print and PDF downloads instead start a network
     * call, lock the UI and wait for the matching event in processEvent.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.v(TAG, "onOptionsItemSelected");

        NetworkManager nm = NetworkManager.getInstance();

        switch (item.getItemId()) {

            case R.id.mdetail_spam:
                if (!MailUtils.isOrWillBeSpam(currentMail)) {
                    if (fragmentListener != null) {
                        fragmentListener.onMarkAsSpamAction(currentMail);
                    }
                } else {
                    if (fragmentListener != null) {
                        fragmentListener.onMarkAsNotSpamAction(currentMail);
                    }
                }

                break;

            case R.id.mdetail_movein:
                if (fragmentListener != null) {
                    fragmentListener.onMoveAction(currentMail);
                }
                break;

            case R.id.mdetail_markasread:
                if (fragmentListener != null) {
                    fragmentListener.onSeenAction(currentMail);
                }
                break;

            case R.id.mdetail_markasunread:
                if (fragmentListener != null) {
                    fragmentListener.onUnseenAction(currentMail);
                }
                break;

            case R.id.mdetail_delete:
                // Drafts are deleted through their Draft entity, looked up by key in the same
                // realm. If that entity is gone, only a warning is logged and nothing is deleted.
                if (MailUtils.isDraft(currentMail)) {
                    Draft draft = DataManager.getInstance().fetchDraft(realm, currentMail.getDraftPrimaryKey());
                    if (draft != null) {
                        if (fragmentListener != null) {
                            fragmentListener.onDeleteAction(draft);
                        }
                    } else {
                        Log.w(TAG, "Draft entity for " + currentMail + " is no longer available!");
                    }
                } else {
                    if (fragmentListener != null) {
                        fragmentListener.onDeleteAction(currentMail);
                    }
                }
                break;
            // These two items are consumed with no action, so the method still returns true for
            // them.
            case R.id.mdetail_copyin:
            case R.id.mdetail_downloadattach:
                break;
            // The UI stays locked until a PrintMail success or failure event unlocks it.
            // mailPrinted then shares the resulting PDF.
            case R.id.mdetail_print:
                nm.printMail(currentMail.getMailboxId(), currentMail.getFolderId(), currentMail.getMailId());
                if (getBaseActivity() != null) getBaseActivity().lockUI();
                break;
            case R.id.mdetail_download_invoice:
                nm.printInvoice(currentMail.getMailboxId(), currentMail.getFolderId(), currentMail.getMailId(), currentMail.getInvoiceId());
                if (getBaseActivity() != null) getBaseActivity().lockUI();
                break;
            case R.id.mdetail_download_order:
                nm.printOrder(currentMail.getMailboxId(), currentMail.getFolderId(), currentMail.getMailId(), currentMail.getOrderId());
                if (getBaseActivity() != null) getBaseActivity().lockUI();
                break;
            // The envelope opens in a new MailDetailActivity rather than in this fragment. The
            // analytics event is sent only while attached to an activity.
            case R.id.mdetail_show_envelope:
                Intent intent = new Intent(getContext(), MailDetailActivity.class);
                intent.setAction("it.soltaria.mobile.legalmail.SHOW_ENVELOPE");
                intent.putExtra("mailboxId", currentMail.getMailboxId());
                intent.putExtra("folderId", currentMail.getFolderId());
                intent.putExtra("mailId", currentMail.getMailId());
                startActivity(intent);
                if (getActivity() != null) {
                    AnalyticsHelper.getInstance().sendEvent(new EventBuilder("mail_detail_ui", "show_envelope"));
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    /**
     * Request code for the document picker result that receives the mail's PDF. It is handled in
     * onActivityResult alongside DRAFT_FROM_MAIL_REQUEST_CODE.
     */
    private static final int SEND_PDF_TO_BE_CONVERTED_BACK_FROM_FILE_CHOOSER = 43;

    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DRAFT_FROM_MAIL_REQUEST_CODE) {
            // Any result code other than RESULT_CREATE_FAILED or RESULT_MAIL_SENT is ignored.
            if (resultCode == NewDraftFragment.RESULT_CREATE_FAILED) {
                SnackbarUtils.makeGenericError(view, R.string.draft_creation_failed, Snackbar.LENGTH_SHORT).show();
            } else if (resultCode == NewDraftFragment.RESULT_MAIL_SENT) {
                // The draft screen reports the scheduled send's id. It is stored so that the undo
                // listener and "Action added" can both refer to the same action.
                sendActionId = data.getStringExtra("sendActionId");
                sentSnackbar = Snackbar.make(view, getString(R.string.mail_sent), Snackbar.LENGTH_INDEFINITE);
                sentSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mid_green));
                sentSnackbar.setAction(getString(R.string.undo).toUpperCase(), new SentSnackbarListener(sendActionId, this));
                sentSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.white));
                sentSnackbar.show();
            }
        } else if (requestCode == SEND_PDF_TO_BE_CONVERTED_BACK_FROM_FILE_CHOOSER) {
            // The local PDF for currentMail is copied into the document the user picked, whose Uri
            // arrives as the result data.
            File sentPdf = MailUtils.fileForPdf(currentMail);
            Uri pdfToBeConverted = data.getData();
            saveFile(sentPdf, pdfToBeConverted);
        }
    }

    /**
     * Copies the local file fromFile into the content Uri toFile, opened in "w" mode. Despite its
     * name, toFile is the destination.
     */
    private void saveFile(File fromFile, Uri toFile) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(toFile, "w");
            // try-with-resources closes both channels, and the finally block closes the
            // descriptor. A missing source file or an unwritable target throws an IOException that
            // is only logged.
            try (FileChannel src = new FileInputStream(fromFile).getChannel();
                 FileChannel dest = new FileOutputStream(parcelFileDescriptor.getFileDescriptor()).getChannel()) {
                // The whole source, from position 0 for src.size() bytes, is transferred in one
                // call.
                dest.transferFrom(src, 0, src.size());
            } finally {
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while saving file", e);
        }
    }

    /**
     * Always renders first, so cached data shows at once. A network fetch happens only when the
     * body is missing.
     */
    protected void requestDataRefresh() {
        if (currentMail != null && currentMail.getBody() != null) {
            refreshView(currentMail);
        } else {
            refreshView(currentMail);

            final NetworkManager nm = NetworkManager.getInstance();
            if (LegalMail.networkAvailable()) {
                // The UI is locked before the request. The mail-content and EML success and
                // failure events in processEvent unlock it.
                if (getBaseActivity() != null) getBaseActivity().lockUI();
                // The branch order decides the request: EML before envelope, then invoice, then
                // order, then the plain original. In invoice or order mode this can repeat the
                // request already made in onStart.
                if (isEmlMessage) {
                    nm.emlOriginalContent(currentMailboxId, currentFolderId, currentMailId, attachmentId);
                } else if (showEnvelope) {
                    nm.mailEnvelopeContent(currentMailboxId, currentFolderId, currentMailId);
                } else if(showInvoice && currentMail != null) {
                    nm.mailInvoiceContent(currentMailboxId, currentFolderId, currentMailId, currentMail.getInvoiceId());
                } else if(showOrder && currentMail != null) {
                    nm.mailOrderContent(currentMailboxId, currentFolderId, currentMailId, currentMail.getOrderId());
                } else {
                    nm.mailOriginalContent(currentMailboxId, currentFolderId, currentMailId);
                }
            } else {
                // Offline, no request is made and a retry snackbar is shown instead.
                checkConnection();
            }
        }
    }

    /**
     * Binds every header, body and attachment view from the given mail. A null mail shows only the
     * placeholder, with icons, buttons and menu hidden.
     */
    private void refreshView(@Nullable Mail mail) {

        if (mail == null) {

            firstIconImageView.setVisibility(View.GONE);
            secondIconImageView.setVisibility(View.GONE);
            bodyPlaceholder.setVisibility(View.VISIBLE);

            replyAllButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);

            setMenuVisibility(false);

            return;
        }

        // The menu is hidden only for envelopes, while the reply, reply-all and forward buttons
        // are hidden for both envelopes and EML messages.
        setMenuVisibility(!showEnvelope);
        if (!showEnvelope && !isEmlMessage) {
            replyAllButton.setVisibility(View.VISIBLE);
            replyButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);

        } else {
            replyAllButton.setVisibility(View.GONE);
            replyButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }


        firstIconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), MailUtils.mailTypeDrawable(mail)));
        firstIconImageView.setVisibility(View.VISIBLE);
        secondIconImageView.setVisibility(View.GONE);

        bodyTextView.setVisibility(View.VISIBLE);
        bodyPlaceholder.setVisibility(View.GONE);

        if (TextUtils.isEmpty(mail.getSubject())) {
            //strange, we need space though:
            subjectTextView.setText(" ");
        } else {
            subjectTextView.setText(mail.getSubject());
        }

        // For received mails, the sender line shows the display name or else the address, and the
        // second line lists To then Cc. Example: To "a, b" and Cc "c" gives the maildetail_to
        // label, a space, then "a, b, c". For sent mails, the sender slot shows the recipients and
        // the second line shows Cc, or a single space when there is none.
        if (!mail.isSent()) {
            if (mail.getFromDisplayName() != null) {
                senderNameTextView.setText(mail.getFromDisplayName());
            } else {
                senderNameTextView.setText(mail.getFromEmail());
            }

            //	find comma separated list of recipients
            String tos = MailUtils.compattedToAddresses(mail);

            //	append comma separate list of carbon copy
            if (mail.getCcAddresses() != null && !mail.getCcAddresses().isEmpty()) {
                tos += ", " + MailUtils.compattedCcAddresses(mail);
            }
            tosTextView.setText(getString(R.string.maildetail_to) + " " + tos);
        } else {
            senderNameTextView.setText(MailUtils.compattedToAddresses(mail));

            if (mail.getCcAddresses() != null && !mail.getCcAddresses().isEmpty()) {
                tosTextView.setText(MailUtils.compattedCcAddresses(mail));
            } else {
                tosTextView.setText(" ");
            }
        }

        //Set details labels
        detailsFromTextView.setText(MailUtils.formattedFromAddresses(mail));
        detailsTosTextView.setText(MailUtils.formattedToAddresses(mail));
        // The Cc detail text is set only when Cc addresses exist. The details toggle never shows
        // its row otherwise.
        if (mail.getCcAddresses() != null && !mail.getCcAddresses().isEmpty()) {
            detailsCcTextView.setText(MailUtils.formattedCcAddresses(mail));
        }

        dateTextView.setText(mail.getFormattedDate());


        // The guard checks getBody, but invoice and order modes render getBodyInvoice or
        // getBodyOrder instead.
        if (mail.getBody() != null) {
            //show body only if it has already been downloaded

            if(showInvoice) {
                bodyTextView.setVisibility(View.GONE);
                bodyWebView.setVisibility(View.VISIBLE);
                // Starts at 200 percent with pinch zoom enabled and the on-screen zoom buttons
                // hidden. The HTML is loaded with no base URL as UTF-8.
                bodyWebView.setInitialScale(200);
                bodyWebView.getSettings().setBuiltInZoomControls(true);
                bodyWebView.getSettings().setSupportZoom(true);
                bodyWebView.getSettings().setDisplayZoomControls(false);
                bodyWebView.loadDataWithBaseURL(null, mail.getBodyInvoice(), "text/html; charset=utf-8", "UTF-8", null);
                scrollView.setScrollingEnabled(false);
            } else if(showOrder) {
                bodyTextView.setVisibility(View.GONE);
                bodyWebView.setVisibility(View.VISIBLE);
                bodyWebView.setInitialScale(200);
                bodyWebView.getSettings().setBuiltInZoomControls(true);
                bodyWebView.getSettings().setSupportZoom(true);
                bodyWebView.getSettings().setDisplayZoomControls(false);
                bodyWebView.loadDataWithBaseURL(null,mail.getBodyOrder(),"text/html; charset=utf-8", "UTF-8",null);
                scrollView.setScrollingEnabled(false);
            } else {
                scrollView.setScrollingEnabled(true);
                // HTML bodies are converted to styled text through MailUtils.fromHtml. Plain
                // bodies are set as they are.
                bodyTextView.setText(mail.isHtml() ? MailUtils.fromHtml(mail.getBody()) : mail.getBody());
            }

            // Makes links in the body text clickable.
            bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // A new adapter is created on every refresh, so each attachment's progress starts again at
        // -1 until its next progress event arrives.
        if (mail.getAttachments().size() > 0 && !showInvoice && !showOrder) {
            attachmentImageView.setVisibility(View.VISIBLE);
            attachmentGridView.setVisibility(View.VISIBLE);

            attachmentsAdapter = new AttachmentsAdapter(mail);

            attachmentGridView.setAdapter(attachmentsAdapter);

            // Message attachments open as EML in a new MailDetailActivity, keyed by their
            // attachment id. Every other attachment goes through the download/open/cancel logic.
            // The lambda's view parameter hides the fragment's view field here.
            attachmentGridView.setOnItemClickListener((adapterView, view, i, l) -> {
                Attachment ada = mail.getAttachments().get(i);
                Log.d(TAG, "Attachment clicked: " + ada.getFilename());
                final boolean isMessage = ada.isMessage();
                if (isMessage) {
                    Intent intent = new Intent(getContext(), MailDetailActivity.class);
                    intent.setAction("it.soltaria.mobile.legalmail.OPEN_EML");
                    intent.putExtra("mailboxId", currentMail.getMailboxId());
                    intent.putExtra("folderId", currentMail.getFolderId());
                    intent.putExtra("mailId", currentMail.getMailId());
                    intent.putExtra("attachmentId", ada.getAttachmentId());
                    startActivity(intent);
                    if (getActivity() != null) {
                        AnalyticsHelper.getInstance().sendEvent(new EventBuilder("attachment", "open"));
                    }

                } else {
                    downloadAttachment(mail, i);
                }
            });


        } else {
            attachmentImageView.setVisibility(View.GONE);
            attachmentGridView.setVisibility(View.GONE);
        }

        // Each refresh scrolls back to the top.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    /**
     * Chooses an action from the tracked progress. A value from 0 to 99 cancels; otherwise an
     * existing file is opened; otherwise a download starts. Example: progress 42 resets the entry
     * to -1 and publishes a cancel. Progress -1 with no file sets 0 and publishes a download.
     */
    private void downloadAttachment(@NonNull Mail mail, int index) {
        int progress = attachmentsAdapter.progressList.get(index);
        Attachment attachment = mail.getAttachments().get(index);
        EventDispatcher ed = EventDispatcher.getInstance();

        if (progress >= 0 && progress < 100) { //cancel it

            attachmentsAdapter.progressList.set(index, -1);
            attachmentsAdapter.notifyDataSetChanged();

            ed.publish(new Event<>("Cancel Download Attachment", attachment));

        } else if (AttachmentUtils.isDownloaded(attachment)) { //downloaded

            if (getActivity() != null) {
                AnalyticsHelper.getInstance().sendEvent(new EventBuilder("attachment", "open"));
            }

            /* A pdf file is opened in the internal viewer */
            File downloadedAttachmentFile =
                    AttachmentUtils.fileForAttachment(attachment, false);
            // The Uri authority is the package name plus ".fileprovider". The MIME type comes from
            // the content resolver for that Uri.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    downloadedAttachmentFile
            );
            String type = getContext().getContentResolver().getType(uri);
            // PDFs open in PDFWebViewActivity. Other types go to ACTION_VIEW with read permission
            // granted, and a toast replaces startActivity when no app resolves the intent.
            if ("application/pdf".equals(type)) {
                openPdf(uri, downloadedAttachmentFile.getAbsolutePath(), attachment.getFilename());
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {//Nothing resolves that Intent
                    Toast.makeText(getContext(), getString(R.string.no_activities_to_open_attachment), Toast.LENGTH_SHORT).show();
                } else {//Show intent
                    startActivity(intent);
                }
            }

        } else { //start downloading

            // Offline, the snackbar's retry calls this method again with the same mail and index,
            // and nothing is published now.
            if (!checkConnectionForAttachment(mail, index)) return;
            // 0 makes the grid cell show the indeterminate spinner until the first progress event
            // arrives.
            attachmentsAdapter.progressList.set(index, 0);
            attachmentsAdapter.notifyDataSetChanged();

            // The payload carries showEnvelope so the downloader knows which form of the mail the
            // attachment belongs to.
            ed.publish(new Event<>("Download Attachment", new DownloadAttachmentPayload(attachment, showEnvelope)));
        }
    }

    /**
     * Hands the FileProvider Uri, display title and absolute file path to the internal PDF viewer
     * as extras.
     */
    private void openPdf(@NonNull Uri uri, @Nonnull String filePath, @NonNull String title) {
        Intent intent = new Intent(getActivity(), PDFWebViewActivity.class);
        intent.putExtra("uri", uri);
        intent.putExtra("title", title);
        intent.putExtra("path", filePath);
        startActivity(intent);
    }

    @Override
    protected void processEvent(@NonNull Event event) {
        switch (event.tag) {
            // The payload is the new action's id. Only the id saved from the draft result
            // dismisses the undo bar; any other action is only logged.
            case "Action added":
                String actionId = (String) event.payload;
                if (actionId.equals(sendActionId)) {
                    sendActionId = null;
                    if(sentSnackbar != null)
                    {
                        sentSnackbar.dismiss();
                        sentSnackbar = null;
                    }

                } else {
                    Log.v(TAG, "Skipping just added action " + actionId + " because it is was not requested here!");
                }
                break;
            // A null result leaves the current view as it is, but the UI is unlocked in either
            // case.
            case "MailContentNetCallSuccess":
                Mail gotMail = ((MailContentNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result;
                if (gotMail != null) {
                    currentMail = gotMail;
                    refreshView(currentMail);
                }
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                break;
            case "EmlContentNetCallSuccess":
                Mail gotEmlMail = ((EmlContentNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result;
                if (gotEmlMail != null) {
                    currentMail = gotEmlMail;
                    refreshView(currentMail);
                }
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                break;
            // Without content there is nothing to show, so the hosting activity is closed after
            // unlocking.
            case "MailContentNetCallFailure":
            case "EmlContentNetCallFailure":
                if (getBaseActivity() != null) {
                    getBaseActivity().unlockUI();
                    getBaseActivity().finish();
                }
                break;
            // The payload is JSON with attachmentId and progress. The attachment is located by id
            // and then by its index in the current mail's list, which is the same index the
            // adapter uses.
            case "Download Attachment Progress":
                JSONObject data = (JSONObject) event.payload;
                try {
                    String attachmentId = data.getString("attachmentId");
                    int progress = data.getInt("progress");

                    // Nothing to update while the mail or the adapter is missing.
                    if (currentMail == null || attachmentsAdapter == null) break;
                    Attachment attachment = currentMail.getAttachmentById(attachmentId);
                    if (attachment != null) { //check if attachment is still present on this mail

                        int index = currentMail.getAttachments().indexOf(attachment);
                        attachmentsAdapter.progressList.set(index, progress);
                        attachmentsAdapter.notifyDataSetChanged();
                    } else {
                        Log.d(TAG, "Attachment '" + attachmentId + "' no more present on this mail");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error while parsing DownloadAttachmentProgress payload: " + e.getLocalizedMessage(), e);
                }

                break;
            // indexOf is -1 when there is no mail or the attachment is not in its list. Only a
            // valid index resets the entry to -1, so the cell shows its icon again.
            case "Download Attachment Failed":
            case "Download Attachment Cancelled":
                Attachment attachment = (Attachment) event.payload;
                int index = currentMail != null ? currentMail.getAttachments().indexOf(attachment) : -1;

                if (/*check if attachment is still present on this mail*/
                        index >= 0 && attachmentsAdapter != null && attachmentsAdapter.progressList != null
                        ) {
                    attachmentsAdapter.progressList.set(index, -1);
                    attachmentsAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "Attachment '" + attachment.getAttachmentId() + "' is not present on this mail");
                }


                break;
            // Setting 100 switches the cell back to its icon. bindAttachment then shows the
            // downloaded icon because the file now exists.
            case "Attachment Downloaded":
                Attachment downloadedAttachment = (Attachment) event.payload;
                index = currentMail != null ? currentMail.getAttachments().indexOf(downloadedAttachment) : -1;

                if (/*check if attachment is still present on this mail*/
                        index >= 0 && attachmentsAdapter != null && attachmentsAdapter.progressList != null
                        ) {
                    attachmentsAdapter.progressList.set(index, 100);
                    attachmentsAdapter.notifyDataSetChanged();
                } else {
                    Log.d(TAG, "Attachment '" + downloadedAttachment.getAttachmentId() + "' is not present on this mail");
                }


                break;
            case "PrintMailNetCallSuccess":
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                // For EML messages, shouldHandleMail is skipped and every print result is shown.
                // Otherwise only results accepted by shouldHandleMail are. The false flag makes
                // mailPrinted share the PDF instead of viewing it.
                if (isEmlMessage || shouldHandleMail(((PrintMailNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result)) {
                    mailPrinted(((PrintMailNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result, false);
                }
                break;
            case "PrintMailNetCallFailure":
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                String err = ((PrintMailNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).localizedFailureMessage;
                // The error text comes from the response's localized failure message and is shown
                // on the activity's contentFrame.
                SnackbarUtils.makeGenericError(getActivity().findViewById(R.id.contentFrame), err, null).show();

                break;
            case "PrintInvoiceNetCallSuccess":
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                if(shouldHandleMail(((PrintInvoiceNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result)) {
                    // The true flag opens the PDF in a viewer, using the file from
                    // fileForPdfInvoice.
                    mailPrinted(((PrintInvoiceNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result, true);
                }
                break;
            case "PrintInvoiceNetCallFailure":
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                String err2 = ((PrintInvoiceNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).localizedFailureMessage;
                SnackbarUtils.makeGenericError(getActivity().findViewById(R.id.contentFrame), err2, null).show();
                break;
            case "PrintOrderNetCallSuccess":
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                if(shouldHandleMail(((PrintOrderNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result)) {
                    // Orders also pass true, so their PDF is resolved through fileForPdfInvoice as
                    // well.
                    mailPrinted(((PrintOrderNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).result, true);
                }
                break;
            case "PrintOrderNetCallFailure":
                if (getBaseActivity() != null) getBaseActivity().unlockUI();
                String orderErr = ((PrintOrderNetworkCall.Response) (((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse)).localizedFailureMessage;
                SnackbarUtils.makeGenericError(getActivity().findViewById(R.id.contentFrame), orderErr, null).show();
                break;
            default:
                super.processEvent(event);
                break;
        }
    }

    /**
     * Turns a downloaded PDF into a FileProvider Uri with a fixed authority. If that fails, the
     * error is logged and nothing is shown. In view mode it is opened with ACTION_VIEW. Otherwise
     * it is offered through a share intent, whose request code 0 matches neither branch of
     * onActivityResult, so its result is not acted on.
     */
    private void mailPrinted(@NonNull Mail mailToBePrinted, boolean showPdf){
        File toBePrintedPdf = showPdf ? MailUtils.fileForPdfInvoice(mailToBePrinted) : MailUtils.fileForPdf(mailToBePrinted);
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(getContext(), "it.soltaria.mobile.legalmail.fileprovider", toBePrintedPdf);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return;
        }
        String type = getContext().getContentResolver().getType(uri);
        if(showPdf) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, type);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // A toast is shown instead of starting an intent that no installed app can handle.
            if(getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.no_activities_to_open_attachment), Toast.LENGTH_SHORT).show();
            } else {
                startActivity(intent);
            }
        } else {
            Intent share = ShareCompat.IntentBuilder.from(getActivity())
                    .setType(type)
                    .setStream(uri) // uri from FileProvider
                    .getIntent();

            share.setData(uri);
            share.setType(type);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (getContext().getPackageManager().queryIntentActivities(share, 0).isEmpty()) {
                Toast.makeText(getContext(), getString(R.string.no_activities_to_open_attachment), Toast.LENGTH_SHORT).show();
            } else {
                startActivityForResult(share, 0);
            }
        }
    }

    /**
     * Returns false after showing the offline snackbar, and true only when the fragment is not
     * added and nothing was shown. Retry calls requestDataRefresh and then dismisses the bar. That
     * manual dismissal reaches the callback, which shows a new bar if the device is still offline.
     */
    public boolean checkConnection() {
        if (isAdded()) {
            noNetworkSnackbar = Snackbar.make(getActivity().findViewById(R.id.mainLayout), getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
            noNetworkSnackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    if (event == Snackbar.Callback.DISMISS_EVENT_MANUAL) {
                        if (!LegalMail.networkAvailable())
                            checkConnection();
                    }
                }
            });
            noNetworkSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));
            noNetworkSnackbar.setAction(getString(R.string.retry).toUpperCase(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestDataRefresh();
                    noNetworkSnackbar.dismiss();
                }
            });
            noNetworkSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.warning_no_connection));
            noNetworkSnackbar.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true when the network is available. Offline, it shows a retry snackbar that calls
     * downloadAttachment again for the same index, and it has no dismissal callback.
     */
    public boolean checkConnectionForAttachment(@NonNull final Mail mail, final int index) {
        if (!LegalMail.networkAvailable()) {
            noNetworkSnackbar = Snackbar.make(getActivity().findViewById(R.id.mainLayout), getString(R.string.no_connection), Snackbar.LENGTH_INDEFINITE);
            noNetworkSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.greyish_brown));

            noNetworkSnackbar.setAction(getString(R.string.retry).toUpperCase(), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadAttachment(mail, index);
                }
            });
            noNetworkSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.warning_no_connection));
            noNetworkSnackbar.show();
            return false;
        } else {
            return true;
        }
    }


    /**
     * ------------------------------------------------------------------------------------------------------------
     * adapter
     * ------------------------------------------------------------------------------------------------------------
     */
    private class AttachmentsAdapter extends BaseAdapter {

        /**
         * Index i holds the state of attachment i of mail. The list is sized once in the
         * constructor, so it stays aligned only while the attachment list does not change.
         */
        ArrayList<Integer> progressList; //0: waiting for receiving, something else if downloading, -1 if not yet downloaded, 100 when downloaded
        Mail mail;

        /**
         * Every attachment starts at -1. bindAttachment then picks the plain or downloaded icon
         * based on whether the file exists.
         */
        private AttachmentsAdapter(@NonNull final Mail mail) {
            final int n = mail.getAttachments().size();
            progressList = new ArrayList<>(n);
            this.mail = mail;
            for (int i = 0; i < n; i++) {
                progressList.add(-1);
            }
        }

        @Override
        public int getCount() {
            return mail.getAttachments().size();
        }

        /**
         * Items are never looked up through the adapter, since the grid click handler indexes the
         * mail's attachments directly.
         */
        @Nullable
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Standard recycling: a new cell is inflated and gets its holder as a tag only when no
         * view is reused. It is then bound with the attachment's current progress.
         */
        @Nullable
        @Override
        public View getView(int position, @Nullable View reuse, ViewGroup parent) {
            Attachment attachment = mail.getAttachments().get(position);
            int progress = progressList.get(position);
            if (reuse == null) {
                reuse = LayoutInflater.from(getContext()).inflate(R.layout.f_maildetail_attachment, attachmentGridView, /*attachToRoot*/ false);
                reuse.setTag(new AttachmentViewHolder(reuse));
            }
            ((AttachmentViewHolder) reuse.getTag()).bindAttachment(attachment, progress);
            return reuse;
        }
    }

    /**
     * Caches one cell's name, icon and two progress bars so that rebinding avoids repeated
     * findViewById calls.
     */
    private class AttachmentViewHolder {

        @NonNull
        private final TextView nameTextView;
        @NonNull
        private final ImageView iconImageView;
        @NonNull
        private final ProgressBar progressBar;
        @NonNull
        private final ProgressBar indeterminateProgressBar;


        private AttachmentViewHolder(@NonNull View itemView) {
            nameTextView = itemView.findViewById(R.id.aiNameTextView);
            iconImageView = itemView.findViewById(R.id.aiIconImageView);
            progressBar = itemView.findViewById(R.id.aiProgressBar);
            indeterminateProgressBar = itemView.findViewById(R.id.aiIndeterminateProgressBar);
        }

        /**
         * The downloaded icon is used for message attachments, and for files present on disk while
         * idle or done. Example: progress 0 shows only the indeterminate bar, 35 shows the
         * rotating determinate bar, and -1 or 100 show the icon.
         */
        private void bindAttachment(@NonNull Attachment attachment, int progress) {

            nameTextView.setText(attachment.getFilename());

            if (attachment.isMessage() || (AttachmentUtils.isDownloaded(attachment) && (progress == -1 || progress >= 100))) {
                iconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_maildetail_attachmentdownloaded));
            } else {
                iconImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_documentattachment));
            }

            if (progress > 0 && progress < 100) {
                progressBar.setProgress(progress); //progress: 1..99
                // The visibility switch and the rotation animation happen only on the first
                // determinate update. Later updates just move the bar without restarting the
                // animation.
                if (progressBar.getVisibility() != View.VISIBLE)//first time after "waiting for receiving"
                {
                    iconImageView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_rotation));
                    indeterminateProgressBar.setVisibility(View.GONE);
                }
            } else if (progress == 0) { //"receiving"
                iconImageView.setVisibility(View.INVISIBLE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                indeterminateProgressBar.setVisibility(View.VISIBLE);

            } else { //progress == -1 : "not yet downloaded" or progress == 100 : "downloaded"
                iconImageView.setVisibility(View.VISIBLE);
                progressBar.clearAnimation();
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
                indeterminateProgressBar.setVisibility(View.GONE);
            }
        }

    }

}
