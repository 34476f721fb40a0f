/*
 * Dialog button listener for the mail view prompt; its click does nothing, so the button only
 * closes the dialog.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class MailviewCancelListener implements DialogInterface.OnClickListener
{
    MailviewCancelListener(MailviewActivity.PromptHandler owner)
    {
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
