/*
 * Tests the message view screen under Robolectric against a stub server, using a per-test copy of
 * the stub data in which the second address-book contact is given the first contact's photo. setUp
 * reads the data path from the stub.data property, writes the modified copy next to the original
 * and points the property at the copy, all before starting the server; tearDown closes the server,
 * restores the property and deletes the copy. open builds the activity with the extras the mail
 * list puts, then waits until either the progress view is gone or a dialog has appeared, so a test
 * can inspect a shown message or an error prompt. The helpers are static and package-private.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norlerio.armorxmail.activity.MailComposeActivity;
import com.norlerio.armorxmail.activity.MailviewActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MailviewActivityTest {
    /**
     * Started in setUp after stub.data names the copy, and closed in tearDown.
     */
    private StubServer server;
    /**
     * The original stub.data value, put back in tearDown so later tests read the unmodified store.
     */
    private String data;
    /**
     * The modified store, written in setUp and deleted in tearDown.
     */
    private File copy;

    @Before
    public void setUp() throws Exception {
        // Carol's address book card gets a photo, so her mail shows it instead of a letter
        data = System.getProperty("stub.data");
        // Gson parses the whole store into memory; the change is made there and written to a new
        // file, so the original file is left untouched.
        JsonObject store = new JsonParser().parse(new String(Files.readAllBytes(new File(data).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject book = store.getAsJsonObject("addressbook");
        // The first contact's photo value is copied as is, without being inspected.
        String photo = book.getAsJsonArray("contacts").get(0).getAsJsonObject().getAsJsonObject("vcard")
                .get("photo").getAsString();
        // addProperty replaces or adds the photo of contact 1, the card whose mail should show a
        // picture.
        book.getAsJsonArray("contacts").get(1).getAsJsonObject().getAsJsonObject("vcard").addProperty("photo", photo);
        copy = File.createTempFile("data", ".json", new File(data).getParentFile());
        Files.write(copy.toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
        // This comes before StubServer.start, so the property already names the copy when the
        // server is started.
        System.setProperty("stub.data", copy.getPath());
        server = StubServer.start();
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
    }

    @After
    public void tearDown() {
        server.close();
        // The property is restored before the copy is deleted, so it never names a removed file.
        System.setProperty("stub.data", data);
        copy.delete();
    }

    /** Opens a message of alice's INBOX with the extras the mail list puts, and waits for it to be shown. */
    static MailviewActivity open(int uid) throws Exception {
        // A shortcut that uses INBOX as the folder.
        return open("INBOX", uid);
    }

    static MailviewActivity open(String folder, int uid) throws Exception {
        // subject and from are empty and color and attachment are zero, so anything the screen
        // shows for them must come from the server rather than from the intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailviewActivity.class)
                .putExtra("messageid", uid).putExtra("folderid", folder).putExtra("subject", "")
                .putExtra("from", "").putExtra("color", 0).putExtra("attachment", 0);
        MailviewActivity a = Robolectric.buildActivity(MailviewActivity.class, intent).setup().get();
        waitShown(a);
        return a;
    }

    static void waitShown(MailviewActivity a) throws Exception {
        // Also stops waiting when any dialog exists, because an error prompt leaves the progress
        // view visible, as the test for a missing message asserts.
        StubServer.waitFor(() -> a.findViewById(R.id.mailview_progress).getVisibility() == View.GONE
                || ShadowDialog.getLatestDialog() != null);
    }

    static String text(MailviewActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static View row(MailviewActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.mailview_attachments);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The activity's options menu (AppCompat keeps it away from ShadowActivity). */
    static Menu menu(MailviewActivity a) {
        // Reads the activity's private field named "menu" by reflection, so renaming that field
        // breaks these tests only when they run.
        return ReflectionHelpers.getField(a, "menu");
    }

    private static boolean enabled(MailviewActivity a, int id) {
        return menu(a).findItem(id).isEnabled();
    }

    @Test
    public void openMessageFillsTheScreenAndNavigates() throws Exception {
        // Message 3 has neighbours on both sides, two attachments and no cc.
        MailviewActivity a = open(3);
        assertEquals("季度報告", text(a, R.id.mailview_subject));
        assertEquals("Bob Lin <bob@example.test>", text(a, R.id.mailview_from));
        assertEquals("alice@example.test", text(a, R.id.mailview_to));
        // The whole cc row is hidden when the message has no cc.
        assertEquals(View.GONE, a.findViewById(R.id.mailview_cc_layout).getVisibility());
        assertEquals("2026-12-05 11:00:00", text(a, R.id.mailview_date));
        // The body is loaded into the WebView as base64 data, so it is decoded before the text is
        // searched.
        String body = shadowOf((android.webkit.WebView) a.findViewById(R.id.mailview_webview)).getLastLoadData().data;
        assertTrue(new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8).contains("季度報告如附件"));
        // The sender has no photo, so the badge shows a letter taken from the display name.
        assertEquals("B", text(a, R.id.contact_badge_text));
        // the inlined signature is left out of the list and the badge
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.mailview_attachments)).getAdapter().getItemCount());
        View badge = menu(a).findItem(R.id.mailview_action_attachment).getActionView();
        // The badge count agrees with the two list entries.
        assertEquals("2", ((TextView) badge.findViewById(R.id.badge_textView)).getText().toString());
        assertTrue(enabled(a, R.id.mailview_nav_prev_message) && enabled(a, R.id.mailview_nav_next_message));

        // The new message loads asynchronously, so the test waits first for its subject and then
        // for the progress view.
        shadowOf(a).clickMenuItem(R.id.mailview_nav_prev_message);
        StubServer.waitFor(() -> text(a, R.id.mailview_subject).equals("專案照片"));
        waitShown(a);
        assertEquals("bob@example.test", text(a, R.id.mailview_cc));
        // This message is marked as answered but not as forwarded.
        assertEquals(View.VISIBLE, a.findViewById(R.id.answered).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.forwarded).getVisibility());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.mailview_attachments)).getAdapter().getItemCount());
        // The sender of this message is the contact given a photo in setUp, so the badge switches
        // to a rounded bitmap and hides the letter.
        ImageView photo = a.findViewById(R.id.contact_badge_image);
        StubServer.waitFor(() -> photo.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(View.GONE, a.findViewById(R.id.contact_badge_text).getVisibility());

        // At the first message of the folder, previous is disabled and next stays enabled; with no
        // attachment, the attachment row is hidden.
        shadowOf(a).clickMenuItem(R.id.mailview_nav_prev_message);
        StubServer.waitFor(() -> text(a, R.id.mailview_subject).equals("週會議程"));
        assertFalse(enabled(a, R.id.mailview_nav_prev_message));
        assertTrue(enabled(a, R.id.mailview_nav_next_message));
        assertEquals(View.GONE, a.findViewById(R.id.mailview_attachment_layout).getVisibility());
        // Message 7 heads the mailbox list in the MainActivity tests, and next is disabled on it;
        // open(7) builds a separate activity.
        assertFalse(enabled(open(7), R.id.mailview_nav_next_message));
    }

    @Test
    public void senderWithoutNameOrWithAPhotoThatIsNotBase64GetsALetter() throws Exception {
        // in Junk: a mail with an empty sender, and one from Eve, whose directory photo is not base64
        MailviewActivity a = open("Junk", 13);
        // An empty sender gives an empty letter, and the progress view still goes away, so the
        // message is shown all the same.
        assertEquals("", text(a, R.id.contact_badge_text));
        assertEquals(View.GONE, a.findViewById(R.id.mailview_progress).getVisibility());
        MailviewActivity b = open("Junk", 14);
        // A directory photo that is not base64 falls back to the first letter of the name, which
        // stays visible.
        assertEquals("E", text(b, R.id.contact_badge_text));
        assertEquals(View.VISIBLE, b.findViewById(R.id.contact_badge_text).getVisibility());
    }

    @Test
    public void tappingAnAddressOffersComposeAndCopy() throws Exception {
        MailviewActivity a = open(2);
        // In the address dialog, item 1 copies the tapped address to the clipboard.
        a.findViewById(R.id.mailview_cc).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("bob@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 0 on the sender starts compose and passes the sender, in "Name <address>" form, as
        // the to extra.
        a.findViewById(R.id.mailview_from).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertEquals(MailComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("Carol Wu <carol@partner.example>", compose.getStringExtra("to"));
    }

    @Test
    public void replyAndForwardQuoteTheMessage() throws Exception {
        MailviewActivity a = open(2);
        // A reply sends mode "reply", the sender as to, and the subject with "Re: "; the body
        // quotes the original lines with "> " after a line that ends in a colon.
        shadowOf(a).clickMenuItem(R.id.mailview_reply);
        Intent reply = shadowOf(a).getNextStartedActivity();
        assertEquals("reply", reply.getStringExtra("mode"));
        assertEquals("Carol Wu <carol@partner.example>", reply.getStringExtra("to"));
        assertEquals("Re: 專案照片", reply.getStringExtra("subject"));
        assertTrue(reply.getStringExtra("body").contains("寫道:\n> 附上現場照片一張。"));

        // A forward leaves to empty and adds "Fw: " to the subject. It also passes the original
        // attachments as a JSON array string and the source message id, which the compose forward
        // test relies on.
        shadowOf(a).clickMenuItem(R.id.mailview_forward);
        Intent forward = shadowOf(a).getNextStartedActivity();
        assertEquals("forward", forward.getStringExtra("mode"));
        assertEquals("", forward.getStringExtra("to"));
        assertEquals("Fw: 專案照片", forward.getStringExtra("subject"));
        assertTrue(forward.getStringExtra("body").contains("轉寄郵件"));
        assertEquals("photo.png", new JSONArray(forward.getStringExtra("attachments")).getJSONObject(0).getString("filename"));
        assertEquals(2, forward.getIntExtra("messageid", 0));
    }

    @Test
    public void promptsForRefusedComposeMissingMessageAndNoServer() throws Exception {
        // With accessMAILCOMPOSE stored as "0", the reply below starts no activity and shows a
        // dialog instead.
        new com.norlerio.armorxmail.activity.MainActivity.Prefs().putString("accessMAILCOMPOSE", "0").commit();
        MailviewActivity a = open(2);
        shadowOf(a).clickMenuItem(R.id.mailview_reply);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // reset clears the latest dialog, so the next check cannot pick up the previous prompt.
        ShadowDialog.reset();
        // Message 99 is not in the stub data, so a prompt appears while the progress view stays
        // visible; this case is why waitShown also accepts a dialog.
        MailviewActivity gone = open(99);
        assertEquals("郵件不存在或已被刪除", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, gone.findViewById(R.id.mailview_progress).getVisibility());

        ShadowDialog.reset();
        // The server is closed before opening, so the open cannot connect and the no-server prompt
        // must appear.
        server.close();
        open(1);
        assertEquals("無法連線到伺服器, 請稍後再試", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void watermarkIsTiledBehindTheBody() throws Exception {
        MailviewActivity a = open(5);
        // The watermark is the bitmap set as the background of the scroll view behind the body.
        Bitmap mark = ((BitmapDrawable) a.findViewById(R.id.mailviewNestedScrollView).getBackground()).getBitmap();
        Bitmap base = BitmapFactory.decodeResource(a.getResources(), R.drawable.image_200x200_w);
        int changed = 0;
        // Samples every fourth pixel in each direction over the base image's size and counts those
        // that differ from the background; a base decoded at 200 by 200 gives 50 × 50 = 2500
        // compared points.
        for (int y = 0; y < base.getHeight(); y += 4) {
            for (int x = 0; x < base.getWidth(); x += 4) {
                changed += mark.getPixel(x, y) != base.getPixel(x, y) ? 1 : 0;
            }
        }
        // tiled: the text covers much of the image, not one spot
        assertTrue(changed > 100);
    }
}
