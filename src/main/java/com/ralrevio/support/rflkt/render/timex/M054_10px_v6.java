/*
 * Static tables of one bitmap font: 95 glyph arrays of 17 one-value rows, a CharInfo table that
 * names them in code order, one range record over that whole table, and the font record that names
 * the range. Data runs from the glyph arrays through CharInfo and the range into the font record.
 * Each field names only fields above it, because Java rejects a static initializer that names a
 * later static field by its simple name, so this declaration order is required. Every value is a
 * literal and no table is computed, and every glyph but the space holds the same solid pattern.
 */
package com.ralrevio.support.rflkt.render.timex;

/**
 * Glyph bitmaps and font descriptor of the 10px font, for the characters 0x20-0x7E. Its glyph art is
 * missing, so this is a placeholder glyph set in the form of M054_12px_v8 and
 * M054_14px_Numerals_v4: every character but the space is one solid block 6 pixels wide and
 * 17 rows high; the space is blank.
 */
class M054_10px_v6 extends M054_defines {
    /**
     * All 17 values are zero, one per row, so no bit of the space is set; its CharInfo entry is
     * the only one with 3 and 4 where the others have 6 and 7, and it sits at index 0, where the
     * range record's start index points.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0020 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each 252 is (0xFF << 2) & 0xFF, the six leftmost bits of a byte set and the two rightmost
     * clear, so the set bits match the 6 in this glyph's CharInfo entry and fit in one value per
     * row, which is why the entry's third value is 1 and the array holds exactly 17 values.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0021 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * From here to the tilde each array repeats the same 17 values but is a separate object, so
     * one glyph can be redrawn without touching the others, provided it keeps 17 values and its
     * CharInfo entry still matches its count of set bits.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0022 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0023 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0024 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0025 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0026 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0027 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * Brackets, like letters and digits, hold the same 17 values, so any two characters other than
     * the space produce identical pixels; only the blank space differs from the rest.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0028 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0029 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_002A = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_002B = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_002C = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_002D = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_002E = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * A glyph redrawn wider than 8 pixels needs two values per row, 34 in all, and a third
     * CharInfo value of 2, as the 26px font does with 255, 252 per row for 14 set bits.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_002F = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * Digits start here: code 0x30 sits at CharInfo index 0x30 - 0x20 = 16, because the table has
     * one entry per code from the space on with no gaps, and '9' ends at index 25.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0030 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0031 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0032 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0033 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0034 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0035 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0036 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0037 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0038 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0039 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * ':' at index 26 is the first code past the digits; the codes 0x3A to 0x40 follow them in the
     * table without a break, unlike the 26px font, which leaves 0x3B to 0x40 out.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_003A = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_003B = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_003C = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_003D = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_003E = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_003F = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0040 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * 'A' is code 0x41, so its entry is index 0x41 - 0x20 = 33 and 'Z' is at 58; removing an entry
     * from the middle of the table would shift every later entry one place, leaving index 33
     * holding the entry for 'B'.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0041 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0042 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0043 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0044 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0045 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0046 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0047 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0048 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0049 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_004A = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_004B = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_004C = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_004D = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_004E = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_004F = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0050 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0051 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0052 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0053 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0054 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0055 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0056 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0057 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0058 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0059 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_005A = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * '[' at index 59 follows 'Z' directly; the codes 0x5B to 0x60 fill the gap between the
     * capitals and the small letters, keeping the table free of gaps.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_005B = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_005C = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_005D = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_005E = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_005F = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0060 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * 'a' is at index 0x61 - 0x20 = 65, 32 places after 'A', the same distance as between the
     * codes 0x61 and 0x41; 'z' lands at 90.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0061 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0062 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0063 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0064 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0065 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0066 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0067 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0068 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0069 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_006A = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_006B = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_006C = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_006D = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_006E = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_006F = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0070 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0071 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0072 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0073 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0074 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0075 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0076 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0077 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0078 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_0079 = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_007A = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_007B = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * '|' at index 0x7C - 0x20 = 92 keeps the same 6 set bits as the letters, since every entry
     * from '!' on carries the same first value, 6.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_007C = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_007D = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};
    /**
     * '~' is the last code, 0x7E, at index 94; the table thus holds 0x7E - 0x20 + 1 = 95 entries,
     * and the range record's last code must stay 0x7E while this glyph stays the final entry.
     */
    static final int[] acGUI_FontAkzidenzGroteskBQCnd10v6_007E = {252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252, 252};

    /**
     * One entry per code in ascending order, each naming its glyph array, so this table must be
     * declared below all 95 arrays; codes below 0x20, such as the 0x1F that the 26px font carries,
     * and codes above 0x7E have no entry. Adding a code past 0x7E means appending an entry here
     * and raising the range record's last code together with it.
     */
    static final M054_defines.GUI_CHARINFO GUI_FontAkzidenzGroteskBQCnd10v6_CharInfo[] = {
            new M054_defines.GUI_CHARINFO(3, 4, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0020), // ' ' U+20
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0021), // '!' U+21
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0022), // '"' U+22
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0023), // '#' U+23
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0024), // '$' U+24
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0025), // '%' U+25
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0026), // '&' U+26
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0027), // "'" U+27
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0028), // '(' U+28
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0029), // ')' U+29
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_002A), // '*' U+2A
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_002B), // '+' U+2B
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_002C), // ',' U+2C
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_002D), // '-' U+2D
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_002E), // '.' U+2E
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_002F), // '/' U+2F
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0030), // '0' U+30
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0031), // '1' U+31
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0032), // '2' U+32
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0033), // '3' U+33
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0034), // '4' U+34
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0035), // '5' U+35
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0036), // '6' U+36
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0037), // '7' U+37
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0038), // '8' U+38
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0039), // '9' U+39
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_003A), // ':' U+3A
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_003B), // ';' U+3B
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_003C), // '<' U+3C
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_003D), // '=' U+3D
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_003E), // '>' U+3E
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_003F), // '?' U+3F
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0040), // '@' U+40
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0041), // 'A' U+41
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0042), // 'B' U+42
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0043), // 'C' U+43
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0044), // 'D' U+44
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0045), // 'E' U+45
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0046), // 'F' U+46
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0047), // 'G' U+47
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0048), // 'H' U+48
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0049), // 'I' U+49
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_004A), // 'J' U+4A
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_004B), // 'K' U+4B
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_004C), // 'L' U+4C
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_004D), // 'M' U+4D
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_004E), // 'N' U+4E
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_004F), // 'O' U+4F
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0050), // 'P' U+50
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0051), // 'Q' U+51
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0052), // 'R' U+52
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0053), // 'S' U+53
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0054), // 'T' U+54
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0055), // 'U' U+55
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0056), // 'V' U+56
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0057), // 'W' U+57
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0058), // 'X' U+58
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0059), // 'Y' U+59
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_005A), // 'Z' U+5A
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_005B), // '[' U+5B
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_005C), // '\\' U+5C
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_005D), // ']' U+5D
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_005E), // '^' U+5E
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_005F), // '_' U+5F
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0060), // '`' U+60
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0061), // 'a' U+61
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0062), // 'b' U+62
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0063), // 'c' U+63
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0064), // 'd' U+64
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0065), // 'e' U+65
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0066), // 'f' U+66
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0067), // 'g' U+67
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0068), // 'h' U+68
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0069), // 'i' U+69
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_006A), // 'j' U+6A
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_006B), // 'k' U+6B
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_006C), // 'l' U+6C
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_006D), // 'm' U+6D
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_006E), // 'n' U+6E
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_006F), // 'o' U+6F
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0070), // 'p' U+70
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0071), // 'q' U+71
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0072), // 'r' U+72
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0073), // 's' U+73
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0074), // 't' U+74
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0075), // 'u' U+75
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0076), // 'v' U+76
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0077), // 'w' U+77
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0078), // 'x' U+78
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_0079), // 'y' U+79
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_007A), // 'z' U+7A
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_007B), // '{' U+7B
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_007C), // '|' U+7C
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_007D), // '}' U+7D
            new M054_defines.GUI_CHARINFO(6, 7, 1, acGUI_FontAkzidenzGroteskBQCnd10v6_007E), // '~' U+7E
    };

    /**
     * One range, 0x20 to 0x7E, covers all 95 entries from start index 0, so entry c - 0x20 belongs
     * to code c; the null in the last slot means no further range follows, where the 26px font
     * links the next range of its chain. It must stay below CharInfo and above the font record,
     * which names it.
     */
    static final M054_defines.GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd10v6_Prop1
            = new M054_defines.GUI_FONT_PROP(
            0x0020, 0x007E, GUI_FontAkzidenzGroteskBQCnd10v6_CharInfo, 0, null);

    /**
     * Built last because it names the range record. Both 17s equal the number of values in each
     * glyph array here, as both 26s do in the 26px font, so they are to be changed together with
     * every array if the glyph height changes.
     */
    static final M054_defines.GUI_FONT GUI_FontAkzidenzGroteskBQCnd10v6
            = new M054_defines.GUI_FONT(
            0, 17, 17, 1, 1, GUI_FontAkzidenzGroteskBQCnd10v6_Prop1, 13, 7, 10);
}
