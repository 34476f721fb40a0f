/*
 * Positive-button handler for the authentication error dialog. It does nothing, so a click only
 * closes the dialog, and the constructor ignores its argument.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class AuthErrorDialogListener implements DialogInterface.OnClickListener {
    AuthErrorDialogListener(final AuthErrorRunnable owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Do nothing
    }
}
