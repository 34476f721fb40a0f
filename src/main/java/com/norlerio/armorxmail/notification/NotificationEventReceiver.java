/*
 * Wakes the device every two hours with a repeating alarm that broadcasts back to this receiver.
 * The receiver turns the two action strings it knows into start intents built by
 * NotificationIntentService and ignores any other action. getDeleteIntent hands out a
 * PendingIntent with the delete action for use elsewhere. Each recognised action starts the
 * service through startWakefulService, which holds a wake lock while the service starts.
 */
package com.norlerio.armorxmail.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    public static PendingIntent getDeleteIntent(Context c) {
        Intent intent = new Intent(c, NotificationEventReceiver.class);
        intent.setAction("ACTION_DELETE_NOTIFICATION");
        // Both PendingIntents use request code 0 but differ in action, so they stay separate;
        // FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getStartServiceIntent(Context c) {
        Intent intent = new Intent(c, NotificationEventReceiver.class);
        intent.setAction("ACTION_START_NOTIFICATION_SERVICE");
        return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static long toMillis(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The round trip through Calendar gives the same epoch milliseconds as the Date itself.
        return calendar.getTimeInMillis();
    }

    public static void scheduleRepeatingAlarm(Context c) {
        AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartServiceIntent(c);

        // First trigger is now, and the interval is 1000*60*60*2 = 7,200,000 ms, which is two
        // hours; RTC_WAKEUP wakes the device, and scheduling again with the same PendingIntent
        // replaces the earlier alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, toMillis(new Date()), 1000 * 60 * 60 * 2, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Intent service = null;
        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            Log.e(getClass().getSimpleName(), "onReceive from alarm, starting notification service");
            service = NotificationIntentService.createStartIntent(context);
        } else if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
            Log.e(getClass().getSimpleName(), "onReceive delete notification action, starting notification service to handle delete");
            service = NotificationIntentService.createDeleteIntent(context);
        }

        if (service != null) {
            WakefulBroadcastReceiver.startWakefulService(context, service);
        }
    }
}
