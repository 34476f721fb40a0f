/*
 * Button handler for the privacy policy dialog. A click unticks the login screen's privacy
 * checkbox, then cancels the dialog passed in.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.view.View;

/**
 * 不同意並取消勾選隱私權選項
 */
class RejectPolicyListener implements View.OnClickListener {
    private LoginActivity owner;
    private AlertDialog dialog;

    RejectPolicyListener(LoginActivity owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        owner.privacyCheckBox.setChecked(false);
        dialog.cancel();
    }
}
