/*
 * Click handler that calls loadContact on the activity behind the owning task's holder, ignoring
 * the clicked view.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    ContactFillTask owner;

    RefreshClickListener(ContactFillTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.holder.activity.loadContact();
    }
}
