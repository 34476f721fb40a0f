/*
 * Sync service: onStartCommand schedules a repeating Timer, and each tick rereads the preferences
 * and, when sync is on, fetches recent mail, refreshes the cached address book, or both. Both
 * requests join a command name, the saved credentials and options with '[@@]', AES-encrypt the
 * result with the static key and IV and send it to the saved server. Recent-mail replies become
 * one notification per message that opens MailviewActivity. The address-book download drives a
 * single progress notification through the listener callbacks. The static syncTimer and
 * syncRunning let onStartCommand and onDestroy replace or stop the schedule.
 */
package com.norlerio.armorxmail.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.mail.attachment.AttachmentAdapter;
import app.model.MailMessage;
import app.network.ApiClient;
import app.network.ApiService;
import app.network.FileDownloader;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.activity.MailviewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.AesCrypto;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckService extends Service implements AttachmentAdapter.AttachmentAdapterListener {

    /**
     * Static, so every constructor call overwrites them; both request builders read them to
     * encrypt their tokens.
     */
    private static String aesKey = "";
    private static String aesIv = "";
    /**
     * True while syncTimer holds a live schedule; onStartCommand sets it and onDestroy clears it.
     */
    public static boolean syncRunning = false;
    private static String logTag = "CheckService";
    static Timer syncTimer;
    SharedPreferences preferences = null;
    String channelId = "default";
    String syncChannelId = "default_sync";
    /**
     * Filled by the recent-mail reply callback and emptied at the end of showNotifications, so it
     * only holds messages between the two.
     */
    List<MailMessage> recentMails = new ArrayList<>();
    /**
     * One fixed id for the address-book progress notification, so each update replaces it and the
     * delayed cancel in onDownloaded removes it.
     */
    int notificationId = 65535;
    private NotificationManager notificationManager;
    /**
     * Set only on API 26 and above, in cacheAddressBook; onSizeChanged and onDownloaded use it
     * under the same version check, so cacheAddressBook has to run before them.
     */
    private NotificationCompat.Builder notificationBuilder;

    public CheckService() {
        // key and IV are each assembled from three hex-encoded fragments
        aesKey = MainActivity.decodeKey(new String(MainActivity.hexToBytes("3d593151")) + new String(MainActivity.hexToBytes("59706c52")) + new String(MainActivity.hexToBytes("454e5651")));
        aesIv = MainActivity.decodeKey(new String(MainActivity.hexToBytes("3d3d514b70")) + new String(MainActivity.hexToBytes("6b534b706b534b70")) + new String(MainActivity.hexToBytes("67434b6f67434b6f67434b")));
    }

    /**
     * Posts a progress notification on API 26 and above, builds an encrypted request URL from the
     * saved login and downloads the server's address-book database into the app database folder;
     * progress and completion come back through onSizeChanged and onDownloaded.
     */
    public void cacheAddressBook() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = syncChannelId;
            notificationManager = this.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(syncChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("SYNC");
            // A channel with no sound keeps the repeated progress updates quiet, along with
            // setOnlyAlertOnce below.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new NotificationCompat.Builder(this, syncChannelId);
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentTitle("通訊錄快取");
            notificationBuilder.setContentText("快取聯絡人中...");
            notificationBuilder.setColor(Color.parseColor("#CC0033"));
            notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_email_norlerio_red_24dp);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            // Determinate bar at 0 of 100 until onSizeChanged reports real byte counts.
            notificationBuilder.setProgress(100, 0, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        MainActivity.Prefs p = new MainActivity.Prefs();
        String username = p.getString("username", "");
        String password = p.getString("password", "");
        String urlbase = p.getString("url", "");

        // Strips one trailing slash and adds one back, so a base given as host/ or as host becomes
        // host/.
        ApiClient.BASE_URL = urlbase.replaceAll("/$", "") + "/";
        String urlToUse = "";
        String separator = "[@@]";
        try {
            // Fields in order: command, username, password, two empty fields, platform, one empty
            // field; with user u and password p the result is
            // addressbookgetalldb[@@]u[@@]p[@@][@@][@@]android[@@].
            String combined = String.join(separator, "addressbookgetalldb", username);
            combined = String.join(separator, combined, password);
            combined = String.join(separator, combined, "");
            combined = String.join(separator, combined, "");
            combined = String.join(separator, combined, "android");
            combined = String.join(separator, combined, "");
            String encrypted = AesCrypto.encrypt(aesKey, aesIv, combined);
            // The ciphertext is URL-encoded because it travels in the AE query parameter.
            urlToUse = urlbase + "/box_mobileapi?" + "AE=" + URLEncoder.encode(encrypted);
        } catch (Exception e) {
            Log.e(logTag, "AES ERROR: " + e.getMessage());
            e.printStackTrace();
        }

        // If encryption threw, urlToUse is still empty and no download starts.
        if (urlToUse.length() > 0) {
            Log.e(logTag, "快取通訊錄資料庫中");

            String tempfolder = getDatabasePath("addressbook.sqlite").getParent();

            try {
                File theDir = new File(tempfolder);
                if (!theDir.exists()) {
                    Log.e(logTag, "mkdirs: " + tempfolder);
                    theDir.mkdirs();
                }
            } catch (Exception e) {
                Log.e("creating DIR error: ", e.toString());
            }

            String outPutFileName = tempfolder + "/addressbook.sqlite";
            File outFilePath = new File(outPutFileName);
            // Removing the old copy first lets onDownloaded treat the file's existence as success.
            if (outFilePath.exists()) {
                outFilePath.delete();
            }

            // This service is passed as both the context and the listener, which is how
            // onSizeChanged and onDownloaded get called.
            FileDownloader fd = new FileDownloader(
                    this,
                    urlToUse,
                    outPutFileName,
                    this,
                    "",
                    0,
                    null,
                    "快取聯絡人中...",
                    "ver",
                    true
            );
            fd.getLength = true;
            fd.startTask();

        }
    }

    /**
     * Shows the final progress at 100 of 100 with a done or failed text, logs the time, then
     * removes the notification 5 s later.
     */
    @Override
    public void onDownloaded() {
        // a failed download leaves no file behind
        boolean cached = getDatabasePath("addressbook.sqlite").exists();
        Log.e(logTag, cached ? "快取完成" : "快取失敗");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setContentText(cached ? "快取完成" : "快取失敗");
            notificationBuilder.setProgress(100, 100, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = sdf.format(new Date());
        Log.e(logTag, "* cacheContactDatabase -> " + currentDateTime);
        // The 5000 ms delay leaves the finished state on screen before it is cancelled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // the progress notification only exists on API 26 and above
                if (notificationManager != null) {
                    notificationManager.cancel(notificationId);
                }
            }
        }, 5000);
    }

    /**
     * Required by AttachmentAdapterListener; this service does nothing here.
     */
    @Override
    public void onDelete(HashMap<String, String> row) {

    }

    @Override
    public void onPreview(HashMap<String, String> attachment) {
    }

    /**
     * Asks the server for recent messages in the given folders and passes those marked recent to
     * showNotifications; the call is asynchronous, so this returns before any reply.
     */
    public void fetchRecentMessages(Set<String> folders) {
        String recent_check_folders = "";
        List<String> list = new ArrayList<String>();
        for (String folder : folders) {
            list.add(folder.trim());
        }
        // Trimmed names are joined with '[|@]' in reverse of the Set's iteration order: a set
        // iterated as INBOX, Sent gives Sent[|@]INBOX, and an empty set gives an empty string.
        Collections.reverse(list);
        recent_check_folders = TextUtils.join("[|@]", list);

        MainActivity.Prefs p = new MainActivity.Prefs();
        String token = "";
        String username = p.getString("username", "");
        String password = p.getString("password", "");
        String urlbase = p.getString("url", "");

        ApiClient.BASE_URL = urlbase.replaceAll("/$", "") + "/";

        // Called after BASE_URL is set and before getClient creates the service.
        ApiClient.resetClient();
        ApiService service = ApiClient.getClient().create(ApiService.class);
        // Sent as the count field, always 1 here.
        int count = 1;
        String separator = "[@@]";

        try {
            // Fields in order: command, username, password, folder list, count, empty, platform,
            // the literal uuid, empty. If encryption throws, token stays empty and the request is
            // still sent with it.
            String combined = String.join(separator, "messagelistrecent", username);
            combined = String.join(separator, combined, password);
            combined = String.join(separator, combined, recent_check_folders);
            combined = String.join(separator, combined, String.valueOf(count));
            combined = String.join(separator, combined, "");
            combined = String.join(separator, combined, "android");
            combined = String.join(separator, combined, "uuid");
            combined = String.join(separator, combined, "");
            token = AesCrypto.encrypt(aesKey, aesIv, combined);
        } catch (Exception e) {
            Log.e(logTag, "AES ERROR: " + e.getMessage());
            e.printStackTrace();
        }


        Call<List<MailMessage>> call = service.BOXgetInbox(token);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Taken when the request is sent, not when the reply arrives; it is only logged.
        String currentDateTime = sdf.format(new Date());

        call.enqueue(new Callback<List<MailMessage>>() {
            @Override
            public void onResponse(Call<List<MailMessage>> call, Response<List<MailMessage>> response) {
                // Retrofit gives a null body for an unsuccessful reply; the status code is logged
                // and recentMails is left as it was.
                if (response.body() == null) {
                    Log.e(logTag, "EROR: " + response.code());
                    return;
                }
                // The field list is reused, so it is cleared before only the messages whose
                // isRecent() is true are added.
                recentMails.clear();
                for (MailMessage msg : response.body()) {
                    if (msg.isRecent()) {
                        Log.e(logTag, msg.getSubject());
                        recentMails.add(msg);
                    }
                }
                Log.e(logTag, "* getRecentMail -> " + currentDateTime + " - " + recentMails.size());
                // Passes the field itself, which showNotifications reverses and then clears.
                showNotifications(recentMails);
            }

            @Override
            public void onFailure(Call<List<MailMessage>> call, Throwable t) {
                Log.e(logTag, "EROR: " + t.getMessage());
            }
        });
    }

    /**
     * Posts one notification per message. The message id serves as both the notification id and
     * the PendingIntent request code, so a later check that shows the same mail replaces its
     * notice instead of adding another.
     */
    void showNotifications(List<MailMessage> recentMails) {
        Log.e(logTag, "messageShowNotify");
        // Reversed in place, so notices are posted in the opposite order to the server's reply.
        Collections.reverse(recentMails);
        for (MailMessage msg : recentMails) {
            int mailId = msg.getId();
            // Removes every <...> part: 'Ann <addr>' becomes 'Ann', while '<addr>' alone becomes
            // empty and falls back to the full From value.
            String displayName = msg.getFrom().replaceAll("\\<[^>]*>", "").trim();
            if (displayName.length() <= 0) {
                displayName = msg.getFrom();
            }

            String subject = msg.getSubject();
            String message = msg.getMessage();
            String timestampstring = msg.getTimestamp();
            String foldername = msg.getFoldername();
            // The extras carry the message id, folder and header fields to MailviewActivity, with
            // each boolean flag stored as 1 or 0.
            Bundle extras = new Bundle();
            extras.putInt("messageid", msg.getId());
            extras.putString("folderid", msg.getFolder());
            extras.putString("subject", msg.getSubject());
            extras.putString("from", msg.getFrom());

            String picture = msg.getPicture();
            extras.putString("picture", picture);
            extras.putInt("color", msg.getColor());
            if (msg.withAttachment()) {
                extras.putInt("attachment", 1);
            } else {
                extras.putInt("attachment", 0);
            }
            if (msg.isImportant()) {
                extras.putInt("important", 1);
            } else {
                extras.putInt("important", 0);
            }
            if (msg.isForwarded()) {
                extras.putInt("forwarded", 1);
            } else {
                extras.putInt("forwarded", 0);
            }
            if (msg.isAnswered()) {
                extras.putInt("answered", 1);
            } else {
                extras.putInt("answered", 0);
            }
            Intent mailviewIntent = new Intent(this, MailviewActivity.class);
            mailviewIntent.putExtras(extras);
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent for the same mail id take these
            // new extras.
            PendingIntent reader = PendingIntent.getActivity(this,
                    mailId, mailviewIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = null;
            // A null or empty picture leaves bitmap null, so the notice has no large icon;
            // decodeByteArray also returns null for bytes that are not an image.
            if (picture != null && picture.length() > 0) {
                try {
                    byte[] decodedString = Base64.decode(picture, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                } catch (IllegalArgumentException e) {
                    // not base64: the notice shows no picture
                }
            }

            NotificationManager mNotificationManager = null;
            NotificationCompat.Builder mBuilder = null;
            // Channels exist from API 26; the same high-importance channel is registered for every
            // message, and registering an id that already exists does not reset its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = channelId;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setDescription("CHECK_MAIL");
                mNotificationManager = getSystemService(NotificationManager.class);
                mNotificationManager.createNotificationChannel(mChannel);

                mBuilder = new NotificationCompat.Builder(this, channelId);
                mBuilder.setTicker("@NorleRio 新信檢查");
                mBuilder.setSmallIcon(R.drawable.ic_email_norlerio_red_24dp);
                mBuilder.setColor(Color.parseColor("#CC0033"));
                mBuilder.setLargeIcon(bitmap);
                mBuilder.setContentTitle(displayName);
                mBuilder.setContentText(subject);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(subject);
                bigTextStyle.bigText(foldername + ", " + timestampstring + ", " + message);
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setContentIntent(reader);
                mBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                mNotificationManager.notify(mailId, mBuilder.build());
            } else {
                mBuilder = new NotificationCompat.Builder(this);
                mBuilder.setTicker("新信檢查");
                mBuilder.setSmallIcon(R.drawable.ic_email_norlerio_red_24dp);
                mBuilder.setColor(Color.parseColor("#CC0033"));
                mBuilder.setLargeIcon(bitmap);
                mBuilder.setContentTitle(displayName);
                mBuilder.setContentText(subject);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(subject);
                bigTextStyle.bigText(foldername + ", " + timestampstring + ", " + message);
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setContentIntent(reader);
                mBuilder.setAutoCancel(true);
                mBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

                Notification notification = mBuilder.build();
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(mailId, notification);
            }
        }
        // Empties the caller's list, which is the recentMails field when called from the reply
        // callback.
        recentMails.clear();
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Download progress callback: for example, progress 512 with maximum 2048 fills a quarter of
     * the bar and shows both sizes in the text; setProgress takes the maximum first.
     */
    @Override
    public void onSizeChanged(Integer progress, Integer maximum) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setContentText("下載中.. (" + MainActivity.formatSize(progress, true) + "/" + MainActivity.formatSize(maximum, true) + ")");
            notificationBuilder.setProgress(maximum, progress, false);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Stops the sync schedule and clears the flag, so the next onStartCommand builds a new timer.
     */
    @Override
    public void onDestroy() {
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        syncRunning = false;
    }

    /**
     * Lets a client bound in the same process call methods on this service instance directly.
     */
    public class LocalBinder extends Binder {
        public CheckService getService() {
            return CheckService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Reads the sync settings and (re)starts the repeating sync timer; START_STICKY lets the
     * system recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(logTag, "## onStartCommand");

        preferences = this.getSharedPreferences("com.norlerio.armorxmail_preferences", Context.MODE_PRIVATE);
        boolean sync_enable = preferences.getBoolean("sync_enable", false);
        boolean sync_check_message = preferences.getBoolean("sync_check_message", false);
        boolean sync_check_addressbook_db = preferences.getBoolean("sync_check_addressbook_db", false);
        // Stops early only when sync is off but at least one check is on; with all three off the
        // timer is still scheduled, and each tick then does nothing because sync_enable is checked
        // again.
        if (!sync_enable && (sync_check_message || sync_check_addressbook_db)) {
            return Service.START_NOT_STICKY;
        }

        String raw_sync_frequency = preferences.getString("sync_frequency", "300");
        // The frequency is saved in seconds as a string: '300' gives 300000 ms. A non-numeric
        // value throws NumberFormatException, and zero or a negative value makes schedule throw
        // IllegalArgumentException.
        int sync_frequency = Integer.valueOf(raw_sync_frequency) * 1000;
        Log.e(logTag, "Started for AUTO , raw_sync_frequency: " + raw_sync_frequency);
        // Any earlier schedule is cancelled, so only one timer runs after each start.
        if (syncRunning) {
            syncTimer.cancel();
            syncRunning = false;
        }
        if (!syncRunning) {
            Log.e(logTag, "OK, NOT isIntentServiceRunning!");
            syncRunning = true;
            syncTimer = new Timer();
            // First tick after 1 ms, then one every sync_frequency ms on the Timer's own thread.
            // Settings are reread on each tick, so switches take effect without a restart, but a
            // new frequency needs another onStartCommand.
            syncTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    preferences = CheckService.this.getSharedPreferences("com.norlerio.armorxmail_preferences", Context.MODE_PRIVATE);

                    boolean sync_enable = preferences.getBoolean("sync_enable", false);
                    if (sync_enable) {
                        boolean sync_check_message = preferences.getBoolean("sync_check_message", false);
                        boolean sync_check_addressbook_db = preferences.getBoolean("sync_check_addressbook_db", false);
                        Set<String> defaultFolderNames = new HashSet<>();
                        defaultFolderNames.add("INBOX");
                        // INBOX is used only when no folder set has been saved.
                        Set<String> folderNames = preferences.getStringSet("sync_check_message_folders", defaultFolderNames);

                        if (sync_check_message) {
                            fetchRecentMessages(folderNames);
                        }
                        if (sync_check_addressbook_db) {
                            cacheAddressBook();
                        }
                    }
                }
            }, 1, sync_frequency);
        } else {
            Log.e(logTag, "FAIL, isIntentServiceRunning!");
        }

        return Service.START_STICKY;
    }
}
