/*
 * Dialog button listener for the mail view notice; it keeps no state and its click does nothing
 * beyond closing the dialog.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class MailviewDismissListener implements DialogInterface.OnClickListener
{
    MailviewDismissListener(MailviewActivity.NoticeHandler owner)
    {
    }

    public void onClick(DialogInterface dialogInterface, int whichButton)
    {
    }
}
