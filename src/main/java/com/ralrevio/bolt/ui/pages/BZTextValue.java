/*
 * Deprecated BZTextView using the value font and the same 0.32 top and 0.35 bottom corrections as
 * BTextViewValue.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ralrevio.bolt.BApplication;

@Deprecated
public class BZTextValue extends BZTextView {


    public BZTextValue(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public BZTextValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BZTextValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BZTextValue(Context context) {
        super(context);
    }

    /**
     * Gets the font that you want to use with this TextView
     *
     * @return the font
     */
    @Override
    protected Typeface getFont() {
        return BApplication.getFont_Values();
    }

    @Override
    protected double getBottomMarginCorrection() {
        return 0.35;
    }

    @Override
    protected double getTopMarginCorrection() {
        // setSize applies these to the size it settles on: at 70px the top margin drops by (int)
        // 22.4 = 22 and the bottom by (int) 24.5 = 24, on top of the margins passed in.
        return 0.32;
    }

}
