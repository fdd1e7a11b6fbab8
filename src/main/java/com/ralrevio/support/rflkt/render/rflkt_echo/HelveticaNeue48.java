/*
 * Describes a 62-row bitmap font as a descriptor table plus one packed pixel array, and publishes
 * both through sFontInfo. Each descriptor holds a glyph's width in pixels and the index in
 * sBitmaps where its first row starts, and a glyph occupies 62 rows of ceil(width / 8) values. For
 * example, the 14-pixel space needs 2 values per row, so '!' starts at 124; each 24-pixel glyph
 * needs 3 values per row, so '"' starts at 124 + 186 = 310. '~' starts at 17422, so the
 * descriptors cover 17608 values in all.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Bitmap font with glyphs 62 rows high for the characters ' ' to '~'. Its glyph art is missing,
 * so this is a placeholder glyph set in the form of HelveticaNeue10: every character but the space
 * is one solid block 24 pixels wide; the space is blank.
 */
class HelveticaNeue48 {

    /**
     * Every glyph has this many rows, and both the literal offsets in sDescriptors and the array
     * built for sBitmaps depend on it, so changing it means recomputing every offset.
     */
    private static final int ROWS = 62;

    /**
     * One entry per character from 0x20 to 0x7e, in order with no gaps. Each offset equals the
     * previous offset plus 62 * ceil(previous width / 8).
     */
    private static final FontCharInfo[] sDescriptors = new FontCharInfo[] {

    new FontCharInfo(14, 0), // 0x20
    new FontCharInfo(24, 124), // 0x21
    new FontCharInfo(24, 310), // 0x22
    new FontCharInfo(24, 496), // 0x23
    new FontCharInfo(24, 682), // 0x24
    new FontCharInfo(24, 868), // 0x25
    new FontCharInfo(24, 1054), // 0x26
    new FontCharInfo(24, 1240), // 0x27
    new FontCharInfo(24, 1426), // 0x28
    new FontCharInfo(24, 1612), // 0x29
    new FontCharInfo(24, 1798), // 0x2a
    new FontCharInfo(24, 1984), // 0x2b
    new FontCharInfo(24, 2170), // 0x2c
    new FontCharInfo(24, 2356), // 0x2d
    new FontCharInfo(24, 2542), // 0x2e
    new FontCharInfo(24, 2728), // 0x2f
    new FontCharInfo(24, 2914), // 0x30
    new FontCharInfo(24, 3100), // 0x31
    new FontCharInfo(24, 3286), // 0x32
    new FontCharInfo(24, 3472), // 0x33
    new FontCharInfo(24, 3658), // 0x34
    new FontCharInfo(24, 3844), // 0x35
    new FontCharInfo(24, 4030), // 0x36
    new FontCharInfo(24, 4216), // 0x37
    new FontCharInfo(24, 4402), // 0x38
    new FontCharInfo(24, 4588), // 0x39
    new FontCharInfo(24, 4774), // 0x3a
    new FontCharInfo(24, 4960), // 0x3b
    new FontCharInfo(24, 5146), // 0x3c
    new FontCharInfo(24, 5332), // 0x3d
    new FontCharInfo(24, 5518), // 0x3e
    new FontCharInfo(24, 5704), // 0x3f
    new FontCharInfo(24, 5890), // 0x40
    new FontCharInfo(24, 6076), // 0x41
    new FontCharInfo(24, 6262), // 0x42
    new FontCharInfo(24, 6448), // 0x43
    new FontCharInfo(24, 6634), // 0x44
    new FontCharInfo(24, 6820), // 0x45
    new FontCharInfo(24, 7006), // 0x46
    new FontCharInfo(24, 7192), // 0x47
    new FontCharInfo(24, 7378), // 0x48
    new FontCharInfo(24, 7564), // 0x49
    new FontCharInfo(24, 7750), // 0x4a
    new FontCharInfo(24, 7936), // 0x4b
    new FontCharInfo(24, 8122), // 0x4c
    new FontCharInfo(24, 8308), // 0x4d
    new FontCharInfo(24, 8494), // 0x4e
    new FontCharInfo(24, 8680), // 0x4f
    new FontCharInfo(24, 8866), // 0x50
    new FontCharInfo(24, 9052), // 0x51
    new FontCharInfo(24, 9238), // 0x52
    new FontCharInfo(24, 9424), // 0x53
    new FontCharInfo(24, 9610), // 0x54
    new FontCharInfo(24, 9796), // 0x55
    new FontCharInfo(24, 9982), // 0x56
    new FontCharInfo(24, 10168), // 0x57
    new FontCharInfo(24, 10354), // 0x58
    new FontCharInfo(24, 10540), // 0x59
    new FontCharInfo(24, 10726), // 0x5a
    new FontCharInfo(24, 10912), // 0x5b
    new FontCharInfo(24, 11098), // 0x5c
    new FontCharInfo(24, 11284), // 0x5d
    new FontCharInfo(24, 11470), // 0x5e
    new FontCharInfo(24, 11656), // 0x5f
    new FontCharInfo(24, 11842), // 0x60
    new FontCharInfo(24, 12028), // 0x61
    new FontCharInfo(24, 12214), // 0x62
    new FontCharInfo(24, 12400), // 0x63
    new FontCharInfo(24, 12586), // 0x64
    new FontCharInfo(24, 12772), // 0x65
    new FontCharInfo(24, 12958), // 0x66
    new FontCharInfo(24, 13144), // 0x67
    new FontCharInfo(24, 13330), // 0x68
    new FontCharInfo(24, 13516), // 0x69
    new FontCharInfo(24, 13702), // 0x6a
    new FontCharInfo(24, 13888), // 0x6b
    new FontCharInfo(24, 14074), // 0x6c
    new FontCharInfo(24, 14260), // 0x6d
    new FontCharInfo(24, 14446), // 0x6e
    new FontCharInfo(24, 14632), // 0x6f
    new FontCharInfo(24, 14818), // 0x70
    new FontCharInfo(24, 15004), // 0x71
    new FontCharInfo(24, 15190), // 0x72
    new FontCharInfo(24, 15376), // 0x73
    new FontCharInfo(24, 15562), // 0x74
    new FontCharInfo(24, 15748), // 0x75
    new FontCharInfo(24, 15934), // 0x76
    new FontCharInfo(24, 16120), // 0x77
    new FontCharInfo(24, 16306), // 0x78
    new FontCharInfo(24, 16492), // 0x79
    new FontCharInfo(24, 16678), // 0x7a
    new FontCharInfo(24, 16864), // 0x7b
    new FontCharInfo(24, 17050), // 0x7c
    new FontCharInfo(24, 17236), // 0x7d
    new FontCharInfo(24, 17422), // 0x7e

    };

    /**
     * Glyph pixels, one row after another, with 62 rows per glyph. Each value holds 8 pixels,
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
    static public final FontInfo sFontInfo = new FontInfo(29, 62, ' ', '~', sDescriptors, sBitmaps);
}
