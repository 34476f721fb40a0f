/*
 * Runs the app's login screen and decides whether the login form is shown at all. onCreate cancels
 * notifications, wipes the default preferences and both address book databases, then either shows
 * an exit-only warning on a rooted device or builds the form. The form is filled by hand, from
 * saved preferences, or from a scanned QR code. attemptLogin validates the fields and requires
 * privacy consent, then fetches a session cookie on a background thread. After that it starts
 * LoginTask, which posts an AES-encrypted login request, stores the server's settings and finishes
 * the activity on success. The loginTask field is shared state that stops a second attempt while
 * one is running.
 */
package com.norlerio.armorxmail.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.network.HttpServiceClient;
import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The loader callbacks query the device owner's profile for email rows, primary address first.
 * onLoadFinished only moves the cursor to its first row, so nothing from the query reaches the
 * form fields.
 */
public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read by onBackPressed. When true, a second back press uses the default back behaviour. When
     * false, the second press finishes this screen and opens the home screen instead.
     */
    boolean finishAllowed = false;

    /**
     * Non-null while a login request is in flight, and attemptLogin returns at once in that case.
     * It is assigned on the executor thread in attemptLogin and set back to null in onPostExecute
     * and onCancelled.
     */
    private LoginTask loginTask = null;

    private EditText emailField;
    private EditText passwordField;
    private View progressView;
    private View loginFormView;
    private EditText boxUrlField;
    private Button boxUrlTypeButton;
    /**
     * ZXing scanner set up in onCreate and started by the QR card. Its result comes back through
     * onActivityResult.
     */
    private IntentIntegrator qrScanner;

    String logTag =LoginActivity.class.getSimpleName();

    /**
     * Shown on the splash and login labels. These values are independent of the package manager
     * version that LoginTask sends to the server.
     */
    Integer buildNumber = 47;
    String versionName = "1.4.5";
    TextView versionLabel;
    TextView contactUsLabel;
    /**
     * Decoded once when the activity is constructed. The same key and IV pair encrypts the getsid
     * and login requests and decrypts the enc_args field of a scanned QR code.
     */
    private String cipherKey = MainActivity.decodeSecret(MainActivity.CryptoKeys);
    private String cipherIv  = MainActivity.decodeSecret(MainActivity.CryptoIv);
    CheckBox privacyCheckBox;
    private View rootView;
    /**
     * Set in onCreate. It is used for the RootBeer check and as the context for the custom dialog
     * title views.
     */
    private static Context appContext;

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor c) {
        // Only positions the cursor; no address is read from it here.
        c.moveToFirst();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the Data directory of the owner's profile and keeps rows whose MIME type is email.
        // Sorting by IS_PRIMARY descending puts the primary address first.
        return new CursorLoader(this,
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileColumns.columns,
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> pplLoader) {
    }

    private interface ProfileColumns {
        /**
         * Projection for the profile query: the address is column 0 and the primary flag is column
         * 1.
         */
        String[] columns = {ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.IS_PRIMARY};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super at the end. A scanner result with null contents means no code was
        // read.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            CharSequence message = null;
            if (scanResult.getContents() == null) {
                message = getText(R.string.login_qrcode_scan_error);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The QR text must be Base64 of UTF-8 JSON. If enc_args is non-empty, it is
                    // AES-decrypted with cipherKey and cipherIv into a second JSON object.
                    // Otherwise username, password and site are read straight from the outer
                    // object. A missing key makes getString throw, which lands in the catch blocks
                    // below.
                    byte[] decodedBytes = android.util.Base64.decode(scanResult.getContents(), android.util.Base64.DEFAULT);
                    String jsonQrcodeString = new String(decodedBytes, "UTF-8");
                    JSONObject jsonQrcodeObject = new JSONObject(jsonQrcodeString);
                    String encArgs = jsonQrcodeObject.optString("enc_args");
                    if (encArgs.length() > 0) {
                        String encryptData = jsonQrcodeObject.optString("enc_args");
                        String qrcodePayload = AesCrypto.decrypt(this.cipherKey, this.cipherIv, encryptData);
                        JSONObject jsonPayloadObject = new JSONObject(qrcodePayload);
                        this.emailField.setText(jsonPayloadObject.getString("username"));
                        this.passwordField.setText(jsonPayloadObject.getString("password"));

                        String siteUrl = jsonPayloadObject.getString("site").toLowerCase();
                        if (siteUrl.matches("^https.*")) {
                            boxUrlTypeButton.setText(getText(R.string.login_method_https_value));
                            siteUrl = siteUrl.replace("https://", "");
                        } else {
                            boxUrlTypeButton.setText(getText(R.string.login_method_http_value));
                            siteUrl = siteUrl.replace("http://", "");
                        }
                        boxUrlField.setText(siteUrl);

                        message = getText(R.string.login_qrcode_scan_suss);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        this.emailField.setText(jsonQrcodeObject.getString("username"));
                        this.passwordField.setText(jsonQrcodeObject.getString("password"));

                        // Same scheme handling as the encrypted branch, applied to the plain JSON
                        // form.
                        String siteUrl = jsonQrcodeObject.getString("site").toLowerCase();
                        if (siteUrl.matches("^https.*")) {
                            boxUrlTypeButton.setText(getText(R.string.login_method_https_value));
                            siteUrl = siteUrl.replace("https://", "");
                        } else {
                            boxUrlTypeButton.setText(getText(R.string.login_method_http_value));
                            siteUrl = siteUrl.replace("http://", "");
                        }
                        boxUrlField.setText(siteUrl);

                        message = getText(R.string.login_qrcode_scan_suss);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException jsonException) {
                    // Both bad JSON and any other failure (bad Base64, a decrypt error) show the
                    // error text with the raw scanned contents appended. No field is left
                    // half-filled unless the failure happens after some setText calls.
                    jsonException.printStackTrace();
                    message = getText(R.string.login_qrcode_scan_error_noexp) + scanResult.getContents();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    message = getText(R.string.login_qrcode_scan_error_noexp) + scanResult.getContents();
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Double-press-to-exit state. The first press sets it and shows a prompt, and a Handler clears
     * it 2000 ms later. A second press counts only if it comes inside that window.
     */
    boolean backPressedOnce = false;
    @Override
    public void onBackPressed() {
        if (backPressedOnce == true) {

            if (finishAllowed) {
                super.onBackPressed();
                return;
            } else {
                // NEW_TASK is needed to launch the launcher's home activity. This screen is
                // finished before the launch, so returning to the app does not land back on it.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(intent);
                Toast.makeText(this,"Bye! Bye!", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Reached on the first press, or on any press after the 2000 ms reset has run.
        this.backPressedOnce = true;
        Toast.makeText(this,"Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Used later only for its window token when hiding the soft keyboard.
        this.rootView = findViewById(android.R.id.content);
        appContext = getApplicationContext();

        // Built from the application context, which is assigned on the line above. Its result
        // picks between the warning screen and the login form further down.
        RootBeer rootBeer = new RootBeer(appContext);

        NotificationManager notificationManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = this.getSystemService(NotificationManager.class);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Clears every notification this app has posted before anything else is shown.
        notificationManager.cancelAll();

        // CLEAR ALL PREFERENCES
        this.getApplicationContext().getSharedPreferences("com.norlerio.armorxmail_preferences", Context.MODE_PRIVATE).edit().clear().commit();

        // Both files are in the app's database directory, found as the parent of
        // addressbook.sqlite. The group database is removed first, then the main one. The delete
        // results are ignored, and a missing file is simply skipped.
        String sqliteFilePath = getDatabasePath("addressbook.sqlite").getParent();
        if (sqliteFilePath != null) {
            sqliteFilePath += "/addressbook_group.sqlite";
            File sqliteFileObject = new File(sqliteFilePath);
            if (sqliteFileObject.exists()) {
                sqliteFileObject.delete();
            }
            sqliteFilePath = getDatabasePath("addressbook.sqlite").getParent();
            sqliteFilePath += "/addressbook.sqlite";
            sqliteFileObject = new File(sqliteFilePath);
            if (sqliteFileObject.exists()) {
                sqliteFileObject.delete();
            }
        }

        // The serial and Android ID are compared against a fixed set of values so that listed
        // devices skip the root block.
        String DEVICE_SERIAL = Build.SERIAL;
        String DEVICE_ANDROID_ID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Rooted devices get a warning and must exit, except for the listed devices
        if (rootBeer.isRooted() == true && !DEVICE_SERIAL.equals("0a20743f") && !DEVICE_ANDROID_ID.equals("89e1f29c4d196bb2") && !DEVICE_ANDROID_ID.equals("f7c0b132debc790f") && !DEVICE_ANDROID_ID.equals("51d61fe16bc0ebe9") && !DEVICE_ANDROID_ID.equals("6d214d112f81317e") && !DEVICE_ANDROID_ID.equals("38f9cfe7b64b68bf") && !DEVICE_ANDROID_ID.equals("df40aa8a038eb35c") && !DEVICE_ANDROID_ID.equals("262b19556d183c9d") && !DEVICE_ANDROID_ID.equals("e80099d9c8fa4d14") && !DEVICE_ANDROID_ID.equals("6fca191ad34be83c")) {

            // Rooted branch. The splash layout is shown under a warning dialog whose button and
            // cancel action both call System.exit(0), so the process ends either way. The login
            // form is never built on this path, so the form fields stay null.
            if (MainActivity.isScreenshotBlocked()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }

            setContentView(R.layout.activity_splash);
            TextView splashVersionLabel = (TextView) findViewById(R.id.splashVersionLabel);
            splashVersionLabel.setText("版本: " + this.versionName + " (Build:" + this.buildNumber + ")");

            // The light device theme is used so the dialog looks the same across vendor themes.
            AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            dialogBuild.setPositiveButton(getText(R.string.warning_exit_app), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });

            dialogBuild.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });

            dialogBuild.setTitle(getText(R.string.warning));
            // The message joins two string resources with a blank line between them.
            String secureMsg = getText(R.string.secure_warning) + "\n\n" + getText(R.string.root_warning);
            dialogBuild.setMessage(secureMsg);
            dialogBuild.setIcon(R.drawable.ic_error_outline_red_24dp);
            AlertDialog dialog = dialogBuild.create();
            dialog.show();
        }
        else
        {
            // FLAG_SECURE must be set before the content view is shown so the first frame is
            // already protected when screenshots are blocked.
            if (MainActivity.isScreenshotBlocked()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            setContentView(R.layout.login_activity);

            privacyCheckBox = findViewById(R.id.loginPrivacyPolicCheckBox);
            // Tapping the policy title opens a read-only view of the policy. Unlike the dialog in
            // attemptLogin, the in-dialog agreement checkbox is hidden, and accept and reject are
            // handled by AcceptPolicyListener and RejectPolicyListener, which receive the shown
            // dialog.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {

                    // The keyboard is hidden using the root view's token because the tapped view
                    // may not hold input focus.
                    InputMethodManager iMM = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
                    iMM.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                    view.cancelPendingInputEvents();

                    View dialogView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.privacy_policy, null);
                    TextView dialogTextView = (TextView) dialogView.findViewById(R.id.license_agree_textview);
                    LinearLayout licenseAgreeCheckboxLayout = (LinearLayout) dialogView.findViewById(R.id.license_agree_checkbox_layout);
                    licenseAgreeCheckboxLayout.setVisibility(View.GONE);
                    // FROM_HTML_MODE_COMPACT exists only from Android N. Older releases fall back
                    // to the single-argument fromHtml.
                    dialogTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(MainActivity.privacyPolicyHtml, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(MainActivity.privacyPolicyHtml));
                    TextView titleTextView = new TextView(appContext);
                    titleTextView.setText(R.string.title_Privacy_Policy);
                    titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                    titleTextView.setTextSize(12);
                    // setPadding takes pixels, so this is 4 px left and right and 20 px top and
                    // bottom. setTextSize(12) above is in scaled pixels.
                    int[] originalPadding_layout = {4, 20, 4, 20};
                    titleTextView.setPadding(originalPadding_layout[0], originalPadding_layout[1], originalPadding_layout[2], originalPadding_layout[3]);
                    titleTextView.setTextColor(Color.YELLOW);
                    titleTextView.setBackgroundColor(Color.DKGRAY);
                    AlertDialog.Builder agreeDialog = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCustomTitle(titleTextView);
                    agreeDialog.setView(dialogView);
                    final LinearLayout agreeBtnLayout = dialogView.findViewById(R.id.license_agree_button_layout);
                    agreeBtnLayout.setVisibility(View.VISIBLE);
                    final Button acceptPrivacyBtn = dialogView.findViewById(R.id.license_agree_accept);
                    final Button rejectPrivacyBtn = dialogView.findViewById(R.id.license_agree_reject);
                    acceptPrivacyBtn.setText("同意");
                    rejectPrivacyBtn.setText("拒絕");
                    agreeDialog.create();
                    // The listeners are attached after show() because they need the AlertDialog
                    // instance it returns.
                    AlertDialog policyDialog = agreeDialog.show();
                    acceptPrivacyBtn.setOnClickListener(new AcceptPolicyListener(LoginActivity.this, policyDialog));
                    rejectPrivacyBtn.setOnClickListener(new RejectPolicyListener(LoginActivity.this, policyDialog));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Shows the span as an underlined cyan link.
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(Color.CYAN);
                }
            };
            String policyTitle = "@SecureMail 個人資料利用暨軟體隱私權政策聲明";
            SpannableString spannableString = new SpannableString(policyTitle);
            // The span covers the whole title. expandTemplate then puts it in place of ^1, so only
            // the title part of the checkbox label is clickable.
            spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String privacyPolicyMessage = "本人已閱讀並且同意 ^1 之內容";
            CharSequence outText = TextUtils.expandTemplate(privacyPolicyMessage, spannableString);
            privacyCheckBox.setText(outText);
            // Without LinkMovementMethod the ClickableSpan would never receive taps.
            privacyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());

            // Set up the login form.
            emailField = (EditText)findViewById(R.id.email);
            versionLabel = (TextView) findViewById(R.id.loginVersionLabel);
            versionLabel.setText("版本: " + this.versionName + " (Build:" + this.buildNumber + ")");

            contactUsLabel = (TextView) findViewById(R.id.loginContactUsLabel);
            // Shows a list dialog with two contact entries. ContactOptionsListener receives the
            // index of the tapped entry, 0 or 1.
            contactUsLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    InputMethodManager iMM = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
                    iMM.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setTitle("聯絡我們");
                    builder.setPositiveButton("取消", null);
                    String[] contactItems = new String[2];
                    contactItems[0] = "服務電話: +1-555-555-0100";
                    contactItems[1] = "電子郵件: service@company.example";
                    builder.setItems(contactItems, new ContactOptionsListener(LoginActivity.this));
                    builder.create().show();
                }
            });

            // Verify User's Email  Address Validity
            InputFilter emailAddressFilter = new InputFilter() {

                // Accepts Unicode letters and digits, as Character.isLetterOrDigit defines them,
                // plus @ . + _ and -.
                private boolean isAllowedChar(char c) {
                    String cString = Character.toString(c);
                    return Character.isLetterOrDigit(c) || cString.equals("@") || cString.equals(".") || cString.equals("+") || cString.equals("_") || cString.equals("-");
                }

                // Returning null keeps the input as typed, while a returned sequence replaces it.
                // The limit uses the full lengths of source and dest, not the inserted range. With
                // 45 characters in the field, typing one gives 1+45=46 and is kept. With 50 in the
                // field, 1+50=51 drops the character.
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                           int dstart, int dend) {

                    int sourceLength = source.toString().length();
                    int dstLength = dest.toString().length();

                    // Builder to construct the modified source string
                    StringBuilder builder = new StringBuilder(end - start);
                    boolean allCharactersAllowed = true;

                    for (int i = start; i < end; i++) {

                        char c = source.charAt(i);
                        if (isAllowedChar(c) && sourceLength + dstLength <= 50)
                            builder.append(c);
                        else
                            allCharactersAllowed = false;

                    }

                    // If nothing was rejected, null accepts the input. Otherwise the kept
                    // characters are returned, with the spans of a Spanned source copied over so
                    // its styling survives.
                    if (allCharactersAllowed)
                        return null;
                    else if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(builder);
                        TextUtils.copySpansFrom((Spanned) source, start,builder.length(), null, sp, 0);
                        return sp;
                    } else
                        return builder;
                }

            };
            emailField.setFilters(new InputFilter[]{emailAddressFilter});
            // Second line of defence after the filter: strips certain characters, moves the cursor
            // to the end, and trims the text to maxLength characters.
            emailField.addTextChangedListener(new TextWatcher() {
                int maxLength = 50;
                private int currentLength = 0;
                int selectionEnd = 0;

                String stripInvalid(String str) {
                    // In the Java literal, "\\:" reaches the regex as an escaped colon. The class
                    // is therefore / : * ? < > | " newline, tab and space.
                    return Pattern.compile("[/\\:*?<>|\"\n\t ]").matcher(str).replaceAll("");
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    // The before+count value is overwritten a few lines down by the real field
                    // length. That length is what afterTextChanged compares with maxLength.
                    this.currentLength = before + count;

                    // For Email Address Field
                    String currentText = emailField.getText().toString();
                    String newText = stripInvalid(currentText);
                    if (!currentText.equals(newText)) {
                        // Calling setText here fires the watcher again. The second pass finds
                        // nothing left to strip, so the recursion stops after one extra round.
                        emailField.setText(newText);
                    }
                    emailField.setSelection(emailField.length());
                    this.currentLength = emailField.length();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The cursor was moved to the end in onTextChanged, so this deletes from index
                    // 50 to the end. Example: 53 characters lose indexes 50 to 52.
                    if (this.currentLength > this.maxLength) {
                        this.selectionEnd = emailField.getSelectionEnd();
                        editable.delete(this.maxLength, this.selectionEnd);
                        emailField.setText(editable.toString());
                    }
                }
            });

            passwordField = (EditText)findViewById(R.id.password);
            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // IME_NULL covers the hardware Enter key, so both Done and Enter submit the
                    // form.
                    if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });

            boxUrlField = (EditText)findViewById(R.id.boxurl);

            boxUrlTypeButton = (Button)findViewById(R.id.boxurltype);
            // Toggles between the http and https resource values. attemptLogin lowercases this
            // text and puts it in front of a host that lacks a scheme, so these texts also serve
            // as URL prefixes. Empty text is left unchanged.
            boxUrlTypeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if ((boxUrlTypeButton.getText() != null) && (boxUrlTypeButton.getText().length() > 0)) {
                        if (boxUrlTypeButton.getText().toString().toLowerCase().matches("^https.*")) {
                            boxUrlTypeButton.setText(getText(R.string.login_method_http_value));
                            Toast.makeText(LoginActivity.this, getText(R.string.login_method_http), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            boxUrlTypeButton.setText(getText(R.string.login_method_https_value));
                            Toast.makeText(LoginActivity.this, getText(R.string.login_method_https), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            });

            CardView btnCardView = (CardView) findViewById(R.id.buttonLogin);
            btnCardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            qrScanner = new IntentIntegrator(this);
            // The scan is locked to portrait and uses CaptureActivityPortrait as the camera
            // screen.
            qrScanner.setOrientationLocked(true);
            qrScanner.setCaptureActivity(CaptureActivityPortrait.class);
            CardView qrCodeCardView = (CardView) findViewById(R.id.buttonQrcode);
            qrCodeCardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    qrScanner.initiateScan();
                    qrScanner.setPrompt("掃描 QRCode 登入");
                }
            });

            // The two views that showProgress switches between.
            loginFormView = findViewById(R.id.login_form);
            progressView = findViewById(R.id.login_progress);

            // Clean AuthCode Config
            SharedPreferences authcodePrefs = getSharedPreferences("authcode_configs", Context.MODE_PRIVATE);
            // Resets the auth code state each time the form is built: not waiting, not authed,
            // codes empty. LoginTask rewrites these keys after a successful login. Each commit
            // writes synchronously.
            authcodePrefs.edit().putInt("wait_authcode", 0).commit();
            authcodePrefs.edit().putInt("authed", 0).commit();
            authcodePrefs.edit().putString("authcode", "").commit();
            authcodePrefs.edit().putString("encode_authcode", "").commit();
            authcodePrefs.edit().commit();

            MainActivity.Prefs prefs = new MainActivity.Prefs();
            int logined = prefs.getInt("logined", 0);
            String username = prefs.getString("username", "");
            String urlValue = prefs.getString("url", "");
            if (urlValue.length() > 0) {
                urlValue = urlValue.toLowerCase();
                if (urlValue.matches("^https.*")) {
                    boxUrlTypeButton.setText(getText(R.string.login_method_https_value));
                    urlValue = urlValue.replace("https://", "");
                } else {
                    boxUrlTypeButton.setText(getText(R.string.login_method_http_value));
                    urlValue = urlValue.replace("http://", "");
                }
            }

            // Auto-login. This branch does not set privacyCheckBox, so attemptLogin stops at the
            // consent dialog unless the box is already checked.
            if (logined == 1) {
                emailField.setText(prefs.getString("username", ""));
                passwordField.setText(prefs.getString("password", ""));
                boxUrlField.setText(urlValue);
                Toast.makeText(this, getText(R.string.login_autologin), Toast.LENGTH_SHORT).show();
                attemptLogin();
            } else if (username.length() > 0) {
                emailField.setText(username);
                prefs.getString("password", "");
                passwordField.setText("");
                boxUrlField.setText(urlValue);

                int privacyPolicyFlag = prefs.getInt("licenseagree", 0);
                if (privacyPolicyFlag == 1) {
                    privacyCheckBox.setChecked(true);
                } else {
                    privacyCheckBox.setChecked(false);
                }
            }
        }
    }

    private void attemptLogin() {
        // Blocks a new attempt while a task exists. The flag is cleared only when that task
        // finishes or is cancelled.
        if (this.loginTask != null) {
            return;
        }

        this.progressView.setVisibility(View.GONE);

        this.emailField.setError(null);
        this.passwordField.setError(null);
        this.boxUrlField.setError(null);

        String email = this.emailField.getText().toString();
        String password = this.passwordField.getText().toString();
        String boxUrl = this.boxUrlField.getText().toString();
        EditText focusView = null;

        // The checks run in order: empty email, email length, short password, empty password,
        // empty URL. The first failure shows its error, focuses that field and returns, so only
        // one error is visible at a time.
        if (TextUtils.isEmpty(email)) {
            this.emailField.setError(getString(R.string.error_field_required));
            focusView = this.emailField;
            focusView.requestFocus();
            return;
        }

        if (!isEmailValid(email)) {
            this.emailField.setError(getString(R.string.error_invalid_email));
            focusView = this.emailField;
            focusView.requestFocus();
            return;
        }

        // A one-character password such as "a" fails here. An empty password passes this check but
        // is caught by the next one with the same message.
        if ((!TextUtils.isEmpty(password)) && (!isPasswordValid(password))) {
            this.passwordField.setError(getString(R.string.error_invalid_password));
            focusView = this.passwordField;
            focusView.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            this.passwordField.setError(getString(R.string.error_invalid_password));
            focusView = this.passwordField;
            focusView.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(boxUrl)) {
            this.boxUrlField.setError(getString(R.string.error_field_required));
            focusView = this.boxUrlField;
            focusView.requestFocus();
            return;
        }


        // Check BoxURL Protocols
        String newBoxUrl = "";
        String boxUrlProtocol = boxUrlTypeButton.getText().toString().toLowerCase();
        if (!boxUrl.matches("^http.*")) {
            newBoxUrl = boxUrlProtocol + boxUrl;
        } else {
            newBoxUrl = boxUrl;
        }


        // Privacy Licence Checked
        boolean checked = privacyCheckBox.isChecked();
        // Consent gate. This dialog shows the in-dialog checkbox, and accept works only when it is
        // ticked. Accept then closes the dialog, checks the main box and calls attemptLogin again,
        // which re-runs every check before continuing. Returning here ends the current attempt.
        if (!checked) {

            InputMethodManager iMM = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
            iMM.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            View dialogView = LayoutInflater.from(this).inflate(R.layout.privacy_policy, null);
            TextView dialogTextView = dialogView.findViewById(R.id.license_agree_textview);
            LinearLayout licenseAgreeCheckboxLayout = dialogView.findViewById(R.id.license_agree_checkbox_layout);
            licenseAgreeCheckboxLayout.setVisibility(View.VISIBLE);
            CheckBox licenseCheckBox = dialogView.findViewById(R.id.license_agree_checkbox);
            LinearLayout licenseButtonLayout = dialogView.findViewById(R.id.license_agree_button_layout);
            licenseButtonLayout.setVisibility(View.VISIBLE);
            dialogTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(MainActivity.privacyPolicyHtml, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(MainActivity.privacyPolicyHtml));
            TextView titleTextView = new TextView(appContext);
            titleTextView.setText(R.string.title_Privacy_Policy);
            titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            titleTextView.setTextSize(12);
            int[] originalPadding_layout = {4, 20, 4, 20};
            titleTextView.setPadding(originalPadding_layout[0], originalPadding_layout[1], originalPadding_layout[2], originalPadding_layout[3]);
            titleTextView.setTextColor(Color.YELLOW);
            titleTextView.setBackgroundColor(Color.DKGRAY);
            AlertDialog.Builder agreeDialog = new AlertDialog.Builder(LoginActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCustomTitle(titleTextView);
            agreeDialog.setView(dialogView);
            final Button acceptPrivacyBtn = dialogView.findViewById(R.id.license_agree_accept);
            final Button rejectPrivacyBtn = dialogView.findViewById(R.id.license_agree_reject);

            agreeDialog.create();
            AlertDialog policyDialog = agreeDialog.show();
            acceptPrivacyBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (licenseCheckBox.isChecked()) {
                        policyDialog.cancel();
                        privacyCheckBox.setChecked(true);
                        attemptLogin();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "請勾選 \"本人已閱讀並且同意上述聲明內容\" 的核選方塊", Toast.LENGTH_SHORT);
                        toast.show();
                        licenseCheckBox.requestFocus();
                    }
                }
            });
            rejectPrivacyBtn.setOnClickListener(new RejectPolicyListener(LoginActivity.this, policyDialog));
            return;
        }


        // Clear the saved session cookie
        Context appContext = LoginActivity.this.getApplicationContext();
        // The local appContext shadows the static field. Clearing the stored cookie first means a
        // failed getsid call leaves no session from an earlier login.
        SharedPreferences cachePrefs = appContext.getSharedPreferences("box_configs", Context.MODE_PRIVATE);
        cachePrefs.edit().putString("cookie", "").apply();

        // Hides the form and shows the spinner until LoginTask ends.
        showProgress(true);
        final String urlLogin = newBoxUrl;
        final String emailLogin = email;
        final String passwordLogin = password;

        String getSidUrl = "";
        HashMap<String, String> params = new HashMap<>();
        try {
            String boxurlText = "getsid[@@]";
            boxurlText += emailLogin + "[@@]";
            boxurlText += "[@@]";
            boxurlText += "[@@]";
            boxurlText += "[@@]";
            boxurlText += "android[@@]";
            boxurlText += "[@@]";

            String encryptedBoxurl = AesCrypto.encrypt(cipherKey, cipherIv, boxurlText);
            getSidUrl = newBoxUrl + "/box_mobileapi";
            params.put("AE", encryptedBoxurl);

        } catch (Exception e) {
            // If encryption throws, getSidUrl stays empty and params has no AE entry. The
            // background request is still made, and its failure path moves on to LoginTask.
            e.printStackTrace();
        }
        final String urlGetSid = getSidUrl;

        // A single-thread executor runs one getsid request. Calling shutdown right after submit
        // lets that queued task finish and then ends the thread. Every outcome (OK, another code,
        // bad JSON, no response) goes on to start LoginTask. Only OK with a non-empty message
        // stores the cookie in box_configs; the other outcomes write an empty cookie through
        // MainActivity.Prefs.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                HttpServiceClient sh = new HttpServiceClient();

                // Making a request to url and getting response
                String jsonStrGetSid = sh.makeServiceCall(urlGetSid, params);
                if (jsonStrGetSid != null) {
                    try {
                        JSONObject jsonObjSid = new JSONObject(jsonStrGetSid);
                        String responseCODEGetSid = jsonObjSid.optString("responseCODE");
                        if (responseCODEGetSid.equals("OK")) {
                            String cookie = jsonObjSid.optString("responseMESSAGE");
                            if (cookie.length() > 0) {
                                getSharedPreferences("box_configs", Context.MODE_PRIVATE).edit().putString("cookie", cookie).apply();
                            }

                            loginTask = new LoginTask(emailLogin, passwordLogin, urlLogin);
                            loginTask.execute((Void) null);
                        } else {
                            MainActivity.Prefs prefs = new MainActivity.Prefs();
                            prefs.putString("cookie", "");

                            loginTask = new LoginTask(emailLogin, passwordLogin, urlLogin);
                            loginTask.execute((Void) null);
                        }
                    } catch (JSONException e) {
                        MainActivity.Prefs prefs = new MainActivity.Prefs();
                        prefs.putString("cookie", "");

                        loginTask = new LoginTask(emailLogin, passwordLogin, urlLogin);
                        loginTask.execute((Void) null);
                    }
                } else {
                    MainActivity.Prefs prefs = new MainActivity.Prefs();
                    prefs.putString("cookie", "");

                    loginTask = new LoginTask(emailLogin, passwordLogin, urlLogin);
                    loginTask.execute((Void) null);
                }
            }
        });
        executor.shutdown();
    }

    private boolean isEmailValid(String email) {
        // Only requires more than one character, so "ab" is accepted; no address format is
        // checked.
        return email.length() > 1;
    }

    private boolean isPasswordValid(String password) {
        // Same length-only rule as isEmailValid: two characters or more.
        return password.length() > 1;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);

            this.progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            this.progressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0F : 0.0F).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Carries the username, password and full server URL into the background login request.
     * doInBackground returns true only after a response code of OK, and onPostExecute turns the
     * result into UI feedback.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        final LoginActivity activity = LoginActivity.this;
        String username;
        private String password;
        String serverUrl;
        private String responseCode;

        LoginTask(String uname, String upass, String url) {
            this.username = uname;
            this.password = upass;
            this.serverUrl = url;
        }

        @Override
        protected Boolean doInBackground(Void... v) {
            HttpServiceClient sh = new HttpServiceClient();
            String url = this.serverUrl + "/box_mobileapi?type=login";

            // These device and build values are joined below as KEY:value pairs separated by
            // "###", with no separator after the final USER entry. SERIAL2 carries the Android ID.
            int verSdk = Build.VERSION.SDK_INT;
            String verRel = Build.VERSION.RELEASE;
            String verIncrement = Build.VERSION.INCREMENTAL;
            String verBoard = Build.BOARD;
            String verBootloader = Build.BOOTLOADER;
            String verBrand = Build.BRAND;
            String verCpuAbi = Build.CPU_ABI;
            String verCpuAbi2 = Build.CPU_ABI2;
            String verDisplay = Build.DISPLAY;
            String verFingerPrint = Build.FINGERPRINT;
            String verHardware = Build.HARDWARE;
            String verHost = Build.HOST;
            String verId = Build.ID;
            String verMan = Build.MANUFACTURER;
            String verModel = Build.MODEL;
            String verProduct = Build.PRODUCT;
            String verSerial = Build.SERIAL;
            String verSSAID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String verTags = Build.TAGS;
            long verTime = Build.TIME;
            String verType = Build.TYPE;
            String verUser = Build.USER;
            String versionStr = "";

            String extraParams = "";
            extraParams += "VERSION.RELEASE:" + verRel + "###";
            extraParams += "VERSION.INCREMENTAL:" + verIncrement + "###";
            extraParams += "VERSION.SDK.NUMBER:" + verSdk + "###";
            extraParams += "BOARD:" + verBoard + "###";
            extraParams += "BOOTLOADER:" + verBootloader + "###";
            extraParams += "BRAND:" + verBrand + "###";
            extraParams += "CPU_ABI:" + verCpuAbi + "###";
            extraParams += "CPU_ABI2:" + verCpuAbi2 + "###";
            extraParams += "DISPLAY:" + verDisplay + "###";
            extraParams += "FINGERPRINT:" + verFingerPrint + "###";
            extraParams += "HARDWARE:" + verHardware + "###";
            extraParams += "HOST:" + verHost + "###";
            extraParams += "ID:" + verId + "###";
            extraParams += "MANUFACTURER:" + verMan + "###";
            extraParams += "MODEL:" + verModel + "###";
            extraParams += "PRODUCT:" + verProduct + "###";
            extraParams += "SERIAL:" + verSerial + "###";
            extraParams += "SERIAL2:" + verSSAID + "###";
            extraParams += "TAGS:" + verTags + "###";
            extraParams += "TIME:" + verTime + "###";
            extraParams += "TYPE:" + verType + "###";
            extraParams += "UNKNOWN:" + "unknown" + "###";
            extraParams += "USER:" + verUser;
            // versionStr becomes versionName:versionCode, for example "2.0:12". If the package
            // lookup fails, it stays an empty string.
            try {
                PackageManager manager = LoginActivity.this.getApplicationContext().getPackageManager();
                PackageInfo info = manager.getPackageInfo(LoginActivity.this.getPackageName(), 0);
                versionStr = versionStr + info.versionName;
                versionStr = versionStr + ":" + info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            url = url + "&u=" + this.username + "&p=" + this.password + "&l=" + this.serverUrl;
            url = url + "&d=" + extraParams;
            url = url + "&v=" + versionStr + "&o=android";
            HashMap<String, String> params = new HashMap<>();
            String encryptedText = "";
            try {
                // The login request has eleven fields, each followed by "[@@]": login, username,
                // password, server URL, device details, app version, android, login, device id,
                // per-user device id, and the stored push token. If building or encrypting it
                // throws, the task returns false before any network call.
                String requestText = "login[@@]";
                requestText += this.username + "[@@]";
                requestText += this.password + "[@@]";
                requestText += this.serverUrl + "[@@]";
                requestText += extraParams + "[@@]";
                requestText += versionStr + "[@@]";
                requestText += "android[@@]";
                requestText += "login[@@]";
                MainActivity.DeviceInfo diInfo = new MainActivity.DeviceInfo();
                requestText += diInfo.getDeviceId() + "[@@]";
                requestText += diInfo.getUserDeviceId(this.username) + "[@@]";
                MainActivity.Prefs prefs = new MainActivity.Prefs();
                requestText += prefs.getString("pushToken", "") + "[@@]";

                encryptedText = AesCrypto.encrypt(cipherKey, cipherIv, requestText);
                url = this.serverUrl + "/box_mobileapi";
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            params.put("AE", encryptedText);
            params.put("action", "login&uname=" + this.username);
            // A null response runs the network error task on the UI thread, and unparseable JSON
            // runs the login error task. Both paths then return false, which also shows the
            // incorrect password error in onPostExecute.
            String jsonStr = sh.makeServiceCall(url, params);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    String responseCODE = jsonObj.optString("responseCODE");
                    final String responseEMAIL = jsonObj.optString("responseEMAIL");
                    final String responseUSERDISPLAYNAME = jsonObj.optString("responseUSERDISPLAYNAME");
                    final String responseMAILCOMPOSE = jsonObj.optString("responseMAILCOMPOSE");
                    final String responseMAILCHANGE = jsonObj.optString("responseMAILCHANGE");
                    final String responseATTACHMENTDOWNLOAD = jsonObj.optString("responseATTACHMENTDOWNLOAD");
                    final String responseATTACHMENTDOCVIEW = jsonObj.optString("responseATTACHMENTDOCVIEW");
                    final String responseOFFLINEDB = jsonObj.optString("responseOFFLINEDB");
                    final String responseCONFIG_ALLOWSCREENSHOT = jsonObj.optString("responseCONFIG_ALLOWSCREENSHOT");
                    final String responseCONFIG_AUTOHIDEBOTTOMBAR = jsonObj.optString("responseCONFIG_AUTOHIDEBOTTOMBAR");
                    final String serverScriptVersion = jsonObj.optString("ssv");

                    // Logs the response code and the server script version at error level.
                    Log.e(logTag, "# responseCODE = " + responseCODE + " == " + serverScriptVersion);

                    long timestamp = System.currentTimeMillis();
                    // Converts milliseconds to whole seconds, for example 1700000000123 becomes
                    // 1700000000.
                    timestamp=timestamp/1000;
                    this.responseCode = responseCODE;
                    if (responseCODE.equals("OK")) {

                        MainActivity.Prefs loginPrefs = new MainActivity.Prefs();
                        loginPrefs.putString("encrypted", "1");


                        String responseWaitingAuth = jsonObj.optString("responseWAITAUTHCODE");
                        SharedPreferences authPrefs = LoginActivity.this.getSharedPreferences("authcode_configs", Context.MODE_PRIVATE);
                        // The auth code state is set as follows. WAITAUTHCODE "yes" with DATA
                        // "BLOCK" gives wait 1, blocked 1 and authcode "BLOCK". Any other
                        // non-empty DATA gives wait 1, blocked 0 and authcode set to DATA. Empty
                        // DATA, or any value other than "yes", gives wait 0, blocked 0 and an
                        // empty code. In every case authed is 0 and encode_authcode is cleared.
                        if ((responseWaitingAuth.length() > 0) && responseWaitingAuth.equals("yes")) {

                            String responseData = jsonObj.optString("responseDATA");
                            if (responseData.length() > 0) {
                                if (responseData.equals("BLOCK")) {
                                    authPrefs.edit().putInt("wait_authcode", 1).commit();
                                    authPrefs.edit().putInt("blocked", 1).commit();
                                    authPrefs.edit().putInt("authed", 0).commit();
                                    authPrefs.edit().putString("authcode", responseData).commit();
                                } else {
                                    authPrefs.edit().putInt("wait_authcode", 1).commit();
                                    authPrefs.edit().putInt("blocked", 0).commit();
                                    authPrefs.edit().putInt("authed", 0).commit();
                                    authPrefs.edit().putString("authcode", responseData).commit();
                                }
                            } else {
                                authPrefs.edit().putInt("wait_authcode", 0).commit();
                                authPrefs.edit().putInt("blocked", 0).commit();
                                authPrefs.edit().putInt("authed", 0).commit();
                                authPrefs.edit().putString("authcode", "").commit();
                            }

                            authPrefs.edit().putString("encode_authcode", "").commit();
                            authPrefs.edit().apply();
                        } else {

                            authPrefs.edit().putInt("wait_authcode", 0).commit();
                            authPrefs.edit().putInt("blocked", 0).commit();
                            authPrefs.edit().putInt("authed", 0).commit();
                            authPrefs.edit().putString("authcode", "").commit();
                            authPrefs.edit().putString("encode_authcode", "").commit();
                            authPrefs.edit().apply();
                        }
                        authPrefs.edit().commit();


                        // Check the Config_ALlowScreenshot
                        Boolean allowScreenshot = false;
                        if (responseCONFIG_ALLOWSCREENSHOT.length() > 0) {
                            if (responseCONFIG_ALLOWSCREENSHOT.equals("1")) {
                                allowScreenshot = true;
                            }
                        }
                        // Set the Screenshot
                        MainActivity.setAllowScreenshot(allowScreenshot);


                        // Check the Config_AutoHideBottomBar
                        Boolean autoHideBottomBar = false;
                        if (responseCONFIG_AUTOHIDEBOTTOMBAR.length() > 0) {
                            if (responseCONFIG_AUTOHIDEBOTTOMBAR.equals("1")) {
                                autoHideBottomBar = true;
                            }
                        }
                        MainActivity.setAutoHideBottomBar(autoHideBottomBar);


                        // Save the config to preferences
                        loginPrefs.putString("username", this.username);
                        loginPrefs.putString("password", this.password);
                        loginPrefs.putString("displayname", responseUSERDISPLAYNAME);
                        loginPrefs.putString("email", responseEMAIL);
                        loginPrefs.putString("url", this.serverUrl);
                        loginPrefs.putString("accessOFFLINEDB", responseOFFLINEDB);
                        loginPrefs.putString("accessMAILCOMPOSE", responseMAILCOMPOSE);
                        loginPrefs.putString("accessMAILCHANGE", responseMAILCHANGE);
                        loginPrefs.putString("accessATTACHMENTDOWNLOAD", responseATTACHMENTDOWNLOAD);
                        loginPrefs.putString("accessATTACHMENTDOCVIEW", responseATTACHMENTDOCVIEW);
                        loginPrefs.putString("server_script_verson", serverScriptVersion);
                        loginPrefs.putString("lastfolder", "101");
                        loginPrefs.putLong("logintime", timestamp);
                        loginPrefs.putInt("licenseagree", 1);

                        // Logined
                        loginPrefs.putInt("logined", 1);

                        // Login Success
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("LOGINED", "SUSS");
                        intent.putExtras(bundle);
                        // The second setResult replaces RESULT_OK (-1), so the caller receives
                        // result code 1 along with the LOGINED=SUSS extra.
                        setResult(RESULT_OK, intent);
                        setResult(1, intent);
                        finish();
                        return true;
                    } else if (responseCODE.equals("NO_ACCESS")) {
                        MainActivity.Prefs loginPrefs = new MainActivity.Prefs();
                        loginPrefs.putString("username", this.username);
                        loginPrefs.putString("url", this.serverUrl);
                    }

                } catch (JSONException e) {
                    runOnUiThread(new ShowLoginErrorTask(this));
                }
            } else {
                runOnUiThread(new ShowNetworkErrorTask(this));
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean loginStat) {
            // Clearing the task lets attemptLogin run again. The progress view is hidden directly
            // here rather than through showProgress.
            loginTask = null;
            progressView.setVisibility(View.GONE);

            if (loginStat) {
                // A true result comes only from the OK branch, which has already finished the
                // activity, so this toast is the last feedback shown.
                if ((this.responseCode != null) && (this.responseCode.equals("OK"))) {
                    Toast toast = Toast.makeText(LoginActivity.this.getApplicationContext(), "登入成功", Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                // Every false result reaches here, including network and parse errors. The form,
                // hidden by showProgress, is made visible again.
                passwordField.setError(getString(R.string.error_incorrect_password));
                passwordField.requestFocus();
                loginFormView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the guard field and restores the form so the user can try again.
            loginTask = null;
            showProgress(false);
        }

    }



}
