/*
 * Relays crux measurements from packets to listeners. processPacket picks instant or delta packets
 * by type, reads their fields and calls each listener directly on the thread that delivered the
 * packet, with no handler post. Packets of any other type are ignored. On connection the helper
 * registers the crux capability through the base class, and clearListeners drops every listener.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CruxCapability;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.track.CruxDataType;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxCapabilityHelper extends CharacteristicHelper implements CruxCapability {

    @NonNull
    private static final String TAG = "CruxCapabilityHelper";

    public CruxCapabilityHelper(@NonNull Observer observer) {
        super(observer);
    }

    //
    // Listeners
    //

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<Listener>();

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    //
    // START - super must override
    //

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // The crux capability is announced only after the base class has handled the connection.
        registerCapability(Capability.CapabilityType.CruxCapability);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // The casts rely on a packet that reports a crux instant or delta type being of the
        // matching data class; any other type falls through the switch with no effect.
        switch (packet.getType()) {
            case CruxInstantPacket:
                notifyCruxInstantData((CruxInstantData) packet);
                break;
            case CruxDeltaPacket:
                notifyCruxDeltaData((CruxDeltaData) packet);
                break;
        }
    }

    //
    // Notifications
    //

    private void notifyCruxDeltaData(@NonNull CruxDeltaData cruxDeltaData) {
        Log.v(TAG, "notifyCruxDeltaData", cruxDeltaData);
        // All four values are read before the loop, so every listener receives the same numbers
        // for one packet.
        long timeMs = cruxDeltaData.getTimeMs();
        CruxDataType cruxDataType = cruxDeltaData.getDataType();
        long deltaMs = cruxDeltaData.getDeltaMs();
        double deltaValue = cruxDeltaData.getDeltaValue();

        // Listeners run synchronously here. The copy-on-write set lets a listener add or remove
        // listeners during the loop without an exception; such changes take effect from the next
        // packet.
        for (Listener listener : mListeners) {
            listener.onCruxDeltaData(timeMs, cruxDataType, deltaMs, deltaValue);
        }
    }

    private void notifyCruxInstantData(@NonNull CruxInstantData cruxInstantData) {
        Log.v(TAG, "notifyCruxInstantData", cruxInstantData);
        long timeMs = cruxInstantData.getTimeMs();
        CruxDataType cruxDataType = cruxInstantData.getDataType();
        double value = cruxInstantData.getValue();

        // As with delta data, each listener is called in turn on the delivering thread, so a slow
        // listener delays the rest.
        for (Listener listener : mListeners) {
            listener.onCruxInstantData(timeMs, cruxDataType, value);
        }
    }

    //
    // END - listeners
    //

    @Override
    public String toString() {
        return "CruxCapabilityHelper []";
    }
}
