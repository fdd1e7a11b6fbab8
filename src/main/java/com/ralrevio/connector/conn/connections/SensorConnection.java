package com.ralrevio.connector.conn.connections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;

/**
 * This interface allows interaction with, and state notifications from, a Wahoo sensor.
 */
public interface SensorConnection {

    /**
     * Allows the SensorConnectionSet to interact with the observed SensorConnection
     */
    public interface Observer {

        /**
         * @return true if the discovery is searching for sensors
         */
        boolean isDiscovering(@NonNull NetworkType networkType);

        /**
         * Start sensor discovery with the specified listener.
         *
         * @param discoveryListener The discovery listener to notify.
         * @return discovery result
         */
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
                                              @NonNull NetworkType... networkTypes);

        /**
         * Stops a previously started sensor discovery with the specified discovery listener.
         *
         * @param discoveryListener DiscoveryListener to stop.
         */
        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);

        /**
         * Called on device disconnect request.
         *
         * @param sensor The sensor whose disconnect was requested.
         */
        void onDeviceDisconnectRequested(@NonNull SensorConnection sensor);

        /**
         * Called when a firmware update is required by the sensor connection.
         *
         * @param sensor SensorConnection sending the update request.
         * @param currentFWVersion The current firmware version of the device.
         * @param requiredVersion The firmware version required to be running for minimum functionality.
         */
        void onFirmwareUpdateRequired(@NonNull SensorConnection sensor, @NonNull String currentFWVersion,
                                             @NonNull String requiredVersion);

        /**
         * Called when the connections state has changed
         *
         * @param sensor The sensor connection notifying of a state change
         * @param connectionState The new state of the device
         */
        void onSensorConnectionStateChanged(@NonNull SensorConnection sensor,
                                                   @NonNull SensorConnectionState connectionState);

    }

    /**
     * Receives notification of a SensorConnection state event
     */
    public interface Listener {

        /**
         * Called when the connections state has changed.
         *
         * @param sensor          The sensor notifying of a state change
         * @param connectionState The SensorConnectionState of the sensor
         */
        void onSensorConnectionStateChanged(@NonNull SensorConnection sensor,
                                                   @NonNull SensorConnectionState connectionState);

        /**
         * Called when an error occurs on the connection.
         *
         * @param sensor The sensor notifying of an error
         * @param error  The error which occurred.
         */
        void onSensorConnectionError(@NonNull SensorConnection sensor, @NonNull SensorConnectionError error);

        /**
         * Called if a {@link Capability} not in the previously specified device capabilities set is
         * detected.
         *
         * @param sensor          The sensor notifying of a new capability
         * @param capabilityType The CapabilityType of the new Capability detected.
         */
        void onNewCapabilityDetected(@NonNull SensorConnection sensor, @NonNull CapabilityType capabilityType);
    }

    /**
     * @return The id of the sensor.
     */
    @NonNull
    public String getId();

    /**
     * @return The current name of the sensor.
     */
    @NonNull
    public String getDeviceName();

    /**
     * @return The network type.
     */
    @NonNull
    public NetworkType getNetworkType();

    /**
     * @return The current connection state of the sensor
     */
    @NonNull
    public SensorConnectionState getConnectionState();

    /**
     * @return The Context used to initialize the sensor connection
     */
    @NonNull
    public Context getContext();

    /**
     * @return The sensor ConnectionParams
     */
    @NonNull
    public ConnectionParams getConnectionParams();

    /**
     * @return The Capabilities available to the sensor which can be monitored by registering the
     * cooresponding capability listener.
     */
    @NonNull
    public Collection<CapabilityType> getCurrentCapabilities();

    /**
     * @return The current capability of the specified type
     */
    @Nullable
    public Capability getCurrentCapability(CapabilityType capabilityType);

    /**
     * @return The Capabilities expected to be available to the sensor.
     */
    @NonNull
    public Collection<CapabilityType> getExpectedCapabilities();

    /**
     * @return The BaseDevice managing this sensor connection
     */
    @NonNull
    public BaseDevice getDevice();

    /**
     * @return The type of sensor this sensor is representing
     */
    @NonNull
    public ProductType getProductType();

    /**
     * Register a listener for this sensor connection.
     *
     * @param listener The listener which will be notified of changes to the connection state of this sensor
     */
    public void addListener(@NonNull Listener listener);

    /**
     * Disconnect the sensor
     */
    public void disconnect();

    /**
     * @return true if this sensor is currently connected
     */
    public boolean isConnected();

    /**
     * Unregister the listener
     *
     * @param listener The listener to unregister
     */
    public void removeListener(@NonNull Listener listener);

    /**
     * @return The current signal strength of the sensor
     */
    public int getRssi();

}
