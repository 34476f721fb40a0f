package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Tapping a forward address opens the shared address options for that address.
 */
class ForwardAddressClickListener implements View.OnClickListener {
    final ContactFillTask owner;
    final String address;

    ForwardAddressClickListener(final ContactFillTask owner, final String address) {
        this.owner = owner;
        this.address = address;
    }

    public void onClick(View v) {
        owner.owner.activity.showAddressOptions(address);
    }
}
