/*
 * Exercises the mail compose screen end to end under Robolectric, against a stub mail server that
 * is started fresh for each test and logged in as the sending account. Each test drives the
 * compose activity through UI actions such as menu clicks, typing into recipient fields,
 * address-book dialogs and attachment picks. It then checks the outcome on the server, through
 * messagelist and messageget on the recipient's INBOX or the sender's Sent folder. setUp runs its
 * steps in a fixed order: start the server, log in, then call ApiClient.resetClient, all before
 * any activity is built. The helpers share no state other than the server field.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.activity.MailComposeActivity;
import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.ContactsCompletionView;
import com.norlerio.armorxmail.helper.EmailContact;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MailComposeActivityTest {
    /**
     * One stub server per test, created in setUp and closed in tearDown; newest and the direct
     * server.call checks read mail back through it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
        // Comes after loginAs, so the reset happens once the account is logged in and before any
        // activity in the test sends a request.
        app.network.ApiClient.resetClient();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so each test's server is closed before the
        // next setUp starts another one.
        server.close();
    }

    private static MailComposeActivity compose(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity already has its views and its options menu.
        return Robolectric.buildActivity(MailComposeActivity.class, intent).setup().get();
    }

    /** The next screen the activity started, opened as the app opens it. */
    private static MailComposeActivity composeFrom(Activity from) throws Exception {
        // Uses peek rather than get so the intent stays queued and the get on the next line still
        // returns it; the start can come after an asynchronous step, hence the wait.
        StubServer.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return compose(shadowOf(from).getNextStartedActivity());
    }

    private static ContactsCompletionView field(MailComposeActivity a, int id) {
        return a.findViewById(id);
    }

    private static void send(MailComposeActivity a) throws Exception {
        // The click is followed by a wait until the activity is finishing, which these tests take
        // as the end of the send; callers query the server only after this returns.
        shadowOf(a).clickMenuItem(R.id.mailcompose_action_send);
        StubServer.waitFor(a::isFinishing);
    }

    /** The newest message of an account's folder as the mailbox lists it, read in full with messageget. */
    private JSONObject newest(String user, String pass, String folder) throws Exception {
        // Page "1" of messagelist is read as newest first, so element 0 is the latest message; on
        // an empty folder, getJSONObject(0) throws a JSONException and fails the test.
        JSONObject m = new JSONArray(server.call("messagelist", user, pass, folder, "1", "", "android")).getJSONObject(0);
        // The list entry supplies only the id; messageget returns the full message with the
        // subject, from, to, cc, body and attachments that the tests assert on.
        return new JSONObject(server.call("messageget", user, pass, folder, m.getString("id"), "", "android"));
    }

    private static AlertDialog nextDialog(AlertDialog shown) throws Exception {
        // Compares by identity with the dialog already shown, so it returns only once a different
        // dialog has become the latest; each address-book step replaces the dialog with a new one.
        StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int rowColor(AlertDialog dialog, int row) {
        // Idles the main looper so that work posted to it runs before the row views are built.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = dialog.getListView();
        // Builds the row directly from the adapter with no convertView and reads its text colour;
        // the cast expects each row to be a bare TextView.
        return ((TextView) list.getAdapter().getView(row, null, list)).getCurrentTextColor();
    }

    private static View row(MailComposeActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.mailcompose_attachments);
        // The list is not attached to a laid-out window, so an explicit measure and a layout
        // inside a 1080 by 2000 box make it bind view holders; a position that is not bound yields
        // null and the test fails on itemView.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newMessageFromTheMailboxIsSentAndFiled() throws Exception {
        // Starts from the mailbox's floating button, so the compose screen receives the intent
        // that the mailbox itself builds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        MailComposeActivity a = composeFrom(main);
        ContactsCompletionView to = field(a, R.id.mailcompose_to);
        // The field has focus while addresses and commas are appended one at a time, so each comma
        // closes the text typed before it into a token.
        to.requestFocus();
        for (String typed : new String[]{"bob@example.test", ",", "ken@partner.example", ",", "lin@partner.example"}) {
            to.append(typed);
        }
        // Focus leaves the recipient field before its text is read; after the change, the text
        // must contain a plus sign.
        a.findViewById(R.id.mailcompose_subject).requestFocus();
        assertTrue(to.getText().toString(), to.getText().toString().contains("+"));
        // A bare name with no address is typed into Cc, and its comma turns it into a token; the
        // token must carry that name and the address that the inbox check later finds in the cc
        // header.
        field(a, R.id.mailcompose_cc).append("carol wu");
        field(a, R.id.mailcompose_cc).append(",");
        EmailContact carol = field(a, R.id.mailcompose_cc).getObjects().get(0);
        assertEquals("carol wu", carol.getName());
        assertEquals("carolwu@example.com", carol.getEmail());
        ((TextView) a.findViewById(R.id.mailcompose_subject)).setText("週報");
        ((TextView) a.findViewById(R.id.mailcompose_body)).setText("本週進度\n如附。");
        // The subject and body set above are non-ASCII, so the inbox checks show that the text
        // survives sending unchanged.
        send(a);

        JSONObject inbox = newest("bob@example.test", "bob-pass", "INBOX");
        assertEquals("週報", inbox.getString("subject"));
        // The display name in the from header is typed nowhere in this test, so it must come from
        // the logged-in account.
        assertEquals("Alice Chen <alice@example.test>", inbox.getString("from"));
        // The recipients arrive in the order typed, joined by commas with no spaces and no display
        // names.
        assertEquals("bob@example.test,ken@partner.example,lin@partner.example", inbox.getString("to"));
        assertEquals("carolwu@example.com", inbox.getString("cc"));
        assertTrue(inbox.getString("body").contains("本週進度"));
        // The same message must also be filed in the sender's Sent folder.
        assertEquals("週報", newest("alice@example.test", "alice-pass", "Sent").getString("subject"));
    }

    @Test
    public void sendingWithoutRecipientIsRefused() throws Exception {
        // An empty intent opens a blank compose screen with no recipient.
        MailComposeActivity a = compose(new Intent());
        ((TextView) a.findViewById(R.id.mailcompose_subject)).setText("沒有收件者");
        // Clicks send directly rather than through send(), because the activity must not finish
        // here and a wait on isFinishing would not return.
        shadowOf(a).clickMenuItem(R.id.mailcompose_action_send);
        assertEquals(a.getText(R.string.no_rcpt).toString(), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // Searches the raw Sent listing for the subject, to show that nothing was filed.
        assertFalse(server.call("messagelist", "alice@example.test", "alice-pass", "Sent", "1", "", "android").contains("沒有收件者"));
    }

    @Test
    public void composeToAnAddressFromOtherScreens() throws Exception {
        // The extras are the ones the mail list puts when it opens message 1 of INBOX.
        Intent open = new Intent().putExtra("messageid", 1).putExtra("folderid", "INBOX");
        MailviewActivity view = Robolectric.buildActivity(MailviewActivity.class, open).setup().get();
        // The sender line is filled asynchronously, so the click waits until the sender's address
        // is shown.
        StubServer.waitFor(() -> ((TextView) view.findViewById(R.id.mailview_from)).getText().toString().contains("bob@"));
        view.findViewById(R.id.mailview_from).performClick();
        // Tapping an address opens an AppCompat dialog rather than a framework AlertDialog, hence
        // ShadowDialog; item 0 is the compose option and item 1 copies the address.
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 0, 0);
        MailComposeActivity a = composeFrom(view);
        // The recipient token is added after the activity is created, hence the wait for exactly
        // one object.
        StubServer.waitFor(() -> field(a, R.id.mailcompose_to).getObjects().size() == 1);
        EmailContact bob = field(a, R.id.mailcompose_to).getObjects().get(0);
        assertEquals("Bob Lin", bob.getName());
        assertEquals("bob@example.test", bob.getEmail());

        // the address book's checked contacts, as AbookActivity.composeTo passes them
        MailComposeActivity b = compose(new Intent().putExtra("to", "Carol Wu<carol@partner.example>,陳小明<ming@family.example>,"));
        // The to extra is a comma-separated list of Name<address> entries that ends in a comma;
        // the expected count of two means the trailing empty entry adds no token, and the second
        // entry, with its non-ASCII name, keeps its place.
        StubServer.waitFor(() -> field(b, R.id.mailcompose_to).getObjects().size() == 2);
        assertEquals("陳小明", field(b, R.id.mailcompose_to).getObjects().get(1).getName());
        assertEquals("ming@family.example", field(b, R.id.mailcompose_to).getObjects().get(1).getEmail());
    }

    @Test
    public void forwardCarriesTheOriginalAttachments() throws Exception {
        Intent open = new Intent().putExtra("messageid", 2).putExtra("folderid", "INBOX");
        MailviewActivity view = Robolectric.buildActivity(MailviewActivity.class, open).setup().get();
        StubServer.waitFor(() -> ((TextView) view.findViewById(R.id.mailview_from)).getText().toString().contains("carol@"));
        // Forwarding from the message view must hand the compose screen the subject, the quoted
        // body and the original attachment list.
        shadowOf(view).clickMenuItem(R.id.mailview_forward);
        MailComposeActivity a = composeFrom(view);
        assertEquals("Fw: 專案照片", ((TextView) a.findViewById(R.id.mailcompose_subject)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.mailcompose_body)).getText().toString().contains("附上現場照片一張。"));
        // The row is checked before the wait below, so the attachment's name must be listed even
        // if its loading has not finished.
        assertEquals("photo.png", ((TextView) row(a, 0).findViewById(R.id.attachment_name)).getText().toString());
        // Both counters are static, so every compose instance in the process shares them; the send
        // below happens only after they agree, and the total must be one for the single forwarded
        // part.
        StubServer.waitFor(() -> MailComposeActivity.loadedAttachmentCount == MailComposeActivity.totalAttachmentCount);
        assertEquals(1, MailComposeActivity.totalAttachmentCount);
        field(a, R.id.mailcompose_to).append("bob@example.test");
        send(a);

        JSONObject m = newest("bob@example.test", "bob-pass", "INBOX");
        assertEquals("Fw: 專案照片", m.getString("subject"));
        JSONObject part = m.getJSONArray("attachments").getJSONObject(0);
        assertEquals("photo.png", part.getString("filename"));
        // sizeraw must equal the size of the sample image under the stub server's parts folder, so
        // the forwarded part arrived whole.
        assertEquals(new File("stubs/server/parts/sample.png").length(), part.getLong("sizeraw"));
    }

    @Test
    public void recipientsArePickedFromTheAddressBook() throws Exception {
        MailComposeActivity a = compose(new Intent());
        // The address book action opens a chooser of modes; item 1 opens a list with two entries.
        shadowOf(a).clickMenuItem(R.id.mailcompose_action_addressbook);
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(modes).clickOnItem(1);
        AlertDialog company = nextDialog(modes);
        assertEquals(2, company.getListView().getCount());
        assertEquals("Bob Lin <bob@example.test>", company.getListView().getAdapter().getItem(0));
        // The negative button replaces the list with another dialog that has no entries.
        company.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog page2 = nextDialog(company);
        assertEquals(0, page2.getListView().getCount());

        // The neutral button opens a list of groups, where row 0 is drawn blue and row 1 holds the
        // group that is opened next.
        page2.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog groups = nextDialog(page2);
        assertEquals("研發部", groups.getListView().getAdapter().getItem(1));
        assertEquals(Color.BLUE, rowColor(groups, 0));
        // Opening group row 1 lists its one member; checking that member and pressing the positive
        // button puts the contact into the To field.
        shadowOf(groups).clickOnItem(1);
        AlertDialog rd = nextDialog(groups);
        assertEquals(1, rd.getListView().getCount());
        shadowOf(rd).clickOnItem(0);
        rd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that anything the positive button posted runs before the To field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The token text takes the form "Name <address>".
        assertEquals("Eve Huang <eve@example.test>", field(a, R.id.mailcompose_to).getText().toString());
        ((TextView) a.findViewById(R.id.mailcompose_subject)).setText("研發會議");

        shadowOf(a).clickMenuItem(R.id.mailcompose_action_addressbook);
        modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Reopening the chooser after the pick, row 1 (the mode just used) is blue and row 0 is
        // black.
        assertEquals(Color.BLUE, rowColor(modes, 1));
        assertEquals(Color.BLACK, rowColor(modes, 0));
        // The chooser is dismissed without a pick, so the send uses the recipient chosen earlier.
        modes.dismiss();
        send(a);
        // The Sent copy keeps the recipient in its "Name <address>" form.
        assertEquals("Eve Huang <eve@example.test>", newest("alice@example.test", "alice-pass", "Sent").getString("to"));
    }

    @Test
    public void attachmentsAreAddedPreviewedDeletedAndSent() throws Exception {
        MailComposeActivity a = compose(new Intent());
        // A fresh temporary folder holds the picked files, so this test's names cannot collide
        // with leftovers.
        File dir = Files.createTempDirectory("picked").toFile();
        for (String name : new String[]{"notes.txt", "draft.pdf"}) {
            // Each file's content is a fixed prefix plus its own name, so the downloaded part can
            // be matched to the file it came from.
            Files.write(new File(dir, name).toPath(), ("內容 " + name).getBytes(StandardCharsets.UTF_8));
            // The attachment button sits inside the menu item's action view, so the click goes to
            // that inner button.
            View badge = a.getOptionsMenu().findItem(R.id.mailcompose_action_attachment).getActionView();
            badge.findViewById(R.id.badge_icon_button).performClick();
            // The picker is started for a result with ACTION_GET_CONTENT; the reply puts the
            // picked file's URI in the data, the form a content picker returns.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(dir, name))));
        }
        StubServer.waitFor(() -> a.getOptionsMenu() != null);
        TextView count = a.getOptionsMenu().findItem(R.id.mailcompose_action_attachment).getActionView().findViewById(R.id.badge_textView);
        // The badge shows the count of two, and the same two entries are stored as a JSON array
        // under "attachments" in the box_compose preferences.
        assertEquals("2", count.getText().toString());
        assertEquals(2, new JSONArray(a.getSharedPreferences("box_compose", 0).getString("attachments", "")).length());

        // Tapping a name shows it in a toast; the view button opens the file with ACTION_VIEW on
        // exactly the URI that was picked.
        row(a, 0).findViewById(R.id.attachment_name).performClick();
        assertEquals("notes.txt", ShadowToast.getTextOfLatestToast());
        row(a, 0).findViewById(R.id.view).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals(Uri.fromFile(new File(dir, "notes.txt")), preview.getData());

        // Deleting asks for confirmation first; after the positive button and an idle, the list,
        // the stored array and the badge each drop to one.
        row(a, 1).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.mailcompose_attachments)).getAdapter().getItemCount());
        assertEquals(1, new JSONArray(a.getSharedPreferences("box_compose", 0).getString("attachments", "")).length());
        count = a.getOptionsMenu().findItem(R.id.mailcompose_action_attachment).getActionView().findViewById(R.id.badge_textView);
        assertEquals("1", count.getText().toString());

        // Only the first file is left, so the message must carry exactly one part, named
        // notes.txt.
        field(a, R.id.mailcompose_to).append("bob@example.test");
        send(a);
        JSONObject m = newest("bob@example.test", "bob-pass", "INBOX");
        assertEquals(1, m.getJSONArray("attachments").length());
        assertEquals("notes.txt", m.getJSONArray("attachments").getJSONObject(0).getString("filename"));
        // The message id for downloadmessagepart is the second slash-separated piece of
        // BOXMessageID, and the part number is 1; the part's text must match what was written for
        // the first file.
        assertEquals("內容 notes.txt", server.call("downloadmessagepart", "bob@example.test", "bob-pass", "INBOX",
                m.getString("BOXMessageID").split("/")[1], "1"));
    }
}
