/*
 * Describes a bitmap font: glyph height, a fixed width, the inclusive character range it covers,
 * one FontCharInfo per character and the glyph data array. Prebuilt fonts are fetched by
 * display-font number through fromDisplayFont.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Bitmap font descriptor
 */
class FontInfo {

    public final int fixedWidth;
    public final int height;

    public final char startChar;
    public final char endChar;

    public final FontCharInfo[] charInfo;
    public final int[] data;

    public FontInfo(int fixedWidth, int height, char startChar, char endChar,
                    FontCharInfo[] charInfo, int[] data) {
        this.fixedWidth = fixedWidth;
        this.height = height;
        this.startChar = startChar;
        this.endChar = endChar;
        this.charInfo = charInfo;
        this.data = data;
    }

    public int getFixedWidth() {
        return fixedWidth;
    }

    public int getHeight() {
        return height;
    }

    public char getStartChar() {
        return startChar;
    }

    public char getEndChar() {
        return endChar;
    }

    public FontCharInfo[] getCharInfo() {
        return charInfo;
    }

    public int[] getData() {
        return data;
    }

    /**
     * Maps display font numbers 0 to 4 to five prebuilt fonts. The number 5 and any other number
     * give null, so callers must check the result.
     */
    static public FontInfo fromDisplayFont(int displayFont){

        switch(displayFont){
            case 0: return HelveticaNeue10.sFontInfo;
            case 1: return HelveticaNeue19.sFontInfo;
            case 2: return HelveticaNeue26.sFontInfo;
            case 3: return HelveticaNeue33.sFontInfo;
            case 4: return HelveticaNeue48.sFontInfo;
            case 5: return null;
        }

        return null;
    }
}
