/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message;

/** Stand-in for the ANT number helpers (little-endian bytes, bit fields, ranges). */
public class MessageUtils {

    public static long numberFromBytes(byte[] data, int offset, int length) {
        long number = 0;
        for (int i = length - 1; i >= 0; i--) {
            number = (number << 8) | (data[offset + i] & 0xFF);
        }
        return number;
    }

    public static int numberFromBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    public static boolean booleanFromNumber(int number) {
        return number != 0;
    }

    public static boolean inRange(long number, long min, long max) {
        return number >= min && number <= max;
    }
}
