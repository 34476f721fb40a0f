/*
 * Tests the device auth-code screen that a login leads to when the stub server asks for a code.
 * loginBob fills in the real login screen and waits for it to finish, which must leave
 * wait_authcode 1 and authed 0 in the authcode_configs preferences; MainActivity then routes the
 * app to AuthcodeActivity. The tests cover the code field's formatting and checks, a wrong code
 * and then a right one sent to the stub, and a logout that clears both box_configs and the auth
 * preferences. Each test starts its own server after the build tags are set and closes it
 * afterwards.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.activity.AuthcodeActivity;
import com.norlerio.armorxmail.activity.LoginActivity;
import com.norlerio.armorxmail.activity.MainActivity;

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

/** The device auth code asked for by bob's login. */
@RunWith(RobolectricTestRunner.class)
public class AuthcodeActivityTest {
    private StubServer server;
    /**
     * The application context used for every intent and preferences file in these tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setTags("release-keys"); // a stock phone (see LoginActivityTest)
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The preferences file that holds wait_authcode, authed and encode_authcode, and that logout
     * must leave empty.
     */
    private SharedPreferences authPrefs() {
        return app.getSharedPreferences("authcode_configs", Context.MODE_PRIVATE);
    }

    /** Bob logs in on the real login screen; his account binds devices by auth code. */
    private void loginBob() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class))
                .setup().get();
        login.findViewById(R.id.loginPrivacyPolicCheckBox).performClick();
        ((EditText) login.findViewById(R.id.email)).setText("bob@example.test");
        ((EditText) login.findViewById(R.id.password)).setText("bob-pass");
        ((EditText) login.findViewById(R.id.boxurl)).setText(server.url());
        login.findViewById(R.id.buttonLogin).performClick();
        // The login finishes only after the server's answer is handled, so waiting on it orders
        // the preference checks after that answer.
        StubServer.waitFor(login::isFinishing);
    }

    private AuthcodeActivity startAuthcode() {
        // Built directly, without MainActivity's routing; only the first test goes through that
        // path.
        return Robolectric.buildActivity(AuthcodeActivity.class, new Intent(app, AuthcodeActivity.class)).setup().get();
    }

    private static void submit(AuthcodeActivity a, String code) {
        ((EditText) a.findViewById(R.id.authcodeCode)).setText(code);
        a.findViewById(R.id.authcodeSubmit).performClick();
    }

    @Test
    public void loginAskingForCodeOpensAuthcodeScreen() throws Exception {
        loginBob();
        // Each default differs from the expected value, so a missing key fails the assert instead
        // of passing.
        assertEquals(1, authPrefs().getInt("wait_authcode", 0));
        assertEquals(0, authPrefs().getInt("authed", -1));
        // the app's start: MainActivity sees the waiting code and opens the auth code screen
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthcodeActivity.class.getName(), next.getComponent().getClassName());
        AuthcodeActivity a = Robolectric.buildActivity(AuthcodeActivity.class, next).setup().get();
        assertEquals("裝置名稱: Bob 的手機", ((TextView) a.findViewById(R.id.authcodeDeviceName)).getText().toString());
        // The verify code's digits are not fixed here, so a four-digit pattern checks it.
        assertTrue(((TextView) a.findViewById(R.id.authcodeVerifyCode)).getText().toString().matches("校對碼: \\d{4}"));
    }

    @Test
    public void codeFieldFormatsItselfAndRefusesEmptyOrShortCode() throws Exception {
        loginBob();
        AuthcodeActivity a = startAuthcode();
        EditText code = a.findViewById(R.id.authcodeCode);
        // The field formats itself: eight digits get a dash after the fourth.
        code.setText("12345678");
        assertEquals("1234-5678", code.getText().toString());
        // Non-digits are dropped and input past eight digits is cut, so 12a34-56789 becomes the
        // digits 12345678 and shows as 1234-5678.
        code.setText("12a34-56789");
        assertEquals("1234-5678", code.getText().toString());

        // An empty code and a four-digit code each set a different field error. The short code
        // keeps its text without a dash, and neither one starts a screen.
        submit(a, "");
        assertEquals("請輸入認證碼", String.valueOf(code.getError()));
        submit(a, "1234");
        assertEquals("1234", code.getText().toString());
        assertEquals("請輸入完整的認證碼", String.valueOf(code.getError()));
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void wrongCodeShowsErrorAndRightCodeGoesOn() throws Exception {
        loginBob();
        AuthcodeActivity a = startAuthcode();
        EditText code = a.findViewById(R.id.authcodeCode);
        // The stub rejects this code. That must give a failure dialog and a field error, clear the
        // field, and leave authed at 0.
        submit(a, "1111-2222");
        StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("認證失敗, 請確認您的認證碼是否輸入正確", shadowOf(error).getMessage().toString());
        assertEquals("請輸入正確的認證碼", String.valueOf(code.getError()));
        assertEquals("", code.getText().toString());
        assertEquals(0, authPrefs().getInt("authed", -1));

        // Typed without a dash; the field's formatting supplies it before the code is sent.
        submit(a, "12345678");
        // The authed flag and the next screen are awaited separately, because the test does not
        // fix their order.
        StubServer.waitFor(() -> authPrefs().getInt("authed", 0) == 1);
        StubServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("認證成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A successful check stores a non-empty encoded code alongside authed 1.
        assertTrue(authPrefs().getString("encode_authcode", "").length() > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The mailbox list filling up shows that the stub accepts the session after the code.
        StubServer.waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        loginBob();
        AuthcodeActivity a = startAuthcode();
        a.findViewById(R.id.authcodeLogout).performClick();
        // Logout asks for confirmation; idling after the positive click runs the posted work
        // before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.logouted), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = app.getSharedPreferences("box_configs", Context.MODE_PRIVATE);
        // The defaults 1 and "x" differ from the expected values, so these keys must really have
        // been written as 0 and "".
        assertEquals(0, prefs.getInt("logined", 1));
        assertEquals("", prefs.getString("password", "x"));
        assertTrue(authPrefs().getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
