/*
 * Handles push payloads. onMessageReceived first checks that the payload belongs to Jalverex. On
 * Android O and later it creates the notification channel once per process, decrypts the message
 * with the contact key when it is marked encrypted, and posts a notification that opens
 * JalverexChatActivity when tapped. onNewToken passes registration tokens to JalverexCore. The
 * static channelCreated flag is set when the channel is created and cleared when
 * dismissJalverexNotifications deletes the channel, so the next push creates the channel again.
 */
package com.jalverex.sdk.push;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexChatActivity;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexLocalizationManager;
import com.jalverex.sdk.internal.JalverexLog;

import java.util.Map;
import java.util.Random;

/**
 * Turns Jalverex push payloads into chat notifications that open JalverexChatActivity.
 */
public class JalverexPushUtils {

    /**
     * Fixed id used before Android O. A new notification replaces the previous one, and
     * dismissJalverexNotifications can cancel it by this id.
     */
    private static final int NOTIFICATION_ID = 882;
    /**
     * Set once the channel exists, so creation runs once until dismissJalverexNotifications
     * deletes the channel; the flag resets when the process restarts.
     */
    private static boolean channelCreated = false;

    @SuppressLint("NewApi")
    public static boolean onMessageReceived(Context context, Map<String, String> data) {

        JalverexLog.VDLog("onMessageReceived" + data);

        // Non-Jalverex payloads return false so the caller can handle them; Jalverex payloads post
        // a notification and return true.
        if (!JalverexUtils.isJalverexPushData(data)) return false;

        boolean channelsRequired = JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.O);
        if (channelsRequired && !channelCreated) {
            NotificationChannel channel = new NotificationChannel(getChannelId(context),
                    "Chat",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            channelCreated = true;
        }

        JalverexLog.VDLog("onMessageReceived " + data);

        if (JalverexUtils.isJalverexPushData(data)) {
            String message = data.get("message");
            String encrypted = data.get("encrypted");
            String senderNick = data.get("nick");
            String messageText;
            if (senderNick == null)
                senderNick = JalverexLocalizationManager.manager().getLocalizedString("agent");
            // Any value under "encrypted" marks the message as encrypted; without a stored contact
            // key, messageText stays null.
            if (encrypted != null) {
                String cKey = JalverexConfigurationManager.manager().getContactKey();
                if (cKey != null) {
                    messageText = JalverexUtils.decryptString(message, cKey);
                } else {
                    messageText = null;
                }
            } else {
                messageText = message;
            }
            // Example: nick "Ann" and plain message "Hi" give "Ann: Hi"; when decryption is
            // impossible the raw message is shown without the nick prefix.
            if (messageText != null) {
                message = senderNick + ": " + messageText;
                showNotification(context, message);
            } else {
                showNotification(context, message);
            }
        }
        return true;
    }

    public static void onNewToken(String token) {
        JalverexLog.VDLog("onNewToken " + token);
        JalverexCore.setPushRegistrationID(token);
    }


    private static void showNotification(Context context, String text) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notBuilder = createNotification(context, text);
        if (notBuilder != null) {
            // On O and later a random id lets notifications stack; earlier versions reuse the
            // fixed id, so each one replaces the last.
            int notId = JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.O) ? new Random().nextInt() : NOTIFICATION_ID;
            notificationManager.notify(notId, notBuilder.build());
        }
    }

    private static NotificationCompat.Builder createNotification(Context context, String text) {

        Intent intent = new Intent(context, JalverexChatActivity.class);
        // The extra tells the activity it was opened from a notification; FLAG_ACTIVITY_NEW_TASK
        // is required to start an activity from a non-activity context.
        intent.putExtra("jalverex_OpenFromNotif", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with an identical intent means every notification shares one
        // PendingIntent; FLAG_IMMUTABLE is set from M onward.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The title is the app's label, or "Jalverex Chat" when no label is found.
        String title = JalverexUtils.getApplicationLabel(context);
        if (title == null) title = "Jalverex Chat";

        NotificationCompat.Builder builder;
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.O)) {
            // On O and later the builder must name the same channel id that onMessageReceived
            // created.
            builder     = new NotificationCompat.Builder(context,getChannelId(context));
        } else {
            builder     = new NotificationCompat.Builder(context);
        }
        // Uses the host app's icon as the small icon.
        builder.setSmallIcon(context.getApplicationInfo().icon);
        builder.setContentTitle(title);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        return builder;
    }

    private static String getChannelId(Context context) {
        // Suffixing the bundle name gives each host app its own channel id.
        return "com.jalverex.push.channel.id." + JalverexUtils.applicationBundleName(context);
    }

    @SuppressLint("NewApi")
    public static void dismissJalverexNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (JalverexUtils.isApiLevelAtLeast(Build.VERSION_CODES.O)) {
            // On O and later the whole channel is deleted, and the flag is reset so the next push
            // recreates it; earlier versions cancel only the fixed id.
            notificationManager.deleteNotificationChannel(getChannelId(context));
            channelCreated = false;
        } else {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
