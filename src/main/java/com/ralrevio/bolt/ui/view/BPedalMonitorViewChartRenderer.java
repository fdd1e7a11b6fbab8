/*
 * Draws one side's readings as twelve ring-sector bars, one per clock position, sized by a signed
 * tangent value. Zones splits the ring between the two circles into bands: positive values grow
 * outward from a thin zero band, negative values grow inward from it, and zero fills it.
 * BarCoordinates gives each bar's corners, and two arcs on per-bar rectangles give its curved
 * edges, all held in fields reused for every bar.
 */
package com.ralrevio.bolt.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;

public class BPedalMonitorViewChartRenderer extends BPedalMonitorViewBaseRenderer {
    static final float ZERO_ZONE_HEIGHT = 4.0f;
    @NonNull
    private final RectF mStartingRect = new RectF();
    @NonNull
    private final RectF mEndingRect = new RectF();
    @NonNull
    private final Paint mBarStroke = new Paint();
    @NonNull
    private final BarCoordinates mBarCoordinate = new BarCoordinates();
    @NonNull
    private final Zones mZones = new Zones(INNER_CIRCLE_RADIUS, OUTER_CIRCLE_RADIUS);

    BPedalMonitorViewChartRenderer() {
        setColorsAndStyles();
    }

    /**
     * Positive values are filled black, while zero and negative ones are filled white and outlined
     * black. A NaN value passes neither colour test and draws nothing.
     */
    public void drawBarAtPositionWithTangentValue(@NonNull Canvas canvas, int position, float tanAtPos) {

        if (position < 0 || position > 11) {
            return;
        }

        // The start is shifted 4 degrees and the span is cut from 30 to 26 degrees.
        double moveAwayFromPi = 4.0;
        double startRadian = getAdjustedStartRadian(position, moveAwayFromPi);
        double endRadian = getAdjustedEndRadian(startRadian, moveAwayFromPi);

        float length = barLength(tanAtPos);

        // A negative length puts the end radius inside the start radius, so the bar grows toward
        // the inner circle.
        length = tanAtPos < 0 ? length * -1 : length;

        float startR = getInnerRadius(tanAtPos);
        float endR = updateStartingAndEndingRectsWithLength(length, startR);

        mBarCoordinate.reset();
        mBarCoordinate.updateCoordinates(mCenterX, mCenterY, startRadian, endRadian, startR, endR);

        Path path = drawBarLines(mBarCoordinate, startRadian, endRadian, moveAwayFromPi);

        mBarStroke.setAntiAlias(true);

        // Reset on each call, because an earlier non-positive bar leaves the paint in STROKE
        // style.
        mBarStroke.setStyle(Paint.Style.FILL);

        if (tanAtPos > 0) {
            mBarStroke.setColor(Color.BLACK);
            canvas.drawPath(path, mBarStroke);
        } else if (tanAtPos <= 0) {
            //white fill
            mBarStroke.setColor(Color.WHITE);
            canvas.drawPath(path, mBarStroke);
            //outer border
            mBarStroke.setColor(Color.BLACK);
            mBarStroke.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, mBarStroke);
        }
    }

    /**
     * Chart mode leaves out the outer circle.
     */
    @Override
    public void drawStaticItems(@NonNull Canvas canvas) {
        super.drawInnerCircle(canvas);
        super.drawLabel(canvas);
    }

    @Override
    public void setSizes(int width, int height, int offset) {
        // The width must be set before setColorsAndStyles derives the bar outline from it: 2.0 *
        // 0.75 = 1.5 after sizing, against 2.8 * 0.75 = 2.1 from the constructor.
        super.setSizes(width, height, offset);
        mInnerCircleStrokeWidth = 2.0f;
        setColorsAndStyles();
    }

    //==============================================================================================
    //protected
    //==============================================================================================

    @Override
    protected void setColorsAndStyles() {
        super.setColorsAndStyles();
        mBarStroke.setColor(Color.BLACK);
        mBarStroke.setStyle(Paint.Style.STROKE);
        mBarStroke.setStrokeWidth(mInnerCircleStrokeWidth * 0.75f);
    }

    //==============================================================================================
    //private
    //==============================================================================================

    private float barLength(float tanAtPos) {
        // Zero gives the 4 pixel band. Otherwise the magnitude scales the band on its side, about
        // 15 pixels for positive and 11.5 for negative, so 0.5 gives 7.5 and -0.5 gives 5.75;
        // shorter results, such as 1.5 from 0.1, are raised to 4.
        if (tanAtPos == 0) {
            return ZERO_ZONE_HEIGHT;
        }

        float multiLengthBy;

        if (tanAtPos > 0) {
            multiLengthBy = mZones.positive_outerRadius - mZones.positive_innerRadius;
        } else {
            multiLengthBy = mZones.negative_outerRadius - mZones.negative_innerRadius;
            tanAtPos = -1 * tanAtPos;
        }

        float length = multiLengthBy * tanAtPos;

        if (length < ZERO_ZONE_HEIGHT) {
            length = ZERO_ZONE_HEIGHT;
        }
        return length;
    }

    /**
     * Starts with a radial edge at the start angle, then an arc at the end radius sweeping 26
     * degrees clockwise. It follows with the radial edge at the end angle and an arc back along
     * the start radius; the first arc, not a lineTo, reaches corner 2.
     */
    @NonNull
    private Path drawBarLines(@NonNull BarCoordinates barCoordinates, double startRadian, double endRadian, double moveAwayFromPi) {
        Path path = new Path();

        path.moveTo(barCoordinates.x[0], barCoordinates.y[0]);
        path.lineTo(barCoordinates.x[1], barCoordinates.y[1]);
        path.arcTo(mEndingRect, (float) Math.toDegrees(startRadian), (float) (30 - moveAwayFromPi));
        path.lineTo(barCoordinates.x[3], barCoordinates.y[3]);
        path.arcTo(mStartingRect, (float) Math.toDegrees(endRadian), (float) (-30 + moveAwayFromPi));
        path.close();

        return path;
    }

    private double getAdjustedEndRadian(double startRad, double moveBy) {
        return startRad + BPedalMonitorViewPolarMath.thirtyRad() - (BPedalMonitorViewPolarMath.oneRad() * moveBy);
    }

    private double getAdjustedStartRadian(int i, double moveBy) {
        return BPedalMonitorViewPolarMath.getRadianAtPositionMinus15(i) + (BPedalMonitorViewPolarMath.oneRad() * moveBy);
    }

    /**
     * Positive and zero bars start near 42.5 pixels; negative bars start at 46.5 and grow inward.
     */
    private float getInnerRadius(float tanAtPos) {
        if (tanAtPos > 0) {
            return mZones.positive_innerRadius;
        } else if (tanAtPos < 0) {
            return mZones.negative_outerRadius;
        } else {
            return mZones.zero_innerRadius;
        }
    }

    /**
     * Returns the end radius; for a negative length the ending rect is the smaller circle.
     */
    private float updateStartingAndEndingRectsWithLength(float length, float startingRadius) {

        float l = mCenterX - startingRadius;
        float t = mCenterY - startingRadius;
        float r = mCenterX + startingRadius;
        float b = mCenterY + startingRadius;

        mStartingRect.set(l, t, r, b);

        float endingRadius = startingRadius + length;

        float l1 = mCenterX - endingRadius;
        float t1 = mCenterY - endingRadius;
        float r1 = mCenterX + endingRadius;
        float b1 = mCenterY + endingRadius;

        mEndingRect.set(l1, t1, r1, b1);

        return endingRadius;
    }

    /**
     * With radii 35 and 57.5, the positive band runs from about 42.5 to 57.5 and the zero band
     * from 42.5 to 46.5. The negative band runs from 35 to 46.5, overlapping the zero band.
     */
    private class Zones {

        private final float positive_outerRadius;

        private final float positive_innerRadius;

        private final float zero_outerRadius;

        private final float zero_innerRadius;

        private final float negative_outerRadius;

        private final float negative_innerRadius;

        private Zones(float innerCircleRadius, float outerCircleRadius) {
            positive_outerRadius = outerCircleRadius;
            positive_innerRadius = outerCircleRadius - ((outerCircleRadius - innerCircleRadius) * (1f / 3f * 2f));

            zero_outerRadius = positive_innerRadius + ZERO_ZONE_HEIGHT;
            zero_innerRadius = positive_innerRadius;

            negative_innerRadius = innerCircleRadius;
            negative_outerRadius = zero_outerRadius;
        }
    }

    private class BarCoordinates {
        @NonNull
        final float[] x = {0f, 0f, 0f, 0f};
        @NonNull
        final float[] y = {0f, 0f, 0f, 0f};

        void reset() {
            for (int i = 0; i < 4; i++) {
                x[i] = 0f;
                y[i] = 0f;
            }
        }

        /**
         * Corners 0 and 1 lie at the start angle and corners 2 and 3 at the end angle; for
         * negative bars the radius passed as outerRadius is the smaller one.
         */
        void updateCoordinates(int centerX, int centerY, double startRadian, double endRadian, float innerRadius, float outerRadius) {
            x[0] = BPedalMonitorViewPolarMath.getX(startRadian, centerX, innerRadius);
            y[0] = BPedalMonitorViewPolarMath.getY(startRadian, centerY, innerRadius);

            x[1] = BPedalMonitorViewPolarMath.getX(startRadian, centerX, outerRadius);
            y[1] = BPedalMonitorViewPolarMath.getY(startRadian, centerY, outerRadius);

            x[2] = BPedalMonitorViewPolarMath.getX(endRadian, centerX, outerRadius);
            y[2] = BPedalMonitorViewPolarMath.getY(endRadian, centerY, outerRadius);

            x[3] = BPedalMonitorViewPolarMath.getX(endRadian, centerX, innerRadius);
            y[3] = BPedalMonitorViewPolarMath.getY(endRadian, centerY, innerRadius);
        }
    }
}
