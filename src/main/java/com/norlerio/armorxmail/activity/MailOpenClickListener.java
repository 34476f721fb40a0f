package com.norlerio.armorxmail.activity;

import android.view.View;

/**
 * Each click opens the folder id captured at construction.
 */
class MailOpenClickListener implements View.OnClickListener {
    private ContactFillTask owner;
    private String folderId;

    MailOpenClickListener(ContactFillTask owner, String folderId) {
        this.owner = owner;
        this.folderId = folderId;
    }

    @Override
    public void onClick(View v) {
        this.owner.holder.activity.openFolder(this.folderId);
    }
}
