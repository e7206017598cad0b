package it.soltaria.mobile.legalmail;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import chatserver.ChatServer;
import it.soltaria.mobile.legalmail.action.ActionService;
import it.soltaria.mobile.legalmail.network.NetworkManager;
import it.soltaria.mobile.legalmail.sync.account.AccountUtils;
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
        shadowOf(list(windows.get(windows.size() - 1))).clickFirstItemContainingText(text);
        idle();
    }

    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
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
