package it.soltaria.mobile.legalmail.network;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.soltaria.mobile.legalmail.model.Mail;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the bulk calls acting on a set of mails (delete, move, mark as spam). The local state of
 * the mails is kept by ActionManager, so a success just returns the requested mails; a failure
 * reports all of them with the error code.
 */
public abstract class MailActionNetworkCall extends BulkNetworkCall<JsonElement, MailActionNetworkCall.Request, MailActionNetworkCall.ResponseBody, ErrorResponseBody, MailActionNetworkCall.Response, Mail> {

    MailActionNetworkCall(@NonNull String tag, @NonNull String successTag, @NonNull String failureTag) {
        super(tag, successTag, failureTag);
    }

    @NonNull
    @Override
    protected ErrorResponseBody parseFailureResponseBody(@NonNull retrofit2.Response<ResponseBody> response) throws IOException {
        // The error body can be consumed only once.
        JsonElement errorJson = new JsonParser().parse(response.errorBody().string());
        return new Gson().fromJson(errorJson, ErrorResponseBody.class);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnSuccess(int responseCode, @NonNull ResponseBody body) {
        return new Response(responseCode, body, request.mails);
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnFailure(int responseCode, @NonNull ErrorResponseBody body, @NonNull String failMessage) {
        Map<Mail, String> failedMails = new HashMap<>();
        for (Mail mail : request.mails) {
            failedMails.put(mail, body.getCode());
        }
        return new Response(responseCode, body, failedMails, getLocalizedFailureMessage(failedMails));
    }

    @NonNull
    @Override
    protected Response evaluateResponseOnException(@NonNull Exception ex, @NonNull String defaultMessage) {
        return new Response(ex, defaultMessage);
    }

    public static class Request extends BulkNetworkCall.Request<JsonElement> {

        @NonNull
        final List<Mail> mails;

        /** Call-specific values, e.g. the destination folder of a move or the spam action. */
        @NonNull
        public final Object[] params;

        Request(@NonNull JsonElement body, @NonNull String mailboxId, @NonNull List<Mail> mails, Object... params) {
            super(body, mailboxId);
            this.mails = mails;
            this.params = params;
        }
    }

    /**
     * The success body, filled by Gson; the calls read nothing from it, so an empty object does.
     */
    public static class ResponseBody {
    }

    public static class Response extends BulkNetworkCall.Response<ResponseBody, ErrorResponseBody, Mail> {

        Response(int statusCode, @NonNull ResponseBody body, @NonNull List<Mail> mails) {
            super(statusCode, body, mails);
        }

        Response(int statusCode, @NonNull ErrorResponseBody body, @NonNull Map<Mail, String> failedMails, @NonNull String message) {
            super(statusCode, body, failedMails, message);
        }

        Response(@NonNull Exception ex, @NonNull String message) {
            super(ex, message);
        }
    }
}
