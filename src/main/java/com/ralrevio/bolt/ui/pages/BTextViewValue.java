/*
 * Deprecated BTextView that uses the value font, with margin corrections of 0.32 at the top and
 * 0.35 at the bottom.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.ralrevio.bolt.BApplication;

@Deprecated
public class BTextViewValue extends BTextView {


    public BTextViewValue(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public BTextViewValue(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BTextViewValue(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BTextViewValue(Context context) {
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
        // At a 30px text size, fixFontMargins pulls the top margin in by (int) 9.6 = 9 and the
        // bottom by (int) 10.5 = 10, while autoSize subtracts about 9.6 + 10.5 = 20.1 from the
        // measured height.
        return 0.32;
    }

}
