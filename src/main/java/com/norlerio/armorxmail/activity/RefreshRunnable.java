/*
 * Runnable wrapper around the activity's mailListRefresher.refresh call, so the refresh can be
 * scheduled as a task.
 */
package com.norlerio.armorxmail.activity;

class RefreshRunnable implements Runnable {
    private MainActivity.MainActivityDeleteHandler owner;

    RefreshRunnable(MainActivity.MainActivityDeleteHandler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.activity.mailListRefresher.refresh();
    }
}
