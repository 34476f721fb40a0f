/*
 * Positive-button handler for a mail view dialog. It does nothing, so a click only closes the
 * dialog, and the constructor ignores its argument.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class MailviewDialogListener implements DialogInterface.OnClickListener {
    MailviewDialogListener(final MailviewActivity.MailviewDialogOwnerB owner) {
    }

    public void onClick(DialogInterface dialog, int id) {
        // Do Nothing
    }
}
