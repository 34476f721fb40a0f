/*
 * Confirm button handler for the send-to-contacts dialog. It finishes the owner's action mode,
 * then passes the prebuilt recipient string to composeTo on the hosting AbookActivity.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class AbookMailSendConfirmListener implements DialogInterface.OnClickListener
{
    final AbookDeleteClickListener owner;
    final String recipients;

    AbookMailSendConfirmListener(AbookDeleteClickListener owner, String recipients) {
        this.owner = owner;
        this.recipients = recipients;
    }

    public void onClick(final DialogInterface dialogInterface, int which) {
        owner.actionMode.finish();
        // 通訊錄 -> 撰信
        ((AbookActivity)owner.owner.fragment.getActivity()).composeTo(recipients);
    }
}
