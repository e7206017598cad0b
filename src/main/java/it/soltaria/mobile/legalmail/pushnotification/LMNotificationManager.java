/*
 * Builds and posts system notifications that open the app. from creates a fresh instance and, on
 * Android O and later, registers the push and local channels each time. The setters then fill the
 * channel, launch intent, title and text, and send fills in defaults for a missing channel or
 * intent before posting. The four-argument send can be called directly but skips those defaults,
 * so the caller must supply its intent and channel.
 */
package it.soltaria.mobile.legalmail.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import it.soltaria.mobile.legalmail.R;
import it.soltaria.mobile.legalmail.ui.MailListActivity;

import java.util.Random;

public class LMNotificationManager {

    public static final String PUSH_CHANNEL_ID = "legalmail_notification_channel_id";
    public static final String LOCAL_CHANNEL_ID = "legalmail_local_notification_channel_id";
    private String channelId;
    /**
     * User-visible names given to the push and local channels when they are created.
     */
    private String pushChannelName = "Email";
    private String localChannelName = "Varie";
    private Context context;
    private Intent intent;
    private String title;
    private String text;

    private LMNotificationManager(@NonNull Context context) {
        this.context = context;
        // On Android O and later a channel must exist before a notification is posted to it;
        // re-creating a channel with an existing id does not add a second one.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(pushChannelName, NotificationManager.IMPORTANCE_DEFAULT, PUSH_CHANNEL_ID);
            // The local channel is low importance, so on O and later its notifications make no
            // sound, unlike those on the default-importance push channel.
            createNotificationChannel(localChannelName, NotificationManager.IMPORTANCE_LOW, LOCAL_CHANNEL_ID);
        }
    }

    private void createNotificationChannel(@NonNull String channelName, int importance, @NonNull String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static LMNotificationManager from(@NonNull Context context) {
        return new LMNotificationManager(context);
    }

    public LMNotificationManager setChannel(@NonNull String channelId) {
        this.channelId = channelId;
        return this;
    }

    public LMNotificationManager setIntent(@NonNull Intent intent) {
        this.intent = intent;
        return this;
    }

    public LMNotificationManager setContentTitle(@Nullable String notificationTitle) {
        this.title = notificationTitle;
        return this;
    }

    public LMNotificationManager setContentText(@Nullable String notificationText) {
        this.text = notificationText;
        return this;
    }

    public void send() {
        // Without this, a builder that never called setIntent or setChannel would pass null into
        // the four-argument send.
        checkParams();
        send(intent, title, text, channelId);
    }

    /**
     * One random id serves as both the notification id and the PendingIntent request code, and it
     * is written into the caller's intent, which is changed in place. A distinct request code
     * keeps FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification whose
     * intent targets the same activity.
     */
    public void send(@NonNull Intent intent, String title, String text, @NonNull String channelId) {
        // genero un id random che servira per id notifica e id intent
        int randomId = new Random(System.currentTimeMillis()).nextInt();

        // 1) aggiungo all'intent passato l'id notifica
        intent.putExtra(LMFirebaseMessagingService.NOTIFICATION_ID, randomId);

        // 2) creo il PendingIntent con l'intent e id intent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, randomId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Priority and sound take effect on versions before O; from O on, the channel's importance
        // decides.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_push_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // An empty or null title or text is left unset rather than shown blank.
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A later post with the same id would replace this notification rather than add another.
        notificationManager.notify(randomId, builder.build());
    }

    private void checkParams() {
        // Defaults are the push channel and a plain launch of MailListActivity with no extras.
        if (TextUtils.isEmpty(channelId)) {
            channelId = PUSH_CHANNEL_ID;
        }

        if (intent == null) {
            intent = createIntent();
        }
    }

    private Intent createIntent() {
        Intent intent = new Intent(context, MailListActivity.class);
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK drops any
        // task already open so the list starts fresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }
}
