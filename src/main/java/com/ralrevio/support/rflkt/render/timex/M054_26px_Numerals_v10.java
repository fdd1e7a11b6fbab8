/*
 * Static tables of one bitmap font with a sparse character set: 47 glyph arrays, a CharInfo table
 * that lists them in ascending code order with no entries for absent codes, six range records that
 * each map a run of codes to a start index in that table, and the font record. The range records
 * form a chain from the lowest run to the highest through each one's last argument, and the font
 * names only the head. Java rejects naming a later static field by its simple name in an
 * initializer, so the chain is declared tail first and every field sits below the fields it names.
 */
package com.ralrevio.support.rflkt.render.timex;

/**
 * Glyph bitmaps and font descriptor of the 26px font, for the characters 0x1F-0x20, 0x22, 0x25, 0x27, 0x2B-0x3A, 0x41-0x5A. Its glyph art is
 * missing, so this is a placeholder glyph set in the form of M054_12px_v8 and
 * M054_14px_Numerals_v4: every character but the space is one solid block 14 pixels wide and
 * 26 rows high; the space is blank.
 */
class M054_26px_Numerals_v10 extends M054_defines {
    /**
     * 0x1F comes before the space and is blank as well: 26 zeros, one per row, matching the third
     * value 1 of its CharInfo entry, which sits at index 0 and so is where the first range starts.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_001F = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The space at index 1 closes the first range, 0x1F to 0x20; both blanks carry 8 and 9 in
     * their entries where the solid glyphs carry 14 and 15.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0020 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rows are 14 pixels wide, so each takes two values: the first byte is full, 255, and the
     * second keeps 14 - 8 = 6 bits, (0xFF << 2) & 0xFF = 252. The 52 values are 26 rows of this
     * pair, which is why this glyph's entry has 2 as its third value; '"' is alone in its range
     * because 0x21 and 0x23 have no glyph.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0022 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * '%' at index 3 forms a range by itself, since 0x24 and 0x26 are absent; its values are the
     * same 255, 252 pairs.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0025 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * The apostrophe at index 4 is the last single-code range; the next code with a glyph, '+', is
     * 0x2B, four codes on.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0027 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * '+' opens the numeric run 0x2B to 0x3A at index 5; within that run a glyph's index is 5 +
     * (code - 0x2B), so '0' at 0x30 is at 10.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_002B = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_002C = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * '-' at index 7 holds the full 14-pixel block, so minus, comma and period produce identical
     * pixels.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_002D = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_002E = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_002F = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * '0' is at index 10 and '9' at 19, so the digits stay contiguous in the table as long as no
     * entry is inserted between '+' and ':'.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0030 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0031 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0032 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0033 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0034 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0035 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0036 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0037 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0038 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0039 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * ':' at index 5 + 0x3A - 0x2B = 20 ends the second run; 0x3B to 0x40 have no glyph, so the
     * next entry jumps to 'A'.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_003A = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * 'A' starts the last run at index 21 = 2 blanks + 3 singles + 16 codes from '+' to ':'; a
     * glyph added before it moves every capital one place, and the last range's start index has to
     * move with them.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0041 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0042 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0043 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * Every solid glyph array holds 52 values; the 45 solid glyphs and the two 26-value blanks
     * come to 45 × 52 + 2 × 26 = 2392 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0044 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0045 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0046 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0047 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0048 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0049 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_004A = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_004B = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_004C = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * Within the capitals a glyph's index is 21 + (code - 0x41), so 'M' at 0x4D is at 21 + 12 =
     * 33.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_004D = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_004E = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_004F = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0050 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0051 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0052 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0053 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0054 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0055 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0056 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0057 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0058 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_0059 = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};
    /**
     * 'Z' at 21 + 25 = 46 is the final entry, so CharInfo holds 47; 0x5A is also the last code of
     * the final range, which has no successor.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd26Numerals_005A = {255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252, 255, 252};

    /**
     * Entries follow code order but skip the absent codes, so no single subtraction maps codes to
     * indices across the whole table: '"' (0x22) sits at 2, not 0x22 - 0x1F = 3. Each range record
     * supplies the start index for its own run, and the entries of the solid glyphs use 2 values
     * per row while the two blanks use 1.
     */
    static final M054_defines.GUI_CHARINFO GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo[] = {
            new M054_defines.GUI_CHARINFO(8, 9, 1, acGUI_FontAkzidenzGroteskBQCnd26Numerals_001F), //    U+1F
            new M054_defines.GUI_CHARINFO(8, 9, 1, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0020), // ' ' U+20
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0022), // '"' U+22
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0025), // '%' U+25
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0027), // "'" U+27
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_002B), // '+' U+2B
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_002C), // ',' U+2C
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_002D), // '-' U+2D
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_002E), // '.' U+2E
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_002F), // '/' U+2F
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0030), // '0' U+30
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0031), // '1' U+31
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0032), // '2' U+32
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0033), // '3' U+33
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0034), // '4' U+34
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0035), // '5' U+35
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0036), // '6' U+36
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0037), // '7' U+37
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0038), // '8' U+38
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0039), // '9' U+39
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_003A), // ':' U+3A
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0041), // 'A' U+41
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0042), // 'B' U+42
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0043), // 'C' U+43
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0044), // 'D' U+44
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0045), // 'E' U+45
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0046), // 'F' U+46
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0047), // 'G' U+47
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0048), // 'H' U+48
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0049), // 'I' U+49
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_004A), // 'J' U+4A
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_004B), // 'K' U+4B
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_004C), // 'L' U+4C
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_004D), // 'M' U+4D
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_004E), // 'N' U+4E
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_004F), // 'O' U+4F
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0050), // 'P' U+50
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0051), // 'Q' U+51
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0052), // 'R' U+52
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0053), // 'S' U+53
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0054), // 'T' U+54
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0055), // 'U' U+55
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0056), // 'V' U+56
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0057), // 'W' U+57
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0058), // 'X' U+58
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_0059), // 'Y' U+59
            new M054_defines.GUI_CHARINFO(14, 15, 2, acGUI_FontAkzidenzGroteskBQCnd26Numerals_005A), // 'Z' U+5A
    };

    /**
     * Declared first of the range records because Prop5 names it; its start 21 is Prop5's start 5
     * plus its 16 codes, and its null ends the chain after 'Z'.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop6
            = new M054_defines.GUI_FONT_PROP(
            0x0041, 0x005A, GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo, 21, null);
    /**
     * Sixteen codes, 0x3A - 0x2B + 1 = 16, from index 5: '+' maps to 5, '0' to 10 and ':' to 20;
     * the next range starts at 21 because the runs are packed end to end.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop5
            = new M054_defines.GUI_FONT_PROP(
            0x002B, 0x003A, GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo, 5, GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop6);
    /**
     * First and last code are both 0x27, a run of one at index 4, linked on to the '+' run.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop4
            = new M054_defines.GUI_FONT_PROP(
            0x0027, 0x0027, GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo, 4, GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop5);
    /**
     * A run of one, 0x25 at index 3, directly after the '"' entry.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop3
            = new M054_defines.GUI_FONT_PROP(
            0x0025, 0x0025, GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo, 3, GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop4);
    /**
     * 0x22 alone at index 2: the two blanks fill indices 0 and 1, and 0x21 is skipped because it
     * has no entry.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop2
            = new M054_defines.GUI_FONT_PROP(
            0x0022, 0x0022, GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo, 2, GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop3);
    /**
     * Head of the chain and the only range the font names; runs are linked in ascending code
     * order, 0x1F, 0x22, 0x25, 0x27, 0x2B and 0x41, and codes in the gaps, such as 0x21 or 0x3C,
     * fall in no range.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop1
            = new M054_defines.GUI_FONT_PROP(
            0x001F, 0x0020, GUI_FontAkzidenzGroteskBQCnd26Numerals_CharInfo, 0, GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop2);

    /**
     * Declared last because it names Prop1, which in turn must follow the other five range
     * records. Both 26s equal the row count of every glyph array here, 26, as both 17s do in the
     * 10px font.
     */
    static final M054_defines.GUI_FONT GUI_FontAkzidenzGroteskBQCnd26Numerals
            = new M054_defines.GUI_FONT(
            0, 26, 26, 1, 1, GUI_FontAkzidenzGroteskBQCnd26Numerals_Prop1, 0, 0, 0);
}
