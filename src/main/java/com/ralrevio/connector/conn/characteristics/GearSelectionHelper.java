/*
 * Turns gear selection packets into snapshots that hold the front and rear gear status, keeps the
 * latest one, and hands it to listeners. Listeners are called directly on the packet thread while
 * the ML lock is held, not posted to a handler. The GearSelection capability is registered when
 * gear data arrives rather than when the device connects.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GearSelectionHelper extends CharacteristicHelper implements GearSelection {

    @NonNull private static final Logger L = new Logger("GearSelectionHelper");

    @NonNull private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Guards the latest snapshot, which is shared by onNewData and getGearSelectionData.
     */
    @NonNull private final MustLock ML = new MustLock();

    private static class MustLock {
        GearSelection.Data data;
    }

    public GearSelectionHelper(Observer observer) {
        super(observer);
    }

    @Override // GearSelection
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override // GearSelection
    public GearSelection.Data getGearSelectionData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GearSelectionPacket)) {
            GearSelectionPacket gsp = (GearSelectionPacket) packet;

            // Either status may be null when the packet has nothing for that side;
            // GearSelectionData accepts null and hasGearStatus reports it.
            final GearStatus statusFront = gsp.getStatus(GearType.FRONT);
            final GearStatus statusRear = gsp.getStatus(GearType.REAR);

            GearSelection.Data data = new GearSelectionData(packet.getTimeMs(), statusFront, statusRear);
            onNewData(data);
        }
    }

    private void onNewData(GearSelection.Data data) {
        // Called for every gear packet, so the capability appears only once the device has
        // actually sent gear data.
        registerCapability(Capability.CapabilityType.GearSelection);

        synchronized (ML) {
            ML.data = data;
            // Listeners run synchronously inside the lock, so a slow listener delays the packet
            // thread and also blocks readers of getGearSelectionData.
            notifyGearSelectionData(ML.data);
        }
    }

    @Override // GearSelection
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private void notifyGearSelectionData(GearSelection.Data data) {
        // The verbose log call is skipped unless verbose logging is enabled.
        if (L.isv())
            L.v("notifyGearSelectionData", data);
        
        // An empty set simply makes this loop do nothing, so no separate empty check is needed.
        for (Listener listener : mListeners) {
            listener.onGearSelectionData(data);
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private static class GearSelectionData extends CapabilityData implements GearSelection.Data {

        @Nullable private final GearStatus mGearStatusFront;
        @Nullable private final GearStatus mGearStatusRear;

        public GearSelectionData(long timeMs, @Nullable GearStatus gearStatusFront, @Nullable GearStatus gearStatusRear) {
            super(timeMs);
            mGearStatusFront = gearStatusFront;
            mGearStatusRear = gearStatusRear;
        }

        @Nullable @Override // GearSelection.Data
        public GearStatus getStatus(@NonNull GearType gearType) {
            // Throws AssertionError for a gear type other than FRONT or REAR, whereas
            // hasGearStatus returns false for the same input.
            switch (gearType) {
            case FRONT:
                return mGearStatusFront;
            case REAR:
                return mGearStatusRear;
            default:
                throw new AssertionError(gearType.name());
            }
        }

        @Override // GearSelection.Data
        public boolean hasGearStatus(@NonNull GearType gearType) {
            switch (gearType) {
            case FRONT:
                // True only when the packet carried a status for this side.
                return mGearStatusFront != null;
            case REAR:
                return mGearStatusRear != null;
            default:
                return false;
            }
        }

        @Override
        public String toString() {
            return "GearSelectionData [front=" + mGearStatusFront +
                    ", rear=" + mGearStatusRear + "]";
        }

    }

}
