/*
 * Click listener that hands its captured address to dialNumber on the activity reached through the
 * ContactFillTask.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Each click dials the number captured at construction.
 */
class RecipientAddressClickListener implements View.OnClickListener {
    /**
     * owner.owner.activity is followed at click time, so it uses the activity current then.
     */
    final ContactFillTask owner;
    final String address;

    RecipientAddressClickListener(final ContactFillTask owner, final String address) {
        this.owner = owner;
        this.address = address;
    }

    public void onClick(View v) {
        owner.owner.activity.dialNumber(address);
    }
}
