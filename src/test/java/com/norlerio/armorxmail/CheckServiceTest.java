/*
 * Drives CheckService under Robolectric against a StubServer or a bare loopback socket, after
 * writing the sync preferences the settings screen would store. Each test starts the service once
 * with startCommand. Because its checks finish off the test thread, three tests poll with
 * StubServer.waitFor until the expected notifications or log lines appear. The cases cover
 * per-message notifications and their open intents, the address-book cache run alone, the HTTP
 * request line both checks send, and an HTTP error status that must end in a failure notification
 * and a log line.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.notification.CheckService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CheckServiceTest {

    /** The sync settings as the settings screen stores them. */
    static void syncSettings(boolean checkMessage, boolean cacheAddressBook, String... folders) {
        // Writes the default preferences file, named after the package, that the service reads;
        // commit is synchronous, so the values are on disk before the service starts. Sync is
        // always enabled with a frequency stored as the string "3600", and the folder list becomes
        // a string set, so duplicate folder names collapse.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.norlerio.armorxmail_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("sync_enable", true).putString("sync_frequency", "3600")
                .putBoolean("sync_check_message", checkMessage).putBoolean("sync_check_addressbook_db", cacheAddressBook)
                .putStringSet("sync_check_message_folders", new HashSet<>(Arrays.asList(folders))).commit();
    }

    /**
     * Robolectric's shadow of this manager records posted notifications by id, which the tests
     * read back.
     */
    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @Test
    public void newMessagesOfTheChosenFoldersAreNotifiedAndOpenInMailview() throws Exception {
        // try-with-resources closes the stub server even when an assertion fails, so its port is
        // freed for the next test.
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            // Message check on, address-book cache off, two folders chosen.
            syncSettings(true, false, "INBOX", "Projects");
            // a calendar check chosen beside it does not stop the mail check
            RuntimeEnvironment.getApplication().getSharedPreferences("com.norlerio.armorxmail_preferences", Context.MODE_PRIVATE)
                    .edit().putBoolean("sync_check_calendar", true).commit();
            // Flags 0 and start id 1. The checks run asynchronously, so the test waits on the
            // notification count rather than asserting right away.
            Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
            // Two notifications are expected, one per new message in the chosen folders.
            StubServer.waitFor(() -> shadowOf(notifications()).size() == 2);

            // Notification ids equal message ids: id 6 here carries messageid 6 in its intent, and
            // id 7 carries messageid 7.
            Notification lunch = shadowOf(notifications()).getNotification(6);
            assertEquals("Carol Wu", shadowOf(lunch).getContentTitle());
            assertEquals("午餐", shadowOf(lunch).getContentText());
            Notification notes = shadowOf(notifications()).getNotification(7);
            assertEquals("Bob Lin", shadowOf(notes).getContentTitle());
            // The saved intent behind the notification's PendingIntent shows what tapping it would
            // start.
            Intent open = shadowOf(notes.contentIntent).getSavedIntent();
            assertEquals(MailviewActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(7, open.getIntExtra("messageid", 0));
            assertEquals("INBOX", open.getStringExtra("folderid"));
            // The attachment extra is an int flag, 1 for this message; a missing extra reads as
            // the default 0.
            assertEquals(1, open.getIntExtra("attachment", 0));
            assertEquals(6, shadowOf(lunch.contentIntent).getSavedIntent().getIntExtra("messageid", 0));
        }
    }

    @Test
    public void withMessageCheckOffOnlyTheAddressBookCacheIsFetched() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            syncSettings(false, true, "INBOX");
            // The path is taken before the service starts; the check below needs the file to be
            // non-empty once caching ends.
            File cache = RuntimeEnvironment.getApplication().getDatabasePath("addressbook.sqlite");
            Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
            // With only the cache check on, exactly one notification is expected, under id 65535,
            // and the wait also requires its text to be the finished-cache text.
            StubServer.waitFor(() -> shadowOf(notifications()).size() == 1
                    && "快取完成".equals(shadowOf(shadowOf(notifications()).getNotification(65535)).getContentText()));
            assertTrue(cache.length() > 0);
            // nothing was asked for mail: the two new messages still wait for the next check
            assertEquals(2, new JSONArray(server.call("messagelistrecent", "alice@example.test", "alice-pass", "INBOX",
                    "1", "", "android", "uuid", "")).length());
        }
    }

    @Test
    public void bothChecksSendTheirRequestInTheBodyNotInTheUrl() throws Exception {
        // Port 0 picks a free ephemeral port on the loopback address, with a backlog of 2, one
        // slot for each check's connection.
        try (ServerSocket box = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            // accept then throws after 15 seconds instead of hanging the test if a check never
            // connects.
            box.setSoTimeout(15000);
            // Points the app at this raw socket, which never answers; only the request line
            // matters here.
            new MainActivity.Prefs().putString("url", "http://127.0.0.1:" + box.getLocalPort())
                    .putString("username", "alice@example.test").putString("password", "alice-pass").commit();
            syncSettings(true, true, "INBOX");
            Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
            // Two connections are expected: one from the message check and one from the
            // address-book check.
            for (int i = 0; i < 2; i++) {
                try (Socket request = box.accept()) {
                    // A POST to the API path with no query string, which is how the test name's
                    // claim that the request sits in the body is checked.
                    assertEquals("POST /box_mobileapi HTTP/1.1",
                            new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
                }
            }
        }
    }

    @Test
    public void aServerAnsweringWithAnErrorStatusIsNeitherACrashNorAFinishedCache() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            // a server address with a path the server does not serve: every request is answered 404
            new MainActivity.Prefs().putString("url", server.url() + "/mail").commit();
            syncSettings(true, true, "INBOX");
            Robolectric.buildService(CheckService.class).create().startCommand(0, 1);
            // Passes only once the CheckService tag has logged the 404 and the single cache
            // notification carries the failure text instead of the finished text.
            StubServer.waitFor(() -> ShadowLog.getLogsForTag("CheckService").stream().anyMatch(log -> log.msg.equals("EROR: 404"))
                    && shadowOf(notifications()).size() == 1
                    && "快取失敗".equals(shadowOf(shadowOf(notifications()).getNotification(65535)).getContentText()));
        }
    }
}
