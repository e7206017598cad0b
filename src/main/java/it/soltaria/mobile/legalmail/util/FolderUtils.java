package it.soltaria.mobile.legalmail.util;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.model.DataManagerBridge;
import it.soltaria.mobile.legalmail.model.Folder;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;

/**
 * Utility for managing Folder.
 */
public final class FolderUtils {
    public static final String TAG = "FolderUtils";

    private FolderUtils() {
        // default private constructor
    }

    /**
     * The constant names are matched against folder roles, so renaming a constant changes which
     * folders are recognised. displayOrder feeds getDisplayOrder.
     */
    public enum SystemFolder {

        INBOX("INBOX", "INBOX", 0),
        SENT("INBOX%252FSpedite", "INBOX/Spedite", 3),
        OUTBOX("INBOX%252FOutbox", "INBOX/Outbox", 5),
        DRAFT("INBOX%252FDraft", "INBOX/Draft", 1),
        SPAM("INBOX%252FPosta%2BIndesiderata", "INBOX/Posta Indesiderata", 2),
        TRASH("INBOX%252FTrash", "INBOX/Trash", 4);

        public final String remoteId;
        public final String realPath;
        public final int displayOrder;

        SystemFolder(String remoteId, String realPath, int displayOrder) {
            this.remoteId = remoteId;
            this.realPath = realPath;
            this.displayOrder = displayOrder;
        }

    }

    /**
     * These repeat the enum values and must be kept in step with them. isOutbox(String, String)
     * uses OUTBOX_REMOTEID directly.
     */
    public static final String INBOX_REMOTEID = "INBOX";
    public static final String SENT_REMOTEID = "INBOX%252FSpedite";
    public static final String OUTBOX_REMOTEID = "INBOX%252FOutbox";
    public static final String DRAFT_REMOTEID = "INBOX%252FDraft";
    public static final String SPAM_REMOTEID = "INBOX%252FPosta%2BIndesiderata";
    public static final String TRASH_REMOTEID = "INBOX%252FTrash";

    public static final String INBOX_REALPATH = "INBOX";
    public static final String SENT_REALPATH = "INBOX/Spedite";
    public static final String OUTBOX_REALPATH = "INBOX/Outbox";
    public static final String DRAFT_REALPATH = "INBOX/Draft";
    public static final String TRASH_REALPATH = "INBOX/Trash";
    public static final String SPAM_REALPATH = "INBOX/Posta Indesiderata";


    /**
     * @param folders need to contains mailbox and folders of that mailbox
     * @return the folder having {@param mailboxId} and {@param folderId}
     */
    @Nullable
    public static Folder findFolder(@NonNull Collection<Folder> folders, @NonNull final String mailboxId, @NonNull final String folderId) {
        // Every match is collected, but only the first one in iteration order is returned.
        List<Folder> foundFolders = ListUtils.select(folders, new Predicate<Folder>() {
            @Override
            public boolean evaluate(@NonNull Folder folder) {
                return folder.getMailboxId().equals(mailboxId) && folder.getFolderId().equals(folderId);
            }
        });
        if (foundFolders.isEmpty()) {
            return null;
        }
        return foundFolders.get(0);
    }

    /**
     * @return an array of folderId
     */
    @NonNull
    public static String[] folderIdsFor(@NonNull List<Folder> folders) {
        // The result follows list order, and folder ids are copied as they are, including nulls.
        String[] folderIdsFor = new String[folders.size()];
        int i = 0;
        for (Folder folder : folders) {
            folderIdsFor[i++] = folder.getFolderId();
        }
        return folderIdsFor;
    }

    /**
     * Return true if this folder is Spam folder
     */
    public static boolean isSpam(@NonNull String mailboxId, @NonNull String folderId) {
        return isRole(mailboxId, folderId, SystemFolder.SPAM);
    }

    /**
     * Return true if this folder is Draft folder
     */
    public static boolean isDraft(@NonNull String mailboxId, @NonNull String folderId) {
        return isRole(mailboxId, folderId, SystemFolder.DRAFT);
    }

    /**
     * Return true if this folder is Inbox folder
     */
    public static boolean isInbox(@NonNull String mailboxId, @NonNull String folderId) {
        return isRole(mailboxId, folderId, SystemFolder.INBOX);
    }

    /**
     * Return true if this folder is Trash folder
     */
    public static boolean isTrash(@NonNull String mailboxId, @NonNull String folderId) {
        return isRole(mailboxId, folderId, SystemFolder.TRASH);
    }

    /**
     * Return true if this folder is Sent folder
     */
    public static boolean isSent(@NonNull String mailboxId, @NonNull String folderId) {
        return isRole(mailboxId, folderId, SystemFolder.SENT);
    }

    /**
     * Return true if this folder is Outbox folder, judged by the folderId prefix
     */
    public static boolean isOutbox(@NonNull String mailboxId, @Nullable String folderId) {
        // Unlike the other checks, this one ignores mailboxId and the stored role. It matches by
        // prefix, so any folderId starting with OUTBOX_REMOTEID counts.
        if (folderId == null) {
            return false;
        }
        return folderId.startsWith(OUTBOX_REMOTEID);
    }

    /**
     * Return true if this folder is Spam folder
     */
    public static boolean isSpam(@NonNull Folder folder) {
        return isRole(folder, SystemFolder.SPAM);
    }

    /**
     * Return true if this folder is Draft folder
     */
    public static boolean isDraft(@NonNull Folder folder) {
        return isRole(folder, SystemFolder.DRAFT);
    }

    /**
     * Return true if this folder is Inbox folder
     */
    public static boolean isInbox(@NonNull Folder folder) {
        return isRole(folder, SystemFolder.INBOX);
    }

    /**
     * Return true if this folder is Trash folder
     */
    public static boolean isTrash(@NonNull Folder folder) {
        return isRole(folder, SystemFolder.TRASH);
    }

    /**
     * Return true if this folder is Sent folder
     */
    public static boolean isSent(@NonNull Folder folder) {
        return isRole(folder, SystemFolder.SENT);
    }

    /**
     * Return true if this folder is Outbox folder
     */
    public static boolean isOutbox(@NonNull Folder folder) {
        return isRole(folder, SystemFolder.OUTBOX);
    }

    /**
     * @param folder a folder .
     * @return {@code true} if this folder is a system folder, {@code false} otherwise.
     */
    public static boolean isSystemRootFolder(@NonNull Folder folder) {
        for (SystemFolder systemFolder : SystemFolder.values()) {
            // This comparison is case-sensitive, while isRole ignores case. A role "inbox" passes
            // isInbox but is not a system root folder here.
            if (systemFolder.name().equals(folder.getRole())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mailboxId current active mailbox
     * @param folderId  folder id to check
     * @param role      role to check
     * @return {@code true} if the folder {@param folderId} has the role {@param role}
     */
    private static boolean isRole(@NonNull String mailboxId, @NonNull String folderId, @NonNull SystemFolder role) {
        // The folder is fetched on every call. An unknown folder gives false rather than an error.
        return isRole(new DataManagerBridge().fetchFolder(mailboxId, folderId), role);
    }

    /**
     * @param folder the folder to be checked
     * @param role   role to check
     * @return {@code true} if {@param folder} has the role {@param role}
     */
    private static boolean isRole(@Nullable Folder folder, @NonNull SystemFolder role) {
        if (folder == null) {
            return false;
        }
        // The role is compared case-insensitively with the enum constant name.
        return role.name().equalsIgnoreCase(folder.getRole());
    }

    /**
     * This links each folder that has no parent yet to the folder whose path equals its own path
     * minus the last segment. For example, "INBOX/A/B" attaches to "INBOX/A". Already linked
     * folders are skipped, so a second run adds nothing. The cost is quadratic in the list size.
     */
    public static void generateFolderTree(@NonNull List<Folder> folders) {
        for (Folder folderParent : folders) {
            for (Folder folderBrother : folders) {
                if (folderBrother.getParentFolder() == null && !folderParent.equals(folderBrother) && folderBrother.getPath() != null) {
                    String[] breadcrumbBrother = folderBrother.getPath().split("/");
                    String pathParent = "";
                    for (int i = 0; i < breadcrumbBrother.length - 1; i++) {
                        if (i == 0 || i == breadcrumbBrother.length - 1) {
                            pathParent += breadcrumbBrother[i];
                        } else {
                            pathParent += "/" + breadcrumbBrother[i];
                        }
                    }
                    if (pathParent.equals(folderParent.getPath())) {
                        folderBrother.setParentFolder(folderParent);
                        folderParent.getFolders().add(folderBrother);
                    }
                }
            }
        }
    }

    /**
     * With changeName, inbox folders keep their current display path and INBOX children lose the
     * "INBOX/" prefix. Otherwise the root segment is looked up as a string resource name and
     * replaced by its text.
     */
    public static void userFriendlyRootName(@NonNull Folder folder, boolean changeName) {
        if (changeName) {
            if (isInbox(folder)) {
                return;
            }
        }

        String displayName = folder.getPath();
        String[] solved = displayName.split("/");
        String rootFolderName = solved[0];
        if (changeName) {
            if (SystemFolder.INBOX.name().equals(rootFolderName)) {
                // Only the leading "INBOX/" prefix is removed from the path.
                folder.setDisplayPath(displayName.replaceFirst("^INBOX/", ""));
                return;
            }
        }
        int stringId;
        String folderName = null;
        Resources res = LegalMail.context.getResources();
        try {
            // getIdentifier returns 0 when no string resource has this name. In that case
            // folderName stays null and the raw path is kept.
            stringId = res.getIdentifier(rootFolderName, "string", LegalMail.context.getPackageName());
            if (stringId != 0)
                folderName = res.getString(stringId);
        } catch (Exception e) {
            Log.e(TAG, "Error while decoding path", e);
        }
        if (!TextUtils.isEmpty(folderName)) {
            for (int i = 1; i < solved.length; i++) {
                folderName += "/" + solved[i];
            }
            displayName = folderName;
        }
        folder.setDisplayPath(displayName);
    }

    /**
     * Used for sorting folder in FolderListView.
     *
     * @param systemFolderName current folder name
     * @return {@param systemFolderName} index in system folder or 0 if not found.
     */
    public static int getDisplayOrder(@NonNull String systemFolderName) {
        // Unknown names return 0, the same order as INBOX.
        for (SystemFolder folder : SystemFolder.values()) {
            if (folder.name().equals(systemFolderName)) {
                return folder.displayOrder;
            }
        }
        return 0;
    }

}
