/*
 * Deletes a list of mails on the server through the shared MailActionNetworkCall base class. This
 * class supplies the Retrofit call, the log description, a plural failure message based on how
 * many mails failed, and a factory that builds the Request from the mail ids, the mailboxId and
 * the mails themselves.
 */
package it.soltaria.mobile.legalmail.network;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Mail;

import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Wraps the "delete mail(s)" network call to the cloud.
 *
 * <p>Instances of this class are meant to be disposable, i.e. one-shot : once created, they must
 * be used for a single network call and then discarded. Use {@link #newDeleteMailNetworkCall}
 * to create instances.
 */
public class DeleteMailNetworkCall extends MailActionNetworkCall {

    public static final String SUCCESS_EVENT_TAG = "DeleteMailNetCallSuccess";
    public static final String FAILURE_EVENT_TAG = "DeleteMailNetCallFailure";
    public static final String TAG = "DeleteMailNetCall";

    /**
     * Private, so instances come only from the factories, which assign request.
     */
    private DeleteMailNetworkCall() {
        super(TAG, SUCCESS_EVENT_TAG, FAILURE_EVENT_TAG);
    }

    @Override
    @NonNull
    protected Call<ResponseBody> retrofitCall() {
        // Only the array of mail ids is sent. mailboxId is not passed to this call.
        return NetworkManager.getInstance().service.deleteMail(request.requestBody.getAsJsonArray());
    }

    @Override
    @NonNull
    protected String callDescription() {
        return "deleting mails '" + request.requestBody + "' for mailboxId '" + request.mailboxId + "'";
    }

    @Override
    @NonNull
    protected String getLocalizedFailureMessage(@NonNull Map<Mail, String> mailsFailingRegister) {
        // Reads resources through the static LegalMail.context.
        final Resources resources = LegalMail.context.getResources();
        try {
            // The plural form is chosen from the number of failed mails, e.g. 1 gives the singular
            // form and 3 gives the plural form.
            return resources.getQuantityString(R.plurals.error_mail_delete_bulk_failed, mailsFailingRegister.size());
        } catch (Resources.NotFoundException e) {
            // Fallback if the plural resource is missing, e.g. "Failed to delete 3 mail".
            return "Failed to delete " + mailsFailingRegister.size() + " mail";
        }
    }

    @NonNull
    public static DeleteMailNetworkCall newDeleteMailNetworkCall(@NonNull String mailboxId,
                                                                 @NonNull List<Mail> mails) {
        // The ids array becomes the body, and the mails list is kept in the Request too.
        return newDeleteMailNetworkCall(new Request(NetworkManager.createMailIdsJsonArray(mails), mailboxId, mails));
    }

    @NonNull
    public static DeleteMailNetworkCall newDeleteMailNetworkCall(@NonNull Request request) {
        final DeleteMailNetworkCall networkCall = new DeleteMailNetworkCall();
        networkCall.request = request;
        return networkCall;
    }
}
