/*
 * Gives two checks over a byte block, a 16-bit CRC and a SHA-256 digest. Both are stateless static
 * methods that do not change the input array.
 */
package com.ralrevio.connector.data;

import android.support.annotation.NonNull;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks over a block of data sent to a device by data transfer.
 */
public class BTLEDataStream {

    /**
     * CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, no reflection.
     */
    public static int computeCRC16(@NonNull byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Brings the next byte, read as unsigned, into the top 8 bits of the register before
            // its eight shift steps.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                // The shift can push bits past bit 15 of the int, so masking keeps the register at
                // 16 bits. Empty data returns the initial 0xFFFF unchanged.
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * The 32-byte SHA-256 digest of the data.
     */
    @NonNull
    public static byte[] computeHash(@NonNull byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path is not expected to run; it
            // fails hard instead of returning an empty digest.
            throw new AssertionError(e);
        }
    }
}
