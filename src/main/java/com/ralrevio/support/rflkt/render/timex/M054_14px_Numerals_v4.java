/*
 * Defines one 14-row bitmap font as static constants built once when the class initializes; there
 * are no methods. Each glyph array holds 14 rows of one or two bytes. The CharInfo table pairs
 * each array with three numbers, and the third number is the bytes per row. A chain of
 * GUI_FONT_PROP nodes maps ranges of character codes onto runs of that table, and the GUI_FONT
 * descriptor at the end points at the head of that chain. Java runs static initializers in textual
 * order, so everything is declared bottom-up: arrays, then the table, then the chain from tail to
 * head, then the descriptor.
 */
package com.ralrevio.support.rflkt.render.timex;

/*
 * Glyph bitmaps and font descriptor of the 14px numerals font.
 */
class M054_14px_Numerals_v4 extends M054_defines {

    /**
     * CharInfo entry 0 gives this array 12, 12, 2, and (12+7)/8 = 2 bytes per row. 14 rows × 2
     * bytes = 28 values. It is reached through Prop1, whose range starts at 0x1F.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_001F[] = {
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0,
            0x3F, 0xF0 };

    /**
     * Putting two values on each source line is only formatting. Its table entry (5, 5, 1) gives
     * one byte per row, so these 14 values are 14 rows. It is entry 1 because Prop1 starts at 0x1F
     * with base 0, and 0 + (0x20 − 0x1F) = 1.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0020[] = {
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00 };

    /**
     * Entry 2 gives (7, 7, 1), so these 14 values are one byte per row. Prop2 covers only this
     * single code, 0x22.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0022[] = {
            0x36, 0x36,
            0x12, 0x12,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00 };

    /**
     * Entry 3 gives 14, 14, 2, the largest first value in the table. That still rounds to (14+7)/8
     * = 2 bytes per row, so this array needs 28 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0025[] = {
            0x1C, 0xC0,
            0x3E, 0xC0,
            0x36, 0xC0,
            0x36, 0xC0,
            0x37, 0xC0,
            0x3F, 0x80,
            0x1D, 0x80,
            0x01, 0xB8,
            0x01, 0xFC,
            0x03, 0xEC,
            0x03, 0x6C,
            0x03, 0x6C,
            0x03, 0x7C,
            0x03, 0x38 };

    /**
     * Entry 4 gives (4, 4, 1), so there are 14 one-byte rows. Prop4 covers only 0x27 and points
     * straight at this slot.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0027[] = {
            0x30, 0x30,
            0x10, 0x10,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00 };

    /**
     * Entry 5 gives 10, 10, 2, so 10 needs a second byte per row and the array holds 28 values.
     * This is the first code of Prop5's range, so it sits exactly at that node's base index.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_002B[] = {
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x3F, 0xC0,
            0x3F, 0xC0,
            0x06, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x00, 0x00,
            0x00, 0x00 };

    /**
     * Entry 6 gives (4, 4, 1), so there are 14 one-byte rows. Its index is 5 + (0x2C − 0x2B) = 6
     * under Prop5.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_002C[] = {
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x30, 0x30,
            0x10, 0x10 };

    /**
     * Entry 7 gives 8, 8, 1. Eight is the largest first value that still fits one byte per row,
     * since (8+7)/8 = 1, so 14 values are enough here.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_002D[] = {
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x3F,
            0x3F, 0x00,
            0x00, 0x00,
            0x00, 0x00 };

    /**
     * Entry 8 gives (4, 4, 1), so there are 14 one-byte rows. Its index is 5 + (0x2E − 0x2B) = 8.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_002E[] = {
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x00,
            0x30, 0x30 };

    /**
     * Entry 9 gives (6, 6, 1), so there are 14 one-byte rows. Its index is 5 + (0x2F − 0x2B) = 9.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_002F[] = {
            0x0C, 0x0C,
            0x0C, 0x0C,
            0x1C, 0x18,
            0x18, 0x18,
            0x18, 0x38,
            0x30, 0x30,
            0x30, 0x30 };

    /**
     * Entry 10 gives 9, 9, 2. Nine is one past what a single byte holds, (9+7)/8 = 2, so each row
     * takes two values and the array has 28. Its index is 5 + (0x30 − 0x2B) = 10.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0030[] = {
            0x1E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00 };

    /**
     * Entry 11 gives 9, 9, 2, so there are 28 values. Its index is 5 + (0x31 − 0x2B) = 11. All ten
     * digit entries carry the same 9, 9, 2 triple.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0031[] = {
            0x0C, 0x00,
            0x1C, 0x00,
            0x1C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00 };

    /**
     * Entry 12 gives 9, 9, 2 with 28 values. If this array were reshaped to one byte per row, its
     * table entry's third value would have to change with it.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0032[] = {
            0x1E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x03, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x0C, 0x00,
            0x1C, 0x00,
            0x18, 0x00,
            0x38, 0x00,
            0x3F, 0x00,
            0x3F, 0x00 };

    /**
     * Entry 13 gives 9, 9, 2, so this array has 14 rows × 2 = 28 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0033[] = {
            0x1E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x03, 0x00,
            0x0E, 0x00,
            0x0E, 0x00,
            0x03, 0x00,
            0x03, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00 };

    /**
     * Entry 14 gives 9, 9, 2 with 28 values. Its index is 5 + (0x34 − 0x2B) = 14.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0034[] = {
            0x07, 0x00,
            0x0F, 0x00,
            0x0F, 0x00,
            0x0F, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x80,
            0x3F, 0x80,
            0x03, 0x00,
            0x03, 0x00 };

    /**
     * Entry 15 gives 9, 9, 2, which is 28 values, two per row.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0035[] = {
            0x3F, 0x00,
            0x3F, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x3E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x03, 0x00,
            0x03, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00 };

    /**
     * Entry 16 gives 9, 9, 2 with 28 values. Its index is 5 + (0x36 − 0x2B) = 16.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0036[] = {
            0x1E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x3E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00 };

    /**
     * Entry 17 gives 9, 9, 2, which is 28 values over 14 rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0037[] = {
            0x3F, 0x00,
            0x3F, 0x00,
            0x03, 0x00,
            0x03, 0x00,
            0x03, 0x00,
            0x07, 0x00,
            0x06, 0x00,
            0x0E, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00,
            0x0C, 0x00 };

    /**
     * Entry 18 gives 9, 9, 2 with 28 values. Its index is 5 + (0x38 − 0x2B) = 18.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0038[] = {
            0x1E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00 };

    /**
     * Entry 19 gives 9, 9, 2 with 28 values. This is the last digit, and only the colon follows it
     * in Prop5's run.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0039[] = {
            0x1E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1F, 0x00,
            0x03, 0x00,
            0x03, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x1E, 0x00 };

    /**
     * Entry 20 gives (4, 4, 1), so there are 14 one-byte rows. As the last code of Prop5 it lands
     * at 5 + (0x3A − 0x2B) = 20. Codes 0x3B to 0x40 have no entries, so the next slot belongs to a
     * new node.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_003A[] = {
            0x00, 0x00,
            0x00, 0x00,
            0x00, 0x30,
            0x30, 0x00,
            0x00, 0x30,
            0x30, 0x00,
            0x00, 0x00 };

    /**
     * Entry 21 gives 9, 9, 2 with 28 values. As the first code of Prop6 it sits at that node's
     * base index, 21 + 0.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0041[] = {
            0x0E, 0x00,
            0x0E, 0x00,
            0x0E, 0x00,
            0x0E, 0x00,
            0x0E, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1F, 0x00,
            0x3F, 0x80,
            0x31, 0x80,
            0x31, 0x80,
            0x31, 0x80 };

    /**
     * Entry 22 gives (8, 8, 1), which is 14 one-byte rows. Its index is 21 + (0x42 − 0x41) = 22.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0042[] = {
            0x3E, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x3E, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x3E };

    /**
     * Entry 23 gives (8, 8, 1), which is 14 one-byte rows. This slot is worked through in the note
     * on Prop6.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0043[] = {
            0x1E, 0x3F,
            0x33, 0x33,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x33, 0x33,
            0x3F, 0x1E };

    /**
     * Entry 24 gives (8, 8, 1), so this array has 14 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0044[] = {
            0x3E, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x3E };

    /**
     * Entry 25 gives (7, 7, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0045[] = {
            0x3E, 0x3E,
            0x30, 0x30,
            0x30, 0x30,
            0x3E, 0x3E,
            0x30, 0x30,
            0x30, 0x30,
            0x3E, 0x3E };

    /**
     * Entry 26 gives (7, 7, 1), which is 14 one-byte rows. Its index is 21 + (0x46 − 0x41) = 26.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0046[] = {
            0x3E, 0x3E,
            0x30, 0x30,
            0x30, 0x30,
            0x3E, 0x3E,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30 };

    /**
     * Entry 27 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0047[] = {
            0x1E, 0x3F,
            0x33, 0x33,
            0x30, 0x30,
            0x30, 0x30,
            0x37, 0x37,
            0x33, 0x37,
            0x3F, 0x1B };

    /**
     * Entry 28 gives (8, 8, 1), so this array has 14 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0048[] = {
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33 };

    /**
     * Entry 29 gives (4, 4, 1), the narrowest first value among the letters, with 14 one-byte
     * rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0049[] = {
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30 };

    /**
     * Entry 30 gives (7, 7, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_004A[] = {
            0x06, 0x06,
            0x06, 0x06,
            0x06, 0x06,
            0x06, 0x06,
            0x06, 0x06,
            0x36, 0x36,
            0x3E, 0x1C };

    /**
     * Entry 31 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_004B[] = {
            0x33, 0x37,
            0x36, 0x36,
            0x36, 0x3C,
            0x3C, 0x3C,
            0x36, 0x36,
            0x36, 0x37,
            0x33, 0x33 };

    /**
     * Entry 32 gives (7, 7, 1), so this array has 14 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_004C[] = {
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x30, 0x30,
            0x3E, 0x3E };

    /**
     * Entry 33 gives 10, 10, 2, so unlike its one-byte neighbours this array holds 28 values. Its
     * index is 21 + (0x4D − 0x41) = 33.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_004D[] = {
            0x30, 0xC0,
            0x30, 0xC0,
            0x39, 0xC0,
            0x39, 0xC0,
            0x39, 0xC0,
            0x39, 0xC0,
            0x3F, 0xC0,
            0x3F, 0xC0,
            0x3F, 0xC0,
            0x36, 0xC0,
            0x36, 0xC0,
            0x36, 0xC0,
            0x36, 0xC0,
            0x36, 0xC0 };

    /**
     * Entry 34 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_004E[] = {
            0x33, 0x33,
            0x3B, 0x3B,
            0x3B, 0x3B,
            0x3F, 0x3F,
            0x37, 0x37,
            0x37, 0x37,
            0x33, 0x33 };

    /**
     * Entry 35 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_004F[] = {
            0x1E, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x1E };

    /**
     * Entry 36 gives 9, 9, 2, so this array holds 28 values between one-byte neighbours. Lowering
     * its first value to 8 or less would also require shrinking the array to 14 values and setting
     * the third value to 1.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0050[] = {
            0x3E, 0x00,
            0x3F, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x33, 0x00,
            0x3F, 0x00,
            0x3E, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x30, 0x00,
            0x30, 0x00 };

    /**
     * Entry 37 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0051[] = {
            0x1E, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x1E };

    /**
     * Entry 38 gives (8, 8, 1), so this array has 14 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0052[] = {
            0x3E, 0x3F,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x3E,
            0x37, 0x33,
            0x33, 0x33,
            0x33, 0x33 };

    /**
     * Entry 39 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0053[] = {
            0x1E, 0x3F,
            0x33, 0x33,
            0x30, 0x38,
            0x1E, 0x0F,
            0x03, 0x03,
            0x33, 0x33,
            0x3F, 0x1E };

    /**
     * Entry 40 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0054[] = {
            0x3F, 0x3F,
            0x0C, 0x0C,
            0x0C, 0x0C,
            0x0C, 0x0C,
            0x0C, 0x0C,
            0x0C, 0x0C,
            0x0C, 0x0C };

    /**
     * Entry 41 gives (8, 8, 1), which is 14 one-byte rows.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0055[] = {
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x33, 0x33,
            0x3F, 0x1E };

    /**
     * Entry 42 gives 9, 9, 2, so this array has 28 values, two per row.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0056[] = {
            0x31, 0x80,
            0x31, 0x80,
            0x31, 0x80,
            0x31, 0x80,
            0x3B, 0x80,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1B, 0x00,
            0x1F, 0x00,
            0x0E, 0x00,
            0x0E, 0x00,
            0x0E, 0x00,
            0x0E, 0x00 };

    /**
     * Entry 43 gives 12, 12, 2, the widest letter, rounding to (12+7)/8 = 2 bytes. That makes 28
     * values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0057[] = {
            0x33, 0x30,
            0x33, 0x30,
            0x33, 0x30,
            0x33, 0x30,
            0x3B, 0x70,
            0x1B, 0x60,
            0x1B, 0x60,
            0x1B, 0x60,
            0x1B, 0x60,
            0x1F, 0xE0,
            0x1F, 0xE0,
            0x0F, 0xC0,
            0x0C, 0xC0,
            0x0C, 0xC0 };

    /**
     * Entry 44 gives 10, 10, 2, so this array has 28 values.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0058[] = {
            0x30, 0xC0,
            0x30, 0xC0,
            0x39, 0xC0,
            0x19, 0x80,
            0x0F, 0x00,
            0x0F, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x0F, 0x00,
            0x0F, 0x00,
            0x19, 0x80,
            0x39, 0xC0,
            0x30, 0xC0,
            0x30, 0xC0 };

    /**
     * Entry 45 gives 10, 10, 2 with 28 values. Its index is 21 + (0x59 − 0x41) = 45.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_0059[] = {
            0x30, 0xC0,
            0x30, 0xC0,
            0x19, 0x80,
            0x19, 0x80,
            0x19, 0x80,
            0x19, 0x80,
            0x0F, 0x00,
            0x0F, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x06, 0x00,
            0x06, 0x00 };

    /**
     * Entry 46 gives (8, 8, 1), which is 14 one-byte rows. It is the last table slot, 21 + (0x5A −
     * 0x41) = 46, and it closes Prop6's range.
     */
    static final int acGUI_FontAkzidenzGroteskBQCnd14Numerals_005A[] = {
            0x3F, 0x3F,
            0x07, 0x06,
            0x06, 0x0E,
            0x0C, 0x0C,
            0x0C, 0x1C,
            0x18, 0x38,
            0x3F, 0x3F };

    /**
     * The table has 47 entries in ascending code order, and each chain node indexes one contiguous
     * run of them. Inserting or removing an entry therefore shifts the base index of every later
     * node. In every entry the first two numbers are equal, the third is the first rounded up to
     * whole bytes, and the array length is 14 times the third; for example, 14 gives (14+7)/8 = 2
     * and 28 values. The glyph arrays must be declared above this table, because an initializer
     * cannot read a static field declared below it by simple name.
     */
    static final M054_defines.GUI_CHARINFO GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo[] = {
            new M054_defines.GUI_CHARINFO( 12, 12, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_001F), //   U+1F
            new M054_defines.GUI_CHARINFO( 5, 5, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0020), // ' ' U+20
            new M054_defines.GUI_CHARINFO( 7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0022), // '"' U+22
            new M054_defines.GUI_CHARINFO( 14, 14, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0025), // '%' U+25
            new M054_defines.GUI_CHARINFO( 4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0027), // ''' U+27
            new M054_defines.GUI_CHARINFO( 10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_002B), // '+' U+2B
            new M054_defines.GUI_CHARINFO( 4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_002C), // ',' U+2C
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_002D), // '-' U+2D
            new M054_defines.GUI_CHARINFO( 4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_002E), // '.' U+2E
            new M054_defines.GUI_CHARINFO( 6, 6, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_002F), // '/' U+2F
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0030), // '0' U+30
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0031), // '1' U+31
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0032), // '2' U+32
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0033), // '3' U+33
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0034), // '4' U+34
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0035), // '5' U+35
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0036), // '6' U+36
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0037), // '7' U+37
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0038), // '8' U+38
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0039), // '9' U+39
            new M054_defines.GUI_CHARINFO( 4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_003A), // ':' U+3A
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0041), // 'A' U+41
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0042), // 'B' U+42
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0043), // 'C' U+43
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0044), // 'D' U+44
            new M054_defines.GUI_CHARINFO( 7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0045), // 'E' U+45
            new M054_defines.GUI_CHARINFO( 7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0046), // 'F' U+46
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0047), // 'G' U+47
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0048), // 'H' U+48
            new M054_defines.GUI_CHARINFO( 4, 4, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0049), // 'I' U+49
            new M054_defines.GUI_CHARINFO( 7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_004A), // 'J' U+4A
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_004B), // 'K' U+4B
            new M054_defines.GUI_CHARINFO( 7, 7, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_004C), // 'L' U+4C
            new M054_defines.GUI_CHARINFO( 10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_004D), // 'M' U+4D
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_004E), // 'N' U+4E
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_004F), // 'O' U+4F
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0050), // 'P' U+50
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0051), // 'Q' U+51
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0052), // 'R' U+52
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0053), // 'S' U+53
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0054), // 'T' U+54
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0055), // 'U' U+55
            new M054_defines.GUI_CHARINFO( 9, 9, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0056), // 'V' U+56
            new M054_defines.GUI_CHARINFO( 12, 12, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0057), // 'W' U+57
            new M054_defines.GUI_CHARINFO( 10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0058), // 'X' U+58
            new M054_defines.GUI_CHARINFO( 10, 10, 2, acGUI_FontAkzidenzGroteskBQCnd14Numerals_0059), // 'Y' U+59
            new M054_defines.GUI_CHARINFO( 8, 8, 1, acGUI_FontAkzidenzGroteskBQCnd14Numerals_005A), // 'Z' U+5A
    };

    /**
     * This is the tail of the chain, and it is declared first because the next initializer names
     * it. Its 26 codes map to slots 21 through 46 by base + (code − first): 0x43 gives 21 + 2 =
     * 23, the slot holding array 0043.
     */
    static final GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop6 = new GUI_FONT_PROP(
     (char)0x41,  /* first character              */
     (char)0x5a,  /* last character               */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo,  /* address of first character   */
     21,  /* index of first character in CharInfo */
     (GUI_FONT_PROP)null);   /* pointer to next GUI_FONT_PROP  */

     /**
      * Prop5 covers 16 codes, 0x2B to 0x3A, mapped to slots 5 through 20. For example, 0x30 gives
      * 5 + (0x30 − 0x2B) = 10, the slot of array 0030. Its base of 5 is Prop4's base plus Prop4's
      * single code.
      */
     static final GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop5 = new  GUI_FONT_PROP(
     (char)0x2b,  /* first character              */
     (char)0x3a,  /* last character               */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo,  /* address of first character   */
     5,  /* index of first character in CharInfo */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop6);   /* pointer to next GUI_FONT_PROP  */

    /**
     * Each node's base equals the number of table slots used by the nodes before it: Prop1 uses
     * two, Prop2 one, Prop3 one, so 2 + 1 + 1 = 4.
     */
    static final GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop4 = new GUI_FONT_PROP(
     (char)0x27,  /* first character              */
     (char)0x27,  /* last character               */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo,  /* address of first character   */
     4,  /* index of first character in CharInfo */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop5);  /* pointer to next GUI_FONT_PROP  */

     /**
      * The base is 3, which is Prop2's base of 2 plus the one code Prop2 covers.
      */
     static final GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop3 = new GUI_FONT_PROP(
     (char)0x25,  /* first character              */
     (char)0x25,  /* last character               */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo,  /* address of first character   */
     3,  /* index of first character in CharInfo */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop4); /* pointer to next GUI_FONT_PROP  */

    /**
     * The base is 2 because Prop1 covers the two codes 0x1F and 0x20 in slots 0 and 1.
     */
    static final GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop2 = new GUI_FONT_PROP(
     (char)0x22,  /* first character              */
     (char)0x22,  /* last character               */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo,  /* address of first character   */
     2,  /* index of first character in CharInfo */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop3); /* pointer to next GUI_FONT_PROP  */

    /**
     * This is the head of the chain, which the font descriptor below references. Codes ascend from
     * node to node without overlapping. The codes 0x21, 0x23–0x24, 0x26, 0x28–0x2A and 0x3B–0x40
     * fall in no node's range and have no table slot.
     */
    static final GUI_FONT_PROP GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop1 = new GUI_FONT_PROP(
     (char)0x1f,  /* first character              */
     (char)0x20,  /* last character               */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_CharInfo,  /* address of first character   */
     0,  /* index of first character in CharInfo */
     GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop2); /* pointer to next GUI_FONT_PROP  */

    /* Font descriptor */
    static final GUI_FONT GUI_FontAkzidenzGroteskBQCnd14Numerals = new GUI_FONT(
            0, // type
            14, // YSize
            14, // YDist
            1, // XMag;
            1, // YMag;
            GUI_FontAkzidenzGroteskBQCnd14Numerals_Prop1, // p.pProp
            0, // EncodeSel
            0, // Baseline
            0 // LHeight
    );
}
