/*
 * Runs on an IntentService worker thread and acts on an intent only while the static running flag
 * is false, setting the flag first so later intents do nothing while it stays true. The CHECKMAIL
 * action starts a static Timer that writes a log line every ten seconds. Two further action
 * strings pass their two string extras to private handlers. The flag and the timer are static, so
 * every instance in the process shares them.
 */
package com.norlerio.armorxmail.notification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class BackgroundService extends IntentService {

    private static final String ACTION_CHECKMAIL = "CHECKMAIL";
    private static final String FOO = "com.norlerio.armorxmail.activity.action.FOO";
    private static final String BAZ = "com.norlerio.armorxmail.activity.action.BAZ";
    private static final String EXTRA_PARAM1 = "com.norlerio.armorxmail.activity.extra.PARAM1";
    private static final String EXTRA_PARAM2 = "com.norlerio.armorxmail.activity.extra.PARAM2";
    /**
     * Static and run on its own Timer thread, so the schedule keeps going after onHandleIntent
     * returns and the worker thread is done; each CHECKMAIL start assigns a new Timer here.
     */
    static Timer timer;
    private String tag = getClass().getSimpleName();
    public static boolean running;


    public BackgroundService() {
        super("BackgroundService");
    }

    /**
     * Handles action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleFooAction(String param1, String param2) {
        // TODO: Handle action Foo
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Handles action Baz in the provided background thread with the provided
     * parameters.
     */
    private void handleBazAction(String param1, String param2) {
        // TODO: Handle action Baz
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag is set before the action is read, so an intent with a null or unknown action
        // still blocks any later intent from doing work while the flag stays true.
        if (!running) {
            running = true;
            if (intent != null) {
                final String action = intent.getAction();

                if (action != null) {
                    Log.e("BackgroundService", "** START BackgroundService , onHandleIntent: " + action);
                    if (action.equals(ACTION_CHECKMAIL)) {
                        timer = new Timer();
                        // First run after 1 ms, then one run every 10000 ms (10 s); each run only
                        // logs.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.e(tag, "** CHECK");
                            }
                        },1, 10000);

                    } else if (FOO.equals(action)) {


                        // getStringExtra returns null for a missing extra, and that null is passed
                        // on as it is.
                        final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                        final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                        handleFooAction(param1, param2);
                    } else if (BAZ.equals(action)) {
                        final String param1 = intent.getStringExtra(EXTRA_PARAM1);
                        final String param2 = intent.getStringExtra(EXTRA_PARAM2);
                        handleBazAction(param1, param2);
                    }
                }
            }
        }
    }
}
