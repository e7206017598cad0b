/*
 * Drives the add-mailbox flow end to end under Robolectric. The login screen is filled first with
 * an empty password, then a wrong one, then the right one, and each try is checked for its error
 * text, the state of the next button and whether an account is stored. After the right password,
 * the intent that the login screen starts is used to build a MailListActivity, and the intent that
 * screen starts opens the alias screen. Each activity is built from the intent the one before it
 * started, so the steps must run in this order.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;

/** Adding a mailbox from the login screen, its errors, and the alias step after it. */
@RunWith(RobolectricTestRunner.class)
public class AddMailboxTest extends AppTest {

    @Test
    public void addMailboxOpensInboxAndStoresAlias() {
        NewMailboxActivity login = Robolectric.buildActivity(NewMailboxActivity.class).setup().get();
        EditText user = login.findViewById(R.id.nmUserIdEditText);
        EditText password = login.findViewById(R.id.nmPasswordEditText);
        TextInputLayout userLayout = login.findViewById(R.id.nmUserIdTextInpuLayout);

        // An empty password, while its field is being edited, is refused with an error.
        user.setText(BIANCHI);
        // Focus moves to the password field first, so the emptied text is checked as live input;
        // the error is then read from the user-id layout, not the password one.
        password.requestFocus();
        password.setText("");
        assertEquals(login.getString(R.string.error_newmailbox_malformed_credentials), String.valueOf(userLayout.getError()));
        assertTrue(!login.findViewById(R.id.nmNextButton).isEnabled());

        // A wrong password: the server's refusal is shown and the live chat is offered.
        password.setText("wrong");
        login.findViewById(R.id.nmNextButton).performClick();
        // The server call does not finish before performClick returns, so the test polls until the
        // live-chat button shows rather than asserting right after the click.
        waitFor("the refusal", () -> login.findViewById(R.id.nmLiveChatButton).getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.E_SESSION_WRONG_CREDENTIALS), String.valueOf(userLayout.getError()));
        // A refused login leaves no account behind, so the account checked later is created only
        // by the successful try.
        assertTrue(AccountUtils.getAccount(BIANCHI) == null);

        // The right password: auth, mailbox info and folder list, then the inbox with the alias step.
        password.setText(BIANCHI_PASSWORD);
        login.findViewById(R.id.nmNextButton).performClick();
        // The login screen finishing marks the end of the auth, mailbox-info and folder-list
        // calls; only after that is its started intent read.
        waitFor("the mailbox added", login::isFinishing);
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(BaseActivity.ACTION_OPEN_MAILBOX, open.getAction());
        assertEquals(BIANCHI, open.getStringExtra("mailboxId"));
        Account account = AccountUtils.getAccount(BIANCHI);
        assertNotNull(account);

        MailListActivity list = Robolectric.buildActivity(MailListActivity.class, open).setup().get();
        // The list screen starts the alias step only after the inbox has loaded, so the next
        // started activity is read once a known inbox subject is on screen.
        waitFor("the inbox", () -> screen(list).contains("POSTA CERTIFICATA: Notifica atto"));
        Intent aliasStep = shadowOf(list).getNextStartedActivity();
        assertEquals(NewMailboxAliasActivity.class.getName(), aliasStep.getComponent().getClassName());

        NewMailboxAliasActivity alias = Robolectric.buildActivity(NewMailboxAliasActivity.class, aliasStep).setup().get();
        ((EditText) alias.findViewById(R.id.nmaAliasEditText)).setText("  Studio  ");
        alias.findViewById(R.id.nmaFinishButton).performClick();
        // The alias was typed with surrounding spaces, and it is stored trimmed.
        assertEquals("Studio", AccountUtils.getMailboxAliasFor(account));
        assertTrue(alias.isFinishing());
    }
}
