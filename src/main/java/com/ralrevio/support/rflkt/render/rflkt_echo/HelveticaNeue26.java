/*
 * Describes a 34-row bitmap font as a descriptor table plus one packed pixel array, and publishes
 * both through sFontInfo. Each descriptor holds a glyph's width in pixels and the index in
 * sBitmaps where its first row starts, and a glyph occupies 34 rows of ceil(width / 8) values. For
 * example, the 8-pixel space needs exactly 1 value per row, so '!' starts at 34; each 13-pixel
 * glyph then needs 2 values per row, so '"' starts at 34 + 68 = 102. '~' starts at 6358, so the
 * descriptors cover 6426 values in all.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Bitmap font with glyphs 34 rows high for the characters ' ' to '~'. Its glyph art is missing,
 * so this is a placeholder glyph set in the form of HelveticaNeue10: every character but the space
 * is one solid block 13 pixels wide; the space is blank.
 */
class HelveticaNeue26 {

    /**
     * Every glyph has this many rows, and both the literal offsets in sDescriptors and the array
     * built for sBitmaps depend on it, so changing it means recomputing every offset.
     */
    private static final int ROWS = 34;

    /**
     * One entry per character from 0x20 to 0x7e, in order with no gaps. Each offset equals the
     * previous offset plus 34 * ceil(previous width / 8).
     */
    private static final FontCharInfo[] sDescriptors = new FontCharInfo[] {

    new FontCharInfo(8, 0), // 0x20
    new FontCharInfo(13, 34), // 0x21
    new FontCharInfo(13, 102), // 0x22
    new FontCharInfo(13, 170), // 0x23
    new FontCharInfo(13, 238), // 0x24
    new FontCharInfo(13, 306), // 0x25
    new FontCharInfo(13, 374), // 0x26
    new FontCharInfo(13, 442), // 0x27
    new FontCharInfo(13, 510), // 0x28
    new FontCharInfo(13, 578), // 0x29
    new FontCharInfo(13, 646), // 0x2a
    new FontCharInfo(13, 714), // 0x2b
    new FontCharInfo(13, 782), // 0x2c
    new FontCharInfo(13, 850), // 0x2d
    new FontCharInfo(13, 918), // 0x2e
    new FontCharInfo(13, 986), // 0x2f
    new FontCharInfo(13, 1054), // 0x30
    new FontCharInfo(13, 1122), // 0x31
    new FontCharInfo(13, 1190), // 0x32
    new FontCharInfo(13, 1258), // 0x33
    new FontCharInfo(13, 1326), // 0x34
    new FontCharInfo(13, 1394), // 0x35
    new FontCharInfo(13, 1462), // 0x36
    new FontCharInfo(13, 1530), // 0x37
    new FontCharInfo(13, 1598), // 0x38
    new FontCharInfo(13, 1666), // 0x39
    new FontCharInfo(13, 1734), // 0x3a
    new FontCharInfo(13, 1802), // 0x3b
    new FontCharInfo(13, 1870), // 0x3c
    new FontCharInfo(13, 1938), // 0x3d
    new FontCharInfo(13, 2006), // 0x3e
    new FontCharInfo(13, 2074), // 0x3f
    new FontCharInfo(13, 2142), // 0x40
    new FontCharInfo(13, 2210), // 0x41
    new FontCharInfo(13, 2278), // 0x42
    new FontCharInfo(13, 2346), // 0x43
    new FontCharInfo(13, 2414), // 0x44
    new FontCharInfo(13, 2482), // 0x45
    new FontCharInfo(13, 2550), // 0x46
    new FontCharInfo(13, 2618), // 0x47
    new FontCharInfo(13, 2686), // 0x48
    new FontCharInfo(13, 2754), // 0x49
    new FontCharInfo(13, 2822), // 0x4a
    new FontCharInfo(13, 2890), // 0x4b
    new FontCharInfo(13, 2958), // 0x4c
    new FontCharInfo(13, 3026), // 0x4d
    new FontCharInfo(13, 3094), // 0x4e
    new FontCharInfo(13, 3162), // 0x4f
    new FontCharInfo(13, 3230), // 0x50
    new FontCharInfo(13, 3298), // 0x51
    new FontCharInfo(13, 3366), // 0x52
    new FontCharInfo(13, 3434), // 0x53
    new FontCharInfo(13, 3502), // 0x54
    new FontCharInfo(13, 3570), // 0x55
    new FontCharInfo(13, 3638), // 0x56
    new FontCharInfo(13, 3706), // 0x57
    new FontCharInfo(13, 3774), // 0x58
    new FontCharInfo(13, 3842), // 0x59
    new FontCharInfo(13, 3910), // 0x5a
    new FontCharInfo(13, 3978), // 0x5b
    new FontCharInfo(13, 4046), // 0x5c
    new FontCharInfo(13, 4114), // 0x5d
    new FontCharInfo(13, 4182), // 0x5e
    new FontCharInfo(13, 4250), // 0x5f
    new FontCharInfo(13, 4318), // 0x60
    new FontCharInfo(13, 4386), // 0x61
    new FontCharInfo(13, 4454), // 0x62
    new FontCharInfo(13, 4522), // 0x63
    new FontCharInfo(13, 4590), // 0x64
    new FontCharInfo(13, 4658), // 0x65
    new FontCharInfo(13, 4726), // 0x66
    new FontCharInfo(13, 4794), // 0x67
    new FontCharInfo(13, 4862), // 0x68
    new FontCharInfo(13, 4930), // 0x69
    new FontCharInfo(13, 4998), // 0x6a
    new FontCharInfo(13, 5066), // 0x6b
    new FontCharInfo(13, 5134), // 0x6c
    new FontCharInfo(13, 5202), // 0x6d
    new FontCharInfo(13, 5270), // 0x6e
    new FontCharInfo(13, 5338), // 0x6f
    new FontCharInfo(13, 5406), // 0x70
    new FontCharInfo(13, 5474), // 0x71
    new FontCharInfo(13, 5542), // 0x72
    new FontCharInfo(13, 5610), // 0x73
    new FontCharInfo(13, 5678), // 0x74
    new FontCharInfo(13, 5746), // 0x75
    new FontCharInfo(13, 5814), // 0x76
    new FontCharInfo(13, 5882), // 0x77
    new FontCharInfo(13, 5950), // 0x78
    new FontCharInfo(13, 6018), // 0x79
    new FontCharInfo(13, 6086), // 0x7a
    new FontCharInfo(13, 6154), // 0x7b
    new FontCharInfo(13, 6222), // 0x7c
    new FontCharInfo(13, 6290), // 0x7d
    new FontCharInfo(13, 6358), // 0x7e

    };

    /**
     * Glyph pixels, one row after another, with 34 rows per glyph. Each value holds 8 pixels,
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
    static public final FontInfo sFontInfo = new FontInfo(16, 34, ' ', '~', sDescriptors, sBitmaps);
}
