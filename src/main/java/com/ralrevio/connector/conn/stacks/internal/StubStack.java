/*
 * A Stack that reports a network as unusable. It holds only the NetworkType it was built for. It
 * reports no discovered params, never reports discovering, reports itself disabled and reports
 * HARDWARE_NOT_SUPPORTED as its hardware state. When a discovery refresh asks for its network, it
 * writes that result into the shared result map.
 */
package com.ralrevio.connector.conn.stacks.internal;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Map;
import java.util.Set;

/**
 * Stands in for a network whose hardware is not supported or whose stack is turned off. It never
 * discovers anything, and a discovery request for its network is answered HARDWARE_NOT_SUPPORTED.
 */
public class StubStack extends Stack {

    @NonNull
    private static final Logger L = new Logger("StubStack");

    /**
     * Fixed at construction; this is the only network this stub answers for.
     */
    @NonNull
    private final NetworkType mNetworkType;

    public StubStack(@NonNull Context context, @NonNull NetworkType networkType, @NonNull Observer observer) {
        super(context, observer);
        mNetworkType = networkType;
    }

    /**
     * Adds nothing to the caller's set, so params gathered from other stacks are left as they are.
     */
    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredConnectionParams) {
    }

    @Override
    public boolean isDiscovering() {
        return false;
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<NetworkType> desiredDiscoveryState,
                                      @NonNull Map<NetworkType, DiscoveryResultCode> achievedDiscoveryState) {
        // Answers only when its own network is wanted. Entries for other networks in the shared
        // map are left to their own stacks.
        if (desiredDiscoveryState.contains(mNetworkType)) {
            L.w("refreshDiscoveryState not supported", mNetworkType);
            achievedDiscoveryState.put(mNetworkType, DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
        }
    }

    @NonNull
    @Override
    public HardwareConnectorState getHardwareState() {
        // Constant whatever the real hardware is, matching the result written by
        // refreshDiscoveryState.
        return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
    }

    @NonNull
    @Override
    public NetworkType getNetworkType() {
        return mNetworkType;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }
}
