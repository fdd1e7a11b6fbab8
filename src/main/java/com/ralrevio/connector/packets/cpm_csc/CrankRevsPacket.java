/*
 * Lets crank revolution data be read the same way from any packet type that carries it: a presence
 * flag, a revolution count and a device timestamp in ticks, with the tick rate and rollover period
 * needed to interpret that timestamp.
 */
package com.ralrevio.connector.packets.cpm_csc;

/**
 * A packet that may carry cumulative crank revolutions and the device time of the last crank
 * event.
 */
public interface CrankRevsPacket {

    boolean hasCrankRevs();

    int getCrankRevs();

    int getCrankRevsTicks();

    int getCrankRevsTicksPerSecond();

    int getCrankRevsTickRolloverMs();
}
