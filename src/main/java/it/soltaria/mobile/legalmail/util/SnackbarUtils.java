/*
 * Builds styled Snackbars for success, error and connectivity messages without showing them, so
 * callers must call show() on the result. Success snackbars get a mid_green background and error
 * ones a tomato background, both with white action text, and an action labelled with R.string.undo
 * carries the given listener. The short overloads default to Snackbar.LENGTH_SHORT and forward to
 * the four-argument variants, which do the styling, one taking a string resource and one taking
 * plain text.
 */
package it.soltaria.mobile.legalmail.util;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import it.soltaria.mobile.legalmail.R;

public class SnackbarUtils {

    @NonNull
    public static Snackbar makeGenericSuccess(@NonNull final View view, @NonNull String msg) {
        // Forwards a null listener together with the short duration.
        return makeGenericSuccess(view, msg, Snackbar.LENGTH_SHORT, null);
    }
    @NonNull
    public static Snackbar makeGenericSuccess(@NonNull final View view, @NonNull String msg, View.OnClickListener listener) {
        return makeGenericSuccess(view, msg, Snackbar.LENGTH_SHORT, listener);
    }

    @NonNull
    public static Snackbar makeGenericSuccess(@NonNull final View view, @StringRes int stringId, View.OnClickListener listener) {
        return makeGenericSuccess(view, stringId, Snackbar.LENGTH_SHORT, listener);
    }

    /**
     * The listener is optional here: when it is null the snackbar gets no action button at all.
     */
    @NonNull
    public static Snackbar makeGenericSuccess(@NonNull final View view, @StringRes int stringId, int duration, @Nullable View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, stringId, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.mid_green));
        snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
        if (listener != null) snackbar.setAction(view.getResources().getString(R.string.undo), listener);
        return snackbar;
    }

    @NonNull
    public static Snackbar makeGenericSuccess(@NonNull final View view, @NonNull String msg, int duration, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, msg, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.mid_green));
        snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
        snackbar.setAction(view.getResources().getString(R.string.undo), listener);
        return snackbar;
    }

    /**
     * Takes a resource id and an explicit duration and never adds an action, so there is no
     * listener parameter.
     */
    @NonNull
    public static Snackbar makeGenericError(@NonNull final View view, @StringRes int stringId, int duration) {
        Snackbar snackbar = Snackbar.make(view, stringId, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.tomato));
        snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
        return snackbar;
    }

    @NonNull
    public static Snackbar makeGenericError(@NonNull final View view, @NonNull String msg) {
        // Reaches the four-argument String variant with no listener, so no undo action is added.
        return makeGenericError(view, msg, Snackbar.LENGTH_SHORT, null);
    }

    @NonNull
    public static Snackbar makeGenericError(@NonNull final View view, @NonNull String msg, View.OnClickListener listener) {
        return makeGenericError(view, msg, Snackbar.LENGTH_SHORT, listener);
    }

    /**
     * Every String error overload ends here; the undo action is attached only when a listener is
     * supplied.
     */
    @NonNull
    public static Snackbar makeGenericError(@NonNull final View view, @NonNull String msg, int duration, @Nullable View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, msg, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.tomato));
        snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.white));
        if (listener != null) snackbar.setAction(view.getResources().getString(R.string.undo), listener);
        return snackbar;
    }

    @NonNull
    public static Snackbar makeConnectionWarning(@NonNull final View view) {
        // The duration is given directly in milliseconds, so the warning stays for eight seconds;
        // it sets no action and no action text colour.
        Snackbar snackbar = Snackbar.make(view, view.getContext().getString(R.string.no_connection), 8000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.greyish_brown));
        return snackbar;
    }
}
