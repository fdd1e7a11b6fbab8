/*
 * Keeps the device's wall clock as an offset from the machine's clock, so the time the launcher
 * sets keeps running.
 */
package com.ralrevio.bolt.launch;

/**
 * The host's part: the device's wall clock, which its launcher sets (AlarmManager.setTime, see
 * {@link ShadowDeviceAlarmManager}): the machine's clock moved by what was set. The app's reads of
 * System.currentTimeMillis come here ({@link DeviceClockAgent}); the machine's clock is never changed.
 */
public final class DeviceClock {

    /**
     * Volatile because the clock is set and read on different threads.
     */
    private static volatile long sOffsetMs;

    private DeviceClock() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + sOffsetMs;
    }

    /** Sets the device's clock to the given time; it runs on from there. */
    static void set(long timeMs) {
        // Setting a time one hour ahead stores an offset of 3,600,000 ms, which every later read
        // adds.
        sOffsetMs = timeMs - System.currentTimeMillis();
    }
}
