/*
 * Holds a mutable rectangle as left, top, width and height, with chainable setters that return the
 * same instance so a caller can move, pad or resize it in one expression before drawing into it.
 * Right, bottom and centre values are computed from the four fields on each call rather than
 * stored. Text drawing goes through drawText, which picks a wrapping path built on StaticLayout or
 * a single-line path built on fitTextSL. Both paths write their outcome into one shared
 * BBoundsAutoFitTextData that th(), tw() and getAutoFitTextData() read back afterwards. Fitting
 * also leaves the chosen size set on the BTextPaint's raw TextPaint, and the draw step then uses
 * that paint.
 */
package com.ralrevio.bolt.ui.pages;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.ralrevio.common.log.Logger;

/**
 * A set of bounds that can be used for layout.
 */
public class BBounds {

    /**
     * Default paint for the one-argument drawBounds; it is a single static instance, so changing
     * its colour affects every caller that relies on it.
     */
    @NonNull
    public static final Paint BLACK = new Paint();

    static {
        BLACK.setColor(Color.BLACK);
    }

    private int left;

    private int top;

    private int height;

    private int width;

    @Override
    public String toString() {
        return "BBounds [l=" + left + ", t=" + top + ", w=" + width + ", h=" + height + ", b()=" + b() + ", r()=" + r() + "]";
    }

    /**
     * Reused result holder: fitTextSL and both text-drawing paths overwrite and return this one
     * instance, so a result obtained earlier changes on the next fit.
     */
    @NonNull
    private final BBoundsAutoFitTextData autoFitTextData = new BBoundsAutoFitTextData();

    /**
     * Scratch path for drawFill, reset at the start of each call instead of being allocated per
     * draw.
     */
    @NonNull
    private final Path path = new Path();

    /**
     * Draws the outline only when condition is true, and returns this either way so the call can
     * sit inside a chain.
     */
    @NonNull
    public BBounds drawBoundsIf(@NonNull Canvas canvas, boolean condition) {
        if (!condition) 
            return this;
        
        drawBounds(canvas);
        
        return this;
    }
    
    @NonNull
    public BBounds drawBounds(@NonNull Canvas canvas) {
        return drawBounds(canvas, BLACK);
    }
    
    /**
     * Draws the outline of the bounds and both of its diagonals.
     */
    @NonNull
    public BBounds drawBounds(@NonNull Canvas canvas, @NonNull Paint paint) {
        // Subtracting one puts the right and bottom lines on the last pixel inside the bounds;
        // with left 0 and width 10, r() is 10 but the right line is drawn at x 9.
        int r = r() - 1;
        int b = b() - 1;
        
        canvas.drawLine(left, top, r, top, paint); // T 
        canvas.drawLine(r, top, r, b, paint); // R
        canvas.drawLine(r, b, left, b, paint); // B
        canvas.drawLine(left, b, left, top, paint); // L
        
        canvas.drawLine(left, top, r, b, paint);
        canvas.drawLine(r, top, left, b, paint);
        
        return this;
    }

    @NonNull
    public BBounds addH(int value) {
        this.height += value;
        return this;
    }

    @NonNull
    public BBounds addL(int value) {
        return addL(value, true);
    }

    /**
     * Moves the left edge by value; with adjustWidth true, the default, the right edge stays where
     * it was.
     */
    @NonNull
    public BBounds addL(int value, boolean adjustWidth) {
        return setL(this.left + value, adjustWidth);
    }

    @NonNull
    public BBounds addPadd(int paddLTRB) {
        return addPadd(paddLTRB, paddLTRB, paddLTRB, paddLTRB);
    }
    
    @NonNull
    public BBounds addPadd(int paddL, int paddT, int paddR, int paddB) {
        // Order matters: addT moves the top down and shrinks height by paddT, then addH removes
        // paddB from the bottom, and addL and addW do the same horizontally. With addPadd(5) on
        // (0, 0, 100, 100) the result is left 5, top 5, width 90, height 90, so right and bottom
        // are 95.
        return addT(paddT).addH(-paddB).addL(paddL).addW(-paddR);
    }
    
    @NonNull
    public BBounds addT(int value) {
        return addT(value, true);
    }

    @NonNull
    public BBounds addT(int value, boolean adjustHeight) {
        return setT(this.top + value, adjustHeight);
    }

    @NonNull
    public BBounds addW(int value) {
        this.width += value;
        return this;
    }

    /**
     * @return the bottom edge
     */
    public int b() {
        return top + height;
    }

    /**
     * Whether the text fits on a single line within the bounds at some allowed text size.
     */
    public boolean doesFitTextSL(@NonNull BTextPaint bTextPaint, @NonNull String text) {
        int maxTextSize = bTextPaint.getMaxTextSize();
        int minTextSize = bTextPaint.getMinTextSize();

        // A non-positive maximum, or one at least the bounds height, is replaced by the height;
        // with height 40 and maximum 0 the search starts at size 40.
        if ((maxTextSize <= 0) || (maxTextSize >= h()))
            maxTextSize = h();
        
        // The raw paint keeps whatever size was tried last, so after this check its text size has
        // changed.
        TextPaint textPaint = bTextPaint.getRawTextPaint();
        
        // Tries sizes downward one at a time, measuring at size times the paint's correction, and
        // stops at the first width strictly below the bounds width.
        for (int hh = maxTextSize; true; --hh) {
            textPaint.setTextSize(hh*bTextPaint.getCorrection());      
            int textWidth = (int)textPaint.measureText(text);
            
            if (textWidth < width)
                return true;
            
            // The minimum is tested after measuring, so one size is always tried even when the
            // maximum is already below the minimum.
            if (hh <= minTextSize)
                return false;
        }
    }
    
    /**
     * Get the text that will fit the bounds.
     */
    @NonNull
    public BBoundsAutoFitTextData fitTextSL(@NonNull BTextPaint bTextPaint, @NonNull String inputText) {
        // Surrounding spaces are dropped before measuring, and trimmedText offsets below are taken
        // from this trimmed copy.
        inputText = inputText.trim();
        
        autoFitTextData.text = inputText;
        autoFitTextData.trimmedText = null;
        
        int maxTextSize = bTextPaint.getMaxTextSize();
        int minTextSize = bTextPaint.getMinTextSize();
        
        // Same cap as doesFitTextSL; here autoFitTextData.height holds a text size, not a measured
        // pixel height.
        if ((maxTextSize <= 0) || (maxTextSize >= h())) {
            autoFitTextData.height = h();
        } else {
            autoFitTextData.height = maxTextSize;
        }
        
        boolean useEllipses = bTextPaint.isUseEllipses();
        boolean wordSplit = bTextPaint.isWordSplit();

        TextPaint textPaint = bTextPaint.getRawTextPaint();
        while(true) {
            textPaint.setTextSize(autoFitTextData.height*bTextPaint.getCorrection());      
            autoFitTextData.width = (int)textPaint.measureText(autoFitTextData.text);
            
            // Returning here leaves the raw TextPaint at the fitted size, which drawTextSL relies
            // on when it draws with that same paint.
            if (autoFitTextData.width < width)
                return autoFitTextData;
            
            // Shrinking comes first: characters are removed only once the size has reached the
            // minimum, and the size never rises again afterwards.
            if (autoFitTextData.height > minTextSize) {
                --autoFitTextData.height;
                continue;
            }
            
            // A trailing "..." added on an earlier pass is stripped so that only real text gets
            // shortened.
            if (useEllipses) {
                autoFitTextData.text = autoFitTextData.text.replaceAll("\\.\\.\\.$", "");
            }
            
            // An empty string ends the loop so shortening can't run past the start; width then
            // keeps the last measurement.
            if (autoFitTextData.text.length() == 0)
                return autoFitTextData;
                
            // With word splitting, the last word is dropped together with its space; "alpha beta
            // gamma" becomes "alpha beta" with trimmedText "gamma". With no space left, or without
            // splitting, one character is removed per pass.
            if (wordSplit) {
                int idx = autoFitTextData.text.lastIndexOf(' ');

                if (idx >= 0) {
                    autoFitTextData.text = autoFitTextData.text.substring(0, idx).trim();
                    autoFitTextData.trimmedText = inputText.substring(idx, inputText.length()).trim();
                }
                else {
                    int len = autoFitTextData.text.length() - 1;
                    autoFitTextData.text = autoFitTextData.text.substring(0, len);
                    autoFitTextData.trimmedText = inputText.substring(len, inputText.length()).trim();
                }
            }
            else {
                int len = autoFitTextData.text.length() - 1;
                autoFitTextData.text = autoFitTextData.text.substring(0, len);
                autoFitTextData.trimmedText = inputText.substring(len, inputText.length()).trim();
            }
            
            // The ellipsis is re-added after each cut, so the next measurement includes its width.
            if (useEllipses) {
                autoFitTextData.text += "...";
            }
        }
    }

    @NonNull
    public BBoundsAutoFitTextData getAutoFitTextData() {
        return autoFitTextData;
    }

    public int h() {
        return height;
    }

    /**
     * @return the horizontal center
     */
    public int hc() {
        // Integer division rounds half the width down; left 10 and width 5 give 12.
        return left + width / 2;
    }

    public int l() {
        return left;
    }

    /**
     * @return the right edge
     */
    public int r() {
        return left + width;
    }

    @NonNull
    public BBounds set(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
        
        return this;
    }

    @NonNull
    public BBounds set(@NonNull BBounds bounds) {
        this.left = bounds.left;
        this.top = bounds.top;
        this.height = bounds.height;
        this.width = bounds.width;
        
        return this;
    }

    @NonNull
    public BBounds set(@NonNull Canvas canvas) {
        this.left = 0;
        this.top = 0;
        this.height = canvas.getHeight();
        this.width = canvas.getWidth();
        
        return this;
    }

    /**
     * Sets the bounds to the size of the image resource, decoding only its bounds.
     */
    @NonNull
    public BBounds set(Resources resources, int resId) {
        // inJustDecodeBounds makes BitmapFactory fill only outWidth and outHeight without
        // allocating pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        this.left = 0;
        this.top = 0;
        this.width = options.outWidth;
        this.height = options.outHeight;

        return this;
    }
    
    @NonNull
    public BBounds set(@NonNull Drawable drawable) {
        this.left = 0;
        this.top = 0;
        // A drawable with no intrinsic size reports -1, which then becomes the width or height
        // here.
        this.height = drawable.getIntrinsicHeight();
        this.width = drawable.getIntrinsicWidth();
        return this;
    }
    
    @NonNull
    public BBounds set(@NonNull BDrawable drawable) {
        return set(drawable.getRawDrawable());
    }

    @NonNull
    public BBounds setH(int height) {
        return setH(height, false);
    }
    
    @NonNull
    public BBounds setH(int height, boolean adjustTop) {
        // With adjustTop the bottom edge stays fixed and top moves: top 10, height 50, then
        // setH(20, true) gives top 40, height 20, bottom still 60. The one-argument setH keeps top
        // instead.
        if (adjustTop) {
            this.top = b() - height;
            this.height = height;
        } else {
            this.height = height;
        }
        
        return this;
    }

    @NonNull
    public BBounds setL(int left) {
        return setL(left, true);
    }
    
    @NonNull
    public BBounds setL(int left, boolean adjustWidth) {
        // Works from the difference so that, with adjustWidth, the right edge is kept: left 10,
        // width 50, then setL(20) gives left 20, width 40, right still 60.
        int adjust = left - this.left;
        this.left += adjust;
        
        if (adjustWidth) {
            this.width -= adjust;
        } 

        return this;
    }

    @NonNull
    public BBounds setT(int top) {
        return setT(top, true);
    }
    
    @NonNull
    public BBounds setT(int top, boolean adjustHeight) {
        // Vertical counterpart of setL: with adjustHeight the bottom edge stays where it was.
        int adjust = top - this.top;
        this.top += adjust;
        
        if (adjustHeight) {
            this.height -= adjust;
        } 
        
        return this;
    }

    @NonNull
    public BBounds setW(int width, boolean adjustLeft) {
        // adjustLeft keeps the right edge and moves left; the one-argument setW always keeps left.
        if (adjustLeft) {
            this.left = r() - width;
            this.width = width;
        } else {
            this.width = width;
        }
        
        return this;
    }

    @NonNull
    public BBounds setW(int width) {
        this.width = width;
        return this;
    }

    public int t() {
        return top;
    }

    /**
     * @return the height of the last fitted text
     */
    public int th() {
        // In the single-line path this is the chosen text size; in the wrapped path it is the
        // laid-out height in pixels.
        return autoFitTextData.height;
    }

    /**
     * @return the width of the last fitted text
     */
    public int tw() {
        return autoFitTextData.width;
    }

    /**
     * @return the vertical center
     */
    public int vc() {
        return top + height / 2;
    }

    public int w() {
        return width;
    }

    @NonNull
    public BBounds drawText(@NonNull Canvas c, @NonNull BTextPaint bTextPaint) {
        if (bTextPaint.isMultiline()) {
            String text = bTextPaint.getText();
            // Wrapping is only attempted when the text has a space or newline to break at.
            if ((text != null) && ((text.contains(" ") || text.contains("\n")))) {
                drawTextML(c, bTextPaint);
            } else {
                // A single word - just fit the text not doing wrapping
                drawTextSL(c, bTextPaint);
            }
        } else {
            // Not multiline just fit the text not doing wrapping
            drawTextSL(c, bTextPaint);
        }
        
        return this;
    }
    
    /**
     * Draws wrapped text, shrinking it and then shortening it with ellipses until it fits.
     */
    @SuppressWarnings("deprecation")
    @NonNull
    private BBoundsAutoFitTextData drawTextML(@NonNull Canvas c, @NonNull BTextPaint bTextPaint) {
        // Null text is treated as an empty string.
        String inputText = bTextPaint.getText();
        
        if (inputText != null) {
            autoFitTextData.text = inputText;
        } else {
            autoFitTextData.text = "";
        }
        
        autoFitTextData.trimmedText = null;

        TextPaint textPaint = bTextPaint.getRawTextPaint();
        
        int maxTextSize = bTextPaint.getMaxTextSize();
        int minTextSize = bTextPaint.getMinTextSize();
        // Unlike the single-line path, the start size is not capped to the height and no
        // correction factor is applied.
        float drawTextSize = ((maxTextSize <= 0) ? h() : maxTextSize);

        textPaint.setTextSize(drawTextSize);

        StaticLayout staticLayout;
        final int maxLines = bTextPaint.getMaxLineCount();
        while (true) {
            // The layout width is the bounds width, so StaticLayout does the wrapping; the layout
            // is rebuilt each pass because the size or text changed.
            staticLayout = new StaticLayout(this.autoFitTextData.text, textPaint, w(),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            this.autoFitTextData.height = staticLayout.getHeight();
            this.autoFitTextData.width = staticLayout.getWidth();
            int lineCount = staticLayout.getLineCount();

            // Fits only when the laid-out height is within the bounds and the line count is within
            // the paint's maximum.
            if ((this.autoFitTextData.height <= h()) && (lineCount <= maxLines)) {
                break;

            }

            // At the minimum size the text loses five characters per pass, with "..." replacing
            // the removed tail. With fewer than five characters left the loop ends and whatever
            // remains is drawn, even if it overflows.
            if (drawTextSize <= minTextSize) {
                this.autoFitTextData.text = this.autoFitTextData.text.replaceAll("\\.\\.\\.$", "");
                int adjLen = autoFitTextData.text.length() - 5;
                if (adjLen < 0) {// Don't allow total deletion of the string
                    break;
                }
                autoFitTextData.text = autoFitTextData.text.substring(0, adjLen);
                autoFitTextData.text += "...";
            } else {
                drawTextSize -= 1f;
                textPaint.setTextSize(drawTextSize);
            }
        }

        int left = 0;

        int top;

        int align = bTextPaint.getAlign();
        // Codes 0–2 place the block at the bottom, 3–5 centre it vertically and 6–8 place it at
        // the top; within each triple the x origin is the horizontal centre, left edge or right
        // edge. With height 100 and layout height 40, top becomes t()+60, t()+30 or t().
        switch (align) {
        case 0:
            left = hc();
            top = t() + (height - this.autoFitTextData.height);
            break;
        case 1:
            left = l();
            top = t() + (height - this.autoFitTextData.height);
            break;
        case 2:
            left = r();
            top = t() + (height - this.autoFitTextData.height);
            break;
        case 3:
            left = hc();
            top = t() + (height - this.autoFitTextData.height) / 2;
            break;
        case 4:
            left = l();
            top = t() + (height - this.autoFitTextData.height) / 2;
            break;
        case 5:
            left = r();
            top = t() + (height - this.autoFitTextData.height) / 2;
            break;
        case 6:
            left = hc();
            top = t();
            break;
        case 7:
            left = l();
            top = t();
            break;
        case 8:
            left = r();
            top = t();
            break;
        default:
            // Unknown codes are reported through Logger and drawn from the canvas origin.
            Logger.assert_(align);
            top = 0;
        }
        
        // save and restore confine the translate to this draw, so later drawing on the canvas is
        // not shifted.
        c.save();
        c.translate(left, top);
        staticLayout.draw(c);
        c.restore();
        
        return autoFitTextData;
    }
    
    /**
     * Draws the text on a single line, fitted to the bounds.
     */
    @NonNull
    private BBoundsAutoFitTextData drawTextSL(@NonNull Canvas c, @NonNull BTextPaint bTextPaint) {
        String inputText = bTextPaint.getText();
        
        // Fitting sets both the text and the paint size that drawText uses below.
        fitTextSL(bTextPaint, (inputText == null) ? "" : inputText);
        
        int left;
        int top;

        int align = bTextPaint.getAlign();
        // The y passed to drawText is a baseline, so it is measured up from b(). Codes 0–2 put it
        // on the bottom edge, 3–5 raise it by half the spare height and 6–8 by all of it, using
        // the fitted size as the text height. With top 0, height 100 and size 40 these give 100,
        // 70 and 40.
        switch (align) {
        case 0:
            left = hc();
            top = b();
            break;
        case 1:
            left = l();
            top = b();
            break;
        case 2:
            left = r();
            top = b();
            break;
        case 3:
            left = hc();
            top = b() - (height - autoFitTextData.height) / 2;
            break;
        case 4:
            left = l();
            top = b() - (height - autoFitTextData.height) / 2;
            break;
        case 5:
            left = r();
            top = b() - (height - autoFitTextData.height) / 2;
            break;
        case 6:
            left = hc();
            top = b() - (height - autoFitTextData.height);
            break;
        case 7:
            left = l();
            top = b() - (height - autoFitTextData.height);
            break;
        case 8:
            left = r();
            top = b() - (height - autoFitTextData.height);
            break;
        default:
            // Unknown codes are reported through Logger and drawn at the canvas origin.
            Logger.assert_(align);
            left = 0;
            top = 0;
        }

        c.drawText(autoFitTextData.text, left, top, bTextPaint.getRawTextPaint());
        
        return autoFitTextData;
    }

    /**
     * Result of the latest fit: the text to draw, the tail of the input cut off by trimming (null
     * until a single-line cut happens), and the width and height described at tw() and th().
     */
    public static class BBoundsAutoFitTextData {
        private int width;

        private int height;

        @Nullable
        private String trimmedText = null;

        @NonNull
        private String text = "";

        @Nullable
        public String getTrimmedText() {
            return trimmedText;
        }
        
        public int h() {
            return height;
        }
        
        @NonNull
        public String text() {
            return text;
        }
        
        public int w() {
            return width;
        }
    }

    /**
     * @param paint a colour paint
     */
    public void drawFill(@NonNull Canvas canvas, @NonNull Paint paint) {
        // Fills the bounds as a closed path through the four corners, reusing the shared path;
        // unlike drawBounds it uses r() and b() without subtracting one.
        int right = r();
        int bottom = b();

        path.reset();
        path.moveTo(left, top);
        path.lineTo(right, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.close();

        canvas.drawPath(path, paint);
    }

    /**
     * @param paint a colour or bitmap paint
     */
    public void drawRect(@NonNull Canvas canvas, @NonNull Paint paint) {
        int right = r();
        int bottom = b();

        // Covers the same area as drawFill, but as a single rectangle call.
        canvas.drawRect(left, top, right, bottom, paint);
    }

    public BBounds drawDrawable(@NonNull Canvas c, @NonNull BDrawable bDrawable) {
        Drawable drawable = bDrawable.getRawDrawable();

        drawDrawable(c, drawable);

        return this;
    }

    @NonNull
    public BBounds drawDrawable(@NonNull Canvas c, @NonNull Drawable drawable) {
        // Stretches the drawable to the bounds; the bounds stay set on the drawable after this
        // draw.
        drawable.setBounds(l(), t(), r(), b());
        drawable.draw(c);

        return this;
    }
}
