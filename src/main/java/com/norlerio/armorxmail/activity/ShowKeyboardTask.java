/*
 * TimerTask that asks the input method manager to show the soft keyboard for the auth code field.
 * It reaches the activity through AuthErrorRunnable's owner and runs on the Timer's thread after
 * the delay that AuthErrorRunnable sets.
 */
package com.norlerio.armorxmail.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

class ShowKeyboardTask extends TimerTask {
    final AuthErrorRunnable owner;

    ShowKeyboardTask(final AuthErrorRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager) owner.owner.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though the user did not tap the field.
        imm.showSoftInput(owner.owner.codeInput, InputMethodManager.SHOW_FORCED);
    }
}
