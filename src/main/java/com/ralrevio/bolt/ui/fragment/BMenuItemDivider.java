/*
 * Menu row that draws a black horizontal rule, 3 px tall, across the full width of its view. The
 * inner view reads the outer item's mHeight each time it is measured, so setHeight affects views
 * measured after the call. The row cannot be selected.
 */
package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BFooterView;

class BMenuItemDivider extends BMenuItem {

    /**
     * Non-static so that onMeasure can read the enclosing item's mHeight. Every constructor goes
     * through init, so the paint is black however the view is built.
     */
    private class MyView extends View {

        @NonNull
        private final BBounds bounds = new BBounds();

        @NonNull
        private final Paint paint = new Paint();

        public MyView(Context context) {
            super(context);
            init();
        }

        public MyView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public MyView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {

            // 3 px tall divider, vertically centred

            int t = (canvas.getHeight() - 3) / 2;

            // On a 20 px canvas, t = (20 - 3) / 2 = 8, so rows 8 to 10 are filled and the rule
            // sits in the middle.
            bounds.set(canvas).setT(t).setH(3).drawFill(canvas, paint);


        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width is whatever size the parent offers, in any spec mode. Height ignores the
            // parent and uses the item's configured height.
            setMeasuredDimension(width, mHeight);
        }

        private void init() {
            paint.setColor(Color.BLACK);
        }
    }

    /**
     * Row height in pixels when setHeight is never called.
     */
    private int mHeight = 20;

    public void setHeight(int height) {
        mHeight = height;
    }

    @Override
    @NonNull
    protected View createView(@NonNull Context context) {
        return new MyView(context);
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected void populateView(@NonNull View view) {
        BBaseFragment.colorView(view, false);
    }

    @Override
    protected boolean onFooterAction(@NonNull BFooterView.FooterAction footerAction) {
        return false;
    }
}
