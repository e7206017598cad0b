/*
 * Opens MARIO's inbox mails with OPEN_MAIL intents and checks screen text for a PEC mail and its
 * envelope, a forwarded .eml attachment, an invoice and an order. Nested views are reached through
 * next, which takes the intent the current MailDetailActivity started and opens a new activity
 * with it. The inbox is fetched before any screen opens.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;

/** A mail opened as the app opens it shows its parts and becomes seen on the server. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailTest extends AppTest {

    /** Opens the screen the activity started last. */
    private static MailDetailActivity next(MailDetailActivity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started intent has to target MailDetailActivity again.
        assertEquals(MailDetailActivity.class.getName(), intent.getComponent().getClassName());
        return openMail(intent);
    }

    private static MailDetailActivity openMail(String mailId) {
        return openMail(new Intent(app(), MailDetailActivity.class).setAction("it.soltaria.mobile.legalmail.OPEN_MAIL")
                .putExtra("mailboxId", MARIO).putExtra("folderId", "INBOX").putExtra("folderName", "Posta in arrivo")
                .putExtra("mailId", mailId));
    }

    private static void shows(MailDetailActivity activity, String... texts) {
        // Waits only for the last text, then checks all of them, with the whole screen text in the
        // failure message.
        waitFor(texts[texts.length - 1], () -> screen(activity).contains(texts[texts.length - 1]));
        String screen = screen(activity);
        for (String text : texts) {
            assertTrue(text + " not in\n" + screen, screen.contains(text));
        }
    }

    @Test
    public void readMail() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        fetchMails(MARIO, "INBOX");

        MailDetailActivity pec = openMail("101");
        shows(pec, "Convocazione assemblea", "Comune di Esempio", "Mario Rossi", "convocazione.pdf",
                "convocazione dell'assemblea del 12 gennaio");
        // runActionJob runs first, so the seen flag is read only after it returns true.
        waitFor("seen on the server", () -> runActionJob() && mailServer.mail(MARIO, "101").get("seen").getAsBoolean());

        shadowOf(pec).clickMenuItem(R.id.mdetail_show_envelope);
        shows(next(pec), "Per conto di: protocollo@pec.comune.example.it", "daticert.xml", "Messaggio di posta certificata");

        MailDetailActivity forward = openMail("103");
        shows(forward, "Paolo Verdi", "Preventivo lavori.eml", "Ti inoltro il preventivo");
        GridView attachments = forward.findViewById(R.id.mdAttachmentGridView);
        // Tapping the first attachment, the .eml, opens it as a mail of its own.
        attachments.performItemClick(attachments.getChildAt(0), 0, 0);
        shows(next(forward), "Edil Example", "preventivo.txt", "in allegato il preventivo richiesto");

        MailDetailActivity invoice = openMail("104");
        shows(invoice, "Sistema di Interscambio", "Fattura n. 1/2026");
        invoice.findViewById(R.id.mdShowInvoiceButton).performClick();
        MailDetailActivity invoiceView = next(invoice);
        // The invoice body goes into the WebView, and html stays null until it is loaded.
        waitFor("invoice", () -> html(invoiceView) != null);
        assertTrue(html(invoiceView), html(invoiceView).contains("Fattura elettronica SdI 8812345"));

        MailDetailActivity order = openMail("105");
        order.findViewById(R.id.mdShowOrderButton).performClick();
        MailDetailActivity orderView = next(order);
        waitFor("order", () -> html(orderView) != null);
        assertTrue(html(orderView), html(orderView).contains("Ordine NSO NSO-4455"));
    }

    /**
     * Returns the data last passed to loadDataWithBaseURL, as the Robolectric shadow records it,
     * or null before any such call.
     */
    private static String html(MailDetailActivity activity) {
        WebView web = activity.findViewById(R.id.mdBodyWebView);
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
