/*
 * Button handler for the privacy policy dialog. A click ticks the login screen's privacy checkbox,
 * then cancels the dialog it was built with, in that order.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.view.View;

/**
 * 同意並勾選隱私權選項
 */
class AcceptPolicyListener implements View.OnClickListener {
    private LoginActivity owner;
    private AlertDialog dialog;

    AcceptPolicyListener(LoginActivity owner, AlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        owner.privacyCheckBox.setChecked(true);
        dialog.cancel();
    }
}
