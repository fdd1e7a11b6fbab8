/*
 * Holds the geometry shared by the per-side pedal renderers. setSizes places a centre in the
 * middle of the renderer's half of the canvas, treats an offset of 0 as the left side, and
 * positions the L or R label. The draw methods then stroke two concentric circles and write a
 * number inside the inner one. The radii are constants in canvas pixels and do not scale with the
 * given size; subclasses reuse the centre, the circle paint and its stroke width.
 */
package com.ralrevio.bolt.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

public class BPedalMonitorViewBaseRenderer {

    /**
     * The label box and the number box are both derived from these radii.
     */
    public static final float OUTER_CIRCLE_RADIUS = 57.5f;
    public static final float INNER_CIRCLE_RADIUS = 35f;

    private static final float mOuterCircleStrokeWidth = 1.8f;

    private static final int mLabelFont = 17;
    @NonNull
    protected final float[] mForceAtPosition = {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
    /**
     * Both circles share this paint, and each circle method sets its own stroke width just before
     * drawing.
     */
    @NonNull
    protected final Paint mCircleStroke = new Paint();
    @NonNull
    private final BBounds mNumberCanvasBounds = new BBounds();
    @NonNull
    private final BBounds mNumberBounds = new BBounds();
    @NonNull
    private final BTextPaint mNumberPaint = new BTextPaint(4, 3).setSingleLine();
    @NonNull
    private final BBounds mLabelBounds = new BBounds();
    @NonNull
    private final BTextPaint mLabelPaint = new BTextPaint(3, 8).setSingleLine();

    @NonNull
    private final Rect mLabelBoundingBox = new Rect();

    /**
     * Centre in full-canvas coordinates; it is zero until setSizes runs.
     */
    public int mCenterX = 0;
    public int mCenterY = 0;
    protected float mMultiplier = 0.0f;
    protected float mInnerCircleStrokeWidth = 2.8f;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mOffset = 0;
    private boolean mIsLeft = false;

    public void drawLabel(@NonNull Canvas canvas) {
        mLabelBounds.drawText(canvas, mLabelPaint);
    }

    /**
     * The box copied from the canvas bounds is then placed inside the inner circle by
     * setNumberRect, and the digits are drawn there.
     */
    public void drawNumber(@NonNull Canvas canvas, int number) {
        mNumberCanvasBounds.set(canvas).setW(mWidth).setH(mHeight);
        mNumberCanvasBounds.setL(mIsLeft ? 0 : mOffset);
        mNumberBounds.set(mNumberCanvasBounds);
        setNumberRect();
        String s = String.valueOf(number);
        mNumberPaint.setText(s);
        mNumberBounds.drawText(canvas, mNumberPaint);
    }

    public void drawStaticItems(@NonNull Canvas canvas) {
        drawOuterCircle(canvas);
        drawInnerCircle(canvas);
        drawLabel(canvas);
    }

    /**
     * Returns one Rect reused on every call, so a caller that keeps it sees it change;
     * getOuterCircleBoundingBox builds a new Rect each time.
     */
    @NonNull
    public Rect getLabelBoundingBox() {
        mLabelBoundingBox.set(mLabelBounds.l(), mLabelBounds.t(), mLabelBounds.r(), mLabelBounds.b());
        return mLabelBoundingBox;
    }

    @NonNull
    public Rect getOuterCircleBoundingBox() {

        int l = (int) (mCenterX - OUTER_CIRCLE_RADIUS);
        int t = (int) (mCenterY - OUTER_CIRCLE_RADIUS);
        int r = (int) (mCenterX + OUTER_CIRCLE_RADIUS);
        int b = (int) (mCenterY + OUTER_CIRCLE_RADIUS);

        return new Rect(l, t, r, b);
    }

    /**
     * Must run before any draw. Width 160, height 200 and offset 160 give centre (240, 100) and a
     * right-side renderer.
     */
    public void setSizes(int width, int height, int offset) {
        mWidth = width;
        mHeight = height;
        mCenterX = width / 2 + offset;
        mCenterY = height / 2;
        mOffset = offset;
        mCircleStroke.setColor(Color.BLACK);
        mCircleStroke.setStyle(Paint.Style.STROKE);
        mMultiplier = 20 * 1f;
        mIsLeft = offset == 0;
        setLabelBounds();
    }
    //==============================================================================================
    //protected
    //==============================================================================================

    protected void drawInnerCircle(@NonNull Canvas canvas) {
        mCircleStroke.setAntiAlias(true);
        mCircleStroke.setStrokeWidth(mInnerCircleStrokeWidth);
        canvas.drawCircle(mCenterX, mCenterY, INNER_CIRCLE_RADIUS, mCircleStroke);
    }

    protected void drawOuterCircle(@NonNull Canvas canvas) {
        mCircleStroke.setAntiAlias(true);
        mCircleStroke.setStrokeWidth(mOuterCircleStrokeWidth);
        canvas.drawCircle(mCenterX, mCenterY, OUTER_CIRCLE_RADIUS, mCircleStroke);
    }

    protected void setColorsAndStyles() {
        mCircleStroke.setColor(Color.BLACK);
        mCircleStroke.setStyle(Paint.Style.STROKE);
    }

    void drawRectAroundCanvas(@NonNull Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStrokeWidth(4);
        p.setStyle(Paint.Style.STROKE);

        canvas.drawRect(new Rect(mOffset, 0, mOffset + mWidth, mHeight), p);
    }

    void drawRectAroundOuterCircle(@NonNull Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStrokeWidth(1);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(getOuterCircleBoundingBox(), p);
    }

    /**
     * The left box starts at the outer circle's left edge and the right box at the centre, both
     * level with the circle's top and 57 pixels square after the int cast, so each letter sits in
     * the upper corner on its own side.
     */
    private void setLabelBounds() {
        String label = mIsLeft ? "L" : "R";
        mLabelPaint.setText(label);
        int align = mIsLeft ? 7 : 8;
        mLabelPaint.setAlign(align);
        mLabelPaint.setFixedTextSize(mLabelFont);
        int t = (int) (mCenterY - OUTER_CIRCLE_RADIUS);
        int l = mIsLeft ? (int) (mCenterX - OUTER_CIRCLE_RADIUS) : mCenterX;
        mLabelBounds.set(l, t, (int) OUTER_CIRCLE_RADIUS, (int) OUTER_CIRCLE_RADIUS);
    }

    /**
     * Spans from the inner-circle point at position 10 across to the x of position 2 and down to
     * the y of position 4, then pads by 2.
     */
    private void setNumberRect() {
        double startRad = BPedalMonitorViewPolarMath.getRadianAtPosition(10);
        double endRad2 = BPedalMonitorViewPolarMath.getRadianAtPosition(2);
        double endRad4 = BPedalMonitorViewPolarMath.getRadianAtPosition(4);

        float l = BPedalMonitorViewPolarMath.getX(startRad, mCenterX, INNER_CIRCLE_RADIUS);
        float t = BPedalMonitorViewPolarMath.getY(startRad, mCenterY, INNER_CIRCLE_RADIUS);

        float r = BPedalMonitorViewPolarMath.getX(endRad2, mCenterX, INNER_CIRCLE_RADIUS);
        float b = BPedalMonitorViewPolarMath.getY(endRad4, mCenterY, INNER_CIRCLE_RADIUS);

        float w = r - l;
        float h = b - t;

        mNumberBounds.set((int) l, (int) t, (int) w, (int) h);
        mNumberBounds.addPadd(2);
    }

    /**
     * Position 3 maps to 0 rad, position 0 to -pi/2 and position 6 to pi/2, stepping 30 degrees
     * per position.
     */
    protected double getAngleAtPosition(int i) {
        int angle = i - 3;
        return angle * 30 * (Math.PI / 180);
    }
}
