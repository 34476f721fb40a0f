/*
 * Tests the mailbox screen under Robolectric against a stub server. The tests cover start-up
 * routing to login or the auth code screen, the folder drawer and chooser, and starring,
 * selecting, refreshing and deleting in the mail list. They also cover the intents behind the
 * screen's buttons, push system messages and MainActivity's static helpers. setUp starts the
 * server and allows screenshots; most tests then call openMailbox, which logs in and waits for a
 * list of seven messages. Row helpers lay out the RecyclerView by hand so that view holders exist,
 * and several checks compare the rows with the server's own messagelist.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.norlerio.armorxmail.activity.AbookActivity;
import com.norlerio.armorxmail.activity.AuthcodeActivity;
import com.norlerio.armorxmail.activity.CalendarActivity;
import com.norlerio.armorxmail.activity.LoginActivity;
import com.norlerio.armorxmail.activity.MailComposeActivity;
import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.activity.SearchableActivity;
import com.norlerio.armorxmail.activity.SettingsActivity;
import com.norlerio.armorxmail.helper.BottomNavigationBehavior;
import com.norlerio.armorxmail.notification.CheckService;

import app.mail.attachment.MailListAdapter;
import app.model.MailMessage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The setting is static and some tests turn blocking on, so every setUp sets it back to
        // allowed.
        MainActivity.setAllowScreenshot(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static RecyclerView list(MainActivity a) {
        return a.findViewById(R.id.recycler_view);
    }

    private static View row(MainActivity a, int pos) {
        RecyclerView rv = list(a);
        rv.measure(0, 0);
        // The box is taller than in the compose tests so the rows read here, up to position 6, are
        // bound; a row outside the box has no view holder.
        rv.layout(0, 0, 1080, 5000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String subject(MainActivity a, int pos) {
        return ((TextView) row(a, pos).findViewById(R.id.txt_primary)).getText().toString();
    }

    private boolean serverImportant(int pos) throws Exception {
        // Reads the star state from the server's first INBOX page rather than from the screen, so
        // the check proves that the change reached the server.
        return new JSONArray(server.call("messagelist", "alice@example.test", "alice-pass", "INBOX", "1", "", "android"))
                .getJSONObject(pos).getBoolean("isImportant");
    }

    /** Logged in as alice, the mailbox open on its last folder with the list loaded. */
    private MainActivity openMailbox() throws Exception {
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Seven is the number of messages the stub INBOX holds at the start.
        StubServer.waitFor(() -> list(a).getAdapter().getItemCount() == 7);
        return a;
    }

    private static Intent next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startGoesToLoginThenAuthcodeOrLastFolder() throws Exception {
        MainActivity.setAllowScreenshot(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With screenshots not allowed, FLAG_SECURE is set on the window.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // With no login stored, start-up opens the login screen for a result.
        Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // the login finished with its result 1: the last folder opens
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
        // lastfolder "106" is stored before the login result arrives, so the folder opened
        // afterwards is that one, with one message and its name in the toolbar.
        a.getSharedPreferences("box_configs", Context.MODE_PRIVATE).edit().putString("lastfolder", "106").commit();
        shadowOf(a).receiveResult(login, 1, new Intent());
        StubServer.waitFor(() -> list(a).getAdapter().getItemCount() == 1);
        assertEquals("專案時程", subject(a, 0));
        assertEquals("專案", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());

        // a login that waits for a device code goes to the auth code screen
        a.getSharedPreferences("authcode_configs", Context.MODE_PRIVATE).edit().putInt("wait_authcode", 1).putInt("authed", 0).commit();
        // wait_authcode 1 together with authed 0 sends a new main activity straight to the auth
        // code screen, and that activity finishes.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AuthcodeActivity.class.getName(), next(b).getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void drawerListsServerFoldersAndChoosingOneListsItsMail() throws Exception {
        MainActivity a = openMailbox();
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view_calendar)).getMenu();
        // The drawer holds two user folders and four system folders, and the item with id 101,
        // which maps to INBOX, starts checked.
        assertEquals(2, menu.findItem(R.id.drawerMenu).getSubMenu().size());
        assertEquals(4, menu.findItem(R.id.drawerSystemMenu).getSubMenu().size());
        assertTrue(menu.findItem(101).isChecked());
        assertEquals("INBOX", MainActivity.folderImapNames.get("101"));

        // Drawer item ids are server folder ids, so performing 104 opens that folder and lists its
        // single message.
        menu.performIdentifierAction(104, 0);
        StubServer.waitFor(() -> list(a).getAdapter().getItemCount() == 1);
        assertEquals("年終特賣", subject(a, 0));

        // the folder chooser marks the current folder and opens the one picked
        shadowOf(a).clickMenuItem(R.id.action_folder);
        // In the chooser, row 3 is drawn blue as the current folder; picking row 5 opens the
        // folder whose title and stored lastfolder correspond to 106.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        View trashRow = chooser.getListView().getAdapter().getView(3, null, chooser.getListView());
        assertEquals(android.graphics.Color.BLUE, ((TextView) trashRow).getCurrentTextColor());
        shadowOf(chooser).clickOnItem(5);
        StubServer.waitFor(() -> "專案".equals(((Toolbar) a.findViewById(R.id.toolbar)).getTitle()));
        // Choosing a folder saves its id as lastfolder in the shared preferences.
        assertEquals("106", new MainActivity.Prefs().getString("lastfolder", ""));
    }

    @Test
    public void mailListStarsSelectsAndRefreshes() throws Exception {
        MainActivity a = openMailbox();
        assertEquals("會議紀錄", subject(a, 0));
        // Tapping the star turns the subject to the flagged colour, and the server must then
        // report isImportant for that message.
        row(a, 0).findViewById(R.id.icon_star).performClick();
        int flagged = a.getColor(R.color.messageFlagedSubject);
        StubServer.waitFor(() -> ((TextView) row(a, 0).findViewById(R.id.txt_primary)).getCurrentTextColor() == flagged);
        assertTrue(serverImportant(0));

        // icon tap selects the row
        row(a, 1).findViewById(R.id.icon_container).performClick();
        // Idles so the posted selection change is applied before the row's activated state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(a, 1).isActivated());

        // pull to refresh reloads from the server
        server.call("messagedelete", "alice@example.test", "alice-pass", "INBOX", "7", "android");
        a.onRefresh();
        StubServer.waitFor(() -> list(a).getAdapter().getItemCount() == 6);
    }

    @Test
    public void pictureThatIsNotBase64KeepsTheLetterAndSelectAllSelectsEveryRow() throws Exception {
        MainActivity a = openMailbox();
        MailListAdapter adapter = (MailListAdapter) list(a).getAdapter();
        // the first mail, from Bob, comes with a picture that is not base64
        ReflectionHelpers.<List<MailMessage>>getField(adapter, "mails").get(0).setPicture("not-base64");
        // The picture was set through the adapter's private mails list by reflection, so the row
        // is rebound to show it.
        adapter.notifyItemChanged(0);
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.icon_text).getVisibility());
        // A picture that cannot be decoded leaves nothing cached for the sender.
        assertNull(a.getCachedPicture("bob@example.test"));

        // selectAll marks all seven rows, the first and the last included.
        adapter.selectAll();
        assertEquals(7, adapter.getSelectedCount());
        assertTrue(row(a, 0).isActivated() && row(a, 6).isActivated());
    }

    @Test
    public void deleteAsksThenMovesSelectedMailToTrash() throws Exception {
        MainActivity a = openMailbox();
        // A long press starts selection; the idle lets what it posted run before the delete view
        // is looked up.
        row(a, 0).findViewById(R.id.message_container).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.action_delete).performClick();
        // Delete asks first, and only the positive button moves the mail.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServer.waitFor(() -> list(a).getAdapter().getItemCount() == 6);
        assertEquals(a.getString(R.string.mail_is_deleted), ShadowToast.getTextOfLatestToast());
        // Once the first row is gone, the next message moves up into position 0.
        assertEquals("午餐", subject(a, 0));
        // The deleted mail is moved into Trash rather than removed.
        assertTrue(server.call("messagelist", "alice@example.test", "alice-pass", "Trash", "1", "", "android").contains("會議紀錄"));
    }

    @Test
    public void tappingMailOpensItWithTheExtrasMailviewReads() throws Exception {
        MainActivity a = openMailbox();
        row(a, 0).findViewById(R.id.message_container).performClick();
        Intent view = next(a);
        assertEquals(MailviewActivity.class.getName(), view.getComponent().getClassName());
        // messageid is the uid of the top row, 7; attachment and important are read with -1
        // defaults, so a missing extra fails instead of passing as 0.
        assertEquals(7, view.getIntExtra("messageid", 0));
        assertEquals("INBOX", view.getStringExtra("folderid"));
        assertEquals("會議紀錄", view.getStringExtra("subject"));
        assertEquals("Bob Lin <bob@example.test>", view.getStringExtra("from"));
        assertEquals(1, view.getIntExtra("attachment", -1));
        assertEquals(0, view.getIntExtra("important", -1));
    }

    @Test
    public void menuDrawerAndBarItemsLeadToTheirScreens() throws Exception {
        MainActivity a = openMailbox();
        // Each entry point is checked by the component of the next started intent.
        a.findViewById(R.id.fab).performClick();
        assertEquals(MailComposeActivity.class.getName(), next(a).getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.action_search);
        assertEquals(SearchableActivity.class.getName(), next(a).getComponent().getClassName());
        BottomNavigationView bar = a.findViewById(R.id.bottom_navigation);
        bar.setSelectedItemId(R.id.nav_addressbook);
        assertEquals(AbookActivity.class.getName(), next(a).getComponent().getClassName());
        bar.setSelectedItemId(R.id.nav_calendar);
        assertEquals(CalendarActivity.class.getName(), next(a).getComponent().getClassName());
        bar.setSelectedItemId(R.id.nav_settings);
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Settings is started for a result; result code 10 from it makes the activity start
        // CheckService.
        shadowOf(a).receiveResult(settings, 10, null);
        assertEquals(CheckService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view_calendar)).getMenu();
        // Contact us opens a chooser, and its item 1 starts an ACTION_SENDTO intent.
        drawer.performIdentifierAction(R.id.nav_contact_us, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Intent.ACTION_SENDTO, next(a).getAction());

        // After confirmation, logout clears logined and password in the shared preferences and
        // opens login again for a result.
        drawer.performIdentifierAction(R.id.nav_logout, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.Prefs prefs = new MainActivity.Prefs();
        assertEquals(0, prefs.getInt("logined", 1));
        assertEquals("", prefs.getString("password", "x"));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void systemMessageFromPushIsShownAndCopied() throws Exception {
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("system_message", "1").putExtra("system_message_title", "系統公告").putExtra("system_message_text", "今晚十點維護");
        // With system_message set to "1", the screen shows a dialog with the given title, and item
        // 0 copies the text.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系統公告", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("今晚十點維護", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // back twice within two seconds leaves; the count resets after that
        a.onBackPressed();
        assertTrue(!a.isFinishing());
        // Idling three seconds passes the two-second window, so the next press counts as a first
        // press again and only a further press finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        a.onBackPressed();
        assertTrue(!a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sharedStaticsUseOneStoreAndOneImplementation() {
        // Prefs writes to the box_configs preferences file, the same file read back on the next
        // line.
        new MainActivity.Prefs().putString("url", "http://host").putInt("logined", 1).commit();
        assertEquals("http://host", RuntimeEnvironment.getApplication().getSharedPreferences("box_configs", Context.MODE_PRIVATE).getString("url", ""));
        // formatSize(1536, false) gives 1536 / 1024 = 1.5 in KiB; with true, units of 1000 apply,
        // so 2000000 gives 2.0 MB.
        assertEquals("1.5 KiB", MainActivity.formatSize(1536, false));
        assertEquals("2.0 MB", MainActivity.formatSize(2000000, true));
        MainActivity.DeviceInfo device = new MainActivity.DeviceInfo();
        // Different inputs must give different device ids, while the same name always maps to the
        // same colour.
        assertNotEquals(device.getUserDeviceId("a"), device.getUserDeviceId("b"));
        assertEquals(MainActivity.colorForName("Bob"), MainActivity.colorForName("Bob"));
        MainActivity.setAllowScreenshot(false);
        assertTrue(MainActivity.isScreenshotBlocked());

        // the login's auto-hide setting gives the bottom bar its scrolling behaviour
        MainActivity.setAutoHideBottomBar(true);
        // The activity is built after the setting changes, so its bottom bar gets
        // BottomNavigationBehavior.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = a.findViewById(R.id.bottom_navigation);
        assertTrue(((CoordinatorLayout.LayoutParams) bar.getLayoutParams()).getBehavior() instanceof BottomNavigationBehavior);
        // Set back so this static setting does not carry into other tests.
        MainActivity.setAutoHideBottomBar(false);
    }
}
