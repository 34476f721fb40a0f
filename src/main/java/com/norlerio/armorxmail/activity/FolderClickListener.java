/*
 * Holds a task and a number string. On click it reaches the activity through the task's holder and
 * passes the number to dialNumber unchanged.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Each click dials the number captured at construction.
 */
class FolderClickListener implements View.OnClickListener {
    private ContactFillTask owner;
    private String number;

    FolderClickListener(ContactFillTask owner, String number) {
        this.owner = owner;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        this.owner.holder.activity.dialNumber(this.number);
    }
}
