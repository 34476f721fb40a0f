/*
 * Address book action mode click handler that turns the checked contacts into one recipient string
 * and asks the user to confirm mailing them. Confirming hands the string to
 * AbookMailSendConfirmListener, which finishes the action mode and opens the composer. Cancelling
 * uses a listener that does nothing.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import app.model.Contact;

import com.norlerio.armorxmail.R;

import java.util.List;

class AbookDeleteClickListener implements View.OnClickListener
{
    final AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner;
    /**
     * Kept so the confirm listener can finish the selection mode after the user agrees.
     */
    final ActionMode actionMode;

    AbookDeleteClickListener(com.norlerio.armorxmail.activity.AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner, ActionMode actionMode) {
        this.owner = owner;
        this.actionMode = actionMode;
    }

    public void onClick(View view) {
        // When nothing is checked the click is ignored and no dialog opens.
        if (owner.fragment.adapter.getCheckedCount() > 0) {
            // 將勾選的聯絡人組成收件者字串
            List<Integer> checkedPositions = owner.fragment.adapter.getCheckedPositions();

            String recipients = "";

            // Walks the checked positions from last to first, so entries come out in reverse
            // order. Each entry is "username<email>," with a trailing comma, so two picks give
            // "B<b>,A<a>,".
            for (int i = checkedPositions.size() - 1; i >= 0; i--) {
                recipients += ((Contact) owner.fragment.contacts.get(checkedPositions.get(i))).getUsername() + "<" + ((Contact) owner.fragment.contacts.get(checkedPositions.get(i))).getEmail() + ">,";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(owner.fragment.context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setPositiveButton(owner.fragment.getText(R.string.prompt_confirm), new AbookMailSendConfirmListener(this, recipients));
            builder.setNegativeButton(owner.fragment.getText(R.string.prompt_cancel), new AbookDeleteCancelListener(this));
            builder.setTitle("提示");
            builder.setMessage("您確定寄送郵件給選擇的聯絡人?");
            builder.create().show();
        }
    }
}
