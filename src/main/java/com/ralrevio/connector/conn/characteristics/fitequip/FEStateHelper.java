/*
 * Tracks the fitness-equipment state characteristic. Each GCStatePacket becomes an immutable
 * snapshot. The snapshot holds the raw state code and, when the simplified state differs from the
 * previous packet's, a START, STOP or PAUSE event. processPacket filters packets to
 * process_GCStatePacket, which updates the locked state, stores the snapshot, posts it to
 * listeners on mCallbackHandler and registers the FEState capability. A read of the characteristic
 * is requested each time the device connects, and getFEStateData returns the last stored snapshot.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateHelper extends ControlPointHelper implements FEState {

    @NonNull
    private static final Logger L = new Logger("FEStateHelper");

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.GYMCONN_FE_STATE;

    /**
     * Both fields are read and written only while holding ML. feStateCodeSimple remembers the
     * previous packet's simplified state and starts at UNKNOWN, so a first packet that is ACTIVE,
     * PAUSED or STOPPED already produces an event.
     */
    private static class MustLock {
        FEStateData data;
        FEStateCodeSimple feStateCodeSimple = FEStateCodeSimple.UNKNOWN;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Copy-on-write lets listeners be added or removed while a posted runnable is iterating, and a
     * listener added twice is kept once.
     */
    @NonNull
    private final CopyOnWriteArraySet<FEState.Listener> listeners = new CopyOnWriteArraySet<>();

    public FEStateHelper(@NonNull Observer observer) {
        super(observer, CHAR_TYPE);
    }

    /**
     * Issues a state read on every connection; the boolean result of the send is not used here.
     */
    @Override
    protected void onDeviceConnected() {
        sendReadFEState();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCStatePacket))
            process_GCStatePacket((GCStatePacket) packet);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public boolean sendReadFEState() {
        L.i("sendReadFEState");
        // Returns only whether the read command succeeded, not the state itself; getFEStateData
        // changes only when a GCStatePacket is processed.
        return executeReadCommand(CHAR_TYPE).success();
    }

    @Override
    public void addListener(@NonNull FEState.Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns null until the first GCStatePacket has been processed.
     */
    @Override
    public FEState.Data getFEStateData() {
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public void removeListener(@NonNull FEState.Listener listener) {
        listeners.remove(listener);
    }

    private void notifyFEStateData(final FEState.Data data) {
        L.v("notifyFEStateData", data);
        // Nothing is posted when no listener is registered.
        if (listeners.isEmpty()) return;

        // Listeners run on the callback handler's thread, and iteration sees the set as it is when
        // the runnable runs, not when it was posted.
        mCallbackHandler.post(new Runnable() {

            @Override
            public void run() {
                for (FEState.Listener listener : listeners) {
                    listener.onFEStateData(data);
                }
            }
        });
    }

    private void process_GCStatePacket(@NonNull GCStatePacket packet) {
        synchronized (ML) {
            final long timeMs = packet.getTimeMs();
            final FEStateCode feState = packet.getFEState();
            final FEStateEvent feStateEvent;
            final FEStateCodeSimple feStateCodeSimple = feState.getFEStateCodeSimple();

            // Events fire only on a change of simplified state, for example previous ACTIVE and
            // new PAUSED gives PAUSE, while a repeated PAUSED gives null. A change to any other
            // simplified value, such as UNKNOWN, also gives null.
            if (ML.feStateCodeSimple != feStateCodeSimple) {
                switch (feStateCodeSimple) {
                case STOPPED:
                    feStateEvent = FEStateEvent.STOP;
                    break;
                case ACTIVE:
                    feStateEvent = FEStateEvent.START;
                    break;
                case PAUSED:
                    feStateEvent = FEStateEvent.PAUSE;
                    break;
                default:
                    feStateEvent = null;
                    break;
                }
            } else {
                feStateEvent = null;
            }
            // Updated whether or not an event fired, so the next packet is compared against this
            // one.
            ML.feStateCodeSimple = feStateCodeSimple;

            ML.data = new FEStateData(timeMs, feState, feStateEvent);
            // Posting while still holding ML keeps the order of posted snapshots the same as the
            // order of updates when packets arrive on several threads.
            notifyFEStateData(ML.data);

            // Called on every state packet, after the snapshot has been stored and posted.
            registerCapability(Capability.CapabilityType.FEState);
        }
    }

    private static class FEStateData extends CapabilityData implements FEState.Data {

        @NonNull
        private final FEStateCode feStateCode;

        @Nullable
        private final FEStateEvent feStateEvent;

        public FEStateData(long timeMs, @Nullable FEStateCode feStateCode,
                @Nullable FEStateEvent feStateEvent) {
            super(timeMs);
            this.feStateEvent = feStateEvent;
            // A null code is replaced by UNKNOWN so getFEStateCode never returns null; the event
            // stays null when no transition happened.
            this.feStateCode = (feStateCode == null) ? FEStateCode.UNKNOWN : feStateCode;
        }

        @Override
        @NonNull
        public FEStateCode getFEStateCode() {
            return feStateCode;
        }

        @Override
        @Nullable
        public FEStateEvent getFEStateEvent() {
            return feStateEvent;
        }

        @Override
        public String toString() {
            return "FEStateCodeData [" + feStateCode + " " + feStateEvent + "]";
        }

    }

}
