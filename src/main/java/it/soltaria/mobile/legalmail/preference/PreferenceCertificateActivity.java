/*
 * Shows the certificate settings screen on top of the shared preference-activity layout. It sets
 * the title and an add icon on the floating button, then puts a fragment into the content
 * container that inflates preference_certificate.
 */
package it.soltaria.mobile.legalmail.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.soltaria.mobile.legalmail.R;

public class PreferenceCertificateActivity extends AbstractPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle("Gestisci certificati");

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setImageResource(R.drawable.ic_preference_certificate_add);

        // replace keeps a single fragment in the content container even when onCreate runs again
        // after the activity is recreated.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, new PreferenceCertificateFragment())
                .commit();
    }



    public static class PreferenceCertificateFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_certificate);
        }
    }
}
