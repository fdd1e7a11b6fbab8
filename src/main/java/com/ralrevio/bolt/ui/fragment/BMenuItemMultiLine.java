/*
 * Menu row that draws a title as wrapped multi-line text inside a fixed-height view. The item
 * holds the title, the row height and a maximum line size, and createView passes all three to a
 * new ItemView. populateView resets the view's text and colours to the unselected black-on-white
 * scheme. A change to the maximum line size affects only views created afterwards, because the
 * value is passed in only at construction.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

public class BMenuItemMultiLine extends BMenuItem {

    @SuppressLint("ViewConstructor")
    private static class ItemView extends View {

        @NonNull
        final BBounds mLeftBounds = new BBounds();

        @NonNull
        final BTextPaint mTextPaint;

        final int mHeight;

        ItemView(@NonNull Context context, @NonNull Object title, int height) {
            this(context, title, height, 25);
        }

        ItemView(@NonNull Context context, @NonNull Object title, int height, int maxLineSize) {
            super(context);
            mHeight = height;
            mTextPaint = new BTextPaint(3, 3).setMaxTextSize(maxLineSize);
            mTextPaint.setMultiline();
            setValues(title, false);
        }

        /**
         * A String title is used as it is, an Integer is read as a string resource id, and any
         * other type gives empty text. A selected row inverts to white text on black. invalidate
         * queues a redraw so the change appears on screen.
         */
        void setValues(@NonNull Object title, boolean selected) {
            Context context = getContext();

            String text = "";

            if (title instanceof String) {
                text = (String) title;
            } else if (title instanceof Integer) {
                text = context.getString((Integer) title);
            }

            mTextPaint.setText(text);

            if (selected) {

                setBackgroundColor(Color.BLACK);
                mTextPaint.setWhite();

            } else {

                setBackgroundColor(Color.WHITE);
                mTextPaint.setBlack();
            }

            invalidate();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // Text is inset 5 px on the left and 3 px at top and bottom, with no right inset.
            mLeftBounds.set(canvas).addPadd(5, 3, 0, 3).drawText(canvas, mTextPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, mHeight);
        }
    }
    /**
     * Read only in createView, so it must be set before views are built.
     */
    protected int mMaxLineSize = 25;

    @NonNull
    private final Object mTitle;

    private final int mHeight;

    BMenuItemMultiLine(@NonNull Object title, int height) {
        mTitle = title;
        mHeight = height;
    }

    @NonNull
    protected Object getTitle() {
        return mTitle;
    }

    public int getMaxLineSize() {
        return mMaxLineSize;
    }

    public void setMaxLineSize(int maxLineSize) {
        this.mMaxLineSize = maxLineSize;
    }

    int getHeightPx() {
        return mHeight;
    }

    @Override
    @NonNull
    protected final ItemView createView(@NonNull Context context) {
        ItemView view = new ItemView(context, getTitle(), getHeightPx(), mMaxLineSize);
        // The ItemView constructor has already applied these values, and populating again leaves
        // the same unselected state.
        populateView(view);
        return view;
    }

    @Override
    protected final void populateView(@NonNull View view) {
        ItemView itemView = (ItemView) view;
        itemView.setValues(getTitle(), false);
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }
}
