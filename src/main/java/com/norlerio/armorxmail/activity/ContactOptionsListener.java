/*
 * Contact option handler on the login screen. Item 0 prefills the dialer with a fixed number, but
 * only when the device reports a ready SIM. Item 1 starts a mail app aimed at a fixed mailbox. If
 * no app can take either intent, the failure is logged under the activity's tag instead of
 * crashing.
 */
package com.norlerio.armorxmail.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

class ContactOptionsListener implements DialogInterface.OnClickListener {
    private LoginActivity owner;

    ContactOptionsListener(LoginActivity owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = null;
        switch (which) {
            case 0:
                //checking simcard state
                TelephonyManager manager;
                manager = (TelephonyManager) this.owner.getSystemService(Context.TELEPHONY_SERVICE);
                // With no telephony service, or a SIM that is absent, locked or not yet ready, the
                // click silently does nothing.
                if (manager != null) {
                    int sim_state = manager.getSimState();
                    if (sim_state == TelephonyManager.SIM_STATE_READY) {
                        intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+15555550100", null));
                    } else
                        return;
                } else
                    return;
                break;
            case 1:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "service@company.example", null));
                break;
            default:
                return;
        }
        // ActivityNotFoundException is thrown when no installed app handles the dial or mailto
        // intent; the log line names the tel or mailto URI that failed.
        try {
            this.owner.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(this.owner.logTag, "no app for " + intent.getData() + ": " + e.getMessage());
        }
    }
}
