/*
 * Runnable that, each time it runs, refreshes the adapter of the fragment that owns the given
 * action-mode callback, following the chain from the callback at run time.
 */
package com.norlerio.armorxmail.activity;

class AbookRefreshRunnable implements Runnable {
    final AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner;

    AbookRefreshRunnable(final AbookActivity.AddressbookFragment.AddressbookActionModeCallback owner) {
        this.owner = owner;
    }

    public void run() {
        owner.fragment.adapter.refresh();
    }
}
