/*
 * Timer task that forces the soft keyboard open for the owning AuthcodeActivity's code input
 * field. run executes on the Timer's own thread, not the UI thread.
 */
package com.norlerio.armorxmail.activity;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.TimerTask;

class AuthcodeShowKeyboardDelayTask extends TimerTask
{
    final AuthcodeActivity owner;
    AuthcodeShowKeyboardDelayTask(AuthcodeActivity owner)
    {
        super();
        this.owner = owner;
    }

    public void run()
    {
        ((InputMethodManager) owner.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.owner.codeInput, InputMethodManager.SHOW_FORCED);
    }
}
