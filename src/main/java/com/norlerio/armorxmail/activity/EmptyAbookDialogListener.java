/*
 * Positive-button handler for the empty-address-book dialog. It does nothing, so a click only
 * closes the dialog, and the constructor ignores its argument.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class EmptyAbookDialogListener implements DialogInterface.OnClickListener {
    EmptyAbookDialogListener(final AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner) {
    }

    public void onClick(DialogInterface dialog, int id) {
        // Do Nothing
    }
}
