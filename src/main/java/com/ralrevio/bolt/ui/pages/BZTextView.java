package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Single-line TextView whose size and margins are set only through setSize.
 */
@SuppressWarnings("javadoc")
@Deprecated
public abstract class BZTextView extends TextView {

    public int bottomMargin = 0;

    public int leftMargin = 0;
    public int rightMargin = 0;
    public int topMargin = 0;
    private double shrinkFactor;

    public BZTextView(Context context) {
        super(context);
        init();
    }

    public BZTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BZTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BZTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public final boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Sets the text size and margins based on the available width. The text size used will be less than or equal to the textSize
     * parameter.
     *
     * @param width      the width of the text view ideally it is wide enough to display the text
     * @param textSize   the default text size of the TextView
     * @param leftMargin the left margin to adjust for the font
     * @param topMargin  the top margin to adjust for the font
     * @param rightMargin the right margin to adjust for the font
     * @param bottomMargin the bottom margin to adjust for the font
     */
    public final void setSize(int width, int textSize, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        // Stored as the base margins. The font corrections are added to them, not to the current
        // layout params, so repeated calls do not add up.
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;

        // Shrinks only, in 5px steps from the requested size, so the result never exceeds
        // textSize.
        int autoSizeOffset = 5;
        int newTextSize = textSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // Only adjust the size if the width is provided.
        if (width > 0) {
            while (true) {
                measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Keeps 10px of slack, so the text must fit in width - 10.
                if (getMeasuredWidth() > width - 10 && newTextSize > autoSizeOffset) {
                    newTextSize -= autoSizeOffset;
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                } else {
                    break;
                }
            }
        }
        final double correction = newTextSize;
        final int newTopMargin = ((int) (getTopMarginCorrection() * correction)) * -1;
        final int newBottomMargin = ((int) (getBottomMarginCorrection() * correction)) * -1;
        // Requires MarginLayoutParams to be present already, so this must run after the view has
        // layout params.
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        layoutParams.setMargins(leftMargin, topMargin + newTopMargin, rightMargin, bottomMargin + newBottomMargin);

        // Final size over requested size. Shrinking from 60px to 50px gives 0.833, and no shrink
        // gives 1.0.
        shrinkFactor = correction * 1.0 / textSize;
    }

    protected abstract double getBottomMarginCorrection();

    /**
     * Gets the font that you want to use with this TextView
     *
     * @return the font
     */
    protected abstract Typeface getFont();

    /**
     * Stays 0 until setSize has run.
     */
    public double getShrinkFactor() {
        return shrinkFactor;
    }

    protected abstract double getTopMarginCorrection();

    private void init() {
        setSingleLine();
        if (!isInEditMode()) {
            setTypeface(getFont());
        }
    }
}
