/*
 * Click handler that calls loadContact on the activity reached through the owning task's holder,
 * using nothing from the clicked view.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

class ActionClickListener implements View.OnClickListener {
    ContactFillTask owner;

    ActionClickListener(ContactFillTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.holder.activity.loadContact();
    }
}
