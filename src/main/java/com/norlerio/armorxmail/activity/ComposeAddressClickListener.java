/*
 * Click handler that starts composing to the current contact. It builds the recipient as the
 * contact's username with the captured address in angle brackets, e.g. username Ann and address x
 * give Ann<x>.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

class ComposeAddressClickListener implements View.OnClickListener {
    private ContactFillTask owner;
    private String address;

    ComposeAddressClickListener(ContactFillTask owner, String address) {
        this.owner = owner;
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        this.owner.holder.activity.composeTo(this.owner.holder.activity.contact.getUsername() + "<" + this.address + ">");
    }
}
