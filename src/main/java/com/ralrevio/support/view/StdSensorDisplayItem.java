/*
 * Immutable value for one sensor row: product type, an optional connection state and an RSSI.
 * getState(def) returns the stored state, or def when none was given.
 */
package com.ralrevio.support.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.conn.connections.params.ProductType;

/**
 * Used to represent a sensor display row item.
 */
public class StdSensorDisplayItem {

    @NonNull
    private final ProductType mProductType;

    /**
     * May be null; callers that need a definite value use getState(def).
     */
    @Nullable
    private final HardwareConnectorEnums.SensorConnectionState mState;

    private final int mRssi;

    public StdSensorDisplayItem(@NonNull ProductType productType, @Nullable HardwareConnectorEnums.SensorConnectionState state, int rssi) {
        mState = state;
        mProductType = productType;
        mRssi = rssi;
    }

    @NonNull
    public ProductType getProductType() {
        return mProductType;
    }

    public int getRssi() {
        return mRssi;
    }

    @Nullable
    public HardwareConnectorEnums.SensorConnectionState getState() {
        return mState;
    }

    /**
     * For example, an item built with a null state and called with DISCONNECTED returns
     * DISCONNECTED; a non-null stored state always wins.
     */
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getState(@NonNull HardwareConnectorEnums.SensorConnectionState def) {
        return (mState != null) ? mState : def;
    }
}
