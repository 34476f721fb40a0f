/*
 * Positive-button handler for the authentication success dialog. It does nothing, so the button
 * only closes the dialog.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class AuthSuccessDialogListener implements DialogInterface.OnClickListener {
    AuthSuccessDialogListener(final AuthSuccessRunnable owner) {
    }

    public void onClick(DialogInterface dialog, int id) {
        // Do nothing
    }
}
