/*
 * Draws five bottom-aligned bars for a signal strength held as a fraction. setRssi maps dBm
 * linearly from -75 to -35 onto 0 to 1, onSizeChanged derives the bar width and gap from the
 * padded size, and onDraw combines the two to paint the bars. The strength starts from an XML
 * attribute at construction and changes only through setRssi afterwards.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.support.R;

public class SignalStrengthView extends View {

    private static final int MIN_DBM = -75;
    private static final int MAX_DBM = -35;
    private static final float BAR_GAP = 0.2f;
    private static final float BAR_HEIGHT_OFF = 0.2f;
    private static final float BAR_HEIGHT_ON_BASE = 0.6f;
    private static final float BAR_HEIGHT_ON_INCREMENT = 0.1f;

    private static final int NUM_BARS = 5;

    /**
     * Bar c is drawn tall once the strength exceeds entry c; entry 0 also decides whether the on
     * color is used at all.
     */
    private final float[] mSignalThresholds = new float[]{
            0.1f,
            0.2f,
            0.3f,
            0.5f,
            0.7f
    };

    private float mSignalStrength = 0f;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mOnColor;
    private int mOffColor;
    private RectF mBounds = new RectF();
    private RectF mBar = new RectF();
    private float mBarWidth = 0;
    private float mBarGap = 0;

    public SignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SignalStrengthView, 0, 0);
        try {
            mSignalStrength = a.getFloat(R.styleable.SignalStrengthView_signalStrength, 0.0f);
            mOnColor = a.getColor(R.styleable.SignalStrengthView_onColor, 0xFF00FF00);
            mOffColor = a.getColor(R.styleable.SignalStrengthView_offColor, 0x00000000);
        } finally {
            a.recycle();
        }
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Set signal strength based on dBm. Attempts to get strength into the range
     * 0.0f to 1.0f will ensure a consistent display.
     *
     * @param dBm Signal strength. 0 will be interpreted as an invalid signal strength.
     */
    public boolean setRssi(int dBm) {
        // Example: -55 dBm gives (-55 + 75) / 40 = 0.5. The result is not clamped, so -95 gives
        // -0.5 and -20 gives 1.375. 0 dBm is taken as no reading: the strength becomes 0 and false
        // is returned.
        boolean valid = true;
        if (dBm == 0) {
            valid = false;
            mSignalStrength = 0.0f;
        } else {
            mSignalStrength = (dBm - MIN_DBM) / (float) (MAX_DBM - MIN_DBM);
        }

        // invalidate schedules a redraw with the new strength.
        invalidate();
        requestLayout();

        return valid;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // At or below 0.1, five short bars are drawn in the off color. Above it, every bar uses
        // the on color, and a tall bar reaches 0.6 + 0.1 * c of the height. For strength 0.5, bars
        // 0 to 2 are tall (0.6, 0.7, 0.8) and bars 3 and 4 stay short at 0.2, since 0.5 is not
        // above 0.5.
        if (mSignalStrength > mSignalThresholds[0]) {
            mPaint.setColor(mOnColor);

            for (int c = 0; c < NUM_BARS; ++c) {
                float barHeight = mBounds.height() * BAR_HEIGHT_OFF;
                if (mSignalStrength > mSignalThresholds[c]) {
                    barHeight = mBounds.height() * (BAR_HEIGHT_ON_BASE + c * BAR_HEIGHT_ON_INCREMENT);
                }
                mBar.set(0.0f, 0.0f, mBarWidth, barHeight);

                // Fix position - current rect is defined at 0, 0
                mBar.offsetTo(c * (mBarWidth + mBarGap), mBounds.bottom - mBar.height());

                canvas.drawRect(mBar, mPaint);
            }
        } else {
            mPaint.setColor(mOffColor);

            // In the off case every bar has the same short height, so the rect is sized once and
            // only moved in the loop.
            mBar.set(0.0f, 0.0f, mBarWidth, mBounds.height() * BAR_HEIGHT_OFF);

            for (int c = 0; c < NUM_BARS; ++c) {
                mBar.offsetTo(c * (mBarWidth + mBarGap), mBounds.bottom - mBar.height());
                canvas.drawRect(mBar, mPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float width = w - (getPaddingLeft() + getPaddingRight());
        float height = h - (getPaddingTop() + getPaddingBottom());

        mBounds = new RectF(0.0f, 0.0f, width, height);

        // The five bars and four gaps of 0.2 bar widths add up to 5.8 bar widths; a 58 px width
        // gives 10 px bars with 2 px gaps.
        float units = NUM_BARS + (NUM_BARS - 1) * BAR_GAP;
        mBarWidth = width / units;
        mBarGap = mBarWidth * BAR_GAP;
    }
}
