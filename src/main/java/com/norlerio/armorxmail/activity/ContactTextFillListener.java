/*
 * Dialog button handler that copies the value stored by ContactSelectListener into the target text
 * field. Both hold the same array, so slot 0 is read only at the moment the button is pressed and
 * reflects the latest pick.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;
import android.widget.EditText;

class ContactTextFillListener implements DialogInterface.OnClickListener
{
    final EditText targetText;
    final String[] selectedValue;
    
    ContactTextFillListener(final com.norlerio.armorxmail.activity.MailComposeActivity.RecipientPicker owner, final EditText targetText, final String[] selectedValue) {
        this.targetText = targetText;
        this.selectedValue = selectedValue;
    }
    
    public void onClick(final DialogInterface dialogInterface, final int which) {
        this.targetText.setText(this.selectedValue[0]);
    }
}
