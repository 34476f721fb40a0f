/*
 * Runnable that sets clickCount on the owner's activity back to zero each time it runs.
 */
package com.norlerio.armorxmail.activity;

class ResetCounterRunnable implements Runnable {
    private MainActivity.MainActivityDialogHandler owner;

    ResetCounterRunnable(MainActivity.MainActivityDialogHandler owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.activity.clickCount = 0;
    }
}
