package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Tapping a Bcc address opens the shared address options for that address.
 */
class BccAddressClickListener implements View.OnClickListener {
    final ContactFillTask owner;
    final String address;

    BccAddressClickListener(final ContactFillTask owner, final String address) {
        this.owner = owner;
        this.address = address;
    }

    public void onClick(View v) {
        owner.owner.activity.showAddressOptions(address);
    }
}
