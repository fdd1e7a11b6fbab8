/*
 * Capability for elevation readings as Distance values. Readings are pushed to Listeners and kept
 * as the latest. A calibration call sets the reference.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;

public interface Elevation extends Capability {

    public interface Data extends Capability.Data {

        @NonNull
        Distance getElevation();
    }

    public interface Listener {
        void onElevationData(@NonNull Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /** Null until the first reading. */
    Data getElevationData();

    /**
     * Sets the reference so that the current reading gives the known current elevation.
     */
    boolean calibrateElevation(@NonNull Distance currentElevation);
}
