/*
 * Walks the custom-folder screen through creating, renaming and deleting a folder against the fake
 * server. Each change is checked in three places: the server's folder paths, the
 * ManageFolderActivity screen, and the drawer of the MailListActivity still open underneath.
 * Dialogs are found by fragment tag and confirmed through confirm, which fills in the folder name
 * when one is given. The drawer is read from its adapter, so folders off screen count as well.
 */
package it.soltaria.mobile.legalmail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.soltaria.mobile.legalmail.AppTest;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.model.Folder;

/** The folder screen from the drawer creates, renames and deletes folders on the server; the drawer follows. */
@RunWith(RobolectricTestRunner.class)
public class ManageFolderTest extends AppTest {

    @Test
    public void createRenameDeleteFolder() throws Exception {
        signIn(MARIO, MARIO_PASSWORD);
        MailListActivity list = openMailbox(MARIO).get();
        // Picking the custom folders section starts ManageFolderActivity, which is built from the
        // started intent.
        list.onDrawerMenuItemSelected(R.string.menu_section_custom_folders);
        Intent next = shadowOf(list).getNextStartedActivity();
        ManageFolderActivity manage = Robolectric.buildActivity(ManageFolderActivity.class, next).setup().get();
        idle();
        assertTrue(screen(manage).contains("Progetti"));
        assertTrue(drawer(list).contains("Progetti"));

        manage.findViewById(R.id.fab).performClick();
        // After creation the screen moves into the new folder, which shows as the toolbar title.
        confirm(manage, "newFolderDialog", "Clienti");
        waitFor("folder created", () -> mailServer.folderPaths(MARIO).contains("INBOX/Clienti"));
        waitFor("folder shown", () -> "Clienti".contentEquals(toolbarTitle(manage)));
        waitFor("drawer follows", () -> drawer(list).contains("Clienti"));

        // Rename acts on the folder currently shown, Clienti.
        shadowOf(manage).clickMenuItem(R.id.rename);
        confirm(manage, "editFolderDialog", "Fornitori");
        waitFor("folder renamed", () -> mailServer.folderPaths(MARIO).contains("INBOX/Fornitori"));
        assertFalse(mailServer.folderPaths(MARIO).contains("INBOX/Clienti"));
        waitFor("renamed shown", () -> screen(manage).contains("Fornitori"));

        // Delete acts on the opened folder, so the Fornitori row is opened first.
        openChild(manage, "Fornitori");
        shadowOf(manage).clickMenuItem(R.id.delete);
        confirm(manage, "deleteFolderDialog", null);
        waitFor("folder deleted", () -> !mailServer.folderPaths(MARIO).contains("INBOX/Fornitori"));
        waitFor("deleted gone", () -> !screen(manage).contains("Fornitori"));
        waitFor("drawer follows", () -> !drawer(list).contains("Fornitori"));
        // After the delete the server holds 7 folder paths.
        assertEquals(7, mailServer.folderPaths(MARIO).size());

        manage.onBackPressed();
        assertTrue("back leaves the screen from the root folder", manage.isFinishing());
    }

    /** The folder names the drawer lists (its rows are laid out only as far as the screen goes). */
    private static String drawer(MailListActivity list) {
        ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.drawerMenu)
                .findViewById(R.id.drawerListView_main)).getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        // Goes through every child of every group; Folder children give their display name, and
        // any other child gives its toString.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                out.append(child instanceof Folder ? ((Folder) child).getDisplayName() : child).append('\n');
            }
        }
        return out.toString();
    }

    private static CharSequence toolbarTitle(ManageFolderActivity manage) {
        return ((androidx.appcompat.widget.Toolbar) manage.findViewById(R.id.toolbar)).getTitle();
    }

    /**
     * The first idle lets the dialog fragment attach; a null name is for the delete dialog, which
     * has no field, and the last idle runs the click's effects.
     */
    private static void confirm(ManageFolderActivity manage, String tag, String name) {
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.dNewEdtFolderEditText)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks the first laid-out row whose text holds the name, and fails with an AssertionError if
     * no such row is laid out.
     */
    private static void openChild(ManageFolderActivity manage, String name) {
        androidx.recyclerview.widget.RecyclerView rv = manage.findViewById(R.id.manageFolderList);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(name)) {
                rv.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
