/*
 * Shows live pedal readings for the left and right pedal side by side, giving each half of the
 * canvas its own renderer. refreshView pulls the per-side data and a summary number from the
 * StdPioneerPmManager singleton, picks force-arrow or bar-chart mode from the stored graph type,
 * and invalidates. onDraw then resizes the renderers for the active mode when the canvas or mode
 * changed, and draws twelve clock positions per side. The graph type, data, numbers and mode flag
 * are fields written by refreshView and read only while drawing.
 */
package com.ralrevio.bolt.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.crux.display.CruxPedalMonitorGraphType;
import com.ralrevio.support.stdsensors.StdPioneerPmManager;

public class BPedalMonitorView extends View {

    private static final float PI_OVER_TWO = (float) (Math.PI / 2f);

    @NonNull
    private final static String TAG = "BPedalMonitorView";
    /**
     * Screen angles in degrees, with y pointing down, for the twelve clock positions: index 0 is
     * 270 (straight up), index 3 is 0 (right), index 6 is 90 (down), and each step turns 30
     * degrees clockwise.
     */
    @NonNull
    private static final int[] ANGLES_ON_CLOCK_FACE = {270, 300, 330, 0, 30, 60, 90, 120, 150, 180, 210, 240};
    @NonNull
    private final Paint mPaint = new Paint();
    @NonNull
    private final BPedalMonitorViewForceRenderer mLeftForceRenderer = new BPedalMonitorViewForceRenderer();
    @NonNull
    private final BPedalMonitorViewForceRenderer mRightForceRenderer = new BPedalMonitorViewForceRenderer();
    @NonNull
    private final BPedalMonitorViewChartRenderer mLeftChartRenderer = new BPedalMonitorViewChartRenderer();
    @NonNull
    private final BPedalMonitorViewChartRenderer mRightChartRenderer = new BPedalMonitorViewChartRenderer();
    /**
     * Null before the first refresh; while a side is null, drawing skips its arrows or bars but
     * still draws its circles and number.
     */
    private PioneerPedalMonitor.Data mLeftData;
    private PioneerPedalMonitor.Data mRightData;
    private int mLastKnownCanvasWidth = 0;
    private int mLastKnownCanvasHeight = 0;
    /**
     * Values 1 to 3 select force arrows and 4 to 6 the bar chart, with each trio showing power
     * watts, balance percent or efficiency percent as the number.
     */
    private int mGraphType = 1;

    /**
     * Rounded value shown in the centre of each side, chosen by the graph type in refreshView.
     */
    private int mLeftNumber = 0;
    private int mRightNumber = 0;

    /**
     * mLastForceRender starts opposite to mForceRender, so the first onDraw always sizes the
     * renderers, even on a canvas that matches the stored 0 by 0 size.
     */
    private boolean mForceRender = true;
    private boolean mLastForceRender = false;

    public BPedalMonitorView(@NonNull Context context) {
        super(context);
        init();
    }

    public BPedalMonitorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BPedalMonitorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adds 90 degrees to the position's clock angle, subtracts the reported radians, and truncates
     * to whole degrees. Position 3 with 0 rad gives about 90 (pointing down), and position 0 with
     * 0 rad lands near 360, which is then folded below 360. Positions outside 0 to 11 give 0.
     */
    public int convertPioneerRadToInversePolarCoordinateAngle(int position, double radFromPioneer) {
        if (position < 0 || position > 11) {
            return 0;
        }

        double angle = Math.toRadians(ANGLES_ON_CLOCK_FACE[position]) + PI_OVER_TWO - radFromPioneer;
        int positive = findCoterminalAngleDeg((int) Math.toDegrees(angle));

        return positive;
    }

    /**
     * An unknown graph type keeps the previous mode and numbers but still replaces the data;
     * invalidate then schedules onDraw.
     */
    public void refreshView() {
        Log.v(TAG, "refreshView");
        StdPioneerPmManager pm = StdPioneerPmManager.get();
        mLeftData = pm.getLeftData();
        mRightData = pm.getRightData();
        switch (mGraphType) {
            //force
            case 1:
                mForceRender = true;
                mLeftNumber = (int) Math.round(pm.getPowerWattsLeft());
                mRightNumber = (int) Math.round(pm.getPowerWattsRight());
                break;
            case 2:
                mForceRender = true;
                mLeftNumber = (int) Math.round(pm.getBalancePercentLeft());
                mRightNumber = (int) Math.round(pm.getBalancePercentRight());
                break;
            case 3:
                mForceRender = true;
                mLeftNumber = (int) Math.round(pm.getEfficiencyPercentLeft());
                mRightNumber = (int) Math.round(pm.getEfficiencyPercentRight());
                break;
            //chart
            case 4:
                mForceRender = false;
                mLeftNumber = (int) Math.round(pm.getPowerWattsLeft());
                mRightNumber = (int) Math.round(pm.getPowerWattsRight());
                break;
            case 5:
                mForceRender = false;
                mLeftNumber = (int) Math.round(pm.getBalancePercentLeft());
                mRightNumber = (int) Math.round(pm.getBalancePercentRight());
                break;
            case 6:
                mForceRender = false;
                mLeftNumber = (int) Math.round(pm.getEfficiencyPercentLeft());
                mRightNumber = (int) Math.round(pm.getEfficiencyPercentRight());
                break;
            default:
                break;
        }

        invalidate();
    }

    /**
     * Only stores the type; the screen changes after the next refreshView applies it.
     */
    public void setCruxPedalMonitorGraphType(int type) {
        Log.v(TAG, "setCruxPedalMonitorGraphType", CruxPedalMonitorGraphType.toString(type));
        mGraphType = type;
    }

    @Override
    @SuppressLint("CanvasSize")
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        // Sizing must come first so the renderers' centres match the current canvas and mode.
        updateSizesIfCanvasChanged(canvas);

        if (mForceRender) {
            drawForce(canvas);
        } else {
            drawChart(canvas);
        }
    }

    private void drawChart(@NonNull Canvas canvas) {
        //draw static elements
        mLeftChartRenderer.drawStaticItems(canvas);
        mRightChartRenderer.drawStaticItems(canvas);
        //draw number
        mLeftChartRenderer.drawNumber(canvas, mLeftNumber);
        mRightChartRenderer.drawNumber(canvas, mRightNumber);

        // Reads index i of each side's tangents for the twelve positions.
        for (int i = 0; i < 12; i++) {
            if (mLeftData != null) {
                float tanAtPos = mLeftData.getTangents()[i];
                mLeftChartRenderer.drawBarAtPositionWithTangentValue(canvas, i, tanAtPos);
            }
            if (mRightData != null) {
                float tanAtPos = mRightData.getTangents()[i];
                mRightChartRenderer.drawBarAtPositionWithTangentValue(canvas, i, tanAtPos);
            }
        }
    }

    private void drawForce(@NonNull Canvas canvas) {
        //draw static elements
        mLeftForceRenderer.drawStaticItems(canvas);
        mRightForceRenderer.drawStaticItems(canvas);
        //draw number
        mLeftForceRenderer.drawNumber(canvas, mLeftNumber);
        mRightForceRenderer.drawNumber(canvas, mRightNumber);

        for (int i = 0; i < 12; i++) {
            if (mLeftData != null) {
                drawForceArrow(canvas, i, mLeftForceRenderer, mLeftData);
            }
            if (mRightData != null) {
                drawForceArrow(canvas, i, mRightForceRenderer, mRightData);
            }
        }
    }

    /**
     * The force factor sizes the arrow and the converted angle points it; isFlipped is true when
     * the reported angle lies outside -pi/2 to pi/2, for example 2.0 rad.
     */
    private void drawForceArrow(@NonNull Canvas canvas, int i, @NonNull BPedalMonitorViewForceRenderer renderer,
                                @NonNull PioneerPedalMonitor.Data data) {
        float forceFactor = (float) data.getForceFactor(i);
        float radFromPioneer = (float) data.getAngleRad(i);
        int adjustedAngle = convertPioneerRadToInversePolarCoordinateAngle(i, radFromPioneer);
        boolean isFlipped = radFromPioneer > PI_OVER_TWO || radFromPioneer < -1 * PI_OVER_TWO;
        renderer.drawForceAtPosition(canvas, i, forceFactor, adjustedAngle, isFlipped);
    }

    //==============================================================================================
    //private stuff
    //==============================================================================================

    private void init() {
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Sizes only the renderer pair for the current mode, so a mode switch depends on the
     * mLastForceRender check to size the other pair. Each side gets half the width, and the right
     * side is offset by that half; for width 321 both halves are 160, covering columns 0 to 319.
     */
    private void updateSizesIfCanvasChanged(@NonNull Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (mLastKnownCanvasWidth == width && mLastKnownCanvasHeight == height && mLastForceRender == mForceRender) {
            return;
        }
        mLastKnownCanvasWidth = width;
        mLastKnownCanvasHeight = height;

        int halfWidth = width / 2;
        if (mForceRender) {
            mLeftForceRenderer.setSizes(halfWidth, height, 0);
            mRightForceRenderer.setSizes(halfWidth, height, halfWidth);
        } else {
            mLeftChartRenderer.setSizes(halfWidth, height, 0);
            mRightChartRenderer.setSizes(halfWidth, height, halfWidth);
        }
        mLastForceRender = mForceRender;
    }

    /**
     * Subtracts 360 until the value is below 360, so 370 gives 10 and 725 gives 5; values already
     * below 360, negatives included, come back unchanged.
     */
    public int findCoterminalAngleDeg(int angle) {
        if (angle < 360) return angle;
        while (angle >= 360) {
            angle = angle - 360;
        }
        return angle;
    }

}
