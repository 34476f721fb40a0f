package com.norlerio.armorxmail.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;

import app.mail.attachment.AttachmentAdapter;
import app.network.HttpServiceClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Shows one message: fetches it with "messageget" and lets MailviewLoadRunnable fill the screen.
 */
public class MailviewActivity extends AppCompatActivity implements AttachmentAdapter.AttachmentAdapterListener {

    String tag = MailviewActivity.class.getSimpleName();
    Context context;
    MainActivity.Prefs prefs;

    String subject, from, to = "", cc = "", bcc = "";
    String replyBody, forwardBody, messageId, boxMessageId, references, inReplyTo;
    double serverVersion;
    String picture;
    int color, important, answered, forwarded;
    String firstMessageId, prevMessageId, nextMessageId, lastMessageId;

    WebView webView;
    List<HashMap> attachmentList = new ArrayList<>();
    List<HashMap> attachments = new ArrayList<>();
    String attachmentsText = "";
    int attachmentState;
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    View attachmentLayout;
    AttachmentAdapter attachmentAdapter;
    Menu menu;
    View progressView;

    private MailviewCallbacks callbacks;
    private String folderId;
    private int uid;
    private String pendingMessage;
    private String aesKey = MainActivity.decodeKey(MainActivity.keySeedA);
    private String aesIv = MainActivity.decodeKey(MainActivity.keySeedB);

    /** The header views MailviewLoadRunnable fills. */
    class MailviewCallbacks {
        final MailviewActivity activity = MailviewActivity.this;
        TextView subjectView, fromView, toView, ccView, bccView, dateView;
        View toLayout, ccLayout, bccLayout;
    }

    static class PromptHandler {
    }

    static class NoticeHandler {
    }

    static class MailviewDialogOwner {
    }

    static class MailviewDialogOwnerB {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MainActivity.isScreenshotBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_mailview);

        context = this;
        prefs = new MainActivity.Prefs();
        // An older server may send no script version; it counts as 0, below every feature check
        String version = prefs.getString("server_script_verson", "");
        serverVersion = version.length() > 0 ? Double.parseDouble(version) : 0;

        Bundle extras = getIntent().getExtras();
        uid = extras.getInt("messageid", 0);
        folderId = extras.getString("folderid", "INBOX");
        subject = extras.getString("subject", "");
        from = extras.getString("from", "");
        picture = extras.getString("picture", "");
        color = extras.getInt("color", 0);
        attachmentState = extras.getInt("attachment", 0);
        important = extras.getInt("important", 0);
        forwarded = extras.getInt("forwarded", 0);
        answered = extras.getInt("answered", 0);

        callbacks = new MailviewCallbacks();
        callbacks.subjectView = findViewById(R.id.mailview_subject);
        callbacks.fromView = findViewById(R.id.mailview_from);
        callbacks.toView = findViewById(R.id.mailview_to);
        callbacks.ccView = findViewById(R.id.mailview_cc);
        callbacks.bccView = findViewById(R.id.mailview_bcc);
        callbacks.dateView = findViewById(R.id.mailview_date);
        callbacks.toLayout = findViewById(R.id.mailview_to_layout);
        callbacks.ccLayout = findViewById(R.id.mailview_cc_layout);
        callbacks.bccLayout = findViewById(R.id.mailview_bcc_layout);
        callbacks.subjectView.setText(subject);
        callbacks.fromView.setText(from);

        // Each header line offers its addresses, read when tapped so they follow the loaded message
        View.OnClickListener addressClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = v == callbacks.fromView ? from : v == callbacks.toView ? to
                        : v == callbacks.ccView ? cc : bcc;
                if (address.length() > 0) {
                    showAddressOptions(address);
                }
            }
        };
        callbacks.fromView.setOnClickListener(addressClick);
        callbacks.toView.setOnClickListener(addressClick);
        callbacks.ccView.setOnClickListener(addressClick);
        callbacks.bccView.setOnClickListener(addressClick);

        webView = findViewById(R.id.mailview_webview);
        progressView = findViewById(R.id.mailview_progress);

        attachmentAdapter = new AttachmentAdapter(this, attachments, this);
        attachmentAdapter.deleteEnabled = "0";
        attachmentAdapter.previewMode = prefs.getString("accessATTACHMENTDOCVIEW", "1");

        loadMessage(String.valueOf(uid));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mailview_menu, menu);
        this.menu = menu;
        // A message that arrived before the menu existed is shown now
        if (pendingMessage != null) {
            new MailviewLoadRunnable(callbacks, pendingMessage).run();
            pendingMessage = null;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.mailview_nav_prev_message) {
            loadMessage(prevMessageId);
        } else if (id == R.id.mailview_nav_next_message) {
            loadMessage(nextMessageId);
        } else if (id == R.id.mailview_reply) {
            compose("reply", from, "Re: " + subject, replyBody, "");
        } else if (id == R.id.mailview_forward) {
            compose("forward", "", "Fw: " + subject, forwardBody, attachmentsText);
        }
        return super.onOptionsItemSelected(item);
    }

    void setNavItemEnabled(int itemId, boolean enabled) {
        menu.findItem(itemId).setEnabled(enabled);
    }

    /**
     * Fetches one message of this folder; the reply is shown on the UI thread.
     */
    private void loadMessage(String id) {
        uid = Integer.parseInt(id);
        progressView.setVisibility(View.VISIBLE);
        attachments.clear();
        attachmentAdapter.notifyDataSetChanged();

        String plain = "messageget[@@]"
                + prefs.getString("username", "") + "[@@]"
                + prefs.getString("password", "") + "[@@]"
                + folderId + "[@@]"
                + id + "[@@]"
                + "[@@]"
                + "android[@@]";
        final HashMap<String, String> params = new HashMap<>();
        params.put("AE", AesCrypto.encrypt(aesKey, aesIv, plain));
        final String url = prefs.getString("url", "") + "/box_mobileapi";

        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                final String response = new HttpServiceClient().makeServiceCall(url, params);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(response);
                    }
                });
            }
        });
    }

    private void showMessage(String response) {
        if (response == null) {
            new AlertDialog.Builder(this)
                    .setTitle("錯誤")
                    .setMessage("無法連線到伺服器, 請稍後再試")
                    .setPositiveButton("確定", new MailviewErrorDialogListener(new MailviewDialogOwner()))
                    .show();
            return;
        }
        try {
            JSONObject reply = new JSONObject(response);
            if (!reply.optString("responseCODE").equals("OK")) {
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(reply.optString("responseDATA"))
                        .setPositiveButton("確定", new MailviewDismissListener(new NoticeHandler()))
                        .show();
                return;
            }
        } catch (JSONException e) {
            Log.e(tag, "Json parsing error: " + e.getMessage());
            return;
        }
        if (menu == null) {
            pendingMessage = response;
            return;
        }
        new MailviewLoadRunnable(callbacks, response).run();
    }

    /**
     * Options for a tapped address line: write to it or copy it.
     */
    private void showAddressOptions(final String address) {
        new AlertDialog.Builder(this)
                .setTitle(address)
                .setItems(new String[]{"寫信給此地址", "複製"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            compose("", address, "", "", "");
                        } else {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", address));
                            Toast.makeText(getApplicationContext(), "已複製到剪貼簿", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", new MailviewCancelListener(new PromptHandler()))
                .show();
    }

    /**
     * Opens the compose screen; an account without the compose right ("0") gets a notice instead.
     */
    private void compose(String mode, String recipients, String title, String body, String attachmentJson) {
        if (prefs.getString("accessMAILCOMPOSE", "1").equals("0")) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("此帳號沒有寄信的權限")
                    .setPositiveButton("確定", new MailviewDialogListener(new MailviewDialogOwnerB()))
                    .show();
            return;
        }
        Intent intent = new Intent(this, MailComposeActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("to", recipients);
        intent.putExtra("subject", title);
        intent.putExtra("body", body);
        intent.putExtra("messageid", uid);
        intent.putExtra("folderid", folderId);
        intent.putExtra("attachments", attachmentJson);
        startActivity(intent);
    }

    /**
     * Crops the sender photo to a circle on a transparent square.
     */
    Bitmap roundCorners(Bitmap b, Context c) {
        int size = Math.min(b.getWidth(), b.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(b, (size - b.getWidth()) / 2f, (size - b.getHeight()) / 2f, paint);
        return output;
    }

    @Override
    public void onPreview(HashMap<String, String> attachment) {
        Intent intent = new Intent(this, AttachmentViewActivity.class);
        intent.putExtra("messageid", uid);
        intent.putExtra("folderid", folderId);
        intent.putExtra("partid", attachment.get("id"));
        intent.putExtra("filename", attachment.get("filename"));
        intent.putExtra("sizeraw", Integer.parseInt(attachment.get("sizeraw")));
        intent.putExtra("type", attachment.get("type"));
        intent.putExtra("ext", attachment.get("ext"));
        startActivity(intent);
    }

    @Override
    public void onDelete(HashMap<String, String> attachment) {
    }

    @Override
    public void onDownloaded() {
    }

    @Override
    public void onSizeChanged(Integer width, Integer height) {
    }
}
