/*
 * Accepts nested scrolls with a vertical axis and relays three callbacks to subclasses with a
 * direction sign: unconsumed scroll with its running total, pre-scroll with the last known
 * direction, and fling with the sign of its velocity. Two fields carry state between callbacks of
 * the same behavior instance.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * 將巢狀捲動轉為上下方向（1 = 向下捲動內容，-1 = 向上）交給子類別
 */
public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Sum of unconsumed dy in the current direction: +10 then +5 gives 15, and a following -4
     * resets it and gives -4.
     */
    private int totalDyUnconsumed = 0;
    /**
     * Sign of the last nonzero pre-scroll dy; stays 0 until one arrives and is passed on unchanged
     * when dy is 0.
     */
    private int scrollDirection = 0;

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void onVerticalScroll(CoordinatorLayout coordinatorLayout, V child, int direction, int currentOverScroll, int totalOverScroll);

    public abstract void onVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int scrollDirection);

    protected abstract boolean onVerticalFling(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY, int scrollDirection);

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        // Only vertical scrolls start here, so this behavior receives no later nested callbacks
        // for horizontal-only ones.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        if (dyUnconsumed == 0) {
            return;
        }
        // The running total restarts whenever the overscroll changes direction.
        if ((dyUnconsumed > 0) != (totalDyUnconsumed > 0)) {
            totalDyUnconsumed = 0;
        }
        totalDyUnconsumed += dyUnconsumed;
        onVerticalScroll(coordinatorLayout, child, dyUnconsumed > 0 ? 1 : -1, dyUnconsumed, totalDyUnconsumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        if (dy != 0) {
            scrollDirection = dy > 0 ? 1 : -1;
        }
        onVerticalPreScroll(coordinatorLayout, child, target, dx, dy, consumed, scrollDirection);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        // The hook's result is returned as whether the fling was handled; a velocityY of 0 counts
        // as -1.
        return onVerticalFling(coordinatorLayout, child, target, velocityX, velocityY, velocityY > 0 ? 1 : -1);
    }
}
