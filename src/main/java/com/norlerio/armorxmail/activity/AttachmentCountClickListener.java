/*
 * Click listener for the attachment count text in the badge. Each click posts a
 * ScrollNestedViewRunnable, which scrolls the mail view's NestedScrollView to the bottom of its
 * content.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.norlerio.armorxmail.R;

class AttachmentCountClickListener implements View.OnClickListener {
    final MailviewLoadRunnable loader;

    AttachmentCountClickListener(final MailviewLoadRunnable loader) {
        this.loader = loader;
    }

    public void onClick(View v) {
        // The scroll view is found on each click through loader.owner.activity.
        NestedScrollView scrollLayout = loader.owner.activity.findViewById(
                R.id.mailviewNestedScrollView);
        scrollLayout.post(new ScrollNestedViewRunnable(AttachmentCountClickListener.this, scrollLayout));
    }
}
