/*
 * List item click handler for the recipient picker that writes the chosen recipient as "name
 * <email>" into slot 0 of a shared one-element array. ContactTextFillListener reads that same
 * slot.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

import app.model.Recipient;

class ContactSelectListener implements DialogInterface.OnClickListener
{
    final String[] selectedValue;
    
    ContactSelectListener(final com.norlerio.armorxmail.activity.MailComposeActivity.RecipientPicker owner, final String[] selectedValue) {
        this.selectedValue = selectedValue;
    }
    
    public void onClick(final DialogInterface dialogInterface, final int which) {
        // which is the clicked row index, so the dialog's rows must be in the same order as
        // MainActivity.recipients.
        final Recipient recipient = MainActivity.recipients.get(which);
        this.selectedValue[0] = recipient.getName() + " <" + recipient.getEmail() + ">";
    }
}
