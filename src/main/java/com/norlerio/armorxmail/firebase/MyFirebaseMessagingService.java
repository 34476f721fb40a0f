/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is saved to the app preferences,
 * and an incoming message with a notification payload is posted as a system notification only
 * while the stored login flag is 1. The message's data map picks the kind of notification. An
 * ECX_USERNAME of SYSTEM_MESSAGE opens MainActivity with the push title and body as extras. Other
 * messages open MailviewActivity for that message, provided the sender field matches the username
 * stored in the box_configs preferences. Both kinds share one notification channel and one
 * notification id.
 */
package com.norlerio.armorxmail.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.HashUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private String tag = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Used both as the channel id and as the channel name shown in the system settings.
     */
    String channelId = "新信通知";

    @Override
    public void onNewToken(String refreshedToken) {
        Log.e(tag, "Refreshed token received");
        // commit writes synchronously, so the token is on disk before this callback returns.
        new MainActivity.Prefs().putString("pushToken", refreshedToken).commit();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        MainActivity.Prefs prefs = new MainActivity.Prefs();
        int logined = prefs.getInt("logined", 0);
        String username = prefs.getString("username", "");
        String md5 = HashUtils.md5(username);
        Log.e(tag, "收到推送通知: onMessageReceived && logined = " + logined + " , username = " + username + " MD5: " + md5);

        // Data-only messages are dropped without a notification, and so is any message while
        // logined is not 1.
        if (remoteMessage.getNotification() != null && logined == 1) {

            // Create channel to show notifications.
            String channelId  = this.channelId;
            String channelName = this.channelId;


            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O. Creating a channel that already exists with the
            // same id keeps the user's settings for it, so repeating this on every message changes
            // nothing beyond the name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("channel_description");
                notificationManager.createNotificationChannel(channel);
            }

            Map<String, String> noticeData = remoteMessage.getData();
            Log.e(tag, noticeData.toString());

            Intent intent;
            PendingIntent pendingIntent;
            NotificationCompat.Builder notificationBuilder;
            NotificationCompat.BigTextStyle bigTextStyle;

            // A missing ECX_USERNAME skips both the system-message path and the recipient check
            // and goes straight to the mail notification.
            String ecxUsername = noticeData.get("ECX_USERNAME");
            if (ecxUsername != null) {
                //是系统通知
                if(ecxUsername.equals("SYSTEM_MESSAGE")){
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("system_message", "1");
                    intent.putExtra("system_message_title", remoteMessage.getNotification().getTitle());
                    intent.putExtra("system_message_text", remoteMessage.getNotification().getBody());
                    // Request code 0 with FLAG_UPDATE_CURRENT means any existing matching
                    // PendingIntent has its extras replaced by these.
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder = new NotificationCompat.Builder(this, channelId);
                    notificationBuilder.setTicker("@SecureMail 系統訊息");
                    notificationBuilder.setSmallIcon(R.drawable.ic_info_black_24dp);
                    notificationBuilder.setColor(Color.parseColor("#CC0033"));
                    notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
                    notificationBuilder.setContentText(remoteMessage.getNotification().getBody());
                    bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(remoteMessage.getNotification().getBody());
                    notificationBuilder.setStyle(bigTextStyle);
                    notificationBuilder.setContentIntent(pendingIntent);
                    notificationBuilder.setCategory("email");
                    notificationBuilder.setAutoCancel(true);
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                    // Id 1 is shared with the mail notification below, so each new notification
                    // replaces whatever this service last posted.
                    notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());
                    return;
                }else{
                    //这里判断发送者是否是当前使用者的ECX_USERNAME
                    Context context = getApplicationContext();
                    SharedPreferences sp = context.getSharedPreferences("box_configs", Context.MODE_PRIVATE);
                    String ecx_username = sp.getString("username", "");
                    // If no username is stored, the check is skipped and the notification is
                    // shown; otherwise a different remote ECX_USERNAME drops the message.
                    if (ecx_username.length() > 0) {
                        Log.e(tag, "ecx_username: " + ecx_username);
                        Log.e(tag, "ECX_USERNAME_REMOTE: " + ecxUsername);
                        if (!ecx_username.equals(ecxUsername)) {
                            return;
                        }
                    }
                }
            }

            intent = new Intent(this, MailviewActivity.class);
            Bundle bundle = new Bundle();
            // Integer.parseInt throws NumberFormatException if MESSAGE_ID is missing or not
            // numeric, so the data payload must carry it for the mail path.
            bundle.putInt("messageid", Integer.parseInt(noticeData.get("MESSAGE_ID")));
            bundle.putString("folderid", noticeData.get("MAILBOX"));
            bundle.putString("subject", noticeData.get("SUBJECT"));
            bundle.putString("from", noticeData.get("FROM")); //寄件人
            intent.putExtras(bundle);

            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setTicker("@SecureMail 新信檢查");
            notificationBuilder.setSmallIcon(R.drawable.ic_email_norlerio_red_24dp);
            notificationBuilder.setColor(Color.parseColor("#CC0033"));
            // The sender becomes the title, the push title becomes the single-line text, and the
            // push body fills the expanded view.
            notificationBuilder.setContentTitle(noticeData.get("FROM"));
            notificationBuilder.setContentText(remoteMessage.getNotification().getTitle());
            bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(remoteMessage.getNotification().getBody());
            notificationBuilder.setStyle(bigTextStyle);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setCategory("email");
            notificationBuilder.setAutoCancel(true);
            // PRIORITY_HIGH applies only before Android O; from O on, the channel's
            // IMPORTANCE_DEFAULT governs.
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());

        }
    }
}
