/*
 * Callback contract for mail actions: each method takes one or more messages as varargs, and
 * deletion has a separate overload for drafts.
 */
package it.soltaria.mobile.legalmail.ui;

import androidx.annotation.NonNull;

import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Mail;

public interface MailActionListener {

    void onMoveAction(@NonNull Mail...mails);

    void onDeleteAction(@NonNull Mail...mails);

    void onDeleteAction(@NonNull Draft...drafts);

    void onSeenAction(@NonNull Mail...mails);

    void onUnseenAction(@NonNull Mail...mails);

    void onMarkAsSpamAction(@NonNull Mail...mails);

    void onMarkAsNotSpamAction(@NonNull Mail...mails);
}
