/*
 * Draws a selector strip: the versus abbreviation next to the current effort type's name, a row of
 * small squares with the one at the current index filled, and a bottom line. updateData stores the
 * type name, index and count and invalidates, and onDraw computes every position from the canvas
 * size on each pass. All four constructors funnel into init, which fixes the black background and
 * the white paints.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.support.segments.StdSegmentEffortType;

public class BSegmentVsSwitchView extends View {

    @NonNull
    private final Path mPath = new Path();
    @NonNull
    private final Paint mPathPaint = new Paint();

    @NonNull
    private final Path mBottomLinePath = new Path();
    @NonNull
    private final Paint mBottomLinePaint = new Paint();

    @NonNull
    private final BTextPaint mVsTextPaint = new BTextPaint(2, 2)
            .setWhite().setFixedTextSize(20);
    @NonNull
    private final BTextPaint mTypeTextPaint = new BTextPaint(2, 1).setWhite().setMaxTextSize(32);

    /**
     * Index of the filled square and number of squares; a count of 0 draws no squares, and an
     * index outside 0 to count - 1 leaves every square hollow.
     */
    private int mTypeIndex = 0;
    private int mTypeCount = 0;

    public BSegmentVsSwitchView(Context context) {
        super(context);
        init(context);
    }

    public BSegmentVsSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BSegmentVsSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public BSegmentVsSwitchView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Common initialization shared by all constructors.
     */
    private void init(@NonNull Context context) {
        setBackgroundColor(Color.BLACK);

        mBottomLinePaint.setStyle(Paint.Style.STROKE);
        mBottomLinePaint.setStrokeWidth(2);
        mBottomLinePaint.setColor(Color.WHITE);

        mPathPaint.setStrokeWidth(4);
        mPathPaint.setColor(Color.WHITE);

        // The versus text is set once here; only the type text changes through updateData.
        mVsTextPaint.setText(context.getString(R.string.ba_notif_versus_abbrev));
    }

    /**
     * Does nothing when getContext returns null, which keeps the previous data on screen.
     */
    public void updateData(@NonNull StdSegmentEffortType effortType, int typeIndex, int typeCount) {
        Context context = getContext();

        if (context != null) {
            mTypeTextPaint.setText(effortType.getString(context));
            mTypeIndex = typeIndex;
            mTypeCount = typeCount;

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = canvas.getHeight();
        final int rectHeight = 10;
        final int rectSpacing = 20;
        final int linePadding = 5;

        // The squares start 15 below the vertical middle; for example, a height of 80 gives
        // textHeight 55, so the squares span y 55 to 65.
        int textHeight = (canvas.getHeight() / 2) + rectHeight + linePadding;

        // Centres the row, since count squares of 10 at a step of 20 span 20 * count - 10.
        // Example: width 200 and count 3 give 100 - 25 = 75, so squares sit at x 75, 95 and 115,
        // ending at 125 and centred on 100.
        int squaresLeftPadd = (canvas.getWidth() / 2) - (rectSpacing * mTypeCount - rectHeight) / 2;

        BBounds vsTextBounds = mVsTextPaint.getBounds();
        BBounds typeTextBounds = mTypeTextPaint.getBounds();

        String vsText = mVsTextPaint.getText();
        String typeText = mTypeTextPaint.getText();

        // draw text components
        if (vsText != null && typeText != null) {

            // The vs box gets the left half and the type box the right half, each stopping 2 short
            // of the middle, between y 5 and height - yPad; with height 80 that lower edge is 80 -
            // 35 = 45, above the squares.
            int gap = 2;
            int centerX = canvas.getWidth() / 2;
            int yPad = height - textHeight + rectHeight;
            vsTextBounds.set(canvas)
                    .addPadd(0, linePadding, centerX + gap, yPad);
            typeTextBounds.set(canvas).addPadd(centerX + gap, linePadding, 0, yPad);

            vsTextBounds.fitTextSL(mVsTextPaint, vsText);
            typeTextBounds.fitTextSL(mTypeTextPaint, typeText);

            // After fitting, each box is padded by the difference between the two texts' mean
            // width and its own width. Example: widths 20 and 60 give a mean of 40, so the vs box
            // gets 20 on its right and the type box -20 on its left.
            int pad = (vsTextBounds.tw() + typeTextBounds.tw()) / 2;
            vsTextBounds.addPadd(0, 0, pad - vsTextBounds.tw(), 0);
            typeTextBounds.addPadd(pad - typeTextBounds.tw(), 0, 0, 0);

            // The bounds adjusted above are the ones obtained from each paint's getBounds, and the
            // drawing is done through the paints themselves.
            mVsTextPaint.draw(canvas);
            mTypeTextPaint.draw(canvas);
        }

        // draw squares
        for (int i = 0; i < mTypeCount; i++) {
            int startX = (i * rectSpacing) + squaresLeftPadd;
            mPath.reset();
            mPath.moveTo(startX, textHeight);
            mPath.lineTo(startX + rectHeight, textHeight);
            mPath.lineTo(startX + rectHeight, textHeight + rectHeight);
            mPath.lineTo(startX, textHeight + rectHeight);
            mPath.lineTo(startX, textHeight);
            // The style is set on every pass because one paint is shared by all squares; the
            // selected square is filled and stroked, the rest only outlined.
            if (i == mTypeIndex) {
                mPathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                mPathPaint.setStyle(Paint.Style.STROKE);
            }
            canvas.drawPath(mPath, mPathPaint);
        }

        // draw line at the bottom
        mBottomLinePath.reset();
        // At y = height the 2-wide stroke shows only its upper half inside the view.
        mBottomLinePath.moveTo(0, height);
        mBottomLinePath.lineTo(canvas.getWidth(), height);
        canvas.drawPath(mBottomLinePath, mBottomLinePaint);
    }
}
