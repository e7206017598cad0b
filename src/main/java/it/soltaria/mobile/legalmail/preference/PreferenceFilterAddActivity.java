/*
 * A form for a new filter, built from preference XML. The email field is hidden at first, the
 * validity list shows its chosen label as its summary, and saving sets
 * PreferenceFilterActivity.filterCreated and finishes with RESULT_OK. A PreferenceSpinner in the
 * form calls back into this activity with each new position. The activity shows the email field
 * for any position except 0 and hides it for 0, using the fragment's fields directly.
 */
package it.soltaria.mobile.legalmail.preference;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.soltaria.mobile.legalmail.R;

public class PreferenceFilterAddActivity extends AbstractPreferenceActivity implements
        PreferenceSpinner.PreferenceSpinnerListener {

    /**
     * Kept so the spinner callback can reach the fragment's preferences. Those fields are only
     * filled once the fragment's onCreate has run.
     */
    PreferenceFilterAddFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle("Nuovo filtro");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        fragment = new PreferenceFilterAddFragment();

        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    @Override
    public void OnSelectedItemListener(int p) {
        // Position 0 is the spinner's first item. For example, choosing item 1 adds the email
        // field, and going back to 0 removes it again.
        if (p == 0) {
            fragment.preferenceCondition.removePreference(fragment.preferenceFilterEmail);
        } else {
            fragment.preferenceCondition.addPreference(fragment.preferenceFilterEmail);
        }
    }

    public static class PreferenceFilterAddFragment extends PreferenceFragment {
        @Nullable
        PreferenceSpinner preferenceSpinner = null;
        @Nullable
        Preference preferenceFilterEmail = null;
        @Nullable
        PreferenceCategory preferenceCondition = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_filter_add);

            preferenceCondition = (PreferenceCategory) findPreference("preference_action");
            preferenceFilterEmail = findPreference("preference_action_email");

            // Clicking the email field takes it out of the category.
            preferenceFilterEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The manager searches the whole hierarchy by key and finds nothing once the
                    // field has been removed, so a second removal is skipped.
                    if (preferenceCondition.getPreferenceManager().findPreference("preference_action_email") != null) {
                        preferenceCondition.removePreference(preferenceFilterEmail);
                    }
                    return true;
                }
            });

            final ListPreference preferenceValidity = (ListPreference) findPreference("preference_filter_validity");
            // The summary shows the label, not the stored value: findIndexOfValue turns the value
            // into its index in the entries. For example, a value at index 2 shows entries[2].
            // This requires the current value to be one of the list's values.
            preferenceValidity.setSummary(preferenceValidity.getEntries()[preferenceValidity.findIndexOfValue(preferenceValidity.getValue())]);
            preferenceValidity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String val = (String) newValue;
                    // Uses the incoming value, because the stored value changes only after this
                    // listener returns true.
                    preferenceValidity.setSummary(preferenceValidity.getEntries()[preferenceValidity.findIndexOfValue(val)]);
                    return true;
                }
            });


            Preference savePreference = findPreference("preference_filter_save");
            savePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Set before finishing, so the list screen reads true when it rebuilds its
                    // fragment on RESULT_OK.
                    PreferenceFilterActivity.filterCreated = true;
                    getActivity().setResult(RESULT_OK);
                    getActivity().finish();
                    return true;
                }
            });

            preferenceSpinner = (PreferenceSpinner) findPreference("preference_condition_action");

            // Hidden at the start to match the spinner's initial position 0.
            preferenceCondition.removePreference(preferenceFilterEmail); // REMOVE EMAIL FIELD

            EditTextPreference preferenceFilterName = (EditTextPreference) findPreference("preference_filter_name");
            preferenceFilterName.setDialogTitle("Nome filtro");
            // Prefills a default name that the user can edit in the dialog.
            preferenceFilterName.setText("Inoltro messaggi cifrati");
        }
    }
}
