/*
 * Names the three ANT networks, each with a fixed integer code, and maps them both ways to the
 * connector's HardwareConnectorTypes.NetworkType, with non-ANT network types mapping to null.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * There are 3 different types of ANT Network:
 * * ANT_PLUS - ANT+
 * * PIONEER - Pioneer ANT Network
 * * SHIMANO - Shimano ANT Network
 **/
public enum ANTNetworkType {

    ANT_PLUS(0), SHIMANO(1), PIONEER(2);

    /**
     * Cached once because values() builds a new array on every call.
     */
    @NonNull
    public static final ANTNetworkType[] VALUES = values();

    /**
     * Linear scan of VALUES; for example code 1 returns SHIMANO and code 5 returns null.
     */
    @Nullable
    public static ANTNetworkType fromCode(int code) {
        for (ANTNetworkType antNetwork : VALUES) {
            if (antNetwork.code == code) {
                return antNetwork;
            }
        }
        return null;
    }

    private final int code;

    ANTNetworkType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public static ANTNetworkType fromNetworkType(@NonNull HardwareConnectorTypes.NetworkType networkType) {
        // Every non-ANT network type returns null, so the assert below is reached only by a
        // constant missing from this switch.
        switch (networkType) {
            case ANT:
                return ANT_PLUS;
            case ANT_SHIMANO:
                return SHIMANO;
            case ANT_PIONEER:
                return PIONEER;
            case BTLE:
            case GPS:
            case SIM:
            case INTERNAL:
                return null;
        }
        Logger.assert_(networkType);
        return null;
    }

    @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        switch (this) {
            case ANT_PLUS:
                return HardwareConnectorTypes.NetworkType.ANT;
            case SHIMANO:
                return HardwareConnectorTypes.NetworkType.ANT_SHIMANO;
            case PIONEER:
                return HardwareConnectorTypes.NetworkType.ANT_PIONEER;
        }
        // Unreachable for the three declared constants; falls back to ANT after asserting.
        Logger.assert_(name());
        return HardwareConnectorTypes.NetworkType.ANT;
    }

}
