/*
 * Slides a floating action button off the bottom edge when content scrolls one way and back when
 * it scrolls the other. Only vertical nested scrolls are accepted, and the consumed vertical
 * distance picks hide or show. The isAnimating flag, set by the hide animation's listener, keeps
 * further scroll events from restarting a hide that is already running.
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
import androidx.core.view.ViewPropertyAnimatorListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatButtonBehavior extends FloatingActionButton.Behavior {
    private static final Interpolator INTERPOLATOR = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

    private boolean isAnimating = false;

    /**
     * The two-argument constructor lets a layout declare this class as the button's layout
     * behavior.
     */
    public FloatButtonBehavior(Context context, AttributeSet attrs) {

    }

    private void show(final FloatingActionButton fab) {
        fab.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(fab);

            animator.translationY(0f);
            animator.setInterpolator(INTERPOLATOR);

            animator.withLayer();
            // ViewCompat.animate returns the same animator for a view, so the hide listener must
            // be cleared here or its end callback would make the button invisible after it slides
            // back.
            animator.setListener(null);
            animator.start();
        }
    }

    private void hide(final FloatingActionButton fab) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(fab);

            // Moving by the height plus the bottom margin puts the button fully below the edge,
            // e.g. 56 + 16 = 72 px.
            animator.translationY(fab.getHeight() + getBottomMargin(fab));
            animator.setInterpolator(INTERPOLATOR);
            animator.withLayer();
            animator.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationCancel(View view) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationEnd(View view) {
                    isAnimating = false;
                    // INVISIBLE at the end is the state onNestedScroll checks before allowing the
                    // next show.
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(View view) {
                    isAnimating = true;
                }
            });
            animator.start();
        }
    }

    private int getBottomMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            return marginParams.bottomMargin;
        }
        return 0;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed hides the button, negative shows it, and zero does nothing.
        if (dyConsumed > 0 && !isAnimating && child.getVisibility() == View.VISIBLE) {
            hide(child);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            show(child);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // 2: vertical scroll axis
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            return true;
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
