/*
 * Handles a choice in the group-picker dialog. For address-book mode "1", "2" or "3" it takes the
 * group id from the personal, company or shared group list at the chosen position and records that
 * position. It then resets to page 1 and reloads the address book.
 */
package com.norlerio.armorxmail.activity;

import android.content.DialogInterface;

class QuestionPickListener implements DialogInterface.OnClickListener {

    final MailComposeActivity.ComposeDialogOwner owner;

    QuestionPickListener(MailComposeActivity.ComposeDialogOwner owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (MailComposeActivity.addressBookMode.equals("1")) {
            MailComposeActivity.groupId = MailComposeActivity.personalGroups.get(which).getQid();
            MailComposeActivity.groupIndex = which;
        } else if (MailComposeActivity.addressBookMode.equals("2")) {
            MailComposeActivity.groupId = MailComposeActivity.companyGroups.get(which).getQid();
            MailComposeActivity.groupIndex = which;
        } else if (MailComposeActivity.addressBookMode.equals("3")) {
            MailComposeActivity.groupId = MailComposeActivity.sharedGroups.get(which).getQid();
            MailComposeActivity.groupIndex = which;
        }

        // Any other mode leaves the group unchanged but still resets the page and reloads.
        MailComposeActivity.currentPage = 1;
        owner.activity.loadAddressBook(MailComposeActivity.addressBookMode);
    }
}
