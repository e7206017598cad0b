/*
 * Static helpers around the Mail model locate a mail in a collection, build per-mailbox,
 * per-folder and per-mail directories and PDF file paths under the app's files and cache dirs, and
 * turn raw address header strings into display text. Status checks combine the mail's own flags,
 * the folder kind FolderUtils reports for its current and next folder, and operations queued in
 * the ActionManager singleton, so a result can reflect actions not yet applied. Icon selection
 * maps the PEC type and subtype strings, compared case-insensitively with the enum names, to
 * drawable ids from one of two sets chosen per mailbox in SettingsManager.
 */
package it.soltaria.mobile.legalmail.util;

import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.ActionManager;
import it.soltaria.mobile.legalmail.model.Attachment;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.preference.SettingsManager;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.io.FileUtils;

public final class MailUtils {

    public static final int PAGINATION_OFFSET = 30;
    public static final int PAGINATION_INITIAL_INDEX = 0;

    public static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,40}" +
            ")+"
    );

    /**
     * Log tag used by the warning and error calls below.
     */
    private static final String TAG = MailUtils.class.getSimpleName();

    private MailUtils() {}

    public enum SortBy {
        Date, Unseen, Uid
    }

    public enum FilterBy {
        OnlyPec, NoReceipts
    }

    /**
     * Returns the first mail whose mailbox, folder and mail ids all equal the given ones, or null
     * when none matches. ListUtils.select walks the whole collection and collects every match
     * before the first is picked, and "first" follows the collection's iteration order.
     */
    public static @Nullable Mail findMail(@NonNull Collection<Mail> mails,
                                          @NonNull final String mailboxId,
                                          @NonNull final String folderId,
                                          @NonNull final String mailId) {
        List<Mail> mailsFound =  ListUtils.select(mails, new Predicate<Mail>() {
            @Override
            public boolean evaluate(@NonNull Mail mail) {
                return mail.getMailboxId().equals(mailboxId) &&
                        mail.getFolderId().equals(folderId)  &&
                        mail.getMailId().equals(mailId);
            }
        });

        return mailsFound.isEmpty() ? null : mailsFound.get(0);
    }

    /**
     * Converts HTML to styled text through HtmlConverter; only an IndexOutOfBoundsException is
     * caught, logged and turned into null, while any other exception reaches the caller.
     */
    public static @Nullable Spanned fromHtml(final @NonNull String source) {
        try {
            return HtmlConverter.htmlToSpanCustom(source);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Error on getting spanned from html text", e);
            return null;
        }
    }

    // returns the base directory where attachments should be stored.
    private static Uri baseUriForMailboxes() {
        // Resolves to <filesDir>/mailboxes; appendEncodedPath adds the segment without
        // percent-encoding it.
        return Uri.fromFile(LegalMail.context.getFilesDir())
                .buildUpon().appendEncodedPath("mailboxes").build();
    }

    private static void createPathIfNotExist(@NonNull String path) {
        try {
            // forceMkdir also creates any missing parent directories and does nothing if the
            // directory already exists; a failure is only logged, so callers still get the path
            // back even when no directory was made.
            FileUtils.forceMkdir(new File(path));
        } catch (IOException e) {
            Log.w(TAG, "Directory '" + path + "' not created: " + e.getLocalizedMessage());
        }
    }

    /**
     * Turns every '/' into '-' so the mail id becomes a single path segment, e.g. "12/3" becomes
     * "12-3".
     */
    private static String normalizeMailId(@NonNull String mailId) {
        return mailId.replace("/", "-");
    }

    private static String pathForAttachments(@NonNull String mailboxId,
                                             @NonNull String folderId,
                                             @NonNull String mailId) {
        // Builds <filesDir>/mailboxes/<mailboxId>/<folderId>/<normalized mailId>; the mailbox and
        // folder ids are appended as given and only the mail id is normalized. Example: mailbox
        // "mb1", folder "INBOX" and mail "12/3" give <filesDir>/mailboxes/mb1/INBOX/12-3.
        return baseUriForMailboxes().buildUpon()
                .appendEncodedPath(mailboxId)
                .appendEncodedPath(folderId)
                .appendEncodedPath(normalizeMailId(mailId))
                .build()
                .getPath();
    }

    public static String pathForAttachments(@NonNull Mail mail, boolean createDirIfNeeded) {
        return pathForAttachments(mail.getMailboxId(), mail.getFolderId(), mail.getMailId(),
                createDirIfNeeded);
    }

    public static String pathForAttachments(@NonNull String mailboxId,
                                            @NonNull String folderId,
                                            @NonNull String mailId,
                                            boolean createDirIfNeeded) {
        // The path is computed first and the directory is created only on request, so with false
        // the returned directory may not exist yet.
        String path = pathForAttachments(mailboxId, folderId, mailId);

        if (createDirIfNeeded)
            createPathIfNotExist(path);

        return path;
    }

    // returns the base cache directory where attachments should be stored.
    private static Uri baseCacheUriForMailboxes() {
        // Same layout as the files-dir variant, but rooted at <cacheDir>/mailboxes.
        return Uri.fromFile(LegalMail.context.getCacheDir())
                .buildUpon().appendEncodedPath("mailboxes").build();
    }

    private static String cachePathForAttachments(@NonNull String mailboxId,
                                             @NonNull String folderId,
                                             @NonNull String mailId) {
        // Mirrors the stored path segment for segment, so a mail's cached and stored files sit at
        // the same relative path under different roots.
        return baseCacheUriForMailboxes().buildUpon()
                .appendEncodedPath(mailboxId)
                .appendEncodedPath(folderId)
                .appendEncodedPath(normalizeMailId(mailId))
                .build()
                .getPath();
    }

    public static String cachePathForAttachments(@NonNull Mail mail, boolean createDirIfNeeded) {
        return cachePathForAttachments(mail.getMailboxId(), mail.getFolderId(), mail.getMailId(),
                createDirIfNeeded);
    }

    public static String cachePathForAttachments(@NonNull String mailboxId,
                                            @NonNull String folderId,
                                            @NonNull String mailId,
                                            boolean createDirIfNeeded) {
        // As in the stored variant, the directory is created only when createDirIfNeeded is true.
        String path = cachePathForAttachments(mailboxId, folderId, mailId);

        if (createDirIfNeeded)
            createPathIfNotExist(path);

        return path;
    }

    public static @NonNull File fileForPdf(@NonNull String mailboxId,
                                           @NonNull String folderId,
                                           @NonNull String mailId) {
        // The PDF is named after the normalized mail id inside the mail's own directory, e.g. mail
        // "12/3" gives .../12-3/12-3.pdf; the directory is not created here, so whoever writes the
        // file must create it first.
        return new File(pathForAttachments(mailboxId, folderId, mailId, false),
                normalizeMailId(mailId) + ".pdf");
    }

    public static @NonNull File fileForPdfInvoice(@NonNull String mailboxId,
                                           @NonNull String folderId,
                                           @NonNull String mailId) {
        // The current invoice show mode from SettingsManager is added to the name, giving
        // .../12-3/12-3_<mode>.pdf, so each mode has its own file and changing the setting changes
        // which file this points to.
        return new File(pathForAttachments(mailboxId, folderId, mailId, false),
                normalizeMailId(mailId) + "_" + SettingsManager.getInvoiceShowMode() +".pdf");
    }

    public static @NonNull File fileForPdf(@NonNull Mail mail) {
        return fileForPdf(mail.getMailboxId(), mail.getFolderId(), mail.getMailId());
    }

    public static @NonNull File fileForPdfInvoice(@NonNull Mail mail) {
        return fileForPdfInvoice(mail.getMailboxId(), mail.getFolderId(), mail.getMailId());
    }

    public static @NonNull File cacheFileForPDF(@NonNull String mailboxId,
                                           @NonNull String folderId,
                                           @NonNull String mailId) {
        // Same file name as fileForPdf but under the cache directory tree, again without creating
        // the directory.
        return new File(cachePathForAttachments(mailboxId, folderId, mailId, false),
                normalizeMailId(mailId) + ".pdf");
    }

    public static @NonNull File cacheFileForPDF(@NonNull Mail mail) {
        return cacheFileForPDF(mail.getMailboxId(), mail.getFolderId(), mail.getMailId());
    }

    /**
     * The string contains multiple adresses
     * with no carriage returns, ',' chars used as a separator, etc
     * When multiple addresses are present, show them as one well-separated, compact list
     *
     * @return adresses
     */
    public static @NonNull String compattedToAddresses(@NonNull Mail mail) {
        return compattedAddresses(mail.getToAddresses());
    }

    public static @NonNull String formattedToAddresses(@NonNull Mail mail) {
        return formattedAddresses(mail.getToAddresses());
    }

    public static @NonNull String formattedFromAddresses(@NonNull Mail mail) {
        StringBuilder addresses = new StringBuilder();
                if (!TextUtils.isEmpty(mail.getFromDisplayName()) &&
                    !TextUtils.isEmpty(mail.getFromEmail()) &&
                    !mail.getFromEmail().equals(mail.getFromDisplayName())) {
                    addresses.append(mail.getFromDisplayName()).append(' ');
                }

                addresses.append(mail.getFromEmail());

        return addresses.toString();
    }

    public static @NonNull String compattedCcAddresses(@NonNull Mail mail) {
        return compattedAddresses(mail.getCcAddresses());
    }

    public static @NonNull String formattedCcAddresses(@NonNull Mail mail) {
        return formattedAddresses(mail.getCcAddresses());
    }

    public static @NonNull String compattedAddresses(@Nullable String addresses) {
        // Null input gives an empty string rather than an exception.
        if (addresses == null)
            return "";

        StringBuilder toContacts = new StringBuilder();
        StringTokenizer st = new StringTokenizer(addresses, ",");
        while (st.hasMoreTokens()) {
            String contact = st.nextToken();
            StringTokenizer contactTokenizer = new StringTokenizer(contact, "\"<>");
            int tokenCount = contactTokenizer.countTokens();
            if (tokenCount == 1) {
                toContacts.append(contactTokenizer.nextToken());
            }
            else if (tokenCount == 2) {
                toContacts.append(contactTokenizer.nextToken());
            }
            else {
                toContacts.append(contact);
            }

            // The separator goes only between contacts, never after the last one.
            if (st.hasMoreTokens())
                toContacts.append(", ");
        }

        return toContacts.toString();
    }

    public static @NonNull String formattedAddresses(@Nullable String addresses) {
        if (addresses == null)
            return "";

        StringBuilder toAddresses = new StringBuilder();
        StringTokenizer st = new StringTokenizer(addresses, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            StringTokenizer tokenizer = new StringTokenizer(token, "\"<>");
            int tokenCount = tokenizer.countTokens();
            if (tokenCount == 1) {
                toAddresses.append(tokenizer.nextToken());
            }
            else if (tokenCount == 2) {
                String name = tokenizer.nextToken();
                String email = tokenizer.nextToken();
                if (!TextUtils.isEmpty(name) && !email.equals(name))
                    toAddresses.append(name).append(' ');
                toAddresses.append(email);
            }
            else {
                toAddresses.append(token);
            }

            if (st.hasMoreTokens())
                toAddresses.append("\n");
        }

        return toAddresses.toString();
    }

    public static String displayNameFromAddress(String address) {
        StringTokenizer shortDisplayNameTokenizer = new StringTokenizer(address , "\"<>");

        if (shortDisplayNameTokenizer.countTokens() > 0) {
            return shortDisplayNameTokenizer.nextToken();
        } else {
            return address;
        }
    }

    public static String emailFromAddress(String address) {
        StringTokenizer emailTokenizer = new StringTokenizer(address , "\"<>");

        if (emailTokenizer.countTokens() == 2) {
            emailTokenizer.nextToken();
            return emailTokenizer.nextToken();
        } else {
            return emailTokenizer.nextToken();
        }
    }

    public static int attachmentsSize(@NonNull Mail mail) {
        // Sums the reported size of every attachment into an int; a mail with no attachments gives
        // 0.
        int size = 0;

        for (Attachment att : mail.getAttachments())
            size += att.getSize();

        return size;
    }

    public static boolean isOrWillBeMovedToFolder(@NonNull String mailboxId, @NonNull String folderId, @NonNull Mail mail) {
        // True when the mail already sits in the given folder, or when the ActionManager has a
        // pending move of it to that folder.
        return (mail.getMailboxId().equals(mailboxId) && mail.getFolderId().equals(folderId)) ||
               ActionManager.getInstance().willBeMovedToFolder(mailboxId, folderId, mail);
    }

    public static boolean isDraft(@NonNull Mail mail) {
        // Either the mail's own draft flag or a draft current folder counts.
        return mail.isDraft() || FolderUtils.isDraft(mail.getMailboxId(), mail.getFolderId());
    }

    public static boolean isOutbox(@NonNull Mail mail) {
        // Only the pending next folder is checked; a mail with no next folder is never reported as
        // outbox.
        return mail.getNextFolderId() != null &&
               FolderUtils.isOutbox(mail.getMailboxId(), mail.getNextFolderId());
    }

    public static boolean isSent(@NonNull Mail mail) {
        // Any of three sources counts: the sent flag, a sent current folder, or a sent pending
        // next folder.
        return mail.isSent() ||
                FolderUtils.isSent(mail.getMailboxId(), mail.getFolderId()) ||
                ((mail.getNextFolderId() != null) && FolderUtils.isSent(mail.getMailboxId(), mail.getNextFolderId()));
    }

    public static boolean isSpam(@NonNull Mail mail) {
        // && binds tighter than ||, so the next-folder test runs only when a next folder is set.
        return mail.isSpam() ||
               FolderUtils.isSpam(mail.getMailboxId(), mail.getFolderId()) ||
               mail.getNextFolderId() != null &&
                FolderUtils.isSpam(mail.getMailboxId(), mail.getNextFolderId());
    }

    public static boolean isOrWillBeSeen(@NonNull Mail mail) {
        // A pending mark-as-unseen overrides both the seen flag and a pending mark-as-seen; for
        // example, a seen mail queued as unseen gives false.
        return (mail.isSeen() ||
                ActionManager.getInstance().willBeMarkedAsSeen(mail)) &&
                !ActionManager.getInstance().willBeMarkedAsUnseen(mail);
    }

    public static boolean isTrash(@NonNull Mail mail) {
        // Same three-way test as isSpam, applied to trash folders.
        return mail.isTrash() ||
               FolderUtils.isTrash(mail.getMailboxId(), mail.getFolderId()) ||
               mail.getNextFolderId() != null &&
                FolderUtils.isTrash(mail.getMailboxId(), mail.getNextFolderId());
    }

    public static boolean isOrWillBeDeleted(@NonNull Mail mail) {
        // Counts both the trash state and a deletion queued in the ActionManager.
        return isTrash(mail) ||
               ActionManager.getInstance().willBeDeleted(mail);
    }

    public static boolean willBeMovedElsewhere(@NonNull Mail mail) {
        // The checks run in priority order: deletion, spam, sending, then a plain move. The first
        // kind that applies decides, and it counts as moving only when the current folder is not
        // already of that kind. Example: a mail already in the trash folder passes isTrash, so the
        // result is false and the move queue is never consulted.
        if (isOrWillBeDeleted(mail))
            return !FolderUtils.isTrash(mail.getMailboxId(), mail.getFolderId());

        if (isOrWillBeSpam(mail))
            return !FolderUtils.isSpam(mail.getMailboxId(), mail.getFolderId());

        if (isOrWillBeSent(mail))
            return !FolderUtils.isSent(mail.getMailboxId(), mail.getFolderId());

        // mail has been moved by the user into another folder
        return ActionManager.getInstance().willBeMoved(mail);
    }

    public static boolean isOrWillBeSent(@NonNull Mail mail) {
        // Counts the sent flag, a sent pending next folder, or an outbox next folder; unlike
        // isSent, the current folder is not consulted.
        return mail.isSent() ||
               mail.getNextFolderId() != null &&
                FolderUtils.isSent(mail.getMailboxId(), mail.getNextFolderId()) ||
               isOutbox(mail);
    }

    public static boolean isOrWillBeSpam(@NonNull Mail mail) {
        // A pending mark-as-not-spam overrides both the current spam state and a pending
        // mark-as-spam.
        return (isSpam(mail) ||
                ActionManager.getInstance().willBeMarkedAsSpam(mail)) &&
                !ActionManager.getInstance().willBeMarkedAsNotSpam(mail);
    }

    public static @NonNull Set<Mail> getMailsWillBeIntoFolder(@NonNull String mailboxId, @NonNull String folderId) {
        // For a spam folder the incoming set is the mails queued to be marked as spam in that
        // mailbox, not the move queue; every other folder uses the queued moves.
        if (FolderUtils.isSpam(mailboxId, folderId))
            return getMailsWillBeMarkedAsSpam(mailboxId);

        return ActionManager.getInstance().getMailsWillBeMovedToFolder(mailboxId, folderId);
    }

    /**
     * This and the next two methods delegate straight to the ActionManager queues, without the
     * spam-folder special case above.
     */
    public static @NonNull Set<Mail> getMailsWillBeMovedToFolder(@NonNull String mailboxId, @NonNull String folderId) {
        return ActionManager.getInstance().getMailsWillBeMovedToFolder(mailboxId, folderId);
    }

    public static @NonNull Set<Mail> getMailsWillBeDeleted(@NonNull String mailboxId) {
        return ActionManager.getInstance().getMailsWillBeDeleted(mailboxId);
    }

    public static @NonNull Set<Mail> getMailsWillBeMarkedAsSpam(@NonNull String mailboxId) {
        return ActionManager.getInstance().getMailsWillBeMarkedAsSpam(mailboxId);
    }

    /**
     * Mail type strings are upper-cased and compared with these names through name(); they are
     * never parsed with valueOf.
     */
    public enum PecType {
        NONPEC,
        BUSTA,
        RICEVUTA,
        AVVISO,
        PREAVVISO,
        ECCEZIONE
    }

    /**
     * The icon methods parse mail subtypes with valueOf after upper-casing, so a subtype string
     * must equal one of these names apart from case.
     */
    public enum PecSubType {
        BUSTA_DI_TRASPORTO,
        BUSTA_DI_ANOMALIA,
        RICEVUTA_DI_ACCETTAZIONE,
        RICEVUTA_DI_AVVENUTA_CONSEGNA,
        RICEVUTA_DI_PRESA_IN_CARICO,
        AVVISO_DI_NON_ACCETTAZIONE,
        AVVISO_DI_NON_ACCETTAZIONE_PER_VIRUS,
        AVVISO_DI_MANCATA_CONSEGNA,
        AVVISO_DI_MANCATA_CONSEGNA_PER_VIRUS,
        AVVISO_DI_RILEVAZIONE_VIRUS,
        PREAVVISO_DI_MANCATA_CONSEGNA_PER_SCADENZA,
    }

    public static int mailTypeDrawable(@NonNull Mail mail){
        // The per-mailbox alternative-icon setting selects secondaryIconSet; otherwise
        // primaryIconSet is used.
        if (SettingsManager.isAlternativeIconSet(mail.getMailboxId()))
            return secondaryIconSet(mail);
        else
            return primaryIconSet(mail);
    }

    // Picks the list icon from the PEC type and subtype of the mail
    public static @DrawableRes int primaryIconSet(@NonNull Mail mail) {
        String messageType = mail.getPecType();
        PecSubType pecSubType = null;

        // An empty or null PEC type gives the unknown icon before the sent and draft flags are
        // checked, so a sent mail without a PEC type still shows the unknown icon.
        if (TextUtils.isEmpty(messageType))
            return R.drawable.ic_mail_list_unknow;

        String pecTypeString = messageType.toUpperCase();

        // Sent and draft flags take precedence over any PEC type.
        if (mail.isSent()) {
            return R.drawable.ic_mail_list_sent;
        } else if (mail.isDraft()) {
            return R.drawable.ic_mail_list_draft;
        } else if (pecTypeString.equals(PecType.NONPEC.name()) && mail.getPecSubType() == null) {
            return R.drawable.ic_mail_list_unknow;
        } else if (pecTypeString.equals(PecType.BUSTA.name())) {
            // Subtypes that do not belong to this branch, such as a receipt subtype under BUSTA,
            // fall to the default unknown icon.
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case BUSTA_DI_TRASPORTO:
                    return R.drawable.ic_mail_list_lock;
                case BUSTA_DI_ANOMALIA:
                    return R.drawable.ic_mail_list_anomala;
                default:
                    return R.drawable.ic_mail_list_unknow;
            }
        } else if (pecTypeString.equals(PecType.RICEVUTA.name())) {
            // Example: type "ricevuta" with subtype "ricevuta_di_avvenuta_consegna" upper-cases to
            // RICEVUTA and RICEVUTA_DI_AVVENUTA_CONSEGNA and gives the check_bis icon.
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case RICEVUTA_DI_ACCETTAZIONE:
                case RICEVUTA_DI_PRESA_IN_CARICO:
                    return R.drawable.ic_mail_list_check;

                case RICEVUTA_DI_AVVENUTA_CONSEGNA:
                    return R.drawable.ic_mail_list_check_bis;
                default:
                    return R.drawable.ic_mail_list_unknow;
            }
        } else if (pecTypeString.equals(PecType.AVVISO.name())) {
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            // Every non-acceptance, non-delivery and virus warning shares the negative icon.
            switch (pecSubType) {
                case AVVISO_DI_NON_ACCETTAZIONE:
                case AVVISO_DI_NON_ACCETTAZIONE_PER_VIRUS:
                case AVVISO_DI_MANCATA_CONSEGNA:
                case AVVISO_DI_MANCATA_CONSEGNA_PER_VIRUS:
                case AVVISO_DI_RILEVAZIONE_VIRUS:
                    return R.drawable.ic_mail_list_negative;
                default:
                    return R.drawable.ic_mail_list_unknow;
            }
        } else if (pecTypeString.equals(PecType.PREAVVISO.name())) {
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case PREAVVISO_DI_MANCATA_CONSEGNA_PER_SCADENZA:
                    return R.drawable.ic_mail_list_negative;
                default:
                    return R.drawable.ic_mail_list_unknow;
            }
        }


        // Reached by a NONPEC mail that has a subtype and by ECCEZIONE, since neither has a branch
        // above.
        return R.drawable.ic_mail_list_unknow;
    }

    // Picks the alternative list icon from the PEC type and subtype of the mail
    public static @DrawableRes int secondaryIconSet(@NonNull Mail mail) {
        // Same decision order as primaryIconSet, mapped to the drawables whose names end in
        // "_old".
        String messageType = mail.getPecType();
        PecSubType pecSubType;

        if (TextUtils.isEmpty(messageType))
            return R.drawable.ic_mail_list_unknow;

        messageType = messageType.toUpperCase();

        if (mail.isSent()) {
            return R.drawable.ic_mail_list_sent_old;
        } else if (mail.isDraft()) {
            return R.drawable.ic_mail_list_draft_old;
        } else if (messageType.equals(PecType.NONPEC.name()) && mail.getPecSubType() == null) {
            return R.drawable.ic_mail_list_unknow_old;
        } else if (messageType.equals(PecType.BUSTA.name())) {
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case BUSTA_DI_TRASPORTO:
                    return R.drawable.ic_mail_list_lock_old;
                case BUSTA_DI_ANOMALIA:
                    return R.drawable.ic_mail_list_anomala_old;
                default:
                    return R.drawable.ic_mail_list_unknow_old;
            }
        } else if (messageType.equals(PecType.RICEVUTA.name())) {
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case RICEVUTA_DI_ACCETTAZIONE:
                case RICEVUTA_DI_PRESA_IN_CARICO:
                    return R.drawable.ic_mail_list_check_old;

                case RICEVUTA_DI_AVVENUTA_CONSEGNA:
                    return R.drawable.ic_mail_list_check_bis_old;
                default:
                    return R.drawable.ic_mail_list_unknow_old;
            }
        } else if (messageType.equals(PecType.AVVISO.name())) {
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case AVVISO_DI_NON_ACCETTAZIONE:
                case AVVISO_DI_NON_ACCETTAZIONE_PER_VIRUS:
                case AVVISO_DI_MANCATA_CONSEGNA:
                case AVVISO_DI_MANCATA_CONSEGNA_PER_VIRUS:
                case AVVISO_DI_RILEVAZIONE_VIRUS:
                    // Warnings and the pre-warning reuse the primary set's negative drawable
                    // rather than an "_old" variant.
                    return R.drawable.ic_mail_list_negative;
                default:
                    return R.drawable.ic_mail_list_unknow_old;
            }
        } else if (messageType.equals(PecType.PREAVVISO.name())) {
            pecSubType = PecSubType.valueOf(mail.getPecSubType().toUpperCase());

            switch (pecSubType) {
                case PREAVVISO_DI_MANCATA_CONSEGNA_PER_SCADENZA:
                    return R.drawable.ic_mail_list_negative;
                default:
                    return R.drawable.ic_mail_list_unknow_old;
            }
        }


        return R.drawable.ic_mail_list_unknow_old;
    }

    public static boolean isEnvelope(@NonNull Mail mail) {
        String pecType = mail.getPecType();
        // Case-insensitive, so "busta" and "BUSTA" both count; an empty or null type gives false.
        return !TextUtils.isEmpty(pecType) && PecType.BUSTA.name().equals(pecType.toUpperCase());
    }

    public static boolean isReceipt(@NonNull Mail mail) {
        String pecType = mail.getPecType();
        // Same case-insensitive test, for receipts.
        return !TextUtils.isEmpty(pecType) && PecType.RICEVUTA.name().equals(pecType.toUpperCase());
    }

    public static boolean isWarning(@NonNull Mail mail) {
        String pecType = mail.getPecType();
        // Both AVVISO and PREAVVISO count as warnings.
        return !TextUtils.isEmpty(pecType) &&
                (PecType.AVVISO.name().equals(pecType.toUpperCase()) ||
                 PecType.PREAVVISO.name().equals(pecType.toUpperCase()));
    }

    public static boolean canBeMarkAsSpam(@NonNull Mail mail) {
        String pecSubType = mail.getPecSubType();
        // Only anomaly envelopes qualify, matched case-insensitively on the subtype; an empty or
        // null subtype gives false.
        return !TextUtils.isEmpty(pecSubType) &&
                PecSubType.BUSTA_DI_ANOMALIA.name().equals(pecSubType.toUpperCase());
    }

    public static boolean isValidEmail(@Nullable final CharSequence target) {
        // matches() requires the whole sequence to fit the pattern, so leading or trailing spaces
        // fail; null gives false.
        return target != null && EMAIL_ADDRESS.matcher(target).matches();
    }

    public enum MessageType {
        IMAP_MESSAGE,
        IMAP_EML_MESSAGE
    }
}
