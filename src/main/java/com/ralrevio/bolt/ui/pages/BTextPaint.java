/*
 * Holds an Android TextPaint together with the layout settings a BBounds reads when it draws text:
 * a nine-way alignment code, a font type, a line limit, minimum and maximum text sizes, and flags
 * for ellipses, word splitting and upper case. Setters return this so they can be chained, and
 * several write straight through to the TextPaint: alignment, typeface, colour and text size. draw
 * hands the object to its own lazily made BBounds, while views such as BTextView2 pass it to a
 * BBounds of their own. When upper is on, text is stored already upper-cased, so getText returns
 * the converted string.
 */
package com.ralrevio.bolt.ui.pages;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class BTextPaint {

    @SuppressWarnings("WeakerAccess")
    public static class BAlign {
        /**
         * Each code pairs a vertical position with a horizontal one; setAlign pushes only the
         * horizontal part into the TextPaint.
         */
        public static final int BOTTOM_CENTER = 0;
        public static final int BOTTOM_LEFT = 1;
        public static final int BOTTOM_RIGHT = 2;
        public static final int CENTER = 3;
        public static final int CENTER_LEFT = 4;
        public static final int CENTER_RIGHT = 5;
        public static final int TOP_CENTER = 6;
        public static final int TOP_LEFT = 7;
        public static final int TOP_RIGHT = 8;

        /**
         * Source-only annotation naming the nine valid codes so lint can flag other ints where it
         * is applied; nothing of it survives compilation.
         */
        @IntDef(value = {BOTTOM_CENTER, BOTTOM_LEFT, BOTTOM_RIGHT, CENTER, CENTER_LEFT, CENTER_RIGHT,
                TOP_CENTER, TOP_LEFT, TOP_RIGHT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface BAlignEnum {

        }
    }

    @SuppressWarnings("WeakerAccess")
    private final @NonNull TextPaint textPaint = new TextPaint();

    private int fontType = 0;
    /**
     * This default only holds until the constructor calls setAlign with its own argument.
     */
    private int align = BAlign.CENTER_LEFT;
    /**
     * 1 means single line; setMultiline() stores Integer.MAX_VALUE to remove any practical limit.
     */
    private int maxLineCount = 1;
    private int maxTextSize = 0;
    private int minTextSize = 0;

    @Nullable
    private String text;

    @Nullable    // created lazily in getBounds
    private BBounds mBounds = null;
    
    private boolean useEllipses = true;
    private boolean wordSplit = false;
    private boolean upper;

    public BTextPaint(int fontType, int align) {
        // Runs while upper is still false, so text starts as the empty string rather than null and
        // isEmpty reports true.
        setText("");
        setFontType(fontType);
        setAlign(align);
    }

    public void draw(@NonNull Canvas canvas) {
        getBounds().drawText(canvas, this);
    }

    public int getAlign() {
        return align;
    }

    public BTextPaint setAlign(int align) {
        this.align = align;

        // Maps the nine codes onto Paint.Align by their horizontal part, e.g. TOP_RIGHT,
        // BOTTOM_RIGHT and CENTER_RIGHT all give RIGHT; an unknown code is still stored in align
        // but leaves the paint's alignment as it was.
        switch (align) {
            case BAlign.TOP_LEFT:
            case BAlign.BOTTOM_LEFT:
            case BAlign.CENTER_LEFT:
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case BAlign.TOP_CENTER:
            case BAlign.BOTTOM_CENTER:
            case BAlign.CENTER:
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case BAlign.TOP_RIGHT:
            case BAlign.BOTTOM_RIGHT:
            case BAlign.CENTER_RIGHT:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                break;
        }

        return this;
    }

    @NonNull
    public BBounds getBounds() {
        if (mBounds == null)
            mBounds = new BBounds();
        return mBounds;
    }

    public float getCorrection() {
        return BFontType.getCorrection(fontType);
    }

    public int getMaxLineCount() {
        return maxLineCount;
    }

    public int getMaxTextSize() {
        return maxTextSize;
    }

    @NonNull
    public BTextPaint setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
        return this;
    }

    public int getMinTextSize() {
        return minTextSize;
    }

    @NonNull
    public BTextPaint setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
        // Unlike setMaxTextSize, this also becomes the paint's current size, so until something
        // else resizes it the paint draws at the minimum.
        textPaint.setTextSize(minTextSize);
        return this;
    }

    @NonNull
    public TextPaint getRawTextPaint() {
        return textPaint;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @NonNull
    public BTextPaint setText(@Nullable String text) {
        if (upper && text != null) {
            // Uses the device's default locale, so the stored text can differ between locales, as
            // with the Turkish dotted i.
            this.text = text.toUpperCase(Locale.getDefault());
        } else {
            this.text = text;
        }
        return this;
    }

    public boolean isEmpty() {
        // Null and "" both count as empty.
        return (text == null) || text.isEmpty();
    }

    public boolean isMultiline() {
        // True for any limit above one, including the Integer.MAX_VALUE from setMultiline();
        // setMultiline(1) or anything lower reads as single line.
        return maxLineCount > 1;
    }

    @NonNull
    public BTextPaint setMultiline(int maxLineCount) {
        this.maxLineCount = maxLineCount;
        return this;
    }

    public boolean isUseEllipses() {
        return useEllipses;
    }

    @NonNull
    public BTextPaint setUseEllipses(boolean useEllipses) {
        this.useEllipses = useEllipses;
        return this;
    }

    public boolean isWordSplit() {
        return wordSplit;
    }

    @NonNull
    public BTextPaint setBlack() {
        textPaint.setColor(Color.BLACK);
        return this;
    }

    /**
     * Fixes the text size by setting both the minimum and maximum text size to the given value
     *
     * @param textSize the text size in pixels
     * @return this
     */
    @NonNull
    public BTextPaint setFixedTextSize(int textSize) {
        this.minTextSize = textSize;
        this.maxTextSize = textSize;
        // Overwrites any earlier minimum and maximum, so called after setMinTextSize or
        // setMaxTextSize this size wins.
        textPaint.setTextSize(textSize);
        return this;
    }

    @NonNull
    public BTextPaint setFontType(int fontType) {
        this.fontType = fontType;
        textPaint.setTypeface(BFontType.getTypeface(fontType));
        return this;
    }

    @NonNull
    public BTextPaint setMultiline() {
        this.maxLineCount = Integer.MAX_VALUE;
        return this;
    }

    @NonNull
    public BTextPaint setSingleLine() {
        this.maxLineCount = 1;
        return this;
    }

    @NonNull
    public BTextPaint setUpper(boolean upper) {
        this.upper = upper;
        // Converts text that is already set; turning upper off later does not restore the original
        // case, since only the converted string is kept.
        if (upper && null != text) {
            Locale locale = Locale.getDefault();
            text = text.toUpperCase(locale);
        }
        return this;
    }

    @NonNull
    public BTextPaint setWhite() {
        textPaint.setColor(Color.WHITE);
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "BTextPaint [align=" + align + ", font=" + fontType + ", maxLine=" + maxLineCount + ", maxText=" + maxTextSize + ", text=" + text + "]";
    }

    @NonNull
    public BTextPaint wordSplit(boolean wordSplit) {
        this.wordSplit = wordSplit;
        return this;
    }

}
