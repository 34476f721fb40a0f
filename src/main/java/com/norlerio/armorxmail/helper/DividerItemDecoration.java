/*
 * Draws the theme's list divider after each visible row of a RecyclerView and reserves matching
 * space for it: getItemOffsets adds the divider's intrinsic height below, or its width to the
 * right of, every item, and onDraw paints the drawable into that gap. Both methods branch on the
 * orientation given to the constructor, and any value other than LinearLayoutManager.VERTICAL is
 * handled as horizontal.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 清單分隔線: 以佈景主題的 listDivider 畫在每列之後 (VERTICAL 在下方, HORIZONTAL 在右方).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attrs.getDrawable(0);
        // The TypedArray must be recycled once the drawable has been read from it.
        attrs.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding the bottom margin places the line past the row's margin, inside the space
                // getItemOffsets reserved; it spans the parent width minus its padding.
                int top = child.getBottom() + params.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
