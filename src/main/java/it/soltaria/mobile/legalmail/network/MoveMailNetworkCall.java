/*
 * Moves a list of mails within one mailbox to a destination folder, reusing MailActionNetworkCall
 * for response handling. The factory builds a body with the mails' ids under "messagesSet" and a
 * deleteSource flag, and passes the destination folder id to the Request, from which
 * destinationFolderId reads it back. Only the failure message, the Retrofit call and its
 * description are defined here.
 */
package it.soltaria.mobile.legalmail.network;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class MoveMailNetworkCall extends MailActionNetworkCall {

    public static final String TAG = "MoveMailNetCall";
    public static final String SUCCESS_EVENT_TAG = TAG + "Success";
    public static final String FAILURE_EVENT_TAG = TAG + "Failure";

    private MoveMailNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @NonNull
    @Override
    protected String getLocalizedFailureMessage(@NonNull Map<Mail, String> failureResults) {
        Context context = LegalMail.context;
        try {
            Resources res = context.getResources();
            // The failure count selects the plural form of the message.
            return res.getQuantityString(R.plurals.error_move_mail_bulk_failed, failureResults.size());
        } catch (Resources.NotFoundException ex) {
            // English fallback used when the plural resource is missing, e.g. "Failed to move 2
            // mail".
            return "Failed to move " + failureResults.size() + " mail";
        }
    }

    @NonNull
    @Override
    protected Call<ResponseBody> retrofitCall() {
        // Mailbox id and destination folder go as separate arguments, and the JSON body as the
        // third.
        return NetworkManager.getInstance().service.moveMail(request.mailboxId, destinationFolderId(), request.requestBody.getAsJsonObject());
    }

    @NonNull
    @Override
    protected String callDescription() {
        return MessageFormat.format("moving mails ''{0}'' to ''{1}'' for mailboxId ''{2}''", request.requestBody, destinationFolderId(), request.mailboxId);
    }

    @NonNull
    private String destinationFolderId() {
        // The cast expects the first request parameter to be the destination folder id given to
        // the Request in the factory below; a request built another way must keep it there.
        return (String) request.params[0];
    }

    @NonNull
    public static MoveMailNetworkCall newMoveMailNetworkCall(@NonNull String mailboxId, @NonNull List<Mail> mailsToMove, @NonNull String destinationFolderId, boolean deleteSource) {
        JsonObject body = new JsonObject();
        body.add("messagesSet", NetworkManager.createMailIdsJsonArray(mailsToMove));
        // The caller's deleteSource value is sent as is.
        body.addProperty("deleteSource", deleteSource);
        return newMoveMailNetworkCall(new Request(body, mailboxId, mailsToMove, destinationFolderId));
    }

    @NonNull
    public static MoveMailNetworkCall newMoveMailNetworkCall(@NonNull MailActionNetworkCall.Request request) {
        MoveMailNetworkCall networkCall = new MoveMailNetworkCall();
        networkCall.request = request;
        return networkCall;
    }
}
