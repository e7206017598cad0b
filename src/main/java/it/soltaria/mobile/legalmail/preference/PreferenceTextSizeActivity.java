/*
 * Lets the user pick a text size for titles and content with a seek bar, previewing it on two
 * sample text views. onCreate restores the stored step and sizes, applies them, then attaches a
 * listener that maps each step to a fixed pair of sizes. Every change is written back through
 * saveValue, and loadValue reads it on the next launch.
 */
package it.soltaria.mobile.legalmail.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.ui.BaseActivity;

public class PreferenceTextSizeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView contentText;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_text_size);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.pref_settings_textsize_title));

        setSupportActionBar(toolbar);
        toolbar.setNavigationContentDescription(R.string.close_and_go_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.navigateUpOrBack(PreferenceTextSizeActivity.this, null);
            }
        });

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        titleText = (TextView) findViewById(R.id.titolo);
        contentText = (TextView) findViewById(R.id.contenuto);

        seekBar = (SeekBar) findViewById(R.id.SeekBar_TextSize);

        // The defaults match step 1 (18 and 16), so a first launch shows the smallest step.
        final int seekValue = loadValue ("seek_value", 1);
        final int titleSize = loadValue ("title_size", 18);
        final int contentSize = loadValue ("content_size", 16);

        titleText.setTextSize(titleSize);
        contentText.setTextSize(contentSize);
        // Progress is restored before the listener is attached, so restoring it does not rewrite
        // the stored values.
        seekBar.setProgress(seekValue);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            // Runs for user drags and for programmatic changes alike. seek_value is saved before
            // the switch, so a position outside 1 to 3 is stored while the displayed and stored
            // sizes stay as they were.
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                seekBar.setProgress(progressValue);
                saveValue("seek_value", progressValue);

                // Each step adds 2 to both sizes, and the content stays 2 below the title: step 2
                // gives a title of 20 and content of 18.
                switch (progressValue){
                    case 1:
                        titleText.setTextSize(18);
                        contentText.setTextSize(16);
                        saveValue ("title_size", 18);
                        saveValue ("content_size", 16);
                        break;
                    case 2:
                        titleText.setTextSize(20);
                        contentText.setTextSize(18);
                        saveValue ("title_size", 20);
                        saveValue ("content_size", 18);
                        break;
                    case 3:
                        titleText.setTextSize(22);
                        contentText.setTextSize(20);
                        saveValue ("title_size", 22);
                        saveValue ("content_size", 20);
                        break;
                }
            }
        });
    }

    /**
     * Each key lives in its own preferences file named after the key, so a value is found only
     * when loadValue and saveValue get the same name.
     */
    private int loadValue (String name, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
        return prefs.getInt(name, defaultValue);
    }

    private void saveValue (String name, int value){
        SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(name, value);
        // apply writes in the background and returns no result.
        editor.apply();
    }
}
