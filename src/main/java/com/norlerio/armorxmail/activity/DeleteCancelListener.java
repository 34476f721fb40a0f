/*
 * Negative-button handler for the delete dialog. It ignores its owner and the click, leaving
 * closing to the dialog's own button handling.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class DeleteCancelListener implements DialogInterface.OnClickListener {
    DeleteCancelListener(MainActivity.MainActivityDeleteHandler owner) {
    }

    public void onClick(DialogInterface dialog, int id) {
        // Automatically cancels
    }
}
