package com.ralrevio.connector.capabilities.ant;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;

/**
 * RawAnt
 * 
 * Forwards on any ANT packets received from a sensor while it was connected.
 */
public interface RawAnt extends Capability {

    /**
     * {@link RawAnt} listener.
     */
    public interface Listener {

        /**
         * Called once per ANT packet received while the sensor is connected. getCp() gives the
         * connection params the packet arrived on.
         */
        public void onRawAntPacket(@NonNull AntPacket antPacket);
    }

    public interface AntPacket extends Capability.Data {

        @NonNull
        ANTConnectionParams getCp();

        @NonNull
        byte[] getPayload();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
