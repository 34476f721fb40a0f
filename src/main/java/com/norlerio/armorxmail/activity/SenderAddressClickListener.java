package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Tapping the sender address opens the shared address options for that address.
 */
class SenderAddressClickListener implements View.OnClickListener {
    final ContactFillTask owner;
    final String address;

    SenderAddressClickListener(final ContactFillTask owner, final String address) {
        this.owner = owner;
        this.address = address;
    }

    public void onClick(View v) {
        owner.owner.activity.showAddressOptions(address);
    }
}
