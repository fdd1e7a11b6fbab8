/*
 * Static bitmap-font data: one int array per character code, a CharInfo table that pairs each
 * array with three numbers, a linked chain of range records mapping runs of codes onto positions
 * in that table, and one font record holding the chain's head. Everything is built once when the
 * class is initialized, and no code here changes it afterwards. A code reaches its entry through
 * the chain from Prop1 to the range that contains it. The range's offset, plus the code's distance
 * from the range's first code, gives the CharInfo position. Java's textual static-initialization
 * order requires the arrays first, then CharInfo, then the ranges from last to first, then the
 * font.
 */
package com.ralrevio.support.rflkt.render.timex;

/**
 * Holds no instance state and no methods. Every member is a static field filled in during class
 * initialization, and the package-private class keeps the tables reachable only from this package.
 * Callers use GUI_FontAkzidenzGroteskBQCnd12v8 at the bottom as the single entry point; the other
 * fields exist so that record can be built.
 */
class M054_12px_v8 extends M054_defines {
    /**
     * Arrays _0000 through _001D are thirty all-zero arrays of 20 values each. Their CharInfo
     * entries, at indexes 0 to 29, all read 4, 4, 1. Prop1's range starts at code 0 with offset 0,
     * so each code here lands on the index equal to itself, for example 0x1A to index 26. Removing
     * any of them would shift every later index and break that arithmetic.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0000 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0001 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0002 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0003 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0004 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0005 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0006 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0007 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0008 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0009 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_000A = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_000B = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_000C = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_000D = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_000E = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_000F = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0010 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0011 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0012 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0013 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0014 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0015 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0016 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0017 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0018 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0019 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_001A = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_001B = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_001C = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_001D = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Holds 40 values, not 20, because its CharInfo entry reads 13, 13, 2. Every array in the file
     * holds 20 times the entry's third number. Index check through Prop1: 0 + (0x1E − 0x00) = 30,
     * and entry 30 is the one naming this array. If its width changed to 8 or less, the third
     * number and the array length would both have to shrink together.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_001E = {0, 0, 0, 0, 0, 0, 0, 0, 7, 128, 31, 224, 56, 112, 48, 48, 100, 152, 96, 24, 104, 88, 103, 152, 48, 48, 56, 112, 31, 224, 7, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * CharInfo gives 10, 10, 2 at index 31. A first value of 10 needs a second value per row
     * because (10 + 7) / 8 = 2. So this is the second 40-value array in a row, even though the
     * codes around it use 20.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_001F = {0, 0, 0, 0, 0, 0, 0, 0, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 127, 192, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Another 20-value all-zero array, paired with 4, 4, 1 at index 32, the same triple as the
     * thirty control-range entries above. Because Prop1 has no gaps, 0x20 sits at index 0x20 = 32.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0020 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * CharInfo reads 3, 3, 1 at index 33. This is the narrowest first value in the table, shared
     * with several other short arrays such as _0027, _002C, _002E and _0049. A first value up to 8
     * keeps a single value per row, so the array stays at 20 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0021 = {0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 0, 0, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0022 = {0, 0, 0, 0, 108, 108, 36, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Forty values, matching 10, 10, 2 at index 35 (0x23). Any array whose CharInfo third number
     * is 2 must hold exactly 40 values. A length mismatch here would not be caught by the
     * compiler, because the constructor just receives an int[] reference.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0023 = {0, 0, 0, 0, 0, 0, 0, 0, 13, 128, 13, 128, 13, 128, 63, 192, 63, 192, 27, 0, 27, 0, 127, 128, 127, 128, 54, 0, 54, 0, 54, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0024 = {0, 0, 0, 0, 24, 24, 60, 126, 102, 112, 60, 30, 6, 102, 126, 60, 24, 24, 0, 0};
    /**
     * Index 37 reads 13, 13, 2, so this array has 40 values. Together with _001E, _0085, _00A9 and
     * _00AE it shares the second-largest first value in the table.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0025 = {0, 0, 0, 0, 0, 0, 0, 0, 57, 128, 125, 128, 109, 128, 109, 128, 111, 128, 127, 112, 59, 248, 7, 216, 6, 216, 6, 216, 6, 248, 6, 112, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * CharInfo gives 9, 9, 2 at index 38. Nine is the smallest first value that needs two values
     * per row: (9 + 7) / 8 = 2, while 8 gives (8 + 7) / 8 = 1. That boundary explains why this
     * neighbour of 20-value arrays holds 40.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0026 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 60, 0, 126, 0, 102, 0, 102, 0, 60, 0, 61, 128, 127, 128, 103, 0, 102, 0, 127, 128, 63, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0027 = {0, 0, 0, 0, 96, 96, 32, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0028 = {0, 0, 0, 0, 24, 24, 48, 48, 96, 96, 96, 96, 96, 96, 96, 48, 48, 24, 24, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0029 = {0, 0, 0, 0, 96, 96, 48, 48, 24, 24, 24, 24, 24, 24, 24, 48, 48, 96, 96, 0};
    /**
     * Pairs with 9, 9, 2 at index 42, so 40 values. The neighbouring _002B at index 43 drops back
     * to 7, 7, 1 and 20 values, so array length cannot be assumed from position.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_002A = {0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 109, 128, 63, 0, 30, 0, 63, 0, 51, 0, 33, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_002B = {0, 0, 0, 0, 0, 0, 0, 0, 24, 24, 126, 126, 24, 24, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_002C = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 32, 32, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_002D = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 124, 124, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_002E = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_002F = {0, 0, 0, 0, 24, 24, 24, 24, 56, 48, 48, 112, 96, 96, 96, 96, 0, 0, 0, 0};
    /**
     * Arrays _0030 through _0039 all pair with 8, 8, 1, at indexes 48 to 57. Replacing one digit
     * code with another therefore never changes the first two numbers read for it. Eight is the
     * largest first value that still fits one value per row, so each of these holds 20 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0030 = {0, 0, 0, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0031 = {0, 0, 0, 0, 24, 56, 56, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0032 = {0, 0, 0, 0, 60, 126, 102, 102, 102, 6, 12, 28, 56, 112, 126, 126, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0033 = {0, 0, 0, 0, 60, 126, 102, 102, 6, 28, 28, 6, 6, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0034 = {0, 0, 0, 0, 14, 30, 30, 54, 54, 54, 102, 102, 127, 127, 6, 6, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0035 = {0, 0, 0, 0, 126, 126, 96, 96, 124, 126, 102, 6, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0036 = {0, 0, 0, 0, 60, 126, 102, 96, 96, 124, 126, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0037 = {0, 0, 0, 0, 124, 124, 12, 12, 28, 24, 56, 48, 48, 48, 48, 48, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0038 = {0, 0, 0, 0, 60, 126, 102, 102, 102, 60, 60, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0039 = {0, 0, 0, 0, 60, 126, 102, 102, 102, 126, 62, 6, 6, 102, 126, 60, 0, 0, 0, 0};
    /**
     * Pairs with 3, 3, 1 at index 58. This is a 20-value array like its neighbours _003B (index
     * 59) and _003D (index 61), while _003C and _003E around them hold 40.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_003A = {0, 0, 0, 0, 0, 0, 0, 96, 96, 0, 0, 96, 96, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_003B = {0, 0, 0, 0, 0, 0, 0, 96, 96, 0, 0, 96, 96, 32, 32, 0, 0, 0, 0, 0};
    /**
     * CharInfo gives 9, 9, 2 at index 60, so this array has 40 values. _003E at index 62 has the
     * same triple and length, with the 20-value _003D between them.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_003C = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 128, 7, 128, 30, 0, 120, 0, 96, 0, 120, 0, 30, 0, 7, 128, 1, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Pairs with 8, 8, 1 at index 61. At 8 it stays within one value per row and so holds 20
     * values, while both neighbours, at 9, need 40.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_003D = {0, 0, 0, 0, 0, 0, 0, 0, 127, 127, 0, 127, 127, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Forty values for 9, 9, 2 at index 62. This is the mirror-position partner of _003C in the
     * table: both entries carry identical triples.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_003E = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 0, 120, 0, 30, 0, 7, 128, 1, 128, 7, 128, 30, 0, 120, 0, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_003F = {0, 0, 0, 0, 24, 60, 102, 102, 6, 28, 24, 24, 24, 0, 24, 24, 0, 0, 0, 0};
    /**
     * The widest entry in the table, 14, 14, 2 at index 64, yet it still needs only two values per
     * row: (14 + 7) / 8 = 2. A first value above 16 would need a third value per row and a
     * 60-value array.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0040 = {0, 0, 0, 0, 0, 0, 0, 0, 3, 224, 15, 240, 28, 56, 59, 220, 55, 236, 108, 108, 108, 124, 108, 120, 55, 240, 59, 224, 28, 24, 15, 248, 3, 224, 0, 0, 0, 0, 0, 0};
    /**
     * CharInfo reads 8, 8, 1 at index 65, one of the few uppercase-range codes at the
     * one-value-per-row limit. Others are _0056 at index 86, and _00C2 to _00C4, which reuse the
     * same triple.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0041 = {0, 0, 0, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0042 = {0, 0, 0, 0, 124, 126, 102, 102, 102, 124, 126, 102, 102, 102, 126, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0043 = {0, 0, 0, 0, 60, 126, 102, 102, 96, 96, 96, 96, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0044 = {0, 0, 0, 0, 124, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0045 = {0, 0, 0, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0046 = {0, 0, 0, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0047 = {0, 0, 0, 0, 60, 126, 102, 102, 96, 96, 110, 102, 102, 110, 126, 54, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0048 = {0, 0, 0, 0, 102, 102, 102, 102, 102, 126, 126, 102, 102, 102, 102, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0049 = {0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_004A = {0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 108, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_004B = {0, 0, 0, 0, 102, 110, 108, 108, 120, 120, 120, 108, 108, 110, 102, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_004C = {0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 124, 124, 0, 0, 0, 0};
    /**
     * Pairs with 9, 9, 2 at index 77, so 40 values. It sits between 20-value arrays _004C (6, 6,
     * 1) and _004E (7, 7, 1).
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_004D = {0, 0, 0, 0, 0, 0, 0, 0, 97, 128, 97, 128, 115, 128, 115, 128, 127, 128, 127, 128, 127, 128, 127, 128, 109, 128, 109, 128, 109, 128, 109, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_004E = {0, 0, 0, 0, 102, 102, 118, 118, 118, 126, 126, 110, 110, 102, 102, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_004F = {0, 0, 0, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0050 = {0, 0, 0, 0, 124, 126, 102, 102, 102, 126, 124, 96, 96, 96, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0051 = {0, 0, 0, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 14, 6, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0052 = {0, 0, 0, 0, 124, 126, 102, 102, 102, 126, 124, 110, 102, 102, 102, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0053 = {0, 0, 0, 0, 60, 126, 102, 96, 112, 60, 30, 6, 6, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0054 = {0, 0, 0, 0, 126, 126, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0055 = {0, 0, 0, 0, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0056 = {0, 0, 0, 0, 99, 99, 99, 119, 54, 54, 54, 62, 28, 28, 28, 28, 0, 0, 0, 0};
    /**
     * CharInfo reads 11, 11, 2 at index 87. It is the only entry with a first value of 11: (11 +
     * 7) / 8 = 2, giving 40 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0057 = {0, 0, 0, 0, 0, 0, 0, 0, 102, 96, 102, 96, 102, 96, 118, 224, 54, 192, 54, 192, 54, 192, 63, 192, 63, 192, 31, 128, 25, 128, 25, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Index 88 reads 9, 9, 2, so 40 values. The next entry, _0059 at index 89, returns to 7, 7, 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0058 = {0, 0, 0, 0, 0, 0, 0, 0, 97, 128, 115, 128, 51, 0, 30, 0, 30, 0, 12, 0, 12, 0, 30, 0, 30, 0, 51, 0, 115, 128, 97, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0059 = {0, 0, 0, 0, 102, 102, 102, 102, 60, 60, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_005A = {0, 0, 0, 0, 126, 126, 14, 12, 28, 28, 24, 56, 56, 112, 126, 126, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_005B = {0, 0, 0, 0, 120, 120, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 120, 120, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_005C = {0, 0, 0, 0, 96, 96, 96, 96, 112, 48, 48, 56, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_005D = {0, 0, 0, 0, 120, 120, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 120, 120, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_005E = {0, 0, 0, 0, 24, 60, 126, 102, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Forty values for 10, 10, 2 at index 95. Its neighbours _005E (index 94) and _0060 (index 96)
     * both use one value per row.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_005F = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 127, 192, 127, 192, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0060 = {0, 0, 0, 0, 0, 96, 48, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * From _0061 onward, Prop1's arithmetic still holds: index = code, so this array is entry 97
     * with 7, 7, 1. The lower block keeps no gaps up to 0x7E, which is what lets one range cover
     * 127 codes.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0061 = {0, 0, 0, 0, 0, 0, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0062 = {0, 0, 0, 0, 96, 96, 96, 120, 124, 108, 108, 108, 108, 108, 124, 120, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0063 = {0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 96, 96, 96, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0064 = {0, 0, 0, 0, 12, 12, 12, 60, 124, 108, 108, 108, 108, 108, 124, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0065 = {0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0066 = {0, 0, 0, 0, 24, 56, 48, 120, 120, 48, 48, 48, 48, 48, 48, 48, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0067 = {0, 0, 0, 0, 0, 0, 0, 60, 124, 108, 108, 108, 108, 108, 124, 60, 12, 108, 124, 56};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0068 = {0, 0, 0, 0, 96, 96, 96, 120, 124, 108, 108, 108, 108, 108, 108, 108, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0069 = {0, 0, 0, 0, 96, 96, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_006A = {0, 0, 0, 0, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 112, 96};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_006B = {0, 0, 0, 0, 96, 96, 102, 110, 124, 120, 120, 120, 124, 108, 110, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_006C = {0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 0, 0, 0, 0};
    /**
     * Pairs with 9, 9, 2 at index 109 and holds 40 values. Its 20-value neighbours _006C and _006E
     * read 3, 3, 1 and 6, 6, 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_006D = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 123, 0, 127, 128, 127, 128, 109, 128, 109, 128, 109, 128, 109, 128, 109, 128, 109, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_006E = {0, 0, 0, 0, 0, 0, 0, 120, 124, 108, 108, 108, 108, 108, 108, 108, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_006F = {0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0070 = {0, 0, 0, 0, 0, 0, 0, 120, 124, 108, 108, 108, 108, 108, 124, 120, 96, 96, 96, 96};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0071 = {0, 0, 0, 0, 0, 0, 0, 60, 124, 108, 108, 108, 108, 108, 124, 60, 12, 12, 12, 12};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0072 = {0, 0, 0, 0, 0, 0, 0, 120, 120, 96, 96, 96, 96, 96, 96, 96, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0073 = {0, 0, 0, 0, 0, 0, 0, 60, 126, 102, 112, 60, 14, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0074 = {0, 0, 0, 0, 48, 48, 48, 120, 120, 48, 48, 48, 48, 48, 56, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0075 = {0, 0, 0, 0, 0, 0, 0, 108, 108, 108, 108, 108, 108, 108, 124, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0076 = {0, 0, 0, 0, 0, 0, 0, 99, 99, 99, 119, 54, 62, 62, 28, 28, 0, 0, 0, 0};
    /**
     * CharInfo gives 10, 10, 2 at index 119 (0x77), so 40 values, between two 20-value arrays with
     * first value 8 (_0076) and 7 (_0078).
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0077 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100, 192, 110, 192, 110, 192, 63, 128, 59, 128, 59, 128, 27, 0, 27, 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0078 = {0, 0, 0, 0, 0, 0, 0, 102, 102, 60, 60, 24, 60, 60, 102, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0079 = {0, 0, 0, 0, 0, 0, 0, 102, 102, 102, 102, 60, 60, 60, 24, 24, 24, 24, 112, 112};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_007A = {0, 0, 0, 0, 0, 0, 0, 124, 124, 24, 24, 48, 48, 112, 124, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_007B = {0, 0, 0, 0, 14, 30, 24, 24, 24, 24, 56, 112, 112, 56, 24, 24, 24, 24, 30, 14};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_007C = {0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96, 96};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_007D = {0, 0, 0, 0, 112, 120, 24, 24, 24, 24, 28, 14, 14, 28, 24, 24, 24, 24, 120, 112};
    /**
     * The last array covered by Prop1: 0x7E − 0x00 + 0 = 126, and entry 126 reads 10, 10, 2, so it
     * holds 40 values. No array or range exists for 0x7F, which is why the next code needs its own
     * range record.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_007E = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 28, 192, 127, 192, 103, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Index 127 reads 9, 9, 2, so 40 values. Prop2 covers only 0x80 with offset 127, exactly one
     * past Prop1's last index. Because 0x81 has no array, Prop2 cannot run on into 0x82.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0080 = {0, 0, 0, 0, 0, 0, 0, 0, 15, 0, 31, 128, 25, 128, 48, 0, 127, 0, 127, 0, 48, 0, 127, 0, 127, 0, 48, 0, 25, 128, 31, 128, 15, 0, 0, 0, 0, 0, 0, 0};
    /**
     * First code of Prop3, at offset 128 (127 + 1). Its entry reads 3, 3, 1, and its 20 values are
     * identical to _002C's, but it is a separate array with its own CharInfo entry.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0082 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96, 96, 32, 32, 0, 0};
    /**
     * Index 129 reads 5, 5, 1. Following Prop3: 128 + (0x83 − 0x82) = 129.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0083 = {0, 0, 0, 0, 24, 56, 48, 120, 120, 48, 48, 48, 48, 48, 48, 48, 48, 96, 96, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0084 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 108, 108, 36, 36, 0, 0};
    /**
     * Index 131 = 128 + (0x85 − 0x82) reads 13, 13, 2, so this is the only 40-value array inside
     * Prop3's run.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0085 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99, 24, 99, 24, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0086 = {0, 0, 0, 0, 24, 24, 24, 24, 126, 126, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0087 = {0, 0, 0, 0, 24, 24, 126, 126, 24, 24, 24, 24, 126, 126, 24, 24, 0, 0, 0, 0};
    /**
     * The last code in Prop3's range: 128 + (0x88 − 0x82) = 134. Codes 0x89 to 0x90 have no
     * arrays, so the chain jumps to Prop4.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0088 = {0, 0, 0, 0, 56, 124, 108, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Opens Prop4 at offset 135, which equals Prop3's offset 128 plus its seven codes. The entry
     * reads 3, 3, 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0091 = {0, 0, 0, 0, 64, 64, 96, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0092 = {0, 0, 0, 0, 96, 96, 32, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0093 = {0, 0, 0, 0, 72, 72, 108, 108, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0094 = {0, 0, 0, 0, 108, 108, 36, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Index 139 = 135 + (0x95 − 0x91) reads 6, 6, 1. All eight arrays in Prop4's run hold 20
     * values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0095 = {0, 0, 0, 0, 0, 0, 0, 0, 56, 124, 124, 124, 56, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0096 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 124, 124, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0097 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 127, 127, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Closes Prop4: 135 + (0x98 − 0x91) = 142, with 8, 8, 1. Codes 0x99 to 0xA1 are absent.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_0098 = {0, 0, 0, 0, 27, 127, 108, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starts Prop5 at 143 = 135 + 8. The entry reads 7, 7, 1 and the array has 20 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A2 = {0, 0, 0, 0, 0, 24, 24, 60, 126, 102, 96, 96, 96, 102, 126, 60, 24, 24, 0, 0};
    /**
     * Index 144 = 143 + 1 reads 9, 9, 2, so this array has 40 values, as does _00A5 at index 146.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A3 = {0, 0, 0, 0, 0, 0, 0, 0, 14, 0, 31, 0, 27, 0, 27, 0, 24, 0, 24, 0, 63, 0, 63, 0, 12, 0, 125, 128, 127, 128, 55, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A4 = {0, 0, 0, 0, 0, 0, 0, 99, 127, 54, 34, 54, 127, 99, 0, 0, 0, 0, 0, 0};
    /**
     * Index 146 = 143 + (0xA5 − 0xA2) reads 9, 9, 2, and the array has 40 values accordingly.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A5 = {0, 0, 0, 0, 0, 0, 0, 0, 97, 128, 97, 128, 51, 0, 63, 0, 30, 0, 12, 0, 63, 0, 63, 0, 12, 0, 63, 0, 63, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A6 = {0, 0, 0, 0, 0, 96, 96, 96, 96, 96, 96, 0, 0, 96, 96, 96, 96, 96, 96, 0};
    /**
     * Last of Prop5's six codes: 143 + 5 = 148, paired with 7, 7, 1. With no array for 0xA8, the
     * next code needs a separate single-code range.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A7 = {0, 0, 0, 0, 60, 126, 102, 112, 60, 126, 102, 126, 60, 14, 102, 126, 60, 0, 0, 0};
    /**
     * Prop6 covers only this code, at offset 149, and the entry reads 13, 13, 2 for a 40-value
     * array. Each lone code from here to 0xBF gets its own range because of the gaps around it.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00A9 = {0, 0, 0, 0, 0, 0, 0, 0, 7, 128, 31, 224, 56, 112, 55, 176, 111, 152, 108, 24, 108, 24, 111, 152, 55, 176, 56, 112, 31, 224, 7, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sole code of Prop7 at index 150 (149 + 1), with 9, 9, 2 and 40 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00AB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 128, 59, 128, 119, 0, 119, 0, 59, 128, 25, 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sole code of Prop8 at index 151, with 13, 13, 2 and 40 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00AE = {0, 0, 0, 0, 0, 0, 0, 0, 7, 128, 31, 224, 56, 112, 55, 176, 103, 216, 102, 216, 103, 216, 103, 152, 54, 240, 56, 112, 31, 224, 7, 128, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sole code of Prop9 at index 152, with 7, 7, 1 and 20 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00B0 = {0, 0, 0, 0, 60, 126, 102, 102, 126, 60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sole code of Prop10 at index 153, with 9, 9, 2 and 40 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00BB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 102, 0, 119, 0, 59, 128, 59, 128, 119, 0, 102, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sole code of Prop11 at index 154, with 7, 7, 1. After this, runs of several codes resume.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00BF = {0, 0, 0, 0, 24, 24, 0, 24, 24, 24, 56, 96, 102, 102, 60, 24, 0, 0, 0, 0};
    /**
     * Starts Prop12 at 155 = 154 + 1. This array and the next two read 8, 8, 1, at indexes 155 to
     * 157.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00C2 = {28, 62, 54, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00C3 = {51, 255, 204, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00C4 = {0, 54, 54, 0, 28, 28, 28, 28, 54, 54, 54, 54, 62, 127, 99, 99, 0, 0, 0, 0};
    /**
     * Starts Prop13 at 158 = 155 + 3. Its five codes, 0xC7 to 0xCB, occupy indexes 158 to 162.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00C7 = {0, 0, 0, 0, 60, 126, 102, 102, 96, 96, 96, 96, 102, 102, 126, 60, 16, 24, 12, 56};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00C8 = {96, 120, 24, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00C9 = {24, 120, 96, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00CA = {56, 124, 108, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00CB = {0, 108, 108, 0, 124, 124, 96, 96, 96, 124, 124, 96, 96, 96, 124, 124, 0, 0, 0, 0};
    /**
     * Starts Prop14 at 163 = 158 + 5. It and _00CF read 7, 7, 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00CE = {60, 126, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00CF = {0, 102, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    /**
     * Starts Prop15 at 165 = 163 + 2. It covers 0xD1 to 0xD6, indexes 165 to 170, all with 7, 7,
     * 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00D1 = {26, 126, 108, 0, 102, 102, 118, 118, 118, 126, 126, 110, 110, 102, 102, 102, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00D2 = {48, 60, 12, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00D3 = {12, 60, 48, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00D4 = {60, 126, 102, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00D5 = {26, 126, 108, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00D6 = {0, 102, 102, 0, 60, 126, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    /**
     * Prop16's only code, index 171 = 165 + 6.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00DB = {60, 126, 102, 0, 102, 102, 102, 102, 102, 102, 102, 102, 102, 102, 126, 60, 0, 0, 0, 0};
    /**
     * Prop17's only code, index 172.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00DF = {0, 0, 0, 0, 124, 126, 102, 102, 108, 110, 102, 102, 102, 102, 110, 108, 0, 0, 0, 0};
    /**
     * Starts Prop18 at 173 = 172 + 1. Codes 0xE2 to 0xE4 map to 173 to 175, all 7, 7, 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00E2 = {0, 0, 0, 60, 126, 102, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00E3 = {0, 0, 0, 26, 126, 108, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00E4 = {0, 0, 0, 0, 102, 102, 0, 60, 126, 102, 30, 62, 102, 110, 126, 54, 0, 0, 0, 0};
    /**
     * Starts Prop19 at 176 = 173 + 3. Example: code 0xE9 gives 176 + (0xE9 − 0xE7) = 178, and
     * entry 178 is the one naming _00E9.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00E7 = {0, 0, 0, 0, 0, 0, 0, 56, 124, 108, 96, 96, 96, 108, 124, 56, 16, 24, 12, 56};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00E8 = {0, 0, 0, 96, 120, 24, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00E9 = {0, 0, 0, 12, 60, 48, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00EA = {0, 0, 0, 56, 124, 108, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00EB = {0, 0, 0, 0, 108, 108, 0, 56, 124, 108, 124, 124, 96, 108, 124, 56, 0, 0, 0, 0};
    /**
     * Starts Prop20 at 181 = 176 + 5. It and _00EF read 7, 7, 1.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00EE = {60, 126, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00EF = {0, 102, 102, 0, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 0, 0, 0, 0};
    /**
     * Starts Prop21 at 183 = 181 + 2. This range runs through 0xF7 without gaps.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F1 = {0, 0, 0, 52, 124, 88, 0, 120, 124, 108, 108, 108, 108, 108, 108, 108, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F2 = {0, 0, 0, 96, 120, 24, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F3 = {0, 0, 0, 12, 60, 48, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F4 = {0, 0, 0, 56, 124, 108, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F5 = {0, 0, 0, 52, 124, 88, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 0, 0, 0, 0};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F6 = {0, 0, 0, 0, 108, 108, 0, 56, 124, 108, 108, 108, 108, 108, 124, 56, 0, 0, 0, 0};
    /**
     * Closes Prop21: 183 + (0xF7 − 0xF1) = 189. The entry reads 9, 9, 2, so this is the last
     * 40-value array in the file.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00F7 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12, 0, 0, 0, 127, 128, 127, 128, 0, 0, 12, 0, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Starts Prop22 at 190 = 183 + 7, after the absent codes 0xF8 to 0xFA.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00FB = {0, 0, 0, 56, 124, 108, 0, 108, 108, 108, 108, 108, 108, 108, 124, 60, 0, 0, 0, 0};
    /**
     * The final array, entry 191 = 190 + 1. That makes CharInfo 192 entries long, which matches
     * the sum of all twenty-two range lengths.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd12v8_00FC = {0, 0, 0, 0, 108, 108, 0, 108, 108, 108, 108, 108, 108, 108, 124, 60, 0, 0, 0, 0};
    /**
     * Entries must stay in ascending code order, because each range's offset counts positions in
     * this array. In every entry, the first two numbers are equal and the third equals (first + 7)
     * / 8. The referenced array must hold 20 times that third number. Inserting an entry anywhere
     * requires adding 1 to the offset of every later range. The arrays are declared above this
     * table because a static initializer cannot name a field declared after it.
     */
    static M054_defines.GUI_CHARINFO[] GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo = {
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0000),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0001),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0002),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0003),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0004),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0005),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0006),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0007),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0008),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0009),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_000A),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_000B),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_000C),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_000D),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_000E),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_000F),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0010),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0011),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0012),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0013),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0014),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0015),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0016),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0017),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0018),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0019),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_001A),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_001B),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_001C),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_001D),
            new M054_defines.GUI_CHARINFO(13, 13, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_001E),
            new M054_defines.GUI_CHARINFO(10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_001F),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0020),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0021),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0022),
            new M054_defines.GUI_CHARINFO(10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0023),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0024),
            new M054_defines.GUI_CHARINFO(13, 13, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0025),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0026),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0027),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0028),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0029),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_002A),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_002B),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_002C),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_002D),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_002E),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_002F),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0030),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0031),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0032),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0033),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0034),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0035),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0036),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0037),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0038),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0039),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_003A),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_003B),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_003C),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_003D),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_003E),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_003F),
            new M054_defines.GUI_CHARINFO(14, 14, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0040),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0041),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0042),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0043),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0044),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0045),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0046),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0047),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0048),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0049),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_004A),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_004B),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_004C),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_004D),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_004E),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_004F),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0050),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0051),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0052),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0053),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0054),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0055),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0056),
            new M054_defines.GUI_CHARINFO(11, 11, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0057),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0058),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0059),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_005A),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_005B),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_005C),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_005D),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_005E),
            new M054_defines.GUI_CHARINFO(10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_005F),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0060),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0061),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0062),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0063),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0064),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0065),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0066),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0067),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0068),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0069),
            new M054_defines.GUI_CHARINFO(4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_006A),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_006B),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_006C),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_006D),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_006E),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_006F),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0070),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0071),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0072),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0073),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0074),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0075),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0076),
            new M054_defines.GUI_CHARINFO(10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0077),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0078),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0079),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_007A),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_007B),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_007C),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_007D),
            new M054_defines.GUI_CHARINFO(10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_007E),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0080),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0082),
            new M054_defines.GUI_CHARINFO(5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0083),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0084),
            new M054_defines.GUI_CHARINFO(13, 13, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_0085),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0086),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0087),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0088),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0091),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0092),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0093),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0094),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0095),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0096),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0097),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_0098),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00A2),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00A3),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00A4),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00A5),
            new M054_defines.GUI_CHARINFO(3, 3, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00A6),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00A7),
            new M054_defines.GUI_CHARINFO(13, 13, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00A9),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00AB),
            new M054_defines.GUI_CHARINFO(13, 13, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00AE),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00B0),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00BB),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00BF),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00C2),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00C3),
            new M054_defines.GUI_CHARINFO(8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00C4),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00C7),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00C8),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00C9),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00CA),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00CB),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00CE),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00CF),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00D1),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00D2),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00D3),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00D4),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00D5),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00D6),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00DB),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00DF),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00E2),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00E3),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00E4),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00E7),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00E8),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00E9),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00EA),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00EB),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00EE),
            new M054_defines.GUI_CHARINFO(7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00EF),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00F1),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00F2),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00F3),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00F4),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00F5),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00F6),
            new M054_defines.GUI_CHARINFO(9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd12v8_00F7),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00FB),
            new M054_defines.GUI_CHARINFO(6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd12v8_00FC)};
    /**
     * The last range in the chain: its next reference is null, so a walk from Prop1 stops here. It
     * is declared first among the ranges because Prop21's initializer names it, and Java rejects a
     * simple-name forward reference in a static initializer. Its offset, 190, is Prop21's 183 plus
     * that range's 7 codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop22
            = new
            M054_defines.GUI_FONT_PROP(
            0x00FB, 0x00FC, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 190, null);
    /**
     * Covers 0xF1 to 0xF7, seven codes at indexes 183 to 189. Offset 183 = 181 + 2, following
     * Prop20's two codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop21
            = new
            M054_defines.GUI_FONT_PROP(
            0x00F1, 0x00F7, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 183, GUI_FontAkzidenzGroteskBQCnd12v8_Prop22);
    /**
     * Covers 0xEE and 0xEF at 181 and 182. Its offset is Prop19's 176 plus that range's five
     * codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop20
            = new
            M054_defines.GUI_FONT_PROP(
            0x00EE, 0x00EF, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 181, GUI_FontAkzidenzGroteskBQCnd12v8_Prop21);
    /**
     * Covers 0xE7 to 0xEB. Offset 176 = 173 + 3, after Prop18's three codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop19
            = new
            M054_defines.GUI_FONT_PROP(
            0x00E7, 0x00EB, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 176, GUI_FontAkzidenzGroteskBQCnd12v8_Prop20);
    /**
     * Covers 0xE2 to 0xE4. Offset 173 = 172 + 1, since Prop17 holds a single code.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop18
            = new
            M054_defines.GUI_FONT_PROP(
            0x00E2, 0x00E4, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 173, GUI_FontAkzidenzGroteskBQCnd12v8_Prop19);
    /**
     * A range whose first and last code are the same, so it accounts for exactly one CharInfo
     * position, 172.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop17
            = new
            M054_defines.GUI_FONT_PROP(
            0x00DF, 0x00DF, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 172, GUI_FontAkzidenzGroteskBQCnd12v8_Prop18);
    /**
     * Single-code range at position 171, directly after Prop15's last index, 170.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop16
            = new
            M054_defines.GUI_FONT_PROP(
            0x00DB, 0x00DB, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 171, GUI_FontAkzidenzGroteskBQCnd12v8_Prop17);
    /**
     * Covers 0xD1 to 0xD6, six codes. Offset 165 = 163 + 2, after Prop14.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop15
            = new
            M054_defines.GUI_FONT_PROP(
            0x00D1, 0x00D6, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 165, GUI_FontAkzidenzGroteskBQCnd12v8_Prop16);
    /**
     * Covers 0xCE and 0xCF. Offset 163 = 158 + 5, after Prop13's five codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop14
            = new
            M054_defines.GUI_FONT_PROP(
            0x00CE, 0x00CF, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 163, GUI_FontAkzidenzGroteskBQCnd12v8_Prop15);
    /**
     * Covers 0xC7 to 0xCB. Offset 158 = 155 + 3, after Prop12.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop13
            = new
            M054_defines.GUI_FONT_PROP(
            0x00C7, 0x00CB, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 158, GUI_FontAkzidenzGroteskBQCnd12v8_Prop14);
    /**
     * Covers 0xC2 to 0xC4. Offset 155 = 154 + 1, after the single-code Prop11.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop12
            = new
            M054_defines.GUI_FONT_PROP(
            0x00C2, 0x00C4, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 155, GUI_FontAkzidenzGroteskBQCnd12v8_Prop13);
    /**
     * Single code at 154, one past Prop10's 153.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop11
            = new
            M054_defines.GUI_FONT_PROP(
            0x00BF, 0x00BF, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 154, GUI_FontAkzidenzGroteskBQCnd12v8_Prop12);
    /**
     * Single code at 153.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop10
            = new
            M054_defines.GUI_FONT_PROP(
            0x00BB, 0x00BB, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 153, GUI_FontAkzidenzGroteskBQCnd12v8_Prop11);
    /**
     * Single code at 152.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop9
            = new
            M054_defines.GUI_FONT_PROP(
            0x00B0, 0x00B0, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 152, GUI_FontAkzidenzGroteskBQCnd12v8_Prop10);
    /**
     * Single code at 151.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop8
            = new
            M054_defines.GUI_FONT_PROP(
            0x00AE, 0x00AE, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 151, GUI_FontAkzidenzGroteskBQCnd12v8_Prop9);
    /**
     * Single code at 150.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop7
            = new
            M054_defines.GUI_FONT_PROP(
            0x00AB, 0x00AB, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 150, GUI_FontAkzidenzGroteskBQCnd12v8_Prop8);
    /**
     * Single code at 149, one past Prop5's last index, 148.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop6
            = new
            M054_defines.GUI_FONT_PROP(
            0x00A9, 0x00A9, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 149, GUI_FontAkzidenzGroteskBQCnd12v8_Prop7);
    /**
     * Covers 0xA2 to 0xA7, six codes at 143 to 148. Offset 143 = 135 + 8, after Prop4's eight
     * codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop5
            = new
            M054_defines.GUI_FONT_PROP(
            0x00A2, 0x00A7, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 143, GUI_FontAkzidenzGroteskBQCnd12v8_Prop6);
    /**
     * Covers 0x91 to 0x98. Offset 135 = 128 + 7, after Prop3's seven codes.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop4
            = new
            M054_defines.GUI_FONT_PROP(
            0x0091, 0x0098, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 135, GUI_FontAkzidenzGroteskBQCnd12v8_Prop5);
    /**
     * Covers 0x82 to 0x88. Offset 128 = 127 + 1, after the single-code Prop2.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop3
            = new
            M054_defines.GUI_FONT_PROP(
            0x0082, 0x0088, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 128, GUI_FontAkzidenzGroteskBQCnd12v8_Prop4);
    /**
     * Single code 0x80. Offset 127 equals Prop1's length: 0x7E − 0x00 + 1 = 127.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop2
            = new
            M054_defines.GUI_FONT_PROP(
            0x0080, 0x0080, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 127, GUI_FontAkzidenzGroteskBQCnd12v8_Prop3);
    /**
     * Head of the chain and the largest run: 127 codes from 0x00 to 0x7E, starting at position 0.
     * Since its offset is 0 and its first code is 0, index equals code for every code it covers.
     * It is declared after all the other ranges so that each one it reaches through next is
     * already built.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd12v8_Prop1
            = new
            M054_defines.GUI_FONT_PROP(
            0x0000, 0x007E, GUI_FontAkzidenzGroteskBQCnd12v8_CharInfo, 0, GUI_FontAkzidenzGroteskBQCnd12v8_Prop2);
    /**
     * The single object that ties the font together: it holds Prop1, and through it the whole
     * chain and CharInfo. It must be declared after Prop1 for the same forward-reference reason.
     * Both 20s equal the value count of every one-value-per-row array in the file, and half the
     * count of every two-value one.
     */
    static final M054_defines.GUI_FONT GUI_FontAkzidenzGroteskBQCnd12v8
            = new M054_defines.GUI_FONT(
            0, 20, 20, 1, 1, GUI_FontAkzidenzGroteskBQCnd12v8_Prop1, 16, 9, 12);
}
