/*
 * Runnable for a failed login. It logs the server URL, saves the username and URL, blanks the
 * saved password and sets logined to 0. It then shows a toast asking the user to check the
 * username and password, and restarts the login screen.
 */
package com.norlerio.armorxmail.activity;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.norlerio.armorxmail.R;

class ShowLoginErrorTask implements Runnable {
    private LoginActivity.LoginTask owner;

    ShowLoginErrorTask(LoginActivity.LoginTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Log.e(this.owner.activity.logTag, "XXX0: " + this.owner.serverUrl);
        MainActivity.Prefs prefs = new MainActivity.Prefs();
        // Each value is committed right after it is put, before the toast and the new activity.
        prefs.putString("username", this.owner.username).commit();
        prefs.putString("password", "").commit();
        prefs.putString("url", this.owner.serverUrl).commit();
        prefs.putInt("logined", 0).commit();
        Toast.makeText(this.owner.activity.getApplicationContext(), this.owner.activity.getText(R.string.login_fail_checkusernamepassword), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this.owner.activity, LoginActivity.class);
        this.owner.activity.startActivity(intent);
        // finish closes the current screen, so the freshly started login activity takes its place.
        this.owner.activity.finish();
    }
}
