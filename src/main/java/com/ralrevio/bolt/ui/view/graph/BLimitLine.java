/*
 * Layer that draws a dashed horizontal line across the full view width at one fixed y value in
 * data units, mapped through the graph's matrix so it moves with the y axis.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.NonNull;

public class BLimitLine extends BLayer {

    private final @NonNull Paint mGridPaint = new Paint();
    private @NonNull DashPathEffect mEffect = new DashPathEffect(new float[] { 1, 1 }, 0);

    /**
     * Scratch buffer reused on every draw so no array is allocated per frame; it holds a single
     * x,y pair.
     */
    private final @NonNull float[] mMatrixMapPointsHelper = new float[2];

    private final int mY;

    public BLimitLine(int y) {
        this.mY = y;
        mGridPaint.setPathEffect(mEffect);
    }

    @Override
    public void draw(@NonNull BGraphView graphView, @NonNull Canvas canvas, @NonNull Matrix matrix) {
        mMatrixMapPointsHelper[0] = 0;
        mMatrixMapPointsHelper[1] = mY;

        // Map the limit value into view coordinates
        matrix.mapPoints(mMatrixMapPointsHelper);

        // Only the mapped y is used, truncated to whole pixels; the x of 0 is irrelevant because
        // the line spans the full width.
        final int outY = (int) mMatrixMapPointsHelper[1];

        final int graphWidth = graphView.getWidth();
        canvas.drawLine(0, outY, graphWidth, outY, mGridPaint);
    }

    @Override
    public String toString() {
        return "BLimitLine [" + mY + "]";
    }
}
