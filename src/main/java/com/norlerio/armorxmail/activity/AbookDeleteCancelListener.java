/*
 * Dialog button listener that does nothing on click, so pressing the button only closes the
 * dialog.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class AbookDeleteCancelListener implements DialogInterface.OnClickListener
{
    AbookDeleteCancelListener(AbookDeleteClickListener owner)
    {
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
