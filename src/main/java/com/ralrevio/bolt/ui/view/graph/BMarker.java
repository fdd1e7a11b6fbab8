/*
 * Graph layer that draws a small filled black triangle pointing down at one point, floating a
 * fixed number of pixels above where that point lands on screen.
 */
package com.ralrevio.bolt.ui.view.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Draw the Marker as a solid triangle.
 */
public class BMarker extends BLayer {

    @NonNull
    private BPoint mPoint;

    private final float mHeightAboveLinePx;

    @NonNull
    private final Paint mPaint = new Paint();

    @NonNull
    private final Path mPath = new Path();

    @NonNull
    private final float[] mMatrixMapPointsHelper = new float[2];

    public BMarker(@NonNull BPoint pt, @Nullable Float aHeightAboveGraphLinePx) {
        mPoint = pt;
        // A null height falls back to 15 pixels above the mapped point.
        mHeightAboveLinePx = aHeightAboveGraphLinePx != null ? aHeightAboveGraphLinePx : 15f;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLACK);
    }

    @Override
    public void draw(@NonNull BGraphView aBGraphView, @NonNull Canvas canvas, @NonNull Matrix aMatrix) {
        mMatrixMapPointsHelper[0] = mPoint.x;
        mMatrixMapPointsHelper[1] = mPoint.y;
        aMatrix.mapPoints(mMatrixMapPointsHelper);

        float x = mMatrixMapPointsHelper[0];
        // Subtracting moves the apex up, since screen y grows downward.
        float y = mMatrixMapPointsHelper[1] - mHeightAboveLinePx;

        // The Path is reused, so reset drops the previous frame's shape. The triangle is 10px wide
        // and 10px tall with its apex at the bottom; e.g. a point mapped to (100, 200) with height
        // 15 gives apex (100, 185) and base corners (95, 175) and (105, 175).
        mPath.reset();
        mPath.moveTo(x, y);
        mPath.lineTo(x - 5, y - 10);
        mPath.lineTo(x + 5, y - 10);
        mPath.close();

        canvas.drawPath(mPath, mPaint);
    }

    @NonNull
    public BPoint getPoint() {
        return mPoint;
    }

    public void setPoint(@NonNull BPoint pt) {
        mPoint = pt;
    }

}
