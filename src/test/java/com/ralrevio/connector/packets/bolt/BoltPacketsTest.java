/*
 * Round-trips the companion protocol packets. One side's encode helpers build the bytes, and
 * Packet.create or the codec decode helpers read them back, field by field. The notification test
 * also rebuilds a multi-part blob the way the receiving characteristic does: first the op code
 * byte, then a blob part, with the final part marked. Other tests cover the wifi permission, the
 * rider name, op codes that give no packet, and the config encoding of time, time zone and locale.
 */
package com.ralrevio.connector.packets.bolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.capabilities.bolt.BoltNotif;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;
import com.ralrevio.connector.packets.bolt.cfg.BCfgPacketUtils;
import com.ralrevio.connector.packets.bolt.notif.BNotifEventCodec;
import com.ralrevio.connector.packets.bolt.notif.BNotifPacket;
import com.ralrevio.connector.packets.bolt.share.BSetRiderNamePacket;
import com.ralrevio.connector.packets.bolt.share.BSharePacket;
import com.ralrevio.connector.packets.bolt.wifi.BAllowWifiPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The companion packets as one side encodes them and the other decodes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BoltPacketsTest {

    @Test
    public void notificationEventTravelsInPartsAndItsAnswerComesBack() {
        String msg = "Incoming call from a long enough name to need several parts";
        // The last argument caps each part at 20 bytes, so a message this long must split into
        // more than one part. The first event value serves only as some valid event.
        Array<byte[]> parts = BNotifEventCodec.encodeReqParts(BoltNotif.BRemoteNotifEvent.values()[0], 9, msg, 20);
        assertTrue(parts.size() > 1);

        // The companion reads each part's op code, then its blob part, as its characteristic does.
        Array<IBlobPacket> blobParts = new Array<>();
        for (int i = 0; i < parts.size(); i++) {
            Decoder d = new Decoder(parts.get(i));
            BNotifPacket.OpCode opCode = BNotifPacket.OpCode.fromCode(d.uint8());
            // Only the final part carries NOTIFEVENTLAST, and the same flag is passed to
            // decodePacketFromRaw as the last-part marker.
            boolean last = i == parts.size() - 1;
            assertEquals(last ? BNotifPacket.OpCode.NOTIFEVENTLAST : BNotifPacket.OpCode.NOTIFEVENT, opCode);
            blobParts.add(BlobUtils.decodePacketFromRaw(d, true, last));
        }
        IBlob blob = BlobUtils.decodeBlobFromPackets(blobParts);
        BNotifEventCodec.Req req = BNotifEventCodec.decodeReq(blob);
        assertEquals(9, req.getId());
        assertEquals(msg, req.getMsg());

        // The answer is decoded through Packet.create for BOLT_NOTIF and comes back as a
        // BNotifEventCodec.Rsp, so the event id, sequence and result can be compared directly.
        Packet rsp = Packet.create(BTLECharacteristic.Type.BOLT_NOTIF,
                BNotifEventCodec.encodeRsp(9, 3, BoltNotif.BNotifEventResult.OK));
        BNotifEventCodec.Rsp decoded = (BNotifEventCodec.Rsp) rsp;
        assertEquals(9, decoded.getEventId());
        assertEquals(3, decoded.getSequence());
        assertEquals(BoltNotif.BNotifEventResult.OK, decoded.getResult());
    }

    @Test
    public void wifiPermissionAndRiderNameRoundTrip() {
        // One encodeReqRsp builds both request and response, and decoding keeps the flag for both
        // true and false.
        BAllowWifiPacket allow = (BAllowWifiPacket) Packet.create(BTLECharacteristic.Type.BOLT_WIFI, BAllowWifiPacket.encodeReqRsp(true));
        assertTrue(allow.isAllowed());
        assertFalse(((BAllowWifiPacket) Packet.create(BTLECharacteristic.Type.BOLT_WIFI, BAllowWifiPacket.encodeReqRsp(false))).isAllowed());

        // The id, name and count travel together, and the decoded packet returns each one
        // unchanged.
        BSetRiderNamePacket name = (BSetRiderNamePacket) Packet.create(BTLECharacteristic.Type.BOLT_SHARE,
                BSetRiderNamePacket.encodeReqRsp(7, "Ann", 2));
        assertEquals(7, name.getId());
        assertEquals("Ann", name.getName());
        assertEquals(2, name.getCount());
    }

    @Test
    public void unknownOrUnansweredOpCodesGiveNoPacket() {
        assertNull(Packet.create(BTLECharacteristic.Type.BOLT_NOTIF, new byte[]{(byte) 0x7F}));
        // Even the op code named UNKNOWN_OP_CODE gives null, on both characteristics.
        assertNull(Packet.create(BTLECharacteristic.Type.BOLT_NOTIF, new byte[]{BNotifPacket.OpCode.UNKNOWN_OP_CODE.getCode(), 0x12}));
        assertNull(Packet.create(BTLECharacteristic.Type.BOLT_SHARE, new byte[]{BSharePacket.OpCode.UNKNOWN_OP_CODE.getCode(), 0x12}));
        // Every op code has its own byte.
        assertEquals(BSharePacket.OpCode.RIDER_LOC, BSharePacket.OpCode.fromCode(BSharePacket.OpCode.RIDER_LOC.getCode()));
    }

    @Test
    public void configTimeLocaleAndZoneSurviveTheWire() {
        // 1700000000000 ms has no millisecond fraction, so the text form below, which has second
        // resolution, can round-trip it exactly.
        final TimeInstant time = TimeInstant.fromMs(1700000000000L);
        final TimeZone zone = TimeZone.getTimeZone("Europe/Paris");
        Encoder encoder = new Encoder();
        // The time info supplies the instant, the zone and a 3600 s offset, and the decode below
        // must return all three.
        BCfgPacketUtils.encodeBBoltTimeInfo(encoder, new BoltCfg.BBoltTimeInfo() {
            @Override
            public TimeInstant getTime() {
                return time;
            }

            @Override
            public TimeZone getTimeZone() {
                return zone;
            }

            @Override
            public int getTimeZoneOffsetSec() {
                return 3600;
            }
        });
        BoltCfg.BBoltTimeInfo info = BCfgPacketUtils.decodeBBoltTimeInfo(new Decoder(encoder.toByteArray()));
        assertEquals(time.asMs(), info.getTime().asMs());
        // The zone comes back by its id, so a zone the codec can index survives the trip.
        assertEquals("Europe/Paris", info.getTimeZone().getID());
        assertEquals(3600, info.getTimeZoneOffsetSec());

        // Fourteen digits, in year, month, day, hour, minute, second order.
        assertEquals("20231114221320", BCfgPacketUtils.encodeTime_yyyyMMddHHmmss(time));
        assertEquals(time.asMs(), BCfgPacketUtils.decodeTime_yyyyMMddHHmmss("20231114221320").asMs());
        // Text that is not a date gives null instead of throwing.
        assertNull(BCfgPacketUtils.decodeTime_yyyyMMdd("not a date"));
        assertEquals(Locale.FRANCE, BCfgPacketUtils.decodeLocale(BCfgPacketUtils.encodeLocale(Locale.FRANCE)));
        // A zone index out of the list reads as UTC.
        assertEquals("UTC", BCfgPacketUtils.getTimeZone(65535).getID());
        // The index of a listed zone resolves back to a zone.
        assertNotNull(BCfgPacketUtils.getTimeZone(BCfgPacketUtils.getTimeZoneIndex(zone)));
    }
}
