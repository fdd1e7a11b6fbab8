/*
 * Holds a single masking helper; for example, USHORT(-1) is 65535 and USHORT(70000) is 4464.
 */
package com.ralrevio.connector.util;

/**
 * Small value helpers for the packet encoders.
 */
public class WFUtility {

    /**
     * The low 16 bits of the value as an unsigned short (0 to 65535), as a C cast to unsigned
     * short gives them; ready to be sent low byte first.
     */
    public static int USHORT(int value) {
        return value & 0xFFFF;
    }
}
