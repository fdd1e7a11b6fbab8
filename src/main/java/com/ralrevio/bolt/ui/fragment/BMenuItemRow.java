/*
 * Non-selectable 70 px menu row that splits its width into equal columns, one per
 * BMenuItemRowValue. Each value holds a small title and a value string, which BRenderUtils splits
 * by its CruxDefnType into main and superscript text. populateView hands the item's array to the
 * view, and onDraw passes each column's bounds to its value to render.
 */
package com.ralrevio.bolt.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BRenderUtils;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.crux.track.CruxDefnType;

class BMenuItemRow extends BMenuItem {

    @SuppressLint("ViewConstructor")
    private static class MyView extends View {

        @NonNull
        final BBounds bounds = new BBounds();

        /**
         * Empty until populateView assigns the item's array, which is shared by reference and not
         * copied.
         */
        @NonNull
        BMenuItemRowValue[] values = new BMenuItemRowValue[]{};

        MyView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            final int cw = canvas.getWidth();
            // Integer division applies here: a 250 px canvas with 3 values gives 83 px columns at
            // lefts 0, 83 and 166, and the last pixel stays unused.
            final int vw = cw / values.length;
            int l = 0;

            for (BMenuItemRowValue value : values) {

                bounds.set(canvas).setL(l).setW(vw).addPadd(0, 2, 0, 2);
                value.draw(canvas, bounds);

                l += vw;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, HEIGHT);
        }
    }

    /**
     * Each value keeps its own paints and bounds, so drawing reuses them and allocates nothing per
     * frame.
     */
    static class BMenuItemRowValue {

        @NonNull
        final BTextPaint titlePaint = new BTextPaint(2, 1).setMaxTextSize(15);

        @NonNull
        final BBounds bounds = new BBounds();

        @NonNull
        final BTextPaint mainPaint = new BTextPaint(1, 7);

        @NonNull
        final BTextPaint superPaint = new BTextPaint(1, 7);

        @NonNull
        final BRenderUtils.BMainSuperHeights mBMainSuperHeights = new BRenderUtils.BMainSuperHeights();

        BMenuItemRowValue(@NonNull String title, @NonNull CruxDefnType type, @NonNull String value) {
            titlePaint.setText(title);
            BRenderUtils.splitValueIntoMainAndSuperscript(type, value, mainPaint, superPaint);
        }

        void draw(@NonNull Canvas canvas, @NonNull BBounds b) {
            bounds.set(b).addPadd(10, 0, 0, 0);

            bounds.w();
            final int ch = bounds.h();

            // Title draws at top 30%
            int th = (int) (ch * 0.3);
            bounds.setH(th, false).drawText(canvas, titlePaint);

            // With ch = 60 the title takes th = 18 px. The value area then starts 21 px below the
            // top, with height 60 - 18 - 3 = 39.
            bounds.addT(th + 3).setH(ch - th - 3);

            String mainText = mainPaint.getText();
            String superText = superPaint.getText();

            // The split rendering is used only when both texts are non-null. Otherwise the main
            // paint fills the whole value area.
            if ((mainText != null) && (superText != null)) {
                BRenderUtils.calculateMainAndSuperHeights(bounds, mainText, superText, mBMainSuperHeights);

                bounds.setH(mBMainSuperHeights.mainHeight, false).drawText(canvas, mainPaint);
                int mainW = bounds.tw();
                // The superscript starts just right of the main text, offset by the width tw
                // reports after the main draw.
                bounds.addL(mainW).setH(mBMainSuperHeights.superHeight, false).drawText(canvas, superPaint);

            } else {

                bounds.drawText(canvas, mainPaint);
            }
        }
    }
    private static final int HEIGHT = 70;

    @NonNull
    private final BMenuItemRowValue[] items;

    BMenuItemRow(@NonNull BMenuItemRowValue... items) {
        this.items = items;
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
        myView.values = items;
    }
}
