/*
 * Draws a black banner with a left column holding the time or distance remaining and an optional
 * triangle, and a right area showing the interval name, its primary value, or a finish string.
 * setValues builds both texts and invalidates; onDraw only lays them out, giving the left side a
 * quarter of the canvas width and the right side the rest. Interval strings and direction persist
 * across setValues calls, so callers may pass null to keep the previous ones.
 */
package com.ralrevio.bolt.service.notif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.plan.BPlanIntervalStrings;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BRenderUtils;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.stdworkout.StdFormatter;

@SuppressLint("ViewConstructor")
public class BNotif_PlanIntervalCountdownView extends View {

    @NonNull
    private final static Logger L = new Logger("BNotif_PlanIntervalCountdownView");

    /**
     * Passed to every drawBoundsIf call in onDraw, so this one flag switches the outlines of all
     * layout boxes on or off.
     */
    private static boolean DRAW_BOUNDS = false;

    @NonNull
    private final BBounds mBBounds = new BBounds();

    @NonNull
    private final BBounds mTriBounds = new BBounds();

    @NonNull
    private final BTextPaint mLhsText = new BTextPaint(1, 3);

    @NonNull
    private final BTextPaint mRhsText = new BTextPaint(1, 3);

    @NonNull
    private final Path mTriPath = new Path();

    @NonNull
    private final Paint mTriPaint = new Paint();

    @Nullable
    private BPlanIntervalStrings mIntervalStrings;

    @Nullable
    private Boolean mUp;

    /**
     * Holds the FINISH string from resources; it is the right-hand fallback when neither a name
     * nor a value is usable.
     */
    @NonNull
    private String mRemaining;

    public BNotif_PlanIntervalCountdownView(@NonNull Context context,
                                            int durationSec, double distance,
                                            @Nullable BPlanIntervalStrings strings, @Nullable Boolean up) {
        super(context);
        mLhsText.setWhite();
        mRhsText.setWhite();
        mTriPaint.setColor(Color.WHITE);

        setBackgroundColor(Color.BLACK);

        mRemaining = context.getString(R.string.FINISH);

        setValues(durationSec, distance, strings, up);
    }

    /**
     * Duration wins over distance: any positive durationSec is shown as seconds after a colon,
     * otherwise a positive distance is formatted, and if both are zero or negative a question mark
     * is shown.
     */
    public void setValues(int durationSec, double distance, @Nullable BPlanIntervalStrings strings, @Nullable Boolean up) {

        if (durationSec > 0) {
            if (durationSec < 10) {
                L.e("BNotif_PlanIntervalView durationSecInt", durationSec);
                // Pads single digits so 7 shows as :07; larger values are not split into minutes,
                // so 75 shows as :75.
                mLhsText.setText(":0" + durationSec);
            } else {
                mLhsText.setText(":" + durationSec);
            }

        } else if (distance > 0) {
            String dStr = StdFormatter.get().fmtDistance(distance, true, "[v][u]");
            mLhsText.setText(dStr);
        } else {
            L.e("refreshView unexpected missing distance/duration");
            mLhsText.setText("?");
        }

        // A null argument keeps the last non-null strings, so a call that only updates the
        // countdown does not clear the right-hand text.
        if (strings != null) {
            mIntervalStrings = strings;
        }

        // Same rule for the direction: once set, mUp is never set back to null by this method.
        if (up != null) {
            mUp = up;
        }

        String name = null;
        String value = null;
        String valueUnits = null;

        if (mIntervalStrings != null) {
            name       = mIntervalStrings.getName();
            value      = mIntervalStrings.getPrimaryValue();
            valueUnits = mIntervalStrings.getPrimaryValueUnits();
        }

        // A name counts only when non-empty, but a value counts whenever it is non-null, even if
        // empty.
        boolean hasName  = !TextUtils.isEmpty(name);
        boolean hasValue = value != null;

        if (hasName && hasValue) {
            // Alternate between name and value every two seconds
            long secs = TimePeriod.upTimeMs() / 1000L % 4L;

            if ((secs == 0) || (secs == 1)) {
                hasValue = false;
            } else {
                hasName  = false;
            }
        }

        if (hasName) {
            mRhsText.setText(name);
        } else if (hasValue) {
            mRhsText.setText(value + " " + valueUnits);
        } else {
            mRhsText.setText(mRemaining);
        }

        // Texts are only stored here; invalidate asks for onDraw to paint them.
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Integer division, so a 240 px wide canvas gives a 60 px left column.
        int width4 = canvas.getWidth() / 4;

        // With a direction the column is shared, with the triangle above and the countdown text
        // below; without one the text gets the whole column with padding 10 instead of 5.
        if (mUp != null) {
            mBBounds.set(canvas).addPadd(5).setW(width4, false).drawBoundsIf(canvas, DRAW_BOUNDS);

            int height = mBBounds.h();
            int center = mBBounds.hc();
            // The triangle box is square, a third of mBBounds.h(), and starts half its size before
            // hc(); for example h() = 90 gives triSize 30 and a left edge at hc() - 15.
            int triSize = height / 3;

            mTriBounds
                    .set(mBBounds)
                    .setH(triSize)
                    .setL(center - triSize / 2)
                    .setW(triSize);

            BRenderUtils.drawTriangle(canvas, mUp, mTriBounds, mTriPath, mTriPaint);

            // Moves the top of the text area to 3 past mTriBounds.b(), so the countdown is drawn
            // in the space after the triangle.
            mBBounds.setT(mTriBounds.b() + 3);

            mBBounds.drawText(canvas, mLhsText);
        } else {
            mBBounds.set(canvas).addPadd(10).setW(width4, false).drawBoundsIf(canvas, DRAW_BOUNDS);
            mBBounds.drawText(canvas, mLhsText);
        }

        // The same bounds object is reused for the right area: reset to the full canvas, padded by
        // 7, with its left edge at the quarter width plus that padding.
        mBBounds.set(canvas).addPadd(7).setL(width4 + 7).drawBoundsIf(canvas, DRAW_BOUNDS);
        String text = mRhsText.getText();
        BRenderUtils.drawLines2(canvas, mBBounds, mRhsText, text);
    }

}
