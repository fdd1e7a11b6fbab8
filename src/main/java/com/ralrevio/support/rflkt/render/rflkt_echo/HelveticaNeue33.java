/*
 * Describes a 43-row bitmap font as a descriptor table plus one packed pixel array, and publishes
 * both through sFontInfo. Each descriptor holds a glyph's width in pixels and the index in
 * sBitmaps where its first row starts, and a glyph occupies 43 rows of ceil(width / 8) values. For
 * example, the 10-pixel space already needs 2 values per row, so '!' starts at 86; each 16-pixel
 * glyph also needs 2 values per row, so '"' starts at 86 + 86 = 172. '~' starts at 8084, so the
 * descriptors cover 8170 values in all.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Bitmap font with glyphs 43 rows high for the characters ' ' to '~'. Its glyph art is missing,
 * so this is a placeholder glyph set in the form of HelveticaNeue10: every character but the space
 * is one solid block 16 pixels wide; the space is blank.
 */
class HelveticaNeue33 {

    /**
     * Every glyph has this many rows, and both the literal offsets in sDescriptors and the array
     * built for sBitmaps depend on it, so changing it means recomputing every offset.
     */
    private static final int ROWS = 43;

    /**
     * One entry per character from 0x20 to 0x7e, in order with no gaps. Each offset equals the
     * previous offset plus 43 * ceil(previous width / 8).
     */
    private static final FontCharInfo[] sDescriptors = new FontCharInfo[] {

    new FontCharInfo(10, 0), // 0x20
    new FontCharInfo(16, 86), // 0x21
    new FontCharInfo(16, 172), // 0x22
    new FontCharInfo(16, 258), // 0x23
    new FontCharInfo(16, 344), // 0x24
    new FontCharInfo(16, 430), // 0x25
    new FontCharInfo(16, 516), // 0x26
    new FontCharInfo(16, 602), // 0x27
    new FontCharInfo(16, 688), // 0x28
    new FontCharInfo(16, 774), // 0x29
    new FontCharInfo(16, 860), // 0x2a
    new FontCharInfo(16, 946), // 0x2b
    new FontCharInfo(16, 1032), // 0x2c
    new FontCharInfo(16, 1118), // 0x2d
    new FontCharInfo(16, 1204), // 0x2e
    new FontCharInfo(16, 1290), // 0x2f
    new FontCharInfo(16, 1376), // 0x30
    new FontCharInfo(16, 1462), // 0x31
    new FontCharInfo(16, 1548), // 0x32
    new FontCharInfo(16, 1634), // 0x33
    new FontCharInfo(16, 1720), // 0x34
    new FontCharInfo(16, 1806), // 0x35
    new FontCharInfo(16, 1892), // 0x36
    new FontCharInfo(16, 1978), // 0x37
    new FontCharInfo(16, 2064), // 0x38
    new FontCharInfo(16, 2150), // 0x39
    new FontCharInfo(16, 2236), // 0x3a
    new FontCharInfo(16, 2322), // 0x3b
    new FontCharInfo(16, 2408), // 0x3c
    new FontCharInfo(16, 2494), // 0x3d
    new FontCharInfo(16, 2580), // 0x3e
    new FontCharInfo(16, 2666), // 0x3f
    new FontCharInfo(16, 2752), // 0x40
    new FontCharInfo(16, 2838), // 0x41
    new FontCharInfo(16, 2924), // 0x42
    new FontCharInfo(16, 3010), // 0x43
    new FontCharInfo(16, 3096), // 0x44
    new FontCharInfo(16, 3182), // 0x45
    new FontCharInfo(16, 3268), // 0x46
    new FontCharInfo(16, 3354), // 0x47
    new FontCharInfo(16, 3440), // 0x48
    new FontCharInfo(16, 3526), // 0x49
    new FontCharInfo(16, 3612), // 0x4a
    new FontCharInfo(16, 3698), // 0x4b
    new FontCharInfo(16, 3784), // 0x4c
    new FontCharInfo(16, 3870), // 0x4d
    new FontCharInfo(16, 3956), // 0x4e
    new FontCharInfo(16, 4042), // 0x4f
    new FontCharInfo(16, 4128), // 0x50
    new FontCharInfo(16, 4214), // 0x51
    new FontCharInfo(16, 4300), // 0x52
    new FontCharInfo(16, 4386), // 0x53
    new FontCharInfo(16, 4472), // 0x54
    new FontCharInfo(16, 4558), // 0x55
    new FontCharInfo(16, 4644), // 0x56
    new FontCharInfo(16, 4730), // 0x57
    new FontCharInfo(16, 4816), // 0x58
    new FontCharInfo(16, 4902), // 0x59
    new FontCharInfo(16, 4988), // 0x5a
    new FontCharInfo(16, 5074), // 0x5b
    new FontCharInfo(16, 5160), // 0x5c
    new FontCharInfo(16, 5246), // 0x5d
    new FontCharInfo(16, 5332), // 0x5e
    new FontCharInfo(16, 5418), // 0x5f
    new FontCharInfo(16, 5504), // 0x60
    new FontCharInfo(16, 5590), // 0x61
    new FontCharInfo(16, 5676), // 0x62
    new FontCharInfo(16, 5762), // 0x63
    new FontCharInfo(16, 5848), // 0x64
    new FontCharInfo(16, 5934), // 0x65
    new FontCharInfo(16, 6020), // 0x66
    new FontCharInfo(16, 6106), // 0x67
    new FontCharInfo(16, 6192), // 0x68
    new FontCharInfo(16, 6278), // 0x69
    new FontCharInfo(16, 6364), // 0x6a
    new FontCharInfo(16, 6450), // 0x6b
    new FontCharInfo(16, 6536), // 0x6c
    new FontCharInfo(16, 6622), // 0x6d
    new FontCharInfo(16, 6708), // 0x6e
    new FontCharInfo(16, 6794), // 0x6f
    new FontCharInfo(16, 6880), // 0x70
    new FontCharInfo(16, 6966), // 0x71
    new FontCharInfo(16, 7052), // 0x72
    new FontCharInfo(16, 7138), // 0x73
    new FontCharInfo(16, 7224), // 0x74
    new FontCharInfo(16, 7310), // 0x75
    new FontCharInfo(16, 7396), // 0x76
    new FontCharInfo(16, 7482), // 0x77
    new FontCharInfo(16, 7568), // 0x78
    new FontCharInfo(16, 7654), // 0x79
    new FontCharInfo(16, 7740), // 0x7a
    new FontCharInfo(16, 7826), // 0x7b
    new FontCharInfo(16, 7912), // 0x7c
    new FontCharInfo(16, 7998), // 0x7d
    new FontCharInfo(16, 8084), // 0x7e

    };

    /**
     * Glyph pixels, one row after another, with 43 rows per glyph. Each value holds 8 pixels,
     * most significant bit leftmost, so a row takes ceil(widthBits / 8) values. The placeholder
     * blocks are built by PlaceholderGlyphs rather than listed, as a listing would exceed the
     * size a class initializer may have.
     */
    private static final int[] sBitmaps = PlaceholderGlyphs.solidBlocks(sDescriptors, ROWS);

    /**
     * Static fields are initialized in textual order, so sDescriptors must stay declared above
     * sBitmaps and both must stay above this line, or a null array would be passed in. The second
     * argument repeats the row count as a literal and must change together with ROWS. The two
     * characters bound the table, which has 95 entries, one per code from 0x20 to 0x7e.
     */
    static public final FontInfo sFontInfo = new FontInfo(20, 43, ' ', '~', sDescriptors, sBitmaps);
}
