package com.ralrevio.support.managers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given divider below each visible child, using either onDraw (under the items) or
 * onDrawOver (over them).
 */
public class StdDividerItemDecorator extends DividerItemDecoration {

    @NonNull
    private Drawable mDivider;
    private int mItemCount;
    private boolean mShowEndDivider;
    private boolean mOnDrawOver = false;

    public StdDividerItemDecorator(@NonNull Context context, int orientation, @NonNull Drawable divider, int itemCount, boolean showEndDivider) {
        super(context, orientation);
        // The superclass sizes each item's spacing from its own drawable, the theme's list
        // divider unless replaced here.
        setDrawable(divider);

        mDivider = divider;
        mShowEndDivider = showEndDivider;
        mItemCount = itemCount;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // setOnDrawOver picks which of the two callbacks draws, so dividers are never drawn twice.
        if (mOnDrawOver) return;
        drawDividers(c, parent);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!mOnDrawOver) return;
        drawDividers(c, parent);
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    public void setShowEndDivider(boolean showEndDivider) {
        mShowEndDivider = showEndDivider;
    }

    public void setOnDrawOver(boolean onDrawOver) {
        mOnDrawOver = onDrawOver;
    }

    private void drawDividers(@NonNull Canvas c, @NonNull RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // end is the last item position that gets a divider, inclusive. With 5 items that is 0..4
        // with an end divider and 0..3 without. With 0 or 1 items and no end divider the loop does
        // not run.
        int end = mItemCount;
        if (mShowEndDivider) {
            end -= 1;
        } else {
            end -= 2;
        }

        for (int i = 0; i <= end; i++) {
            // Indexes attached child views, which start at the first visible item once the list
            // is scrolled, so each child's own position decides. Drawing stops at the first index
            // with no child.
            View child = parent.getChildAt(i);
            if (child == null) return;
            if (parent.getChildLayoutPosition(child) > end) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider starts right below the child's bottom margin and is as tall as the
            // drawable's intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
