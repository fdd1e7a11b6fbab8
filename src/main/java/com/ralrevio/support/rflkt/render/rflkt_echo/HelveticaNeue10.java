/*
 * Holds one bitmap font as static tables. One is a flat array of glyph row values; the other is a
 * per-character descriptor array giving each glyph's width in pixels and its starting index in
 * that array. Both are bundled into sFontInfo, the only member reachable outside the class, which
 * FontInfo.fromDisplayFont returns for display font 0. Java runs static initializers in textual
 * order, so sBitmaps and sDescriptors must stay above sFontInfo, or it would be built from null
 * arrays.
 */
package com.ralrevio.support.rflkt.render.rflkt_echo;

/**
 * Used only through its static fields; nothing in it depends on an instance.
 */
class HelveticaNeue10 {

    /**
     * Glyph pixel rows for every character, stored back to back. Each glyph takes 13 rows starting
     * at its descriptor's offset. A glyph up to 8 pixels wide uses one entry per row, 13 entries
     * in all, while a wider one uses two entries per row, 26 in all. For example, '%' has width 11
     * and offset 65, so the next glyph starts at 65 + 26 = 91. '&' has width 8 and offset 91, so
     * the next starts at 91 + 13 = 104. Every value lies between 0 and 255 even though the array
     * is int[].
     */
    private static final int[] sBitmaps = new int[] {

    0,0,0,0,0,0,0,0,0,0,0,0,0,0,128,128,128,128,128,128,128,
    0,128,0,0,0,0,160,160,160,0,0,0,0,0,0,0,0,0,0,52,36,36,126,40,252,40,72,72,0,0,
    0,16,124,148,146,208,60,18,146,210,124,16,0,0,0,0,96,192,145,0,145,0,146,0,100,192,
    9,32,17,32,17,32,96,192,0,0,0,0,0,0,0,48,72,72,48,80,148,140,140,115,0,0,0,0,
    128,128,128,0,0,0,0,0,0,0,0,0,64,64,128,128,128,128,128,128,128,128,128,64,64,128,
    128,128,64,64,64,64,64,64,64,64,128,128,0,32,248,80,0,0,0,0,0,0,0,0,0,0,0,0,16,
    16,16,254,16,16,16,0,0,0,0,0,0,0,0,0,0,0,0,128,128,128,0,0,0,0,0,0,0,224,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,128,0,0,0,24,16,16,32,32,64,64,64,128,128,0,0,0,0,
    112,136,136,136,136,136,136,136,112,0,0,0,0,32,224,32,32,32,32,32,32,32,0,0,0,0,
    56,100,68,4,8,16,96,64,252,0,0,0,0,120,196,132,4,24,4,132,196,120,0,0,0,0,8,24,
    40,40,72,136,252,8,8,0,0,0,0,120,64,128,240,136,8,136,136,112,0,0,0,0,120,204,128,
    248,196,132,132,68,120,0,0,0,0,252,8,16,16,32,32,64,64,64,0,0,0,0,112,136,136,136,
    112,136,136,136,112,0,0,0,0,56,68,68,68,68,60,4,136,120,0,0,0,0,0,0,128,0,0,0,0,
    128,0,0,0,0,0,0,0,0,128,0,0,0,0,128,128,128,0,0,0,0,4,24,96,128,96,24,4,0,0,0,
    0,0,0,0,0,252,0,0,252,0,0,0,0,0,0,0,128,96,24,4,24,96,128,0,0,0,112,200,136,8,
    16,32,32,0,0,32,0,0,0,31,0,97,128,79,64,147,64,162,64,162,64,166,128,91,0,97,192,
    31,0,0,0,0,0,0,0,0,0,24,0,28,0,20,0,36,0,34,0,126,0,67,0,65,0,129,128,0,0,0,
    0,0,0,0,252,130,130,130,252,130,130,130,252,0,0,0,0,60,66,131,128,128,129,131,66,
    60,0,0,0,0,248,132,130,130,130,130,130,132,248,0,0,0,0,252,128,128,128,252,128,128,
    128,252,0,0,0,0,252,128,128,128,248,128,128,128,128,0,0,0,0,60,66,129,128,143,129,
    129,67,61,0,0,0,0,130,130,130,130,254,130,130,130,130,0,0,0,0,128,128,128,128,128,
    128,128,128,128,0,0,0,0,4,4,4,4,4,4,132,132,120,0,0,0,0,134,140,152,176,208,152,
    140,132,130,0,0,0,0,128,128,128,128,128,128,128,128,252,0,0,0,0,0,193,128,193,128,
    227,128,162,128,162,128,148,128,148,128,148,128,136,128,0,0,0,0,0,0,0,194,194,226,
    178,146,154,138,134,134,0,0,0,0,60,66,129,129,129,129,129,66,60,0,0,0,0,248,132,
    132,132,248,128,128,128,128,0,0,0,0,60,66,129,129,129,129,137,70,62,1,0,0,0,252,
    130,130,130,252,134,130,130,130,0,0,0,0,120,132,134,192,60,2,130,194,124,0,0,0,0,
    254,16,16,16,16,16,16,16,16,0,0,0,0,130,130,130,130,130,130,130,198,124,0,0,0,0,
    129,66,66,102,36,36,60,24,24,0,0,0,0,0,198,16,70,32,70,32,73,32,105,32,41,64,41,
    64,48,192,48,192,0,0,0,0,0,0,0,195,102,36,24,24,56,36,70,195,0,0,0,0,0,193,128,
    99,0,34,0,20,0,28,0,8,0,8,0,8,0,8,0,0,0,0,0,0,0,0,127,2,4,8,24,48,32,64,255,
    0,0,0,192,128,128,128,128,128,128,128,128,128,128,128,192,128,128,64,64,64,32,32,16,
    16,24,0,0,0,192,64,64,64,64,64,64,64,64,64,64,64,192,0,48,48,80,72,136,132,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,252,0,128,64,0,0,0,0,0,0,0,0,0,0,0,0,0,112,
    136,8,120,136,152,236,0,0,0,0,128,128,248,196,132,132,132,196,248,0,0,0,0,0,0,120,
    140,128,128,140,136,112,0,0,0,0,2,2,58,70,130,130,130,70,62,0,0,0,0,0,0,120,200,
    132,252,128,196,120,0,0,0,0,112,64,224,64,64,64,64,64,64,0,0,0,0,0,0,116,140,132,
    132,132,140,116,4,140,120,0,128,128,176,200,136,136,136,136,136,0,0,0,0,128,0,128,
    128,128,128,128,128,128,0,0,0,0,64,0,0,64,64,64,64,64,64,64,64,192,0,128,128,140,
    144,160,224,144,152,140,0,0,0,0,128,128,128,128,128,128,128,128,128,0,0,0,0,0,0,0,
    0,0,183,0,200,128,136,128,136,128,136,128,136,128,136,128,0,0,0,0,0,0,0,0,0,176,
    200,136,136,136,136,136,0,0,0,0,0,0,120,204,132,132,132,204,120,0,0,0,0,0,0,248,
    196,132,132,132,196,248,128,128,128,0,0,0,58,70,130,130,130,70,62,2,2,2,0,0,0,160,
    192,128,128,128,128,128,0,0,0,0,0,0,120,132,192,120,4,132,120,0,0,0,0,64,64,224,
    64,64,64,64,64,96,0,0,0,0,0,0,136,136,136,136,136,152,104,0,0,0,0,0,0,196,68,72,
    104,40,48,48,0,0,0,0,0,0,0,0,0,204,192,76,128,76,128,84,128,51,0,51,0,51,0,0,0,
    0,0,0,0,0,0,0,196,104,56,16,40,76,198,0,0,0,0,0,0,196,68,72,104,40,48,16,16,32,
    96,0,0,0,124,8,16,48,32,64,252,0,0,0,96,64,64,64,64,64,128,64,64,64,64,64,96,128,
    128,128,128,128,128,128,128,128,128,128,128,128,192,64,64,64,64,64,32,64,64,64,64,64,
    192,0,0,0,0,0,0,228,152,0,0,0,0,0

    };

    /**
     * One descriptor per character code from 0x20 (space) to 0x7e ('~'), in that order: 95
     * entries, so a character's descriptor sits at its code minus 0x20. This order must stay in
     * step with the start and end characters given to FontInfo below. Widths run from 1 to 12
     * pixels. Each offset is the previous one plus 13, or plus 26 when the previous glyph is wider
     * than 8 pixels; 'A' (width 9) at 455 puts 'B' at 481. Inserting or resizing a glyph means
     * shifting every later offset and the matching run in sBitmaps.
     */
    private static final FontCharInfo[] sDescriptors = new FontCharInfo[] {

    new FontCharInfo(1, 0), // 0x20
    new FontCharInfo(1, 13), // 0x21
    new FontCharInfo(3, 26), // 0x22
    new FontCharInfo(7, 39), // 0x23
    new FontCharInfo(7, 52), // 0x24
    new FontCharInfo(11, 65), // 0x25
    new FontCharInfo(8, 91), // 0x26
    new FontCharInfo(1, 104), // 0x27
    new FontCharInfo(2, 117), // 0x28
    new FontCharInfo(2, 130), // 0x29
    new FontCharInfo(5, 143), // 0x2a
    new FontCharInfo(7, 156), // 0x2b
    new FontCharInfo(1, 169), // 0x2c
    new FontCharInfo(3, 182), // 0x2d
    new FontCharInfo(1, 195), // 0x2e
    new FontCharInfo(5, 208), // 0x2f
    new FontCharInfo(5, 221), // 0x30
    new FontCharInfo(3, 234), // 0x31
    new FontCharInfo(6, 247), // 0x32
    new FontCharInfo(6, 260), // 0x33
    new FontCharInfo(6, 273), // 0x34
    new FontCharInfo(5, 286), // 0x35
    new FontCharInfo(6, 299), // 0x36
    new FontCharInfo(6, 312), // 0x37
    new FontCharInfo(5, 325), // 0x38
    new FontCharInfo(6, 338), // 0x39
    new FontCharInfo(1, 351), // 0x3a
    new FontCharInfo(1, 364), // 0x3b
    new FontCharInfo(6, 377), // 0x3c
    new FontCharInfo(6, 390), // 0x3d
    new FontCharInfo(6, 403), // 0x3e
    new FontCharInfo(5, 416), // 0x3f
    new FontCharInfo(10, 429), // 0x40
    new FontCharInfo(9, 455), // 0x41
    new FontCharInfo(7, 481), // 0x42
    new FontCharInfo(8, 494), // 0x43
    new FontCharInfo(7, 507), // 0x44
    new FontCharInfo(6, 520), // 0x45
    new FontCharInfo(6, 533), // 0x46
    new FontCharInfo(8, 546), // 0x47
    new FontCharInfo(7, 559), // 0x48
    new FontCharInfo(1, 572), // 0x49
    new FontCharInfo(6, 585), // 0x4a
    new FontCharInfo(7, 598), // 0x4b
    new FontCharInfo(6, 611), // 0x4c
    new FontCharInfo(9, 624), // 0x4d
    new FontCharInfo(7, 650), // 0x4e
    new FontCharInfo(8, 663), // 0x4f
    new FontCharInfo(6, 676), // 0x50
    new FontCharInfo(8, 689), // 0x51
    new FontCharInfo(7, 702), // 0x52
    new FontCharInfo(7, 715), // 0x53
    new FontCharInfo(7, 728), // 0x54
    new FontCharInfo(7, 741), // 0x55
    new FontCharInfo(8, 754), // 0x56
    new FontCharInfo(12, 767), // 0x57
    new FontCharInfo(8, 793), // 0x58
    new FontCharInfo(9, 806), // 0x59
    new FontCharInfo(8, 832), // 0x5a
    new FontCharInfo(2, 845), // 0x5b
    new FontCharInfo(5, 858), // 0x5c
    new FontCharInfo(2, 871), // 0x5d
    new FontCharInfo(6, 884), // 0x5e
    new FontCharInfo(6, 897), // 0x5f
    new FontCharInfo(2, 910), // 0x60
    new FontCharInfo(6, 923), // 0x61
    new FontCharInfo(6, 936), // 0x62
    new FontCharInfo(6, 949), // 0x63
    new FontCharInfo(7, 962), // 0x64
    new FontCharInfo(6, 975), // 0x65
    new FontCharInfo(4, 988), // 0x66
    new FontCharInfo(6, 1001), // 0x67
    new FontCharInfo(5, 1014), // 0x68
    new FontCharInfo(1, 1027), // 0x69
    new FontCharInfo(2, 1040), // 0x6a
    new FontCharInfo(6, 1053), // 0x6b
    new FontCharInfo(1, 1066), // 0x6c
    new FontCharInfo(9, 1079), // 0x6d
    new FontCharInfo(5, 1105), // 0x6e
    new FontCharInfo(6, 1118), // 0x6f
    new FontCharInfo(6, 1131), // 0x70
    new FontCharInfo(7, 1144), // 0x71
    new FontCharInfo(3, 1157), // 0x72
    new FontCharInfo(6, 1170), // 0x73
    new FontCharInfo(3, 1183), // 0x74
    new FontCharInfo(5, 1196), // 0x75
    new FontCharInfo(6, 1209), // 0x76
    new FontCharInfo(10, 1222), // 0x77
    new FontCharInfo(7, 1248), // 0x78
    new FontCharInfo(6, 1261), // 0x79
    new FontCharInfo(6, 1274), // 0x7a
    new FontCharInfo(3, 1287), // 0x7b
    new FontCharInfo(1, 1300), // 0x7c
    new FontCharInfo(3, 1313), // 0x7d
    new FontCharInfo(6, 1326), // 0x7e


    };

    /**
     * The height of 13 must equal the number of rows each glyph occupies in sBitmaps, and ' ' to
     * '~' must match the first and last entries of sDescriptors. FontInfo stores these array
     * references as given, so sFontInfo shares the same arrays rather than copies.
     */
    static public final FontInfo sFontInfo = new FontInfo(6, 13, ' ', '~', sDescriptors, sBitmaps);
}
