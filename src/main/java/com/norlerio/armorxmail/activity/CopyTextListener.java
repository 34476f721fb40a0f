/*
 * Dialog handler that puts the captured text on the system clipboard, then shows a long toast
 * telling the user it was copied.
 */
package com.norlerio.armorxmail.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.ClipboardManager;
import android.widget.Toast;

class CopyTextListener implements DialogInterface.OnClickListener {
    private MainActivity.MainActivityDialogHandler owner;
    private String text;

    CopyTextListener(MainActivity.MainActivityDialogHandler owner, String text) {
        this.owner = owner;
        this.text = text;
    }

    public void onClick(DialogInterface dialog, int item) {
        //copy to clipboard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The clipboard service comes from the static MainActivity context, not from the
            // owner's activity, so that context must be set before a click.
            ClipboardManager clipboard = (ClipboardManager) MainActivity.activityContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) MainActivity.activityContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(this.owner.activity.getApplicationContext(), "已複製到剪貼簿", Toast.LENGTH_LONG).show();
    }
}
