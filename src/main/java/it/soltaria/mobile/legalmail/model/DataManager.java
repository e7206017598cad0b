package it.soltaria.mobile.legalmail.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.util.AttachmentUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.MailUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/*
 * Classe di gestione del database locale.
 *
 * Ogni operazione su Realm (oggetti e database) dovrebbe following le seguenti regole:
 *
 * > I metodi che restituiscono "List<T>" restituiscono righe non gestite dunque le modifiche scomparirebbero senza un
 *    esplicito salvataggio (copyToRealmOrUpdate(List<T>)
 * > I metodi che restituiscono "RealmResults<T>" restituiscono collezioni gestite dunque le modifiche verrebbero mantenute
 *    automaticamente. Dunque ogni ultima modifica dovrebbe seguire quanto sotto illustrato.
 * > Ogni update dovrebbe avvenire in:
 *     a) una transazione bloccante oppure
 *     b) una transazione asincrona con successo.
 * > Ogni delete dovrebbe avvenire:
 *     a) all'interno del metodo di gestione che restituisce la collezione "RealmResults<T>" per salvare la logica di
 *        gestione, recupero, modifica e delete all'interno dello stesso punto.
 *     oppure (opportunamente documentata)
 *     b) esternamente fornendo il metodo che recupera (RealmResults<T>) sia da indicazione in documentazione della
 *        necessità di eseguere il metodo praticamente sempre all'interno di transazione.
 * > Preferire i metodi che non richiedano l'istanza di Realm tranne in casi particolari (per esempio che si espostano
 *   a chiamare in loop).
 * > Sconsigliato chiamare altri metodi all'interno dei success/error dei handleError().
 */
public final class DataManager {

    public static final String TAG = "DataManager";

    private static final String LOG_DELETING = "Deleting %s ...";
    private static final String LOG_DELETE_DONE = "...delete %s > DONE";
    private static final String LOG_DELETE_ATTACHMENT_FAILED = "...delete %s > FAILED (attachment does not exist)";
    private static final String LOG_DELETE_FOLDER_FAILED = "...delete %s > FAILED (folder does not exist)";
    private static final String LOG_DELETE_MAIL_FAILED = "...delete %s > FAILED (mail does not exist)";
    private static final String LOG_DELETE_MAILBOX_FAILED = "...delete %s > FAILED (mailbox does not exist)";

    @NonNull
    private HashMap<String, Boolean> alreadyAskedSMSState  = new HashMap<>();

    public static final String PRIMARY_KEY_VALUE = "primaryKey";
    private static DataManager instance;

    private boolean isAskingForBiometric;

    @Nullable
    private String lockedDraftPrimaryKey;

    @NonNull
    public static synchronized DataManager getInstance() {
        // Lazy singleton. Synchronization makes the constructor, and so createConfig, run only
        // once. LegalMail.context must be set before the first call.
        if (instance == null) {
            instance = new DataManager(LegalMail.context);
        }
        return instance;
    }

    private DataManager(@NonNull Context context) {
        RealmDependencies.createConfig(context);
    }


    /**
     * Genera la chiave primaria di un oggetto di tipo {@link Action}.
     * @param mailboxId Indirizzo email.
     * @return {@link Action#getPrimaryKey()}
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String primaryKeyForAction(@NonNull String mailboxId) {
        // The random UUID makes each call return a new key, so creating an action twice stores two
        // rows.
        return "action:" + mailboxId + ":" + UUID.randomUUID();
    }

    /**
     * Genera la chiave primaria di un oggetto di tipo {@link Mailbox}.
     * @param mailboxId Indirizzo email.
     * @return {@link Mailbox#getPrimaryKey()}
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String primaryKeyForMailbox(@NonNull String mailboxId) {
        // The key comes from Objects.hash, so it is the same for the same address on every call,
        // and writes for that address replace the same row. Example: Objects.hash("a") is 31 * 1 +
        // 97 = 128, stored as "128".
        return String.valueOf(Objects.hash(mailboxId));
    }

    /**
     * Genera la chiave primaria di un oggetto di tipo {@link Folder}.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @return {@link Folder#getPrimaryKey()}
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String primaryKeyForFolder(@NonNull String mailboxId, @NonNull String folderId) {
        // Same scheme over both ids, so argument order matters. Example: ("a", "b") gives (31 +
        // 97) * 31 + 98 = 4066.
        return String.valueOf(Objects.hash(mailboxId, folderId));
    }

    /**
     * Genera la chiave primaria di un oggetto di tipo {@link Mail}.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @return {@link Mail#getPrimaryKey()}
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String primaryKeyForMail(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        // Same scheme over the three ids. The resulting key depends only on them, so recreating a
        // mail with the same ids targets the same row.
        return String.valueOf(Objects.hash(mailboxId, folderId, mailId));
    }

    /**
     * Genera la chiave primaria di un oggetto di tipo {@link Draft}.
     * @param mailboxId Indirizzo email.
     * @return {@link Draft#getPrimaryKey()}
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String primaryKeyForDraft(@NonNull String mailboxId) {
        // The random UUID gives every draft a new key, even for the same mailbox and the same
        // source mail.
        return "draft:" + mailboxId + ":" + UUID.randomUUID();
    }

    /**
     * Genera la chiave primaria di un oggetto di tipo {@link Attachment}.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @param attachmentId Identificativo dell'allegato.
     * @return {@link Attachment#getPrimaryKey()}
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static String primaryKeyForAttachment(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String attachmentId) {
        return String.valueOf(Objects.hash(mailboxId, folderId, mailId, attachmentId));
    }

    /**
     * Genera il lock di un oggetto di tipo {@link Draft}.
     * @param draft Bozza di cui <i>lockare</i> la primaryKey.
     */
    public synchronized void lock(@NonNull Draft draft) {
        // Only one draft can be locked at a time; locking another draft replaces the previous
        // lock.
        lockedDraftPrimaryKey = draft.getPrimaryKey();
    }

    /**
     * Genera la chiusura del lock di un oggetto di tipo {@link Draft}.
     * @param draft Bozza di cui <i>unlockare</i> la primaryKey.
     */
    public synchronized void unlock(@NonNull Draft draft) {
        // Clears the lock only when this draft holds it, so unlocking a different draft leaves the
        // current lock in place.
        if (isLocked(draft)) lockedDraftPrimaryKey = null;
    }

    /**
     * Controlla se una bozza è <i>lockata</i> in base a come appare la primaryKey storata in memoria.
     * @param draft Bozza da controllare.
     */
    public synchronized boolean isLocked(@NonNull Draft draft) {
        return lockedDraftPrimaryKey != null && lockedDraftPrimaryKey.equals(draft.getPrimaryKey());
    }

    /**
     * Metodo unico che prende un oggetto realm, ne ricava la chiave primaria in base al tipo e lo elimina.
     * Le bozze attualmente <i>lockate</i> non vengono eliminate.
     *
     * @param realm istanza Realm.
     * @param object Oggetto da eliminare.
     */
    @Deprecated
    public void deleteObject(@NonNull Realm realm, @NonNull RealmObject object) {
        String primaryKey;
        if (object instanceof Action) {
            primaryKey = ((Action) object).getPrimaryKey();
        } else if (object instanceof Mail) {
            primaryKey = ((Mail) object).getPrimaryKey();
        } else if (object instanceof Attachment) {
            primaryKey = ((Attachment) object).getPrimaryKey();
        } else if (object instanceof Folder) {
            primaryKey = ((Folder) object).getPrimaryKey();
        } else if (object instanceof Mailbox) {
            primaryKey = ((Mailbox) object).getPrimaryKey();
        } else if (object instanceof Draft) {
            Draft draft = (Draft) object;
            primaryKey = draft.getPrimaryKey();
            // A locked draft is kept with only a warning, so callers such as deleteDrafts cannot
            // tell it was skipped.
            if (isLocked(draft)) {
                Log.w(TAG, "Skipping delete for " + draft + " because it is currently locked!");
                return;
            }
        } else {
            Log.w(TAG, "Delete for '" + object.toString() + "' objects not handled!");
            return;
        }
        // Deletes every row of the object's class with that key, which needs an active write
        // transaction on realm. Actions, mails, attachments, folders and mailboxes are removed
        // here with no cascade and no in-progress action check.
        RealmResults<?> objects = realm.where(object.getClass()).equalTo(PRIMARY_KEY_VALUE, primaryKey).findAll();
        objects.deleteAllFromRealm();
        Log.d(TAG, "deleteObject(" + object.toString()+ ") > DONE");
    }

    /*
     * [ACTIONS SECTION]
     */

    /**
     * Crea un'azione da eseguire.
     * @param mailboxId Indirizzo email.
     * @return {@link Action}
     */
    @NonNull
    public Action createAction(@NonNull String mailboxId, @NonNull ActionType type) {
        final Action action = new Action();
        action.setPrimaryKey(primaryKeyForAction(mailboxId));
        action.setMailboxId(mailboxId);
        action.setType(type.name());
        // New actions start with 5 in executionAttempts.
        action.setExecutionAttempts(LegalMail.ACTION_EXECUTION_ATTEMPTS);
        return action;
    }

    @Deprecated
    @NonNull
    List<Action> fetchAllActions() {
        try (Realm realm = Realm.getDefaultInstance()) {
            final RealmResults<Action> queryRes = realm.where(Action.class).sort("timestamp", Sort.ASCENDING).findAll();
            Log.d(TAG, "fetchAllActions() > " + queryRes.size() + " actions fetched!");
            for (Action action : queryRes){
                Log.d(TAG, "> " + action);
            }
            // The realm closes when the try block ends, so the managed results are copied first;
            // the copies stay readable afterwards. Actions come oldest first by timestamp.
            return realm.copyFromRealm(queryRes);
        }
    }

    /**
     * Recupera l'azione in base alla chiave primaria.
     * @param realm Instanza Realm.
     * @param primaryKey Chiave primaria.
     * @return {@link Action} oppure {@code null}
     */
    @Nullable
    public Action fetchManagedAction(@NonNull Realm realm, @NonNull String primaryKey) {
        final Action queryRes = realm.where(Action.class).equalTo(PRIMARY_KEY_VALUE, primaryKey).findFirst();
        Log.d(TAG, "fetchAction(" + primaryKey + ") > " + queryRes);
        return queryRes;
    }

    /*
     * [MAILBOX SECTION]
     */

    /**
     * Crea una nuova mailbox.
     * @param mailboxId Indirizzo email.
     * @return {@link Mailbox}
     */
    @NonNull
    public Mailbox createMailbox(@NonNull String mailboxId){
        Mailbox mailbox = new Mailbox();
        mailbox.setMailboxId(mailboxId);
        mailbox.setPrimaryKey(primaryKeyForMailbox(mailboxId));
        return mailbox;
    }

    /**
     * Recupera una mailbox.
     * @param mailboxId Indirizzo email.
     * @return {@link Mailbox}
     */
    @Deprecated
    @Nullable
    private Mailbox fetchMailbox(@NonNull String mailboxId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The copy returned by fetchMailbox(realm, ...) stays valid after this realm closes.
            return fetchMailbox(realm, mailboxId);
        }
    }

    /**
     * Recupera una mailbox.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @return {@link Mailbox}
     */
    @Nullable
    public Mailbox fetchMailbox(@NonNull Realm realm, @NonNull String mailboxId) {
        Mailbox queryRes = realm.where(Mailbox.class).equalTo(PRIMARY_KEY_VALUE, primaryKeyForMailbox(mailboxId)).findFirst();
        Log.d(TAG, "fetchMailbox(" + mailboxId + ") > " + queryRes);
        // Returns an unmanaged copy, so edits need an explicit write back.
        return queryRes == null ? null : realm.copyFromRealm(queryRes);
    }

    /**
     * Elimina una mailbox fornendo l'indirizzo email.
     * @param mailboxId Indirizzo email.
     * @param cascadeDelete Canella a cascata.
     */
    @Deprecated
    public void deleteMailbox(@NonNull String mailboxId, boolean cascadeDelete) {
        try (Realm realm = Realm.getDefaultInstance()) {
            deleteMailbox(realm, mailboxId, cascadeDelete);
        }
    }

    /**
     * Elimina una mailbox fornendo l'indirizzo email.
     * @param realm istanza internalmente aperta per contestualizzare l'operazione.
     * @param mailboxId Indirizzo email.
     * @param cascadeDelete Canella a cascata.
     */
    public void deleteMailbox(@NonNull Realm realm, @NonNull String mailboxId, boolean cascadeDelete) {
        Log.d(TAG, "deleteMailbox(" + mailboxId + ", " + cascadeDelete + ")");

        final Mailbox managedMailbox = realm.where(Mailbox.class).equalTo(PRIMARY_KEY_VALUE, primaryKeyForMailbox(mailboxId)).findFirst();

        Log.i(TAG, String.format(LOG_DELETING, managedMailbox));
        if (managedMailbox == null) {
            Log.w(TAG, String.format(LOG_DELETE_MAILBOX_FAILED, mailboxId));
            return;
        }

        // The mailbox was looked up on this same instance, so the managed row is still valid
        // inside the transaction. executeTransaction begins its own write transaction, so this
        // method must not be called while realm is already in one. deleteFolder and deleteMail, by
        // contrast, need one to be open. If the cascade throws, the whole transaction, mailbox
        // included, is cancelled.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm newRealm) {
                // Folders, and through them their mails and attachments, are removed before the
                // mailbox row.
                if (cascadeDelete) {
                    deleteFolders(newRealm, fetchFolders(newRealm, mailboxId), true);
                }
                Log.i(TAG, String.format(LOG_DELETE_DONE, managedMailbox));
                managedMailbox.deleteFromRealm();
            }
        });
    }

    /*
     * [FOLDER SECTION]
     */

    /**
     * Crea una cartella.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @return {@link Folder}
     */
    @NonNull
    public Folder createFolder(@NonNull String mailboxId, @NonNull String folderId) {
        Folder folder = new Folder();
        folder.setMailboxId(mailboxId);
        folder.setFolderId(folderId);
        folder.setPrimaryKey(primaryKeyForFolder(mailboxId, folderId));
        return folder;
    }

    /**
     * Recupera una cartella.
     * @param realm Istanza realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @return {@link Folder}
     */
    @Nullable
    public Folder fetchFolder(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId) {
        @Nullable Folder queryRes = fetchManagedFolder(realm, primaryKeyForFolder(mailboxId, folderId));
        return queryRes == null ? null : realm.copyFromRealm(queryRes);
    }

    /**
     * Recupera una cartella.
     * @param realm Istanza di realm.
     * @param primaryKey Chiave primaria della Folder da fetchare.
     * @return {@link Folder}
     */
    @Nullable
    public Folder fetchManagedFolder(@NonNull Realm realm, @NonNull String primaryKey) {
        final Folder queryRes = realm.where(Folder.class).equalTo(PRIMARY_KEY_VALUE, primaryKey).findFirst();
        Log.d(TAG, "fetchFolder(" + primaryKey + ") > " + queryRes);
        return queryRes;
    }

    /**
     * Recupera tutte le cartelle per una certa mailbox.
     * @param mailboxId Indirizzo email.
     * @return {@link Folder}
     */
    @Deprecated
    @NonNull
    private List<Folder> fetchFolders(@NonNull String mailboxId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return fetchFolders(realm, mailboxId);
        }
    }

    /**
     * Recupera tutte le cartelle per una certa mailbox.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @return {@link Folder}
     */
    @NonNull
    public List<Folder> fetchFolders(@NonNull Realm realm, @NonNull String mailboxId) {
        return fetchFolders(realm ,mailboxId, new FolderUtils.SystemFolder[0]);
    }

    /**
     * Recupera tutte le cartelle per una certa mailbox.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param exceptionsPaths esclude determinati path.
     * @return {@link Folder}
     */
    @NonNull
    public List<Folder> fetchFolders(@NonNull Realm realm ,@NonNull String mailboxId, @NonNull FolderUtils.SystemFolder... exceptionsPaths) {
        return realm.copyFromRealm(fetchManagedFolders(realm, mailboxId, exceptionsPaths));
    }

    /**
     * Recupera tutte le cartelle per una certa mailbox.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param exceptionsPaths esclude determinati path.
     * @return {@link Folder}
     */
    @NonNull
    public RealmResults<Folder> fetchManagedFolders(@NonNull Realm realm, @NonNull String mailboxId, @NonNull FolderUtils.SystemFolder... exceptionsPaths) {
        // Each exception path adds a "realPath does not contain" condition, joined with AND. A
        // folder is therefore dropped if its realPath contains any given path as a substring.
        // Results are sorted by displayOrder ascending and stay managed.
        RealmQuery<Folder> queryFolder = realm.where(Folder.class).equalTo("mailboxId", mailboxId);
        queryFolder.beginGroup();
        for (FolderUtils.SystemFolder exceptions : exceptionsPaths) {
            queryFolder.not().contains("realPath", exceptions.realPath);
        }
        queryFolder.endGroup();
        queryFolder.sort("displayOrder", Sort.ASCENDING);
        final RealmResults<Folder> queryRes = queryFolder.findAll();
        Log.d(TAG, "fetchFolders(" + mailboxId + ", " + Arrays.toString(exceptionsPaths) + ") > " + queryRes.size() + " folders fetched!");
        return queryRes;
    }

    /**
     * Elimina una lista di cartelle (spesso proveniente da una get).
     * @param realm Istanza di realm.
     * @param folders Lista di folders.
     * @param cascadeDelete Cancellazione a cascata.
     */
    public void deleteFolders(@NonNull Realm realm, @NonNull List<Folder> folders, boolean cascadeDelete) {
        Log.d(TAG, "deleteFolders(" + folders + ", " + cascadeDelete + ")");
        for (Folder folder : folders) {
            deleteFolder(realm, folder, cascadeDelete);
        }
    }

    /**
     * Elimina una cartella.
     * @param realm Istanza di realm.
     * @param folder Cartella da eliminare.
     * @param cascadeDelete Cancellazione a cascata.
     */
    public void deleteFolder(@NonNull Realm realm, @NonNull Folder folder, boolean cascadeDelete) {
        Log.d(TAG, "deleteFolder(" + folder + ", " + cascadeDelete + ")");

        // Re-fetches the managed row by key because folder is usually an unmanaged copy from
        // fetchFolders. Must run inside a write transaction, since deleteFromRealm needs one.
        final Folder managedFolder = fetchManagedFolder(realm, folder.getPrimaryKey());
        if (managedFolder != null) {
            Log.i(TAG, String.format(LOG_DELETING, managedFolder));
            if (cascadeDelete) {
                // includeNext is false, so only mails whose folderId is this folder are removed.
                // The sort order has no effect here, and drafts are not touched.
                deleteMails(realm, fetchMails(realm, folder.getMailboxId(), folder.getFolderId(), false, false, MailUtils.SortBy.Date), true);
            }
            managedFolder.deleteFromRealm();
            // Logs the passed folder, because the managed row can no longer be read after
            // deleteFromRealm.
            Log.i(TAG, String.format(LOG_DELETE_DONE, folder));
        }
        else { Log.w(TAG, String.format(LOG_DELETE_FOLDER_FAILED, folder)); }

    }

    /*
     * [MAIL SECTION]
     */

    /**
     * Crea una mail.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @return {@link Mail}
     */
    @NonNull
    public Mail createMail(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        Mail mail = new Mail();
        mail.setPrimaryKey(primaryKeyForMail(mailboxId, folderId, mailId));
        mail.setMailboxId(mailboxId);
        mail.setFolderId(folderId);
        // A new mail starts with nextFolderId equal to its folderId.
        mail.setNextFolderId(folderId);
        mail.setMailId(mailId);
        return mail;
    }

    /**
     * Crea una mail a partire da un draft.
     * @param mailboxId Indirizzo email proprietario della draft.
     * @param folderId Cartella contenente la draft.
     * @param mailId Identificativo della draft.
     * @param draft Draft da cui prendere i dati per settare la mail.
     * @return {@link Mail}
     */
    @NonNull
    public Mail createDraftMail(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull Draft draft) {
        Mail mail = createMail(mailboxId, folderId, mailId);
        mail.setNextFolderId(draft.getNextFolderId());
        mail.setIsDraft(true);
        mail.setDate(draft.getDate());
        mail.setCcAddresses(draft.getCcAddresses());
        // The draft body is text, because createDraft converts an HTML body before storing it.
        mail.setIsHtml(false);
        mail.setBody(draft.getBody());
        mail.setFromDisplayName(draft.getFromDisplayName());
        mail.setFromEmail(draft.getFromEmail());
        mail.setSubject(draft.getSubject());
        mail.setType(MailUtils.MessageType.IMAP_MESSAGE.name());
        mail.setToAddresses(draft.getToAddresses());

        //copia allegati da mail "originale" (se è una risposta o una forward) in mail con queste modifiche
        Mail originalMail = fetchMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
        if(originalMail!=null) {
            for (Attachment attach : originalMail.getAttachments()) {
                Attachment mailAttach = createAttachment(mailboxId,folderId,mailId, attach.getAttachmentId());

                mailAttach.setFilename(attach.getFilename());
                mailAttach.setIsMessage(attach.isMessage());
                mailAttach.setMimeType(attach.getMimeType());
                mailAttach.setSize(attach.getSize());
                mail.getAttachments().add(mailAttach);
            }
            // hasAttachments is set only when the original mail exists; otherwise the new mail
            // keeps Mail's default value.
            mail.setHasAttachments(!mail.getAttachments().isEmpty());

        }

        return mail;
    }

    /**
     * Recupera una mail.
     *  @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @return {@link Mail}
     */
    @Deprecated
    @Nullable
    public Mail fetchMail(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return fetchMail(realm, mailboxId, folderId, mailId);
        }
    }

    /**
     * Recupera la mail corrispondente ad un allegato eml.
     * @param refEmail Indirizzo mail collegato.
     * @param refFolderId identificativo della cartella.
     * @param refMailId identificativo della mail.
     * @param attachmentId identificativo dell'allegato.
     * @return {@link Mail}
     */
    @Nullable
    public Mail fetchEmlMail(@NonNull Realm realm, @NonNull String refEmail,@NonNull String refFolderId,@Nullable String refMailId,@Nullable String attachmentId) {
        // The mail of an eml attachment is stored under a composed mailId. For example, refMailId
        // "42" and attachmentId "3" give "42/a/3". fetchManagedMails excludes these rows from
        // folder listings.
        return fetchMail(realm,refEmail,refFolderId,refMailId + "/a/" + attachmentId); }

    /**
     * Recupera una mail.
     *
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @return {@link Mail}
     */
    @Nullable
    public Mail fetchMail(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, @Nullable String mailId) {
        @Nullable Mail queryRes = fetchManagedMail(realm, mailboxId, folderId, mailId);
        // Returns an unmanaged copy. The result is null when mailId is null or nothing matches.
        return queryRes == null ? null : realm.copyFromRealm(queryRes);
    }

    /**
     * Recupera una mail.
     *
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @return {@link Mail}
     */
    @Nullable
    public Mail fetchManagedMail(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, @Nullable String mailId) {
        // A null mailId returns null without running a query.
        if (mailId == null) {
            return null;
        }
        Mail queryRes = realm.where(Mail.class)
                .equalTo("mailboxId", mailboxId)
                .equalTo("folderId", folderId)
                .equalTo("mailId", mailId)
                .findFirst();
        Log.d(TAG, "fetchManagedMail(" + mailboxId + ", " + folderId + ", " + mailId + ") > " + queryRes);
        return queryRes;
    }

    /**
     * Recupera una mail con la chiave primaria.
     * @param realm Istanza di realm.
     * @param primaryKey Chiave primaria della Mail da fetchare.
     * @return {@link Mail}
     */
    @Nullable
    public Mail fetchManagedMail(@NonNull Realm realm, @NonNull String primaryKey) {
        Mail queryRes = realm.where(Mail.class)
                .equalTo(PRIMARY_KEY_VALUE, primaryKey)
                .findFirst();
        Log.d(TAG, "fetchMail(" + primaryKey + ") > " + queryRes);
        return queryRes;
    }

    /**
     * Recupera tutte le mail filtrandole in base alla presenza/assenza di custom headers.
     *
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param includeNext Includi le mail il cui nextFolderId retta la folderId
     * @param nextFolderOnly Se `includeNext` e' true, guarda solo il nextFolderId piu' il folderId
     * @param sortBy Alcuni tipi di ordinamento (ex. Unseen mette prima i nuovi messaggi).
     * @param filterBy Alcuni tipi di filtro (ex. filtra solo i messaggi di trasporto delle PEC).
     * @return {@link Mail}
     */
    @NonNull
    public List<Mail> fetchMails(@NonNull Realm realm,
                                 @NonNull String mailboxId, @NonNull String folderId, boolean includeNext, boolean nextFolderOnly,
                                 @NonNull MailUtils.SortBy sortBy, @NonNull MailUtils.FilterBy... filterBy) {
        final List<Mail> queryRes = fetchManagedMails(realm, mailboxId, folderId, includeNext, nextFolderOnly, sortBy, filterBy);
        return realm.copyFromRealm(queryRes);
    }

    /**
     * Recupera tutti le mail filtrandole in base alla presenza/assenza di custom headers.
     *
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param includeNext Includi le mail il cui nextFolderId retta la folderId
     * @param nextFolderOnly Se `includeNext` e' true, guarda solo il nextFolderId piu' il folderId
     * @param sortBy Alcuni tipi di ordinamento (ex. Unseen mette prima i nuovi messaggi).
     * @param filterBy Alcuni tipi di filtro (ex. filtra solo i messaggi di trasporto delle PEC).
     * @return {@link Mail}
     */
    @NonNull
    public List<Mail> fetchManagedMails(@NonNull Realm realm,
                                        @NonNull String mailboxId, @NonNull String folderId, boolean includeNext, boolean nextFolderOnly,
                                        @NonNull MailUtils.SortBy sortBy, @NonNull MailUtils.FilterBy... filterBy) {

        // Realm joins conditions with AND unless or() is called. So the flags give these filters.
        // With neither set, folderId must equal folderId. With only nextFolderOnly set, or only
        // includeNext set, both folderId and nextFolderId must equal folderId. With both set, the
        // filter is (folderId and nextFolderId equal folderId) OR nextFolderId equals folderId,
        // which matches every mail whose nextFolderId equals folderId. The mailboxId condition
        // always applies.
        RealmQuery<Mail> queryMail = realm.where(Mail.class);
        queryMail.equalTo("mailboxId", mailboxId);

        queryMail.beginGroup();
        queryMail.beginGroup().equalTo("folderId", folderId);
        if (nextFolderOnly) {
            queryMail.equalTo("nextFolderId", folderId);
        }
        queryMail.endGroup();
        if (includeNext && nextFolderOnly) {
            queryMail.or();
        }
        if (includeNext) {
            queryMail.equalTo("nextFolderId", folderId);
        }
        queryMail.endGroup();
        // Mails whose mailId contains "/a/" are the rows fetchEmlMail looks up (refMailId + "/a/"
        // + attachmentId). Those rows and the "/envelope" rows never appear in a folder listing.
        // The folder cascade delete lists mails through this query, so it skips them too.
        queryMail.not().contains("mailId", "/envelope");
        queryMail.not().contains("mailId", "/a/");

        // For the folder id "INBOX%252FSpedite" the filterBy values are ignored and every mail of
        // the folder is returned. Otherwise filters are ANDed, a null entry is skipped, and values
        // other than OnlyPec and NoReceipts add no condition.
        if (!folderId.equals("INBOX%252FSpedite")) {
            for (MailUtils.FilterBy filter : filterBy) {
                if (filter != null) {
                    switch (filter) {
                        case OnlyPec: queryMail.equalTo("pecSubType", MailUtils.PecSubType.BUSTA_DI_TRASPORTO.name()); break;
                        case NoReceipts: queryMail.notEqualTo("pecType", MailUtils.PecType.RICEVUTA.name()); break;
                        default: break;
                    }
                }
            }
        }

        final RealmResults<Mail> queryRes;
        // Unseen sorts isSeen ascending, so unread (false) mails come before read ones, and each
        // group is newest first. Every other value sorts only by date, newest first.
        switch (sortBy) {
            case Unseen: queryRes = queryMail.sort(new String[]{"isSeen", "date"}, new Sort[]{Sort.ASCENDING, Sort.DESCENDING}).findAll(); break;
            default:     queryRes = queryMail.sort("date", Sort.DESCENDING).findAll(); break;
        }
        Log.d(TAG, "fetchMails(" + mailboxId + ", " + folderId + ") > " + queryRes.size() + " mails fetched!");
        // This is a live managed RealmResults typed as List. It is only usable on this realm's
        // thread while the realm is open. Edits to its rows must happen in a write transaction and
        // persist without a copy.
        return queryRes;
    }

    /**
     * Elimina una lista di mail (spesso proveniente da una get).
     * @param realm Istanza di realm.
     * @param mails Lista di mails.
     * @param cascadeDelete Cancellazione a cascata.
     */
    public void deleteMails(@NonNull Realm realm, @NonNull List<Mail> mails, boolean cascadeDelete) {
        Log.d(TAG, "deleteMails(" + mails + ", " + cascadeDelete + ")");
        for (Mail mail : mails) { deleteMail(realm, mail, cascadeDelete); }
    }

    /**
     * Elimina una mail.
     * @param realm Istanza di realm.
     * @param mail Mail da eliminare.
     * @param cascadeDelete Cancellazione a cascata.
     */
    private void deleteMail(@NonNull Realm realm, @NonNull Mail mail, boolean cascadeDelete) {
        Log.d(TAG, "deleteMail(" + mail + ")");
        final Mail managedMail = fetchManagedMail(realm, mail.getPrimaryKey());
        if (managedMail != null) {
            // When ActionManager reports an action in progress for this mail, nothing is deleted:
            // no actions, attachment rows, mail row or files.
            if (ActionManager.getInstance().isSomeMailActionInProgress(mail)) {
                Log.w(TAG, "Skipping delete " + managedMail + " because some action is in progress...");
                return;
            }

            Log.i(TAG, String.format(LOG_DELETING, managedMail));
            // Order: pending actions, then attachment rows, then the mail row, then the attachment
            // directory on disk.
            ActionManager.getInstance().removeMailActions(realm, managedMail);
            if (cascadeDelete) {
                deleteAttachments(realm, fetchAttachments(realm, mail.getMailboxId(), mail.getFolderId(), mail.getMailId()));
            }
            // After this call managedMail is invalid, so the path and logs below read the mail
            // argument. That argument must be an unmanaged copy, as fetchMails returns. A managed
            // argument would refer to the deleted row as well.
            managedMail.deleteFromRealm();
            try {
                FileUtils.deleteDirectory(new File(MailUtils.pathForAttachments(mail,false)));
            } catch (IOException e) {
                Log.e(TAG,"Error while deleting attachments directory for mail: " + mail, e);
            }
            Log.i(TAG, String.format(LOG_DELETE_DONE, mail));
        }
        else { Log.w(TAG, String.format(LOG_DELETE_MAIL_FAILED, mail));
        }
    }

    /**
     * Ritorna la mail che corrisponde alla ricerca.
     * @param realm Istanza di realm.
     * @param folderIds Identificatori delle cartelle in cui cercare.
     * @return Lista di messaggi.
     */
    @NonNull
    public List<Mail> searchMail(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String text, @NonNull String... folderIds) {

        RealmQuery<Mail> queryMail = realm.where(Mail.class)
                .equalTo("mailboxId", mailboxId);

        // Every field is matched ignoring case. A mail matches if any of these fields contains
        // text.
        queryMail.beginGroup()
                .contains("body", text, Case.INSENSITIVE)
                .or().contains("preview", text, Case.INSENSITIVE)
                .or().contains("subject", text, Case.INSENSITIVE)
                .or().contains("subject", text, Case.INSENSITIVE)
                .or().contains("toAddresses", text, Case.INSENSITIVE)
                .or().contains("fromEmail", text, Case.INSENSITIVE);
        queryMail.endGroup();

        // Folder ids are ORed inside their own group, so the result is: mailbox AND text match AND
        // one of the folders.
        queryMail.beginGroup();
        for (int i = 0; i < folderIds.length; i++) {
            if (i > 0) queryMail.or();
            queryMail.equalTo("folderId", folderIds[i]);
        }
        queryMail.endGroup();

        final RealmResults<Mail> queryRes = queryMail.findAll();
        Log.d(TAG, "searchMail(" + mailboxId + ", '" + text + "', " + Arrays.toString(folderIds) + ") > " + queryRes.size() + " mails founded!");
        // Returns live managed results tied to this realm's thread and lifetime.
        return queryRes;
    }

    /*
     * [DRAFT SECTION]
     */

    /**
     * Crea una bozza (derivata da una mail).
     * @param mail Mail da cui derivare la bozza.
     * @return {@link Draft}
     */
    @NonNull
    public Draft createDraft(@NonNull Mail mail) {
        Draft draft = new Draft();
        draft.setPrimaryKey(primaryKeyForDraft(mail.getMailboxId()));
        draft.setMailboxId(mail.getMailboxId());
        draft.setFolderId(mail.getFolderId());
        draft.setNextFolderId(mail.getNextFolderId());
        draft.setMailId(mail.getMailId());
        draft.setSubject(mail.getSubject());
        draft.setFromDisplayName(mail.getFromDisplayName());
        draft.setFromEmail(mail.getFromEmail());
        draft.setToAddresses(mail.getToAddresses());
        draft.setCcAddresses(mail.getCcAddresses());
        draft.setDate(mail.getDate());

        if(mail.getBody() != null) {
            draft.setBody(mail.isHtml() ? MailUtils.fromHtml(mail.getBody()).toString() : mail.getBody());
        }

        return draft;
    }

    /**
     * Crea una bozza (potenzialmente vuota / temporanea).
     * @param mailboxId Id empec della mailbox di riferimento.
     * @return {@link Draft}
     */
    @NonNull
    public Draft createTemporaryDraft(@NonNull String mailboxId) {
        Draft draft = new Draft();
        draft.setMailboxId(mailboxId);
        draft.setFolderId("INBOX%252FDraft");
        draft.setNextFolderId("INBOX%252FDraft");
        draft.setPrimaryKey(primaryKeyForDraft(mailboxId));
        return draft;
    }

    /**
     * Recupera la bozza da una chiave primaria.
     * @param primaryKey Chiave primaria della Draft da fetchare.
     * @return {@link Draft}
     */
    @Nullable
    public Draft fetchDraft(@NonNull String primaryKey) {
        try (Realm realm = Realm.getDefaultInstance()) {
            return fetchDraft(realm, primaryKey);
        }
    }

    /**
     * Recupera la bozza da una chiave primaria.
     * @param realm Istanza di realm.
     * @param primaryKey Chiave primaria della Draft da fetchare.
     * @return {@link Draft}
     */
    @Nullable
    public Draft fetchDraft(@NonNull Realm realm, @NonNull String primaryKey) {
        Draft draft = fetchManagedDraft(realm, primaryKey);
        Log.d(TAG, "fetchDraft(" + primaryKey + ") > " + draft);
        return draft != null ? realm.copyFromRealm(draft) : null;
    }

    /**
     * Recupera la bozza da una chiave primaria.
     * @param realm Istanza di realm.
     * @param primaryKey Chiave primaria della Draft da fetchare.
     * @return {@link Draft}
     */
    @Nullable
    public Draft fetchManagedDraft(@NonNull Realm realm, @NonNull String primaryKey) {
        return realm.where(Draft.class).equalTo(PRIMARY_KEY_VALUE, primaryKey).findFirst();
    }

    /**
     * Recupera la bozza in base all'id del messaggio id.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email proprietario della draft.
     * @param folderId Cartella contenente la draft.
     * @param mailId Identificativo della draft.
     * @return {@link Draft}
     */
    @Nullable
    public Draft fetchDraft(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        @Nullable Draft queryRes = fetchManagedDraft(realm, mailboxId, folderId, mailId);
        return queryRes == null ? null : realm.copyFromRealm(queryRes);
    }

    /**
     * Recupera la bozza in base all'id del messaggio id.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email proprietario della draft.
     * @param folderId Cartella contenente la draft.
     * @param mailId Identificativo della draft.
     * @return {@link Draft}
     */
    @Nullable
    public Draft fetchManagedDraft(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        @Nullable Draft queryRes = realm.where(Draft.class)
                .equalTo("mailboxId", mailboxId)
                .equalTo("folderId", folderId)
                .equalTo("mailId", mailId)
                .findFirst();
        Log.d(TAG, "fetchDraft(" + mailboxId + ", " + folderId + ", " + mailId + ") > " + queryRes);
        return queryRes;
    }

    /**
     * Ordina le bozze in base alla data, dalla piu' recente.
     * @param queryRes Risultati disponibili da fonti esterne.
     * @return {@link Draft}
     */
    @NonNull
    public List<Draft> sortDraftsByRecentFirst(@NonNull RealmResults<Draft> queryRes) {
        // Returns a new sorted view; the passed results keep their order. The rows are still
        // managed.
        return queryRes.sort("date", Sort.DESCENDING);
    }

    /**
     * Elimina una lista di bozze.
     * @param realm Instanza di realm.
     * @param drafts Lista di bozze da eliminare.
     */
    public void deleteDrafts(@NonNull Realm realm, @NonNull List<Draft> drafts) {
        // Needs a write transaction. Locked drafts are skipped by deleteObject.
        for (Draft draft : drafts) { deleteObject(realm, draft); }
    }

    /**
     * Recupera tutte le bozze.
     *
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param isMailIdNotNull Parametro di utilita', se settato a {@code true} restituisce i messaggi laddove il campo "mailId" non sia null.
     * @param includeNext Includi le mail il cui nextFolderId retta la folderId
     * @return {@link Draft}
     */
    @NonNull
    public List<Draft> fetchDrafts(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, boolean isMailIdNotNull, boolean includeNext, boolean nextFolderOnly) {
        final List<Draft> queryRes = fetchManagedDrafts(realm, mailboxId, folderId, isMailIdNotNull, includeNext, nextFolderOnly);
        return realm.copyFromRealm(queryRes);
    }

    /**
     * Recupera tutte le bozze.
     *
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param isMailIdNotNull Parametro di utilita', se settato a {@code true} restituisce i messaggi laddove il campo "mailId" non sia null.
     * @param includeNext Includi le mail il cui nextFolderId retta la folderId
     * @return {@link Draft}
     */
    @NonNull
    public List<Draft> fetchManagedDrafts(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, boolean isMailIdNotNull, boolean includeNext, boolean nextFolderOnly) {
        // Same flag logic as fetchManagedMails, plus an AND on mailId not null when
        // isMailIdNotNull is set. There is no envelope or "/a/" exclusion here. Results are newest
        // first and managed.
        RealmQuery<Draft> queryDraft = realm.where(Draft.class).equalTo("mailboxId", mailboxId);
        if(isMailIdNotNull) {
            queryDraft.beginGroup().isNotNull("mailId").endGroup();
        }
        queryDraft.beginGroup();
        queryDraft.beginGroup().equalTo("folderId", folderId);
        if (nextFolderOnly) {
            queryDraft.equalTo("nextFolderId", folderId);
        }
        queryDraft.endGroup();
        if (includeNext && nextFolderOnly) {
            queryDraft.or();
        }
        if (includeNext) {
            queryDraft.equalTo("nextFolderId", folderId);
        }
        queryDraft.endGroup();
        final RealmResults<Draft> queryRes = queryDraft.sort("date", Sort.DESCENDING).findAll();
        Log.d(TAG, "fetchDrafts(" + mailboxId + ") > " + queryRes.size() + " drafts fetched!");
        return queryRes;
    }

    /** Recupera le bozze da ripristinare (cartella e destinazione Outbox).
     * @return {@link Draft}
     */
    @NonNull
    public List<Draft> fetchRestoreDrafts() {
        // Any failure, including opening Realm, is logged and yields an empty list, which looks
        // the same as having no drafts.
        try(Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(fetchRestoreDrafts(realm));
        } catch (Exception e) {
            Log.e(TAG, "Error while executing fetchRestoreDrafts ", e);
            return new LinkedList<>();
        }
    }

    // @return {@link RealmResults<Draft>}
    @NonNull
    @VisibleForTesting
    public List<Draft> fetchRestoreDrafts(@NonNull Realm realm) {
        // Drafts whose folderId and nextFolderId are both "INBOX%252FOutbox". The results are
        // managed.
        return realm.where(Draft.class).equalTo("folderId", "INBOX%252FOutbox").equalTo("nextFolderId", "INBOX%252FOutbox").findAll();
    }

    /**
     * Recupera le bozze in uscita (cartella Draft con destinazione Outbox).
     * @return {@link Draft}
     */
    @NonNull
    public List<Draft> fetchOutgoingDraft() {
        try(Realm realm = Realm.getDefaultInstance()) {
            return realm.copyFromRealm(fetchOutgoingDraft(realm));
        } catch (Exception e) {
            Log.e(TAG, "Error while executing fetchOutgoingDraft ", e);
            return new LinkedList<>();
        }
    }

    /**
     * Recupera le bozze in uscita (cartella Draft con destinazione Outbox).
     * @return {@link Draft}
     */
    @NonNull
    @VisibleForTesting
    public List<Draft> fetchOutgoingDraft(@NonNull Realm realm) {
        // Drafts still in "INBOX%252FDraft" whose nextFolderId is "INBOX%252FOutbox". The results
        // are managed.
        return realm.where(Draft.class).equalTo("folderId", "INBOX%252FDraft").equalTo("nextFolderId", "INBOX%252FOutbox").findAll();
    }

    /**
     * Cancella tutte le mail legate ad un draft.
     * @param realm Istanza di realm.
     * @param draft Bozza di cui cancellare le mail.
     */
    public void deleteDraftMails(@NonNull Realm realm, @NonNull Draft draft) {
        // Matches the draftPrimaryKey field of Mail, not the draft's mailId. Needs a write
        // transaction.
        RealmResults<Mail> queryRes = realm.where(Mail.class).equalTo("draftPrimaryKey", draft.getPrimaryKey()).findAll();
        final int deletedCount = queryRes.size();
        queryRes.deleteAllFromRealm();
        Log.d(TAG, "deleteDraftMails(" + draft + ") > " + deletedCount + " mails deleted!");
    }

    /**
     * Aggiunge un allegato ad una bozza.
     * @param draftPrimaryKey Chiave primaria di {@link Draft}.
     * @param attachment Allegato da aggiungere.
     */
    public void addDraftAttachment(@NonNull final String draftPrimaryKey, @NonNull final Attachment attachment) {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Runs the realm overload inside its own blocking transaction on a freshly opened
            // default instance.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    addDraftAttachment(realm, draftPrimaryKey, attachment);
                }
            });
        }
    }

    /**
     * Aggiunge un allegato ad una bozza.
     * @param realm Istanza di realm.
     * @param draftPrimaryKey Chiave primaria di {@link Draft}.
     * @param attachment Attachment da aggiungere.
     */
    public void addDraftAttachment(@NonNull Realm realm, @NonNull final String draftPrimaryKey, @NonNull Attachment attachment) {
        // Needs an active write transaction. The attachment row is written before the draft
        // lookup, so it stays stored even when no draft has that key.
        realm.insertOrUpdate(attachment);

        // fetchDraft returns an unmanaged copy. The extended list only reaches the database
        // through the insertOrUpdate below, which writes the whole draft back.
        Draft draft = fetchDraft(realm, draftPrimaryKey);
        if (draft != null) {
            draft.getAttachments().add(attachment);
            realm.insertOrUpdate(draft);
        }
    }

    /**
     * Cancella un allegato da una bozza.
     * @param draftPrimaryKey Chiave primaria di {@link Draft}.
     * @param attachment  Allegato da eliminare.
     */
    public void deleteDraftAttachment(@NonNull final String draftPrimaryKey, @NonNull final Attachment attachment) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    deleteDraftAttachment(realm, draftPrimaryKey, attachment);
                }
            });
        }
    }

    /**
     * Cancella un allegato da una bozza.
     * @param realm Istanza di realm.
     * @param draftPrimaryKey Chiave primaria di {@link Draft}.
     * @param attachment  Allegato da eliminare.
     */
    public void deleteDraftAttachment(@NonNull Realm realm, @NonNull final String draftPrimaryKey, @NonNull Attachment attachment) {
        // Needs an active write transaction. When no draft has that key nothing happens, and the
        // attachment row is not deleted either.
        final Draft draft = fetchDraft(realm, draftPrimaryKey);
        if (draft != null) {
            // Order: file, link on the draft, link on the draft's mail if there is one, then the
            // attachment row itself.
            AttachmentUtils.removeFile(attachment, draft);
            draft.getAttachments().remove(attachment);
            realm.insertOrUpdate(draft);

            // The draft's folderId and mailId are those of the mail it was created from. That
            // mail's copy is written back only when its list actually held the attachment. A null
            // mailId yields no mail.
            final Mail mail = DataManager.getInstance().fetchMail(realm, draft.getMailboxId(), draft.getFolderId(), draft.getMailId());
            if (mail != null && mail.getAttachments().contains(attachment)) {
                mail.getAttachments().remove(attachment);
                realm.insertOrUpdate(mail);
            }

            deleteAttachment(realm, attachment);
        }
    }

    /*
     * [ATTACHMENT SECTION]
     */

    /**
     * Crea un allegato.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @param attachmentId Identificativo dell'allegato.
     * @return {@link Attachment}
     */
    @NonNull
    public Attachment createAttachment(@NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId, @NonNull String attachmentId) {
        Attachment attachment = new Attachment();
        attachment.setMailboxId(mailboxId);
        attachment.setFolderId(folderId);
        attachment.setMailId(mailId);
        attachment.setAttachmentId(attachmentId);
        attachment.setPrimaryKey(primaryKeyForAttachment(mailboxId, folderId, mailId, attachmentId));
        return attachment;
    }

    /**
     * Crea un allegato temporaneo.
     * @param mailboxId Indirizzo email.
     * @return {@link Attachment}
     */
    @NonNull
    public Attachment createTemporaryAttachment(@NonNull String mailboxId) {
        Attachment attachment = new Attachment();
        // A temporary attachment uses this random id itself as primary key, not the hash that
        // createAttachment uses. It is given no mailId.
        final String attachmentId = "attachment:" + mailboxId + ":" + UUID.randomUUID();
        attachment.setMailboxId(mailboxId);
        attachment.setFolderId("INBOX%252FDraft");
        attachment.setAttachmentId(attachmentId);
        attachment.setPrimaryKey(attachmentId);
        return attachment;
    }

    /**
     * Recupera un allegato di una mail.
     *
     * @param realm Istanza di realm.
     * @param primaryKey Chiave primaria dell'allegato da fetchare.
     * @return {@link Attachment}
     */
    @Nullable
    public Attachment fetchManagedAttachment(@NonNull Realm realm, @NonNull String primaryKey) {
        Attachment attachment = realm.where(Attachment.class).equalTo(PRIMARY_KEY_VALUE, primaryKey).findFirst();
        Log.d(TAG, "fetchAttachment(" + primaryKey + ") > " + attachment);
        return attachment;
    }

    /**
     * Recupera tutti gli allegati di una mail.
     * @param realm Istanza di realm.
     * @param mailboxId Indirizzo email.
     * @param folderId Identificativo della cartella (che contiene caratteri speciali).
     * @param mailId Identificativo della mail.
     * @return {@link Attachment}
     */
    @NonNull
    public List<Attachment> fetchAttachments(@NonNull Realm realm, @NonNull String mailboxId, @NonNull String folderId, @NonNull String mailId) {
        // Returns unmanaged copies of the rows whose three ids match.
        final RealmResults<Attachment> queryRes = realm.where(Attachment.class).equalTo("mailboxId", mailboxId).equalTo("folderId", folderId)
                .equalTo("mailId", mailId)
                .findAll();
        Log.d(TAG, "fetchAttachments(" + mailboxId + ", " + folderId + ", " + mailId  + ") > " + queryRes.size() + " attachments fetched!");
        return realm.copyFromRealm(queryRes);
    }

    /**
     * Elimina una lista di allegati (spesso proveniente da una get).
     * @param realm Istanza di realm.
     * @param attachments Lista di allegati.
     */
    public void deleteAttachments(@NonNull Realm realm, @NonNull List<Attachment> attachments) {
        Log.d(TAG, "deleteAttachments(" + attachments + ")");
        for (Attachment attachment : attachments) {
            deleteAttachment(realm, attachment);
        }
    }

    /**
     * Elimina un allegato.
     * @param realm Istanza di realm.
     * @param attachment Allegato da eliminare.
     */
    public void deleteAttachment(@NonNull Realm realm, @NonNull Attachment attachment) {
        Log.d(TAG, "deleteAttachment(" + attachment + ")");
        final Attachment managedAttachment = fetchManagedAttachment(realm, attachment.getPrimaryKey());
        // A missing row is only logged. Needs a write transaction when the row exists.
        if (managedAttachment != null) {
            Log.i(TAG, String.format(LOG_DELETING, managedAttachment));
            managedAttachment.deleteFromRealm();
            Log.i(TAG, String.format(LOG_DELETE_DONE, attachment));
        }
        else { Log.w(TAG, String.format(LOG_DELETE_ATTACHMENT_FAILED, attachment)); }
    }

    /*
     * [UTILITY SECTION]
     */

    public boolean isAlreadyAskedSMSState(@NonNull String mailBoxId) {
        Boolean isAsked = alreadyAskedSMSState.get(mailBoxId);
        // A mailbox that was never set counts as not asked. The flags live only in memory and are
        // lost when the process ends.
        return isAsked != null ? isAsked.booleanValue() : false;
    }

    public void setAlreadyAskedSMSState(boolean alreadyAskedSMSState, @NonNull String mailBoxId) {
        this.alreadyAskedSMSState.put(mailBoxId, alreadyAskedSMSState);
    }

    public void setIsAskingForBiometric(boolean isAskingForBiometric) {
        this.isAskingForBiometric = isAskingForBiometric;
    }

    public boolean getIsAskingForBiometric() {
        return this.isAskingForBiometric;
    }
}
