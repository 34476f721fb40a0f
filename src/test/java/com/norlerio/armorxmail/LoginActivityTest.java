/*
 * Runs the real LoginActivity under Robolectric with a fresh StubServer per test and checks what
 * it leaves behind: toasts, field errors, the activity result, the next started activity and the
 * box_configs preferences. Login tests fill the email, password and host fields, set the scheme
 * with its button and click login, then poll with StubServer.waitFor because the request completes
 * off the test thread. Other tests feed QR scan results back through receiveResult, walk the
 * contact-us dialog, fake a rooted build, and check SetupActivity's secure-window flag. setUp's
 * build tags decide whether the form or the root warning appears, so tests that need the form rely
 * on setUp running first.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.norlerio.armorxmail.activity.CaptureActivityPortrait;
import com.norlerio.armorxmail.activity.LoginActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.activity.SetupActivity;
import com.norlerio.armorxmail.helper.AesCrypto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

/** The real login screen against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Replaced before every test and closed after it, so no state or port carries between tests.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // a stock phone: release keys (and, from the build, no su on its PATH), so RootBeer lets the login form show
        ShadowBuild.setTags("release-keys");
        // Started after the tags are set, so it is ready before any activity in the test is built.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        // Closing here frees the port even when a test fails midway.
        server.close();
    }

    /**
     * The preference file the login screen writes credentials, cookie and login state to.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("box_configs", Context.MODE_PRIVATE);
    }

    /** LoginActivity as MainActivity starts it. */
    private LoginActivity start() {
        // setup runs the activity through create, start and resume, so views and any startup
        // dialogs exist on return.
        return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
    }

    private static void fill(Activity a, String email, String password, String url) {
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.boxurl)).setText(url);
    }

    private String hostPort() {
        // The host field takes host and port only; the scheme lives on a separate button, so the
        // stub's scheme prefix is stripped.
        return server.url().replace("http://", "");
    }

    /** Ticks the policy dialog's box and accepts it. */
    private static void acceptPolicyDialog() {
        // Takes the most recently shown dialog, which at these call sites is the policy dialog.
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) policy.findViewById(R.id.license_agree_checkbox)).setChecked(true);
        policy.findViewById(R.id.license_agree_accept).performClick();
    }

    @Test
    public void logsInAgainstServer() throws Exception {
        LoginActivity a = start();
        Button scheme = a.findViewById(R.id.boxurltype);
        assertEquals("https://", scheme.getText().toString());
        scheme.performClick();
        assertEquals("http://", scheme.getText().toString());
        fill(a, "alice@example.test", "alice-pass", hostPort());
        a.findViewById(R.id.buttonLogin).performClick();
        // not yet consented: the policy dialog asks first, its accept needs its own box ticked
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking accept before its box is ticked must leave the dialog open, as the next
        // assertion checks.
        policy.findViewById(R.id.license_agree_accept).performClick();
        assertTrue(policy.isShowing());
        acceptPolicyDialog();
        // Accepting the dialog also ticks the form's own policy checkbox.
        assertTrue(((CheckBox) a.findViewById(R.id.loginPrivacyPolicCheckBox)).isChecked());

        // Waits for both the finish and the success toast, since they arrive after the network
        // reply.
        StubServer.waitFor(() -> a.isFinishing() && "登入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, shadowOf(a).getResultCode());
        // Result code 1 with the LOGINED extra set to SUSS is what the caller receives on success.
        assertEquals("SUSS", shadowOf(a).getResultIntent().getStringExtra("LOGINED"));
        assertEquals(1, prefs().getInt("logined", 0));
        // The stored url holds the scheme from the button joined to the typed host and port, equal
        // to the server's url.
        assertEquals(server.url(), prefs().getString("url", ""));
        assertEquals("Alice Chen", prefs().getString("displayname", ""));
        // A session cookie of 32 characters from the stub is saved.
        assertEquals(32, prefs().getString("cookie", "").length());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity a = start();
        // Ticking the policy checkbox on the form skips the dialog, so the click below goes
        // straight to the request.
        a.findViewById(R.id.loginPrivacyPolicCheckBox).performClick();
        fill(a, "alice@example.test", "nope-pass", "http://" + hostPort());
        a.findViewById(R.id.buttonLogin).performClick();
        EditText password = a.findViewById(R.id.password);
        // The error is set only after the server's refusal arrives, hence the wait.
        StubServer.waitFor(() -> password.getError() != null);
        assertEquals(a.getString(R.string.error_incorrect_password), password.getError().toString());
        // On refusal the form stays visible, the activity stays open and logined stays 0.
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_form).getVisibility());
        assertFalse(a.isFinishing());
        assertEquals(0, prefs().getInt("logined", 0));
    }

    @Test
    public void emptyOrShortFieldShowsItsErrorWithoutRequest() {
        // A cookie set beforehand shows whether any login attempt wiped or replaced it.
        prefs().edit().putString("cookie", "kept").commit();
        LoginActivity a = start();
        a.findViewById(R.id.loginPrivacyPolicCheckBox).performClick();
        EditText email = a.findViewById(R.id.email);
        EditText password = a.findViewById(R.id.password);
        EditText url = a.findViewById(R.id.boxurl);
        // Each row is email, password, host, the field expected to carry the error, and the
        // expected message; a one-letter email is invalid rather than empty, and both a one-letter
        // and an empty password give the invalid-password message.
        String[][] cases = {
                {"", "alice-pass", "x", "email", a.getString(R.string.error_field_required)},
                {"a", "alice-pass", "x", "email", a.getString(R.string.error_invalid_email)},
                {"alice@example.test", "p", "x", "password", a.getString(R.string.error_invalid_password)},
                {"alice@example.test", "", "x", "password", a.getString(R.string.error_invalid_password)},
                {"alice@example.test", "alice-pass", "", "url", a.getString(R.string.error_field_required)}};
        for (String[] c : cases) {
            fill(a, c[0], c[1], c[2]);
            a.findViewById(R.id.buttonLogin).performClick();
            // Maps the row's field name to its view, with url as the fallback.
            EditText field = c[3].equals("email") ? email : c[3].equals("password") ? password : url;
            assertEquals(c[4], String.valueOf(field.getError()));
        }
        // The cookie is still kept and the progress view still hidden, showing no request went out
        // for any row.
        assertEquals("kept", prefs().getString("cookie", ""));
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void autoLoginWithSavedCredentials() throws Exception {
        // A saved logined flag of 1 with credentials makes the screen start an automatic login on
        // open.
        prefs().edit().putInt("logined", 1).putString("username", "alice@example.test")
                .putString("password", "alice-pass").putString("url", server.url()).commit();
        LoginActivity a = start();
        assertEquals(a.getString(R.string.login_autologin), ShadowToast.getTextOfLatestToast());
        assertEquals("alice@example.test", ((EditText) a.findViewById(R.id.email)).getText().toString());
        assertEquals(hostPort(), ((EditText) a.findViewById(R.id.boxurl)).getText().toString());
        // The saved http url is split back: the scheme onto the button, host and port into the
        // field.
        assertEquals("http://", ((Button) a.findViewById(R.id.boxurltype)).getText().toString());
        // Even the automatic login waits for policy consent before it goes out.
        acceptPolicyDialog();
        StubServer.waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals(32, prefs().getString("cookie", "").length());
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        LoginActivity a = start();
        a.findViewById(R.id.loginPrivacyPolicCheckBox).performClick();
        fill(a, "alice@example.test", "alice-pass", "http://127.0.0.1:" + closedPort);
        a.findViewById(R.id.buttonLogin).performClick();
        // A connection failure finishes this activity, shows the connect-error toast and starts a
        // new LoginActivity, keeping the typed username while logined stays 0.
        StubServer.waitFor(a::isFinishing);
        assertEquals(a.getString(R.string.login_fail_connecterror), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("alice@example.test", prefs().getString("username", ""));
        assertEquals(0, prefs().getInt("logined", 1));
    }

    private Intent scan(LoginActivity a) {
        a.findViewById(R.id.buttonQrcode).performClick();
        // The QR button starts the portrait capture activity for a result with the zxing request
        // code.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    private static Intent scanned(String contents) {
        // Extras shaped like the scanner's result intent.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
    }

    private static String base64(String text) {
        // NO_WRAP keeps the encoded text on one line.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void qrCodeFillsForm() throws Exception {
        LoginActivity a = start();
        String plain = new JSONObject().put("username", "bob@example.test").put("password", "bob-pass")
                .put("site", "HTTP://127.0.0.1:8080").toString();
        shadowOf(a).receiveResult(scan(a), Activity.RESULT_OK, scanned(base64(plain)));
        assertEquals("bob@example.test", ((EditText) a.findViewById(R.id.email)).getText().toString());
        assertEquals("bob-pass", ((EditText) a.findViewById(R.id.password)).getText().toString());
        assertEquals("127.0.0.1:8080", ((EditText) a.findViewById(R.id.boxurl)).getText().toString());
        assertEquals("http://", ((Button) a.findViewById(R.id.boxurltype)).getText().toString());
        assertEquals(a.getString(R.string.login_qrcode_scan_suss), ShadowToast.getTextOfLatestToast());

        String inner = new JSONObject().put("username", "alice@example.test").put("password", "alice-pass")
                .put("site", "https://mail.example.test").toString();
        // Encrypted with the app's own key and IV, then wrapped in an enc_args field; the screen
        // decrypts it and fills the form as with the plain payload.
        String enc = AesCrypto.encrypt(MainActivity.decodeSecret(MainActivity.CryptoKeys),
                MainActivity.decodeSecret(MainActivity.CryptoIv), inner);
        shadowOf(a).receiveResult(scan(a), Activity.RESULT_OK,
                scanned(base64(new JSONObject().put("enc_args", enc).toString())));
        assertEquals("alice@example.test", ((EditText) a.findViewById(R.id.email)).getText().toString());
        assertEquals("mail.example.test", ((EditText) a.findViewById(R.id.boxurl)).getText().toString());
        assertEquals("https://", ((Button) a.findViewById(R.id.boxurltype)).getText().toString());
    }

    @Test
    public void badOrCancelledQrCodeShowsError() {
        LoginActivity a = start();
        shadowOf(a).receiveResult(scan(a), Activity.RESULT_OK, scanned(base64("no json here")));
        // A payload that is not JSON yields the error text followed by the raw scanned content.
        assertEquals(a.getString(R.string.login_qrcode_scan_error_noexp) + base64("no json here"),
                ShadowToast.getTextOfLatestToast());
        // A cancelled scan with no data gives the generic scan error and leaves the form empty.
        shadowOf(a).receiveResult(scan(a), Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.login_qrcode_scan_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) a.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void contactUsItemsDialAndMail() {
        LoginActivity a = start();
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM the dial item starts nothing.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        a.findViewById(R.id.loginContactUsLabel).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNull(shadowOf(a).getNextStartedActivity()); // no SIM: nothing to dial with

        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        a.findViewById(R.id.loginContactUsLabel).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // With a SIM ready the first item opens the dialer on the number it shows, and the second
        // item opens a mail compose on the address it shows.
        assertEquals("+15555550100", dial.getData().getSchemeSpecificPart()); // the number the item shows

        a.findViewById(R.id.loginContactUsLabel).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("service@company.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void rootedDeviceGetsWarningInsteadOfForm() {
        // Test-keys tags make the root check fail, so the warning layout replaces the form and the
        // email field is absent.
        ShadowBuild.setTags("test-keys");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        LoginActivity a = start();
        assertNull(a.findViewById(R.id.email));
        assertTrue(((TextView) a.findViewById(R.id.splashVersionLabel)).getText().toString().contains("1.4.5"));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.warning), shadowOf(warning).getTitle().toString());
    }

    @Test
    public void setupShowsItsLayout() {
        // The screenshot setting is static, so it is switched off only for this check and switched
        // back on at the end for the other tests; while off, the window carries FLAG_SECURE.
        MainActivity.setAllowScreenshot(false);
        SetupActivity s = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ViewGroup content = s.findViewById(android.R.id.content);
        assertNotNull(content.getChildAt(0));
        assertTrue((s.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        MainActivity.setAllowScreenshot(true);
    }
}
