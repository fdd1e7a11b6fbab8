/*
 * Sends call and message notification events to a connected device over a control-point
 * characteristic, and reports the device's responses to registered listeners. Each public send
 * method funnels into sendNotifEvent, which encodes the event into size-limited parts and writes
 * them one by one with sequence ids derived from the event id. Replies arrive through
 * processPacket, and any event result other than PACKET_RCVD is posted on the callback handler to
 * each listener. The capability is registered on connection only when feature flag 16 is enabled.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class BNotifHelper extends ControlPointHelper implements BoltNotif {

    @NonNull
    private static final Logger L = new Logger("BNotifHelper");

    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    public BNotifHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type type) {
        super(observer, type);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Packet Processing
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case BNotifEventPacket:
                BNotifEventCodec.Rsp rsp = (BNotifEventCodec.Rsp) packet;
                BNotifEventResult result = rsp.getResult();
                // Responses carrying PACKET_RCVD are dropped here; every other result is forwarded
                // to listeners.
                if (result != BNotifEventResult.PACKET_RCVD) {
                    notifyNotifEventRsp(rsp.getEventId(), result);
                }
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

    private void notifyNotifEventRsp(final int eventId, @NonNull final BNotifEventResult result) {
        L.ve(result.ok(), "notifyNotifEventRsp", eventId, result);
        // With no listeners, no runnable is posted at all; otherwise the set is read again inside
        // run(), so listeners added before the runnable executes are included.
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onNotifRsp(eventId, result);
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
        super.onDeviceConnected();
        // With flag 16 off, the base connection handling still runs but BoltNotif is not
        // registered.
        if (Features.isEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltNotif);
        } else {
            L.e("onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // BNotif
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    private boolean sendNotifEvent(@NonNull BRemoteNotifEvent type, int eventId, @Nullable String blob) {
        L.i("sendNotifEvent", type, eventId, blob);
        boolean result = true;

        // A null blob is sent as an empty string, and getMaxPacketSize() is the size limit handed
        // to the codec for splitting.
        Array<byte[]> parts = BNotifEventCodec.encodeReqParts(type, eventId, blob == null? "" : blob, getMaxPacketSize());
        for (int i = 0; i < parts.size(); i++) {
            byte[] part = parts.get(i);
            // Sequence ids combine event id and part index: event 7 split into three parts writes
            // ids 7000, 7001 and 7002.
            int sequenceId = (eventId * 1000) + i;
            // The &= operator does not short-circuit, so every part is written even after a
            // failure; the result is true only if all writes succeed, and true when there are no
            // parts.
            result &= executeWriteCommand(part, Packet.Type.BNotifEventPacket, sequenceId).success();
        }

        return result;
    }

    @Override
    public boolean sendCallIncoming(int eventId, String blob) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_INCOMING, eventId, blob);
    }

    @Override
    public boolean sendCallAnswered(int eventId) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_ANSWERED, eventId, null);
    }

    @Override
    public boolean sendCallEnded(int eventId) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_ENDED, eventId, null);
    }

    @Override
    public boolean sendCallMissed(int eventId) {
        return sendNotifEvent(BRemoteNotifEvent.CALL_MISSED, eventId, null);
    }

    @Override
    public boolean sendMsgReceived(int eventId, String msgFrom, String msgSnippet) {
        try {
            // The message blob is a JSON object with keys from and body; a JSONException returns
            // false without writing anything.
            JSONObject jo = new JSONObject();
            jo.put("from", msgFrom);
            jo.put("body", msgSnippet);
            return sendNotifEvent(BRemoteNotifEvent.SMS, eventId, jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void connectAncs() {
        // The CONNECT_ANCS opcode code is the whole payload, and the write result is discarded, so
        // callers get no success indication.
        executeWriteCommand(BNotifPacket.OpCode.CONNECT_ANCS.getCode(), Packet.Type.BNotifEventPacket);
    }
}
