/*
 * Runs after a successful authentication. It shows a confirmation dialog, starts MainActivity with
 * request code 1 and then finishes the auth code activity.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.content.Intent;

import com.norlerio.armorxmail.R;

class AuthSuccessRunnable implements Runnable {
    final AuthcodeActivity owner;

    AuthSuccessRunnable(final AuthcodeActivity owner) {
        this.owner = owner;
    }

    public void run() {
                // The dialog is built on owner, the same activity that finish() closes a few lines
                // below.
                AlertDialog.Builder builder = new AlertDialog.Builder(owner, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                builder.setPositiveButton(owner.getText(R.string.prompt_confirm),
                        new AuthSuccessDialogListener(AuthSuccessRunnable.this));
                builder.setTitle(owner.getText(R.string.prompt_title));
                builder.setMessage("認證成功");
                AlertDialog dialog = builder.create();

                dialog.show();

                Intent intent = new Intent(owner, MainActivity.class);
                // startActivityForResult is called before finish(), so MainActivity is launched
                // from the still-running auth code activity.
                owner.startActivityForResult(intent, 1);
                owner.finish();
    }
}
