/*
 * Text view that skips TextView's own text rendering: onDraw never calls super, and instead copies
 * the current text into a BTextPaint and has a BBounds, reset from the canvas, draw it. The
 * BTextPaint starts as font 0 with top-left alignment, is configured once from XML attributes in
 * init, and can be changed afterwards through the chaining setters, which forward to it. In the
 * layout editor, or after setDrawBounds(true), the bounds are also outlined once the text is
 * drawn.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.ralrevio.bolt.R;
import com.ralrevio.common.log.Logger;

public class BTextView2 extends AppCompatTextView {

    private static final @NonNull Logger L = new Logger("BTextView2");

    private @NonNull final BBounds mBBounds = new BBounds();
    /**
     * Default-constructed Paint used only for the bounds outline.
     */
    private @NonNull final Paint mBoundsPaint = new Paint();
    private @NonNull final BTextPaint mBTextPaint = new BTextPaint(0, BTextPaint.BAlign.TOP_LEFT);
    private boolean mDrawBounds;

    public BTextView2(@NonNull Context context) {
        super(context);
        init(null, 0);
    }

    public BTextView2(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BTextView2(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    public BTextView2 setAlignment(int align) {
        mBTextPaint.setAlign(align);
        return this;
    }

    /**
     * A dark background gives white text, otherwise black; only the BTextPaint colour changes, not
     * TextView's own text colour.
     */
    public void setDark(boolean dark) {
        if (dark) {
            mBTextPaint.setWhite();
        } else {
            mBTextPaint.setBlack();
        }
    }

    public void setDrawBounds(boolean drawBounds) {
        mDrawBounds = drawBounds;
    }

    public BTextView2 setFontType(int fontType) {
        mBTextPaint.setFontType(fontType);
        return this;
    }

    public BTextView2 setMaxTextSize(int maxTextSize) {
        mBTextPaint.setMaxTextSize(maxTextSize);
        return this;
    }

    public BTextView2 setMultiline() {
        mBTextPaint.setMultiline();
        return this;
    }

    public BTextView2 setMultiline(int maxLines) {
        mBTextPaint.setMultiline(maxLines);
        return this;
    }

    /**
     * Draw the TextView.
     *
     * @param canvas the canvas onto which the view should be drawn
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        CharSequence text = getText();
        // Guards against null so toString cannot throw; an empty string reaches the BTextPaint
        // instead.
        if (null == text) text = "";
        // Copied on every draw, so the BTextPaint's upper-case setting is applied to whatever
        // TextView text is current.
        mBTextPaint.setText(text.toString());
        mBBounds.set(canvas).drawText(canvas, mBTextPaint);

        if (isInEditMode() || mDrawBounds) {
            mBBounds.drawBounds(canvas, mBoundsPaint);
        }
    }

    /**
     * Initialize the control.
     */
    private void init(@Nullable AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BTextView2, defStyle, 0);

            // -1 marks a missing attribute and keeps the constructor's font 0; the same pattern
            // guards align and the sizes below.
            int fontType = a.getInteger(3, -1);
            if (fontType >= 0) {
                L.d("init font: ", fontType);
                mBTextPaint.setFontType(fontType);
            }

            int align = a.getInteger(0, -1);
            if (align >= 0) {
                L.d("init align: ", align);
                mBTextPaint.setAlign(align);
            }

            // Defaults to 1, so without the attribute the paint is set to a single line.
            int maxLines = a.getInt(4, 1);
            mBTextPaint.setMultiline(maxLines);

            int maxTextSize = a.getDimensionPixelSize(5, -1);
            if (maxTextSize > 0) {
                mBTextPaint.setMaxTextSize(maxTextSize);
            }

            int minTextSize = a.getDimensionPixelSize(6, -1);
            if (minTextSize > 0) {
                mBTextPaint.setMinTextSize(minTextSize);
            }

            // Read after min and max so that a fixed size, when given, replaces both through
            // setFixedTextSize.
            int textSize = a.getDimensionPixelSize(2, -1);
            if (textSize > 0) {
                mBTextPaint.setFixedTextSize(textSize);
            }

            // Always applied; false leaves the text as it is.
            boolean allCaps = a.getBoolean(1, false);
            mBTextPaint.setUpper(allCaps);

            a.recycle();
        }
    }

}
