/*
 * Robolectric tests drive the attachment viewer against a StubServer that setUp starts and logs
 * into before each test, with write-storage permission granted, and that tearDown closes. Each
 * test opens a message through the MailviewActivityTest helpers, clicks an attachment row's view
 * button, builds the activity that click started, and waits on the download with
 * StubServer.waitFor. Images must reach the zoomable TouchImageView. PDFs reach the PDF view with
 * a password prompt that either reloads the same file or restarts the screen with a docpassword
 * extra. Other types are saved to the public Downloads directory. The private fields previewFile
 * and docPassword are read by reflection to check the downloaded bytes and the entered password.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norlerio.armorxmail.activity.AttachmentViewActivity;
import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.TouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AttachmentViewActivityTest {
    /**
     * Created in setUp and closed in tearDown, so each test gets a server of its own.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
        // Granted up front so tapAttachment goes straight to the content; the permission test
        // denies it again before it taps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Taps "view" on one attachment row of a message and opens the screen that starts. */
    private static AttachmentViewActivity tapAttachment(int uid, int row) throws Exception {
        // The mail view's shadow records the intent the click starts, and start() builds the
        // viewer from it through setup, so onCreate to onResume have run when it returns.
        MailviewActivity mail = MailviewActivityTest.open(uid);
        MailviewActivityTest.row(mail, row).findViewById(R.id.view).performClick();
        return start(shadowOf(mail).getNextStartedActivity());
    }

    private static AttachmentViewActivity start(Intent intent) {
        return Robolectric.buildActivity(AttachmentViewActivity.class, intent).setup().get();
    }

    /**
     * Returns the newest dialog once it is not a ProgressDialog. Callers reset ShadowAlertDialog
     * before a second use, because an older prompt would otherwise end the wait at once.
     */
    private static AlertDialog dialogAfterDownload() throws Exception {
        // the download's progress dialog is an AlertDialog too
        StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The prompt's custom view is the password EditText. Idling the main looper runs whatever the
     * positive button posted before the caller asserts on it.
     */
    private static void enterPassword(AlertDialog prompt, String password) {
        ((EditText) shadowOf(prompt).getView()).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageIsShownInTheZoomableView() throws Exception {
        AttachmentViewActivity a = tapAttachment(2, 0);
        TouchImageView image = a.findViewById(R.id.attachment_view_image);
        // The image is decoded off the click, so the test waits for a drawable. NATIVE graphics
        // gives it a real intrinsic width, checked as 64, and it must also hide the PDF view.
        StubServer.waitFor(() -> image.getDrawable() != null);
        assertEquals(64, image.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.attachment_view_pdf).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storageDeniedIsNotAskedAgainAndGrantedOpensTheScreenOnceMore() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        AttachmentViewActivity a = tapAttachment(2, 0);
        // The first screen must ask for exactly the storage permission.
        assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Cleared so the null check below sees only what the permission result started.
        shadowOf(a).clearNextStartedActivities();
        a.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial keeps the screen open, starts nothing and still shows the image.
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        StubServer.waitFor(() -> ((TouchImageView) a.findViewById(R.id.attachment_view_image)).getDrawable() != null);

        AttachmentViewActivity b = tapAttachment(2, 0);
        shadowOf(b).clearNextStartedActivities();
        // Granted on the application before the callback, so the restarted screen finds the
        // permission held and requests none.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        b.onRequestPermissionsResult(0, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant finishes this screen and starts a fresh one from the intent it records.
        assertTrue(b.isFinishing());
        AttachmentViewActivity again = start(shadowOf(b).getNextStartedActivity());
        assertNull(shadowOf(again).getLastRequestedPermission());
        StubServer.waitFor(() -> ((TouchImageView) again.findViewById(R.id.attachment_view_image)).getDrawable() != null);
    }

    @Test
    public void pdfReachesPdfViewLoadWithTheFileAndPassword() throws Exception {
        byte[] pdf = Files.readAllBytes(new File("stubs/server/parts/sample.pdf").toPath());
        // report.pdf: downloaded and handed to PDFView; its native renderer cannot load here, so the error
        // listener asks for a password and reloads the same file with it
        AttachmentViewActivity a = tapAttachment(3, 1);
        AlertDialog prompt = dialogAfterDownload();
        // The file the download was written to; its bytes must equal the stub's sample PDF.
        File file = ReflectionHelpers.getField(a, "previewFile");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.attachment_view_pdf).getVisibility());
        enterPassword(prompt, "secret");
        assertEquals("secret", ReflectionHelpers.getField(a, "docPassword"));
        // A log line that starts with "PWS ERROR" and ends with this path shows the password
        // reload went to the same file.
        StubServer.waitFor(() -> ShadowLog.getLogsForTag("AttachmentViewActivity").stream()
                .anyMatch(log -> log.msg.startsWith("PWS ERROR") && log.msg.endsWith(file.getPath())));

        // salary.pdf is protected: refused without the password, the screen asks and starts again with it
        ShadowAlertDialog.reset();
        AttachmentViewActivity locked = tapAttachment(3, 0);
        enterPassword(dialogAfterDownload(), "1234");
        // The protected file is not reloaded in place. The screen starts itself again, carrying
        // the password as the docpassword extra.
        Intent again = shadowOf(locked).getNextStartedActivity();
        assertEquals("1234", again.getStringExtra("docpassword"));
        ShadowAlertDialog.reset();
        AttachmentViewActivity unlocked = start(again);
        // The renderer fails here as well, so the prompt's return marks the end of the download;
        // only then is previewFile compared.
        dialogAfterDownload();
        assertArrayEquals(pdf, Files.readAllBytes(((File) ReflectionHelpers.getField(unlocked, "previewFile")).toPath()));
    }

    @Test
    public void otherTypesAreSavedAndMissingPartsRefused() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Created so the saved file has a directory to land in.
        downloads.mkdirs();
        // minutes.doc: the server's download permission shows its row's button as 下載, which opens the download
        TextView download = MailviewActivityTest.row(MailviewActivityTest.open(7), 0).findViewById(R.id.view);
        // The row's button label is read straight from the message view before any click.
        assertEquals("下載", download.getText().toString());
        AttachmentViewActivity a = tapAttachment(7, 0);
        // A type the screen does not display is saved, and the screen then finishes on its own.
        StubServer.waitFor(a::isFinishing);
        File saved = new File(downloads, "minutes.doc");
        // The stub serves notes.txt as this part, so the saved file must hold its exact bytes.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/parts/notes.txt").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("檔案已經下載到: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // a part the message does not have: the server answers 404, nothing is saved and the screen asks again
        AttachmentViewActivity missing = start(new Intent(a.getIntent()).putExtra("partid", "9").putExtra("type", "image"));
        // The 404 ends in the password prompt's title, while the screen stays open and logs the
        // image error.
        assertEquals("此文件受密碼保護, 請輸入密碼", shadowOf(dialogAfterDownload()).getTitle().toString());
        assertFalse(missing.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("AttachmentViewActivity").stream()
                .anyMatch(log -> log.msg.equals("* IMAGE ERROR: FILE NOT EXIST")));

        // without the permission the row keeps no control
        new MainActivity.Prefs().putString("accessATTACHMENTDOWNLOAD", "0").commit();
        assertEquals(View.GONE, MailviewActivityTest.row(MailviewActivityTest.open(7), 0).findViewById(R.id.view).getVisibility());
    }
}
