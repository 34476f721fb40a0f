/*
 * Confirm handler for deleting mail. It deletes the selected items through the activity, finishes
 * the action mode it was given, then shows a long toast saying the mail was deleted.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.norlerio.armorxmail.R;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private MainActivity.MainActivityDeleteHandler owner;
    private ActionMode mode;

    DeleteConfirmListener(MainActivity.MainActivityDeleteHandler owner, ActionMode mode) {
        this.owner = owner;
        this.mode = mode;
    }

    public void onClick(DialogInterface dialog, int id) {
        this.owner.activity.deleteSelected();
        // The action mode is finished only after deleteSelected returns, so selection ends once
        // the items are gone.
        this.mode.finish();
        Toast.makeText(this.owner.activity.getApplicationContext(), this.owner.activity.getText(R.string.mail_is_deleted), Toast.LENGTH_LONG).show();
    }
}
