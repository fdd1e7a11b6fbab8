/*
 * Tracks the sensors known to a connected device and relays sensor commands and replies between
 * the device and registered listeners. Commands go out through executeWriteCommand. Replies arrive
 * in processPacket, where multipart sensor-status replies are routed by blob id to
 * SensorStatusReceiver instances that reassemble them and update the sensor map. The sensor map,
 * the per-blob receivers and the last manager status live together in ML and are touched only
 * while synchronized on it; listeners sit in a copy-on-write set. Listener callbacks are posted to
 * mCallbackHandler rather than called inline, so listener code does not run inside the
 * synchronized blocks that post it.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.sensors.BPairSensorPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorManagerStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusImplem;
import com.ralrevio.connector.packets.bolt.sensors.BSensorStatusPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStartDiscoveryPacket;
import com.ralrevio.connector.packets.bolt.sensors.BStopDiscoveryPacket;
import com.ralrevio.connector.util.Features;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Suppresses the lint advice to use SparseArray for the Integer-keyed HashMaps below.
 */
@SuppressLint("UseSparseArrays")
public class BSensorHelper extends ControlPointHelper implements BoltSensor {

    @NonNull
    private static final Logger L = new Logger("BSensorHelper");

    /**
     * Single lock object: every read or write of its fields in this class happens inside
     * synchronized (ML), including from SensorStatusReceiver.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    private static class MustLock {

        @NonNull
        final Map<Integer, BSensorStatus> sensors = new HashMap<>();

        @NonNull
        final Map<Integer, SensorStatusReceiver> sensorReceivers = new HashMap<>();

        /**
         * Last manager status reply; null until the first BSensorManagerStatusPacket is processed.
         */
        BSensorManagerStatus status = null;
    }

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BSensorHelper(@NonNull Observer observer) {
        super(observer, BTLECharacteristic.Type.BOLT_SENSOR);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Packet Processing
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case BStartDiscoveryPacket:
                notifyStartDiscoveryRsp(((BStartDiscoveryPacket.Rsp) packet).getResult());
                break;
            case BStopDiscoveryPacket:
                notifyStopDiscoveryRsp();
                break;
            case BSensorStatusPacket: {
                BSensorStatusPacket.RspPart rspPart = (BSensorStatusPacket.RspPart) packet;
                Integer blobId = rspPart.getBlobId();
                // A part without a blob id cannot be routed to a receiver, so it is logged and
                // dropped.
                if (blobId == null) {
                    L.e("processPacket", rspPart, "getBlobId returned null");
                } else {
                    synchronized (ML) {
                        SensorStatusReceiver receiver = ML.sensorReceivers.get(blobId);
                        // The first part of a new blob creates its receiver; later parts with the
                        // same id go to that receiver until it removes itself.
                        if (receiver == null) {
                            receiver = new SensorStatusReceiver(blobId);
                            ML.sensorReceivers.put(blobId, receiver);
                        }
                        receiver.addPacket(rspPart);
                    }
                }
                break;
            }
            case BPairSensorPacket:
                BPairSensorPacket.Rsp pairSensorRsp = (BPairSensorPacket.Rsp) packet;
                notifyPairForgetRsp(pairSensorRsp.getSensorId(), pairSensorRsp.isPair(), pairSensorRsp.getResult());
                break;
            case BSensorManagerStatusPacket:
                BSensorManagerStatusPacket.Rsp rsp = (BSensorManagerStatusPacket.Rsp) packet;
                // Discovery counts as active if either the ANT or the BTLE flag is set.
                boolean isDiscovering = rsp.isAntDiscovering() || rsp.isBtleDiscovering();
                synchronized (ML) {
                    ML.status = rsp;
                    if (!isDiscovering) {
                        // Purge unpaired sensors once discovery has stopped
                        Iterator<Map.Entry<Integer, BSensorStatus>> iterator = ML.sensors.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, BSensorStatus> entry = iterator.next();
                            BSensorStatus sensorStatus = entry.getValue();
                            if (!sensorStatus.isPaired()) {
                                L.i("processPacket purging unpaired", sensorStatus);
                                notifySensorStatusRemoved(sensorStatus);
                                iterator.remove();
                            }
                        }
                    }
                }
                // Posted outside the lock and after any removal callbacks from the purge above;
                // listeners receive the same object now stored in ML.status.
                notifySensorManagerStatus(rsp);
                break;
            default:
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Listeners
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private void notifyPairForgetRsp(final int sensorId, final boolean pair, @NonNull final BPairResult result) {
        L.v("notifyPairForgetRsp", sensorId, pair);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    // One response type serves both pair and forget, and the reply's isPair flag
                    // chooses which callback each listener gets.
                    if (pair)
                        listener.onPairSensorRsp(sensorId, result);
                    else
                        listener.onForgetSensorRsp(sensorId, result);
                }
            }
        });
    }

    private void notifySensorManagerStatus(@NonNull final BSensorManagerStatus status) {
        L.v("notifySensorManagerStatus", status);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorManagerStatus(status);
                }
            }
        });
    }

    private void notifySensorStatus(@NonNull final BSensorStatus sensorStatus) {
        L.v("notifySensorStatus", sensorStatus);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorStatus(sensorStatus);
                }
            }
        });
    }

    /**
     * Called from the purge, the disconnect handler and onBlob, all while holding ML; the listener
     * calls themselves run later on the handler.
     */
    private void notifySensorStatusRemoved(@NonNull final BSensorStatus sensorStatus) {
        L.v("notifySensorStatusRemoved", sensorStatus);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorStatusRemoved(sensorStatus);
                }
            }
        });
    }

    private void notifyStartDiscoveryRsp(@NonNull final DiscoveryResult result) {
        L.v("notifyStartDiscoveryRsp", result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStartDiscoveryRsp(result);
                }
            }
        });
    }

    private void notifyStopDiscoveryRsp() {
        L.v("notifyStopDiscoveryRsp");
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onStopDiscoveryRsp();
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Overrides
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    protected void onDeviceConnected() {
        L.i("onDeviceConnected");
        super.onDeviceConnected();
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltSensor);
            // Requests the status of every sensor right after registration so the sensor map is
            // refilled; the replies come back as blobs through processPacket.
            sendGetAllSensorStatus();
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void onDeviceNotConnected() {
        L.i("onDeviceNotConnected");
        super.onDeviceNotConnected();
        // On disconnect, each cached sensor gets a removal callback and the map is emptied; the
        // manager status and any pending receivers are left as they are.
        synchronized (ML) {
            for (BSensorStatus sensorStatus : ML.sensors.values()) {
                notifySensorStatusRemoved(sensorStatus);
            }
            ML.sensors.clear();
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // BSensors
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public BSensorManagerStatus getSensorManagerStatus() {
        synchronized (ML) {
            // Null until a manager status reply has been processed.
            return ML.status;
        }
    }

    @Nullable
    @Override
    public BSensorStatus getSensorStatus(int sensorId) {
        synchronized (ML) {
            return ML.sensors.get(sensorId);
        }
    }

    @NonNull
    @Override
    public Map<Integer, BSensorStatus> getSensors() {
        synchronized (ML) {
            // Returns a shallow copy, so callers can iterate it without holding ML; the
            // BSensorStatus values themselves are the same objects as in the map.
            return new HashMap<>(ML.sensors);
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean sendForgetSensor(int sensorId) {
        L.i("sendForgetSensor", sensorId);
        // Pair and forget share one request encoder, and false selects forget.
        return executeWriteCommand(BPairSensorPacket.encodeReq(sensorId, false), Packet.Type.BPairSensorPacket).success();
    }

    @Override
    public boolean sendGetAllSensorStatus() {
        L.i("sendGetAllSensorStatus");
        // Returns only the write's success(); sensor statuses arrive later through processPacket.
        return executeWriteCommand(BSensorStatusPacket.encodeReq(), Packet.Type.BSensorStatusPacket).success();
    }

    @Override
    public boolean sendGetSensorManagerStatus() {
        L.i("sendGetSensorManagerStatus");
        return executeWriteCommand(BSensorManagerStatusPacket.encodeReq(), Packet.Type.BSensorManagerStatusPacket).success();
    }

    @Override
    public boolean sendPairSensor(int sensorId) {
        L.i("sendPairSensor", sensorId);
        return executeWriteCommand(BPairSensorPacket.encodeReq(sensorId, true), Packet.Type.BPairSensorPacket).success();
    }

    @Override
    public boolean sendStartDiscovery() {
        L.i("sendStartDiscovery");
        return executeWriteCommand(BStartDiscoveryPacket.encodeReq(), Packet.Type.BStartDiscoveryPacket).success();
    }

    @Override
    public boolean sendStopDiscovery() {
        L.i("sendStopDiscovery");
        return executeWriteCommand(BStopDiscoveryPacket.encodeReq(), Packet.Type.BStopDiscoveryPacket).success();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Receivers
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private class SensorStatusReceiver extends BlobReceiver {

        /**
         * The blob id this receiver was registered under in ML.sensorReceivers, used by done() to
         * unregister itself.
         */
        private final int blobId;

        private final Logger L = new Logger("BSensorHelper-SensorStatusReceiver");

        public SensorStatusReceiver(int blobId) {
            this.blobId = blobId;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            BSensorStatusImplem status = BSensorStatusPacket.decodeRsp(blob);
            // A null decode is only logged, and the receiver still unregisters below.
            if (status != null) {
                int sensorId = status.getSensorId();
                synchronized (ML) {
                    // A sensor reported neither paired nor available is removed, and its removal
                    // is announced even if it was not in the map. For example, paired=false with
                    // available=true is stored and announced as a status.
                    if (status.isPaired() || status.isAvailable()) {
                        ML.sensors.put(sensorId, status);
                        notifySensorStatus(status);
                    } else {
                        ML.sensors.remove(sensorId);
                        notifySensorStatusRemoved(status);
                    }
                }
            } else {
                L.e("onBlob decodeRsp FAILED");
            }
            // Each outcome ends in done(), so a later blob reusing this id starts a fresh receiver
            // instead of appending to a finished one.
            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            L.e("onBlobDecodeFailed");
            done();
        }

        @Override
        protected void onOutOfSequence(IBlobPacket packet, int expectedSequenceNumber) {
            L.e("onOutOfSequence");
            // An out-of-sequence part abandons the whole blob, and further parts with this blob id
            // start a new receiver in processPacket.
            done();
        }

        void done() {
            // Java monitors are reentrant, so this lock works whether or not the caller already
            // holds ML.
            synchronized (ML) {
                ML.sensorReceivers.remove(blobId);
            }
        }
    }
}
