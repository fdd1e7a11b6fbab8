package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Information for a font character
 * Width and offset within sBitmaps;
 */
class FontCharInfo {

    public final int widthBits;
    public final int offset;

    public FontCharInfo(int widthBits, int offset) {
        this.widthBits = widthBits;
        this.offset = offset;
    }

}
