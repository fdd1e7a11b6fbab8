/*
 * Adapts the ANT radio to the generic Stack contract by reporting hardware readiness and relaying
 * device discovery events to the Stack.Observer. A channel intent listener drives the hardware
 * state, which is cached under a lock so the observer hears only real transitions. An
 * ANTDiscoveryManager2 subclass forwards found, lost and RSSI-changed devices straight to the
 * observer. The constructor starts the listener and binds the ANT service, and shutdown stops
 * discovery and the listener and then unbinds.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.utility.log.LogAnt;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Map;
import java.util.Set;

public class ANTStack extends Stack {

    @NonNull
    private static final Logger L = new Logger("ANTStack");

    /**
     * Holds the cached hardware state, and the ML instance is also the monitor, so every read and
     * write of state happens inside synchronized (ML); state stays null until the first channel
     * callback.
     */
    private static class MustLock {
        @Nullable
        HardwareConnectorEnums.HardwareConnectorState state;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final ANTDiscoveryManager2 mAntDiscoveryManager;

    @NonNull
    private final ANTChannelIntentListener mANTChannelIntentListener = new ANTChannelIntentListener() {

        // Channel count from the previous callback, kept so that a sudden drop can be detected; it
        // is overwritten only after that check.
        int numChannelsAvailable = 0;

        @Override
        protected void onStateChange(boolean newChannelsAvailable, int numChannelsAvailable) {

            L.i("<< ANT onStateChange newChannelsAvailable=" + newChannelsAvailable,
                    "numChannelsAvailable=" + numChannelsAvailable);

            final HardwareConnectorState newState;
            // Any free channel means the hardware is ready, and with none free the state is taken
            // from ANTService rather than assumed.
            if (numChannelsAvailable > 0) {
                newState = HardwareConnectorState.HARDWARE_READY;
            } else {
                newState = ANTService.getHardwareState(mContext);
            }

            synchronized (ML) {
                if (ML.state == null || ML.state != newState) {
                    // Only send on change
                    ML.state = newState;
                    mObserver.onHardwareStateChanged(ANTStack.this, newState);
                }
            }

            // A fall from two or more channels straight to zero is handled as the service going
            // away: 3 then 0 logs an error and calls handleEventUnbound, while 1 then 0 does not.
            if (this.numChannelsAvailable >= 2 && numChannelsAvailable == 0) {
                L.e("onStateChange suspicious channel loss", this.numChannelsAvailable, "to", numChannelsAvailable);
                ANTService.handleEventUnbound();
            }

            this.numChannelsAvailable = numChannelsAvailable;
        }
    };

    public ANTStack(@NonNull Context context, @NonNull Stack.Observer observer) {
        super(context, observer);

        // Setting the ANT plugin log level is best effort; any exception is logged and
        // construction carries on.
        try {
            if (AppEnv.isDebug(context)) {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.setDebugLevel(LogAnt.DebugLevel.NONE, context);
            }
        } catch (Exception e) {
            L.w("ANTStack Exception calling setDebugLevel", e);
        }

        mAntDiscoveryManager = new ANTDiscoveryManager2(context) {
            @Override
            protected void onDeviceDiscovered(@NonNull ConnectionParams cp) {
                observer.onDeviceDiscovered(cp);
            }

            @Override
            protected void onDiscoveredDeviceLost(@NonNull ConnectionParams cp) {
                observer.onDiscoveredDeviceLost(cp);
            }

            @Override
            protected void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams cp, int rssi) {
                observer.onDiscoveredDeviceRssiChanged(cp, rssi);
            }
        };

        // Start detecting channels and then bind to ANT Service
        mANTChannelIntentListener.start(context);

        ANTService.bind(context);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredConnectionParams) {
        mAntDiscoveryManager.getDiscoveredConnectionParams(discoveredConnectionParams);
    }

    @NonNull
    @Override
    public HardwareConnectorState getHardwareState() {
        // Before the listener has reported anything the cached state is null, so the ANT service
        // is queried directly; after that the last reported state is returned.
        synchronized (ML) {
            if (ML.state == null)
                return ANTService.getHardwareState(mContext);
            else
                return ML.state;
        }
    }

    @NonNull
    @Override
    public NetworkType getNetworkType() {
        return NetworkType.ANT;
    }

    @Override
    public boolean isDiscovering() {
        return mAntDiscoveryManager.isDiscovering();
    }

    @Override
    public boolean isEnabled() {
        // Only HARDWARE_READY counts as enabled, and every other state is treated as disabled.
        return getHardwareState() == HardwareConnectorState.HARDWARE_READY;
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<NetworkType> desiredNetworkTypes,
            @NonNull Map<NetworkType, DiscoveryResultCode> discoveryErrors) {
        // The current hardware state is passed to the discovery manager together with the wanted
        // network types and the discoveryErrors map.
        mAntDiscoveryManager.refreshDiscoveryState(getHardwareState(), desiredNetworkTypes, discoveryErrors);
    }

    @Override
    public void shutdown() {
        L.i("shutdown");
        super.shutdown();
        mAntDiscoveryManager.shutdown();
        mANTChannelIntentListener.stop();
        ANTService.unbind();
    }
}
