/*
 * Preference row whose widget area holds a spinner filled from the values array. The chosen index
 * is kept in selectedPosition and applied again on every bind. Callers must assign values before
 * the row is bound.
 */
package it.soltaria.mobile.legalmail.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;

public class PreferenceConditionitem extends Preference implements AdapterView.OnItemSelectedListener{
    @Nullable
    Spinner spinner = null;
    @Nullable
    String[] values = null;
    /**
     * Starts at 0, so the first value is selected until the user chooses another.
     */
    private int selectedPosition = 0;
    public PreferenceConditionitem(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PreferenceConditionitem(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        // The widget layout must contain spinnerCondition, which onBindView looks up on each bind.
        setWidgetLayoutResource(R.layout.preference_condition_item);
    }

    @Override
    protected void onBindView(@NonNull View view) {
        super.onBindView(view);
        spinner = (Spinner) view.findViewById(R.id.spinnerCondition);
        // The adapter is rebuilt on every bind from values and uses the application context; a
        // null values array makes this constructor throw.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LegalMail.context, R.layout.preference_spinner_dropdown_item, values);
        adapter.setDropDownViewResource(R.layout.preference_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Every bind restores the last chosen item, so an earlier choice is kept across
        // rebinds.
        spinner.setSelection(selectedPosition, true);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, @NonNull View view, int position, long id) {
        ((TextView)view).setTextColor( LegalMail.context.getResources().getColor(R.color.black__87));
        selectedPosition = position;
        spinner.setSelection(position,true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
