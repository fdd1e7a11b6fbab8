package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Interface contract for a device that supports Firmware Upgrades.
 */
public interface FirmwareUpgrade extends Capability {

    /**
     * Each key equals its constant's name, so getKey() and name() agree. Renaming a constant
     * without its key breaks that match for anything stored by key.
     */
    public enum FirmwareUpgradeResult {
        /* Device is busy. */
        BUSY("BUSY"), 
        /* Failed to connect to or communicate with the device. */
        DEVICE_CONNECTION_ERROR("DEVICE_CONNECTION_ERROR"), 
        /* Firmware failed to validate RAW data CRC received. */
        DEVICE_CRC_ERROR("DEVICE_CRC_ERROR"), 
        /* Device reported an error. */
        DEVICE_ERROR("DEVICE_ERROR"), 
        /* Not able to determine whether the device is in DFU mode. */
        DEVICE_NO_DFU_MODE("DEVICE_NO_DFU_MODE"), 
        /* Device did not respond */
        DEVICE_TIMEOUT("DEVICE_TIMEOUT"), 
        /* Failed to connect to the download server. */
        DOWNLOAD_CONNECTION_ERROR("DOWNLOAD_CONNECTION_ERROR"), 
        /* Failed to fetch available firmware from the download server. */
        DOWNLOAD_SERVER_ERROR("DOWNLOAD_SERVER_ERROR"), 
        /* Firmware upgrade of an encrypted device not supported. */
        ENCRYPTED_NOT_SUPPORTED("ENCRYPTED_NOT_SUPPORTED"),
        /* Firmware file not found */
        FIRMWARE_MISSING_ERROR("FIRMWARE_MISSING_ERROR"),
        /* Failed to parse or validate the downloaded firmware file. */
        FIRMWARE_PARSE_ERROR("FIRMWARE_PARSE_ERROR"), 
        /* Firmware upgrade of device model not supported. */
        FIRMWARE_UPGRADE_NOT_SUPPORTED("FIRMWARE_UPGRADE_NOT_SUPPORTED"), 
        /* App is targeting the wrong location for firmware upgrade. */
        INVALID_TARGET_LOCATION_AB("INVALID_TARGET_LOCATION_AB"), 
        /* Not ready to upgrade firmware (e.g. not connected). */
        NOT_READY("NOT_READY"), 
        /* Success. */
        SUCCESS("SUCCESS"), 
        /* Not able to determine the device type. */
        UNRECOGNIZED_DEVICE("UNRECOGNIZED_DEVICE"), 
        /* Calling code attempted to invoke upgradeFirmware when already upgrading firmware. */
        UPGRADE_ALREADY_IN_PROGRESS("UPGRADE_ALREADY_IN_PROGRESS"), 
        /* User cancelled. */
        USER_CANCELLED("USER_CANCELLED"), 
        /*  File not found OR failed to decrypt the file. */
        FILE_ERROR("FILE_ERROR"),
        /**
         * The semicolon ends the constant list; the field and methods follow it.
         */
        INSUFFICIENT_BATTERY("INSUFFICIENT_BATTERY");

        /**
         * Fixed at construction and never null.
         */
        @NonNull
        private final String key;

        FirmwareUpgradeResult(@NonNull String key) {
            this.key = key;
        }

        @NonNull
        public String getKey() {
            return key;
        }
        
        /**
         * Only SUCCESS returns true. Every other result, including USER_CANCELLED and BUSY,
         * returns false.
         */
        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * Download and flash progress arrive through separate callbacks. finish marks the end of each
     * phase.
     */
    public interface Listener {
        /**
         * progress is an int with no range stated here.
         */
        public void onFirmwareDownloadProgressChanged(int progress, boolean finish);
        
        public void onFirmwareFlashProgressChanged(int progress, boolean finish);

        /**
         * result is never null.
         */
        public void onFirmwareUpgradeFailed(@NonNull FirmwareUpgradeResult result);
    }
    
    /**
     * Starts downloading the latest firmware and flashing it to the device.
     *
     * @return the result of starting the upgrade, SUCCESS if started.
     */
    @NonNull
    public FirmwareUpgradeResult upgradeFirmware();

    /**
     * User has provided the firmware filepath directly to upgrade their device
     * @param filepath The location of the firmware file
     *
     * @return the result of starting the upgrade, SUCCESS if started.
     */
    public FirmwareUpgradeResult upgradeFirmware(String filepath);

    /**
     * Cancels the firmware upgrade if one is in progress.
     */
    public void cancelFirmwareUpgrade();

    /**
     * Add a Listener for Firmware Upgrade notifications from this BTLE device.
     * <p>
     * It is safe to add a listener multiple times.
     *
     * @param listener to add
     */
    public void addListener(Listener listener);

    /**
     * Remove a Listener.
     * <p>
     * It is safe to remove a non-existent or already removed listener.
     *
     * @param listener to remove
     */
    public void removeListener(Listener listener);

    /**
     * @return the download progress value.
     */
    public int getFirmwareDownloadProgess();

    /**
     * @return the flash progress value.
     */
    public int getFirmwareFlashProgess();
    /**
     * @return true if a firmware upgrade is in progress and has not yet finished or failed
     */
    public boolean isFirmwareUpgradeInProgress();

    /**
     * No nullness annotation, unlike the no-argument upgradeFirmware.
     */
    public FirmwareUpgradeResult getLastFirmwareUpgradeResult();
}
