/*
 * When the dialog is shown, its list adapter is replaced by a PriorityHighlightListAdapter
 * wrapping the original, so rows are recolored by the compose activity's address book mode.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

class PriorityDialogShowListener implements DialogInterface.OnShowListener {
    PriorityDialogShowListener(MailComposeActivity.ComposeDialogOwner owner) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ListView listView = ((AlertDialog) dialog).getListView();
        ListAdapter adapter = listView.getAdapter();
        listView.setAdapter(new PriorityHighlightListAdapter(this, adapter));
    }
}
