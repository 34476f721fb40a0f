/*
 * Runs the device-binding screen. It shows the device name and check code saved in
 * authcode_configs and takes an eight-digit code, which it formats as NNNN-NNNN while the user
 * types. submitAuthcode builds a delimited payload, encrypts it and posts it on a worker thread;
 * on an "OK" reply it records the binding in authcode_configs before handing off to a success
 * runnable. showLogoutDialog wipes stored preferences and address book files, then opens
 * LoginActivity, and its result makes onActivityResult rebuild the views. The AES key and IV
 * fields and the static appContext are shared by these paths.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;
import app.network.HttpServiceClient;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthcodeActivity extends androidx.appcompat.app.AppCompatActivity {
        /**
         * Set from setupViews and read by the logout dialog's confirm handler to reach the default
         * preferences file, so setupViews must have run before that dialog can be confirmed.
         */
        static Context     appContext;

        EditText           codeInput;
        Button             submitButton;
        Button             logoutButton;

        /**
         * Key and IV strings are derived from MainActivity.decodeKey when the activity is
         * constructed; every AesCrypto.encrypt call here uses this same pair, both for the outer
         * payload and for the code stored after success.
         */
        private String     aesKey = MainActivity.decodeKey(MainActivity.KeySeed);
        private String     aesIv  = MainActivity.decodeKey(MainActivity.CryptoKeys);
        private String     logTag = AuthcodeActivity.class.getSimpleName();

        public AuthcodeActivity() {
                new MainActivity.Prefs();
        }

        /**
         * Sends the typed code to the server and applies the reply. Preference reads and payload
         * building happen on the calling UI thread; only the network call and the reply handling
         * run on a fresh single-thread executor, and UI work from the reply is posted back with
         * runOnUiThread.
         */
        private void submitAuthcode(String authcode) {
                MainActivity.Prefs prefs = new MainActivity.Prefs();
                final SharedPreferences authcodePrefs = this.getSharedPreferences("authcode_configs", Context.MODE_PRIVATE);

                // The keyboard is hidden before the request starts; a bare View stands in when
                // nothing has focus so that getWindowToken has an object to call.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocusedView = this.getCurrentFocus();
                if(currentFocusedView == null) currentFocusedView = new View(this);
                imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);

                String url = "";
                String registeredAuthcode = authcodePrefs.getString("authcode", "");
                Log.e(this.logTag, "authcode_submit authcodeX: " + registeredAuthcode);

                String username = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                String serverUrl = prefs.getString("url", "");

                final HashMap<String, String> params = new HashMap<String, String>();

                // Each field is followed by "[@@]", in this order: action name, username,
                // password, encrypted code, two empty fields, platform "android", device id and
                // per-user device id. The receiver splits on that marker, so order and field count
                // must stay fixed.
                try {
                        String sText = "";
                        sText += "authcodesubmit" + "[@@]";
                        sText += username + "[@@]";
                        sText += password + "[@@]";
                        String encryptedAuthcode = AesCrypto.encrypt(this.aesKey, this.aesIv, authcode);
                        sText += encryptedAuthcode + "[@@]";
                        sText += "[@@]";
                        sText += "[@@]";
                        sText += "android" + "[@@]";

                        MainActivity.DeviceInfo deviceInfo = new MainActivity.DeviceInfo();
                        sText += deviceInfo.getDeviceId() + "[@@]";
                        sText += deviceInfo.getUserDeviceId(username) + "[@@]";

                        // The whole delimited string is encrypted once more, and the result
                        // travels as the single form parameter "AE".
                        String encryptMessage = AesCrypto.encrypt(this.aesKey, this.aesIv, sText);
                        url = serverUrl + "/box_mobileapi";
                        params.put("AE", encryptMessage);
                } catch (Exception e) {
                        Log.e(this.logTag, "AES ERROR: " + e.getMessage());
                        e.printStackTrace();
                }
                // Copied into a final local so the anonymous Runnable can capture it; url itself
                // is reassigned inside the try block and so cannot be captured.
                final String endpointUrl = url;
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.submit(new Runnable() {
                        @Override
                        public void run() {
                                String responseDATA = "";
                                HttpServiceClient sh = new HttpServiceClient();
                                // makeServiceCall returns null when no reply is received, which
                                // leads to the connection-failure toast below rather than to JSON
                                // parsing.
                                String jsonString = sh.makeServiceCall(endpointUrl, params);
                                if(jsonString != null) {
                                        String responseCODE = "";
                                        try {
                                                JSONObject jsonObj = new JSONObject(jsonString);
                                                // optString yields "" for a missing key, and
                                                // responseCODE also stays "" when parsing throws, so
                                                // a malformed reply always takes the error branch
                                                // below.
                                                responseCODE = jsonObj.optString("responseCODE");
                                                responseDATA = jsonObj.optString("responseDATA");
                                        } catch (JSONException e) {
                                                Log.e(AuthcodeActivity.this.logTag, "Json parsing error B: " + e.getMessage());
                                        }
                                        Log.e(AuthcodeActivity.this.logTag, "responseCODE: " + responseCODE);

                                        if(responseCODE.equals("OK")) {
                                                Log.e(AuthcodeActivity.this.logTag, "responseDATA: " + responseDATA);

                                                // Each flag is committed synchronously on this
                                                // worker thread before the success runnable is
                                                // posted, so the success path can read
                                                // wait_authcode=1, authed=1 and encode_authcode
                                                // already on disk.
                                                authcodePrefs.edit().putInt("wait_authcode", 1).commit();
                                                authcodePrefs.edit().putInt("authed", 1).commit();
                                                String encryptedAuthcode = AesCrypto.encrypt(AuthcodeActivity.this.aesKey, AuthcodeActivity.this.aesIv, authcode);
                                                authcodePrefs.edit().putString("encode_authcode", encryptedAuthcode).commit();
                                                authcodePrefs.edit().commit();

                                                AuthcodeActivity.this.runOnUiThread(new AuthSuccessRunnable(AuthcodeActivity.this));
                                        } else {
                                                // Every non-"OK" code, including an empty one, is
                                                // passed along with the server's responseDATA to
                                                // AuthErrorRunnable on the UI thread.
                                                AuthcodeActivity.this.runOnUiThread(new AuthErrorRunnable(AuthcodeActivity.this, responseCODE, responseDATA));
                                        }
                                } else {
                                        Log.e(AuthcodeActivity.this.logTag, "Couldn't get json from server.");
                                        AuthcodeActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                        Toast.makeText(getApplicationContext(), "無法連線到伺服器, 請稍後再試", Toast.LENGTH_LONG).show();
                                                }
                                        });
                                }
                        }
                });
                // shutdown only stops new submissions; the queued request still runs to
                // completion, and the worker thread ends after it.
                executor.shutdown();
        }

        /**
         * Moves the view 10 px to the right; CycleInterpolator(cycles) turns that into a sine
         * wave, so with 3 cycles the field swings back and forth three times within 500 ms and
         * returns to its start.
         */
        public static Animation createShakeAnimation(int cycles)
        {
                Animation shake = new TranslateAnimation(0, 10, 0, 0);
                shake.setInterpolator(new CycleInterpolator(cycles));
                shake.setDuration(500);
                return shake;
        }

        public void shakeCodeField() {
                codeInput.startAnimation(AuthcodeActivity.createShakeAnimation(3));
        }

        public void clearInput() {
                codeInput.setText("");
        }

        /**
         * LoginActivity is started for result by the logout dialog; on return the screen reloads
         * from whatever authcode_configs now holds.
         */
        @Override
        protected void onActivityResult (int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                setupViews();
        }

        @Override
        public void onBackPressed() {
                // Back navigation is disabled on this screen
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // FLAG_SECURE is set before setContentView, so the window is already protected
                // when its content first appears.
                if(MainActivity.isScreenshotBlocked()) {
                        this.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_SECURE,
                                WindowManager.LayoutParams.FLAG_SECURE
                        );
                }

                setContentView(R.layout.activity_authcode);

                setupViews();
        }

        /**
         * Called on create and again after LoginActivity returns, so it resets both labels and the
         * input and attaches fresh listeners each time.
         */
        public void setupViews() {
                TextView vDeviceName = findViewById(R.id.authcodeDeviceName);
                TextView vVerifyCode = findViewById(R.id.authcodeVerifyCode);

                vDeviceName.setText("");
                vVerifyCode.setText("");

                final SharedPreferences authcodePrefs = this.getSharedPreferences("authcode_configs", Context.MODE_PRIVATE);
                // The stored "authcode" value is a JSON object with device_name and verify_code.
                // The "{}" default gives empty values and plain labels; non-JSON text throws,
                // leaving both labels blank from the resets above.
                String raw_authcode = authcodePrefs.getString("authcode", "{}");
                Log.e(this.logTag, "raw_authcode: " + raw_authcode);
                try {
                        JSONObject json_authcode = new JSONObject(raw_authcode);
                        String deviceName   = json_authcode.optString("device_name");
                        String verifyCode   = json_authcode.optString("verify_code");
                        vDeviceName.setText("裝置名稱: " + deviceName);
                        vVerifyCode.setText("校對碼: " + verifyCode);
                } catch (Exception e) {
                        e.printStackTrace();
                }

                Toast.makeText(getApplicationContext(), "已啟用裝置綁定功能, 請在 Webmail 的裝置管理頁面取得本裝置認證碼", Toast.LENGTH_LONG).show();

                appContext = this.getApplicationContext();

                codeInput = findViewById(R.id.authcodeCode);
                codeInput.setText("");

                // The keyboard's Done action goes through the submit button, so the same length
                // checks apply as for a tap.
                codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if(actionId == EditorInfo.IME_ACTION_DONE) {
                                        submitButton.performClick();
                                        return true;
                                }
                                return false;
                        }
                });

                codeInput.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void afterTextChanged(Editable editable) {
                                // Reformats only text that is not already NNNN-NNNN. The replace
                                // call fires this watcher again, but the new text then passes the
                                // check, which ends the recursion. Example: typing a fifth digit
                                // into "1234" gives "12345"; index 4 is not '-', so the first
                                // eight digits are taken and rebuilt as "1234-5".
                                if(!isFormatted(editable, 9, 5, '-')) {
                                        char[] digits       = extractDigits(editable, 8);
                                        String newFormatted = insertSeparators(digits, 4, '-');
                                        editable.replace(0, editable.length(), newFormatted);
                                }
                        }

                        // Joins digits and adds the separator after each offset-th filled slot
                        // except the last slot. Unused slots hold char 0 and are skipped. With
                        // offset 4 and eight slots, only index 3 qualifies: "12345678" becomes
                        // "1234-5678", and exactly four digits give "1234-".
                        private String insertSeparators(char[] digits, int offset, char separator)
                        {
                                StringBuilder b = new StringBuilder();
                                for(int i = 0; i < digits.length; i++)
                                {
                                        if(digits[i] != 0) // unfilled slots are skipped
                                        {
                                                b.append(digits[i]);
                                                if(i > 0 && i < (digits.length - 1) && (((i + 1) % offset) == 0))
                                                        b.append(separator);
                                        }
                                }
                                return b.toString();
                        }

                        // Collects at most maxDigits digits from the text in order and drops
                        // everything else, so "12a3-45" yields 1,2,3,4,5 followed by three zero
                        // slots.
                        private char[] extractDigits(Editable edit, int maxDigits)
                        {
                                char[] digitArray = new char[maxDigits];
                                int digitCounter = 0;
                                // extract the digits
                                for(int i = 0; i < edit.length() && digitCounter < digitArray.length; i++)
                                {
                                        char c = edit.charAt(i);
                                        if(Character.isDigit(c))
                                        {
                                                digitArray[digitCounter] = c;
                                                digitCounter++;
                                        }
                                }
                                return digitArray;
                        }

                        // true when the text fits totalLen and has the separator at every offset-th position and digits elsewhere
                        private boolean isFormatted(Editable edit, int totalLen, int offset, char separator)
                        {
                                boolean verifiedFormatting = edit.length() <= totalLen;
                                for(int i = 0; i < edit.length(); i++)
                                {
                                        // With offset 5 only index 4 must be the separator and
                                        // every other index a digit; "1234-5678" (length 9)
                                        // passes, while "12345" fails at index 4.
                                        if(i > 0 && ((i + 1) % offset) == 0)
                                                verifiedFormatting &= separator == edit.charAt(i);
                                        else
                                                verifiedFormatting &= Character.isDigit(edit.charAt(i));
                                }
                                return verifiedFormatting;
                        }
                });

                submitButton = findViewById(R.id.authcodeSubmit);
                submitButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // After formatting, a full code is eight digits plus one dash, so
                                // at least nine characters means all digits are present.
                                String authcode = codeInput.getText().toString();
                                Log.e(AuthcodeActivity.this.logTag, "authcodeSubmit ClickListener");
                                if(authcode.length() <= 0) {
                                        codeInput.requestFocus();
                                        codeInput.setError("請輸入認證碼");
                                        AuthcodeActivity.this.shakeCodeField();
                                        // Empty input and partial input both mark the field, shake
                                        // it and schedule a different task after 200 ms.
                                        new java.util.Timer().schedule(new AuthcodeShowKeyboardTask(AuthcodeActivity.this), 200);
                                } else {
                                        if(authcode.length() >= 9) {
                                                Toast.makeText(getApplicationContext(), "檢查認證碼", Toast.LENGTH_LONG).show();
                                                submitAuthcode(authcode);
                                        } else {
                                                codeInput.requestFocus();
                                                codeInput.setError("請輸入完整的認證碼");
                                                AuthcodeActivity.this.shakeCodeField();
                                                new java.util.Timer().schedule(new AuthcodeShowKeyboardDelayTask(AuthcodeActivity.this), 200);
                                        }
                                }
                        }
                });

                logoutButton = findViewById(R.id.authcodeLogout);
                logoutButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                Log.e(AuthcodeActivity.this.logTag, "authcodeLogout ClickListener");
                                AuthcodeActivity.this.showLogoutDialog();
                        }
                });

                codeInput.setFocusable(true);
                codeInput.setFocusableInTouchMode(true);
                codeInput.requestFocus();

                // Runs 200 ms later on the Timer's own thread. It first hides any open keyboard,
                // then forces the soft keyboard up for the code field.
                new java.util.Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                View currentFocusedView = AuthcodeActivity.this.getCurrentFocus();
                                if(currentFocusedView == null) currentFocusedView = new View(AuthcodeActivity.this);
                                imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                                imm.showSoftInput(codeInput, InputMethodManager.SHOW_FORCED);
                        }
                }, 200);
        }

        /**
         * On confirm, it cancels all notifications and clears the app's default preferences. It
         * deletes addressbook.sqlite and addressbook_group.sqlite from the database directory,
         * resets password and logined, empties authcode_configs and opens LoginActivity with
         * request code 1. Cancel does nothing.
         */
        public void showLogoutDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

                builder.setPositiveButton(getText(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                codeInput = findViewById(R.id.authcodeCode);
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);

                                // getSystemService(Class) is only available from API 23, so the
                                // string-based lookup is used below Android O and the result is
                                // cast in both cases.
                                NotificationManager notificationManager = (NotificationManager)(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getSystemService(NotificationManager.class) : getSystemService(Context.NOTIFICATION_SERVICE));
                                notificationManager.cancelAll();

                                AuthcodeActivity.appContext.getSharedPreferences("com.norlerio.armorxmail_preferences", Context.MODE_PRIVATE).edit().clear().commit();

                                // getDatabasePath is used only to find the app's database
                                // directory; both address book files are built from that parent
                                // path and deleted if present.
                                String ext_dir_path = getDatabasePath("addressbook.sqlite").getParent();
                                String ext_file_path = ext_dir_path + "/addressbook_group.sqlite";
                                File ext_file = new File(ext_file_path);
                                if(ext_file.exists()) ext_file.delete();
                                ext_file_path = ext_dir_path + "/addressbook.sqlite";
                                ext_file = new File(ext_file_path);
                                if(ext_file.exists()) ext_file.delete();

                                (new MainActivity.Prefs()).putString("password", "").putInt("logined", 0).commit();

                                final SharedPreferences authcodePrefs = AuthcodeActivity.this.getSharedPreferences("authcode_configs", Context.MODE_PRIVATE);
                                authcodePrefs.edit().putInt("wait_authcode", 0).commit();
                                authcodePrefs.edit().putInt("authed", 0).commit();
                                authcodePrefs.edit().putString("authcode", "").commit();
                                authcodePrefs.edit().putString("encode_authcode", "").commit();
                                // The final clear removes every key in authcode_configs, including
                                // the ones just written, so later reads fall back to their
                                // defaults, such as "{}" for authcode in setupViews.
                                authcodePrefs.edit().clear().commit();
                                authcodePrefs.edit().commit();

                                Toast.makeText(getApplicationContext(), getText(R.string.logouted), Toast.LENGTH_SHORT).show();

                                // Take the user to the login screen to log back in
                                Intent intent = new Intent(AuthcodeActivity.this, LoginActivity.class);
                                // The result of this call triggers onActivityResult, which
                                // rebuilds the views from the now-cleared preferences.
                                startActivityForResult(intent, 1);
                        }
                });

                builder.setNegativeButton(getText(R.string.prompt_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                        }
                });

                builder.setTitle(getText(R.string.prompt_title));
                builder.setMessage(getText(R.string.prompt_logout_confirm));

                AlertDialog alert = builder.create();
                alert.show();
        }
}
