/*
 * Shows a number with up and down triangles that mark which value the physical buttons will
 * change. setValues picks the mode and the value. In SINGLE mode onDraw prints the whole number
 * with one triangle above and one below. In MULTI mode it prints the hundreds, tens and singles
 * digits side by side, with triangles only above and below the selected digit. Callers move the
 * selection with setNextUpDnMultiPos, compute new values with the static applyUp and applyDown,
 * and hand the result back through setValues.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;
import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Used to display the values set on the pages that allow user to set a value Displays the values as
 * well as up and down arrows to indicate the user may press up and down physical buttons to change
 * currently set values.
 */
public class BValueSetterUpDn extends View {

    @NonNull
    private static final Logger L = new Logger("BValueSetterUpDn");

    @NonNull
    private final BTextPaint mBTextPaint = new BTextPaint(1, 3);

    @NonNull
    private final BBounds mBoundsNum = new BBounds();

    @NonNull
    private final BBounds mBoundsTri = new BBounds();

    @NonNull
    private final Paint mTriPaint = new Paint();

    @NonNull
    private final Path mUpDnPath = new Path();

    /**
     * Both draw paths read this value, and no range is enforced here.
     */
    private int mValue;

    @BValueSetterUpDnMode.BValueSetterUpDnModeEnum
    private int mMode = BValueSetterUpDnMode.MULTI;

    /**
     * The selection starts on the tens digit, which is the centre digit in MULTI mode.
     */
    @BValueSetterUpDnMultiPos.BValueSetterUpDnMultiPosEnum
    private int mBValueSetterUpDnMultiPos = BValueSetterUpDnMultiPos.TENS;

    public BValueSetterUpDn(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BValueSetterUpDn(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BValueSetterUpDn(@NonNull Context context) {
        super(context);
    }

    @BValueSetterUpDnMultiPos.BValueSetterUpDnMultiPosEnum
    public int getBValueSetterUpDnMultiPos() {
        return mBValueSetterUpDnMultiPos;
    }

    /**
     * Stores the position without invalidating, unlike setNextUpDnMultiPos.
     */
    public void setBValueSetterUpDnMultiPos(int bValueSetterUpDnMultiPos) {
        mBValueSetterUpDnMultiPos = bValueSetterUpDnMultiPos;
    }

    /**
     * Cycles the selected digit. With erg100s true the order is tens, hundreds, singles, tens;
     * with it false, tens and singles alternate. From hundreds the next position is always
     * singles.
     */
    public void setNextUpDnMultiPos(boolean erg100s) {
        switch (mBValueSetterUpDnMultiPos) {
            case BValueSetterUpDnMultiPos.HUNDREDS:
                mBValueSetterUpDnMultiPos = BValueSetterUpDnMultiPos.SINGLES;
                break;
            case BValueSetterUpDnMultiPos.TENS:
                mBValueSetterUpDnMultiPos =
                        erg100s ? BValueSetterUpDnMultiPos.HUNDREDS : BValueSetterUpDnMultiPos.SINGLES;
                break;
            case BValueSetterUpDnMultiPos.SINGLES:
                mBValueSetterUpDnMultiPos = BValueSetterUpDnMultiPos.TENS;
                break;
        }
        L.i("setNextUpDnMultiPos", mBValueSetterUpDnMultiPos);
        invalidate();
    }

    public void setValues(@BValueSetterUpDnMode.BValueSetterUpDnModeEnum int mode, int value) {
        mMode = mode;
        mValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Each triangle strip is 20% of the height, so a 100-pixel view gets 20-pixel strips above
        // and below the number. A mode other than SINGLE or MULTI draws nothing.
        int triHeight = (int) (canvas.getHeight() * 0.2);
        switch (mMode) {
            case BValueSetterUpDnMode.SINGLE:
                drawSingle(canvas, triHeight);
                break;
            case BValueSetterUpDnMode.MULTI:
                drawErg(canvas, triHeight);
                break;
        }
    }

    private void drawErg(@NonNull Canvas canvas, int triHeight) {
        // Digits come from integer division, so 1234 shows 2, 3 and 4 and the thousands digit is
        // dropped. For negative values Java's remainder keeps the sign.
        int valHundreds = (mValue / (10 * 10)) % 10;
        int valTens = (mValue / 10) % 10;
        int valSingles = mValue % 10;

        int width = canvas.getWidth();

        L.i("drawErg", valHundreds, valTens, valSingles);

        // The tens digit is drawn first in the full-width band. Its text width then becomes the
        // step for placing singles to its right and hundreds to its left, so the layout assumes
        // digits of similar width.
        mBTextPaint.setText("" + valTens);
        mBoundsNum.set(canvas).addT(triHeight).addH(-triHeight).drawText(canvas, mBTextPaint);

        int deltaX = mBoundsNum.tw();

        mBoundsNum.addL(deltaX, false);
        mBTextPaint.setText("" + valSingles);
        mBoundsNum.drawText(canvas, mBTextPaint);

        mBoundsNum.addL(-2 * deltaX, false);
        mBTextPaint.setText("" + valHundreds);
        mBoundsNum.drawText(canvas, mBTextPaint);

        // This left edge puts a deltaX-wide strip at the horizontal centre, over the tens digit.
        // The triangle strips then step by deltaX, in the same order as the digits.
        int x = (width - deltaX) / 2;

        mBoundsTri
                .set(canvas)
                .addL(x, true)
                .setW(deltaX)
                .setH(triHeight);

        // Only the strip matching the selected position gets a triangle; the offset still moves
        // past the other two.
        if (mBValueSetterUpDnMultiPos == BValueSetterUpDnMultiPos.TENS) {
            drawTri(canvas, true, mBoundsTri);
        }
        mBoundsTri.addL(deltaX, false);
        if (mBValueSetterUpDnMultiPos == BValueSetterUpDnMultiPos.SINGLES) {
            drawTri(canvas, true, mBoundsTri);
        }
        mBoundsTri.addL(-2 * deltaX, false);
        if (mBValueSetterUpDnMultiPos == BValueSetterUpDnMultiPos.HUNDREDS) {
            drawTri(canvas, true, mBoundsTri);
        }

        // The lower strip starts at the bottom of the number band.
        mBoundsTri
                .set(canvas)
                .addL(x, true)
                .setW(deltaX)
                .setT(mBoundsNum.b());

        if (mBValueSetterUpDnMultiPos == BValueSetterUpDnMultiPos.TENS) {
            drawTri(canvas, false, mBoundsTri);
        }
        mBoundsTri.addL(deltaX, false);
        if (mBValueSetterUpDnMultiPos == BValueSetterUpDnMultiPos.SINGLES) {
            drawTri(canvas, false, mBoundsTri);
        }
        mBoundsTri.addL(-2 * deltaX, false);
        if (mBValueSetterUpDnMultiPos == BValueSetterUpDnMultiPos.HUNDREDS) {
            drawTri(canvas, false, mBoundsTri);
        }
    }

    private void drawSingle(@NonNull Canvas canvas, int triHeight) {
        mBTextPaint.setText("" + mValue);
        mBoundsNum
                .set(canvas)
                .addT(triHeight)
                .addH(-triHeight)
                .drawText(canvas, mBTextPaint);

        mBoundsTri
                .set(canvas)
                .setH(triHeight);
        drawTri(canvas, true, mBoundsTri);

        mBoundsTri
                .set(canvas)
                .setT(mBoundsNum.b());
        drawTri(canvas, false, mBoundsTri);
    }

    /**
     * Draws an isosceles triangle as wide as the strip is tall, inset one fifth from the top and
     * bottom. A 20-pixel strip gives a 20-pixel base centred on the strip and 4-pixel margins,
     * with the apex pointing up or down.
     */
    private void drawTri(@NonNull Canvas canvas, boolean up, @NonNull BBounds bounds) {
        int height = bounds.h();
        int radius = height / 2;
        int padd = height / 5;

        int top = bounds.t() + padd;
        int bottom = bounds.b() - padd;

        int cx = bounds.hc();

        int left = cx - radius;
        int right = cx + radius;

        // The shared path must be reset so that earlier triangles are not drawn again.
        mUpDnPath.reset();

        if (up) {
            mUpDnPath.moveTo(right, bottom);
            mUpDnPath.lineTo(left, bottom);
            mUpDnPath.lineTo(cx, top);
            mUpDnPath.close();
        } else {
            mUpDnPath.moveTo(left, top);
            mUpDnPath.lineTo(right, top);
            mUpDnPath.lineTo(cx, bottom);
            mUpDnPath.close();
        }

        canvas.drawPath(mUpDnPath, mTriPaint);
    }

    public static class BValueSetterUpDnMultiPos {

        public static final int HUNDREDS = 0;
        public static final int TENS = 1;
        public static final int SINGLES = 2;

        /**
         * Adds 100, 10 or 1 for the position, with no clamping. An unknown position goes to
         * Logger.assert_ and the value comes back unchanged.
         */
        public static int applyUp(int value, @BValueSetterUpDnMultiPosEnum int multiPos) {
            switch (multiPos) {
                case BValueSetterUpDnMultiPos.HUNDREDS:
                    return value + 100;
                case BValueSetterUpDnMultiPos.TENS:
                    return value + 10;
                case BValueSetterUpDnMultiPos.SINGLES:
                    return value + 1;
            }
            Logger.assert_(multiPos);
            return value;
        }

        /**
         * Mirrors applyUp, so a value of 5 moved down on the tens digit gives -5.
         */
        public static int applyDown(int value, @BValueSetterUpDnMultiPosEnum int multiPos) {
            switch (multiPos) {
                case BValueSetterUpDnMultiPos.HUNDREDS:
                    return value - 100;
                case BValueSetterUpDnMultiPos.TENS:
                    return value - 10;
                case BValueSetterUpDnMultiPos.SINGLES:
                    return value - 1;
            }
            Logger.assert_(multiPos);
            return value;
        }

        /**
         * This source-retention IntDef lets lint check that ints passed as positions are one of
         * the three constants.
         */
        @IntDef({BValueSetterUpDnMultiPos.HUNDREDS, BValueSetterUpDnMultiPos.TENS,
                BValueSetterUpDnMultiPos.SINGLES})
        @Retention(RetentionPolicy.SOURCE)
        @interface BValueSetterUpDnMultiPosEnum {

        }
    }
}
