package it.soltaria.mobile.legalmail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import chatserver.ChatServer;
import mailserver.MailServer;

/** What the job tests share: the stand-in servers, started once per JVM, and the app pointed at them. */
public abstract class AppTest {

    protected static MailServer mailServer;
    protected static ChatServer chatServer;

    @BeforeClass
    public static void startServers() throws Exception {
        ShadowLog.stream = System.out;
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

    /** Runs what the main looper has due, and waits a little for the app's background work. */
    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The texts the activity shows, one a line. */
    protected static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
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
