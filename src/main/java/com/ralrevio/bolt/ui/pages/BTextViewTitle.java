/*
 * Deprecated BTextView that draws with the title font and gives BTextView's margin and padding
 * logic a top correction of 0.43 and a bottom one of 0.29.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.ralrevio.bolt.BApplication;

@Deprecated
public class BTextViewTitle extends BTextView {


    public BTextViewTitle(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BTextViewTitle(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BTextViewTitle(@NonNull Context context) {
        super(context);
    }

    /**
     * Gets the font that you want to use with this TextView
     *
     * @return the font
     */
    @Override
    protected Typeface getFont() {
        return BApplication.getFont_Titles();
    }

    @Override
    protected double getBottomMarginCorrection() {
        return 0.29;
    }

    @Override
    protected double getTopMarginCorrection() {
        // Scaled by text size and negated: at 50px fixFontMargins takes (int) 21.5 = 21 off the
        // top margin and (int) 14.5 = 14 off the bottom, and autoSize subtracts 21.5 + 14.5 = 36
        // from the measured height.
        return 0.43;
    }

}
