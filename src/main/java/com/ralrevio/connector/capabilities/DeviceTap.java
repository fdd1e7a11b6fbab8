package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface contract for a device that supports Device Tap.
 */
public interface DeviceTap extends Capability {

    /**
     * Data and resets are tracked per TapType, since both getDeviceTapData and resetDeviceTapData
     * take one.
     */
    public enum TapType {
        SINGLE, DOUBLE
    }

    public interface Data extends Capability.Data {
        public @NonNull TapType getTapType();

        /**
         * A running count for the single tap type this snapshot belongs to.
         */
        public long getAccumulatedTaps();
    }

    public interface Listener {
        public void onDeviceTapData(@NonNull Data tapData);

        /**
         * tapType has no nullness annotation, unlike in onDeviceTapData.
         */
        public void onDeviceTapDataReset(TapType tapType);
    }

    /**
     * @return null if data has not been received for this TapType.
     */
    @Nullable
    public DeviceTap.Data getDeviceTapData(@NonNull DeviceTap.TapType tapType);

    /**
     * Add a Listener for Device Tap data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Works on one tap type at a time.
     */
    public void resetDeviceTapData(@NonNull TapType tapType);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

}
