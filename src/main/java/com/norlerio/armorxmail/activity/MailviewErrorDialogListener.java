/*
 * Positive-button handler for the mail view error dialog. It does nothing, so a click only closes
 * the dialog, and the constructor ignores its argument.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class MailviewErrorDialogListener implements DialogInterface.OnClickListener {
    MailviewErrorDialogListener(final MailviewActivity.MailviewDialogOwner owner) {
    }

    public void onClick(DialogInterface dialog, int id) {
        // Do Nothing
    }
}
