/*
 * Selectable header row, 100 px tall, that shows two lines of white text on a black background.
 * line1 goes into the upper paint and line2 into the lower one, and onDraw splits the canvas
 * height 60/40 between them.
 */
package com.ralrevio.bolt.ui.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

class BMenuItemTitle extends BMenuItem {

    private static class MyView extends View {

        final BBounds bounds = new BBounds();

        final BTextPaint datePaint = new BTextPaint(4, 4).setWhite();

        final BTextPaint timePaint = new BTextPaint(4, 4).setWhite();

        public MyView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Date@60% + Time@40%
            final int bottom = (int) (canvas.getHeight() * 0.6);

            // At the 100 px height, bottom = 60. line1 gets rows 0 to 60 less 10 px top and 5 px
            // bottom padding, and line2 gets rows 60 to 100 less 5 px top and 10 px bottom. Both
            // lines are inset 10 px from each side.
            bounds.set(canvas).setH(bottom).addPadd(10, 10, 10, 5).drawText(canvas, datePaint);
            bounds.set(canvas).setT(bottom).addPadd(10, 5, 10, 10).drawText(canvas, timePaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, HEIGHT);
        }
    }
    @NonNull
    private final String line1;

    @NonNull
    private final String line2;

    private static final int HEIGHT = 100;

    BMenuItemTitle(@NonNull String line1, @NonNull String line2) {
        this.line1 = line1;
        this.line2 = line2;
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
        return true;
    }

    @Override
    protected void populateView(@NonNull View view) {
        MyView headerView = (MyView) view;
        headerView.datePaint.setText(line1);
        headerView.timePaint.setText(line2);
        // The background is set on every populate, so the white text always sits on black.
        view.setBackgroundColor(Color.BLACK);
    }
}
