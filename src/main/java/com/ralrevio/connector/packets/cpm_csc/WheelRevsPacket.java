/*
 * Lets wheel revolution data be read the same way from any packet type: a presence flag, a long
 * revolution count, and event ticks with their rate and rollover period.
 */
package com.ralrevio.connector.packets.cpm_csc;

/**
 * A packet that may carry cumulative wheel revolutions and the device time of the last wheel
 * event.
 */
public interface WheelRevsPacket {

    boolean hasWheelRevs();

    long getWheelRevs();

    int getWheelRevsTicks();

    int getWheelRevsTicksPerSecond();

    int getWheelRevsTickRolloverMs();
}
