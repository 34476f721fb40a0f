/*
 * Downloads one file over HTTP into app storage and reports progress to an attachment listener.
 * Unless silent, it also reports to either a caller-supplied progress bar or a dialog built in the
 * constructor. The constructor only stores settings and prepares the progress UI. startTask
 * launches a background task that splits the stored URL, posts its query as the body with cookies,
 * streams the reply to a file and feeds byte counts to the listener. When the task ends,
 * successful or not, the progress UI is hidden and the listener is told the download finished.
 */
package app.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import app.mail.attachment.AttachmentAdapter;

import com.norlerio.armorxmail.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    public static final String TAG = "DownloadFileTask";

    private Context context;

    private String url;
    private String fileName;
    private AttachmentAdapter.AttachmentAdapterListener listener;
    private String currentFilename;
    /**
     * When set true before startTask, the reply's Content-Length is tried as the total size before
     * falling back to currentFilesizeraw.
     */
    public Boolean getLength = false;
    private Integer currentFilesizeraw;
    private DownloadTask contentTask;
    private ProgressDialog mProgressDialog;
    private ProgressBar mProgressBar;

    /**
     * silent is unboxed, so it must be non-null; when true no progress UI is kept and every later
     * progress call is skipped. A given progressBar takes priority, and only without one is a
     * dialog created; currentFilesizeraw is then unboxed, so it must be non-null too.
     */
    public FileDownloader(Context context, String url, String fileName, AttachmentAdapter.AttachmentAdapterListener listener, String currentFilename, Integer currentFilesizeraw, ProgressBar progressBar, String msg, String hoz, Boolean silent) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
        this.listener = listener;
        this.currentFilename = currentFilename;
        this.currentFilesizeraw = currentFilesizeraw;
        Log.e(TAG, "DownloadFileTask filename: " + fileName);
        if(!silent) {
            if (progressBar != null) {
                this.mProgressBar = progressBar;
            } else {
                this.mProgressDialog = new ProgressDialog(this.context);
                mProgressDialog.setTitle(currentFilename);

                if (msg != null && msg.length() > 0) {
                    mProgressDialog.setMessage(msg);
                } else {
                    mProgressDialog.setMessage("讀取中....");
                }

                mProgressDialog.setIndeterminate(true);

                // Only the exact string "hoz" selects a horizontal bar; null or any other value
                // gives a spinner.
                if (hoz != null && hoz.equals("hoz")) {
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                } else {
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }

                mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFD4D9D0")));

                mProgressDialog.setCancelable(true);

                // A size of zero or less leaves the dialog's default maximum; the maximum is set
                // again once the download has worked out its total.
                if (currentFilesizeraw > 0) mProgressDialog.setMax(currentFilesizeraw);

                // The handler is empty, so cancelling only closes the dialog; the download keeps
                // running and still calls the listener.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
            }
        }
    }

    /**
     * Runs the whole request off the UI thread and always returns null, so onPostExecute cannot
     * tell success from failure.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            File outputFile = null;
            try {
                Integer r = 0;
                if (mProgressDialog != null) {
                    mProgressDialog.setIndeterminate(false);
                } else if (mProgressBar != null) {
                    mProgressBar.setIndeterminate(false);
                }

                // the query (the encrypted AE request) travels as the POST body, not in the URL
                String[] request = FileDownloader.this.url.split("\\?", 2);
                URL url = new URL(request[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");

                MainActivity.Prefs prefs = new MainActivity.Prefs();
                String cookieValue = prefs.getStringPref("cookie", "");
                String username = prefs.getStringPref("username", "");
                // A stored server cookie sends both the server and user cookies; with only a
                // username, just the user cookie; with neither, no Cookie header at all.
                if (cookieValue.length() > 0) {
                    cookieValue = "ARMORXSERVERID=" + cookieValue + ";ARMORXUSERID=" + username + ";secure";
                    connection.setRequestProperty("Cookie", cookieValue);
                } else if (username.length() > 0) {
                    connection.setRequestProperty("Cookie", "ARMORXUSERID=" + username + ";secure");
                }
                if (request.length > 1) {
                    connection.setDoOutput(true);
                    OutputStream body = connection.getOutputStream();
                    body.write(request[1].getBytes("UTF-8"));
                    body.close();
                }
                connection.connect();

                InputStream input = connection.getInputStream();

                // Starts with a "previews" folder in internal storage and switches to the app's
                // external files folder whenever external storage is mounted; mkdir creates only
                // the last level.
                File outputDir = new File(context.getFilesDir(), "previews");

                boolean externalStorageMounted = "mounted".equals(Environment.getExternalStorageState());
                if (externalStorageMounted) {
                    outputDir = new File(context.getExternalFilesDir(null), "previews");
                }
                if (!outputDir.isDirectory()) {
                    outputDir.mkdir();
                }

                // A name starting with "/" is taken as an absolute path and bypasses the previews
                // folder.
                outputFile = new File(fileName.startsWith("/") ? fileName : outputDir.getAbsoluteFile() + "/" + fileName);
                OutputStream output = new FileOutputStream(outputFile);
                Log.e(TAG, "output file: " + outputDir.getAbsoluteFile() + "/" + fileName);
                int bytesRead = 0;
                byte[] buffer = new byte[1024];
                Integer fileSize = 0;
                if (getLength) {
                    fileSize = connection.getContentLength();
                }
                // getContentLength gives -1 when the server sends no length, so with no header, or
                // with getLength false, the caller's size is used: header absent and
                // currentFilesizeraw 5000 gives a total of 5000.
                if (fileSize <= 0) {
                    fileSize = FileDownloader.this.currentFilesizeraw;
                }
                if (mProgressDialog != null) {
                    mProgressDialog.setMax(fileSize);
                } else if (mProgressBar != null) {
                    mProgressBar.setMax(fileSize);
                }

                Log.e(TAG, "#2 filesize: " + fileSize);
                // The listener first sees (0, total), then the running count after each chunk of
                // up to 1024 bytes, and once more after the streams close.
                FileDownloader.this.listener.onSizeChanged(0, fileSize);
                while ((bytesRead = input.read(buffer)) != -1) {
                    r += bytesRead;

                    FileDownloader.this.listener.onSizeChanged(r, fileSize);

                    output.write(buffer, 0, bytesRead);

                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(r);
                    } else if (mProgressBar != null) {
                        mProgressBar.setProgress(r);
                    }
                }

                if (fileSize > 0) {
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(r);
                    } else if (mProgressBar != null) {
                        mProgressBar.setProgress(r);
                    }
                }

                output.flush();
                output.close();
                input.close();
                FileDownloader.this.listener.onSizeChanged(r, fileSize);
            } catch (Exception e) {
                Log.e(TAG, "FAIL!: " + e.getMessage());
                // no partial file stays behind: the listener finds the file missing, as after a refused request
                if (outputFile != null) {
                    outputFile.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Hides whichever progress UI the constructor chose, then always notifies the
            // listener.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            } else if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            FileDownloader.this.listener.onDownloaded();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog != null) {
                mProgressDialog.show();
            } else if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.setProgress(0);
            }
        }
    }

    /**
     * Each call makes a fresh task because an AsyncTask instance can execute only once;
     * contentTask always holds the latest one.
     */
    private void doRequest() {
        contentTask = new DownloadTask();
        contentTask.execute();
    }

    public void startTask() {
        doRequest();
    }
}
