/*
 * Handles a choice in the address book dialog. It resets shared paging and group state, sets the
 * address book mode from the chosen item, then reloads the compose activity's address book.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class ComposePriorityListener implements DialogInterface.OnClickListener {
    private MailComposeActivity.ComposeDialogOwner owner;

    ComposePriorityListener(MailComposeActivity.ComposeDialogOwner owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Static page, group id and group index go back to their start values before any mode
        // change, so the reload does not reuse the earlier group or page.
        MailComposeActivity.currentPage = 1;
        MailComposeActivity.groupId = null;
        MailComposeActivity.groupIndex = 0;
        // Items 0, 1 and 2 map to modes "1", "2" and "3". Any other index keeps the previous mode
        // but still reloads.
        if (which == 0) {
            MailComposeActivity.addressBookMode = "1";
        } else if (which == 1) {
            MailComposeActivity.addressBookMode = "2";
        } else if (which == 2) {
            MailComposeActivity.addressBookMode = "3";
        }
        this.owner.activity.loadAddressBook(MailComposeActivity.addressBookMode);
    }
}
