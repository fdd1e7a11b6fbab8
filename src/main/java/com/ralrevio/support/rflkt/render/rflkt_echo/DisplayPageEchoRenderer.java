/*
 * Draws string elements for the Echo display from glyph lists, one per size, loaded from raw
 * resources. drawElementString resolves the element's font number to a glyph list and measures the
 * string with widthOfString to place it by alignment. It then draws each byte with
 * lib_lcd_drawCharEcho, advancing by the glyph width with no gap. Glyph lists are loaded on first
 * use and cached in this instance. Because render makes a new renderer for each page, the lists
 * are loaded again for each page.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

import android.content.Context;
import android.content.res.Resources;

import com.ralrevio.common.display.DisplayElementString;
import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.support.R;

import java.util.List;

public class DisplayPageEchoRenderer extends DisplayPageRflktEchoRenderer {

    /**
     * Glyph caches, one per size, filled lazily by fontEchoFontID. They have no initializers, so
     * values assigned while the superclass constructor draws are kept.
     */
    private List<byte[]> mEchoFont12;

    private List<byte[]> mEchoFont14;

    private List<byte[]> mEchoFont16;

    private List<byte[]> mEchoFont18;

    private List<byte[]> mEchoFont24;

    private List<byte[]> mEchoFont30;

    private List<byte[]> mEchoFont36;

    private List<byte[]> mEchoFont42;

    private List<byte[]> mEchoFont52;

    private List<byte[]> mEchoFont62;

    private List<byte[]> mEchoFont76;

    private List<byte[]> mEchoFont94;

    public DisplayPageEchoRenderer(Context context, DisplayPage displayPage) {
        super(context, displayPage);
    }

    boolean inverted = false;

    @Override
    protected boolean drawElementString(DisplayElementString element) {
        int font;
        int x, y, i, len;

        // Each byte selects glyph byte-32; bytes below 32 use the space glyph. Every byte must be
        // within the font's glyph list, or font.get throws.
        byte[] ptr = element.getValue().getBytes();

        len = ptr.length;
        x = element.getDisplayFrame().getX();
        y = element.getDisplayFrame().getY();

        font = element.getFont();
        // (short) 0xFF is 255, so font number 255 is rejected outright with AssertionError.
        if (font == (short) 0xFF) {
            throw new AssertionError("Invalid font " + element.getFont());
        }

        List<byte[]> fontData = fontEchoFontID(font);
        // A font number with no glyph list is logged and nothing is drawn. The caller ignores the
        // false result.
        if (fontData == null) {
            L.e("drawElementStringEcho fontEchoFontID", font, "returned null");
            return false;
        }

        final WidthOfStringResult result = widthOfString(len, ptr, fontData, element.isBold());

        x = element.getDisplayFrame().getX();

        // Alignment 1 centres the string in the frame and 2 right-aligns it; any other value
        // leaves it at the left. Example: frame x 10, width 100 and string width 40 give x 40 when
        // centred and 70 when right-aligned. A string wider than the frame starts left of the
        // frame.
        if (element.getAlignment() == 1) {
            x = element.getDisplayFrame().getX() + (element.getDisplayFrame().getWidth() - result.strWidth) / 2;
        } else if (element.getAlignment() == 2) {
            x = element.getDisplayFrame().getX() + element.getDisplayFrame().getWidth() - result.strWidth;
        }

        // Each advance equals the glyph width that widthOfString summed, so the drawn string spans
        // the measured width.
        for (i = 0; i < len; i++) {
            x += lib_lcd_drawCharEcho(ptr[i], x, y, element.getDisplayFrame(), fontData, element.getColor(), element.isBold());
        }
        return true;
    }

    /**
     * Maps a font number to its cached glyph list, loading the list on first use. Numbers 0, 1, 3
     * and 4, and any unlisted number, return null. Numbers 2 and 20 share one list, as do 22 and
     * 28, so either number of a pair fills the same cache.
     */
    private List<byte[]> fontEchoFontID(int font) {
        Resources resources = getContext().getResources();
        switch (font) {
            case 3:
            case 1:
            case 4:
            case 0:
                break;

            case 2:
                if (mEchoFont24 == null) {
                    mEchoFont24 = EchoFont.fromResource(resources, R.raw.arialbold24pt);
                }
                return mEchoFont24;

            case 5:
                if (mEchoFont12 == null) {
                    mEchoFont12 = EchoFont.fromResource(resources, R.raw.arialbold12pt);
                }
                return mEchoFont12;

            case 6:
                if (mEchoFont14 == null) {
                    mEchoFont14 = EchoFont.fromResource(resources, R.raw.arialbold14pt);
                }
                return mEchoFont14;

            case 7:
                if (mEchoFont16 == null) {
                    mEchoFont16 = EchoFont.fromResource(resources, R.raw.arialbold16pt);
                }
                return mEchoFont16;

            case 19:
                if (mEchoFont18 == null) {
                    mEchoFont18 = EchoFont.fromResource(resources, R.raw.arialbold18pt);
                }
                return mEchoFont18;

            case 20:
                if (mEchoFont24 == null) {
                    mEchoFont24 = EchoFont.fromResource(resources, R.raw.arialbold24pt);
                }
                return mEchoFont24;

            case 21:
                if (mEchoFont30 == null) {
                    mEchoFont30 = EchoFont.fromResource(resources, R.raw.arialbold30pt);
                }
                return mEchoFont30;

            case 22:
                if (mEchoFont36 == null) {
                    mEchoFont36 = EchoFont.fromResource(resources, R.raw.arialbold36pt);
                }
                return mEchoFont36;

            case 23:
                if (mEchoFont42 == null) {
                    mEchoFont42 = EchoFont.fromResource(resources, R.raw.arialbold42pt);
                }
                return mEchoFont42;

            case 24:
                if (mEchoFont52 == null) {
                    mEchoFont52 = EchoFont.fromResource(resources, R.raw.arialbold52pt);
                }
                return mEchoFont52;

            case 25:
                if (mEchoFont62 == null) {
                    mEchoFont62 = EchoFont.fromResource(resources, R.raw.arialbold62pt);
                }
                return mEchoFont62;

            case 26:
                if (mEchoFont76 == null) {
                    mEchoFont76 = EchoFont.fromResource(resources, R.raw.arialbold76pt);
                }
                return mEchoFont76;

            case 27:
                if (mEchoFont94 == null) {
                    mEchoFont94 = EchoFont.fromResource(resources, R.raw.arialbold94pt);
                }
                return mEchoFont94;

            case 28:
                if (mEchoFont36 == null) {
                    mEchoFont36 = EchoFont.fromResource(resources, R.raw.arialbold36pt);
                }
                return mEchoFont36;
        }
        return null;
    }

    /**
     * Reads the glyph's bits most significant first and draws a pixel wherever a bit is clear.
     * Each row starts on a fresh byte. Example: width 10 uses 8 bits of one byte and 2 bits of the
     * next, then skips the other 6. The frame clips only horizontally, from its x through x+width
     * inclusive, and a null or zero-width frame clips nothing. Returns the width as the advance,
     * whether bold or not.
     */
    private int lib_lcd_drawCharEcho(int ch, int x, int y, DisplayFrame displayFrame, List<byte[]> font, int color, boolean bold) {
        // glyph layout: [0] height, [1] width, [2..] pixel bits
        final int offset = 3;
        final byte[] bitmap_chr = font.get(glyphIndex(ch));
        final int width = bitmap_chr[1];
        final int height = bitmap_chr[0];
        // The first pixel byte is read here, so i starts at the byte after it, index 3.
        int tmp = bitmap_chr[2];
        int i = offset;
        int yl = y;
        int shift = 7;
        for (; yl < y + height; yl++) {
            for (int xl = x; xl < x + width; xl++) {
                boolean drawOK;
                boolean drawOKbold;
                if (displayFrame == null || displayFrame.getWidth() == 0) {
                    drawOKbold = bold;
                    drawOK = true;
                } else {
                    if (xl >= displayFrame.getX() && xl <= displayFrame.getX() + displayFrame.getWidth()) {
                        drawOK = true;
                    } else {
                        drawOK = false;
                    }
                    // Bold doubles each pixel one step to the right, but only when that neighbour
                    // also lies within the frame.
                    if (xl + 1 >= displayFrame.getX() && xl + 1 <= displayFrame.getX() + displayFrame.getWidth()) {
                        drawOKbold = bold;
                    } else {
                        drawOKbold = false;
                    }
                }

                if (drawOK && ((tmp >> shift) & 0x01) == 0) {
                    lib_lcd_setPixel(xl, yl, color);
                    if (drawOKbold) { // draw double pixel to make bold
                        lib_lcd_setPixel(xl + 1, yl, color);
                    }
                }

                if (shift == 0) {
                    shift = 7;
                    // A read past the glyph's last byte, which the final row's advance can
                    // trigger, is caught and leaves tmp unchanged.
                    try {
                        tmp = bitmap_chr[i++];
                    } catch (Exception e) {
                    }
                } else {
                    shift--;
                }
            }

            if (shift != 7) {
                shift = 7;
                try {
                    tmp = bitmap_chr[i++];
                } catch (Exception e) {
                }
            }
        }
        return width;
    }

    /**
     * Sums glyph widths with no gaps and counts zero-width glyphs as missing. Bytes past the end
     * of the font throw, as in drawing.
     */
    private WidthOfStringResult widthOfString(int len, byte[] ptr, List<byte[]> font, boolean bold) {
        WidthOfStringResult result = new WidthOfStringResult();

        int i;
        result.strWidth = 0;
        result.missingCharCount = 0;
        byte charWidth;

        for (i = 0; i < len; i++) {
            // Byte [1] of a glyph is its width, the same header that lib_lcd_drawCharEcho reads.
            charWidth = font.get(glyphIndex(ptr[i]))[1];
            if (charWidth == 0)
                result.missingCharCount++;
            result.strWidth += charWidth;
        }

        return result;
    }

    /** Maps a byte to its glyph index; bytes below 32 map to the space glyph. */
    private static int glyphIndex(int ch) {
        // Example: 'A' (65) gives 33. Bytes above 127 are negative in Java, so the bytes of
        // non-ASCII characters also take the space glyph.
        return ch < 32 ? 0 : ch - 32;
    }
}
