/*
 * Robolectric tests of the app's notification paths, run against a StubServer process. They cover
 * an alarm from MainActivity that drives NotificationIntentService and CheckService to post mail
 * notifications and later clear them, the BackgroundService timer, and Firebase pushes turned into
 * notifications. Robolectric records service starts but does not run the services, so each test
 * takes the next started-service intent with startedService and builds that service itself. Tests
 * that need the server log in first with StubServer.loginAs, which writes the box_configs
 * preferences the app reads, and poll with StubServer.waitFor, which idles the main looper between
 * checks.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.firebase.MyFirebaseMessagingService;
import com.norlerio.armorxmail.notification.BackgroundService;
import com.norlerio.armorxmail.notification.CheckService;
import com.norlerio.armorxmail.notification.NotificationEventReceiver;
import com.norlerio.armorxmail.notification.NotificationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** The service the app last started, checked to be of this class. */
    private static Intent startedService(Class<?> service) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The start may come from work posted to the main looper, so it waits first.
        // peekNextStartedService only looks at the queue, while getNextStartedService removes the
        // intent, so calls in a row see successive starts.
        StubServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        // Comparing the component class name fails at once if a different service was started,
        // rather than building the wrong one.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void alarmRunsTheMailCheckAndDeleteClearsItsNotifications() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            CheckServiceTest.syncSettings(true, false, "INBOX");
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(MainActivity.class).setup();
            // The test expects setting up MainActivity, after the settings are synced, to schedule
            // this alarm as the next one.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // 2 * 60 * 60 * 1000 is 7,200,000 ms, a repeat every two hours.
            assertEquals(2 * 60 * 60 * 1000, alarm.getIntervalMs());

            // Sending the alarm's PendingIntent and then idling the main looper delivers it, and
            // the test expects this to start NotificationIntentService.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildService(NotificationIntentService.class, startedService(NotificationIntentService.class))
                    .create().startCommand(0, 1);
            // The test expects NotificationIntentService to start CheckService. Running it checks
            // mail on the server, and the wait needs exactly two notifications to be posted.
            Robolectric.buildService(CheckService.class, startedService(CheckService.class)).create().startCommand(0, 1);
            StubServer.waitFor(() -> shadowOf(CheckServiceTest.notifications()).size() == 2);

            // The delete intent goes through NotificationIntentService again, with start id 2, and
            // the wait needs every notification to be gone afterwards.
            NotificationEventReceiver.getDeleteIntent(app).send();
            shadowOf(Looper.getMainLooper()).idle();
            Robolectric.buildService(NotificationIntentService.class, startedService(NotificationIntentService.class))
                    .create().startCommand(0, 2);
            StubServer.waitFor(() -> shadowOf(CheckServiceTest.notifications()).size() == 0);
        }
    }

    @Test
    public void backgroundServiceCheckmailStartsItsTimer() throws Exception {
        // This test needs no server. The CHECKMAIL action is expected to log "** CHECK" under the
        // BackgroundService tag and to set the static running flag.
        Robolectric.buildService(BackgroundService.class, new Intent("CHECKMAIL")).create().startCommand(0, 1);
        StubServer.waitFor(() -> ShadowLog.getLogsForTag("BackgroundService").stream().anyMatch(l -> l.msg.equals("** CHECK")));
        assertTrue(BackgroundService.running);
    }

    /**
     * Builds a RemoteMessage from a Bundle as Firebase delivers it. The gcm.n keys carry the title
     * and body, and ECX_USERNAME names the addressee or SYSTEM_MESSAGE. data holds key/value pairs
     * in alternating order, so an odd-length array throws ArrayIndexOutOfBoundsException.
     */
    private static RemoteMessage push(String ecxUsername, String title, String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        bundle.putString("ECX_USERNAME", ecxUsername);
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushWhileLoggedInPostsASystemOrMailNotification() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            // onNewToken is expected to store the token under pushToken in MainActivity.Prefs.
            service.onNewToken("token-1");
            assertEquals("token-1", new MainActivity.Prefs().getString("pushToken", ""));

            // A SYSTEM_MESSAGE push should post notification id 1, whose content intent opens
            // MainActivity with the title and body as extras.
            service.onMessageReceived(push("SYSTEM_MESSAGE", "系統公告", "今晚十點系統維護"));
            Intent open = shadowOf(shadowOf(CheckServiceTest.notifications()).getNotification(1).contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("1", open.getStringExtra("system_message"));
            assertEquals("系統公告", open.getStringExtra("system_message_title"));
            assertEquals("今晚十點系統維護", open.getStringExtra("system_message_text"));

            // A push to the logged-in user is read again at id 1, so the mail notification must be
            // posted under that id. It is titled with FROM and opens MailviewActivity with
            // MESSAGE_ID as an int and MAILBOX as folderid.
            service.onMessageReceived(push("alice@example.test", "會議紀錄", "會議紀錄請見附件文字檔。",
                    "MESSAGE_ID", "7", "MAILBOX", "INBOX", "SUBJECT", "會議紀錄", "FROM", "Bob Lin"));
            Notification mail = shadowOf(CheckServiceTest.notifications()).getNotification(1);
            assertEquals("Bob Lin", shadowOf(mail).getContentTitle());
            open = shadowOf(mail.contentIntent).getSavedIntent();
            assertEquals(MailviewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(7, open.getIntExtra("messageid", 0));
            assertEquals("INBOX", open.getStringExtra("folderid"));
        }
    }

    @Test
    public void pushForAnotherUserOrWhileLoggedOutIsDropped() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            String[] mail = {"MESSAGE_ID", "1", "MAILBOX", "INBOX", "SUBJECT", "歡迎", "FROM", "Alice Chen"};
            // The addressee is not the logged-in user, so nothing may be posted.
            service.onMessageReceived(push("bob@example.test", "歡迎", "歡迎加入團隊。", mail));
            assertEquals(0, shadowOf(CheckServiceTest.notifications()).size());

            // With logined set to 0, neither a system push nor a push to alice may post anything.
            // commit writes at once, before the pushes arrive.
            new MainActivity.Prefs().putInt("logined", 0).commit();
            service.onMessageReceived(push("SYSTEM_MESSAGE", "系統公告", "今晚十點系統維護"));
            service.onMessageReceived(push("alice@example.test", "會議紀錄", "會議紀錄請見附件文字檔。", mail));
            assertEquals(0, shadowOf(CheckServiceTest.notifications()).size());
        }
    }
}
