/*
 * Runnable that scrolls the given NestedScrollView all the way to the bottom with
 * fullScroll(FOCUS_DOWN); only the scroll view is kept.
 */
package com.norlerio.armorxmail.activity;

import android.view.View;

import androidx.core.widget.NestedScrollView;

class NestedScrollViewScrollRunnable implements Runnable
{

    final NestedScrollView scrollView;

    NestedScrollViewScrollRunnable(AttachmentBadgeClickListener owner, NestedScrollView scrollView)
    {
        super();
        this.scrollView = scrollView;
    }

    public void run()
    {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
