/*
 * Dialog button handler that ignores its owner and the click; the dialog's own button handling
 * closes it.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    NoOpDialogListener(MainActivity.MainActivityDialogHandler owner) {
    }

    public void onClick(DialogInterface dialog, int id) {
        // Automatically cancels
    }
}
