/*
 * Lets the user browse a mailbox's folder tree one level at a time and start create, rename and
 * delete actions on it. The current mailbox's folders are read from Realm, copied into detached
 * objects and built into a tree. The children of currentFolder are pushed into the hosted
 * ManageFolderFragment's adapter. The floating button and the options menu show the progress bar
 * and open a FolderActionDialogFragment; its result comes back as a dispatcher event, which
 * reopens a folder or shows an error snackbar, then hides the progress and unlocks the UI. Realm
 * change notifications rebuild the tree and reopen the current folder, so every path ends in
 * openFolder.
 */
package it.soltaria.mobile.legalmail.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.CreateFolderNetworkCall;
import it.soltaria.mobile.legalmail.network.DeleteFolderNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.RenameFolderNetworkCall;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.SnackbarUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ManageFolderActivity extends AppCompatActivity implements ManageFolderFragment.ManageFolderFragmentListener,
        EventSubscriber,
        FolderActionDialogFragment.OnCancelFolderActionListener,
        OrderedRealmCollectionChangeListener<RealmResults<Folder>> {
    private static final String TAG = ManageFolderActivity.class.getSimpleName();
    /**
     * Dispatcher tags subscribed in onStart and dropped in onStop; each has a case in
     * processEvent, so a tag added here needs a matching case there.
     */
    private static final String[] events = {
            "CreateFolderNetCallSuccess",
            "CreateFolderNetCallFailure",
            "RenameFolderNetCallSuccess",
            "RenameFolderNetCallFailure",
            "DeleteFolderNetCallSuccess",
            "DeleteFolderNetCallFailure"
    };

    private Toolbar toolbar;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private Realm realm;
    /**
     * The folder whose children are listed and the target of delete and rename; null only until
     * the first openFolder, which onResume triggers.
     */
    @Nullable private Folder currentFolder;
    /**
     * Replaced in onCreate and on each Realm change by detached copies, so tree edits made in this
     * class are not written back to Realm.
     */
    @NonNull private List<Folder> folderList = new RealmList<Folder>();
    /**
     * Rebuilt by setUserFolderList with every folder that FolderUtils reports as a system root.
     */
    @NonNull private List<Folder> userFolderList = new ArrayList<Folder>();
    @NonNull private List<Folder> systemFolderList = new ArrayList<Folder>();
    private RealmResults<Folder> folderRealmResults;
    protected String currentMailboxId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_manage_folder);

        currentMailboxId = AccountUtils.getCurrentMailboxId();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.manage_folder_title);
        setupActionBar();

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress();
                lockUI();
                final FragmentManager fm = getSupportFragmentManager();
                // The button stays hidden until openFolder has set currentFolder, so this reads
                // the id of the folder on screen and sends it with the create dialog type.
                FolderActionDialogFragment editNameDialogFragment = FolderActionDialogFragment.newInstance(currentFolder.getFolderId(), "DIALOG_TYPE_CREATE");
                editNameDialogFragment.show(fm, "newFolderDialog");
            }
        });
        // Made visible only in openFolder, after currentFolder is set.
        fab.setVisibility(View.GONE);

        progressBar = findViewById(R.id.mfProgressBar);

        realm = Realm.getDefaultInstance();

        //Inseriamo il fragment
        final FragmentManager manager = getSupportFragmentManager();
        // updateAdapter, lockUI and unlockUI find the fragment by ManageFolderFragment.TAG, so the
        // tag used in replace must match it.
        ManageFolderFragment fragment = ManageFolderFragment.newInstance(currentMailboxId);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.contentFrame, fragment, ManageFolderFragment.TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        // Ora ottengo una lista di folder.
        folderRealmResults = DataManager.getInstance().fetchManagedFolders(realm, currentMailboxId);
        // copyFromRealm returns unmanaged objects, which generateFolderTree and openFolder can
        // rearrange without a write transaction; folderRealmResults itself is kept only to receive
        // change notifications.
        folderList = realm.copyFromRealm(folderRealmResults);
        generateFolderHierarchy();

        // Registered after the first copy, so onChange builds on a list that is already in place;
        // the listener is removed in onDestroy before the Realm closes.
        folderRealmResults.addChangeListener(this);

    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");
        super.onStart();
        EventDispatcher.getInstance().subscribe(this, events);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // On the first resume currentFolder is null, so this opens the root view; later resumes
        // reopen the same folder. Passing true also requests a folder list refresh for the
        // mailbox.
        openFolder(currentFolder, true);
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
        // Mirrors the subscribe in onStart, so events are handled only between onStart and onStop.
        EventDispatcher.getInstance().unsubscribe(this, events);
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();
        if (folderRealmResults != null) {
            // Listeners are removed before close, so no notification targets a closed Realm
            // instance.
            folderRealmResults.removeAllChangeListeners();
        }
        // Balances the getDefaultInstance call in onCreate.
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.a_manage_folder, menu);

        //per avere icone visibili
        if( menu.getClass().getSimpleName().equals("MenuBuilder") ){

            try{
                Method method = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(menu, true);

            }
            catch(Exception e){
                Log.e(TAG, "An error occured while trying to set optional icons visibile", e);
            }
        }

        /**
         * I menu in basso a destra mi corrono in lista se non ci sono
         * devo impostare visibili i pulsanti giusti
         */
        if( currentFolder != null && !FolderUtils.isSystemRootFolder(currentFolder)){ //utente
            // Delete and rename are offered only for a non-null folder that FolderUtils does not
            // report as a system root; move-in is hidden in both branches. openFolder invalidates
            // the menu on each folder change, so this is re-evaluated every time.
            menu.findItem(R.id.delete).setVisible(true);
            menu.findItem(R.id.monve_in).setVisible(false);
            menu.findItem(R.id.rename).setVisible(true);
        }
        else{
            menu.findItem(R.id.delete).setVisible(false);//se root non posso cancellare
            menu.findItem(R.id.monve_in).setVisible(false);
            menu.findItem(R.id.rename).setVisible(false);//se root non posso rinominare

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final FragmentManager fm = getSupportFragmentManager();
        FolderActionDialogFragment editNameDialogFragment;
        switch (item.getItemId()) {
            case R.id.delete:
                // Shows progress and locks the UI; both are undone in processEvent, or in cancel
                // when the dialog is cancelled.
                showProgress();
                lockUI();
                editNameDialogFragment = FolderActionDialogFragment.newInstance(currentFolder.getFolderId(), currentFolder
                        .getDisplayName(), "DIALOG_TYPE_DELETE");
                editNameDialogFragment.show(fm, "deleteFolderDialog");
                return true;

            case R.id.monve_in:
                // Only shows the progress bar; onCreateOptionsMenu never makes this item visible.
                showProgress();

                return true;

            case R.id.rename:
                // Shows progress without lockUI; the dialog receives the folder's id, display name
                // and path, and processEvent or cancel later calls unlockUI anyway.
                showProgress();
                editNameDialogFragment = FolderActionDialogFragment.newInstance(currentFolder.getFolderId(), currentFolder
                        .getDisplayName(), currentFolder.getPath(), "DIALOG_TYPE_RENAME");
                editNameDialogFragment.show(fm, "editFolderDialog");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called from onChange with a fresh copy. It keeps currentFolder and reopens it without a
     * refresh, so openFolder can swap in the matching new instance or fall back to the parent if
     * the folder is gone. It shares the activity's lock with openFolder.
     */
    private synchronized void onFolderListChanged(@NonNull List<Folder> folderList) {
        this.folderList = folderList;
        generateFolderHierarchy();
        openFolder(currentFolder, false);
    }

    private synchronized void openFolder(@Nullable Folder selectedFolder, boolean doRefresh) {
        // Logs the folder shown before this call, because the assignment comes after.
        Log.d(TAG, "openFolder(" + currentFolder + ")");
        currentFolder = selectedFolder;
        if( currentFolder == null ){
            //cartella principale
            toolbar.setTitle(R.string.manage_folder_title);
            setSystemFolderList();
            // The root view is the first folder that is both a system root and the inbox; at least
            // one such folder must exist, otherwise get(0) throws IndexOutOfBoundsException.
            currentFolder = systemFolderList.get(0);
        }
        else {
            toolbar.setTitle(currentFolder.getDisplayName());
        }

        //una cartella non più presente in lista viene tolta dalla madre e si apre la madre
        if (!folderList.contains(currentFolder)
                && currentFolder.getParentFolder()!=null) {
            // Edits only the detached tree. Example: with Inbox/A open and A absent from a new
            // copy, A is cut from Inbox's children and Inbox is shown. A missing folder with no
            // parent goes to the else branch, finds no match and stays as it is.
            currentFolder.getParentFolder().getFolders().remove(currentFolder);
            currentFolder = currentFolder.getParentFolder();
        }else{
            // Swaps in the equal instance held in folderList, so getFolders below reads from the
            // latest copy rather than from an older one.
            for( Folder folder : folderList ){
                if( folder.equals(currentFolder) ){
                    currentFolder=folder;
                    break;
                }
            }
        }
        fab.setVisibility(View.VISIBLE);
        // Shows only the direct children of currentFolder.
        updateAdapter(currentFolder.getFolders());
        ActivityCompat.invalidateOptionsMenu(this);

        if(doRefresh) {
            // Only onResume and the success events request a refresh; folder selection, back
            // navigation and Realm changes reopen without one.
            NetworkManager.getInstance().folderList(currentMailboxId);
        }
    }

    private void setSystemFolderList(){
        systemFolderList = new ArrayList<Folder>();
        for( Folder folder : folderList ){
            if (FolderUtils.isSystemRootFolder(folder) && FolderUtils.isInbox(folder)) {
                systemFolderList.add(folder);
                // The break keeps at most one entry in the list.
                break;
            }
        }
    }

    private void setUserFolderList(){
        userFolderList = new ArrayList<Folder>();
        for( Folder folder : folderList ){
            if( FolderUtils.isSystemRootFolder(folder) ){
                userFolderList.add(folder);
            }
        }
    }

    private void generateFolderHierarchy() {
        // Rebuilds both lists from folderList before FolderUtils.generateFolderTree runs on that
        // same list.
        setSystemFolderList();
        setUserFolderList();
        FolderUtils.generateFolderTree(folderList);
    }

    private void updateAdapter(@NonNull List<Folder> folderLists) {
        // Does nothing while no fragment carries the tag; fragment.folderAdapter is assigned in
        // the fragment's onCreateView.
        ManageFolderFragment fragment = (ManageFolderFragment) getSupportFragmentManager().findFragmentByTag(ManageFolderFragment.TAG);
        if(fragment!=null) {
            fragment.folderAdapter.setDataset(folderLists);
        }
    }

    @Override
    public void onFolderSelected(@Nullable Folder selected) {
        openFolder(selected, false);
    }

    @Override
    public void onEvent(@NonNull final Event event) {
        // Dispatcher callbacks may arrive on any thread, and processEvent touches views, so
        // runOnUiThread moves the work to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processEvent(event);
            }
        });
    }

    private void processEvent(@NonNull Event event) {
        Log.d(TAG, "processEvent(" + event + ")");
        switch (event.tag) {
            case "CreateFolderNetCallSuccess":
                //vado sulla neo creata
                openFolder(((CreateFolderNetworkCall.Response)((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).result, true);
                break;
            case "DeleteFolderNetCallSuccess":
                //Vado sulla madre
                openFolder(currentFolder, true);
                break;
            case "RenameFolderNetCallSuccess":
                //torno al parent
                openFolder(currentFolder!=null?currentFolder.getParentFolder():null, true);
                break;
            case "CreateFolderNetCallFailure":
                // Each failure case casts the response to its own call type and shows that
                // response's localized message in a snackbar on mFARoot.
                SnackbarUtils.makeGenericError(findViewById(R.id.mFARoot), ((CreateFolderNetworkCall.Response)((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).localizedFailureMessage).show();
                break;
            case "DeleteFolderNetCallFailure":
                SnackbarUtils.makeGenericError(findViewById(R.id.mFARoot), ((DeleteFolderNetworkCall.Response)((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).localizedFailureMessage).show();
                break;
            case "RenameFolderNetCallFailure":
                SnackbarUtils.makeGenericError(findViewById(R.id.mFARoot), ((RenameFolderNetworkCall.Response)((AbstractNetworkCall.NetworkResponseEvent) event).networkResponse).localizedFailureMessage).show();
                break;
        }
        // Runs for every tag, success or failure, and ends the progress started by the fab or a
        // menu item.
        hideProgress();
        unlockUI();
    }


    @Override
    public void onBackPressed() {
        // Null only before the first openFolder call. With a folder that has a parent open, back
        // goes to its parent; from the root view it leaves the screen.
        if( currentFolder == null || currentFolder.getParentFolder() == null){
            super.onBackPressed();
        }
        else{
            openFolder(currentFolder.getParentFolder(), false);
        }
    }

    private void lockUI() {
        // Disables the toolbar and, when the fragment is present, its list while a folder action
        // is pending.
        toolbar.setEnabled(false);
        ManageFolderFragment fragment = (ManageFolderFragment) getSupportFragmentManager().findFragmentByTag(ManageFolderFragment.TAG);
        if(fragment!=null) {
            fragment.lockUI();
        }
    }

    private void unlockUI() {
        toolbar.setEnabled(true);
        ManageFolderFragment fragment = (ManageFolderFragment) getSupportFragmentManager().findFragmentByTag(ManageFolderFragment.TAG);
        if(fragment!=null) {
            fragment.unlockUI();
        }
    }

    private void showProgress() {
        //se progress è false lo metto a true
        progressBar.setEnabled(true);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Reverses showProgress: the bar is hidden and disabled until the next action.
        progressBar.setVisibility(View.GONE);
        progressBar.setEnabled(false);
    }

    /**
     * A cancelled dialog hides the progress bar and unlocks the UI.
     */
    @Override
    public void cancel() {
        hideProgress();
        unlockUI();
    }

    @Override
    public void onChange(@NonNull RealmResults<Folder> folders, @NonNull OrderedCollectionChangeSet changeSet) {
        // Copies the live results into a new detached list before passing them on; the previous
        // copy in folderList is replaced.
        onFolderListChanged(realm.copyFromRealm(folders));
    }

}
