/*
 * Runnable that scrolls the given NestedScrollView to the end of its content with
 * fullScroll(FOCUS_DOWN); the owner argument is not kept.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

import androidx.core.widget.NestedScrollView;

class ScrollNestedViewRunnable implements Runnable {
    /**
     * View to scroll, captured when the runnable is posted.
     */
    final NestedScrollView scrollView;

    ScrollNestedViewRunnable(final AttachmentCountClickListener owner, final NestedScrollView view) {
        this.scrollView = view;
    }

    public void run() {
        // Scroll downwards towards the attachment list
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
