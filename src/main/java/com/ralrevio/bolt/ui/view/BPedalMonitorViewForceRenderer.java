/*
 * Draws a pedal-force marker for one clock position of the pedal monitor. drawForceAtPosition
 * places a small dot 35 units out from the base class centre along that position's angle, records
 * the force in the shared mForceAtPosition array and passes the point to drawForce. drawForce
 * builds a single path, a 270° arc round the dot that opens to the right plus an arrow that grows
 * with the force, then rotates it and paints it hollow or solid.
 */
package com.ralrevio.bolt.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;

class BPedalMonitorViewForceRenderer extends BPedalMonitorViewBaseRenderer {
    private static final float mForceDotRadius = 3.8f;

    @NonNull private final Paint mForceBlackStroke = new Paint();
    @NonNull private final Paint mForceWhiteFill = new Paint();
    @NonNull private final RectF mForceOval = new RectF();
    @NonNull private final RectF mForceBounds = new RectF();
    @NonNull private final Matrix mForceMatrix = new Matrix();

    BPedalMonitorViewForceRenderer() {
        setColorsAndStyles();
    }

    public void drawForceAtPosition(
            @NonNull Canvas canvas, int position, float start, float length, boolean draw) {
        double angle = getAngleAtPosition(position);
        int x = (int) (mCenterX + (35 * Math.cos(angle)));
        int y = (int) (mCenterY + (35 * Math.sin(angle)));

        // The force is stored before drawing, so the array holds the latest value for this
        // position even when draw is false.
        mForceAtPosition[position] = start;
        drawForce(canvas, x, y, start, length, draw);
    }

    @Override
    public void setSizes(int width, int height, int offset) {
        super.setSizes(width, height, offset);
        // These run after super.setSizes, so the fixed widths replace whatever that call leaves in
        // place.
        mInnerCircleStrokeWidth = 2.8f;
        mForceBlackStroke.setStrokeWidth(1.8f);
    }

    @Override protected void setColorsAndStyles() {
        super.setColorsAndStyles();
        mForceBlackStroke.setColor(Color.BLACK);
        mForceBlackStroke.setStyle(Paint.Style.STROKE);
        mForceWhiteFill.setColor(Color.WHITE);
        mForceWhiteFill.setStyle(Paint.Style.FILL);
    }

    private void drawForce(
            @NonNull Canvas canvas, float x, float y, float start, float length, boolean draw) {
        mForceBlackStroke.setAntiAlias(true);
        // The shared stroke paint is restyled on every call: draw=true gives a black outline over
        // a white fill, and draw=false gives a solid black shape.
        if (draw) {
            mForceBlackStroke.setStyle(Paint.Style.STROKE);
        } else {
            mForceBlackStroke.setStyle(Paint.Style.FILL);
        }
        mForceOval.set(x - mForceDotRadius, y - mForceDotRadius, x + mForceDotRadius,
                y + mForceDotRadius);
        Path forcePath = new Path();
        // The arc sweeps 270° from 45°, which leaves the 90° gap on the right where the arrow
        // shaft leaves the dot.
        forcePath.arcTo(mForceOval, 45, 270);
        float forcePointX = getStartX(mForceOval.centerX(), mForceDotRadius);
        float pointLength = start * mMultiplier;
        float xLength;
        final float sharpEndLength = 6;
        // The 6-unit tip comes out of the scaled length, and the rest, floored at 0, becomes the
        // shaft. With start 2 and mMultiplier 10, pointLength 20 gives a 14-unit shaft, and the
        // tip ends 20 units past the start point.
        xLength = pointLength - sharpEndLength;
        xLength = (xLength < 0) ? 0 : xLength;
        forcePointX += xLength;
        forcePath.lineTo(forcePointX, mForceOval.centerY() - 2.6f);
        forcePath.lineTo(forcePointX + sharpEndLength, mForceOval.centerY());
        forcePath.lineTo(forcePointX, mForceOval.centerY() + 2.6f);
        forcePath.close();
        // length is used as a rotation in degrees about the dot centre; zero or negative values
        // leave the arrow pointing right.
        if (length > 0f) {
            forcePath.computeBounds(mForceBounds, true);
            mForceMatrix.setRotate(length, x, y);
            forcePath.transform(mForceMatrix);
        }
        if (draw) {
            // The white fill goes first so the black outline drawn next stays on top.
            canvas.drawPath(forcePath, mForceWhiteFill);
        }
        canvas.drawPath(forcePath, mForceBlackStroke);
    }

    private float getStartX(float x, float dia) {
        return x + (float) (dia * Math.cos(315));
    }
}
