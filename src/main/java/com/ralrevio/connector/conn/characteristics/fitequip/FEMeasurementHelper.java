/*
 * Rebuilds measurement data that arrives split across several GCMeasurementPacket fragments, then
 * publishes each completed set. A fragment flagged as a start replaces the cached value. Any other
 * fragment is merged into the cached value by building a new packet from it and the fragment. A
 * fragment flagged as the end triggers listener notification and registers the FEMeasurement
 * capability, so one packet flagged both start and end forms a full set alone. The cache is
 * guarded by ML, and callbacks are posted to mCallbackHandler rather than run inside the lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEMeasurementHelper
        extends CharacteristicHelper
        implements FEMeasurement {

    @NonNull
    private static final Logger log = new Logger("FEMeasurementHelper");

    //	--------------------------------------------------------------------------------------------
    //	Cached data - guarded by ML
    //	--------------------------------------------------------------------------------------------

    private static class MustLock {
        /**
         * Holds the measurement assembled so far, which becomes complete once an end fragment has
         * been merged.
         */
        GCMeasurementPacket dataFitnessEquip;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    //	--------------------------------------------------------------------------------------------
    //	Callbacks
    //	--------------------------------------------------------------------------------------------

    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEMeasurementData(final FEMeasurement.Data data) {
        log.v("notifyFEMeasurementData", data);
        // Nothing is posted when no listener is present, so a listener added after this check
        // misses this set.
        if (listeners.isEmpty()) {
            return;
        }
        // The captured reference stays fixed, because later fragments assign a new object to the
        // cache instead of reusing this one.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onFEMeasurementData(data);
                }
            }
        });
    }

    //	--------------------------------------------------------------------------------------------
    //	FEMeasurementHelper implementation
    //	--------------------------------------------------------------------------------------------

    public FEMeasurementHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public FEMeasurement.Data getFEMeasurementData() {
        synchronized (ML) {
            // Between a start fragment and its end, this may return a partly assembled
            // measurement.
            return ML.dataFitnessEquip;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCMeasurementPacket)) {
            process_GCMeasurementPacket((GCMeasurementPacket) packet);
        }
    }
    //	--------------------------------------------------------------------------------------------
    //	Private
    //	--------------------------------------------------------------------------------------------

    private void process_GCMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        synchronized (ML) {
            if (packet.isPacketStart()) {
                ML.dataFitnessEquip = packet;
            } else {
                // Each continuation creates a new combined packet from the cached value and this
                // fragment.
                ML.dataFitnessEquip = new GCMeasurementPacket(ML.dataFitnessEquip, packet);
            }

            if (packet.isPacketEnd()) {
                notifyFEMeasurementData(ML.dataFitnessEquip);
                // Registration repeats for every completed set, not only the first.
                registerCapability(Capability.CapabilityType.FEMeasurement);
            }
        }
    }
}
