/*
 * Layer that draws a dashed grid dividing the view into quarters each way. It works in view pixels
 * and ignores the axes and matrix, so its lines stay put while the data scrolls. Horizontal lines
 * can be hidden; vertical lines always draw.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;

public class BGrid extends BLayer {

    private final @NonNull Paint mGridPaint = new Paint();
    private boolean mYLinesVisible = true;

    public BGrid() {
        mGridPaint.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 0));
    }

    @Override
    public void draw(@NonNull BGraphView graphView, @NonNull Canvas canvas, @NonNull Matrix matrix) {
        final int width = graphView.getWidth();
        final int height = graphView.getHeight();

        // Integer division places the three inner lines; for example, a height of 402 gives lines
        // at 100, 200 and 300, leaving the 2-pixel remainder in the last band.
        int ydelta = height / 4;
        int xdelta = width / 4;

        for (int i = 1; i < 4; ++i) {
            int y = ydelta * i;
            int x = xdelta * i;
            if (mYLinesVisible)
                canvas.drawLine(0, y, width, y, mGridPaint);
            canvas.drawLine(x, 0, x, height, mGridPaint);
        }
    }

    public void setYLinesVisible(boolean yLinesVisible) {
        this.mYLinesVisible = yLinesVisible;
    }

}
