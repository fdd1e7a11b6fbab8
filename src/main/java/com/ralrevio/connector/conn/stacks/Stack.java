/*
 * Abstract base for one connection stack. Each instance owns a SensorConnectionSet, created in the
 * constructor with the log tag from the subclass's L() and with an internal observer that relays
 * the set's firmware and discovery calls to the Observer given at construction. Connection
 * requests, lookups and disconnects are passed straight to that set. Discovery, hardware state,
 * network type, enablement and logging are left to subclasses.
 */
package com.ralrevio.connector.conn.stacks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionSet;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class Stack {

    /**
     * Callbacks that a stack's owner implements. Besides discovery-listener events, the owner
     * answers discovery start, stop and state queries, and it receives firmware-update and
     * hardware-state notices tagged with the stack that reported them.
     */
    public interface Observer extends DiscoveryListener {
        void onFirmwareUpdateRequired(@NonNull Stack stack, @NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String requiredVersion);
        boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType);
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes);
        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);
        void onHardwareStateChanged(@NonNull Stack stack, @NonNull HardwareConnectorEnums.HardwareConnectorState hardwareState);
    }

    /**
     * Adapter handed to the SensorConnectionSet. It forwards each call unchanged to mObserver,
     * except that for firmware updates it adds this Stack as the first argument so the owner can
     * tell which stack reported it. It reads mObserver only when a call arrives, not when the
     * field is initialised.
     */
    @NonNull
    private final SensorConnectionSet.Observer mSensorConnectionSetObserver = new SensorConnectionSet.Observer() {

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection, @NonNull String currentVersion, @NonNull String requiredVersion) {
            L().d("<< onFirmwareUpdateRequired", requiredVersion);
            mObserver.onFirmwareUpdateRequired(Stack.this, sensorConnection, currentVersion, requiredVersion);
        }

        @Override
        public boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType) {
            return mObserver.isDiscovering(networkType);
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
            return mObserver.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            mObserver.stopDiscovery(discoveryListener);
        }
    };

    @NonNull
    private final SensorConnectionSet mSensorConnectionSet;

    @NonNull
    protected final Observer mObserver;

    @NonNull
    protected final Context mContext;

    public Stack(@NonNull Context context, @NonNull Observer observer) {
        mContext = context;
        // mObserver is assigned before the set is built below, so any relay call the set makes
        // from its own constructor already finds the observer.
        mObserver = observer;

        // L() is abstract and runs here, before any subclass constructor body. A subclass's L()
        // must therefore not depend on fields that its own constructor assigns.
        final String logTag = L().getTag();

        mSensorConnectionSet = new SensorConnectionSet(context, logTag, mSensorConnectionSetObserver);
    }

    public abstract void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredConnectionParams);

    public abstract boolean isDiscovering();

    /**
     * @param desiredDiscoveryState - the network types that should be discovering
     * @param achievedDiscoveryState - the discovery result per network type
     */
    public abstract void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> desiredDiscoveryState, 
                                               @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> achievedDiscoveryState);

    //
    // SensorConnection related
    //

    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams connectionParams, @Nullable SensorConnection.Listener listener) {
        L().i("requestSensorConnection", connectionParams);
        // Only logs and delegates. The returned connection comes from the same SensorConnectionSet
        // that the lookups and disconnects below use.
        return mSensorConnectionSet.requestSensorConnection(connectionParams, listener);
    }

    public void disconnectAll() {
        L().d("disconnectAll");
        mSensorConnectionSet.disconnectAll();
    }

    public void shutdown() {
        // Performs the same disconnect as disconnectAll. The method is not final, so a subclass
        // can extend it with its own teardown.
        L().d("shutdown");
        mSensorConnectionSet.disconnectAll();
    }

    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams connectionParams) {
        return mSensorConnectionSet.getSensorConnection(connectionParams);
    }

    /**
     * Looks up the connection by its connection params id rather than by full params. The result may be null
     * when nothing matches.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull String connectionParamsId) {
        return mSensorConnectionSet.getSensorConnection(connectionParamsId);
    }

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        return mSensorConnectionSet.getSensorConnections();
    }

    //
    // HardwareConnector related
    //

    @NonNull
    public abstract HardwareConnectorEnums.HardwareConnectorState getHardwareState();

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    @NonNull
    public abstract HardwareConnectorTypes.NetworkType getNetworkType();

    public abstract boolean isEnabled();

    /**
     * Supplies the logger for every log line in this class and the tag passed to the
     * SensorConnectionSet. It is also called from the constructor, so the rule noted there
     * applies.
     */
    @NonNull
    protected abstract Logger L();
}
