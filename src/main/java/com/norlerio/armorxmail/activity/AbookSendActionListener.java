/*
 * Dialog button handler that closes the address book action mode and then opens the composer on
 * the hosting AbookActivity. The recipient string is fixed when the handler is built. It does the
 * same work as AbookMailSendConfirmListener but holds the callback and action mode directly.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

import androidx.appcompat.view.ActionMode;

class AbookSendActionListener implements DialogInterface.OnClickListener
{
    final AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner;
    final ActionMode actionMode;
    final String recipients;

    AbookSendActionListener(com.norlerio.armorxmail.activity.AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner, ActionMode actionMode, String recipients) {
        this.owner = owner;
        this.actionMode = actionMode;
        this.recipients = recipients;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // Ends the selection mode before the activity switches to composing.
        this.actionMode.finish();
        // 通訊錄 -> 撰信
        ((AbookActivity)this.owner.fragment.getActivity()).composeTo(recipients);
    }
}
