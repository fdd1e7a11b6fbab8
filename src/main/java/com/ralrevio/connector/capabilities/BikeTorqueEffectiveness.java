package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface contract for a device that supports Bike Torque Effectiveness data.
 */
public interface BikeTorqueEffectiveness extends Capability {

    /**
     * Left and right effectiveness are separate float percentages. This interface has no combined
     * value.
     */
    public interface Data extends Capability.Data {
        float getTorqueEffectivenessLeftPercent();

        float getTorqueEffectivenessRightPercent();
    }

    /**
     * Receives a non-null snapshot each time new data arrives.
     */
    public interface Listener {
        public void onBikeTorqueEffectivenessData(@NonNull Data data);
    }

    /**
     * @return null if data has not been received.
     */
    @Nullable
    public Data getBikeTorqueEffectivenessData();

    /**
     * Add a Listener for Bike Torque Effectiveness data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);
}
