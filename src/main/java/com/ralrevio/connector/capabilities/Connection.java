/*
 * Capability for a device's link state and signal strength. Listeners are told of state changes
 * and RSSI readings.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;

public interface Connection extends Capability {

    public enum State {
        CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED;

        public boolean isConnecting() {
            return this == CONNECTING;
        }

        /**
         * DISCONNECTING counts as neither connecting nor connected by these checks.
         */
        public boolean isConnected() {
            return this == CONNECTED;
        }
    }

    public interface Listener {

        /**
         * The new state comes before the old one.
         */
        void onStateChanged(@NonNull State newState, @NonNull State oldState);

        void onRssi(int rssi);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    @NonNull
    State getConnectionState();

    boolean isConnected();

    /** How long the connection has been in its current state. */
    @NonNull
    TimePeriod getConnectionStateTime();

    /** Asks the device for a fresh RSSI, reported through Listener.onRssi. */
    boolean sendGetRssi();

    /** The last RSSI read, 0 until one was read. */
    int getRssi();
}
