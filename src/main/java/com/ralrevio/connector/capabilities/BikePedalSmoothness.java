package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface contract for a device that supports Bike Pedal Smoothness data.
 */
public interface BikePedalSmoothness extends Capability {
    
    /**
     * Smoothness values are float percentages, as the getter names state. No range is enforced
     * here.
     */
    public interface Data extends Capability.Data {
        float getPedalSmoothnessCombinedPercent();

        /**
         * Reports whether the device gives one combined value rather than separate left and right
         * values.
         */
        boolean isCombinedSystem();

        float getPedalSmoothnessLeftPercent();

        float getPedalSmoothnessRightPercent();
    }

    /**
     * Receives a non-null snapshot with each data notification.
     */
    public interface Listener {
        public void onBikePedalSmoothnessData(@NonNull Data data);
    }

    /**
     * @return null if data has not been received
     */
    @Nullable
    public Data getBikePedalSmoothnessData();

    /**
     * Add a Listener for Bike Pedal Smoothness data notifications from this BTLE device.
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
