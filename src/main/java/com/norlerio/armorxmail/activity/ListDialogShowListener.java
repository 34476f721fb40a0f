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
            ListView findView = ((AlertDialog) dialogInterface).getListView();
            ListAdapter adapter = findView.getAdapter();
            findView.setAdapter(new TintedListAdapter(this, adapter));
            findView.setSelection(MailComposeActivity.groupIndex);
        }
    }
