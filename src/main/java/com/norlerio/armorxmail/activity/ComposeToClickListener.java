package com.norlerio.armorxmail.activity;

import android.view.View;

class ComposeToClickListener implements View.OnClickListener {
    private ContactFillTask owner;
    private String address;

    ComposeToClickListener(ContactFillTask owner, String address) {
        this.owner = owner;
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        // Recipient is username followed directly by the address in angle brackets, e.g. "u" and
        // "a@b" give "u<a@b>".
        this.owner.holder.activity.composeTo(this.owner.holder.activity.contact.getUsername() + "<" + this.address + ">");
    }
}
