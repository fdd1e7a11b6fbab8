/*
 * Handles writes from a connected device on the Bolt notification characteristic and answers only
 * through notifications. Each write starts with an opcode byte. Event opcodes carry parts of a
 * blob, and an EventReceiver per event id gathers them in a lock-guarded map; a complete blob is
 * decoded into a remote event and passed to BNotifManager. The connect-ANCS opcode either reports
 * that ANCS is already set up or starts GATT setup, whose result arrives later through the ANCS
 * manager listener. Unknown or unexpected opcodes get an unknown-opcode reply that echoes the
 * received byte, and start and stop tie the listener's lifetime to the characteristic's.
 */
package com.ralrevio.bolt.service.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;

import com.ralrevio.bolt.service.ancs.BAncsManager;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltNotif.BNotifEventResult;
import com.ralrevio.connector.capabilities.bolt.BoltNotif.BRemoteNotifEvent;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec.Req;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket.OpCode;
import com.ralrevio.support.app.Hockey;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BNotifCharacteristic extends BCharacteristic {

    @NonNull
    private static final Logger LOG = new Logger("BNotifCharacteristic");

    /**
     * Two-byte ANCS connect status reply: the ANCS_CONNECT_STATUS code followed by 1 for failure;
     * rspOk below uses 0 for success.
     */
    @NonNull
    final byte[] rspFail = new byte[]{OpCode.ANCS_CONNECT_STATUS.getCode(), 1};

    @NonNull
    final byte[] rspOk = new byte[]{OpCode.ANCS_CONNECT_STATUS.getCode(), 0};

    /**
     * Turns the asynchronous outcome of setupGatt into an ANCS connect status notification to the
     * peer; it is started and stopped together with this characteristic.
     */
    @NonNull
    private final BAncsManager.Listener mBAncsManagerListener = new BAncsManager.Listener() {

        private final Logger LOG = new Logger("BNotifCharacteristic-BAncsManagerListener");

        @Override
        protected void onSetupFailed() {
            LOG.e("onSetupFailed");
            sendNotif(Packet.Type.BNotifAncsConnectResult, rspFail);
        }

        @Override
        protected void onSetupSuccess() {
            LOG.i("onSetupSuccess");
            sendNotif(Packet.Type.BNotifAncsConnectResult, rspOk);
        }
    };

    /**
     * Serves as the monitor for the receiver map. The write handler and EventReceiver.done both
     * change the map, so every access happens inside synchronized (receiverLock).
     */
    private static class MustLock {

        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, EventReceiver> eventReceivers = new HashMap<Integer, EventReceiver>();
    }

    @NonNull
    private final MustLock receiverLock = new MustLock();

    public BNotifCharacteristic(@NonNull Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_NOTIF);
    }

    @Override
    public byte[] onCharacteristicWriteRequest(@NonNull byte[] value) {

        // An empty write has no opcode, so it is dropped without any reply to the peer.
        if (value.length == 0) {
            LOG.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        final Decoder decoder = new Decoder(value);

        // The byte is read as unsigned, 0 to 255, so an unrecognized value such as 0xF0 becomes
        // 240 and is cast back to the same byte when echoed.
        final int opCodeByte = decoder.uint8();

        final OpCode opCode = OpCode.fromCode(opCodeByte);
        if (opCode == null) {
            LOG.e("<< onCharacteristicWriteRequest unrecognized opCode", opCodeByte);
            final byte[] rsp = new byte[]{OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeByte};
            sendNotif(Packet.Type.BUnknownOpCodePacket, rsp);
            return null;
        }

        LOG.i("<< onCharacteristicWriteRequest", opCode);

        switch (opCode) {
            case NOTIFEVENT:
            case NOTIFEVENTLAST: {
                // The decoder is already past the opcode byte; the last flag marks whether this
                // part ends the blob, which is true only for NOTIFEVENTLAST.
                final IBlobPacket bnp = BlobUtils.decodePacketFromRaw(decoder, true, opCode == OpCode.NOTIFEVENTLAST);
                if (bnp == null) {
                    LOG.e("<< BNotifEventPacket failed to decode part");
                    return null;
                }

                // Without a blob id the part cannot be matched to a receiver, so it is dropped
                // with no reply.
                final Integer expectedId = bnp.getBlobId();
                if (expectedId == null) {
                    LOG.e("onCharacteristicWriteRequest no eventId");
                    return null;
                }

                // One receiver per event id collects the parts of its blob
                synchronized (receiverLock) {
                    // The first part for an id creates its receiver, and later parts reuse it
                    // until done removes it. An id that arrives again after completion starts a
                    // fresh receiver. If addPacket fires callbacks synchronously, done takes the
                    // same monitor again, which is allowed because Java monitors are reentrant.
                    EventReceiver receiver = receiverLock.eventReceivers.get(expectedId);
                    if (receiver == null) {
                        receiver = new EventReceiver(expectedId);
                        receiverLock.eventReceivers.put(expectedId, receiver);
                    }
                    receiver.addPacket(bnp);
                }
                break;
            }

            case CONNECT_ANCS: {
                LOG.i("<< CONNECT_ANCS");
                final BAncsManager bAncsManager = BAncsManager.get();

                // When ANCS is already set up, the acknowledgement and the success status are both
                // sent at once rather than waiting for the listener.
                if (bAncsManager.isSetup()) {
                    final byte[] ancsConnectRsp = new byte[]{
                            OpCode.CONNECT_ANCS.getCode(),
                            (byte) 0,
                    };
                    sendNotif(Packet.Type.BNotifConnectAncs, ancsConnectRsp);
                    sendNotif(Packet.Type.BNotifAncsConnectResult, rspOk);
                } else {
                    // Only the acknowledgement is sent here; success or failure follows from the
                    // listener once setupGatt finishes. With no device, the peer gets no reply at
                    // all.
                    final BluetoothDevice btDevice = getDevice();
                    if (btDevice != null) {
                        bAncsManager.setupGatt(btDevice);
                        final byte[] ancsConnectRsp = new byte[]{
                                OpCode.CONNECT_ANCS.getCode(),
                                (byte) 0,
                        };
                        sendNotif(Packet.Type.BNotifConnectAncs, ancsConnectRsp);
                    } else {
                        LOG.e("onCharacteristicWriteRequest no device");
                    }
                }
                break;
            }

            // These opcodes are recognized but not accepted as requests, so they are answered like
            // an unknown opcode.
            case ANCS_CONNECT_STATUS:
            case UNKNOWN_OP_CODE:
                LOG.e("onCharacteristicWriteRequest unexpected op code", opCode);
                final byte[] rsp = new byte[]{OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeByte};
                sendNotif(Packet.Type.BUnknownOpCodePacket, rsp);
                break;

            default:
                // The default branch also raises an assertion with the opcode name before sending
                // the same unknown-opcode reply.
                Hockey.assert_(opCode.name());
                LOG.e("onCharacteristicWriteRequest unexpected op code", opCode);
                final byte[] rsp2 = new byte[]{OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeByte};
                sendNotif(Packet.Type.BUnknownOpCodePacket, rsp2);
                return null;

        }
        // Every reply travels through sendNotif, so the write request itself always returns null.
        return null;
    }


    @Override
    public void start() {
        super.start();
        // The listener needs the context to start, so it is started after the base class.
        mBAncsManagerListener.start(getContext());
    }

    @Override
    public void stop() {
        super.stop();
        mBAncsManagerListener.stop();
    }

    /**
     * Collects the parts of one event id and sends a reply for each step. It removes itself from
     * the map once the blob completes, fails to decode or arrives out of sequence.
     */
    private class EventReceiver extends BlobReceiver {

        final int eventId;

        public EventReceiver(int eventId) {
            this.eventId = eventId;
        }

        void done() {
            synchronized (receiverLock) {
                receiverLock.eventReceivers.remove(eventId);
            }
        }

        void rsp(@NonNull BNotifEventResult result) {
            // PACKET_RCVD and OK are logged at info level and any other result at error level.
            final boolean ok = result == BNotifEventResult.OK || result == BNotifEventResult.PACKET_RCVD;
            LOG.ie(ok, "<< BNotifEventPacket", eventId, result);
            // The reply carries the event id and the last sequence number seen, so the peer can
            // tell which part is being acknowledged.
            final byte[] rsp = BNotifEventCodec.encodeRsp(eventId, getLastSeq(), result);
            sendNotif(Packet.Type.BNotifEventPacket, rsp);
        }

        @Override
        @NonNull
        protected Logger L() {
            return LOG;
        }

        @Override
        protected void onAdd(IBlobPacket packet, boolean isLast) {
            // Intermediate parts are acknowledged with PACKET_RCVD. The last part gets no reply
            // here; onBlob answers it with OK or DECODE_FAILED.
            if (!isLast) {
                rsp(BNotifEventResult.PACKET_RCVD);
            }
        }

        @Override
        protected void onBlob(@NonNull IBlob blob) {
            // A null Req means the assembled blob did not decode, so DECODE_FAILED is sent and the
            // event is not dispatched.
            final Req req = BNotifEventCodec.decodeReq(blob);
            if (req != null) {
                onRemoteEvent(req.getType(), req.getId(), req.getMsg());
                rsp(BNotifEventResult.OK);
            } else {
                rsp(BNotifEventResult.DECODE_FAILED);
            }
            // Removal comes after the reply, and the receiver is discarded whether or not decoding
            // succeeded.
            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            rsp(BNotifEventResult.DECODE_FAILED);
            done();
        }

        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int expectedSeq) {
            // A part out of order ends the whole event: the receiver is dropped, so further parts
            // with this id start a new receiver.
            rsp(BNotifEventResult.OUT_OF_SEQUENCE);
            done();
        }


    }

    @Override
    @NonNull
    protected Logger L() {
        return LOG;
    }

    private void onRemoteEvent(@NonNull BRemoteNotifEvent type, int id, @NonNull String msg) {
        LOG.i("onRemoteEvent", type, id);
        final BNotifManager bNotifManager = BNotifManager.get();

        switch (type) {
            case CALL_INCOMING:
                bNotifManager.notifyCallIncoming(id, msg);
                break;

            case CALL_ANSWERED:
            case CALL_ENDED:
                // Both an answered and an ended call clear the notification shown for that id.
                bNotifManager.dismissRemoteNotif(id);
                break;

            case CALL_MISSED:
                // A missed call passes no message text, even though msg is available.
                bNotifManager.notifyMissedCall(id, null);
                break;

            case SMS: {
                try {
                    // SMS text is JSON with "from" and "body". optString falls back to null when a
                    // key is absent, so {"from":"x"} yields a null body and nothing is shown.
                    final JSONObject json = new JSONObject(msg);
                    final String from = json.optString("from", null);
                    final String body = json.optString("body", null);
                    if (from == null || body == null) {
                        LOG.e("onRemoteEvent MSG missing data", from, body);
                    } else {
                        bNotifManager.notifySms(id, from, body);
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and the SMS is dropped; the peer still got OK from
                    // onBlob.
                    LOG.e("onRemoteEvent MSG JSONException", e);
                    e.printStackTrace();
                }
                break;
            }
        }
    }

}
