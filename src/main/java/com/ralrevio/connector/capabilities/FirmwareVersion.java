package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Interface contract for a device that supports Firmware.
 */
public interface FirmwareVersion {

    /**
     * Does not extend Capability, unlike most interfaces in this package.
     */
    public interface Listener {
        /**
         * currentVersion and recommendedVersion are both non-null.
         */
        public void onFirmwareUpgradeRequired(@NonNull String currentVersion, @NonNull String recommendedVersion);
        
        public void onFirmwareVersion(@NonNull String version);
    }

    /**
     * Add a Listener for Firmware notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     * 
     * @param listener to add
     */
    public void addListener(@NonNull Listener listener);

    /**
     * @return null if firmware version info has not been received or the device doesn't support Firmware.
     */
    @Nullable
    public String getFirmwareVersion();

    /**
     * @return firmware version by sensor component or null if firmware version info has not been received or the device doesn't support Firmware.
     */
    @Nullable
    public String getFirmwareVersion(@NonNull SensorComponent component);
    
    /**
     * Never null, so an empty map stands for no known versions, while the single-value getters
     * return null instead.
     */
    @NonNull
    public Map<SensorComponent, String> getFirmwareVersions();

    /**
     * @return Whether or not the firmware upgrade is required
     */
    public boolean isFirmwareUpgradeRequired();

    /**
     * @return the recommended firmware value
     */
    @Nullable
    public String getRecommendedFirmwareVersion();
    
    /**
     * @return describe a firmware version
     */
    @Nullable
    public String getFirmwareDescription(String version);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     *
     * @param listener to remove
     */
    public void removeListener(@NonNull Listener listener);

}
