/*
 * CoordinatorLayout behavior for a bottom navigation view. Vertical scroll and fling events from
 * VerticalScrollingBehavior slide the view down by its own height or back to zero, through one
 * reused 200 ms animator. It also tracks any Snackbar: each layoutDependsOn call moves the
 * snackbar above the navigation, using bottom padding from Lollipop on and bottom margin before
 * it. Changes to the snackbar, and its removal, switch scroll-driven movement off and on. The
 * hidden flag and the cached snackbar height are shared by the scroll path, the snackbar path and
 * both adjusters.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * Takes care of the behavior of the bottom navigation when:
 * <ul>
 * <li>the user scrolls</li>
 * <li>a {@link com.google.android.material.snackbar.Snackbar} is shown</li>
 * </ul>
 */
public final class BottomNavigationBehavior<V extends View> extends VerticalScrollingBehavior<V> {
    private static final Interpolator INTERPOLATOR = new androidx.interpolator.view.animation.LinearOutSlowInInterpolator();

    private ViewPropertyAnimatorCompat animator;

    private final SnackbarAdjuster snackbarAdjuster;

    private boolean hidden = false;
    private boolean snackbarDisabled;

    /**
     * -1 means not yet measured; the first snackbar's height is cached here and reused for every
     * later snackbar.
     */
    private int snackbarHeight = -1;

    /**
     * Cleared while a snackbar changes and set again when it is removed; while it is false, scroll
     * and fling events leave the navigation where it is.
     */
    private boolean scrollEnabled = true;
    /**
     * Set after the first snap back to zero and never cleared here, so every later snackbar update
     * takes the animated branch of updateSnackbarState.
     */
    private boolean snackbarHandled = false;

    public BottomNavigationBehavior() {
        snackbarAdjuster = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new SnackbarPaddingAdjuster() : new SnackbarMarginAdjuster();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        snackbarAdjuster = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new SnackbarPaddingAdjuster() : new SnackbarMarginAdjuster();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        // Runs for every sibling, not only snackbars. Both adjusters return early for other views,
        // and only a Snackbar layout is reported as a dependency, so the dependent-view callbacks
        // fire for it alone.
        snackbarAdjuster.adjust(parent, dependency, child);
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
        // Passes false, which turns off scroll-driven hiding while the snackbar is present or
        // moving.
        updateSnackbarState(dependency, child, false);
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public void onDependentViewRemoved(final CoordinatorLayout parent, final V child, View dependency) {
        updateSnackbarState(dependency, child, true);
        super.onDependentViewRemoved(parent, child, dependency);
    }

    @Override
    public void onVerticalScroll(CoordinatorLayout coordinatorLayout, V child, int direction, int currentOverScroll, int totalOverScroll) {

    }

    @Override
    public void onVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int scrollDirection) {
        handleScroll(child, scrollDirection);
    }

    @Override
    protected boolean onVerticalFling(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY, int scrollDirection) {
        handleScroll(child, scrollDirection);
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, final int layoutDirection) {
        // First let the parent lay it out
        boolean returnValue = super.onLayoutChild(parent, child, layoutDirection);

        return returnValue;
    }

    private void animateTranslation(final V child, final int targetState) {
        ensureAnimator(child);

        ViewPropertyAnimatorCompat animator = this.animator;
        animator.translationY(targetState);
        animator.start();
    }

    private void ensureAnimator(final V child) {
        // Cancelling a running animation first makes the new translation start from wherever the
        // view currently is.
        if (this.animator == null) {
            this.animator = ViewCompat.animate(child);
            animator.setDuration(200);
            animator.setInterpolator(INTERPOLATOR);
        } else {
            animator.cancel();
        }
    }

    private void handleScroll(V child, int scrollDirection) {
        if (!scrollEnabled) {
            return;
        }

        // Example: for a 56 px child, direction 1 while shown sets hidden and targets 56, which
        // slides it fully below its place. Direction -1 while hidden targets 0. Repeating the
        // current state, or any other direction value, returns without restarting the animation.
        int targetState = 0;
        if (scrollDirection == -1 && hidden) {
            hidden = false;
        } else if (scrollDirection == 1 && !hidden) {
            hidden = true;

            targetState = child.getHeight();
        } else {
            return;
        }

        animateTranslation(child, targetState);
    }

    private void updateSnackbarState(View dependency, V child, boolean snackbarIsShowing) {
        // Disabled? Cancel
        if (snackbarDisabled) {
            return;
        }

        if (!(dependency instanceof Snackbar.SnackbarLayout)) {
            return;
        }

        scrollEnabled = snackbarIsShowing;

        // The first time the navigation is found moved, it snaps to zero at once. After that,
        // every update marks it hidden and animates it to minus its height, e.g. -56 for a 56 px
        // view.
        if (!snackbarHandled && (ViewCompat.getTranslationY(child) != 0.0f)) {
            ViewCompat.setTranslationY(child, 0);
            hidden = false;

            snackbarHandled = true;
        } else if (snackbarHandled) {
            hidden = true;

            animateTranslation(child, child.getHeight() * -1);
        }
    }

    /**
     * Sets the snackbar's bottom padding to the navigation's measured height plus the cached
     * snackbar height, e.g. 56 + 48 = 104 px. The value is set rather than added, so repeated
     * calls do not grow it.
     */
    private class SnackbarPaddingAdjuster implements SnackbarAdjuster {
        @Override
        public void adjust(CoordinatorLayout parent, View dependency, View child) {
            // Disabled? Cancel
            if (snackbarDisabled) {
                return;
            }

            if (!(dependency instanceof Snackbar.SnackbarLayout)) return;
            if (snackbarHeight == -1) {
                snackbarHeight = dependency.getHeight();
            }
            int shadowHeight = snackbarHeight;
            int navigationMeasuredHeight = child.getMeasuredHeight();
            int totalHeight = navigationMeasuredHeight + shadowHeight;
            dependency.setPadding(dependency.getPaddingLeft(),
                    dependency.getPaddingTop(),
                    dependency.getPaddingRight(),
                    totalHeight);
        }
    }

    private class SnackbarMarginAdjuster implements SnackbarAdjuster {
        @Override
        public void adjust(CoordinatorLayout parent, View dependency, View child) {
            // Disabled? Cancel
            if (snackbarDisabled) {
                return;
            }

            if (!(dependency instanceof Snackbar.SnackbarLayout)) return;
            if (snackbarHeight == -1) {
                snackbarHeight = dependency.getHeight();
            }
            int navigationMeasuredHeight = child.getMeasuredHeight();
            // The elevation, cast to int, is subtracted from the measured height to give the
            // margin, e.g. 56 - 8 = 48 px.
            int navigationTranslation = (int) ViewCompat.getElevation(child);
            int visibleNavigation = navigationMeasuredHeight - navigationTranslation;
            ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams) dependency.getLayoutParams());
            params.bottomMargin = visibleNavigation;

            // Keeps the navigation drawn above the snackbar; before KitKat, bringToFront needs a
            // requestLayout and invalidate on the parent to take effect.
            child.bringToFront();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                child.getParent().requestLayout();
                ((View) child.getParent()).invalidate();
            }
        }
    }

    private interface SnackbarAdjuster {
        void adjust(CoordinatorLayout parent, View dependency, View child);
    }
}
