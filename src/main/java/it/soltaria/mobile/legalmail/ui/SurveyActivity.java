/*
 * Collects a star rating, an optional note and an optional request to be contacted by chat for one
 * support contact, sends them through SupportManager and closes on success. onCreate reads the
 * contact id and, from an optional mailbox id, the account's primary address. Without a contact id
 * the activity finishes before any view is wired. Rating changes enable the send button, and the
 * chat switch decides whether a typed address is needed. A send click runs checkField, locks the
 * form and builds the Survey from state that checkField and the rating listener filled; the
 * callback then finishes or unlocks the form and shows an error dialog.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.support.Survey;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;

public class SurveyActivity extends AppCompatActivity {
    /**
     * Intent extra holding the support contact id; a null or empty value makes onCreate finish at
     * once.
     */
    public static final String EXTRA_CONTACT_ID = "CONTACT_ID";
    /**
     * Optional intent extra with a mailbox id, used only to look up the account whose primary
     * address can go with a chat request.
     */
    public static final String EXTRA_CURRENT_MAILBOX = "CURRENT_MAILBOX";

    private EditText emailReceiver;
    private Button sendSurvey;
    private ProgressBar progressBar;
    private RatingBar ratingBar;
    private EditText noteET;
    private Switch chatEnable;
    /**
     * Contact id from the intent, copied into every Survey this activity builds.
     */
    private String contactId;
    /**
     * Mirrors the chat switch; checkField asks for a valid address only while this is true.
     */
    private boolean chatReport = false;
    /**
     * Trimmed note text, captured by checkField just before each send.
     */
    private String note = "";
    /**
     * Rounded star count as text, set by the rating listener; it stays null until the rating first
     * changes.
     */
    private String ratingStars;
    /**
     * Primary address of the mailbox's account, or empty when there is no mailbox id or no
     * account; when valid it is preferred over a typed address.
     */
    private String email = "";
    /**
     * Address that goes into the Survey; checkField sets it only while the chat switch is on, so
     * otherwise it keeps its last value, empty at first.
     */
    private String tempEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_survey);

        // On tablets the orientation follows the sensor; onResume sets it again.
        if (LegalMail.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);

        String mailboxId = getIntent().getStringExtra(EXTRA_CURRENT_MAILBOX);
        if (mailboxId != null) {
            Account account = AccountUtils.getAccount(mailboxId);
            if (account != null) {
                email = AccountUtils.getPrimaryAddressFor(account);
            }
        }

        // A missing or empty contact id finishes the activity, and initViewElements is then never
        // called, so the view fields stay null.
        if (contactId == null || contactId.isEmpty()) {
            finish();
        } else {
            // Set a toolbar which will replace the action bar.
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear);
            }
            toolbar.setNavigationContentDescription(R.string.close_and_go_back);
            // The close icon goes back through BaseActivity.navigateUpOrBack.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.navigateUpOrBack(SurveyActivity.this, null);
                }
            });

            setTitle(R.string.survey_title);

            initViewElements();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LegalMail.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Looks up every view and wires its listener; the other methods that touch the view fields
     * depend on this having run.
     */
    private void initViewElements() {
        progressBar = (ProgressBar) findViewById(R.id.surveyProgressBar);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Changes from code count too: the stars restored after a recreate are the rating.
                ratingStars = String.valueOf(Math.round(rating));
                // Send is allowed only with at least one star; for example a rating of 3.5 gives
                // ratingStars "4" and enables send, while 0 disables it.
                sendSurvey.setEnabled(rating > 0);
            }
        });

        sendSurvey = (Button) findViewById(R.id.sendSurvey);
        // Starts disabled because no rating has been chosen yet.
        sendSurvey.setEnabled(false);
        sendSurvey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkField also stores the note and the address, so it must run before
                // createSurveyModel reads them.
                if (checkField()) {
                    // The form stays locked while the request is in flight and is unlocked only by
                    // the failure callback.
                    setProgressBar(true);
                    SupportManager.getInstance().sendSurvey(createSurveyModel(), listener());
                }
            }
        });

        emailReceiver = (EditText) findViewById(R.id.receiverEmail);
        // The address field stays hidden unless the chat switch is on and no account address is
        // known.
        emailReceiver.setVisibility(View.GONE);
        emailReceiver.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Clears the error that checkField put on the field once the user returns to it.
                if (hasFocus) {
                    emailReceiver.setError(null);
                }
            }
        });
        noteET = (EditText) findViewById(R.id.note);

        chatEnable = (Switch) findViewById(R.id.switchChat);
        chatEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                chatReport = b;
                // A typed address is asked for only when the user wants a chat and the account
                // gave no address; turning the switch off hides the field again.
                if (b && TextUtils.isEmpty(email)) {
                    if (!TextUtils.isEmpty(email)) {
                        emailReceiver.setText(tempEmail);
                    }
                    emailReceiver.setVisibility(View.VISIBLE);
                } else
                    emailReceiver.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the callback for one send: success closes the survey, failure unlocks the form and
     * shows the error dialog.
     */
    private SupportManager.OnSendSurveyListener listener() {
        return new SupportManager.OnSendSurveyListener() {
            @Override
            public void onSurveyResult(String contactId, boolean sendIsSuccess) {
                if (sendIsSuccess) {
                    finish();
                } else {
                    setProgressBar(false);
                    showErrorDialog();
                }
            }
        };
    }

    private void showErrorDialog() {
        // A dialog needs a live window, so nothing is shown if the activity is already finishing
        // or destroyed when the failure arrives.
        if (!isFinishing() && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.survey_alert_dialog_title)
                    .setMessage(R.string.survey_alert_dialog_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private boolean checkField() {
        note = noteET.getText().toString().trim();
        if (!chatReport) {
            return true;
        } else {
            if (isValidEmail(email)) {
                tempEmail = email;
                return true;
            } else if (isValidEmail(emailReceiver.getText().toString().trim())) {
                tempEmail = emailReceiver.getText().toString().trim();
                return true;
            }
            emailReceiver.setError(getString(R.string.survey_email_error));
        }
        return false;
    }

    private boolean isValidEmail(String email) {
        // Null or empty input is rejected before matching Android's email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads the state left by checkField and the rating listener, so it belongs right after a
     * successful checkField.
     */
    private Survey createSurveyModel() {
        Survey survey = new Survey();
        survey.setContact(contactId);
        survey.setChatReport(chatReport);
        survey.setEmailAddress(tempEmail);
        survey.setNote(note);
        survey.setRating(ratingStars);
        return survey;
    }

    /**
     * Sets clickable and enabled together on the send button.
     */
    private void setSendEnabled(boolean b) {
        sendSurvey.setClickable(b);
        sendSurvey.setEnabled(b);
    }

    /**
     * Locks or unlocks every input, including the address field even while it is hidden.
     */
    private void setEditTextEnabled(boolean b) {
        emailReceiver.setClickable(b);
        emailReceiver.setEnabled(b);
        noteET.setClickable(b);
        noteET.setEnabled(b);
        ratingBar.setClickable(b);
        ratingBar.setEnabled(b);
        chatEnable.setClickable(b);
        chatEnable.setEnabled(b);
    }

    /**
     * True shows the spinner and locks the form, false reverses both; runOnUiThread runs at once
     * on the main thread and posts otherwise, so the send callback may call this from any thread.
     */
    private void setProgressBar(boolean b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(b ? View.VISIBLE : View.GONE);
                setSendEnabled(!b);
                setEditTextEnabled(!b);
            }
        });
    }

}
