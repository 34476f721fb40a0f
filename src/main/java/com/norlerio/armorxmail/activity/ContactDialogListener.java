/*
 * Dialog item handler for the contact menu. Item 0 opens the dialer with a fixed phone number, and
 * item 1 opens a mail app addressed to a fixed service mailbox.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ContactDialogListener implements DialogInterface.OnClickListener {
    private MainActivity.MainActivityDialogHandler owner;

    ContactDialogListener(MainActivity.MainActivityDialogHandler owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = null;
        switch (which) {
            case 0:
                intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15555550100", null));
                break;
            case 1:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "service@company.example", null));
                break;
            // Any other item returns before startActivity, so startActivity is never reached with
            // a null intent.
            default:
                return;
        }
        this.owner.activity.startActivity(intent);
    }
}
