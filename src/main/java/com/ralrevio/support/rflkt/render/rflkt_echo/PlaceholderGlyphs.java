/*
 * Fills one int array with a placeholder font's pixels: each glyph starts at its descriptor's
 * offset and gets, per row, one value per 8 pixels, with every bit set up to the descriptor's
 * width.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Builds the glyph pixels of the placeholder fonts whose glyph art is missing: every character
 * but the first (the space) is one solid block as wide as its descriptor says; the space is blank.
 */
class PlaceholderGlyphs {

    private PlaceholderGlyphs() {
    }

    /**
     * Glyph pixels for {@code descriptors}, in the layout of {@link FontInfo#data}: {@code rows}
     * rows per glyph, each value holding 8 pixels, most significant bit leftmost.
     */
    static int[] solidBlocks(FontCharInfo[] descriptors, int rows) {
        FontCharInfo last = descriptors[descriptors.length - 1];
        // Sized so that the last descriptor's glyph ends the array; an empty descriptor array
        // fails on the line above.
        int[] bitmaps = new int[last.offset + rows * ((last.widthBits + 7) / 8)];
        // Index 0 is the space, which stays blank.
        for (int c = 1; c < descriptors.length; c++) {
            FontCharInfo info = descriptors[c];
            int bytesPerRow = (info.widthBits + 7) / 8;
            for (int r = 0; r < rows; r++) {
                for (int b = 0; b < bytesPerRow; b++) {
                    int bits = Math.min(8, info.widthBits - 8 * b);
                    // Width 14 gives 255 and then (0xFF << 2) & 0xFF = 252; the mask drops the
                    // bits shifted past 8.
                    bitmaps[info.offset + r * bytesPerRow + b] = (0xFF << (8 - bits)) & 0xFF;
                }
            }
        }
        return bitmaps;
    }
}
