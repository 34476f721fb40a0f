package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.k0;
import androidx.core.view.r0;
import androidx.core.view.s0;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FloatButtonBehavior extends FloatingActionButton.Behavior {
    private static final Interpolator INTERPOLATOR = new b.l.a.a.b_2();

    private boolean isAnimating = false;

    public FloatButtonBehavior(Context context, AttributeSet attrs) {

    }

    private void show(final FloatingActionButton fab) {
        fab.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            r0 animator = k0.d(fab);

            animator.k(0f);
            animator.e(INTERPOLATOR);

            animator.l();
            animator.f(null);
            animator.j();
        }
    }

    private void hide(final FloatingActionButton fab) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            r0 animator = k0.d(fab);

            animator.k(fab.getHeight() + getBottomMargin(fab));
            animator.e(INTERPOLATOR);
            animator.l();
            animator.f(new s0() {
                @Override
                public void a(View view) {
                    isAnimating = false;
                }

                @Override
                public void b(View view) {
                    isAnimating = false;
                    view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void c(View view) {
                    isAnimating = true;
                }
            });
            animator.j();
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
    public void r(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.r(coordinatorLayout, child, target, dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed);
        if (dyConsumed > 0 && !isAnimating && child.getVisibility() == View.VISIBLE) {
            hide(child);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            show(child);
        }
    }

    @Override
    public boolean z(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // 2: vertical scroll axis
        if (nestedScrollAxes == 2) {
            return true;
        }
        return super.z(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }
}
