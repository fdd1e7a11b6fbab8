/*
 * Draws the pre-resume banner: a quarter-width left column with the seconds left and an optional
 * triangle, and a right area with the interval's primary value, its name, or a ready string.
 * Unlike the countdown view, the strings and direction are fixed at construction. setValues only
 * takes the seconds, rebuilds both texts and invalidates; onDraw then lays out the stored texts.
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

@SuppressLint("ViewConstructor")
public class BNotif_PlanPreResumeView extends View {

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
    private final BPlanIntervalStrings mIntervalStrings;

    @NonNull
    private String mReadyStr;
    /**
     * Nullable Boolean: null leaves out the triangle in onDraw and gives the left text padding 10
     * instead of 5.
     */
    private final Boolean mUp;

    public BNotif_PlanPreResumeView(@NonNull Context context, @Nullable BPlanIntervalStrings strings, @Nullable Boolean up) {
        super(context);
        mIntervalStrings = strings;

        mLhsText.setWhite();
        mRhsText.setWhite();
        mTriPaint.setColor(Color.WHITE);

        mReadyStr = context.getString(R.string.READY);

        mUp = up;

        setBackgroundColor(Color.BLACK);
    }

    public void setValues(int val) {
        // Always prefixes :0 to the number, so 3 shows as :03 and 0 as :00.
        mLhsText.setText(":0" + val);

        String name = null;
        String value = null;
        String valueUnits = null;

        if (mIntervalStrings != null) {
            name       = mIntervalStrings.getName();
            value      = mIntervalStrings.getPrimaryValue();
            valueUnits = mIntervalStrings.getPrimaryValueUnits();
        }

        // The order here is value first, then name, with no alternation between them; a non-null
        // value wins even when it is empty.
        if (value != null) {
            mRhsText.setText(value + " " + valueUnits);
        } else if (!TextUtils.isEmpty(name)) {
            mRhsText.setText(name);
        } else {
            // Falls back to the READY string loaded in the constructor.
            mRhsText.setText(mReadyStr);
        }

        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int width4 = canvas.getWidth() / 4;

        if (mUp != null) {
            mBBounds.set(canvas).addPadd(5).setW(width4, false).drawBoundsIf(canvas, DRAW_BOUNDS);

            int height = mBBounds.h();
            int center = mBBounds.hc();
            // Same triangle layout as the countdown view: a square a third of h(), starting
            // triSize / 2 before hc(), with the text placed from 3 past its b().
            int triSize = height / 3;

            mTriBounds
                    .set(mBBounds)
                    .setH(triSize)
                    .setL(center - triSize / 2)
                    .setW(triSize);

            BRenderUtils.drawTriangle(canvas, mUp, mTriBounds, mTriPath, mTriPaint);

            mBBounds.setT(mTriBounds.b() + 3);

            mBBounds.drawText(canvas, mLhsText);
        } else {
            mBBounds.set(canvas).addPadd(10).setW(width4, false).drawBoundsIf(canvas, DRAW_BOUNDS);
            mBBounds.drawText(canvas, mLhsText);
        }

        // Padding 10 on the right side and a single BBounds.drawText, where the countdown view
        // uses 7 and BRenderUtils.drawLines2.
        mBBounds.set(canvas).addPadd(10).setL(width4 + 10).drawBoundsIf(canvas, DRAW_BOUNDS);
        mBBounds.drawText(canvas, mRhsText).drawBoundsIf(canvas, DRAW_BOUNDS);
    }
}
