/*
 * Non-selectable menu row, 39 px tall, that shows a title on the left half and a value on the
 * right half. populateView copies both strings into the view's two text paints, and onDraw lays
 * them out side by side on every draw.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

class BMenuItemPair extends BMenuItem {

    private static final int HEIGHT = 39;

    @SuppressLint("ViewConstructor")
    private static class MyView extends View {

        /**
         * Title text size is capped at 20. No cap is set here for the value paint.
         */
        @NonNull
        final BTextPaint titlePaint = new BTextPaint(2, 5).setMaxTextSize(20);

        @NonNull
        final BBounds bounds = new BBounds();

        @NonNull
        final BTextPaint valuePaint = new BTextPaint(3, 4);

        MyView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // On a 200 px canvas, w = 100, so the title gets left 0 and width 95 and the value
            // starts at 105. That leaves a 10 px gap across the midpoint, and both texts lose 3 px
            // at top and bottom.
            int w = (int) (0.5 * canvas.getWidth());

            bounds.set(canvas).addPadd(0, 3, 0, 3).setW(w - 5).drawText(canvas, titlePaint);
            bounds.set(canvas).addPadd(0, 3, 0, 3).setL(w + 5).drawText(canvas, valuePaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, HEIGHT);
        }
    }
    @NonNull
    private final String title;

    @NonNull
    private final String value;

    BMenuItemPair(@NonNull String title, @NonNull String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    @NonNull
    protected View createView(@NonNull Context context) {
        MyView view = new MyView(context);

        populateView(view);

        return view;
    }

    @Override
    protected boolean isSelectable() {
        return false;
    }

    @Override
    protected void populateView(@NonNull View view) {
        MyView myView = (MyView) view;
        myView.titlePaint.setText(title);
        myView.valuePaint.setText(value);
    }
}
