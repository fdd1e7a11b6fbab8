package com.ralrevio.connector.conn.devices.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface BTLEGattCfg {

    public enum BTLEGattCfgGattRefreshMode {
        /**
         * fromCode matches on these numbers, so renumbering a mode changes which mode an existing
         * code selects.
         */
        NEVER(0), REFRESH_ON_DFU_IMMINENT_DISCONNECT(1), REFRESH_EVERY_DISCONNECT(2);

        /**
         * Cached so that fromCode does not allocate a fresh values() array on every call.
         */
        @NonNull
        public static final BTLEGattCfgGattRefreshMode[] VALUES = BTLEGattCfgGattRefreshMode.values();

        private final int code;

        private BTLEGattCfgGattRefreshMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Never returns null, because an unknown code falls back to defaultMode.
         */
        @NonNull
        public static BTLEGattCfgGattRefreshMode fromCode(int code, @NonNull BTLEGattCfgGattRefreshMode defaultMode) {
            BTLEGattCfgGattRefreshMode result = fromCode(code);
            return result == null ? defaultMode : result;
        }

        /**
         * Returns null when no mode has this code.
         */
        @Nullable
        public static BTLEGattCfgGattRefreshMode fromCode(int code) {
            for (BTLEGattCfgGattRefreshMode mode : VALUES) {
                if (mode.code == code)
                    return mode;
            }
            return null;
        }

    }

    /**
     * @return the delay in milliseconds
     */
    public int getBtleConnectionEventDelayMs();

    /**
     * @return requested BTLE Gatt refresh mode
     */
    @NonNull
    BTLEGattCfgGattRefreshMode getBtleGattRefreshMode();

    /**
     * Get the larger than default MTU packet size this device/sensor implementation needs.
     * Android's default MTU is 23.
     *
     * @return the packet size for this implementation
     */
    public int getBtleLargeMtuPacketSize();

    public boolean isBtleAutoConnect();

    public boolean isBtlePreDiscoveryRequired();

    public boolean isBtleToggleOnCharChangeImminent();

}
