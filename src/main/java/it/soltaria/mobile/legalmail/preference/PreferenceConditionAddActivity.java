/*
 * Screen for adding a mail-filter condition. It hides the floating button and inflates the
 * condition preference XML. It then fills the two spinner rows with field names and comparison
 * types, and pre-fills the text of the content dialog. Tapping the save row only closes the
 * activity.
 */
package it.soltaria.mobile.legalmail.preference;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.soltaria.mobile.legalmail.R;

public class PreferenceConditionAddActivity extends AbstractPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle("Aggiungi condizione");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);


        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, new PreferenceConditionAddFragment())
                .commit();
    }



    public static class
     PreferenceConditionAddFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_filter_condition_add);

            // Returning true marks the click as handled; finishing the host activity is the only
            // action the save row takes.
            findPreference("preference_condition_save").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    PreferenceConditionAddFragment.this.getActivity().finish();
                    return true;
                }
            });


            // values is set during onCreate, before the list is bound, because
            // PreferenceConditionitem.onBindView builds its spinner adapter from values.
            PreferenceConditionitem campo = (PreferenceConditionitem) findPreference("preference_condition_campo");
            campo.values = new String[]{"Mittente","Destinatario","CC","Oggetto","Dimensione","Destinatario o CC", "Id del messaggio"};

            PreferenceConditionitem type = (PreferenceConditionitem) findPreference("preference_condition_tipo");
            // Each string here becomes one spinner entry; the spinner shows the first one until
            // the user picks another.
            type.values = new String[]{  "Contiene","Non contiene","Finisce con","Non finisce con","Inizia con","Non inizia con","Uguale a","Non uguale a"};

            EditTextPreference content =  (EditTextPreference) findPreference("preference_condition_content");
            content.setDialogTitle("Contenuto");
            content.setText("user@mail.example");

        }
    }
}
