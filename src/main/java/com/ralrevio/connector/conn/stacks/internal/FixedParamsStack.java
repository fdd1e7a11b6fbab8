/*
 * Gives fixed-sensor stacks a discovery that needs no radio. When its network type is wanted and
 * the hardware is ready, the stack fills its discovered list from getParams, posts one callback
 * per params to the main thread and reports SUCCESS at once. The discovering flag and the list
 * share one lock, ML, which every reader and writer takes, and posted callbacks check the flag
 * again when they run. Subclasses change readiness by overriding getHardwareState, which also
 * drives isEnabled.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base of the stacks whose sensors are known without a radio search (GPS, the phone's own
 * sensors, the simulators). Starting discovery reports each of getParams() as discovered, on the
 * main thread; nothing is ever lost. Its hardware is ready unless a subclass says otherwise.
 */
abstract class FixedParamsStack extends Stack {

    /**
     * Holds the state that must only be read or written while synchronized on ML.
     */
    private static class MustLock {
        boolean discovering = false;
        @NonNull
        final Collection<ConnectionParams> discoveredParams = new ArrayList<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Handler mCallbackHandler = Handler.main("FixedParamsStack");

    @NonNull
    private final NetworkType mNetworkType;

    FixedParamsStack(@NonNull Context context, @NonNull Observer observer, @NonNull NetworkType networkType) {
        super(context, observer);
        mNetworkType = networkType;
    }

    /**
     * The params this stack's hardware offers, asked for each time discovery starts.
     */
    @NonNull
    protected abstract Collection<ConnectionParams> getParams();

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredConnectionParams) {
        synchronized (ML) {
            // Adds to the caller's set rather than replacing it; after a stop the list is empty,
            // so nothing is added.
            discoveredConnectionParams.addAll(ML.discoveredParams);
        }
    }

    @Override
    public boolean isDiscovering() {
        synchronized (ML) {
            return ML.discovering;
        }
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<NetworkType> desiredDiscoveryState,
                                      @NonNull Map<NetworkType, DiscoveryResultCode> achievedDiscoveryState) {
        final NetworkType networkType = getNetworkType();
        // When this network type is not wanted, discovery stops, the list is cleared and no entry
        // is put in achievedDiscoveryState.
        if (!desiredDiscoveryState.contains(networkType)) {
            synchronized (ML) {
                if (ML.discovering) L().i("stopDiscovery");
                ML.discovering = false;
                ML.discoveredParams.clear();
            }
            return;
        }

        switch (getHardwareState()) {
            case HARDWARE_READY:
                break;
            case HARDWARE_NOT_ENABLED:
                achievedDiscoveryState.put(networkType, DiscoveryResultCode.HARDWARE_NOT_ENABLED);
                return;
            default:
                achievedDiscoveryState.put(networkType, DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
                return;
        }

        synchronized (ML) {
            // A second start while discovering leaves the list and the earlier callbacks alone.
            if (ML.discovering) {
                achievedDiscoveryState.put(networkType, DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS);
                return;
            }
            ML.discovering = true;
            ML.discoveredParams.clear();
            ML.discoveredParams.addAll(getParams());
            L().i("startDiscovery", ML.discoveredParams.size(), "found");
            for (final ConnectionParams connectionParams : ML.discoveredParams) {
                // Example: two params give two posted runnables, and SUCCESS is put in the map
                // before either runs.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked at run time, so a stop or shutdown before the runnable runs
                        // drops its report.
                        if (isDiscovering()) mObserver.onDeviceDiscovered(connectionParams);
                    }
                });
            }
        }
        achievedDiscoveryState.put(networkType, DiscoveryResultCode.SUCCESS);
    }

    @NonNull
    @Override
    public HardwareConnectorState getHardwareState() {
        return HardwareConnectorState.HARDWARE_READY;
    }

    @NonNull
    @Override
    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Override
    public boolean isEnabled() {
        // Follows getHardwareState, so a subclass override changes both discovery and this.
        return getHardwareState().ready();
    }

    @Override
    public void shutdown() {
        super.shutdown();
        synchronized (ML) {
            // Shutdown also makes any callbacks still queued skip their report.
            ML.discovering = false;
            ML.discoveredParams.clear();
        }
    }
}
