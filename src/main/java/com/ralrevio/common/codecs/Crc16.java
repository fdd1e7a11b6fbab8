package com.ralrevio.common.codecs;

/**
 * Compute a CRC16
 * <p>
 * - Initial value 0xFFFF
 * - x16 + x12 + x5 + 1
 * - No XOR on output
 */
public class Crc16 {

    private int crc = 0xFFFF;

    public Crc16 addBytes(byte[] data) {

        for (byte value : data) {

            // Place LSB 8 bits at MSB 8 as 16 bits for XOR below
            crc = crc >>> 8 | crc << 8;
            // The int shift leaves bits above bit 15, so drop them before the XOR steps.
            crc = crc & 0xFFFF;

            // XOR incoming 8 bits into crc
            crc ^= value & 0xFF;

            // These three XORs fold in the byte using the x12 and x5 terms, without a lookup
            // table.
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;

        }
        return this;
    }

    public int finish() {
        return crc & 0xFFFF;
    }

}
