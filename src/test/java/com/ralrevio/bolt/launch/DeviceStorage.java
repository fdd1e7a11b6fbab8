/*
 * Caps each folder-space figure the app reads at the device's 4,000,000,000 bytes.
 */
package com.ralrevio.bolt.launch;

import java.io.File;

/**
 * The host's part: the device's flash storage, 4 GB, where the machine's disk is far larger. The app reads a
 * folder's space with File.getTotalSpace, getFreeSpace and getUsableSpace, and sends the maps partition's over BLE in
 * 32-bit fields; {@link DeviceClockAgent} points those reads in the project's classes here: the machine's figures,
 * at most the device's.
 */
public final class DeviceStorage {

    /**
     * Below 2^32 (4,294,967,296), so every figure returned fits an unsigned 32-bit field.
     */
    static final long DEVICE_BYTES = 4_000_000_000L;

    private DeviceStorage() {
    }

    public static long getTotalSpace(File file) {
        return Math.min(file.getTotalSpace(), DEVICE_BYTES);
    }

    public static long getFreeSpace(File file) {
        // A disk with 500 GB free reports 4,000,000,000; one with 1 GB free reports its own
        // 1,000,000,000.
        return Math.min(file.getFreeSpace(), DEVICE_BYTES);
    }

    public static long getUsableSpace(File file) {
        return Math.min(file.getUsableSpace(), DEVICE_BYTES);
    }
}
