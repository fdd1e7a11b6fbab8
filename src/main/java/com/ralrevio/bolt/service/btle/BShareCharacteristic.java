/*
 * Serves the rider-share BTLE characteristic. Each write starts with an op code that routes it to
 * a handler. The handler decodes the request and applies it to the share-site upload manager or
 * the map's posse manager. Every path returns null, so all answers go out as notifications. Auth
 * data arrives as a multi-part blob. One AuthReceiver per share-site type is kept in a map guarded
 * by ML: it is created on the first part, reset when a sequence 0 repeats, and removed once a
 * final result is sent.
 */
package com.ralrevio.bolt.service.btle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.service.maps.BMapManager;
import com.ralrevio.bolt.service.share.BShareSiteUploadManager;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobReceiver;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.share.BDeleteShareSitePacket;
import com.ralrevio.connector.packets.bolt.share.BGetShareSiteAuthStatusPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderLocationPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.share.BShareAuthDataCodec;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;

import java.util.HashMap;
import java.util.Map;

public class BShareCharacteristic extends BCharacteristic {

    /**
     * Holds state shared by the BTLE write path and the receiver callbacks; every access in this
     * class takes the ML monitor first. There is at most one receiver per share-site type, so
     * uploads for different sites assemble independently.
     */
    private static class MustLock {
        @NonNull
        final Map<BoltShare.BShareSiteType, AuthReceiver> authReceivers = new HashMap<>();
    }

    @NonNull
    private static final Logger L = new Logger("BShareCharacteristic");

    @NonNull
    private final MustLock ML = new MustLock();

    public BShareCharacteristic(@NonNull Parent parent) {
        super(parent, BTLECharacteristic.Type.BOLT_SHARE);
    }

    /**
     * Returns null on every path, so replies go out only as notifications. An empty write is
     * dropped with just a log entry. A code that maps to no op code is echoed back instead: a
     * write starting 0x7F yields a notification of the UNKNOWN_OP_CODE code followed by 0x7F.
     */
    @Override
    public byte[] onCharacteristicWriteRequest(@NonNull byte[] data) {
        if (data.length == 0) {
            L.e("<< onCharacteristicWriteRequest empty request - no data");
            return null;
        }

        Decoder decoder = new Decoder(data);
        // Consumes the leading byte; the same decoder is then handed to the chosen handler, which
        // reads the payload that follows it.
        int opCodeInt = decoder.uint8();

        BSharePacket.OpCode opCode = BSharePacket.OpCode.fromCode(opCodeInt);
        if (opCode == null) {
            L.e("<< onCharacteristicWriteRequest unrecognized opCode", opCodeInt);
            sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[] {BSharePacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt });
            return null;
        }

        L.i("<< onCharacteristicWriteRequest", opCode);

        switch (opCode) {
            case RIDER_NAME:
                return handleReq_RiderName(decoder);
            case RIDER_LOC:
                return handleReq_RiderLocation(decoder);
            case AUTH_DATA:
                return handleReq_AuthData(decoder);
            case DELETE_SHARE_SITE:
                return handleReq_DeleteSite(decoder);
            case GET_AUTH_STATUS:
                return handleReq_GetAuthData(decoder);
            // An explicitly sent UNKNOWN_OP_CODE is not a valid request and gets the same reply as
            // an unrecognised code.
            case UNKNOWN_OP_CODE:
                L.e("onCharacteristicWriteRequest unexpected op code", opCode);
                sendNotif(Packet.Type.BUnknownOpCodePacket, new byte[] {BSharePacket.OpCode.UNKNOWN_OP_CODE.getCode(), (byte) opCodeInt });
                return null;
        }

        // Reached only for an op code that no case above handles, which is flagged through the
        // assert.
        Logger.assert_(opCode.name());
        return null;
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    /**
     * Each call carries one part of an auth blob, keyed by share-site type. The lock covers
     * lookup, creation, reset and addPacket together, so a concurrent done() cannot remove a
     * receiver between fetching it and feeding it a part.
     */
    @Nullable
    private byte[] handleReq_AuthData(@NonNull Decoder decoder) {
        final BShareAuthDataCodec.ReqPart reqPart = BShareAuthDataCodec.decodeReqPart(decoder);
        if (reqPart == null) {
            L.e("<< BShareAuthDataPacket failed to decode part");
            return null;
        }

        final BoltShare.BShareSiteType bsst = reqPart.getShareSiteType();

        synchronized (ML) {
            AuthReceiver authReceiver = ML.authReceivers.get(bsst);

            // The first part seen for a site creates its receiver. Its sequence is not checked
            // here; ordering is left to the receiver, which reports gaps through onOutOfSequence.
            if (authReceiver == null) {
                authReceiver = new AuthReceiver(bsst);
                ML.authReceivers.put(bsst, authReceiver);
            } else {
                final int sequence = reqPart.getSequence();
                // A sequence 0 on an existing receiver means the peer restarted the upload. For
                // parts 0, 1 and then 0 again, the partial data from the first attempt is
                // discarded before the new part 0 is added.
                if (sequence == 0) {
                    L.w("<< BShareAuthDataCodec", bsst, "sequence 0, resetting receiver");
                    authReceiver.reset();
                }
            }

            authReceiver.addPacket(reqPart);    // Will call the AuthReceiver listener when complete

            return null;
        }

    }

    /**
     * Deletes the stored site before echoing the decoded site type back. A request that fails to
     * decode gets no reply at all, only a log entry.
     */
    @Nullable
    private byte[] handleReq_DeleteSite(@NonNull Decoder decoder) {
        final BDeleteShareSitePacket req = BDeleteShareSitePacket.decodeReqRsp(decoder);
        if (req == null) {
            L.e("<< BDeleteShareSitePacket failed to decode req");
            return null;
        }

        final BoltShare.BShareSiteType bsst = req.getSiteType();
        L.i("<< BDeleteShareSitePacket", bsst);

        BShareSiteUploadManager.get().deleteShareSite(bsst);

        byte[] notif = BDeleteShareSitePacket.encodeReqRsp(bsst);
        sendNotif(Packet.Type.BDeleteShareSitePacket, notif);
        return null;
    }

    /**
     * Reports the current auth status for the requested site from the upload manager. An
     * undecodable request is only logged and gets no notification.
     */
    @Nullable
    private byte[] handleReq_GetAuthData(@NonNull Decoder decoder) {
        final BoltShare.BShareSiteType bsst = BGetShareSiteAuthStatusPacket.decodeReq(decoder);
        if (bsst == null) {
            L.e("<< BGetShareSiteAuthStatusPacket failed to decode req");
            return null;
        }

        BoltShare.BAuthStatus authStatus = BShareSiteUploadManager.get().getAuthStatus(bsst);

        byte[] notif = BGetShareSiteAuthStatusPacket.encodeRsp(bsst, authStatus);
        sendNotif(Packet.Type.BGetShareSiteAuthStatusPacket, notif);
        return null;
    }

    /**
     * Moves one rider on the map using the decoded id, timestamp and coordinates, then re-encodes
     * the same four values as the acknowledgement.
     */
    @Nullable
    private byte[] handleReq_RiderLocation(@NonNull Decoder decoder) {
        final BSetRiderLocationPacket req = BSetRiderLocationPacket.decodeReqRsp(decoder);
        if (req == null) {
            L.e("<< BSetRiderLocationPacket failed to decode");
            return null;
        }

        final int id = req.getId();
        final long locationTimeMs = req.getLocationTimeMs();

        final float lat = req.getLat();
        final float lon = req.getLon();

        L.i("<< BSetRiderLocationPacket set rider location", id, locationTimeMs, lat, lon);

        BMapManager.get().getPosseManager().updateWahooligan(id, locationTimeMs, new GeoLocation(lat, lon));

        byte[] notif = BSetRiderLocationPacket.encodeReqRsp(id, locationTimeMs, lat, lon);
        sendNotif(Packet.Type.BSetRiderLocationPacket, notif);
        return null;
    }

    /**
     * The count doubles as a command. For id 7, a total of 0 removes rider 7 and a total of 3 adds
     * rider 7 with the given name. The id test comes first, so 65535 clears everyone whatever the
     * count. The decoded fields are echoed back in every case.
     */
    @Nullable
    private byte[] handleReq_RiderName(@NonNull Decoder decoder) {
        final BSetRiderNamePacket req = BSetRiderNamePacket.decodeReqRsp(decoder);
        if (req == null) {
            L.e("<< BSetRiderNamePacket failed to decode");
            return null;
        }

        final int id = req.getId();
        final String name = req.getName();
        final int total = req.getCount();

        // Id 65535 addresses all riders
        if (id == 65535) {
            L.i("<< BSetRiderNamePacket clear all");
            BMapManager.get().getPosseManager().removeAllWahooligans();
        } else if (total == 0) {
            L.i("<< BSetRiderNamePacket clear rider", id);
            BMapManager.get().getPosseManager().removeWahooligan(id);
        } else {
            L.i("<< BSetRiderNamePacket set rider name", id, name, total);
            BMapManager.get().getPosseManager().addWahooligan(id, name);
        }

        byte[] notif = BSetRiderNamePacket.encodeReqRsp(id, name, total);
        sendNotif(Packet.Type.BSetRiderNamePacket, notif);

        return null;
    }

    /**
     * Collects one share site's auth blob. Progress and the final result are reported as
     * BShareAuthDataPacket notifications carrying the site type and the last sequence received.
     */
    private class AuthReceiver extends BlobReceiver {

        @NonNull
        final BoltShare.BShareSiteType bsst;

        public AuthReceiver(@NonNull BoltShare.BShareSiteType bsst) {
            this.bsst = bsst;
        }

        @NonNull
        @Override
        protected Logger L() {
            return L;
        }

        /**
         * Acknowledges only the parts that leave the blob incomplete. The completing part gets no
         * PACKET_RCVD, so the peer sees the final result instead.
         */
        @Override
        protected void onAdd(IBlobPacket packet, boolean isComplete) {
            if (!isComplete) {
                rsp(BoltShare.BAuthResult.PACKET_RCVD);
            }
        }

        /**
         * A decoded request goes to the upload manager. Accepted data answers OK and then pushes
         * an AUTH status so the peer need not query it; rejected data answers REJECTED. Every
         * outcome ends with done().
         */
        @Override
        protected void onBlob(@NonNull IBlob blob) {
            BShareAuthDataCodec.Req req = BShareAuthDataCodec.decodeReq(blob);

            if (req != null) {
                L.i("======");
                final int stringCount = req.getStringCount();
                // The auth strings are credentials, so only their count is logged
                L.i("<< BShareAuthDataPacket auth strings", stringCount);
                L.i("======");


                final boolean valid = BShareSiteUploadManager.get().updateAuthData(req);

                if (valid) {
                    rsp(BoltShare.BAuthResult.OK);

                    // Send a status update
                    byte[] bytes = BGetShareSiteAuthStatusPacket.encodeRsp(bsst, BoltShare.BAuthStatus.AUTH);
                    sendNotif(Packet.Type.BGetShareSiteAuthStatusPacket, bytes);
                } else {
                    rsp(BoltShare.BAuthResult.REJECTED);
                }
            } else {
                rsp(BoltShare.BAuthResult.DECODING_ERROR);
            }
            // With the receiver removed, the next part for this site, even one with a non-zero
            // sequence, starts a fresh receiver.
            done();
        }

        @Override
        protected void onBlobDecodeFailed() {
            rsp(BoltShare.BAuthResult.DECODING_ERROR);
            done();
        }

        /**
         * A sequence gap aborts the whole upload rather than waiting; the peer has to resend from
         * the start.
         */
        @Override
        protected void onOutOfSequence(IBlobPacket blobPacket, int expSeq) {
            rsp(BoltShare.BAuthResult.OUT_OF_SEQUENCE);
            done();
        }

        /**
         * Takes ML itself. Java monitors are reentrant, so this also works if it runs inside
         * addPacket while handleReq_AuthData still holds the lock.
         */
        void done() {
            synchronized (ML) {
                ML.authReceivers.remove(bsst);
            }
        }

        void rsp(@NonNull BoltShare.BAuthResult authResult) {
            // ok is true only for OK and PACKET_RCVD and is passed to the logger together with the
            // result; a notification is sent for every result.
            boolean ok = (authResult == BoltShare.BAuthResult.OK) || (authResult == BoltShare.BAuthResult.PACKET_RCVD);
            L.ie(ok, "<< BShareAuthDataPacket", bsst, authResult);
            byte[] bytes = BShareAuthDataCodec.encodeRsp(bsst, getLastSeq(), authResult);
            sendNotif(Packet.Type.BShareAuthDataPacket, bytes);
        }

    }

}
