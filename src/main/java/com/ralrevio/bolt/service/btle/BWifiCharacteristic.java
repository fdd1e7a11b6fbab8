/*
 * Serves the Wi-Fi BTLE characteristic. A write's leading op code selects scanning, status,
 * connect, hidden-network connect, forget or allow handling against BWifiManager, and every reply
 * is a notification rather than a return value. Connect requests arrive as multi-part blobs: one
 * ConnectReceiver per network id, held in ML, assembles each, while all hidden-network parts go to
 * a single ConnectHiddenReceiver. Between start() and stop(), a manager listener forwards scan
 * results. onPoll pushes a status notification whenever the polled Wi-Fi state differs from the
 * last one seen.
 */
package com.ralrevio.bolt.service.btle;

import static android.net.wifi.WifiManager.WIFI_STATE_DISABLED;
import static android.net.wifi.WifiManager.WIFI_STATE_DISABLING;
import static android.net.wifi.WifiManager.WIFI_STATE_ENABLED;
import static android.net.wifi.WifiManager.WIFI_STATE_ENABLING;
import static android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.bolt.service.wifi.BWifiManager;
import com.ralrevio.bolt.service.wifi.BWifiNetwork;
import com.ralrevio.bolt.service.wifi.BWifiWakeLock;
import com.ralrevio.bolt.service.wifi.BWifiWakeLockResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.blob.StdBlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.StdBlobResult;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BConnectHiddenWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BConnectWifiCodec;
import com.ralrevio.connector.packets.bolt.wifi.BForgetWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStartWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BStopWifiScanPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiNetworkNamePacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiPacket;
import com.ralrevio.connector.packets.bolt.wifi.BWifiStatusPacket;
import com.ralrevio.support.app.Hockey;

import java.util.Collection;

public class BWifiCharacteristic extends BCharacteristic {

    @NonNull
    private static final Logger L = new Logger("BWifiCharacteristic");

    /**
     * State touched by the write path, the poll and the receiver callbacks; every access in this
     * class holds the ML monitor.
     */
    private static class MustLock {
        @NonNull
        final SparseArray<ConnectReceiver> connectReceivers = new SparseArray<>();

        /**
         * Starts at the int default of 0, so the first poll notifies only if the actual state
         * differs from that value.
         */
        int lastWifiState;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Unlike connect receivers, which exist per network id, this one instance receives every
     * CONNECT_HIDDEN and CONNECT_HIDDEN_LAST part.
     */
    @NonNull
    private final ConnectHiddenReceiver mConnectHiddenReceiver = new ConnectHiddenReceiver();

    public BWifiCharacteristic(@NonNull Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_WIFI);
    }

    // Scan notif
    @NonNull
    private final BWifiManager.Listener mWifiManagerListener = new BWifiManager.Listener() {
        // Called only while the listener is started. The manager supplies both payloads already
        // encoded, and they are forwarded unchanged.
        @Override
        protected void onScanResult(@NonNull byte[] dataBytes, @NonNull byte[] nameBytes) {
            L.i("<< BWifiManager onScanResult");
            sendScanResultNotif(dataBytes, nameBytes, "onScanResult");
        }
    };

    /**
     * For each network the data notification goes before the name notification, the same order
     * used when stored results are replayed on START_SCAN. from only labels the log entry.
     */
    private void sendScanResultNotif(@NonNull byte[] dataBytes, @NonNull byte[] nameBytes, @NonNull String from) {
        L.i("sendScanResultNotif", from);
        sendNotif(Packet.Type.BWifiNetworkDataPacket, dataBytes);
        sendNotif(Packet.Type.BWifiNetworkNamePacket, nameBytes);
    }


    /**
     * Builds the status from the manager's current values, not from lastWifiState. Unless Wi-Fi is
     * enabled, scanning is reported false and the signal level 0. A network name notification
     * follows only when an SSID is present, encoded to fit the current maximum packet size.
     */
    private void notifyWifiStatusChanged() {
        L.i("notifyWifiStatusChanged");

        BWifiManager wifiManager = BWifiManager.get();

        boolean userAllowed = wifiManager.isUserAllowed();
        int wifiState = wifiManager.getWifiState("BWifiCharacteristic-notifyWifiStatusChanged");
        int connectionState = wifiManager.getConnectionState();

        switch (wifiState) {
            case WIFI_STATE_UNKNOWN:
            case WIFI_STATE_ENABLING:
            case WIFI_STATE_DISABLING:
            case WIFI_STATE_DISABLED: {
                BWifiStatusPacket.Rsp wifiStatus = new BWifiStatusPacket.Rsp(userAllowed, wifiState, connectionState, false, 0);
                sendNotif(Packet.Type.BWifiStatusPacket, wifiStatus.encodeRsp());
                break;
            }
            case WIFI_STATE_ENABLED: {
                BWifiStatusPacket.Rsp wifiStatus = new BWifiStatusPacket.Rsp(userAllowed, wifiState, connectionState,
                        wifiManager.isScanning(),
                        wifiManager.getCurrentSignalLevel());
                sendNotif(Packet.Type.BWifiStatusPacket, wifiStatus.encodeRsp());
                break;
            }
            // Any state outside the five listed constants throws, and the error propagates to the
            // caller, for example out of onPoll.
            default:
                throw new AssertionError();
        }

        // Connected network name
        String ssid = wifiManager.getCurrentSsid();
        if (ssid != null) {
            BWifiNetworkNamePacket.Rsp networkName = new BWifiNetworkNamePacket.Rsp(255, ssid);
            int maxPacketSize = BBtleManager.get().getMaxPacketSize();
            sendNotif(Packet.Type.BWifiNetworkNamePacket, networkName.encodeRsp(maxPacketSize));
        }
    }

    /**
     * Runs the base poll first, then compares the actual state with the last one seen. Check,
     * notify and update sit in one lock so two polls cannot both report the same change. A change
     * from enabling to enabled sends one status and stores enabled; later polls stay silent until
     * the state changes again.
     */
    @Override
    void onPoll(long pollSequence) {
        super.onPoll(pollSequence);

        int wifiState = BWifiManager.get().getActualState("BWifiCharacteristic-onPoll");

        synchronized (ML) {
            if (ML.lastWifiState != wifiState) {
                notifyWifiStatusChanged();
                // Stored only after notifying, so if building the status throws, the state is not
                // recorded and the next poll tries again.
                ML.lastWifiState = wifiState;
            }
        }
    }

    /**
     * Returns null on every path. Empty writes are only logged, while an unmapped op code is
     * answered with UNKNOWN_OP_CODE followed by the received byte.
     */
    @Override
    public byte[] onCharacteristicWriteRequest(@NonNull byte[] data) {
        if (data.length == 0) {
            L.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        Decoder decoder = new Decoder(data);
        int opCodeInt = decoder.uint8();

        BWifiPacket.OpCode opCode = BWifiPacket.OpCode.fromCode(opCodeInt);
        if (opCode == null) {
            L.e("<< onCharacteristicWriteRequest unrecognized opCode", opCodeInt);
            sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[] { (byte) BWifiPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt });
            return null;
        }

        L.i("<< onCharacteristicWriteRequest", opCode);

        BWifiManager wifiManager = BWifiManager.get();

        switch (opCode) {
            // Scanning is driven by the WIFI_SCAN wake lock. The OK/FAILED reply goes out before
            // any results. On success every stored result is replayed at once, so the peer need
            // not wait for the next scan; a null collection sends no results.
            case START_SCAN: {
                boolean ok = BWifiWakeLockResult.isResultOk(wifiManager.registerWakeLock(BWifiWakeLock.WIFI_SCAN));

                BoltWifi.BStartScanResult result = ok ? BoltWifi.BStartScanResult.OK : BoltWifi.BStartScanResult.FAILED;
                byte[] bytes = BStartWifiScanPacket.encodeRsp(result);
                sendNotif(Packet.Type.BStartWifiScanPacket, bytes);

                if (ok) {
                    // Send stored scan results
                    int maxPktSize = BBtleManager.get().getMaxPacketSize();
                    Collection<BWifiNetwork> scanResults = BWifiManager.get().getScanResults();
                    if (scanResults != null) {
                        for (BWifiNetwork wifiNetwork: scanResults) {
                            sendScanResultNotif(wifiNetwork.getDataPacket().encodeRsp(),
                                    wifiNetwork.getNamePacket().encodeRsp(maxPktSize), "start-scan");
                        }
                    }
                }

                return null;
            }
            case STOP_SCAN: {
                // Always answers OK; the outcome of releasing the wake lock is not checked.
                wifiManager.deregisterWakeLock(BWifiWakeLock.WIFI_SCAN);

                byte[] bytes = BStopWifiScanPacket.encodeRsp(BoltWifi.BStopScanResult.OK);
                sendNotif(Packet.Type.BStopWifiScanPacket, bytes);

                return null;
            }
            case WIFI_STATE: {
                notifyWifiStatusChanged();
                return null;
            }
            // Parts are grouped by their blob id, which also serves as the network id, and a part
            // without one is dropped without a reply. As with auth uploads, a sequence 0 on an
            // existing receiver restarts assembly. Lookup, create and add run under ML, so done()
            // cannot remove the receiver in between.
            case CONNECT: {
                IBlobPacket reqPart = BConnectWifiCodec.decodeReqPart(decoder);
                if (reqPart == null) {
                    L.e("<< BConnectWifiPacket failed to decode part");
                    return null;
                }

                Integer wifiId = reqPart.getBlobId();
                if (wifiId == null) {
                    L.e("<< BConnectWifiPacket missing ID");
                    return null;
                }


                synchronized (ML) {
                    ConnectReceiver receiver = ML.connectReceivers.get(wifiId);
                    if (receiver == null) {
                        receiver = new ConnectReceiver(wifiId);
                        ML.connectReceivers.put(wifiId, receiver);
                    } else {
                        final int sequence = reqPart.getSequence();
                        if (sequence == 0) {
                            L.w("<< BConnectWifiPacket", wifiId, "sequence 0, resetting receiver");
                            receiver.reset();
                        }
                    }
                    receiver.addPacket(reqPart); // Will call the ConnectReceiver listener when complete
                    return null;
                }
            }
            // Both op codes go to the single hidden receiver along with the raw op code, since
            // that receiver was built knowing both codes.
            case CONNECT_HIDDEN:
            case CONNECT_HIDDEN_LAST: {
                boolean wasOk = mConnectHiddenReceiver.addPacket(opCodeInt, decoder);
                L.ve(wasOk, "<< BConnectHiddenWifi addPacket", ToString.ok(wasOk));
                return null;
            }
            // The reply carries the network id and whatever forget returns, so the peer gets a
            // response whether or not the network was forgotten.
            case FORGET: {
                BForgetWifiPacket.Req req = BForgetWifiPacket.decodeReq(decoder);

                if (req == null) {
                    L.e("<< BForgetWifiPacket failed to decode packet");
                    return null;
                }

                int wifiId = req.getWifiNetworkId();
                L.i("<< BForgetWifiPacket", wifiId);

                byte[] bytes = BForgetWifiPacket.encodeRsp(wifiId, wifiManager.forget(wifiId));
                sendNotif(Packet.Type.BForgetWifiPacket, bytes);
                return null;
            }
            // The reply reports the manager's value read back after the update rather than the
            // requested one, so the peer sees the setting that actually took effect.
            case ALLOW: {
                BAllowWifiPacket req = BAllowWifiPacket.decodeReqRsp(decoder);

                if (req == null) {
                    L.e("<< BAllowWifiPacket failed to decode packet");
                    return null;
                }

                // Update user allowed
                wifiManager.setUserAllowed(req.isAllowed());

                // Send user allowed status
                byte[] bytes = BAllowWifiPacket.encodeReqRsp(wifiManager.isUserAllowed());
                sendNotif(Packet.Type.BAllowWifiPacket, bytes);

                return null;
            }
            // These op codes exist but are not accepted as requests, so they get the same
            // unknown-op-code reply as unrecognised bytes.
            case CONNECT_HIDDEN_RSP:
            case WIFI_NETWORK_DATA:
            case WIFI_NETWORK_NAME:
            case UNKNOWN_OP_CODE:
                L.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[] { (byte) BWifiPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt });
                return null;
        }

        // Reached only for an op code that none of the cases handles; after the assert it is
        // answered like an unknown code.
        Hockey.assert_(opCode.name());

        L.e("onCharacteristicWriteRequest unexpected op code", opCode);
        sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[] { (byte) BWifiPacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt });
        return null;
    }


    /**
     * The listener starts after the base start and stops after the base stop, which bounds when
     * scan results can be forwarded.
     */
    @Override
    public void start() {
        super.start();

        Context context = getContext();

        mWifiManagerListener.start(context);
    }

    @Override
    public void stop() {
        super.stop();

        mWifiManagerListener.stop();
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Assembles one network's connect blob. Every response carries the network id and the last
     * sequence received, so the peer can match it to its parts.
     */
    private class ConnectReceiver extends BlobReceiver {

        final int wifiId;

        public ConnectReceiver(int wifiId) {
            this.wifiId = wifiId;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        /**
         * Only parts that leave the blob incomplete get PACKET_RCVD; the final part is answered by
         * the connect result.
         */
        @Override
        protected void onAdd(IBlobPacket packet, boolean isComplete) {
            if (!isComplete) {
                rsp(BoltWifi.BConnectResult.PACKET_RCVD);
            }
        }

        /**
         * The decoded password goes to the manager with this receiver's network id, and the
         * manager's result is sent as is; a decode failure answers DECODING_ERROR. Either way
         * done() follows, so a new request for the same id starts fresh.
         */
        @Override
        protected void onBlob(@NonNull IBlob blob) {
            BConnectWifiCodec.Req req = BConnectWifiCodec.decodeReq(blob);

            if (req != null) {
                L.i("<< BConnectWifiPacket", req);
                BoltWifi.BConnectResult result = BWifiManager.get().connect(wifiId, req.getPassword());
                rsp(result);
            } else {
                rsp(BoltWifi.BConnectResult.DECODING_ERROR);
            }
            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            rsp(BoltWifi.BConnectResult.DECODING_ERROR);
            done();
        }

        /**
         * A sequence gap aborts the connect; the peer has to restart from sequence 0.
         */
        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int expSeq) {
            rsp(BoltWifi.BConnectResult.OUT_OF_SEQUENCE);
            done();
        }

        /**
         * ok is true only for OK and PACKET_RCVD and goes to the logger with the result; every
         * call also emits a BConnectWifiPacket notification.
         */
        void rsp(@NonNull BoltWifi.BConnectResult result) {
            boolean ok = (result == BoltWifi.BConnectResult.OK) || (result == BoltWifi.BConnectResult.PACKET_RCVD);
            L.ie(ok, ">> BConnectWifiPacket", wifiId, result);
            byte[] bytes = BConnectWifiCodec.encodeRsp(wifiId, getLastSeq(), result);
            sendNotif(Packet.Type.BConnectWifiPacket, bytes);
        }

        /**
         * Synchronizing on ML again is allowed because monitors are reentrant, even if this runs
         * inside addPacket under the caller's lock.
         */
        private void done() {
            synchronized (ML) {
                ML.connectReceivers.remove(wifiId);
            }
        }
    }

    /**
     * Handles hidden-network connects through the standard blob receiver, configured with the
     * part, last-part and response op codes. onBlob returns a result instead of sending it, and
     * sendRsp is the only route out, as a BConnectHiddenWifiRsp notification.
     */
    private class ConnectHiddenReceiver extends StdBlobReceiver {

        /**
         * A separate logger name keeps hidden-connect entries apart from the outer class's.
         */
        @NonNull
        private final Logger L = new Logger("BWifiCharacteristic-ConnectHiddenReceiver");

        protected ConnectHiddenReceiver() {
            super(BWifiPacket.OpCode.CONNECT_HIDDEN.getCode(), BWifiPacket.OpCode.CONNECT_HIDDEN_LAST.getCode(), BWifiPacket.OpCode.CONNECT_HIDDEN_RSP.getCode());
        }

        /**
         * Passes the decoded SSID and password to the manager and encodes its result; an
         * undecodable blob maps to DECODING_ERROR without contacting the manager.
         */
        @NonNull
        @Override
        protected StdBlobResult onBlob(int requestId, int lastSeq, @NonNull IBlob blob) {
            BConnectHiddenWifiCodec.Req req = BConnectHiddenWifiCodec.decodeReq(blob);

            if (req != null) {
                return BConnectHiddenWifiCodec.encodeRsp(BWifiManager.get().connectHidden(req.getSsid(), req.getPassword()));
            } else {
                return StdBlobResult.DECODING_ERROR;
            }
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        @Override
        protected void sendRsp(@NonNull byte[] bytes) {
            sendNotif(Packet.Type.BConnectHiddenWifiRsp, bytes);
        }
    }

}
