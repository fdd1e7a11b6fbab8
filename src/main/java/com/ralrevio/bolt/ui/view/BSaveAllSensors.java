/*
 * Fixed-height settings row that shows a corner icon and a save-all label. selected() flips it
 * between black text on white and white text on black. Every constructor runs init, which loads
 * the drawable and the string from resources. onDraw places the icon in a 66-wide box at the left
 * of the padded area and draws the label across the whole padded area.
 */
package com.ralrevio.bolt.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevio.bolt.R;
import com.ralrevio.bolt.ui.pages.BBounds;
import com.ralrevio.bolt.ui.pages.BTextPaint;

public class BSaveAllSensors extends View {

    private final BBounds mIconBounds = new BBounds();

    private Drawable mIcon;

    private final BBounds mTextBounds = new BBounds();

    private final BTextPaint mTextPaint = new BTextPaint(3, 3)
            .setMaxTextSize(22);

    private String mText;

    private final BBounds mSelectionBounds = new BBounds();

    private final Paint mFillSelectionPaint = new Paint();

    private boolean mSelected;

    private final BBounds mContentBounds = new BBounds();

    public BSaveAllSensors(Context context) {
        super(context);
        init();
    }

    public BSaveAllSensors(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BSaveAllSensors(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BSaveAllSensors(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called from each constructor, so every way of creating the view loads the same icon, label
     * and paint colour.
     */
    private void init() {
        mSelected = false;
        mIcon = getResources().getDrawable(R.drawable.settings_save_all_corner);
        mText = getContext().getString(R.string.ba_settings_save_all);
        mFillSelectionPaint.setColor(Color.BLACK);
    }

    @Override protected void onDraw(Canvas canvas) {
        mContentBounds.set(canvas).
                addPadd(5, 0, 5, 5);

        mIconBounds.set(mContentBounds).
                setW(66).
                drawDrawable(canvas, mIcon);

        // The label is set again on every draw from the string loaded in init.
        mTextPaint.setText(mText);

        // The text box is the whole content area, not just the part right of the icon, so it
        // overlaps the icon's 66-wide box.
        mTextBounds.set(mContentBounds).
                drawText(canvas, mTextPaint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed at 30, whatever the parent offers.
        final int h = 30;
        setMeasuredDimension(w, h);
    }

    public void selected(boolean select) {
        if (select) {
            mTextPaint.setWhite();
            setBackgroundColor(Color.BLACK);
        } else {
            mTextPaint.setBlack();
            setBackgroundColor(Color.WHITE);
        }
        // The flag is stored after the colours change, and invalidate makes the new colours appear
        // on the next draw.
        mSelected = select;
        invalidate();
    }
}
