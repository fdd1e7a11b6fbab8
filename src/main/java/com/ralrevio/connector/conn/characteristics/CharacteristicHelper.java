package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Base implementation of capabilities for characteristics.
 */
public abstract class CharacteristicHelper implements Capability {

    private static final String TAG = "CharacteristicHelper";

    public interface Observer {

        @NonNull
        ProductType getProductType();

        /**
         * Called on the callback handler when a capability is registered for the first time.
         * 
         * @param capabilityType
         */
        void onNewCapabilityDetected(@NonNull CapabilityType capabilityType);

        /**
         * @param capabilityType
         * @return The capability for the specified type on this connection, or null.
         */
        @Nullable
        Capability getCurrentCapability(@NonNull CapabilityType capabilityType);

        /**
         * @return true if the {@link Observer} is currently connected to a device.
         */
        boolean isConnected();

    }

    /** Most things must be protected by this */
    private final MustLock ML = new MustLock();

    private final class MustLock {

        @NonNull
        final Set<CapabilityType> capabilities = EnumSet.noneOf(CapabilityType.class);

        boolean enabled;

        MustLock() {
            enabled = true;
        }

    }

    @NonNull
    private final Observer mObserver;

    @NonNull
    protected final Handler mCallbackHandler;

    public CharacteristicHelper(@NonNull Observer observer) {
        // Every subclass delivers its posted callbacks through this main-thread handler.
        mCallbackHandler = Handler.main(TAG);
        mObserver = observer;
    }

    /**
     * Marks this helper as disabled.
     */
    public void disable() {
        boolean bChanged;
        synchronized (ML) {
            // bChanged holds the previous flag, so the log line appears only when the helper was
            // actually enabled before.
            bChanged = ML.enabled;
            ML.enabled = false;
        }
        if (bChanged) {
            Log.i(TAG, "disable", toString());
        }
    }

    /**
     * Marks this helper as enabled.
     */
    public void enable() {
        boolean bChanged;
        synchronized (ML) {
            // Here bChanged also holds the previous flag, so the log runs only when the helper was
            // disabled before.
            bChanged = ML.enabled;
            ML.enabled = true;
        }
        if (!bChanged) {
            Log.i(TAG, "enable", toString());
        }
    }
    
    @NonNull
    public Collection<CapabilityType> getCapabilities() {
        synchronized (ML) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<>(ML.capabilities);
        }
    }

    @Nullable
    public Capability getCapability(CapabilityType capabilityType) {
        // The helper itself is the capability object for every type it has registered.
        // Unregistered types give null.
        if (getCapabilities().contains(capabilityType)) {
            return this;
        }
        return null;
    }

    public boolean isEnabled() {
        synchronized (ML) {
            return ML.enabled;
        }
    }

    /**
     * @return the {@link Observer}.
     */
    @NonNull
    protected Observer getObserver() {
        return mObserver;
    }

    /**
     * Registers the specified {@link CapabilityType}.
     * <p>
     * Will trigger {@link Observer#onNewCapabilityDetected(CapabilityType)} if not previously registered.
     * 
     * @param capabilityType
     * @return true if not previously registered.
     */
    protected boolean registerCapability(@NonNull final CapabilityType capabilityType) {
        synchronized (ML) {
            if (ML.capabilities.contains(capabilityType)) {
                return false;
            }
            ML.capabilities.add(capabilityType);
            Log.i(TAG, "registerCapability", capabilityType.name());
            // The observer is called through the handler rather than directly, so it runs after
            // the lock is released and on the callback thread.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    getObserver().onNewCapabilityDetected(capabilityType);
                }
            });
            return true;
        }
    }

    /**
     * @return true if the {@link Observer} is currently connected (to a device).
     */
    public boolean isConnected() {
        return mObserver.isConnected();
    }
    
    protected abstract void clearListeners();

    protected void onDeviceConnected() {
    }

    protected void onDeviceNotConnected() {
    }

    protected void onDeviceConnecting() {
    }

    protected void onDeviceDisconnected() {
    }

    protected void onDeviceDisconnecting() {
    }

    public final void onDeviceConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState newState) {
        switch (newState) {
            case CONNECTED:
                onDeviceConnected();
                break;
            case CONNECTING:
                // Every state except CONNECTED runs onDeviceNotConnected first, then its own hook.
                onDeviceNotConnected();
                onDeviceConnecting();
                break;
            case DISCONNECTED:
                onDeviceNotConnected();
                onDeviceDisconnected();
                // Listeners are dropped on both disconnect states and must be added again after
                // reconnecting. Registered capabilities are kept.
                clearListeners();
                break;
            case DISCONNECTING:
                onDeviceNotConnected();
                onDeviceDisconnecting();
                clearListeners();
                break;
            default:
                break;
        }
    }
    
    public abstract void processPacket(@NonNull Packet packet);

    @Override
    public String toString() {
        return "CharacteristicHelper []";
    }
    
}
