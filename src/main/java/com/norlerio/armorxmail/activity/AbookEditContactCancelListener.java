/*
 * Dialog button listener for the contact edit prompt; it keeps no state and its click does
 * nothing, so the button just closes the dialog.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class AbookEditContactCancelListener implements DialogInterface.OnClickListener
{
    AbookEditContactCancelListener(com.norlerio.armorxmail.activity.AbookEditContactActivity.EditPromptHandler owner)
    {
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
