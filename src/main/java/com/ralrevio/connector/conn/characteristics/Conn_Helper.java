/*
 * Tracks a device's connection state, when that state was last set, and the last RSSI reading.
 * Each onDevice* override calls setState, which stamps the uptime and, when the state really
 * changed, posts onStateChanged to listeners on the callback handler. RSSI reads are delegated to
 * the observer, and the value returns through onRssi, which stores it and calls listeners at once.
 * The Connection capability is registered only when registerCapability() is called, and packets
 * are ignored.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Connection;
import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of the {@link Connection} capability.
 */
public class Conn_Helper extends CharacteristicHelper implements Connection {
    private static final Logger L = new Logger("Conn_Helper");

    /**
     * Copy-on-write, so notifications can iterate without a lock; cleared by the base class on a
     * disconnect.
     */
    private final CopyOnWriteArraySet<Connection.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * All fields are guarded by synchronized (ML). The state starts as CONNECTING and rssi as 0
     * until a reading arrives.
     */
    private static class MustLock {
        Connection.State state;
        long timeMs;
        int rssi;

        MustLock() {
            state = Connection.State.CONNECTING;
            // Stamped at construction, so getConnectionStateTime measures from creation until the
            // first setState.
            timeMs = TimePeriod.upTimeMs();
            rssi = 0;
        }
    }

    private final MustLock ML = new MustLock();

    public interface Observer extends CharacteristicHelper.Observer {

        /**
         * Attempts to read the remote RSSI.
         * 
         * @return true if request was initiated.
         */
        boolean sendGetRssi();
    }

    public Conn_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Connection.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    @NonNull
    public Connection.State getConnectionState() {
        synchronized ( ML ) {
            return ML.state;
        }
    }

    /**
     * Answers from this helper's own state instead of asking the observer as the base method does.
     */
    @Override
    public boolean isConnected() {
        synchronized ( ML ) {
            return ML.state == Connection.State.CONNECTED;
        }
    }

    /**
     * Stores the RSSI and notifies listeners.
     * 
     * @param rssi
     */
    public void onRssi(int rssi) {
        L.i("onRssi", rssi);
        synchronized ( ML ) {
            ML.rssi = rssi;
            // Listeners are called synchronously while ML is held, not posted like state changes.
            for (Connection.Listener listener : mListeners) {
                listener.onRssi(rssi);
            }
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        setState(Connection.State.CONNECTED);
    }

    @Override
    public void onDeviceConnecting() {
        super.onDeviceConnecting();
        setState(Connection.State.CONNECTING);
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        setState(Connection.State.DISCONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        setState(Connection.State.DISCONNECTING);
    }

    @Override
    public void removeListener(@NonNull Connection.Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyStateChanged(final Connection.State newState, final Connection.State oldState) {
        L.i("notifyStateChanged", newState, oldState);
        if (mListeners.isEmpty()) {
            return;
        }
        // Copying now means the runnable notifies the listeners registered at the change. On
        // DISCONNECTED the base class calls onDeviceDisconnected and then clearListeners, yet
        // those listeners still hear the new state.
        final Connection.Listener[] listeners = mListeners.toArray(new Connection.Listener[0]);
        mCallbackHandler.post(new Runnable() {
            public void run() {
                for (Connection.Listener listener : listeners) {
                    listener.onStateChanged(newState, oldState);
                }
            }
        });
    }

    private void setState(Connection.State state) {
        synchronized ( ML ) {
            Connection.State prevState = ML.state;
            ML.state = state;
            // The time is reset even when the state repeats. For example, a second CONNECTED
            // restarts getConnectionStateTime but sends no notification.
            ML.timeMs = TimePeriod.upTimeMs();

            if (state != prevState) {
                notifyStateChanged(state, prevState);
            }
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @NonNull
    @Override
    public TimePeriod getConnectionStateTime() {
        synchronized ( ML ) {
            // Elapsed uptime since the last setState, or since construction if none.
            return TimePeriod.upTimeElapsed(ML.timeMs);
        }
    }

    @Override
    public boolean sendGetRssi() {
        // The cast holds because the constructor only accepts a Conn_Helper.Observer.
        return ((Observer) getObserver()).sendGetRssi();
    }

    @Override
    public int getRssi() {
        synchronized ( ML ) {
            return ML.rssi;
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        // NA
    }

    /**
     * Exposes the protected base registration for the Connection type; calling it again does not
     * post a second onNewCapabilityDetected.
     */
    public void registerCapability() {
        registerCapability(Capability.CapabilityType.Connection);
    }

}
