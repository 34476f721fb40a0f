/*
 * When a list-style AlertDialog is shown, this wraps its list view's adapter in a
 * TintedListAdapter and scrolls the list to the position held in the static
 * MailComposeActivity.groupIndex.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

class ListDialogShowListener implements DialogInterface.OnShowListener {
        ListDialogShowListener(MailComposeActivity.ComposeDialogOwner composeDialogOwner) {
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            ListView listView = ((AlertDialog) dialogInterface).getListView();
            ListAdapter adapter = listView.getAdapter();
            listView.setAdapter(new TintedListAdapter(this, adapter));
            listView.setSelection(MailComposeActivity.groupIndex);
        }
    }
