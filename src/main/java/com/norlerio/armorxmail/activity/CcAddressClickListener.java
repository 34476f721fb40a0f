package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Tapping a Cc address opens the same address options as the other header fields.
 */
class CcAddressClickListener implements View.OnClickListener {
    final ContactFillTask owner;
    final String address;

    CcAddressClickListener(final ContactFillTask owner, final String address) {
        this.owner = owner;
        this.address = address;
    }

    public void onClick(View v) {
        owner.owner.activity.showAddressOptions(address);
    }
}
