/*
 * Handles intents one at a time on the IntentService worker thread: the two factory methods build
 * intents whose action selects the work, ACTION_START starting CheckService and ACTION_DELETE
 * clearing notifications, while any other action does nothing. The finally block passes the intent
 * to completeWakefulIntent on every path, so a wake lock held for it is released even when a step
 * throws.
 */
package com.norlerio.armorxmail.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * NotificationEventReceiver 由鬧鐘喚起的服務: 執行新信檢查, 或清除通知
 */
public class NotificationIntentService extends IntentService {

    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationIntentService() {
        // The name is given to the worker thread.
        super(NotificationIntentService.class.getSimpleName());
    }

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_START);
        return intent;
    }

    public static Intent createDeleteIntent(Context context) {
        Intent intent = new Intent(context, NotificationIntentService.class);
        intent.setAction(ACTION_DELETE);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e(getClass().getSimpleName(), "onHandleIntent, action: " + intent.getAction());
        try {
            if (ACTION_START.equals(intent.getAction())) {
                // 與 CheckService 相同的新信檢查
                startService(new Intent(this, CheckService.class));
            } else if (ACTION_DELETE.equals(intent.getAction())) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, not only one.
                notificationManager.cancelAll();
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
