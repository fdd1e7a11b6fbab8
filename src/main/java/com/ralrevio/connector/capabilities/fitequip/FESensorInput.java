/*
 * Capability through which the app writes heart rate and cadence to a fitness machine, separately
 * or in one call, each returning a boolean.
 */
package com.ralrevio.connector.capabilities.fitequip;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Feeds readings from other sensors into a fitness machine.
 */
public interface FESensorInput extends Capability {

    boolean sendHeartrate(int bpm);

    boolean sendCadence(int rpm);

    boolean sendHeartrateCadence(int bpm, int rpm);
}
