/*
 * Keeps the set of live sensor connections, creating one per distinct ConnectionParams on request
 * and dropping it once it disconnects. Each SensorConnectionImplem gets mSensorConnectionObserver.
 * That observer removes the connection on DISCONNECTED, DISCONNECTING or a disconnect request, and
 * passes discovery and firmware calls through to this set's own Observer. The set lives in
 * MustLock and is touched only under synchronized (ML), and callers receive copies. The logger
 * prefix tracks the current number of connections.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The SensorConnectionSet manages the set of sensor connections.
 */
public class SensorConnectionSet {

    @NonNull
    private final Context mContext;

    @NonNull
    private final Logger L;

    /**
     * Lock this when using
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * SensorConnectionImplem doesn't override equals or hashCode, so membership is per instance;
     * the params check in requestSensorConnection is what keeps equal params from getting two
     * entries.
     */
    private static class MustLock {
        @NonNull
        final Set<SensorConnection> sensorConnections = new HashSet<>();
    }

    @NonNull
    private final SensorConnection.Observer mSensorConnectionObserver = new SensorConnection.Observer() {
        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            return mObserver.isDiscovering(networkType);
        }

        @Override
        public void onSensorConnectionStateChanged(@NonNull SensorConnection sensorConnection,
                                                   @NonNull SensorConnectionState sensorConnectionState) {
            L.d("<< SensorConnection onSensorConnectionStateChanged", sensorConnection, sensorConnectionState);

            // Both disconnected-side states remove the connection, so it leaves the set as soon as
            // DISCONNECTING arrives; other states are ignored and never reach mObserver.
            switch (sensorConnectionState) {
                case DISCONNECTED:
                    removeSensorConnection(sensorConnection);
                    break;

                case DISCONNECTING:
                    removeSensorConnection(sensorConnection);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onDeviceDisconnectRequested(@NonNull SensorConnection sensorConnection) {
            L.d("<< onDeviceDisconnectRequested", sensorConnection);

            // Reached from SensorConnectionImplem.disconnect(); the DISCONNECTING or DISCONNECTED
            // callback that follows for the same connection then takes the already-removed branch.
            removeSensorConnection(sensorConnection);
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection,
                                             @NonNull String currentFWVersion,
                                             @NonNull String requiredVersion) {
            L.d("<< onFirmwareUpdateRequired", currentFWVersion, requiredVersion);

            mObserver.onFirmwareUpdateRequired(sensorConnection, currentFWVersion, requiredVersion);
        }

        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
                                              @NonNull NetworkType... networkTypes) {
            return mObserver.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            mObserver.stopDiscovery(discoveryListener);
        }
    };

    @NonNull
    private final Observer mObserver;

    /**
     * Class constructor
     */
    public SensorConnectionSet(@NonNull Context context,
                               @NonNull String name,
                               @NonNull Observer observer) {
        mContext = context;
        mObserver = observer;

        L = new Logger(name + "-SensorConnectionSet");

        L.setPrefix("0"); // no devices yet
    }

    /**
     * A second removal of the same connection only logs. The prefix is set inside the lock so it
     * matches the size just left; e.g. 3 connections minus one gives prefix "2".
     */
    private void removeSensorConnection(@NonNull SensorConnection sensorConnection) {
        synchronized (ML) {
            if (ML.sensorConnections.remove(sensorConnection)) {
                L.d("removeSensorConnection", sensorConnection);
                L.setPrefix(ML.sensorConnections.size() + "");
            } else {
                L.i("removeSensorConnection already removed", sensorConnection);
            }
        }
    }

    @Nullable
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        // Linear search over a snapshot, matching by ConnectionParams.equals; returns null when
        // nothing matches.
        for (SensorConnection sensor : getSensorConnections()) {
            if (sensor.getConnectionParams().equals(connectionParams)) {
                return sensor;
            }
        }

        return null;
    }

    @Nullable
    public SensorConnection getSensorConnection(@NonNull String connectionParamsId) {
        // The same search keyed by getId(), which returns the connection's params id.
        for (SensorConnection sensor : getSensorConnections()) {
            if (sensor.getId().equals(connectionParamsId)) {
                return sensor;
            }
        }

        return null;
    }

    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams connectionParams,
                                                    @Nullable SensorConnection.Listener listener) {
        L.i("requestSensorConnection", connectionParams);

        // Look-up and insert happen under one hold of ML (the nested lock taken in
        // getSensorConnections is reentrant), so two concurrent requests with equal params yield a
        // single connection.
        synchronized (ML) {
            SensorConnection sensorConnection = getSensorConnection(connectionParams);

            if (sensorConnection == null) {
                L.i("requestSensorConnection not found, creating");

                // The constructor creates and inits the device while ML is still held.
                sensorConnection = new SensorConnectionImplem(mContext, connectionParams, mSensorConnectionObserver, listener);
                ML.sensorConnections.add(sensorConnection);
                L.setPrefix(ML.sensorConnections.size() + "");
            } else {
                // An existing connection is returned unchanged and the listener argument is not
                // registered on it, so such a caller must call addListener itself.
                L.i("requestSensorConnection already exists", sensorConnection);
            }

            return sensorConnection;
        }
    }

    public void disconnectAll() {
        L.d("disconnectAll");

        Collection<SensorConnection> sensorConnectionsCopy;

        // Copy and clear under the lock, then disconnect outside it so device code runs without ML
        // held; each disconnect() calls back into removeSensorConnection, which, with the set
        // already empty, only logs "already removed".
        synchronized (ML) {
            sensorConnectionsCopy = new HashSet<>(ML.sensorConnections);
            ML.sensorConnections.clear();
        }

        for (SensorConnection sensorConnection : sensorConnectionsCopy) {
            sensorConnection.disconnect();
        }

        L.setPrefix("0"); // no devices
    }

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        synchronized (ML) {
            // A fresh copy on every call, so callers may iterate it while connections are added or
            // removed.
            return new HashSet<>(ML.sensorConnections);
        }
    }

    /**
     * Outward interface for the set's owner; it receives discovery calls and firmware notices
     * only, never connection state changes.
     */
    public interface Observer {

        /**
         * @return true if the discovery is searching for sensors
         */
        boolean isDiscovering(@NonNull NetworkType networkType);

        /**
         * Called by the SensorConnection to start a sensor discovery.
         *
         * @param discoveryListener The DiscoveryListener which will be notified of discovery events.
         */
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes);

        /**
         * Stop the sensor discovery for the given listener.
         *
         * @param discoveryListener The DiscoveryListener to stop.
         */
        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);

        /**
         * Called when a firmware update is required by the sensor connection.
         *
         * @param sensorConnection The SensorConnection which is requesting the firmware update
         * @param currentFWVersion The current firmware version of the device.
         * @param requiredVersion  The firmware version required for the device to function correctly.
         */
        void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection,
                                      @NonNull String currentFWVersion, @NonNull String requiredVersion);

    }


}
