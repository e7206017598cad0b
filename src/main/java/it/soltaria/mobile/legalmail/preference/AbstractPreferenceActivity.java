package it.soltaria.mobile.legalmail.preference;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.soltaria.mobile.legalmail.R;

/**
 * Shell of the preference screens: a toolbar with up navigation, the R.id.content container for
 * the subclass's PreferenceFragment, the R.id.fab button (subclasses show or hide it) and the
 * coordinator layout that anchors snackbars.
 */
public abstract class AbstractPreferenceActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected View coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_preference);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        toolbar = findViewById(R.id.toolbar);
        // A toolbar that has a title when it becomes the action bar keeps the titles set later on
        // it, instead of getting the activity label back in onPostCreate.
        toolbar.setTitle(getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
