/*
 * Marks or unmarks a batch of mails as spam with one request, reusing the MailActionNetworkCall
 * flow for sending and evaluating the result. The factory builds a JSON body holding an action
 * string and the mail id set, and also passes the action into the Request. action() reads the
 * first request parameter back as that action, to choose both the log description and the plural
 * failure message.
 */
package it.soltaria.mobile.legalmail.network;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;

import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class MarkMailAsSpamNetworkCall extends MailActionNetworkCall {
    public static final String TAG = "MarkMailAsSpamNetCall";

    public static final String SUCCESS_EVENT_TAG = "MarkMailAsSpamNetCallSuccess";

    public static final String FAILURE_EVENT_TAG = "MarkMailAsSpamNetCallFailure";

    private static final String MARK_AS_NOT_SPAM = "MARK_AS_NOT_SPAM";

    private static final String MARK_AS_SPAM = "MARK_AS_SPAM";

    private MarkMailAsSpamNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected String getLocalizedFailureMessage(@NonNull Map<Mail, String> failedMailsHashMap) {
        Resources resources = LegalMail.context.getResources();
        try {
            // Any action other than MARK_AS_SPAM gets the not-spam message.
            if (MARK_AS_SPAM.equals(action())) {
                return resources.getQuantityString(
                        R.plurals.error_mark_mail_as_spam_bulk_failed,
                        failedMailsHashMap.size());
            } else {
                return resources.getQuantityString(
                        R.plurals.error_mark_mail_as_not_spam_bulk_failed,
                        failedMailsHashMap.size());
            }
        } catch (Resources.NotFoundException exception) {
            // Used when the plural resource is missing. For example, a failed spam marking of two
            // mails gives "Failed to MARK_AS_SPAM 2 mails".
            return "Failed to " + action() + " " + failedMailsHashMap.size() + " mails";
        }
    }

    @NonNull
    @Override
    protected Call<ResponseBody> retrofitCall() {
        // The request body is the JsonObject built in the factory, with action and messagesSet
        // keys.
        return NetworkManager.getInstance().service.markMailAsSpam(request.requestBody.getAsJsonObject());
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "marking as " + (MARK_AS_SPAM.equals(action()) ? "spam" : "not spam") + " '" + request.requestBody + "' for mailboxId '" + request.mailboxId + "'";
    }

    @NonNull
    private String action() {
        // Casts the first request parameter, which the factory sets to the action string.
        return (String) request.params[0];
    }

    @NonNull
    public static MarkMailAsSpamNetworkCall newMarkMailAsSpamNetworkCall(@NonNull String mailboxId, @NonNull List<Mail> mailList, boolean flag) {
        // A flag of true sends MARK_AS_SPAM and false sends MARK_AS_NOT_SPAM.
        String action = flag ? MARK_AS_SPAM : MARK_AS_NOT_SPAM;
        JsonObject data = new JsonObject();
        data.addProperty("action", action);
        data.add("messagesSet", NetworkManager.createMailIdsJsonArray(mailList));
        return newMarkMailAsSpamNetworkCall(new Request(data, mailboxId, mailList, action));
    }

    @NonNull
    public static MarkMailAsSpamNetworkCall newMarkMailAsSpamNetworkCall(@NonNull Request request) {
        MarkMailAsSpamNetworkCall networkCall = new MarkMailAsSpamNetworkCall();
        // The constructor is private, so the request is assigned here before the call is returned.
        networkCall.request = request;
        return networkCall;
    }
}
