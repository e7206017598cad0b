package it.soltaria.mobile.legalmail.network;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.LegalMail;

/**
 * The error JSON sent by the server with a non-2xx status, e.g. {"code":"E_MESSAGE_NOT_FOUND","message":"..."}.
 * Filled by Gson.
 */
public class ErrorResponseBody implements FailableResponseBody {

    private String code;
    private String message;

    public ErrorResponseBody() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The user-facing text is the string resource named after the code (e.g. R.string.E_NO_PROFILE).
     * @throws Resources.NotFoundException when no string resource has that name
     */
    @NonNull
    @Override
    public String getLocalizedFailureMessage() {
        final Context context = LegalMail.context;
        final Resources res = context.getResources();
        // getIdentifier gives 0 for an unknown or null code, and getString(0) throws NotFoundException.
        return res.getString(res.getIdentifier(String.valueOf(code), "string", context.getPackageName()));
    }

}
