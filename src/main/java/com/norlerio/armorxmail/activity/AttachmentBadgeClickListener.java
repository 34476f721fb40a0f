/*
 * Click listener for the attachment badge icon. On each click it finds the mail view's
 * NestedScrollView and posts a NestedScrollViewScrollRunnable built from this listener and that
 * view.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.norlerio.armorxmail.R;

class AttachmentBadgeClickListener implements View.OnClickListener {
    final MailviewLoadRunnable loader;

    AttachmentBadgeClickListener(final MailviewLoadRunnable loader) {
        this.loader = loader;
    }

    public void onClick(View v) {
        // The scroll view is looked up through the load runnable's owner activity on every click,
        // not stored at construction.
        NestedScrollView scrollLayout = loader.owner.activity.findViewById(
                R.id.mailviewNestedScrollView);
        // post queues the runnable on the view's message queue, so it runs after the click handler
        // returns instead of inside it.
        scrollLayout.post(new NestedScrollViewScrollRunnable(
                AttachmentBadgeClickListener.this, scrollLayout));
    }
}
