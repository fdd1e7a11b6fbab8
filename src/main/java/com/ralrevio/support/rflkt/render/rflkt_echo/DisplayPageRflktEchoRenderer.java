/*
 * Base for the RFLKT and Echo renderers that adds FontInfo-based glyph drawing on top of
 * DisplayPageRenderer's pixel buffer. lib_lcd_drawChar draws one glyph and returns its horizontal
 * advance. lib_lcd_drawCharVert draws the same way but returns the font height, so characters can
 * be stacked downward. smallerFont gives the next smaller font number for shrinking text to fit.
 * WidthOfStringResult carries a measured width and a missing-glyph count.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.display.DisplayFrame;
import com.ralrevio.common.display.DisplayPage;
import com.ralrevio.support.rflkt.render.DisplayPageRenderer;

abstract class DisplayPageRflktEchoRenderer extends DisplayPageRenderer {

    public DisplayPageRflktEchoRenderer(@NonNull Context context, @NonNull DisplayPage displayPage) {
        super(context, displayPage);
    }

    /**
     * Draws like lib_lcd_drawChar, with one addition: when the frame has a non-zero height, rows
     * outside its y through y+height are also skipped. It returns font.height, so the caller moves
     * down one line per character.
     */
    protected final int lib_lcd_drawCharVert(int ch, int x, int y, DisplayFrame displayFrame, FontInfo font, int color, boolean bold) {
        boolean drawOK, drawOKbold;
        int i, j;
        int width, height;

        if (ch < font.startChar || ch > font.endChar)
            ch = ' ';
        j = ch - font.startChar;
        width = font.charInfo[j].widthBits;
        height = font.height;

        if (width == 0) {
            ch = ' ';
            j = ch - font.startChar;
            width = font.charInfo[j].widthBits;
            height = font.height;
        }

        if (ch >= '0' && ch <= '9') {
            x += (font.fixedWidth - width) / 2;
        }

        i = font.charInfo[j].offset;
        int tmp = font.data[i++];
        int shift = 7;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {

                if (displayFrame == null || displayFrame.getWidth() == 0) {
                    drawOKbold = bold;
                    drawOK = true;
                } else {
                    if (col + x >= displayFrame.getX() && col + x <= displayFrame.getX() + displayFrame.getWidth()) {
                        drawOK = true;
                    } else {
                        drawOK = false;
                    }
                    //next char pos is not overflow
                    if (col + x + 1 >= displayFrame.getX() && col + x + 1 <= displayFrame.getX() + displayFrame.getWidth()) {
                        drawOKbold = bold;
                    } else {
                        drawOKbold = false;
                    }
                    if (displayFrame.getHeight() != 0 && (y + row < displayFrame.getY() || y + row > displayFrame.getY() + displayFrame.getHeight())) {
                        drawOK = false;
                    }
                }

                if (drawOK && (((tmp >> shift) & 0x01) > 0)) {
                    lib_lcd_setPixel(col + x, row + y, color);
                    if (drawOKbold) { // draw double pixel for bold
                        lib_lcd_setPixel(col + x + 1, row + y, color);
                    }
                }
                if (shift == 0) {
                    shift = 7;
                    tmp = font.data[i++];
                } else
                    shift--;
            }

            if (shift != 7) {
                shift = 7;
                tmp = font.data[i++];
            }
        }

        return height;
    }

    /**
     * Draws one character and returns the horizontal space it takes.
     */
    protected final int lib_lcd_drawChar(int ch, int x, int y, DisplayFrame displayFrame, FontInfo font, int color, boolean bold) {
        int i, j;
        int width, height;

        // Characters outside startChar..endChar, and below them any glyph of zero width, fall back
        // to the space glyph. The character ' ' must therefore lie in the font's range and have a
        // charInfo entry.
        if (ch < font.startChar || ch > font.endChar)
            ch = ' ';
        j = ch - font.startChar;
        width = font.charInfo[j].widthBits;
        height = font.height;

        if (width == 0) {
            ch = ' ';
            j = ch - font.startChar;
            width = font.charInfo[j].widthBits;
            height = font.height;
        }

        // Digits are centred in a cell fixedWidth wide. Example: fixedWidth 9 and a digit 5 wide
        // move x right by 2.
        if (ch >= '0' && ch <= '9') {
            x += (font.fixedWidth - width) / 2;
        }

        // Glyph bits start at charInfo[j].offset in font.data and are read most significant bit
        // first. Each row is padded to a whole byte, and a set bit draws a pixel.
        i = font.charInfo[j].offset;
        int tmp = font.data[i++];
        int shift = 7;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                final boolean drawOK;
                final boolean drawOKbold;

                if (displayFrame == null || displayFrame.getWidth() == 0) {
                    drawOKbold = bold;
                    drawOK = true;
                } else {
                    if (col + x >= displayFrame.getX() && col + x <= displayFrame.getX() + displayFrame.getWidth()) {
                        drawOK = true;
                    } else {
                        drawOK = false;
                    }
                    //next char pos is not overflow
                    if (col + x + 1 >= displayFrame.getX() && col + x + 1 <= displayFrame.getX() + displayFrame.getWidth()) {
                        drawOKbold = bold;
                    } else {
                        drawOKbold = false;
                    }
                }
                if (drawOK && (((tmp >> shift) & 0x01) > 0)) {
                    lib_lcd_setPixel(col + x, row + y, color);
                    if (drawOKbold) { // draw double pixel for bold
                        lib_lcd_setPixel(col + x + 1, row + y, color);
                    }
                }
                if (shift == 0) {
                    shift = 7;
                    tmp = font.data[i++];
                } else {
                    shift--;
                }
            }
            // Skips the unused bits at the end of a row so that each row begins on a new byte.
            // Example: width 10 uses two bytes per row.
            if (shift != 7) {
                shift = 7;
                tmp = font.data[i++];
            }
        }
        if (ch >= '0' && ch <= '9') {
            // width + fixedWidth - width equals fixedWidth, so every digit advances by the same
            // cell width whatever its glyph width.
            return width + font.fixedWidth - width;
        } else {
            return width;
        }
    }

    // steps down to the next font, 0 when there is none
    protected final int smallerFont(int font) {
        // Steps from 4 to 3 to 2 to 1. Number 1 and every other number give 0, which ends
        // DisplayPageRflktRenderer's shrink loop.
        switch (font) {
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Filled by each subclass's widthOfString: strWidth is the width in pixels and
     * missingCharCount is the number of characters that measurement counted as missing.
     */
    public static class WidthOfStringResult {
        int strWidth;

        int missingCharCount;
    }
}
