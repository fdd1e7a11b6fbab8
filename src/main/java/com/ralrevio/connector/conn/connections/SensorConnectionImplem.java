/*
 * Wraps one BaseDevice, built by BaseDeviceFactory from the given ConnectionParams, as a
 * SensorConnection. Most getters read straight through to that device or its params. Device events
 * arrive through mBaseDeviceObserver. State changes are filtered against the last state seen, and
 * listener callbacks are posted to the main handler, while the parent Observer is called directly
 * on the device's calling thread. Discovery requests and firmware notices are passed up to the
 * parent, which is the SensorConnectionSet's observer when the set creates this connection.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.connections.params.CapabilityStore;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.BaseDeviceFactory;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImplem implements SensorConnection {

    /**
     * Lock this when accessing
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Holds the state last forwarded, read and written only inside synchronized (ML). It starts at
     * DISCONNECTED, so a first DISCONNECTED report from the device produces no listener or parent
     * notification at all.
     */
    private static class MustLock {
        SensorConnectionState lastConnectionState = SensorConnectionState.DISCONNECTED;
    }

    @NonNull
    private final Logger L;

    @NonNull
    private final Handler mCallbackHandler = Handler.main("SensorConnectionImplem");

    @NonNull
    private final Context mContext;

    @NonNull
    private final BaseDevice mDevices;

    @NonNull
    private final Observer mParent;

    /**
     * Copy-on-write set, so the posted runnables iterate a snapshot and listeners can be added or
     * removed from other threads mid-dispatch; adding the same listener twice keeps a single
     * entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Receives every callback of the device built in the constructor and turns it into this
     * connection's Listener and Observer calls.
     */
    @NonNull
    private final BaseDevice.Observer mBaseDeviceObserver = new BaseDevice.Observer() {

        @Override
        public boolean isDiscovering(@NonNull NetworkType networkType) {
            return mParent.isDiscovering(networkType);
        }

        @Override
        public void onDeviceConnectionStateChanged(@NonNull BaseDevice baseDevice,
                                                   @NonNull final SensorConnectionState sensorConnectionState) {
            L.d("<< BaseDevice onDeviceConnectionStateChanged", baseDevice, sensorConnectionState);

            final boolean notify;

            // The compare and the update happen under one lock so two threads reporting the same
            // state can't both notify; e.g. CONNECTING followed by CONNECTING notifies once.
            synchronized (ML) {
                if (ML.lastConnectionState != sensorConnectionState) {
                    L.d("onDeviceConnectionStateChanged from", ML.lastConnectionState, "to", sensorConnectionState);

                    ML.lastConnectionState = sensorConnectionState;

                    notify = true;
                } else {
                    notify = false;
                }
            }

            if (!notify) return;

            // Listeners hear on the main handler, while the parent is called below on this thread,
            // so which of the two sees the change first is not fixed.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onSensorConnectionStateChanged(SensorConnectionImplem.this, sensorConnectionState);
                    }
                    // After a disconnected state all listeners are dropped, including any added
                    // between posting and running this task, so code reusing the connection must
                    // register again.
                    if (sensorConnectionState.isDisconnected()) {
                        L.v("onDeviceConnectionStateChanged disconnected, clearing listeners");
                        mListeners.clear();
                    }
                }
            });

            // The parent set removes this connection on DISCONNECTED or DISCONNECTING; it only
            // sees real changes because repeats returned early above.
            mParent.onSensorConnectionStateChanged(SensorConnectionImplem.this, sensorConnectionState);
        }

        @Override
        public void onDeviceError(@NonNull BaseDevice baseDevice, @NonNull final SensorConnectionError sensorConnectionError) {
            L.w("<< BaseDevice onDeviceError", sensorConnectionError);

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onSensorConnectionError(SensorConnectionImplem.this, sensorConnectionError);
                    }
                }
            });

            // Besides the listener callbacks, each device error is reported to analytics together
            // with the device's product type.
            GoogleAnalytics.deviceError(getContext(), getDevice().getProductType(), sensorConnectionError);
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull BaseDevice baseDevice,
                                             @NonNull String currentFWVersion,
                                             @NonNull String requiredVersion) {
            L.d("<< BaseDevice onFirmwareUpdateRequired", currentFWVersion, requiredVersion);

            mParent.onFirmwareUpdateRequired(SensorConnectionImplem.this, currentFWVersion, requiredVersion);
        }

        @Override
        public void onNewCapabilityDetected(BaseDevice baseDevice, @NonNull final CapabilityType capabilityType) {
            L.d("<< BaseDevice onNewCapabilityDetected", capabilityType);

            ConnectionParams connectionParams = getConnectionParams();

            // Update the list of capabilities we know about
            Collection<CapabilityType> knownTypes = connectionParams.getCapabilities(mContext);
            // Only a capability type missing from the params' current set is registered in
            // CapabilityStore; listeners are notified in both cases.
            if (!knownTypes.contains(capabilityType)) {
                CapabilityStore.register(mContext, connectionParams, capabilityType);
            }

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : mListeners) {
                        listener.onNewCapabilityDetected(SensorConnectionImplem.this, capabilityType);
                    }
                }
            });
        }

        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
                                              @NonNull NetworkType... networkTypes) {
            return mParent.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            mParent.stopDiscovery(discoveryListener);
        }
    };

    /**
     * Class constructor. Should be called only by {@link SensorConnectionSet}
     *
     * @param context The Context this sensor is running in
     * @param params  The ConnectionParams defining this sensor.
     * @param observer The observer notified of connection events
     * @param listener The listener
     */
    public SensorConnectionImplem(@NonNull Context context,
                                  @NonNull ConnectionParams params,
                                  @NonNull Observer observer,
                                  @Nullable Listener listener) {
        // The listener is added before the device is created and init() is called, so state
        // changes raised during init() already reach it. The logger is named per sensor with
        // params.getName().
        L = new Logger("SensorConnectionImplem " + params.getName());

        mContext = context;
        mParent = observer;

        if (listener != null) addListener(listener);

        L.v("<<Construct>> Creating device", params);
        mDevices = BaseDeviceFactory.create(context, params, mBaseDeviceObserver);
        mDevices.init();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }


    @Override
    public void disconnect() {
        L.i("disconnect");
        // Asks the device to disconnect, then tells the parent; because the parent removes the
        // connection here, the later state callbacks for it find it already gone.
        mDevices.disconnect();

        mParent.onDeviceDisconnectRequested(this);
    }

    @Override
    @NonNull
    public ConnectionParams getConnectionParams() {
        // Params come from the device, not from the constructor argument, so getId, getDeviceName,
        // getNetworkType and getExpectedCapabilities all reflect the device's params.
        return getDevice().getConnectionParams();
    }

    @Override
    @NonNull
    public SensorConnectionState getConnectionState() {
        return getDevice().getConnectionState();
    }

    @Override
    @NonNull
    public Context getContext() {
        return mContext;
    }

    @Override
    @NonNull
    public Collection<CapabilityType> getCurrentCapabilities() {
        return getDevice().getCurrentCapabilities();
    }

    @Override
    @Nullable
    public Capability getCurrentCapability(CapabilityType capabilityType) {
        return getDevice().getCurrentCapability(capabilityType);
    }

    @Override
    @NonNull
    public BaseDevice getDevice() {
        return mDevices;
    }

    @Override
    @NonNull
    public String getDeviceName() {
        return getConnectionParams().getName();
    }

    @Override
    @NonNull
    public Collection<CapabilityType> getExpectedCapabilities() {
        // Expected capabilities are the params' set for this Context, which can differ from
        // getCurrentCapabilities, read from the live device.
        return getConnectionParams().getCapabilities(mContext);
    }

    @Override
    @NonNull
    public String getId() {
        return getConnectionParams().getId();
    }

    @Override
    @NonNull
    public NetworkType getNetworkType() {
        return getConnectionParams().getNetworkType();
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        return getDevice().getProductType();
    }

    @Override
    public int getRssi() {
        return getDevice().getRssi();
    }

    @Override
    public boolean isConnected() {
        // Only CONNECTED counts; every other state, CONNECTING included, gives false.
        return getDevice().getConnectionState() == SensorConnectionState.CONNECTED;
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public String toString() {
        return "SensorConnection [name=" + getDeviceName() + "]";
    }

}
