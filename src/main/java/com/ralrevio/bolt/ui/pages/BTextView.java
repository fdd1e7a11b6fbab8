package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ralrevio.bolt.R;
import com.ralrevio.common.log.Logger;

/**
 * TextView that waits for its first layout, then records its height and margins. After that it can
 * auto-size the text and pull its margins in by font-specific fractions of the text size.
 */
@Deprecated
public abstract class BTextView extends TextView {

    private static final Logger L = new Logger("BTextView");

    private boolean autoSize = false;
    private boolean fixMargins = true;
    /**
     * Stays -1 until the first global layout. Until then fix() does nothing.
     */
    private int height = -1;
    private boolean marginsFixed;
    private int marginBottom = -1;
    private int marginLeft = -1;
    private int marginRight = -1;
    private int marginTop = -1;
    private int maxTextSizePx;

    public BTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public BTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public BTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr);
    }

    /**
     * Auto-size runs first so the margins are computed from the final text size.
     */
    public void fix() {
        if (autoSize) {
            autoSize();
        }
        fixFontMargins();
    }

    public boolean isMarginsFixed() {
        return marginsFixed;
    }

    public final boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public void setTextAndFix(String text) {
        setText(text);
        fix();
    }

    public void setTextSizePx(int size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setMaxTextSizePx(int maxTextSizePx) {
        this.maxTextSizePx = maxTextSizePx;
    }

    /**
     * Grows the text in steps of 5px until it no longer fits the view's width and height, then shrinks it 1px at a time until it fits.
     */
    private void autoSize() {
        if (height == -1) {
            return;
        }
        final int width = getWidth();

        // Growth starts at 5px and goes up in 5px steps. The shrink loop below then backs off 1px
        // at a time, so it usually takes at most five steps.
        int textSize = 5;
        setTextSizePx(textSize);
        while (true) {
            measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int measuredWidth = getMeasuredWidth();
            // Removes the font's built-in top and bottom space before comparing with the view
            // height. For a value font at 40px: 40*0.32 + 40*0.35 = 26.8, so 26 or 27px come off
            // after int truncation.
            final int measuredHeight = (int) (getMeasuredHeight() - getFontPadding(textSize));

            // maxTextSizePx only applies when positive. The attribute default of -1 turns it off.
            if (measuredWidth > width || measuredHeight > height || (maxTextSizePx > 0 && measuredHeight >= maxTextSizePx)) {
                // Did not fit at a big size try smaller sizes
                break;
            } else {
                // Fit at a larger size
                textSize += 5;
                setTextSizePx(textSize);
            }
        }
        while (true) {
            measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int measuredWidth = getMeasuredWidth();
            final int measuredHeight = (int) (getMeasuredHeight() - getFontPadding(textSize));

            if (measuredWidth > width || measuredHeight > height) {
                // If even 1px does not fit, the loop stops there rather than setting size 0.
                if (--textSize <= 0) {
                    break;
                }
                setTextSizePx(textSize);
            } else {
                break;
            }
        }
    }

    /**
     * Sets the left top right and bottom margin according to the text size.
     */
    private void fixFontMargins() {
        if (height == -1) {
            return;
        }
        if (fixMargins) {
            final double textSize = getTextSize();
            // Negative margins pull the view in. A title font at 40px gives (int)(0.43*40) = 17,
            // so the top margin shrinks by 17px.
            final int newTopMargin = ((int) (getTopMarginCorrection() * textSize)) * -1;
            final int newBottomMargin = ((int) (getBottomMarginCorrection() * textSize)) * -1;
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            // The base margins are the ones captured at first layout, so calling fix() again does
            // not add corrections on top of each other.
            layoutParams.setMargins(marginLeft, marginTop + newTopMargin, marginRight, marginBottom + newBottomMargin);
            requestLayout();
            marginsFixed = true;
        }
    }

    protected abstract double getBottomMarginCorrection();

    /**
     * Gets the font that you want to use with this TextView
     *
     * @return the font
     */
    protected abstract Typeface getFont();

    private double getFontPadding(int textSize) {
        return textSize * getTopMarginCorrection() + textSize * getBottomMarginCorrection();
    }

    protected abstract double getTopMarginCorrection();

    /**
     * Initialize the control.
     */
    private void init(AttributeSet attrs, int defStyle) {

        if (!isInEditMode()) {
            setTypeface(getFont());
        }
        if (attrs != null) {
            // Attributes are read by index: 0 autoSize, 1 fixMargins, 2 max size in px (-1 if
            // absent), 3 all caps (default true).
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BTextView, defStyle, 0);
            autoSize = a.getBoolean(0, autoSize);
            fixMargins = a.getBoolean(1, fixMargins);
            maxTextSizePx = a.getDimensionPixelSize(2, -1);
            setAllCaps(a.getBoolean(3, true));
            a.recycle();
        }

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            /**
             * Callback method to be invoked when the global layout state or the visibility of views within the view tree changes
             */
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed first so the callback runs only once. fix() changes the layout params and
                // asks for another layout, which would otherwise run it again.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                height = getHeight();
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                marginLeft = layoutParams.leftMargin;
                marginTop = layoutParams.topMargin;
                marginRight = layoutParams.rightMargin;
                marginBottom = layoutParams.bottomMargin;
                fix();
            }
        });

    }

}
