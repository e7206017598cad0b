/*
 * Base screen for the app's activities that tracks which mailbox, folder and mail are shown and
 * routes navigation between them. A subclass declares its layout, optional toolbar, drawer and
 * FAB, and its event tags in setup(), which runs from the constructor; onCreate then builds the
 * chosen views, restores or reads the current ids, and checks the configured accounts. Changing
 * the mailbox cascades: setCurrentMailboxId clears folder and mail and calls onMailboxChanged, and
 * setCurrentFolderId clears the mail and calls onFolderChanged. The drawer's folder list comes
 * from a live Realm query whose changes redraw the drawer. Dispatcher events are moved to the UI
 * thread and can show account-deletion alerts or feed session and mailbox-info responses to the
 * support chat setup.
 */
package it.soltaria.mobile.legalmail.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import it.soltaria.mobile.legalmail.LegalMail;
import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.dispatcher.Event;
import it.soltaria.mobile.legalmail.dispatcher.EventDispatcher;
import it.soltaria.mobile.legalmail.dispatcher.EventSubscriber;
import it.soltaria.mobile.legalmail.model.DataManager;
import it.soltaria.mobile.legalmail.model.Draft;
import it.soltaria.mobile.legalmail.model.Folder;
import it.soltaria.mobile.legalmail.model.Mail;
import it.soltaria.mobile.legalmail.network.AbstractNetworkCall;
import it.soltaria.mobile.legalmail.network.MailboxInfoNetworkCall;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.network.SessionNetworkCall;
import it.soltaria.mobile.legalmail.network.SimpleNetworkCall;
import it.soltaria.mobile.legalmail.preference.PreferenceAccountsActivity;
import it.soltaria.mobile.legalmail.preference.PreferenceMailboxActivity;
import it.soltaria.mobile.legalmail.preference.SettingsManager;
import it.soltaria.mobile.legalmail.support.SupportManager;
import it.soltaria.mobile.legalmail.support.SupportManagerDelegate;
import it.soltaria.mobile.legalmail.sync.account.AccountInfo;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.util.DraftUtils;
import it.soltaria.mobile.legalmail.util.FolderUtils;
import it.soltaria.mobile.legalmail.util.KeyboardEventListener;
import it.soltaria.mobile.legalmail.util.KeyboardEventListenerCallback;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.SnackbarUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static androidx.annotation.RestrictTo.Scope.SUBCLASSES;

/**
 * Also acts as the listener for drawer menu clicks, account list changes, mailbox preference
 * changes, folder query changes and support manager messages, so every subclass gets these
 * callbacks without registering anything itself.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements EventSubscriber, DrawerMenu.DrawerMenuListener, OnAccountsUpdateListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        OrderedRealmCollectionChangeListener<RealmResults<Folder>>, SupportManagerDelegate {

    /**
     * Intent actions read by processIntent. openMailbox, openFolder and openMail send them to
     * MailListActivity with CLEAR_TOP when the caller is another screen.
     */
    public static final String ACTION_OPEN_MAILBOX = "it.soltaria.mobile.legalmail.OPEN_MAILBOX";
    public static final String ACTION_OPEN_FOLDER  = "it.soltaria.mobile.legalmail.OPEN_FOLDER";
    public static final String ACTION_OPEN_MAIL    = "it.soltaria.mobile.legalmail.OPEN_MAIL";

    /**
     * Extra keys shared by intents and the saved instance state. Only the mailbox, folder, folder
     * name and mail ids are written by onSaveInstanceState and read back in onCreate.
     */
    public static final String EXTRA_MAILBOX_ID       = "mailboxId";
    public static final String EXTRA_FOLDER_ID        = "folderId";
    public static final String EXTRA_MAIL_ID          = "mailId";
    public static final String EXTRA_ATTACHMENT_ID    = "attachmentId";
    /**
     * Read only for ACTION_OPEN_FOLDER; when true it makes handleOpenFolder go on even if the
     * folder is already shown, and then calls onRefresh.
     */
    public static final String EXTRA_FORCE_REFRESH     = "forceRefresh";
    public static final String EXTRA_ORDER_ID          = "orderId";
    public static final String EXTRA_INVOICE_ID        = "invoiceId";

    /**
     * Still written to intents and saved state and read back as the folder title, so removing it
     * would leave the title empty after a restore.
     */
    @Deprecated
    public static final String EXTRA_FOLDER_NAME       = "folderName";
    public static final String EXTRA_SHOW_MAILBOX_ALIAS = "showMailboxAlias";

    /**
     * Log tag given by the subclass constructor, so each screen's lifecycle lines can be told
     * apart.
     */
    @NonNull private final String TAG;

    /** @see #onCreate(Bundle) */
    protected static final String KEY_FEATURE_TOOLBAR       = "feature_toolbar";

    /** @see #onCreate(Bundle) */
    protected static final String KEY_FEATURE_FAB           = "feature_fab";

    /** @see #onCreate(Bundle) */
    protected static final String KEY_FEATURE_DRAWER        = "feature_drawer";

    /** @see #onCreate(Bundle) */
    protected static final String KEY_FEATURE_DRAWER_TOGGLE = "feature_drawerToggle";

    private static final int NAVDRAWER_LAUNCH_DELAY           = 250;
    private static final int MAIN_CONTENT_FADEIN_DURATION     = 250;
    private static final int MAIN_CONTENT_FADEOUT_DURATION    = 150;

    /**
     * Filled by the subclass in setup() with boolean flags under the KEY_FEATURE_* keys. A missing
     * key reads as false, so a feature is off unless the subclass turns it on.
     */
    @NonNull
    private final Bundle featureBundle;

    /**
     * Event tags this screen listens to. It is subscribed in onStart and unsubscribed in onStop,
     * so events only arrive while the screen is visible.
     */
    @NonNull
    private final Set<String> eventTagSet;

    @Nullable
    private DrawerLayout drawerLayout;

    @Nullable
    private DrawerMenu drawerMenu;

    @Nullable
    private ActionBarDrawerToggle drawerToggle;

    @Nullable
    protected Toolbar toolbar;

    @Nullable
    protected FloatingActionButton fab;

    /**
     * Opened in onCreate and closed in onDestroy. Any use outside that window, such as a delayed
     * callback after onDestroy, would touch a closed Realm.
     */
    @NonNull
    protected Realm realm;

    /**
     * The id at the top of the cascade mailbox, folder, mail. Changing a higher level through its
     * setter clears the lower ones.
     */
    @Nullable
    protected String currentMailboxId;

    @Nullable
    protected String currentFolderId;

    @Nullable
    protected String currentFolderName;

    @Nullable
    protected String currentMailId;

    @Nullable
    protected String currentAttachmentId;

    @Nullable
    protected String currentOrderId;

    @Nullable
    protected String currentInvoiceId;

    /**
     * Live query of the current mailbox's folders, built lazily while the drawer exists. It is
     * dropped with its listeners when the mailbox changes, so the next onStart or onFolderChanged
     * queries the new mailbox.
     */
    @Nullable
    private RealmResults<Folder> folderRealmResults;


    /**
     * Created in onCreate; its callback hides the support tab while the soft keyboard is on
     * screen.
     */
    @Nullable
    private KeyboardEventListener keyboardEventListener;

    /**
     * True between onResume and onPause.
     */
    private boolean isResumed;

    /**
     * Network responses gathered for the support manager, keyed by the codes 301 (session) and 303
     * (mailbox info). Cleared whenever the mailbox changes, so both entries always belong to the
     * same mailbox.
     */
    protected Map<Integer, SimpleNetworkCall.Response> responses;

    /**
     * Package-private, so only classes in this package can extend this screen.
     */
    BaseActivity(@NonNull String TAG) {
        this.TAG = TAG;
        responses = new HashMap<>();
        featureBundle = new Bundle();
        eventTagSet = new HashSet<>();
        // setup() runs inside the super constructor, before any subclass field initializers, so an
        // implementation can only rely on its arguments and must not read its own fields or any
        // view.
        setup(featureBundle, eventTagSet);
        // Drawer screens always get the three tags that processEvent handles, on top of whatever
        // the subclass asked for, since these events feed the drawer and the support data.
        if (featureBundle.getBoolean(KEY_FEATURE_DRAWER)) {
            eventTagSet.addAll(Arrays.asList(
                    "Delete Account success",
                    "SessionNetCallSuccess",
                    "MailboxInfoNetCallSuccess"
            ));
        }
    }

    /**
     * Requires a view with id toolbar in the layout; without it findViewById returns null and the
     * title call throws.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
    }

    /**
     * Needs the toolbar to exist already, so onCreate only calls it inside the toolbar branch. The
     * layout must also contain drawer_layout and drawerMenu views.
     */
    private void setupNavDrawer() {
        toolbar.setNavigationContentDescription(R.string.navigation_drawer_description);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerMenu   = findViewById(R.id.drawerMenu);
        drawerMenu.setDrawerMenuListener(this);

        // With the toggle flag off the drawer still exists but nothing syncs the hamburger icon or
        // reacts to the drawer opening and closing.
        if (featureBundle.getBoolean(KEY_FEATURE_DRAWER_TOGGLE)) {
            drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // The title is reset on both open and close and the options menu rebuilt, so
                    // onPrepareOptionsMenu can adapt the items to the drawer state.
                    toolbar.setTitle(BaseActivity.this.getTitle());
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    toolbar.setTitle(BaseActivity.this.getTitle());
                    invalidateOptionsMenu();
                }
            };
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // Mark the first run processes as done
        if (!SettingsManager.isFirstRunProcessComplete()) {
            SettingsManager.markFirstRunProcessesDone(true);
        }
    }

    /**
     * Requires a view with id fab. Clicks and long clicks go to onFABPressed and onFABLongPressed,
     * which do nothing by default and return false for the long click so it is not consumed.
     */
    private void setupFAB() {
        fab = findViewById(R.id.fab);
        fab.setVisibility(View.VISIBLE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFABPressed();
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onFABLongPressed();
            }
        });
    }

    /**
     * Adds the stable and fullscreen layout flags to the existing system UI flags without clearing
     * any already set, letting the content draw behind the status bar.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void setFullscreenLayout() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * Does nothing when the screen has no toolbar. The given listener replaces whatever the
     * navigation icon did before, including the drawer opening.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void setToolbarAsUp(View.OnClickListener onClickListener) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_up);
            toolbar.setNavigationContentDescription(R.string.close_and_go_back);
            toolbar.setNavigationOnClickListener(onClickListener);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Order matters: saved ids are restored before the layout, views are built before
     * processIntent runs, and the account check comes last so it can compare the configured
     * account with the mailbox the intent asked for.
     */
    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreate(" + savedInstanceState + ")");
        super.onCreate(savedInstanceState);

        // On recreation the ids come from the saved state and the launching intent is not
        // processed again, so a mailbox change made after launch survives rotation.
        if (savedInstanceState != null) {
            currentMailboxId = savedInstanceState.getString(EXTRA_MAILBOX_ID);
            currentFolderId = savedInstanceState.getString(EXTRA_FOLDER_ID);
            currentFolderName = savedInstanceState.getString(EXTRA_FOLDER_NAME);
            currentMailId = savedInstanceState.getString(EXTRA_MAIL_ID);
        }

        // setContentView must come before any findViewById in the setup helpers below.
        setContentView(layoutResId());

        // Only for tablets, let the sensor decide the orientation
        if (LegalMail.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // One Realm per screen, used by every folder query here and closed in onDestroy.
        realm = Realm.getDefaultInstance();

        // The drawer flag is only honoured when the toolbar flag is also set, because the drawer
        // toggle and navigation icon live on the toolbar.
        if (featureBundle.getBoolean(KEY_FEATURE_TOOLBAR)) {
            // Init toolbar
            setupToolbar();

            if (featureBundle.getBoolean(KEY_FEATURE_DRAWER)) {
                // Init NavDrawer
                setupNavDrawer();
            }
        }

        if (featureBundle.getBoolean(KEY_FEATURE_FAB)) {
            // Init FAB
            setupFAB();
        }

        // Process intent
        if (savedInstanceState == null) {
            // Only on first creation; later intents arrive through onNewIntent.
            processIntent(getIntent());
        }

        // Work on account
        if (!isFinishing()) {
            // processIntent may already have called finish() when it forwarded to another screen,
            // in which case the account check and listener are skipped. The listener is removed in
            // onDestroy.
            checkAccount();
            AccountManager accountManager = AccountManager.get(this);
            accountManager.addOnAccountsUpdatedListener(this, null, false);
        }

        // Start the support manager
        SupportManager.getInstance().start(this);
        // Hide the support tab while the keyboard is visible
        keyboardEventListener = new KeyboardEventListener(this, new KeyboardEventListenerCallback() {
            @Override public void onChangeKeyboardVisibility(boolean isVisible) {
                SupportManager.getInstance().hideTabIfKeyboard(isVisible);
            }
        });

    }

    @CallSuper
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");
        // Subscribing here and unsubscribing in onStop keeps events from reaching a stopped
        // screen; onEvent still posts to the UI thread because events come from workers.
        super.onStart();

        // Subscribe to the event tags of interest
        EventDispatcher.getInstance().subscribe(this, eventTagSet.toArray(new String[0]));

        // Only drawer screens query folders. If no mailbox is known yet, checkCurrentMailboxId
        // takes it from the current account first. A detached copy of the results is handed on so
        // the drawer can add its synthetic outbox entry, status is asked for the known folders,
        // and a fresh folder list is requested from the server.
        if (drawerMenu != null) {
            if (folderRealmResults == null) {
                checkCurrentMailboxId();
                folderRealmResults = DataManager.getInstance().fetchManagedFolders(realm, currentMailboxId);
                folderRealmResults.addChangeListener(this);
            }
            List<Folder> realmResults = realm.copyFromRealm(folderRealmResults);
            if (!realmResults.isEmpty()) {
                NetworkManager.getInstance().folderStatus(currentMailboxId, realmResults);
            }
            updateNavDrawer(realmResults);
            NetworkManager.getInstance().folderList(currentMailboxId);
        }
    }

    @CallSuper
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onPostCreate(" + savedInstanceState + ")");
        super.onPostCreate(savedInstanceState);
        // Syncing after the activity's own restore makes the drawer icon match whether the drawer
        // was left open.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @CallSuper
    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        isResumed = true;

        // Only for tablets, let the sensor decide the orientation
        if (LegalMail.isTablet()) {
            // Repeated here as well as in onCreate so the sensor orientation is reapplied each
            // time the screen comes back.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The support manager is a shared singleton, so the screen in front re-registers itself as
        // delegate on each resume to receive showMessage calls.
        SupportManager.getInstance().showChatIfActive();
        SupportManager.getInstance().setDelegate(this);
    }

    /**
     * Final so subclasses handle new intents only through processIntent.
     */
    @CallSuper
    @Override
    protected final void onNewIntent(@NonNull Intent intent) {
        Log.v(TAG, "onNewIntent(" + intent + ")");
        super.onNewIntent(intent);

        // setIntent makes getIntent return this newest intent instead of the one that first
        // created the screen.
        setIntent(intent);

        // Each step checks isFinishing again because processIntent may forward to another screen
        // and finish this one.
        if (!isFinishing()) {
            processIntent(intent);
        }

        if (!isFinishing()) {
            checkAccount();
        }
    }

    /**
     * Saves the four ids that onCreate restores. Order and invoice ids and the attachment id are
     * not saved.
     */
    @CallSuper
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_MAILBOX_ID, currentMailboxId);
        outState.putString(EXTRA_FOLDER_ID, currentFolderId);
        outState.putString(EXTRA_FOLDER_NAME, currentFolderName);
        outState.putString(EXTRA_MAIL_ID, currentMailId);
    }

    @CallSuper
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
        isResumed = false;
    }

    @CallSuper
    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
        // Unsubscribe from the event tags of interest
        EventDispatcher.getInstance().unsubscribe(this, eventTagSet.toArray(new String[0]));
    }

    /**
     * Setting the mailbox to null removes the folder query listeners and unregisters the
     * preference listener through setCurrentMailboxId, then clears folder and mail. The Realm is
     * closed first, so those setters must not touch it when called from here.
     */
    @CallSuper
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy()");
        realm.close();
        AccountManager accountManager = AccountManager.get(this);
        accountManager.removeOnAccountsUpdatedListener(this);
        setCurrentMailboxId(null);
        setCurrentFolderId(null, null);
        setCurrentMailId(null);
        super.onDestroy();
    }

    /**
     * The check on the simple class name and the reflective call reach a method the menu class
     * does not make public, so overflow items can show icons. Any failure is only logged and the
     * menu is built as usual.
     */
    @CallSuper
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        Log.v(TAG, "onCreateOptionsMenu()");

        // Try to show optional icons in overflow menu
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (Exception e) {
                Log.e(TAG, "An error occured while trying to set optional icons visibile", e);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @CallSuper
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (drawerLayout != null) drawerLayout.isDrawerOpen(drawerMenu);
        return super.onPrepareOptionsMenu(menu);
    }

    public void setMenuItemVisibility(@Nullable MenuItem menuItem, boolean visibility) {
        if (menuItem != null) menuItem.setVisible(visibility);
    }

    /**
     * The drawer toggle gets the first chance at the home button so it can open or close the
     * drawer; other items go to the normal handling.
     */
    @CallSuper
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @CallSuper
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged(" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the screen,
     * using the same exit animation as finish().
     */
    @CallSuper
    @Override
    public void onBackPressed() {
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.hold, R.anim.exit_push);
        }
    }

    @CallSuper
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.exit_push);
    }

    /**
     * Every launch through this screen gets the push-in animation. Callers that want another
     * animation call overridePendingTransition again afterwards, and that later call replaces this
     * one.
     */
    @CallSuper
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.enter_push, R.anim.hold);
    }

    @CallSuper
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.enter_push, R.anim.hold);
    }

    @CallSuper
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Subclasses that override must call through so the ids and actions are handled here before
     * their own extras.
     */
    @CallSuper
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected void processIntent(@NonNull Intent intent) {
        Log.d(TAG, "processIntent(" + intent + ")");

        String mailboxId = intent.getStringExtra(EXTRA_MAILBOX_ID);
        String folderId = intent.getStringExtra(EXTRA_FOLDER_ID);
        String folderName = intent.getStringExtra(EXTRA_FOLDER_NAME);

        String mailId = intent.getStringExtra(EXTRA_MAIL_ID);

        // With an action, the matching handle method decides what changes. Without one, each id is
        // copied only where it differs; since setting the mailbox clears the folder and mail, the
        // later checks then compare against null and set them again from the intent.
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_OPEN_MAILBOX: {
                    handleOpenMailbox(mailboxId);
                    break;
                }
                case ACTION_OPEN_FOLDER: {
                    boolean forceRefresh = intent.getBooleanExtra(EXTRA_FORCE_REFRESH, false);
                    handleOpenFolder(mailboxId, folderId, folderName, forceRefresh);
                    break;
                }
                case ACTION_OPEN_MAIL: {
                    handleOpenMail(mailboxId, folderId, folderName, mailId);
                    break;
                }
            }
        } else {
            // No action: update current mailbox, folder or mail if they changed
            if (!Objects.equals(currentMailboxId, mailboxId)) {
                setCurrentMailboxId(mailboxId);
            }
            if (!Objects.equals(currentFolderId, folderId)) {
                setCurrentFolderId(folderId, folderName);
            }
            if (!Objects.equals(currentMailId, mailId)) {
                setCurrentMailId(mailId);
            }

            Log.v(TAG, "Setting mailboxId='" + mailboxId + "', folderId=" + folderId + "', " +
                    "folderName='" + folderName + "', mailId='" + mailId + "'");
        }
    }

    /**
     * Even when the id is unchanged the folder and mail are cleared and onMailboxChanged runs
     * again for a non-null id. Only a real change drops the folder query, unregisters the old
     * mailbox's preference listener and clears the collected responses.
     */
    protected void setCurrentMailboxId(@Nullable String mailboxId) {
        if (!Objects.equals(currentMailboxId, mailboxId)) {
            if (folderRealmResults != null) {
                folderRealmResults.removeAllChangeListeners();
                folderRealmResults = null;
            }
            // Uses the old id, still in currentMailboxId at this point, so the listener is removed
            // from the mailbox being left.
            if (currentMailboxId != null) {
                SharedPreferences mailboxPreferences = SettingsManager.getMailboxPreferences(currentMailboxId);
                mailboxPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
            responses.clear();
        }
        // Example: switching from mailbox A to B leaves currentFolderId and currentMailId null
        // until the caller sets them, and onFolderChanged does not run.
        currentMailboxId = mailboxId;
        setCurrentFolderId(null, null);
        setCurrentMailId(null);
        if (currentMailboxId != null) {
            onMailboxChanged();
        }
    }

    /**
     * Callers set the mailbox first, because setting the mailbox afterwards would clear this
     * folder again.
     */
    protected void setCurrentFolderId(@Nullable String folderId, @Nullable String folderName) {
        currentFolderId = folderId;
        currentFolderName = folderName;
        setCurrentMailId(null);
        if (currentFolderId != null) {
            onFolderChanged();
        }
    }

    /**
     * Bottom of the cascade; null only clears and does not call onMailChanged.
     */
    protected void setCurrentMailId(@Nullable String mailId) {
        currentMailId = mailId;
        if (currentMailId != null) {
            onMailChanged();
        }
    }

    /**
     * Login is only needed when no account is configured, and never on the screen that creates the
     * mailbox itself.
     */
    protected boolean isLoginRequired() {
        if (this instanceof NewMailboxActivity) {
            return false;
        }
        Account[] allAccounts = AccountUtils.getAccounts();
        return allAccounts.length == 0;
    }

    /**
     * Chooses what to show from the account list. No accounts: this task is removed and the
     * new-mailbox screen opens. No current account: open the newly added account if there is one,
     * else the first account. A current account whose mailbox differs from the one shown: open it.
     * In each case a disabled mailbox is skipped and nothing opens.
     */
    @UiThread
    private void checkAccount() {
        Account[] allAccounts = AccountUtils.getAccounts();
        Account currentAccount = AccountUtils.getCurrentAccount();
        Account newAccount = AccountUtils.getNewAccount();
        if (allAccounts.length == 0) {
            // The user deleted or has not configured an account. Open new mailbox activity!
            if (!(this instanceof NewMailboxActivity)) {
                finishAndRemoveTask();
                showNewMailbox();
            }
        } else {
            if (currentAccount == null) {
                if (newAccount != null) {
                    if (AccountUtils.getMailboxEnabledStatus(newAccount)) {
                        // Show new account
                        openMailbox(AccountUtils.getMailboxIdFor(newAccount));
                    }
                } else {
                    // Example: two accounts, none current and none just added; the first in the
                    // list is opened if its mailbox is enabled.
                    Account firstAccount = allAccounts[0];
                    if (AccountUtils.getMailboxEnabledStatus(firstAccount)) {
                        // Show the first account available
                        openMailbox(AccountUtils.getMailboxIdFor(firstAccount));
                    }
                }
            } else {
                // Compares with the shown mailbox id, which may still be null on a first launch,
                // so the current account is then opened.
                String currentAccountMailboxId = AccountUtils.getMailboxIdFor(currentAccount);
                if (!currentAccountMailboxId.equals(currentMailboxId)) {
                    // The current account and mailbox shown are different: open the right one
                    if (AccountUtils.getMailboxEnabledStatus(currentAccount)) {
                        // Show current account
                        openMailbox(AccountUtils.getMailboxIdFor(currentAccount));
                    }
                }
            }
        }
    }

    /**
     * From MailListActivity only the state changes. From any other screen it starts
     * MailListActivity and finishes this one.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    void openMailbox(@NonNull String mailboxId) {
        // Check if we already in MailListActivity
        if (this instanceof MailListActivity) {
            // Only open new mailbox
            handleOpenMailbox(mailboxId);
        } else {
            // Start MailListActivity with new mailbox
            Account newAccount = AccountUtils.getNewAccount();
            // When the target is the account just added, no new list screen is started here, so
            // nothing opens from a non-list screen for that account.
            if (newAccount == null || !mailboxId.equals(AccountUtils.getMailboxIdFor(newAccount))) {
                Intent mailListIntent = new Intent(BaseActivity.this, MailListActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction(ACTION_OPEN_MAILBOX)
                        .putExtra(EXTRA_MAILBOX_ID, mailboxId);
                startActivity(mailListIntent);
                finish();
            }
        }
    }

    /**
     * Does nothing when the mailbox is already shown. Otherwise the mailbox is set and the inbox
     * is opened with its localized name as title.
     */
    private void handleOpenMailbox(@NonNull String mailboxId) {
        Log.d(TAG, "handleOpenMailbox(" + mailboxId + ")");

        // Check if the mailbox to open is different from the mailbox already shown
        if (Objects.equals(currentMailboxId, mailboxId)) {
            Log.d(TAG, "Skipping open mailbox '" + mailboxId + "' because it is equals to the " +
                    "current one showed!");
            return;
        }

        setCurrentMailboxId(mailboxId);
        // Open the inbox and clear the mail selection
        setCurrentFolderId(FolderUtils.SystemFolder.INBOX.remoteId, getString(R.string.inbox));
        setCurrentMailId(null);
    }

    /**
     * Runs each time a non-null mailbox id is set. It makes the matching account current, sets the
     * crash report user id to the mailbox id, schedules a sync and listens to that mailbox's
     * preferences; subclasses must call through to keep these.
     */
    @CallSuper
    @RestrictTo(SUBCLASSES)
    protected void onMailboxChanged() {
        Account account = AccountUtils.getAccount(currentMailboxId);
        // The account may have been removed while its id was still shown; then none of the above
        // happens and no preference listener is added.
        if (account == null) {
            // Account deleted, nothing to do
            Log.w(TAG, "Skipping set of current account because account for mailbox " +
                    "'" + currentMailboxId + "' does not exist!");
        } else {
            AccountUtils.setCurrentAccount(account);
            FirebaseCrashlytics.getInstance().setUserId(AccountUtils.getMailboxIdFor(account));
            AccountUtils.scheduleSync(account);

            SharedPreferences mailboxPreferences = SettingsManager.getMailboxPreferences(currentMailboxId);
            mailboxPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Same split as openMailbox: state only inside MailListActivity, otherwise a CLEAR_TOP intent
     * to it and this screen finishes.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    void openFolder(@NonNull String mailboxId, @NonNull String folderId, @NonNull String folderName) {
        if (this instanceof MailListActivity) {
            handleOpenFolder(mailboxId, folderId, folderName, false);
        } else {
            Intent mailListIntent = new Intent(this, MailListActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction(ACTION_OPEN_FOLDER)
                    .putExtra(EXTRA_MAILBOX_ID, mailboxId)
                    .putExtra(EXTRA_FOLDER_ID, folderId)
                    .putExtra(EXTRA_FOLDER_NAME, folderName);
            startActivity(mailListIntent);
            finish();
        }
    }

    /**
     * Skips when the same mailbox and folder are already shown unless forceRefresh is set. The
     * mailbox is only set when it differs, so opening another folder of the same mailbox keeps the
     * folder query and the collected responses.
     */
    private void handleOpenFolder(@NonNull String mailboxId, @NonNull String folderId,
                                  @NonNull String folderName, @NonNull boolean forceRefresh) {
        Log.d(TAG, "handleOpenFolder(" + mailboxId + ", " + folderId + ", " + folderName + ")");

        // Check if the folder to open is different from the folder already shown
        if (!forceRefresh &&
            Objects.equals(currentMailboxId, mailboxId) &&
            Objects.equals(currentFolderId, folderId)) {
            Log.d(TAG, "Skipping open folder '" + folderId + "' because it is equals to the " +
                    "current one showed!");
            return;
        }

        if (!Objects.equals(currentMailboxId, mailboxId)) {
            setCurrentMailboxId(mailboxId);
        }

        setCurrentFolderId(folderId, folderName);

        // Clear mail id from selection too
        setCurrentMailId(null);

        // Refresh comes last, after the folder state it depends on is in place.
        if (forceRefresh) onRefresh();
    }

    /**
     * Rebuilds the drawer for the new folder so its selection follows, then sets the folder name
     * as title. Subclasses must call through.
     */
    @CallSuper
    @RestrictTo(SUBCLASSES)
    protected void onFolderChanged() {
        if (drawerMenu != null) {
            if (folderRealmResults == null) {
                checkCurrentMailboxId();
                folderRealmResults = DataManager.getInstance().fetchManagedFolders(realm, currentMailboxId);
                folderRealmResults.addChangeListener(this);
            }
            // Folder status is requested only when there are cached folders to ask about; the
            // drawer redraw takes its own detached copy of the same results.
            List<Folder> realmResults = realm.copyFromRealm(folderRealmResults);
            if (!realmResults.isEmpty()) {
                NetworkManager.getInstance().folderStatus(currentMailboxId, realmResults);
            }
            updateNavDrawer(realm.copyFromRealm(folderRealmResults));
        }
        setTitle(currentFolderName);
    }

    /**
     * Same split as openFolder, with the mail id added to the forwarded intent.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    void openMail(@NonNull String mailboxId, @NonNull String folderId, @NonNull String folderName,
                  @NonNull String mailId) {
        if (this instanceof MailListActivity) {
            handleOpenMail(mailboxId, folderId, folderName, mailId);
        } else {
            Intent mailListIntent = new Intent(this, MailListActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .setAction(ACTION_OPEN_MAIL)
                    .putExtra(EXTRA_MAILBOX_ID, mailboxId)
                    .putExtra(EXTRA_FOLDER_ID, folderId)
                    .putExtra(EXTRA_FOLDER_NAME, folderName)
                    .putExtra(EXTRA_MAIL_ID, mailId);
            startActivity(mailListIntent);
            finish();
        }
    }

    /**
     * Skips only when mailbox, folder and mail all match. The folder is set only when it differs,
     * so opening another mail in the shown folder keeps the folder and does not run
     * onFolderChanged.
     */
    private void handleOpenMail(@NonNull String mailboxId, @NonNull String folderId,
                                @NonNull String folderName, @NonNull String mailId) {
        Log.d(TAG, "handleOpenMail(" + mailboxId + ", " + folderId + ", " + folderName + ", " + mailId + ")");

        // Check if the mailbox, folder and mail to open are different from the ones already
        // shown
        if (Objects.equals(currentMailboxId, mailboxId) &&
            Objects.equals(currentFolderId, folderId) &&
            Objects.equals(currentMailId, mailId)) {
            Log.d(TAG, "Skipping open mail '" + mailId + "' because it is equals to the " +
                    "current one showed!");
            return;
        }

        if (!Objects.equals(currentMailboxId, mailboxId)) {
            setCurrentMailboxId(mailboxId);
        }
        if (!Objects.equals(currentFolderId, folderId)) {
            setCurrentFolderId(folderId, folderName);
        }

        // Set last because setting the mailbox or folder above clears the mail.
        setCurrentMailId(mailId);
    }

    /**
     * Hook run whenever a non-null mail id is set; empty here.
     */
    @CallSuper
    @RestrictTo(SUBCLASSES)
    protected void onMailChanged() { }

    @CallSuper
    @RestrictTo(SUBCLASSES)
    protected void onRefresh() { }

    @RestrictTo(SUBCLASSES)
    protected void onFABPressed() { }

    @RestrictTo(SUBCLASSES)
    protected boolean onFABLongPressed() { return false; }

    /**
     * Starts the mailbox-creation screen in a new task. A stored deletion reason is passed as
     * errorReason unless it was a user logout.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void showNewMailbox() {
        Intent intent = new Intent(this, NewMailboxActivity.class);
        intent.setAction("it.soltaria.mobile.legalmail.CREATE_ACCOUNT");
        intent.putExtra("mailboxId", currentMailboxId);
        AccountInfo accountInfo = AccountUtils.getAccountInfo();
        if (accountInfo != null) {
            if (!AccountUtils.DeleteAccountReason.USER_LOGOUT.equals(accountInfo.getReason())) {
                intent.putExtra("errorReason", accountInfo.getReason());
            }
            // The stored account info is reset once read, so the same reason is not shown again on
            // a later launch.
            AccountUtils.resetAccountInfo();
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Slides the alias screen in from the right on tablets, replacing the push animation set by
     * startActivity.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void showNewMailboxAlias(Account currentAccount) {
        Intent intent = new Intent(this, NewMailboxAliasActivity.class);
        intent.putExtra("account", currentAccount);
        startActivity(intent);
        if (LegalMail.isTablet()) {
            overridePendingTransition(R.anim.push_right_in, R.anim.hold);
        }
    }

    /**
     * Opens the editor on an existing draft, passed by primary key, with the current mailbox and
     * folder; the modal animation replaces the push animation.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void showNewDraft(@NonNull Draft draft) {
        Intent intent = new Intent(this, NewDraftActivity.class);
        intent.setAction("it.soltaria.mobile.legalmail.EDIT_DRAFT");
        intent.putExtra("mailboxId", currentMailboxId);
        intent.putExtra("folderId", currentFolderId);
        intent.putExtra("folderName", currentFolderName);
        intent.putExtra("draftPrimaryKey", draft.getPrimaryKey());
        startActivity(intent);
        overridePendingTransition(R.anim.enter_modal, R.anim.hold);
    }

    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void showNewDraft() {
        Intent intent = new Intent(this, NewDraftActivity.class);
        intent.setAction("it.soltaria.mobile.legalmail.CREATE_DRAFT");
        intent.putExtra("mailboxId", currentMailboxId);
        intent.putExtra("folderId", currentFolderId);
        intent.putExtra("folderName", currentFolderName);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_modal, R.anim.hold);
    }

    /**
     * Opens the editor on a draft built from a mail, passing the mail's primary key and the draft
     * type.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected final void showNewDraft(@NonNull Mail mail, @NonNull DraftUtils.DraftType draftType) {
        Intent intent = new Intent(this, NewDraftActivity.class);
        intent.setAction("it.soltaria.mobile.legalmail.CREATE_DRAFT_FROM_MAIL");
        intent.putExtra("mailboxId", currentMailboxId);
        intent.putExtra("folderId", currentFolderId);
        intent.putExtra("folderName", currentFolderName);
        intent.putExtra("draftFromMailPrimaryKey", mail.getPrimaryKey());
        intent.putExtra("drafType", draftType);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_modal, R.anim.hold);
    }

    /**
     * False on screens without a drawer, which lets onBackPressed go straight to the normal back
     * handling.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    protected boolean isNavDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    @RestrictTo(SUBCLASSES)
    @UiThread
    protected void closeNavDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Refreshes the drawer's account header, then the folder list. Expects a non-null
     * currentMailboxId and a drawer, which the callers make sure of before calling.
     */
    @UiThread
    private void updateNavDrawer(@NonNull List<Folder> folders) {
        Account currentAccount = AccountUtils.getAccount(currentMailboxId);
        if (currentAccount != null) {
            // Update drawer account
            drawerMenu.updateAccountList(currentAccount, AccountUtils.getAccounts());
        } else {
            Log.w(TAG, "It seems account for mailboxId '" + currentMailboxId + "' has been deleted!");
        }

        // An empty list or one from another mailbox leaves the drawer folders as they were; the
        // second check drops results that arrive after a mailbox switch.
        if (folders.isEmpty()) {
            Log.w(TAG, "Skipping folder list update due to the empty list fetched!");
            return;
        }
        if (!currentMailboxId.equals(folders.get(0).getMailboxId())) {
            Log.w(TAG, "Skipping folder list update due to a different mailboxId!");
            return;
        }

        // Fake item outbox
        Folder outboxFake = DataManager.getInstance().createFolder(currentMailboxId, "INBOX%252FOutbox");
        // The synthetic outbox entry is added to the detached list, not stored in Realm, so it
        // must be added again on each redraw.
        outboxFake.setDisplayName("Posta in uscita");
        outboxFake.setRole(FolderUtils.SystemFolder.OUTBOX.name());
        outboxFake.setPath(FolderUtils.SystemFolder.OUTBOX.name());

        outboxFake.setRealPath(FolderUtils.SystemFolder.OUTBOX.name());
        outboxFake.setHasChildren(true);
        // Display order 0 places this entry by the drawer's ordering rather than after the fetched
        // folders.
        outboxFake.setDisplayOrder(0);

        // Added only when an equal entry is not already in the list, so a redraw does not show two
        // outboxes.
        if(!folders.contains(outboxFake)) {
            folders.add(outboxFake);
        }

        // Update drawer folder list
        drawerMenu.updateFolderList(currentMailboxId, currentFolderId, folders);
    }

    @UiThread
    public void lockUI() {
        Log.v(TAG, "lockUI");

    }

    @UiThread
    public void unlockUI() {
        Log.v(TAG, "unlockUI");
    }

    /**
     * Layout passed to setContentView in onCreate; it must contain the views for every feature
     * enabled in setup().
     */
    @RestrictTo(SUBCLASSES)
    @LayoutRes
    protected abstract int layoutResId();

    /**
     * Called from the constructor. Put KEY_FEATURE_* booleans in featureBundle and add tags for
     * processEvent to eventTagSet.
     */
    @RestrictTo(SUBCLASSES)
    protected abstract void setup(@NonNull Bundle featureBundle, @NonNull Set<String> eventTagSet);

    /**
     * Group 0 is hidden while the current folder is drafts, outbox or sent; every other group is
     * always shown.
     */
    @Override
    public boolean shouldShowDrawerMenuGroup(int groupId) {
        switch (groupId) {
            case 0: {
                return !FolderUtils.isDraft(currentMailboxId, currentFolderId)
                        && !FolderUtils.isOutbox(currentMailboxId, currentFolderId)
                        && !FolderUtils.isSent(currentMailboxId, currentFolderId);
            }
            default: {
                return true;
            }
        }
    }

    /**
     * The title changes at once, before openFolder possibly forwards to MailListActivity and
     * finishes this screen.
     */
    @Override
    public void onDrawerMenuFolderSelected(@NonNull Folder folder) {
        setTitle(folder.getDisplayName());
        closeNavDrawer();
        openFolder(folder.getMailboxId(), folder.getFolderId(), folder.getDisplayName());
    }

    /**
     * Expects a mailbox already shown. Choosing the account already shown only closes the drawer.
     */
    @Override
    public void onDrawerMenuAccountSelected(@NonNull Account account) {
        closeNavDrawer();
        if (!currentMailboxId.equals(AccountUtils.getMailboxIdFor(account))) {
            setTitle(R.string.inbox);
            openMailbox(AccountUtils.getMailboxIdFor(account));
        }
    }

    /**
     * Each item opens its screen or action, and the drawer closes afterwards whatever was chosen,
     * including ids that match no case.
     */
    @Override
    public void onDrawerMenuItemSelected(int titleResId) {
        Log.v(TAG, "onDrawerMenuItemSelected(" + titleResId + ")");
        switch (titleResId) {
            case R.string.menu_item_settings: {
                Intent pecSettingsIntent = new Intent(this, PreferenceMailboxActivity.class);
                pecSettingsIntent.putExtra("account", AccountUtils.getAccount(currentMailboxId));
                this.startActivity(pecSettingsIntent);
                break;
            }
            case R.string.menu_item_live_chat: {
                SupportManager.getInstance().startLiveChat(currentMailboxId, false);
                break;
            }
            case R.string.menu_item_guide_feedback: {
                Uri webpage = Uri.parse(getString(R.string.soltaria_contact_site));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(webIntent);
                break;
            }
            case R.string.menu_section_account_add_box_mail: {
                if (LegalMail.networkAvailable()) {
                    showNewMailbox();
                } else {
                    // Without a network connection a warning is shown in the contentFrame view
                    // instead of the mailbox screen.
                    SnackbarUtils.makeConnectionWarning(findViewById(R.id.contentFrame)).show();
                }
                break;
            }
            case R.string.menu_section_account_manage_box_mail: {
                Intent intent = new Intent(this, PreferenceAccountsActivity.class);
                this.startActivity(intent);
                break;
            }
            case R.string.menu_section_custom_folders: {
                Intent customFolderIntent = new Intent(this, ManageFolderActivity.class);
                this.startActivity(customFolderIntent);
                break;
            }
            // Both items re-sort the mail list fragment if one is attached under its tag; on other
            // screens they do nothing.
            case R.string.action_hide_receipt:
            case R.string.action_show_pec:
                MailListFragment fragment = (MailListFragment) getSupportFragmentManager().findFragmentByTag(MailListFragment.TAG);
                if (fragment != null) fragment.sort();
                break;
        }
        closeNavDrawer();
    }

    /**
     * Registered in onCreate; any change to the device's account list re-runs the same account
     * check, so removing the last account closes this screen.
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        Log.d(TAG, "onAccountsUpdated(" + Arrays.toString(accounts) + ")");
        checkAccount();
    }

    /**
     * Only preferences of the current mailbox are registered. The mailbox id can be null by the
     * time a change arrives, and a null key is possible, so both are checked before use.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (currentMailboxId == null) {
            Log.w(TAG, "It seems current mailbox changed while we are receiving a preference update!");
            return;
        }
        if (key == null) {
            Log.d(TAG, "Unable to change shared preference: key is null");
            return;
        }
        Log.d(TAG, "onSharedPreferenceChanged(" + key + ")");
        switch (key) {
            case "PREF_ICON_SET": {
                boolean isAlternativeIcon = SettingsManager.isAlternativeIconSet(currentMailboxId);
                onIconSetChanged(isAlternativeIcon);
                break;
            }
        }
    }

    /**
     * Hook for subclasses when the current mailbox switches icon set; empty here.
     */
    protected void onIconSetChanged(boolean isAlternativeIcon) { }

    /**
     * Called by Realm when the folder query changes. Folder status is requested only when folders
     * were inserted, while every change redraws the drawer from a detached copy.
     */
    @Override
    public void onChange(@NonNull RealmResults<Folder> folders, @NonNull OrderedCollectionChangeSet changes) {
        List<Folder> realmResults = realm.copyFromRealm(folders);
        if (changes.getInsertions().length != 0 && !realmResults.isEmpty()) {
            NetworkManager.getInstance().folderStatus(currentMailboxId, realmResults);
        }
        updateNavDrawer(realmResults);
    }

    /**
     * Events come from worker threads. This posts the work to the UI thread and is final, so
     * subclasses react only through processEvent.
     */
    @WorkerThread
    @RestrictTo(SUBCLASSES)
    @Override public final void onEvent(@NonNull final Event event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processEvent(event);
            }
        });
    }

    /**
     * Subclasses handle their own tags and must call through for the three drawer tags handled
     * here.
     */
    @RestrictTo(SUBCLASSES)
    @UiThread
    @CallSuper
    protected void processEvent(@NonNull Event event) {
        Log.d(TAG, "processEvent(" + event.tag + ")");
        switch (event.tag) {
            case "Delete Account success":
                AccountInfo accountInfo = (AccountInfo) event.payload;
                if (accountInfo != null) {
                    String email = accountInfo.getPrimaryAddress();
                    AccountUtils.DeleteAccountReason reason = accountInfo.getReason();
                    // A reason not matched below leaves the message empty, and
                    // showAccountDeleteAlert then shows no dialog.
                    String message = "";
                    switch (reason) {
                        case WRONG_CREDENTIAL:
                            message = String.format(getResources().getString(R.string.mailbox_deleted_wrong_credentials), email);
                            break;
                        case ACCOUNT_LOCKED:
                            message = String.format(getResources().getString(R.string.mailbox_deleted_account_locked), email);
                            break;
                        case PASSWORD_EXPIRED:
                            message = String.format(getResources().getString(R.string.mailbox_deleted_password_expired), email);
                            break;
                        case MAILBOX_NO_PEC:
                            message = getString(R.string.mailbox_deleted_mailbox_not_enabled);
                            break;
                    }
                    showAccountDeleteAlert(reason, message);
                }
                break;

            // Responses are kept only when the request was for the mailbox still shown and carried
            // a body; stale results from a previous mailbox are dropped.
            case "SessionNetCallSuccess":
                AbstractNetworkCall.NetworkResponseEvent sessionResponseEvent = (AbstractNetworkCall.NetworkResponseEvent) event;
                SessionNetworkCall.Request sessionRequest = (SessionNetworkCall.Request) sessionResponseEvent.networkRequest;
                if (sessionRequest.mailboxId.equals(currentMailboxId) && sessionResponseEvent.networkResponse != null) {
                    responses.put(301, (SimpleNetworkCall.Response) sessionResponseEvent.networkResponse);
                    evaluateSupportManagerData();
                }
                break;

            case "MailboxInfoNetCallSuccess":
                AbstractNetworkCall.NetworkResponseEvent mailboxInfoResponseEvent = (AbstractNetworkCall.NetworkResponseEvent) event;
                MailboxInfoNetworkCall.Request mailboxInfoRequest = (MailboxInfoNetworkCall.Request) mailboxInfoResponseEvent.networkRequest;
                if (mailboxInfoRequest.mailboxId.equals(currentMailboxId) && mailboxInfoResponseEvent.networkResponse != null) {
                    responses.put(303, (SimpleNetworkCall.Response) mailboxInfoResponseEvent.networkResponse);
                    evaluateSupportManagerData();
                }
                break;
        }
    }

    /**
     * Runs only once both responses are present, that is codes 301 and 303 for the current
     * mailbox; with one response it waits for the other. On the first update for the mailbox the
     * drawer is redrawn as well.
     */
    private void evaluateSupportManagerData() {
        if (responses.size() == 2){
            boolean firstUpdate = SupportManager.getInstance().isFirstUpdate(currentMailboxId);
            SupportManager.getInstance().setupSupportData(this, 201, responses, currentMailboxId);

            if (firstUpdate) {
                // Expects folderRealmResults to exist, which holds on drawer screens once onStart
                // or onFolderChanged has run.
                updateNavDrawer(realm.copyFromRealm(folderRealmResults));
            }
        }
    }


    /**
     * Builds the alert for the deletion reason: wrong credentials offer the new-mailbox screen, a
     * locked account or expired password offer the help site, and a mailbox not enabled only
     * offers OK.
     */
    private void showAccountDeleteAlert(AccountUtils.DeleteAccountReason reason, String message) {
        // No dialog while finishing, since the window may be gone, and none for an empty message.
        if (isFinishing() || message.isEmpty()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        switch (reason) {
            case WRONG_CREDENTIAL:
                dialogBuilder.setTitle(R.string.account_delete_alert_title_wrong_credential)
                        .setPositiveButton(R.string.account_delete_alert_positive_button_wrong_credential, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                showNewMailbox();
                            }
                        })
                        .setNegativeButton(R.string.account_delete_alert_negative_button, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            case ACCOUNT_LOCKED :
                dialogBuilder.setTitle(R.string.account_delete_alert_title_account_locked)
                        .setPositiveButton(R.string.account_delete_alert_positive_button_account_locked, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.soltaria_help_site))));
                            }
                        })
                        .setNegativeButton(R.string.account_delete_alert_negative_button, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            case PASSWORD_EXPIRED: {
                dialogBuilder.setTitle(R.string.account_delete_alert_title_password_expired)
                        .setPositiveButton(R.string.account_delete_alert_positive_button_password_expired, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.soltaria_help_site))));
                            }
                        })
                        .setNegativeButton(R.string.account_delete_alert_negative_button, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            }
            case MAILBOX_NO_PEC: {
                dialogBuilder.setTitle(R.string.account_delete_alert_title_mailbox_not_enabled)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            }
        }
        // The message is set once after the switch because every case uses the same text computed
        // by processEvent.
        dialogBuilder.setMessage(message);
        dialogBuilder.create().show();
    }
    
    /**
     * Turns an intent into fragment arguments: its data URI under the key _uri and all its extras
     * copied in. A null intent gives an empty bundle.
     */
    @NonNull
    public static Bundle intentToFragmentArguments(@Nullable Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) {
            return arguments;
        }

        final Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }

        final Bundle extras = intent.getExtras();
        if (extras != null) {
            arguments.putAll(intent.getExtras());
        }

        return arguments;
    }
    
    /**
     * Starts the up intent together with its declared parent activities as a new back stack.
     */
    public static void createBackStack(@NonNull Activity activity,
            @NonNull Intent upIntent) {

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(activity);
        taskStackBuilder.addNextIntentWithParentStack(upIntent);
        taskStackBuilder.startActivities();
    }
    
    /**
     * Looks for the up target first in the manifest parent, then in the given fallback class; with
     * neither it behaves like back.
     */
    public static void navigateUpOrBack(@NonNull Activity currentActivity,
            @Nullable Class<? extends Activity> upActivityClass) {
        Intent upIntent = NavUtils.getParentActivityIntent(currentActivity);
        if (upIntent == null && upActivityClass != null) {
            try {
                upIntent = NavUtils.getParentActivityIntent(currentActivity, upActivityClass);
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore
            }
        }
        if (upIntent == null) {
            currentActivity.onBackPressed();
        } else {
            // This activity is not part of the application's task, so create a new task
            // with a synthesized back stack.
            if (NavUtils.shouldUpRecreateTask(currentActivity, upIntent)) {
                BaseActivity.createBackStack(currentActivity, upIntent);
            } else {
                // This activity is part of the application's task, so simply
                // navigate up to the hierarchical parent activity.
                NavUtils.navigateUpTo(currentActivity, upIntent);
            }
        }
    }

    /**
     * Fills a missing mailbox id from the current account, so the drawer queries have an id when
     * the screen started without one.
     */
    private void checkCurrentMailboxId() {
        if (currentMailboxId == null) {
            currentMailboxId = AccountUtils.getMailboxIdFor(AccountUtils.getCurrentAccount());
        }
    }

    @Override
    public void showMessage(int code, String contactId, String mailboxId) {
        // Codes not listed keep text_code at -1, so showAlertDialog returns without a dialog.
        // SHOW_SURVEY only opens the survey. PRIVACY_CHAT is the only alert with two buttons and
        // clickable links.
        int text_code = -1;
        int title_code = R.string.jalverex_alert_title;
        boolean privacyAlert = false;
        switch (code) {
            case SupportManager.CONTACT_FAILURE:
                text_code = R.string.jalverex_alert_message_contact_failure;
                break;
            case SupportManager.UNAVAILABLE_AGENTS:
                text_code = R.string.jalverex_alert_message_unavailable_agents;
                break;
            case SupportManager.UNAVAILABLE_CONNECTION:
                text_code = R.string.jalverex_alert_message_unavailable_connection;
                break;
            case SupportManager.PRIVACY_CHAT:
                text_code = R.string.jalverex_alert_message_privacy;
                title_code = R.string.jalverex_alert_privacy_title;
                privacyAlert = true;
                break;
            case SupportManager.SHOW_SURVEY:
                showSurveyActivity(contactId);
                break;
        }
        showAlertDialog(title_code, text_code, privacyAlert, mailboxId);
    }

    /**
     * Opens the survey screen for the given contact within the current mailbox.
     */
    private void showSurveyActivity(String contactId) {
        Intent surveyIntent = new Intent(this, SurveyActivity.class);
        surveyIntent.putExtra("CONTACT_ID", contactId);
        surveyIntent.putExtra("CURRENT_MAILBOX", currentMailboxId);
        startActivity(surveyIntent);
    }

    /**
     * The privacy alert offers cancel or go, where go starts the live chat for the given mailbox;
     * other alerts only have OK.
     */
    private void showAlertDialog(int titleCode, int messageCode, boolean privacyAlert, String mailboxId) {
        if (messageCode < 0 || isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleCode)
                .setMessage(messageCode);
        if (privacyAlert) {
            builder.setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            })
                    .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SupportManager.getInstance().startLiveChat(mailboxId, true);
                        }
                    });
        } else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Links in the message can only be tapped once the dialog is shown and its message view
        // exists, so the movement method is set after show().
        if (privacyAlert) {
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
