package it.soltaria.mobile.legalmail;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.internal.JalverexChatActivity;
import com.pchmn.materialchips.ChipsInput;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import chatserver.ChatServer;
import it.soltaria.mobile.legalmail.action.ActionService;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
import it.soltaria.mobile.legalmail.ui.MailDetailActivity;
import it.soltaria.mobile.legalmail.ui.MailListActivity;
import mailserver.MailServer;

/** What the job tests share: the stand-in servers, started once per JVM, and the app pointed at them. */
public abstract class AppTest {

    /** The mailboxes of stubs/mailserver/mailserver.json; the first one's status enables support after login. */
    protected static final String MARIO = "mario.rossi@pec.example.it";
    protected static final String MARIO_PASSWORD = "Rossi-2026!";
    protected static final String BIANCHI = "studio.bianchi@pec.example.it";
    protected static final String BIANCHI_PASSWORD = "Bianchi-2026!";

    protected static MailServer mailServer;
    protected static ChatServer chatServer;

    @BeforeClass
    public static void startServers() throws Exception {
        if (mailServer == null) {
            mailServer = MailServer.start();
            System.setProperty("legalmail.base.url", mailServer.baseUrl());
            chatServer = new ChatServer();
            chatServer.start();
            System.setProperty("jalverex.api.base", chatServer.getBaseUrl());
        }
    }

    protected static LegalMail app() {
        return (LegalMail) RuntimeEnvironment.getApplication();
    }

    /** Runs what the main looper has due. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; the app's network calls run on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            SystemClock.sleep(20);
        }
    }

    /**
     * Adds a mailbox as the login screen's chain of calls does (auth, mailbox info, folder list)
     * through the app's NetworkManager, and makes it the current one.
     */
    protected static Account signIn(String user, String password) throws Exception {
        NetworkManager network = NetworkManager.getInstance();
        Account account = network.auth(user, password).get(20, TimeUnit.SECONDS).result;
        network.mailboxInfo(account.name).get(20, TimeUnit.SECONDS);
        network.folderList(account.name).get(20, TimeUnit.SECONDS);
        AccountUtils.setCurrentAccount(account);
        return account;
    }

    /** Fetches the first page of a folder's mails into the app's store, as the mail list does. */
    protected static void fetchMails(String mailboxId, String folderId) throws Exception {
        NetworkManager.getInstance().mailList(mailboxId, folderId, 0, 30, NetworkManager.FilterBy.ALL, NetworkManager.OrderBy.DATE)
                .get(20, TimeUnit.SECONDS);
    }

    /** The host's part: the system JobScheduler hands ActionService's enqueued work to it, on a worker thread. */
    protected static boolean runActionJob() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(ActionService.class.getName())) {
                scheduler.cancel(job.getId());
                ActionService service = Robolectric.setupService(ActionService.class);
                Thread worker = new Thread(() -> {
                    try {
                        Method work = ActionService.class.getDeclaredMethod("onHandleWork", Intent.class);
                        work.setAccessible(true);
                        work.invoke(service, new Intent(app(), ActionService.class));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
                worker.start();
                waitFor("ActionService", () -> !worker.isAlive());
            }
        }
        return true;
    }

    /** Opens the mail list of a mailbox as the app's own OPEN_MAILBOX intent does. */
    protected static ActivityController<MailListActivity> openMailbox(String mailboxId) {
        Intent intent = new Intent(app(), MailListActivity.class)
                .setAction("it.soltaria.mobile.legalmail.OPEN_MAILBOX")
                .putExtra("mailboxId", mailboxId);
        return Robolectric.buildActivity(MailListActivity.class, intent).setup();
    }

    /** The mail screen shown last by openMail. */
    protected static ActivityController<MailDetailActivity> shownMail;

    /** Opens a mail screen over the one shown, which stops as on a device. */
    protected static MailDetailActivity openMail(Intent intent) {
        if (shownMail != null) {
            shownMail.pause().stop();
        }
        shownMail = Robolectric.buildActivity(MailDetailActivity.class, intent).setup();
        idle();
        return shownMail.get();
    }

    @After
    public void forgetShownMail() {
        shownMail = null;
    }

    /** The texts the activity shows, one a line. */
    protected static String screen(Activity activity) {
        return activity.getClass().getSimpleName() + '\n' + texts(activity.getWindow().getDecorView());
    }

    /** The texts a view and its children show, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** Taps the row showing the text in the popup list (a menu's popup window) that was opened last. */
    protected static void popupRow(Activity activity, String text) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        shadowOf(find(windows.get(windows.size() - 1), ListView.class)).clickFirstItemContainingText(text);
        idle();
    }

    /** The first view of the type in the view and its children. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text view in the view and its children showing the text. */
    protected static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into a chips field's text box as the user does. */
    protected static void type(ChipsInput input, String text) {
        EditText field = find(input, EditText.class);
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** A tap (or a long press when held) on a row, through the list's touch listener. */
    protected static void touch(RecyclerView rows, View row, long hold) {
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(hold, TimeUnit.MILLISECONDS);
        rows.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A call to the chat backend stand-in (its agent side and state), as a person or a console would make it. */
    protected static String chat(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(chatServer.getBaseUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the drawer's live chat (present once the mailbox status enables support) and gives the privacy consent. */
    protected static void drawerLiveChat(ActivityController<MailListActivity> list) {
        ExpandableListView drawer = list.get().findViewById(R.id.drawerListView_main);
        waitFor("drawer's live chat", () -> list.get().getString(R.string.menu_item_live_chat)
                .equals(drawer.getExpandableListAdapter().getChild(3, drawer.getExpandableListAdapter().getChildrenCount(3) - 1)));
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 2)), 0);
        waitForAlert(R.string.jalverex_alert_privacy_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The host's part: starts the chat screen the SDK asked for over the current screen. */
    protected static ActivityController<JalverexChatActivity> openChat(ActivityController<? extends Activity> from) {
        Intent intent = started(JalverexChatActivity.class);
        from.pause();
        ActivityController<JalverexChatActivity> chat = Robolectric.buildActivity(JalverexChatActivity.class, intent).setup();
        from.stop();
        return chat;
    }

    /** The screen the app asked to start (others started meanwhile are passed over). */
    protected static Intent started(Class<? extends Activity> screen) {
        Intent[] started = {null};
        waitFor(screen.getSimpleName() + " started", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The showing alert with that title (other alerts, e.g. the SMS notice, may be open too). */
    protected static AlertDialog waitForAlert(int title) {
        AlertDialog[] found = {null};
        waitFor("alert " + app().getString(title), () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && texts(dialog.getWindow().getDecorView()).contains(app().getString(title))) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append("  [").append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
