/*
 * Shows one mail attachment fetched from the mail server. onCreate reads the message, folder, part
 * and file details from the intent extras, seals them in an AES-encrypted request string and
 * passes that URL to a FileDownloader under the name pdf_file.pdf. When onDownloaded runs, the
 * fileType extra decides what happens to the saved file: it goes to a PDF viewer, a zoomable image
 * view or a WebView, or it is moved into the public Downloads folder. A missing file or a PDF
 * viewer error opens a dialog that asks for a document password. The missing-file dialog restarts
 * the activity with the password added to the extras, so the next request string carries it. The
 * previews directory is chosen by the same rule in three places: internal storage, unless external
 * storage is mounted.
 */
package com.norlerio.armorxmail.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;
import com.norlerio.armorxmail.helper.TouchImageView;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.snackbar.Snackbar;

import app.mail.attachment.AttachmentAdapter;
import app.network.FileDownloader;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Implements AttachmentAdapterListener so it can receive onDownloaded. onPreview, onDelete and
 * onSizeChanged are left empty here.
 */
public class AttachmentViewActivity extends AppCompatActivity implements AttachmentAdapter.AttachmentAdapterListener {

    String logTag = AttachmentViewActivity.class.getSimpleName();

    private Context appContext;

    private View progressView;

    PDFView pdfView;
    private WebView htmlView;
    private TouchImageView imageView;

    /**
     * Copies of the intent extras. onDownloaded reads them again to pick a display path.
     */
    private Integer messageId;
    private String folderId, partId, fileName, fileType, fileExtension;
    private Integer fileSize;

    /**
     * Set to true when a download yields no file or the PDF viewer fails. Only the dialog branches
     * read it, right after setting it.
     */
    private Boolean needsPassword = false;
    /**
     * Last password typed into the missing-file dialog. It travels on as the docpassword extra of
     * the restarted activity.
     */
    String docPassword = "";

    /**
     * Key and IV for AesCrypto.encrypt, derived from the MainActivity seeds once per activity
     * instance as the fields initialise.
     */
    private String aesKey = MainActivity.decodeKey(MainActivity.keySeedA);
    private String aesIv = MainActivity.decodeKey(MainActivity.keySeedB);

    public AttachmentViewActivity() {
        // WebViewClient that keeps navigation inside the view; it is never attached
        new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When MainActivity reports screenshots as blocked, FLAG_SECURE keeps this window's
        // content out of screenshots and non-secure displays.
        if (MainActivity.isScreenshotBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.mailviewattachment_activity);

        this.appContext = this.getApplicationContext();

        // The activity must be started with extras. getExtras returns null for an intent without
        // any, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        // Missing extras fall back to defaults: message 0, folder INBOX, size 0, and an empty
        // part, name, type and extension.
        Integer messageid = extras.getInt("messageid", 0);
        final String folderid = extras.getString("folderid", "INBOX");
        final String partid = extras.getString("partid", "");
        final String filename = extras.getString("filename", "");
        final Integer sizeraw = extras.getInt("sizeraw", 0);
        final String type = extras.getString("type", "");
        final String ext = extras.getString("ext", "");
        // Empty on a first launch. The password dialog in onDownloaded fills it when it restarts
        // this activity.
        final String docpassword = extras.getString("docpassword", "");
        if(docpassword.length() > 0)
            Log.e(logTag, "docpassword == (provided)");

        this.messageId = messageid;
        this.folderId = folderid;
        this.partId = partid;
        this.fileName = filename;
        this.fileSize = sizeraw;
        this.fileType = type;
        this.fileExtension = ext;
        Log.e(logTag, "AttachmentViewActivity GET ATTH: " + this.messageId + " / " + this.folderId + " / " + this.partId + " / " + fileExtension);
        getSupportActionBar().setTitle(filename);

        progressView = findViewById(R.id.progressBar);

        // 在storage繪製之前就要取得權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // runtime permissions on Android 6.0 and above
            // Asks for storage write access on Android 6.0 and above. The download below starts
            // without waiting for the answer; a grant restarts the activity through
            // onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 如果app之前請求過該權限並被拒絕時會進來這裡
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x00);

                    Snackbar.make(findViewById(R.id.attachment_view_container),
                            "REQ WRITE_EXTERNAL_STORAGE", Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, new View.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x00);
                                }
                            });
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // 第一次請求權限時，跳出授權視窗
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x00);
                }
            }
        }

        // Uses the internal files dir by default and switches to the app-specific external files
        // dir when external storage is mounted. downloadPreview and onDownloaded repeat this
        // choice, and all three must stay in step.
        File dir = new File(this.getApplicationContext().getFilesDir(), "previews");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(this.getApplicationContext().getExternalFilesDir(null), "previews");
        }
        // mkdir creates only the last level of the path; downloadPreview calls mkdirs on the same
        // path.
        if(!dir.isDirectory()) {
            // make sure first if this directory exist
            dir.mkdir();
        }

        pdfView = findViewById(R.id.attachment_view_pdf);
        htmlView = findViewById(R.id.attachment_view_html);
        // Stops any load and shows an empty HTML document until a text-type file arrives.
        htmlView.stopLoading();
        htmlView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        imageView = findViewById(R.id.attachment_view_image);

        File file = new File(dir.getAbsolutePath() + "/pdf_file.*");
        if(file.isFile()) {
            Log.e(logTag, "file.getAbsolutePath: " + file.getAbsolutePath());
            Log.e(logTag, "file.toString: " + file.toString());
            // delete the old one if exists
            file.delete();
        }

        // Removes a PDF left by an earlier preview, so the existence check in onDownloaded
        // reflects only this download.
        File pdfFile = new File(dir.getAbsolutePath() + "/pdf_file.pdf");
        if(pdfFile.isFile()) {
            Log.e(logTag, "file2.getAbsolutePath: " + pdfFile.getAbsolutePath());
            Log.e(logTag, "file2.toString: " + pdfFile.toString());
            // delete the old one if exists
            pdfFile.delete();
        }

        // display PDF preview
        MainActivity.Prefs prefs = new MainActivity.Prefs();
        // Account settings stored through MainActivity.Prefs; each is an empty string when unset.
        String username = prefs.getStringPref("username", "");
        String password = prefs.getStringPref("password", "");
        String serverUrl = prefs.getStringPref("url", "");

        // A plain query-string URL is built first. When encryption succeeds, it is replaced whole
        // at the end of the try block, so only the AE form reaches downloadPreview.
        String webUrl = serverUrl + "/box_mobileapi?type=getmessagepart";
        webUrl += "&u=" + URLEncoder.encode(username);
        webUrl += "&p=" + URLEncoder.encode(password);
        webUrl += "&l=" + URLEncoder.encode(serverUrl);

        webUrl += "&f=" + URLEncoder.encode(folderid);
        webUrl += "&m=" + messageid.toString();
        webUrl += "&t=" + URLEncoder.encode(partid);

        if(type.equals("pvdoc")) {
            webUrl += "&v=" + URLEncoder.encode(ext);
        }

        try {
            // The action name is downloadmessagepart for the file type and getmessagepart for
            // every other type.
            String ae_final = "getmessagepart";
            if(this.fileType.equals("file"))
                ae_final = "downloadmessagepart";

            // Fields are joined with [@@] after each one, in a fixed order: action, username,
            // password, folder, message id, part id, extension, the literal android, an empty
            // field, then the document password if there is one. Example: type pdf, user u1,
            // password p1, folder INBOX, message 7, part 2, extension pdf gives
            // getmessagepart[@@]u1[@@]p1[@@]INBOX[@@]7[@@]2[@@]pdf[@@]android[@@][@@].
            ae_final += "[@@]";
            ae_final += username + "[@@]";
            ae_final += password + "[@@]";
            String dummyFolder = "INBOX";
            if(this.folderId != null)
                dummyFolder = this.folderId;
            ae_final += dummyFolder + "[@@]";
            ae_final += messageid.toString() + "[@@]";
            ae_final += partid + "[@@]";
            ae_final += ext + "[@@]";
            ae_final += "android[@@]";
            ae_final += "[@@]";
            // On a first launch the string ends with the empty field. After a password was entered
            // in the dialog, it is appended as one more field.
            if(docpassword.length() > 0) {
                ae_final += docpassword + "[@@]";
            }

            // The ciphertext is URL-encoded because it becomes the only query parameter, AE.
            String enc = AesCrypto.encrypt(aesKey, aesIv, ae_final);
            webUrl = serverUrl + "/box_mobileapi?AE=" + URLEncoder.encode(enc);
        } catch (Exception e) {
            Log.e(logTag, "AES ERROR: " + e.getMessage());
            e.printStackTrace();
            // the plain request carries the username and password: it is not sent
            return;
        }

        downloadPreview(webUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant finishes this instance and starts a new one from the same intent, so onCreate
        // runs again and repeats the download with access in place. A denial or an empty result
        // leaves this instance as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.finish();
            startActivity(this.getIntent());
        }
    }

    /**
     * The PDF file handed to the viewer. It is set only on the PDF path of onDownloaded.
     */
    File previewFile;

    /**
     * Makes sure the previews directory exists, shows the spinner and starts the download.
     * onDownloaded later looks for pdf_file.pdf in this same directory, so the name passed below
     * must match it.
     */
    private void downloadPreview(String url) {
        File previewDirectory = new File(this.getApplicationContext().getFilesDir(), "previews");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            previewDirectory = new File(this.getApplicationContext().getExternalFilesDir(null), "previews");
        }

        try {
            if (!previewDirectory.exists()) {
                Log.e(this.logTag, "mkdirs: " + previewDirectory.getAbsolutePath());
                previewDirectory.mkdirs();
            }
        } catch (Exception e) {
            Log.e("creating DIR error: ", e.toString());
        }

        this.showProgress(true);
        // The activity is passed twice, since it is both a Context and an
        // AttachmentAdapterListener. fileName and fileSize come from the extras.
        FileDownloader fileDown = new FileDownloader(this, url, "pdf_file.pdf", this, this.fileName, this.fileSize, null, "","hoz", false);
        fileDown.getLength = true;
        fileDown.startTask();
    }

    /**
     * Swaps the content views against the spinner: true hides the content and shows the spinner,
     * false does the reverse.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            pdfView.setVisibility(show ? View.GONE : View.VISIBLE);
            htmlView.setVisibility(show ? View.GONE : View.VISIBLE);
            imageView.setVisibility(show ? View.GONE : View.VISIBLE);
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Fades the spinner to alpha 1 or 0. The end listener applies the same visibility
            // again once the fade finishes.
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // Only pdfView is toggled on this path; the HTML and image views keep their current
            // state.
            pdfView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Required by AttachmentAdapterListener; this screen has no use for it.
     */
    @Override
    public void onPreview(HashMap<String, String> data) {

    }

    /**
     * Runs after the download: restores the content views, then chooses a display by fileType.
     * Every path starts from pdf_file.pdf in the previews directory.
     */
    @Override
    public void onDownloaded() {
        Log.e(this.logTag, "ATTVIEW onFileDownloaded");
        this.showProgress(false);

        // Same directory rule as onCreate and downloadPreview, so the file is looked for where the
        // download was asked to go.
        File dir = new File(this.getApplicationContext().getFilesDir(), "previews");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = new File(this.getApplicationContext().getExternalFilesDir(null), "previews");
        }

        String pdfFilePath = dir.getAbsolutePath() + "/pdf_file.pdf";
        File pdfFile = new File(pdfFilePath);

        // A missing file is treated as a password-protected document and the dialog is shown. The
        // code still falls through to the type branches below, each of which then logs FILE NOT
        // EXIST.
        if (!pdfFile.exists()) {
            Log.e(this.logTag, "x ATTVIEW onFileDownloaded ERROR! file not exist :: " + pdfFilePath);

            needsPassword = true;
            Log.e(this.logTag, "NEED PASSWORD!!");

            Log.e(this.logTag, "XXXXXXXXXX");

            if (needsPassword) {
                Log.e(this.logTag, "ASK PASSWORD");

                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setTitle("\u6b64\u6587\u4ef6\u53d7\u5bc6\u78bc\u4fdd\u8b77, \u8acb\u8f38\u5165\u5bc6\u78bc");

                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                builder.setView(input);

                builder.setPositiveButton("\u78ba\u5b9a",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the text, puts it into the extras as docpassword and
                                // replaces this activity with a new one. Transitions are turned
                                // off on both sides so the swap is not animated. The new onCreate
                                // appends the password as the last [@@] field.
                                docPassword = input.getText().toString();
                                Log.e(logTag, "docpassword: (entered)");

                                Bundle extras = getIntent().getExtras();
                                extras.putString("docpassword", docPassword);

                                Intent intent = new Intent(AttachmentViewActivity.this, AttachmentViewActivity.class);
                                intent.putExtras(extras);

                                finish();
                                overridePendingTransition(0, 0);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        });
                builder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog; the activity stays open with
                                // nothing loaded.
                                dialog.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        // pdf and pvdoc go to the PDF viewer in the final else. Image, text-like and all other
        // types are handled in this branch.
        if (!fileType.equals("pdf") && !fileType.equals("pvdoc")) {
            if (fileType.equals("image")) {
                if (pdfFile.exists()) {
                    try {
                        // The file is renamed to carry its real extension and shown by file URI.
                        // For example, fileExtension png gives pdf_file.png.
                        File imageFile = new File(dir + "/pdf_file." + fileExtension);
                        pdfFile.renameTo(imageFile);
                        pdfView.setVisibility(View.GONE);
                        htmlView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageURI(Uri.parse("file://" + dir + "/pdf_file." + fileExtension));

                        if (imageFile.isFile()) {
                            // delete the old one if exists
                            imageFile.delete();
                        }
                    } catch (Exception e) {
                        Log.e(this.logTag, "IMAGE ERROR: " + e.getMessage());
                        this.finish();
                    }
                } else {
                    Log.e(this.logTag, "* IMAGE ERROR: FILE NOT EXIST");
                }
            } else if (fileType.equals("html") || fileType.equals("htm") || fileType.equals("txt") || fileType.equals("log") || fileType.equals("csv")) {
                if (pdfFile.exists()) {
                    try {
                        Log.e(this.logTag, "HTML VIEW!");
                        File htmlFile = new File(dir + "/pdf_file.html");

                        // Removes an earlier pdf_file.html so the rename below gives this download
                        // that name.
                        if (htmlFile.isFile()) {
                            // delete the old one if exists
                            htmlFile.delete();
                        }

                        pdfFile.renameTo(htmlFile);

                        pdfView.setVisibility(View.GONE);
                        htmlView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);

                        WebSettings webSettings;
                        // Zoom is on, caching is off and form data is not saved. The cache is
                        // cleared and about:blank loaded first, because each download reuses the
                        // same file name.
                        htmlView.stopLoading();
                        htmlView.getSettings().setSupportZoom(true);
                        htmlView.getSettings().setBuiltInZoomControls(true);
                        webSettings = htmlView.getSettings();
                        webSettings.setCacheMode(htmlView.getSettings().LOAD_NO_CACHE);
                        htmlView.getSettings().setSaveFormData(false);

                        htmlView.clearCache(true);
                        htmlView.loadUrl("about:blank");
                        htmlView.loadUrl("file://" + dir.getAbsolutePath() + "/pdf_file.html");

                        htmlFile.isFile();
                    } catch (Exception e) {
                        Log.e(this.logTag, "HTML ERROR: " + e.getMessage());
                        this.finish();
                    }
                } else {
                    Log.e(this.logTag, "* HTML ERROR: FILE NOT EXIST");
                }
            } else {
                // Any other type is treated as a plain download. The file moves to the public
                // Downloads folder under its original name, a toast shows the path if the move
                // worked, and the activity closes either way.
                if (pdfFile.exists()) {
                    Log.e(this.logTag, "[" + this.fileType + "] * FILE : EXIST (" + pdfFile.getAbsolutePath() + ")");

                    try {
                        // For example, a fileName of report.docx gives the path
                        // Downloads/report.docx in public storage.
                        File newDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile() + "/" + this.fileName);
                        pdfFile.renameTo(newDir);

                        pdfView.setVisibility(View.GONE);
                        htmlView.setVisibility(View.GONE);
                        imageView.setVisibility(View.GONE);

                        if (newDir.isFile()) {
                            Toast.makeText(this.appContext, "\u6a94\u6848\u5df2\u7d93\u4e0b\u8f09\u5230: " + newDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();

                            Log.e(this.logTag, "File MOVE to: " + newDir.getAbsolutePath());
                        } else {
                            Log.e(this.logTag, "File MOVE ERROR!: " + newDir.getAbsolutePath());
                        }

                        this.finish();
                    } catch (Exception e) {
                        Log.e(this.logTag, "FILE ERROR: " + e.getMessage());
                        this.finish();
                    }
                } else {
                    Log.e(this.logTag, "* FILE ERROR: FILE NOT EXIST");
                }
            }
        } else {// pdf or pvdoc
            // pdf and pvdoc files are both rendered by the PDF viewer from the downloaded file.
            if (pdfFile.exists()) {
                Log.e(this.logTag, "DISPLAY PDF: file://" + pdfFilePath + " = " + pdfFile.length());

                // show PDF-----------------------------------------------
                try {

                    Log.e(this.logTag, "SHOW PDF!");

                    htmlView.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);

                    pdfView.setVisibility(View.VISIBLE);
                    previewFile = pdfFile;

                    // Configures swipe, double-tap zoom, page 0 as the first page, annotation
                    // rendering, no password and no scroll handle. Nothing is rendered until
                    // load() is called at the end.
                    PDFView.Configurator configurator = pdfView.fromFile(previewFile);
                    configurator.enableSwipe(true);
                    configurator.enableDoubletap(true);
                    configurator.defaultPage(0);
                    configurator.enableAnnotationRendering(true);
                    configurator.password(null);
                    configurator.scrollHandle(null);
                    configurator.onLoad(new com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            // Logs the page count that the viewer reports once loading completes.
                            Log.e(logTag, "nbPages: " + String.valueOf(nbPages));
                            new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/data/data/com.norlerio.armorxmail/previews/pdf_file.pdf").isFile();
                        }
                    });
                    // Any load error is treated as a password-protected document and opens a
                    // password dialog.
                    configurator.onError(new PdfPasswordPrompt() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(logTag, "PDF ERROR!" + t.getLocalizedMessage() + " / " + t.toString());

                            needsPassword = true;
                            Log.e(logTag, "NEED PASSWORD!!");

                            Log.e(logTag, "XXXXXXXXXX");

                            if(needsPassword) {
                                Log.e(logTag, "ASK PASSWORD");

                                AlertDialog.Builder builder = new AlertDialog.Builder(AttachmentViewActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                builder.setTitle("此文件受密碼保護, 請輸入密碼");

                                final EditText input = new EditText(AttachmentViewActivity.this);
                                input.setInputType(InputType.TYPE_CLASS_TEXT |
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                builder.setView(input);

                                // The positive button gets a PdfPasswordDialogListener built from
                                // this error listener and the input field.
                                builder.setPositiveButton("確定", new PdfPasswordDialogListener(this, input));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    });
                    configurator.load();

                } catch (Exception e) {
                    Log.e(this.logTag, "PDF ERROR: " + e.getMessage());
                    this.finish();
                }
                // end of show PDF-----------------------------
            } else {
                Log.e(this.logTag, "* PDF ERROR: FILE NOT EXIST");
            }
        }
    }

    /**
     * Required by AttachmentAdapterListener; this screen has no use for it.
     */
    @Override
    public void onDelete(HashMap<String, String> data) {

    }

    /**
     * Required by AttachmentAdapterListener; this screen ignores size changes.
     */
    @Override
    public void onSizeChanged(Integer contentHeight, Integer contentWidth) {

    }

    /**
     * A PDF error listener that can reach the enclosing activity through its activity field. The
     * PDF branch passes an instance of it to PdfPasswordDialogListener.
     */
    abstract class PdfPasswordPrompt implements com.github.barteksc.pdfviewer.listener.OnErrorListener {
        final AttachmentViewActivity activity = AttachmentViewActivity.this;
    }

}
