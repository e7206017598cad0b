/*
 * Shows a filter-management settings screen whose encoded-filter entry appears only after a filter
 * has been saved. The floating button opens PreferenceFilterAddActivity with request code 1. That
 * screen sets the shared static flag filterCreated before it finishes with RESULT_OK. On that
 * result this activity detaches and re-attaches its fragment, so the fragment's onCreateView runs
 * again and adds or removes the entry according to the flag.
 */
package it.soltaria.mobile.legalmail.preference;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.soltaria.mobile.legalmail.R;

public class PreferenceFilterActivity extends AbstractPreferenceActivity {

    public static final String TAG = "PreferenceFilterA";

    /**
     * Static, so it is shared with PreferenceFilterAddActivity and lasts only as long as the
     * process. Only that activity's save handler sets it to true, and no shown code resets it.
     */
    static boolean filterCreated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle("Gestisci filtri");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageResource(R.drawable.ic_preference_filter_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PreferenceFilterActivity.this, PreferenceFilterAddActivity.class);
                // Request code 1 must match the check in onActivityResult, or the fragment is not
                // refreshed after a save.
                startActivityForResult(intent, 1);
            }
        });


        // The tag is what lets onActivityResult find this fragment again.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new PreferenceFilterFragment(), PreferenceFilterFragment.TAG)
                .commit();
    }

    public static class PreferenceFilterFragment extends PreferenceFragment {
        public static final String TAG = "PreferenceFilterActivity$PreferenceFilterFragment";

        private PreferenceScreen prefFilter;
        private Preference prefFilterEncoded;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_filter);

            // The cast requires "pref_filter" to be declared as a PreferenceScreen in the XML.
            prefFilter = (PreferenceScreen) findPreference("pref_filter");
            prefFilterEncoded = findPreference("pref_filter_encoded");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Runs every time the view is rebuilt. On first opening the flag is false and the
            // entry is removed; after a save and the detach/attach below, the flag is true and the
            // entry is added back.
            if (filterCreated) {
                prefFilter.addPreference(prefFilterEncoded);
            } else {
                prefFilter.removePreference(prefFilterEncoded);
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // Detach and re-attach the fragment so that its preferences are rebuilt
                PreferenceFilterFragment preferenceFragment = (PreferenceFilterFragment)
                        getFragmentManager().findFragmentByTag(PreferenceFilterFragment.TAG);
                if (preferenceFragment != null) {
                    // Detaching and attaching in one transaction rebuilds the view while keeping
                    // the fragment instance, so onCreate is not run again but onCreateView is.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.detach(preferenceFragment);
                    ft.attach(preferenceFragment);
                    ft.commit();
                }
            }
        }
        // Reached for every request code, not only 1.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
