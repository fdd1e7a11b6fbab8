/*
 * Paints a four-bar signal meter, or animated dots when the count is zero or less, into whatever
 * canvas and rectangle its owner passes to draw. setValues only stores the bar count and the dark
 * flag. Nothing is repainted until the owner invalidates and calls draw again, and the dots
 * advance only on those redraws.
 */
package com.ralrevio.bolt.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.TimePeriod;

// Used by BSensorItemView to show signal bars
class BSignalBarDrawer {
    // If bars is 0, show an animated indicator to reassure the user
    private static final String[] DOTS = {".", "..", "..."};

    private final BBounds mTextBounds = new BBounds();
    private final BTextPaint mTextPaint = new BTextPaint(3, 8)
            .setMaxTextSize(40)
            .setText(DOTS[DOTS.length - 1]);

    private final BBounds mBar1Bounds = new BBounds();
    private final BBounds mBar2Bounds = new BBounds();
    private final BBounds mBar3Bounds = new BBounds();
    private final BBounds mBar4Bounds = new BBounds();
    private final Paint mBarFillPaint = new Paint();

    private int mBars;
    private boolean mDark;

    /**
     * @param bounds - use BBounds.setL() to position the signal bars
     */
    void draw(Canvas canvas, BBounds bounds) {
        // Bar heights are in sixths of the rectangle height: an unlit bar is one sixth and lit bar
        // n is n+2 sixths. With height 30 and two bars, the heights are 15, 20, 5 and 5; any count
        // above 4 lights all four.
        int bottom = bounds.h();
        // A width of 50 gives bars 10 pixels wide with a 3-pixel gap, so the four bars span 49
        // pixels.
        int bar_width = bounds.w() / 5;
        int margin = bar_width / 3;

        // {3, 4, 5, 6}

        int bar1_height = bottom / 6; // 1
        if (mBars >= 1) {
            bar1_height *= 3; // 3
        }

        int bar2_height = bottom / 6; // 1;
        if (mBars >= 2) {
            bar2_height *= 4; // 4
        }

        int bar3_height = bottom / 6; // 1;
        if (mBars >= 3) {
            bar3_height *= 5; // 5
        }

        int bar4_height = bottom / 6; // 1;
        if (mBars >= 4) {
            bar4_height *= 6; // 6
        }

        if (mBars <= 0) {
            // Show an animating indicator to reassure the user
            int step_ms = 1000; // 1 sec
            // Uptime in whole seconds modulo 3 picks one, two or three dots, so the indicator runs
            // through its cycle every three seconds.
            int step = (int) ((TimePeriod.upTimeMs() / step_ms) % DOTS.length);
            mTextPaint.setText(DOTS[step]);
            // Dark means a black background behind the drawer, so the dots, like the bars below,
            // are painted white.
            if (mDark) {
                mTextPaint.setWhite();
            } else {
                mTextPaint.setBlack();
            }

            // SHOW "..."
            mTextBounds
                    .set(bounds)
                    .drawText(canvas, mTextPaint);

        } else {

            // SHOW SIGNAL BARS
            if (mDark) {
                mBarFillPaint.setColor(Color.WHITE);
            } else {
                mBarFillPaint.setColor(Color.BLACK);
            }

            // Moving the top down by the unused height leaves each bar standing on the bottom edge
            // of the rectangle. Bars 2 to 4 each start one gap to the right of the previous bar.
            mBar1Bounds
                    .set(bounds)
                    .addT(bottom - bar1_height)
                    .setW(bar_width);
            mBar1Bounds
                    .drawFill(canvas, mBarFillPaint);

            mBar2Bounds
                    .set(bounds)
                    .addT(bottom - bar2_height)
                    .setL(mBar1Bounds.r() + margin)
                    .setW(bar_width);
            mBar2Bounds
                    .drawFill(canvas, mBarFillPaint);

            mBar3Bounds
                    .set(bounds)
                    .addT(bottom - bar3_height)
                    .setL(mBar2Bounds.r() + margin)
                    .setW(bar_width);
            mBar3Bounds
                    .drawFill(canvas, mBarFillPaint);

            mBar4Bounds
                    .set(bounds)
                    .addT(bottom - bar4_height)
                    .setL(mBar3Bounds.r() + margin)
                    .setW(bar_width);
            mBar4Bounds
                    .drawFill(canvas, mBarFillPaint);
        }
    }

    void setValues(int bars, boolean dark) {
        mBars = bars;
        mDark = dark;
    }
}
