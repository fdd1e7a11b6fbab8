/*
 * Tracks device tap counts and reports changes to listeners. processPacket takes a tap counter
 * from either a TXMAC or a MAM packet, files both under the DOUBLE tap type, and passes it to
 * processPacketData, which keeps one CodedValueAccumulator per tap type under the ML lock. The
 * first counter seen for a type only seeds its accumulator and registers the DeviceTap capability.
 * Later counters that change the accumulated value produce a DeviceTapData snapshot, which is
 * cached for getDeviceTapData and posted to listeners on mCallbackHandler. resetDeviceTapData
 * resets the accumulator, drops the cached snapshot and posts a reset event.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class DT_Helper extends CharacteristicHelper implements DeviceTap {

    private static final String TAG = "DT_Helper";
    private static final Logger L = new Logger(TAG);

    public DT_Helper(Observer observer) {
        super(observer);
    }

    //
    // Listeners
    //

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
    // DeviceTap
    //

    private static class DeviceTapData extends CapabilityData implements DeviceTap.Data {

        @NonNull
        private final TapType tapType;
        /**
         * Holds the total kept by the accumulator, not the raw counter value carried by the
         * packet.
         */
        private final long accumulatedTaps;

        public DeviceTapData(long timeMs, @NonNull TapType tapType, long accumulatedTaps) {
            super(timeMs);
            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        @Override
        @NonNull
        public TapType getTapType() {
            return tapType;
        }

        @Override
        public long getAccumulatedTaps() {
            return accumulatedTaps;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("DeviceTapData [");
            builder.append("tapType=").append(tapType).append(", ");
            builder.append("accumulatedTaps=").append(accumulatedTaps);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Both maps are read and written only inside synchronized (ML) blocks, so the cached snapshot
     * and its accumulator change together whether the packet thread or an API caller touches them.
     */
    private static class MustLock {
        /**
         * Last reported snapshot per tap type. There is no entry until the first change after
         * seeding, and none again after a reset.
         */
        final Map<TapType, DeviceTap.Data> datas = new HashMap<TapType, DeviceTap.Data>();
        /**
         * One accumulator per tap type, created by the first packet for that type. A reset keeps
         * the entry.
         */
        final Map<TapType, CodedValueAccumulator> tapCounters = new HashMap<TapType, CodedValueAccumulator>();
    }

    private final MustLock ML = new MustLock();

    @Override
    public DeviceTap.Data getDeviceTapData(@NonNull TapType tapType) {
        synchronized (ML) {
            // Returns null for a type never seen, seen only once, or reset since its last change.
            return ML.datas.get(tapType);
        }
    }

    @Override
    public void resetDeviceTapData(@NonNull TapType tapType) {
        L.i("resetDeviceTapData", tapType);

        synchronized (ML) {
            CodedValueAccumulator accumulator = ML.tapCounters.get(tapType);

            // Without an accumulator there is nothing to reset, so only a warning is logged.
            // Listeners below still receive the reset callback.
            if (accumulator != null) {
                accumulator.reset();
                ML.datas.remove(tapType);
            } else {
                L.w("resetDeviceTapData", tapType, "accumulator not found");
            }
        }

        if (mListeners.isEmpty()) return;

        // The post happens outside the lock, and listeners run later on the callback handler.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeviceTapDataReset(tapType);
                }
            }
        });
    }

    private void notifyDeviceTapData(final DeviceTap.Data data) {
        L.v("notifyDeviceTapData", data);

        // When no listener is registered, no Runnable is queued.
        if (mListeners.isEmpty()) return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onDeviceTapData(data);
                }
            }
        });
    }

    private void processPacketData(TapType tapType, long accumulatorValue, long timeMs) {
        synchronized (ML) {
            CodedValueAccumulator accumulator = ML.tapCounters.get(tapType);

            if (accumulator == null) {
                // The first value becomes the baseline and is not reported. For example, counter
                // 10 followed by 12 gives no event for 10 and one event when 12 registers a
                // change.
                accumulator = new CodedValueAccumulator(accumulatorValue, timeMs, 0xFF);
                ML.tapCounters.put(tapType, accumulator);
                // Registration happens only on this path, and reset keeps the accumulator entry.
                // The capability is therefore registered once per tap type for the life of this
                // helper.
                registerCapability(Capability.CapabilityType.DeviceTap);
            } else {
                // When registerValue reports no change, no snapshot is stored and nothing is
                // notified.
                boolean valueChanged = accumulator.registerValue(accumulatorValue, timeMs);

                if (valueChanged) {
                    DeviceTap.Data data =
                            new DeviceTapData(timeMs, tapType, accumulator.getAccumulatedValue());
                    ML.datas.put(tapType, data);
                    // This call happens while ML is held, but it only posts a Runnable, so
                    // listener code never runs under the lock.
                    notifyDeviceTapData(data);
                }
            }
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case TXMAC_Packet: {
                TXMAC_Packet txMacPacket = (TXMAC_Packet) packet;

                // Packets without a tap count are skipped. Both packet sources feed the same
                // DOUBLE accumulator.
                if (txMacPacket.hasTapCount()) {
                    processPacketData(TapType.DOUBLE, txMacPacket.getTapCount(),
                            txMacPacket.getTimeMs());
                }
                break;
            }
            case MAM_Packet: {
                MAM_Packet mamPacket = (MAM_Packet) packet;

                if (mamPacket.hasTapDetectEventCounter()) {
                    processPacketData(TapType.DOUBLE, mamPacket.getTapDetectEventCounter(),
                            mamPacket.getTimeMs());
                }
                break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

}
