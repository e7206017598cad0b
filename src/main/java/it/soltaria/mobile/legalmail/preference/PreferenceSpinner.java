/*
 * A preference whose widget area holds a Spinner with two fixed text items. It reports each change
 * of selection to its host, which must implement PreferenceSpinnerListener. The last position is
 * kept in currentPosition, so a rebuilt view shows the same item and picking the already-selected
 * item reports nothing.
 */
package it.soltaria.mobile.legalmail.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;

public class PreferenceSpinner extends Preference implements AdapterView.OnItemSelectedListener {

    @Nullable
    private Spinner spinner = null;
    /**
     * Starts at 0, the first item. The host treats position 0 as the state with the email field
     * hidden.
     */
    int currentPosition = 0;
    PreferenceSpinnerListener preferenceSpinnerListener;
    /**
     * The constructor's context is cast to the listener in onAttachedToActivity, so it must be the
     * hosting activity.
     */
    Context context;

    public PreferenceSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The widget layout must contain R.id.spinnerPreference, which onCreateView looks up.
        setWidgetLayoutResource(R.layout.preference_spinner);
    }

    public PreferenceSpinner(Context context, AttributeSet attrs) {
        // The two-argument form is the one used when the preference is inflated from XML.
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        try {
            // A host that does not implement the interface fails at attach time, not at the first
            // selection.
            preferenceSpinnerListener = (PreferenceSpinnerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PreferenceSpinnerListener");
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        spinner = (Spinner) view.findViewById(R.id.spinnerPreference);

        // Items are fixed: position 0 is the first string and position 1 the second.
        ArrayAdapter adapter = new ArrayAdapter(LegalMail.context,
                R.layout.preference_spinner_dropdown_item,
                new String[]{"Inoltra messaggio cifrato a", "utente@posta.example"});

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // The listener is already set, so this selection reaches onItemSelected. Because the
        // position equals currentPosition, no callback is sent.
        spinner.setSelection(currentPosition, true);
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, @NonNull View view, int position, long id) {
        ((TextView) view).setTextColor(LegalMail.context.getResources().getColor(R.color.black__87));
        // Only real changes are reported. For example, moving from 0 to 1 calls the host with 1,
        // while reselecting 1 does nothing.
        if (currentPosition != position) {
            currentPosition = position;
            preferenceSpinnerListener.OnSelectedItemListener(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected, the first item is selected again.
        spinner.setSelection(0, true);
    }

    public interface PreferenceSpinnerListener {
        void OnSelectedItemListener(int p);
    }
}
