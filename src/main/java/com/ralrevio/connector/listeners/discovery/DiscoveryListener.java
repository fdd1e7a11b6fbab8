package com.ralrevio.connector.listeners.discovery;

import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ConnectionParams;

/**
 * A listener and set of methods to control receiving search data
 */
public interface DiscoveryListener {
    /**
     * A device has been discovered
     *
     * @param connectionParams ConnectionParams of a discovered device.
     */
    void onDeviceDiscovered(@NonNull ConnectionParams connectionParams);

    /**
     * A previously discovered device has not been rediscovered in a while and considered disconnected/lost
     *
     * @param connectionParams Any previously discovered ConnectionParams are passed back if they are not rediscovered in a set amount of time
     */
    void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams);

    /**
     * RSSI value of a discovered device has changed.
     *
     * @param connectionParams the related connection params
     * @param newRssi          rssi value
     */
    void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int newRssi);
}
