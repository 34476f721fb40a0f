/*
 * Runs when the photo-clearing dialog is confirmed. It marks the edited contact's photo as
 * cleared, empties the photo name and bytes, shows the default person icon, closes the dialog and
 * shows a short toast.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.norlerio.armorxmail.R;

class ClearImageListener implements DialogInterface.OnClickListener {

    final AbookEditContactActivity.EditContactListener owner;

    ClearImageListener(AbookEditContactActivity.EditContactListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        AbookEditContactActivity activity = owner.activity;
        activity.photoCleared = Boolean.TRUE;
        activity.photoName = "";
        activity.photoData = null;
        activity.photoView.setImageResource(R.drawable.ic_person_white_24dp);
        // The dialog is dismissed through the activity's stored dialog field, not through the
        // dialog argument.
        owner.activity.clearDialog.dismiss();
        Toast.makeText(owner.activity, "圖片清除完成", Toast.LENGTH_SHORT).show();
    }
}
