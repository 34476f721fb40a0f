/*
 * Click listener that opens a new message to the contact. It builds the recipient from the
 * contact's username followed by the address in angle brackets.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

class ReplyAddressClickListener implements View.OnClickListener {
    final ContactFillTask owner;
    final String address;

    ReplyAddressClickListener(final ContactFillTask owner, final String address) {
        this.owner = owner;
        this.address = address;
    }

    public void onClick(View v) {
        // No space is inserted; username "Ann" and address "a@b" give "Ann<a@b>". The contact is
        // read when the click happens.
        owner.owner.activity.composeTo(owner.owner.activity.contact.getUsername() + "<" + address + ">");
    }
}
