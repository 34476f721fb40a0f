/*
 * Robolectric tests for the address book, its contact screen, editing and the offline cache, each
 * run against a StubServer started in setUp and closed in tearDown. The helpers carry most of the
 * flow: next follows the intent an activity started into a fully set-up activity of the expected
 * class, list lays out the RecyclerView so rows get view holders, and waitForRows, contact and the
 * tests hand StubServer.waitFor the condition that marks an asynchronous load as done. Stored
 * results are checked by calling the server directly with the test account's credentials.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.norlerio.armorxmail.activity.AbookActivity;
import com.norlerio.armorxmail.activity.AbookContactViewActivity;
import com.norlerio.armorxmail.activity.AbookEditContactActivity;
import com.norlerio.armorxmail.activity.MailComposeActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.ContactsDB;
import com.norlerio.armorxmail.notification.CheckService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AbookActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The later server.call checks use these same credentials.
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so consecutive calls follow
     * activities in launch order; the new activity is built from that intent, keeping its extras,
     * and taken through create, start and resume by setup.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        StubServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static AbookActivity abook() {
        // Launches the book directly, skipping the mailbox.
        return Robolectric.buildActivity(AbookActivity.class, new Intent(RuntimeEnvironment.getApplication(), AbookActivity.class)).setup().get();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.abook_recycler_view);
        // Measuring and laying out a 1080 by 5000 area on each call makes the RecyclerView bind
        // holders for the rows now in its adapter, so findViewHolderForAdapterPosition can find
        // them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 5000);
        return rv;
    }

    private static void waitForRows(Activity a, int count) throws Exception {
        // Both parts are needed: the adapter count can reach the target before the last row has a
        // bound holder.
        StubServer.waitFor(() -> list(a).getAdapter().getItemCount() == count && list(a).findViewHolderForAdapterPosition(count - 1) != null);
    }

    private static View row(Activity a, int pos) {
        // Call only after waitForRows: an unbound position has no holder and this throws
        // NullPointerException.
        return list(a).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens row pos of the book and returns the contact screen once it is filled. */
    private static AbookContactViewActivity contact(AbookActivity a, int pos) throws Exception {
        row(a, pos).performClick();
        AbookContactViewActivity c = next(a, AbookContactViewActivity.class);
        StubServer.waitFor(() -> c.findViewById(R.id.contactview_progress).getVisibility() == View.GONE);
        return c;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper runs the work the click posted before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent clickFor(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns the started intent without building its activity, or null if the click started
        // none.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void mailboxOpensBooksWithGroupsAvatarsAndRefresh() throws Exception {
        // Built with no intent, the mailbox must start AbookActivity once its address book tab is
        // chosen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_addressbook);
        AbookActivity a = next(main, AbookActivity.class);
        waitForRows(a, 3);
        assertEquals("陳小明", text(row(a, 0), R.id.abook_row_name));
        // The first row hides its letter avatar while the second shows its initial.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.abook_row_icon_text).getVisibility());
        assertEquals("C", text(row(a, 1), R.id.abook_row_icon_text));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.abook_row_icon_text).getVisibility());

        // The group dialog lists three entries with the first drawn in blue; picking the third
        // narrows the list to two rows.
        shadowOf(a).clickMenuItem(R.id.abook_menu_group);
        ListView groups = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        assertEquals(3, groups.getAdapter().getCount());
        assertEquals(Color.BLUE, ((TextView) groups.getAdapter().getView(0, null, groups)).getCurrentTextColor());
        shadowOf(groups).performItemClick(2);
        waitForRows(a, 2);
        assertEquals("Carol Wu", text(row(a, 0), R.id.abook_row_name));

        // The directory menu swaps in a one-row book and changes the title.
        shadowOf(a).clickMenuItem(R.id.abook_menu_ldap);
        waitForRows(a, 1);
        assertEquals("Alice Chen", text(row(a, 0), R.id.abook_row_name));
        assertEquals("公司通訊錄", a.getTitle().toString());

        // No swipe is simulated: the layout's private listener is read by reflection and called
        // directly, so the test sees refreshing turn on and then off after the reload, with the
        // directory's single row kept.
        SwipeRefreshLayout swipe = a.findViewById(R.id.abook_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertTrue(swipe.isRefreshing());
        StubServer.waitFor(() -> !swipe.isRefreshing());
        assertEquals(1, list(a).getAdapter().getItemCount());
    }

    /**
     * The test below runs in Robolectric's native graphics mode rather than with the legacy
     * drawing shadows.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkedContactsAreSentToCompose() throws Exception {
        AbookActivity a = abook();
        waitForRows(a, 3);
        View send = a.findViewById(R.id.abook_send);
        // A long click starts selection and shows the send button; clicking the same row again
        // unselects it, so send then opens no dialog.
        row(a, 0).performLongClick();
        assertEquals(View.VISIBLE, send.getVisibility());
        row(a, 0).performClick();
        send.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        row(a, 0).performClick();
        row(a, 1).performClick();
        row(a, 2).performClick();
        send.performClick();
        // With all three rows selected, send asks for confirmation; confirming ends selection,
        // hides the button and opens compose.
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        StubServer.waitFor(() -> send.getVisibility() == View.GONE);
        MailComposeActivity compose = next(a, MailComposeActivity.class);
        // The expected order runs from row 2 to row 0, each entry as Name<address> followed by a
        // comma, the last one included.
        assertEquals("David Chen<david@partner.example>,Carol Wu<carol@partner.example>,陳小明<ming@family.example>,", compose.getIntent().getStringExtra("to"));
        assertFalse(row(a, 0).isActivated());
        // the field collapses its tokens to "+N"; the mail still goes to each checked contact
        TextView to = compose.findViewById(R.id.mailcompose_to);
        StubServer.waitFor(() -> to.getText().toString().contains("+"));
        shadowOf(compose).clickMenuItem(R.id.mailcompose_action_send);
        StubServer.waitFor(compose::isFinishing);
        // The Sent folder, read straight from the server, holds the three bare addresses joined by
        // commas, without names or a trailing comma.
        JSONObject sent = new JSONArray(server.call("messagelist", "alice@example.test", "alice-pass", "Sent", "1", "", "android")).getJSONObject(0);
        sent = new JSONObject(server.call("messageget", "alice@example.test", "alice-pass", "Sent", sent.getString("id"), "", "android"));
        assertEquals("david@partner.example,carol@partner.example,ming@family.example", sent.getString("to"));

        // Long-clicking row 2 alone and using the other send control, abook_action_send, gives a
        // recipient list of just that contact.
        row(a, 2).performLongClick();
        a.findViewById(R.id.abook_action_send).performClick();
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("David Chen<david@partner.example>,", next(a, MailComposeActivity.class).getIntent().getStringExtra("to"));
    }

    @Test
    public void contactViewFillsFromVcardOrDirectoryData() throws Exception {
        AbookActivity a = abook();
        waitForRows(a, 3);
        AbookContactViewActivity c = contact(a, 0);
        // The contact screen shows the given name before the surname, the reverse of the list row,
        // and joins the address parts with spaces.
        assertEquals("小明 陳", text(c.getWindow().getDecorView(), R.id.contactview_name));
        assertEquals("100 台灣 台北市 中正區 重慶南路一段1號", text(c.getWindow().getDecorView(), R.id.contactview_company_address));
        assertEquals("大學同學", text(c.getWindow().getDecorView(), R.id.contactview_notes));
        assertEquals(View.VISIBLE, c.findViewById(R.id.contactview_person_datas).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.contactview_icon_text).getVisibility());
        assertNotNull(c.getSupportFragmentManager().findFragmentById(R.id.contactview_company_googlemap));
        // Email fields start compose with Name<address> in to; phone and fax fields start
        // ACTION_DIAL with a tel: URI.
        assertEquals("陳小明<ming@family.example>", clickFor(c, R.id.contactview_company_email).getStringExtra("to"));
        assertEquals("陳小明<ming@home.example>", clickFor(c, R.id.contactview_person_email).getStringExtra("to"));
        Intent dial = clickFor(c, R.id.contactview_company_mobile);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0912-345-678", dial.getData().toString());
        assertEquals("tel:02-2345-0000", clickFor(c, R.id.contactview_person_fax).getData().toString());

        shadowOf(a).clickMenuItem(R.id.abook_menu_ldap);
        waitForRows(a, 1);
        AbookContactViewActivity d = contact(a, 0);
        // A directory phone keeps its #303 extension on screen, but the dial URI carries the
        // number without it.
        assertEquals("02-8888-0003 #303", text(d.getWindow().getDecorView(), R.id.contactview_company_phone));
        assertEquals("tel:02-8888-0003", clickFor(d, R.id.contactview_company_phone).getData().toString());
        assertEquals("Alice Chen<alice@example.test>", clickFor(d, R.id.contactview_person_email).getStringExtra("to"));
        // The directory entry shows its letter avatar, unlike the first personal contact.
        assertEquals(View.VISIBLE, d.findViewById(R.id.contactview_icon_text).getVisibility());
    }

    @Test
    public void contactViewOfUnknownContactTellsTheError() throws Exception {
        // Id 99 matches no contact, so loading ends with the progress hidden and an error toast.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AbookContactViewActivity.class)
                .putExtra("id", 99).putExtra("mode", "user").putExtra("username", "Nobody");
        AbookContactViewActivity c = Robolectric.buildActivity(AbookContactViewActivity.class, intent).setup().get();
        StubServer.waitFor(() -> c.findViewById(R.id.contactview_progress).getVisibility() == View.GONE);
        assertEquals("無法取得聯絡人資料", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the contact screen straight from id, mode and username extras, bypassing the list, and
     * returns its decor view once loading has finished.
     */
    private static View shown(int id, String mode, String username) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AbookContactViewActivity.class)
                .putExtra("id", id).putExtra("mode", mode).putExtra("username", username);
        AbookContactViewActivity c = Robolectric.buildActivity(AbookContactViewActivity.class, intent).setup().get();
        StubServer.waitFor(() -> c.findViewById(R.id.contactview_progress).getVisibility() == View.GONE);
        return c.getWindow().getDecorView();
    }

    @Test
    public void contactViewShowsTheFieldsPastEmptyEmailsAndABadPhoto() throws Exception {
        // Grace's vCard has empty work and home email arrays
        View grace = shown(8, "shared", "Grace Lin");
        // Phones and notes still appear, so the empty email arrays stop none of the fields that
        // follow.
        assertEquals("04-2222-4444", text(grace, R.id.contactview_company_phone));
        assertEquals("04-2333-5555", text(grace, R.id.contactview_person_phone));
        assertEquals("沒有電子郵件", text(grace, R.id.contactview_notes));
        // Eve's directory photo is not base64: her letter stays
        View eve = shown(5, "company", "Eve Huang");
        assertEquals("0966-222-333", text(eve, R.id.contactview_company_mobile));
        assertEquals(View.VISIBLE, eve.findViewById(R.id.contactview_icon_text).getVisibility());
    }

    /**
     * Opens row pos, taps the edit menu, and returns the edit screen that it starts.
     */
    private AbookEditContactActivity edit(AbookActivity a, int pos) throws Exception {
        AbookContactViewActivity c = contact(a, pos);
        shadowOf(c).clickMenuItem(R.id.contactview_edit);
        return next(c, AbookEditContactActivity.class);
    }

    /**
     * addressbookget returns a JSON array whose first object holds the vCard as a JSON string in
     * vcard_data, so it is parsed twice.
     */
    private JSONObject vcard(String id) throws Exception {
        return new JSONObject(new JSONArray(server.call("addressbookget", "alice@example.test", "alice-pass", "user", id, "", "android"))
                .getJSONObject(0).getString("vcard_data"));
    }

    @Test
    public void editSavesFieldsClearsPhotoAndCancelKeepsContact() throws Exception {
        AbookActivity a = abook();
        waitForRows(a, 3);
        AbookEditContactActivity e = edit(a, 0);
        EditText title = e.findViewById(R.id.abook_edit_jobtitle);
        assertEquals("小明", ((EditText) e.findViewById(R.id.abook_edit_firstname)).getText().toString());
        // Set a job title and clear both name fields, so the save below stores a contact with no
        // name.
        title.setText("工程師");
        ((EditText) e.findViewById(R.id.abook_edit_firstname)).setText("");
        ((EditText) e.findViewById(R.id.abook_edit_surname)).setText("");
        e.findViewById(R.id.abook_edit_photo).performClick();
        // Confirming the photo dialog clears the picture at once, as the toast shows.
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("圖片清除完成", ShadowToast.getTextOfLatestToast());
        shadowOf(e).clickMenuItem(R.id.abook_edit_save);
        // Saving finishes the screen; the stored vCard then has the new title and an empty photo.
        StubServer.waitFor(e::isFinishing);
        assertEquals("工程師", vcard("1").getString("jobtitle"));
        assertEquals("", vcard("1").getString("photo"));

        AbookEditContactActivity e2 = edit(a, 1);
        ((EditText) e2.findViewById(R.id.abook_edit_jobtitle)).setText("總經理");
        // Cancel asks first: the negative button keeps editing, the positive one closes without
        // saving, so the stored title stays unchanged.
        shadowOf(e2).clickMenuItem(R.id.abook_edit_cancel);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(e2.isFinishing());
        shadowOf(e2).clickMenuItem(R.id.abook_edit_cancel);
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(e2.isFinishing());
        assertEquals("經理", vcard("2").getString("jobtitle"));

        // saved with no name: listed and opened without a letter
        AbookActivity b = abook();
        waitForRows(b, 3);
        assertEquals("", text(row(b, 0), R.id.abook_row_name));
        assertEquals("", text(contact(b, 0).getWindow().getDecorView(), R.id.contactview_name));
    }

    @Test
    public void cacheDownloadIsReadByContactsDbWhenOffline() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // After cacheAddressBook the test waits until notification 65535 carries the completion
        // text, then checks that the database file is not empty.
        CheckService service = Robolectric.setupService(CheckService.class);
        service.cacheAddressBook();
        File db = ctx.getDatabasePath("addressbook.sqlite");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        StubServer.waitFor(() -> "快取完成".equals(shadowOf(shadowOf(nm).getNotification(65535)).getContentText()));
        assertTrue(db.length() > 0);
        // ContactsDB opens that same database, where the directory book's row is stored under
        // bookname ldap.
        ContactsDB contactsDb = new ContactsDB(ctx);
        Cursor cursor = contactsDb.getReadableDatabase().rawQuery("SELECT username FROM contacts WHERE bookname = ?", new String[]{"ldap"});
        assertTrue(cursor.moveToFirst());
        assertEquals("Alice Chen", cursor.getString(0));
        cursor.close();
        contactsDb.close();

        // Closing the server cuts off the app, yet the book still lists three rows, now read from
        // the cache.
        server.close();
        AbookActivity a = abook();
        waitForRows(a, 3);
        assertEquals("David Chen", text(row(a, 2), R.id.abook_row_name));
    }
}
