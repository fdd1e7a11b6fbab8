/*
 * Supplies named 8-bit row patterns and the immutable structures that describe a proportional
 * bitmap font. Each pattern name spells its value from the most significant bit down, with X for a
 * set bit and _ for a clear one, so glyph rows can be written as readable pictures; for example,
 * _XX_X___ is 64+32+8 = 104. A GUI_FONT points at its first GUI_FONT_PROP. Each GUI_FONT_PROP
 * covers one character range, may link to another range through nextProp, and holds GUI_CHARINFO
 * records reached through charInfo(i). All fields of the three structures are final and set only
 * by their constructors.
 */
package com.ralrevio.support.rflkt.render.timex;

/**
 * Bit pattern constants and font structures for GUI fonts.
 *
 */
class M054_defines {
	// 0 - Proportional font
	static final int GUI_FONTTYPE_PROP = 0;
	/**
	 * Values run downward from 255, each constant one less than the one above it, so the block
	 * lists all 256 byte patterns exactly once; XXXXXXX_ is 255 with the lowest bit cleared,
	 * giving 254.
	 */
	static final int XXXXXXXX = 255;
	static final int XXXXXXX_ = 254;
	static final int XXXXXX_X = 253;
	static final int XXXXXX__ = 252;
	static final int XXXXX_XX = 251;
	static final int XXXXX_X_ = 250;
	static final int XXXXX__X = 249;
	static final int XXXXX___ = 248;
	static final int XXXX_XXX = 247;
	static final int XXXX_XX_ = 246;
	static final int XXXX_X_X = 245;
	static final int XXXX_X__ = 244;
	static final int XXXX__XX = 243;
	static final int XXXX__X_ = 242;
	static final int XXXX___X = 241;
	static final int XXXX____ = 240;
	static final int XXX_XXXX = 239;
	static final int XXX_XXX_ = 238;
	static final int XXX_XX_X = 237;
	static final int XXX_XX__ = 236;
	static final int XXX_X_XX = 235;
	static final int XXX_X_X_ = 234;
	static final int XXX_X__X = 233;
	static final int XXX_X___ = 232;
	static final int XXX__XXX = 231;
	static final int XXX__XX_ = 230;
	static final int XXX__X_X = 229;
	static final int XXX__X__ = 228;
	static final int XXX___XX = 227;
	static final int XXX___X_ = 226;
	static final int XXX____X = 225;
	static final int XXX_____ = 224;
	static final int XX_XXXXX = 223;
	static final int XX_XXXX_ = 222;
	static final int XX_XXX_X = 221;
	static final int XX_XXX__ = 220;
	static final int XX_XX_XX = 219;
	static final int XX_XX_X_ = 218;
	static final int XX_XX__X = 217;
	static final int XX_XX___ = 216;
	static final int XX_X_XXX = 215;
	static final int XX_X_XX_ = 214;
	static final int XX_X_X_X = 213;
	static final int XX_X_X__ = 212;
	static final int XX_X__XX = 211;
	static final int XX_X__X_ = 210;
	static final int XX_X___X = 209;
	static final int XX_X____ = 208;
	static final int XX__XXXX = 207;
	static final int XX__XXX_ = 206;
	static final int XX__XX_X = 205;
	static final int XX__XX__ = 204;
	static final int XX__X_XX = 203;
	static final int XX__X_X_ = 202;
	static final int XX__X__X = 201;
	static final int XX__X___ = 200;
	static final int XX___XXX = 199;
	static final int XX___XX_ = 198;
	static final int XX___X_X = 197;
	static final int XX___X__ = 196;
	static final int XX____XX = 195;
	static final int XX____X_ = 194;
	static final int XX_____X = 193;
	static final int XX______ = 192;
	static final int X_XXXXXX = 191;
	static final int X_XXXXX_ = 190;
	static final int X_XXXX_X = 189;
	static final int X_XXXX__ = 188;
	static final int X_XXX_XX = 187;
	static final int X_XXX_X_ = 186;
	static final int X_XXX__X = 185;
	static final int X_XXX___ = 184;
	static final int X_XX_XXX = 183;
	static final int X_XX_XX_ = 182;
	static final int X_XX_X_X = 181;
	static final int X_XX_X__ = 180;
	static final int X_XX__XX = 179;
	static final int X_XX__X_ = 178;
	static final int X_XX___X = 177;
	static final int X_XX____ = 176;
	static final int X_X_XXXX = 175;
	static final int X_X_XXX_ = 174;
	static final int X_X_XX_X = 173;
	static final int X_X_XX__ = 172;
	static final int X_X_X_XX = 171;
	/**
	 * Alternating bits starting from the top give 128+32+8+2 = 170, the complement of _X_X_X_X
	 * (85) further down; the two sum to 255.
	 */
	static final int X_X_X_X_ = 170;
	static final int X_X_X__X = 169;
	static final int X_X_X___ = 168;
	static final int X_X__XXX = 167;
	static final int X_X__XX_ = 166;
	static final int X_X__X_X = 165;
	static final int X_X__X__ = 164;
	static final int X_X___XX = 163;
	static final int X_X___X_ = 162;
	static final int X_X____X = 161;
	static final int X_X_____ = 160;
	static final int X__XXXXX = 159;
	static final int X__XXXX_ = 158;
	static final int X__XXX_X = 157;
	static final int X__XXX__ = 156;
	static final int X__XX_XX = 155;
	static final int X__XX_X_ = 154;
	static final int X__XX__X = 153;
	static final int X__XX___ = 152;
	static final int X__X_XXX = 151;
	static final int X__X_XX_ = 150;
	static final int X__X_X_X = 149;
	static final int X__X_X__ = 148;
	static final int X__X__XX = 147;
	static final int X__X__X_ = 146;
	static final int X__X___X = 145;
	static final int X__X____ = 144;
	static final int X___XXXX = 143;
	static final int X___XXX_ = 142;
	static final int X___XX_X = 141;
	static final int X___XX__ = 140;
	static final int X___X_XX = 139;
	static final int X___X_X_ = 138;
	static final int X___X__X = 137;
	static final int X___X___ = 136;
	static final int X____XXX = 135;
	static final int X____XX_ = 134;
	static final int X____X_X = 133;
	static final int X____X__ = 132;
	static final int X_____XX = 131;
	static final int X_____X_ = 130;
	static final int X______X = 129;
	/**
	 * Only the top bit is set here, worth 128. Every name above begins with X and every name below
	 * begins with _, because that leading character stands for this bit.
	 */
	static final int X_______ = 128;
	static final int _XXXXXXX = 127;
	static final int _XXXXXX_ = 126;
	static final int _XXXXX_X = 125;
	static final int _XXXXX__ = 124;
	static final int _XXXX_XX = 123;
	static final int _XXXX_X_ = 122;
	static final int _XXXX__X = 121;
	static final int _XXXX___ = 120;
	static final int _XXX_XXX = 119;
	static final int _XXX_XX_ = 118;
	static final int _XXX_X_X = 117;
	static final int _XXX_X__ = 116;
	static final int _XXX__XX = 115;
	static final int _XXX__X_ = 114;
	static final int _XXX___X = 113;
	static final int _XXX____ = 112;
	static final int _XX_XXXX = 111;
	static final int _XX_XXX_ = 110;
	static final int _XX_XX_X = 109;
	static final int _XX_XX__ = 108;
	static final int _XX_X_XX = 107;
	static final int _XX_X_X_ = 106;
	static final int _XX_X__X = 105;
	static final int _XX_X___ = 104;
	static final int _XX__XXX = 103;
	static final int _XX__XX_ = 102;
	static final int _XX__X_X = 101;
	static final int _XX__X__ = 100;
	static final int _XX___XX = 99;
	static final int _XX___X_ = 98;
	static final int _XX____X = 97;
	static final int _XX_____ = 96;
	static final int _X_XXXXX = 95;
	static final int _X_XXXX_ = 94;
	static final int _X_XXX_X = 93;
	static final int _X_XXX__ = 92;
	static final int _X_XX_XX = 91;
	static final int _X_XX_X_ = 90;
	static final int _X_XX__X = 89;
	static final int _X_XX___ = 88;
	static final int _X_X_XXX = 87;
	static final int _X_X_XX_ = 86;
	static final int _X_X_X_X = 85;
	static final int _X_X_X__ = 84;
	static final int _X_X__XX = 83;
	static final int _X_X__X_ = 82;
	static final int _X_X___X = 81;
	static final int _X_X____ = 80;
	static final int _X__XXXX = 79;
	static final int _X__XXX_ = 78;
	static final int _X__XX_X = 77;
	static final int _X__XX__ = 76;
	static final int _X__X_XX = 75;
	static final int _X__X_X_ = 74;
	static final int _X__X__X = 73;
	static final int _X__X___ = 72;
	static final int _X___XXX = 71;
	static final int _X___XX_ = 70;
	static final int _X___X_X = 69;
	static final int _X___X__ = 68;
	static final int _X____XX = 67;
	static final int _X____X_ = 66;
	static final int _X_____X = 65;
	static final int _X______ = 64;
	static final int __XXXXXX = 63;
	static final int __XXXXX_ = 62;
	static final int __XXXX_X = 61;
	static final int __XXXX__ = 60;
	static final int __XXX_XX = 59;
	static final int __XXX_X_ = 58;
	static final int __XXX__X = 57;
	static final int __XXX___ = 56;
	static final int __XX_XXX = 55;
	static final int __XX_XX_ = 54;
	static final int __XX_X_X = 53;
	static final int __XX_X__ = 52;
	static final int __XX__XX = 51;
	static final int __XX__X_ = 50;
	static final int __XX___X = 49;
	static final int __XX____ = 48;
	static final int __X_XXXX = 47;
	static final int __X_XXX_ = 46;
	static final int __X_XX_X = 45;
	static final int __X_XX__ = 44;
	static final int __X_X_XX = 43;
	static final int __X_X_X_ = 42;
	static final int __X_X__X = 41;
	static final int __X_X___ = 40;
	static final int __X__XXX = 39;
	static final int __X__XX_ = 38;
	static final int __X__X_X = 37;
	static final int __X__X__ = 36;
	static final int __X___XX = 35;
	static final int __X___X_ = 34;
	static final int __X____X = 33;
	static final int __X_____ = 32;
	static final int ___XXXXX = 31;
	static final int ___XXXX_ = 30;
	static final int ___XXX_X = 29;
	static final int ___XXX__ = 28;
	static final int ___XX_XX = 27;
	static final int ___XX_X_ = 26;
	static final int ___XX__X = 25;
	static final int ___XX___ = 24;
	static final int ___X_XXX = 23;
	static final int ___X_XX_ = 22;
	static final int ___X_X_X = 21;
	static final int ___X_X__ = 20;
	static final int ___X__XX = 19;
	static final int ___X__X_ = 18;
	static final int ___X___X = 17;
	static final int ___X____ = 16;
	static final int ____XXXX = 15;
	static final int ____XXX_ = 14;
	static final int ____XX_X = 13;
	static final int ____XX__ = 12;
	static final int ____X_XX = 11;
	static final int ____X_X_ = 10;
	static final int ____X__X = 9;
	static final int ____X___ = 8;
	static final int _____XXX = 7;
	static final int _____XX_ = 6;
	static final int _____X_X = 5;
	static final int _____X__ = 4;
	static final int ______XX = 3;
	static final int ______X_ = 2;
	/**
	 * Only the lowest bit is set, value 1; the rightmost character of each name stands for this
	 * bit.
	 */
	static final int _______X = 1;
	/**
	 * All eight bits are clear, so the value is 0, an empty row.
	 */
	static final int ________ = 0;


	/**
	 * Describes one glyph: xSize, xDist and bytesPerLine are plain integers kept exactly as
	 * passed, and data holds the glyph's pattern values. No field is checked against another, so
	 * the constructor accepts any combination of sizes and array length.
	 */
	static class GUI_CHARINFO {
        final int xSize;
        final int xDist;
        final int bytesPerLine;
        /**
         * The caller's array reference is kept rather than copied, so later writes to that array
         * show through here; final fixes only the reference, not the elements.
         */
        final int[] data;

        public GUI_CHARINFO(int xSize, int xDist, int bytesPerLine, int[]data) {
            this.xSize = xSize;
            this.xDist = xDist;
            this.bytesPerLine = bytesPerLine;
            this.data = data;
        }
    }

    /**
     * Covers the characters from startChar to endChar using glyph records from charInfo1, and may
     * point at a further range through nextProp. A null nextProp leaves nothing further to follow
     * in the chain that a GUI_FONT starts at startProp.
     */
    public static class GUI_FONT_PROP {
        final int startChar;
        final int endChar;
        final M054_defines.GUI_CHARINFO charInfo1[];
        final int charInfoIndex0;
        final M054_defines.GUI_FONT_PROP nextProp;

        /* charInfo1: charInfo[0], charInfo[1], ...
         * charInfoIndex0: index offset [0]
         * Access to charInfo[0] as charInfo(0)
         * Access to charInfo[15] as charInfo(15)
         */
        public GUI_FONT_PROP(int startChar, int endChar, M054_defines.GUI_CHARINFO[] charInfo1, int charInfoIndex0, M054_defines.GUI_FONT_PROP nextProp) {
            this.startChar = startChar;
            this.endChar = endChar;
            this.charInfo1 = charInfo1;
            // charInfoIndex0 is the position in charInfo1 that charInfo(0) reads, so a range can
            // start partway into a larger array.
            this.charInfoIndex0 = charInfoIndex0;
            this.nextProp = nextProp;
        }

        M054_defines.GUI_CHARINFO charInfo(int i) {
            // The offset is added before indexing: with charInfoIndex0 = 10, charInfo(5) returns
            // charInfo1[15]. A sum outside 0 to charInfo1.length - 1 throws
            // ArrayIndexOutOfBoundsException, and startChar and endChar are not consulted here.
            return charInfo1[charInfoIndex0+i];
        }
    }

    /**
     * Top-level font record: type, height, spacing, magnification, baseline and letter heights are
     * stored unchanged, and startProp is the first GUI_FONT_PROP of the linked range chain.
     */
    public static class GUI_FONT {
        /**
         * The only type constant defined in this class is GUI_FONTTYPE_PROP, with value 0; nothing
         * here restricts type to that value.
         */
        final int type; // Type of font
        final int height; // Height of font
        final int spaceY;
        final int magnificationX;
        final int magnificationY;
        final GUI_FONT_PROP startProp;
        final int baseline;
        final int heightLowercase;
        final int heightUppercase;

        /**
         * No argument is validated, so a null startProp or a zero magnification is stored as
         * given.
         */
        public GUI_FONT(int type, int height, int spaceY, int magnificationX, int magnificationY, M054_defines.GUI_FONT_PROP startProp, int baseline, int heightLowercase, int heightUppercase) {
            this.type = type;
            this.height = height;
            this.spaceY = spaceY;
            this.magnificationX = magnificationX;
            this.magnificationY = magnificationY;
            this.startProp = startProp;
            this.baseline = baseline;
            this.heightLowercase = heightLowercase;
            this.heightUppercase = heightUppercase;
        }

    }
}
