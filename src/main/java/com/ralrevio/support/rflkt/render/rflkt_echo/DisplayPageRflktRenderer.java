/*
 * Draws string elements for the RFLKT display using FontInfo fonts. If the text is wider than its
 * frame or uses glyphs the font lacks, drawElementString steps to smaller fonts until one fits
 * with nothing missing. Failing that, it falls back to the fitting font with the fewest missing
 * glyphs, then recentres the smaller text vertically within the original line height. Text is laid
 * out horizontally with 2-pixel gaps, or one character per line for vertical alignments.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

import android.content.Context;

import com.ralrevio.common.display.DisplayAlignment;
import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;

public class DisplayPageRflktRenderer extends DisplayPageRflktEchoRenderer {

    public DisplayPageRflktRenderer(Context context, DisplayPage displayPage) {
        super(context, displayPage);
    }

    @Override
    protected boolean drawElementString(DisplayElementString element) {
        int font;
        byte[] ptr = element.getValue().getBytes();

        // font
        font = element.getFont();
        if (font == (short) 0xFF) {
            throw new AssertionError("Invalid font " + element.getFont());
        }

        // A font number without FontInfo raises AssertionError.
        FontInfo fontInfo = FontInfo.fromDisplayFont(font);
        if (fontInfo == null) {
            throw new AssertionError("No FontInfo defined for " + font);
        }

        WidthOfStringResult result = widthOfString(ptr, fontInfo, element.isBold());
        int lineHeight = fontInfo.getHeight();
        DisplayFrame displayFrame = element.getDisplayFrame();

        // 0xFF means no fitting font has been seen yet. Example: starting at 4, if font 3 fits
        // with one missing glyph, the loop records 3 and keeps stepping. If every later font also
        // lacks glyphs, the loop ends at 0 and the fallback below switches back to 3. A font that
        // fits with no missing glyphs ends the loop at once.
        int minMissingChar = 0xFF;
        int bestFont = 0xFF;
        while (font > 0 && (result.strWidth > displayFrame.getWidth() || result.missingCharCount > 0)) {
            font = smallerFont(font);
            fontInfo = FontInfo.fromDisplayFont(font);
            result = widthOfString(ptr, fontInfo, element.isBold());
            if (result.strWidth <= displayFrame.getWidth()) {
                if (result.missingCharCount < minMissingChar) {
                    minMissingChar = result.missingCharCount;
                    bestFont = font;
                }
            }
        }
        if (result.missingCharCount > 0) {
            if (bestFont != 0xFF) {
                font = bestFont; // fallback to the font having least missing char
                fontInfo = FontInfo.fromDisplayFont(font);
                result = widthOfString(ptr, fontInfo, element.isBold());
            }
        }
        // lineHeight comes from the requested font, so a shrunk font is moved down by half the
        // height difference plus 2. Example: line height 24 and a chosen height of 16 give y + 6.
        final int fontHeightOffset = lineHeight - fontInfo.getHeight();
        int y = fontHeightOffset > 0 ? displayFrame.getY() + (fontHeightOffset / 2) + 2 : displayFrame.getY();

        int alignment = element.getAlignment();
        if (DisplayAlignment.isVertical(alignment)) {
            int x = displayFrame.getX();
            for (int i = 0; i < ptr.length; i++) {
                int cStartFont = fontInfo.getStartChar();
                int c = ptr[i];
                // Alignment 4 centres each character in the frame on its own. Alignment 5
                // right-aligns each character, less 1 pixel, or 2 when bold to leave room for the
                // doubled column.
                if (alignment == 4) {
                    // A character outside the font's range counts as zero width here.
                    x = displayFrame.getX() + (displayFrame.getWidth() - charWidthAt(fontInfo, c - cStartFont)) / 2;
                } else if (alignment == 5) {
                    int subW = 1;
                    if (element.isBold()) {
                        subW = 2;
                    }
                    x = displayFrame.getX() + displayFrame.getWidth()
                            - charWidthAt(fontInfo, c - cStartFont)
                            - subW;
                }

                y += lib_lcd_drawCharVert(c, x, y, displayFrame, fontInfo, element.getColor(), element.isBold());

            }
        } else {
            int x = displayFrame.getX();
            if (alignment == 1) {
                x = displayFrame.getX() + (displayFrame.getWidth() - result.strWidth) / 2;
            } else if (alignment == 2) {
                x = element.getDisplayFrame().getX() + displayFrame.getWidth() - result.strWidth;
            }

            for (int i = 0; i < ptr.length; i++) {
                // The 2-pixel gap matches widthOfString, so the alignment computed above agrees
                // with the drawn width.
                x += lib_lcd_drawChar(ptr[i], x, y, displayFrame, fontInfo, element.getColor(), element.isBold()) + 2;
            }
        }
        return true;
    }

    /**
     * Digits take fixedWidth and other characters their glyph width, each plus a 2-pixel gap. The
     * last gap is removed, and bold adds 1 for the doubled last column. Example: "A1" with A 7
     * wide and fixedWidth 9 gives 9 + 11 - 2 = 18, or 19 when bold. Bytes outside the font throw,
     * count as missing and add no width. An empty string gives -2.
     */
    private WidthOfStringResult widthOfString(byte str[], FontInfo fontInfo, boolean bold) {
        WidthOfStringResult result = new WidthOfStringResult();
        result.missingCharCount = 0;
        int strWidth = 0;

        for (int i = 0; i < str.length; i++) {
            int j = str[i] - fontInfo.getStartChar();
            if (str[i] >= '0' && str[i] <= '9') {
                strWidth += fontInfo.getFixedWidth() + 2;
                continue;
            }
            try {
                int charWidth = fontInfo.getCharInfo()[j].widthBits;
                if (charWidth == 0)
                    result.missingCharCount++;
                strWidth += charWidth;
                strWidth += 2;
            } catch (Exception e) {
                result.missingCharCount++;
            }
        }
        strWidth -= 2; // remove end blank pixel
        result.strWidth = bold ? strWidth + 1 : strWidth;
        return result;
    }

    /**
     * Bounds-checked width lookup: any index outside the table gives 0.
     */
    private static int charWidthAt(FontInfo fontInfo, int index) {
        if (index < 0 || index >= fontInfo.getCharInfo().length) {
            return 0;
        }
        return fontInfo.getCharInfo()[index].widthBits;
    }
}
