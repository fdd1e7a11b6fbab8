/*
 * Describes a 25-row bitmap font as a descriptor table plus one packed pixel array, and publishes
 * both through sFontInfo. Each descriptor holds a glyph's width in pixels and the index in
 * sBitmaps where its first row starts, and a glyph occupies 25 rows of ceil(width / 8) values. For
 * example, the 6-pixel space needs 1 value per row, so '!' starts at 25; each 10-pixel glyph then
 * needs 2 values per row, so '"' starts at 25 + 50 = 75. '~' starts at 4675, so the descriptors
 * cover 4725 values in all.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Bitmap font with glyphs 25 rows high for the characters ' ' to '~'. Its glyph art is missing,
 * so this is a placeholder glyph set in the form of HelveticaNeue10: every character but the space
 * is one solid block 10 pixels wide; the space is blank.
 */
class HelveticaNeue19 {

    /**
     * Every glyph has this many rows, and both the literal offsets in sDescriptors and the array
     * built for sBitmaps depend on it, so changing it means recomputing every offset.
     */
    private static final int ROWS = 25;

    /**
     * One entry per character from 0x20 to 0x7e, in order with no gaps. Each offset equals the
     * previous offset plus 25 * ceil(previous width / 8).
     */
    private static final FontCharInfo[] sDescriptors = new FontCharInfo[] {

    new FontCharInfo(6, 0), // 0x20
    new FontCharInfo(10, 25), // 0x21
    new FontCharInfo(10, 75), // 0x22
    new FontCharInfo(10, 125), // 0x23
    new FontCharInfo(10, 175), // 0x24
    new FontCharInfo(10, 225), // 0x25
    new FontCharInfo(10, 275), // 0x26
    new FontCharInfo(10, 325), // 0x27
    new FontCharInfo(10, 375), // 0x28
    new FontCharInfo(10, 425), // 0x29
    new FontCharInfo(10, 475), // 0x2a
    new FontCharInfo(10, 525), // 0x2b
    new FontCharInfo(10, 575), // 0x2c
    new FontCharInfo(10, 625), // 0x2d
    new FontCharInfo(10, 675), // 0x2e
    new FontCharInfo(10, 725), // 0x2f
    new FontCharInfo(10, 775), // 0x30
    new FontCharInfo(10, 825), // 0x31
    new FontCharInfo(10, 875), // 0x32
    new FontCharInfo(10, 925), // 0x33
    new FontCharInfo(10, 975), // 0x34
    new FontCharInfo(10, 1025), // 0x35
    new FontCharInfo(10, 1075), // 0x36
    new FontCharInfo(10, 1125), // 0x37
    new FontCharInfo(10, 1175), // 0x38
    new FontCharInfo(10, 1225), // 0x39
    new FontCharInfo(10, 1275), // 0x3a
    new FontCharInfo(10, 1325), // 0x3b
    new FontCharInfo(10, 1375), // 0x3c
    new FontCharInfo(10, 1425), // 0x3d
    new FontCharInfo(10, 1475), // 0x3e
    new FontCharInfo(10, 1525), // 0x3f
    new FontCharInfo(10, 1575), // 0x40
    new FontCharInfo(10, 1625), // 0x41
    new FontCharInfo(10, 1675), // 0x42
    new FontCharInfo(10, 1725), // 0x43
    new FontCharInfo(10, 1775), // 0x44
    new FontCharInfo(10, 1825), // 0x45
    new FontCharInfo(10, 1875), // 0x46
    new FontCharInfo(10, 1925), // 0x47
    new FontCharInfo(10, 1975), // 0x48
    new FontCharInfo(10, 2025), // 0x49
    new FontCharInfo(10, 2075), // 0x4a
    new FontCharInfo(10, 2125), // 0x4b
    new FontCharInfo(10, 2175), // 0x4c
    new FontCharInfo(10, 2225), // 0x4d
    new FontCharInfo(10, 2275), // 0x4e
    new FontCharInfo(10, 2325), // 0x4f
    new FontCharInfo(10, 2375), // 0x50
    new FontCharInfo(10, 2425), // 0x51
    new FontCharInfo(10, 2475), // 0x52
    new FontCharInfo(10, 2525), // 0x53
    new FontCharInfo(10, 2575), // 0x54
    new FontCharInfo(10, 2625), // 0x55
    new FontCharInfo(10, 2675), // 0x56
    new FontCharInfo(10, 2725), // 0x57
    new FontCharInfo(10, 2775), // 0x58
    new FontCharInfo(10, 2825), // 0x59
    new FontCharInfo(10, 2875), // 0x5a
    new FontCharInfo(10, 2925), // 0x5b
    new FontCharInfo(10, 2975), // 0x5c
    new FontCharInfo(10, 3025), // 0x5d
    new FontCharInfo(10, 3075), // 0x5e
    new FontCharInfo(10, 3125), // 0x5f
    new FontCharInfo(10, 3175), // 0x60
    new FontCharInfo(10, 3225), // 0x61
    new FontCharInfo(10, 3275), // 0x62
    new FontCharInfo(10, 3325), // 0x63
    new FontCharInfo(10, 3375), // 0x64
    new FontCharInfo(10, 3425), // 0x65
    new FontCharInfo(10, 3475), // 0x66
    new FontCharInfo(10, 3525), // 0x67
    new FontCharInfo(10, 3575), // 0x68
    new FontCharInfo(10, 3625), // 0x69
    new FontCharInfo(10, 3675), // 0x6a
    new FontCharInfo(10, 3725), // 0x6b
    new FontCharInfo(10, 3775), // 0x6c
    new FontCharInfo(10, 3825), // 0x6d
    new FontCharInfo(10, 3875), // 0x6e
    new FontCharInfo(10, 3925), // 0x6f
    new FontCharInfo(10, 3975), // 0x70
    new FontCharInfo(10, 4025), // 0x71
    new FontCharInfo(10, 4075), // 0x72
    new FontCharInfo(10, 4125), // 0x73
    new FontCharInfo(10, 4175), // 0x74
    new FontCharInfo(10, 4225), // 0x75
    new FontCharInfo(10, 4275), // 0x76
    new FontCharInfo(10, 4325), // 0x77
    new FontCharInfo(10, 4375), // 0x78
    new FontCharInfo(10, 4425), // 0x79
    new FontCharInfo(10, 4475), // 0x7a
    new FontCharInfo(10, 4525), // 0x7b
    new FontCharInfo(10, 4575), // 0x7c
    new FontCharInfo(10, 4625), // 0x7d
    new FontCharInfo(10, 4675), // 0x7e

    };

    /**
     * Glyph pixels, one row after another, with 25 rows per glyph. Each value holds 8 pixels,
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
    static public final FontInfo sFontInfo = new FontInfo(11, 25, ' ', '~', sDescriptors, sBitmaps);
}
