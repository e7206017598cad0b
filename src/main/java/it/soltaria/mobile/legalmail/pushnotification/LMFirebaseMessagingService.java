/*
 * Receives Firebase Cloud Messaging tokens and messages and turns displayable pushes into local
 * notifications. A new token goes first to the Jalverex SDK, then to PushNotificationUtils to be
 * stored and registered. An incoming message is offered to the Jalverex SDK first. If the SDK does
 * not claim it and the message carries a notification payload, an intent to MailListActivity is
 * built, given routing extras when all four are present, and handed to LMNotificationManager to be
 * posted on the push channel.
 */
package it.soltaria.mobile.legalmail.pushnotification;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalverex.sdk.push.JalverexPushUtils;

import it.soltaria.mobile.legalmail.ui.MailListActivity;
import it.soltaria.mobile.legalmail.util.Log;
import it.soltaria.mobile.legalmail.util.PushNotificationUtils;

public class LMFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Extra key under which LMNotificationManager stores the posted notification's id in the
     * launch intent.
     */
    public static final String NOTIFICATION_ID = "notificationID";
    private static final String TAG = "LMFirebaseService";

    /**
     * Keys read from the message data map and reused unchanged as intent extra keys.
     */
    public static final String NOTIFICATION_TYPE = "type";
    public static final String NOTIFICATION_MAILBOX_ID = "mailboxId";
    public static final String NOTIFICATION_FOLDER_ID = "folderId";
    public static final String NOTIFICATION_MAIL_ID = "mailId";

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        JalverexPushUtils.onNewToken(s);

        PushNotificationUtils.storeRegistrationId(s);
        PushNotificationUtils.registerForRemoteNotification();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "data: " + remoteMessage.getData());
        // A true result means the Jalverex SDK handled the message itself, so nothing more is
        // shown here.
        if (JalverexPushUtils.onMessageReceived(this, remoteMessage.getData())) {
            return;
        }

        // Data-only messages stop here, since the title and body below are read from the
        // notification payload.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        Intent intent = new Intent(LMFirebaseMessagingService.this, MailListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        String type = remoteMessage.getData().get(NOTIFICATION_TYPE);
        String mailboxId = remoteMessage.getData().get(NOTIFICATION_MAILBOX_ID);
        String folderId = remoteMessage.getData().get(NOTIFICATION_FOLDER_ID);
        String mailId = remoteMessage.getData().get(NOTIFICATION_MAIL_ID);

        // Extras are all-or-nothing: with type, mailboxId and folderId present but no mailId, none
        // are copied and the activity opens without routing data. TextUtils.isEmpty also covers
        // keys absent from the map, which read as null.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(mailboxId) && !TextUtils.isEmpty(folderId)
                && !TextUtils.isEmpty(mailId)) {
            intent.putExtra(NOTIFICATION_TYPE, type);
            intent.putExtra(NOTIFICATION_MAILBOX_ID, mailboxId);
            intent.putExtra(NOTIFICATION_FOLDER_ID, folderId);
            intent.putExtra(NOTIFICATION_MAIL_ID, mailId);
        }

        LMNotificationManager.from(this)
                .setChannel(LMNotificationManager.PUSH_CHANNEL_ID)
                .setIntent(intent)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .send();
    }
}
