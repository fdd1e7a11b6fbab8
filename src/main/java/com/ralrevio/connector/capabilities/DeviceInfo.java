package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Interface contract for a device that supports Device Information.
 */
public interface DeviceInfo extends Capability {
    
    /**
     * Every type is delivered as a String through the listener and getDeviceInfo.
     */
    public enum Type {
        FIRMWARE_REVISION, 
        HARDWARE_REVISION, 
        MANUFACTURER_NAME, 
        MODEL_NUMBER, 
        SOFTWARE_REVISION, 
        SYSTEM_ID,
        
        /**
         * Listed after the other types, apart from the first group.
         */
        DEVICE_NAME,
        SERIAL_NUMBER
    }

    public interface Listener {
        /**
         * Both type and value are non-null here, while getDeviceInfo returns null for a type whose
         * value is not known.
         */
        public void onDeviceInfo(@NonNull Type type, @NonNull String value);
    }

    /**
     * Add a Listener for Device Info data notifications from this BTLE device.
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

    /**
     * @param type of data to read
     * @return the value, or null if not known.
     */
    @Nullable
    public String getDeviceInfo(@NonNull Type type);

    /**
     * Request device info.
     * 
     * @param type of data to fetch
     * @return false iff unable to send fetch request.
     */
    public boolean sendReadDeviceInfo(@NonNull Type type);

}
