package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface contract for a device that supports Firmware Debug data.
 */
public interface FirmwareDebug extends Capability {

    /**
     * Opaque payload; this interface defines no structure for the bytes.
     */
    public interface Data extends Capability.Data {
        /**
         * Never null, but the array may be of any length.
         */
        @NonNull
        byte[] getData();
    }

    /**
     * Receives a non-null snapshot for each debug notification.
     */
    public interface Listener {
        public void onFirmwareDebugData(@NonNull Data data);
    }

    /**
     * @return null if data has not been received.
     */
    @Nullable
    public Data getFirmwareDebugData();

    /**
     * Add a Listener for Firmware Debug data notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Send enable debug capability request.
     * 
     * @return false iff unable to request.
     */
    public boolean sendEnableDebug();

    /**
     * Send disable debug capability request.
     * 
     * @return false iff unable to request.
     */
    public boolean sendDisableDebug();

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     * 
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

}
