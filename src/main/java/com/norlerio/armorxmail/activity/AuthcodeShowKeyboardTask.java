/*
 * Timer task that, like AuthcodeShowKeyboardDelayTask, forces the soft keyboard open for
 * AuthcodeActivity's code input when the timer fires on its own thread.
 */
package com.norlerio.armorxmail.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

class AuthcodeShowKeyboardTask extends TimerTask
{
    final AuthcodeActivity owner;

    AuthcodeShowKeyboardTask(AuthcodeActivity owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        ((InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(owner.codeInput, InputMethodManager.SHOW_FORCED);
    }
}
