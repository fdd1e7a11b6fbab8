/*
 * Feeds raw ANT+ pages into CruxSensor and records what it hands to its Parent: decoded packets,
 * advertised capabilities and payloads to send as acknowledged data. In ANT+, device type 120 is
 * heart rate and 11 is bicycle power. The lists are instance fields, so each test starts with them
 * empty.
 */
package com.ralrevio.crux.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.ManualZeroCalibrationResultPacket;
import com.ralrevio.connector.packets.crux.CruxDeltaPacket;
import com.ralrevio.connector.packets.crux.CruxInstantPacket;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorCapabilityType;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxSensorTest {

    private final List<Packet> packets = new ArrayList<>();
    private final List<Integer> capabilities = new ArrayList<>();
    private final List<byte[]> sent = new ArrayList<>();

    private CruxSensor sensor(int antDeviceType) {
        return new CruxSensor(antDeviceType, new CruxSensor.Parent() {
            @Override
            public void onPacket(Packet packet) {
                packets.add(packet);
            }

            @Override
            public void onCapability(int capabilityType) {
                capabilities.add(capabilityType);
            }

            @Override
            public void onSendAcknowledgedData(byte[] payload) {
                sent.add(payload);
            }
        });
    }

    @Test
    public void heartRatePagesGiveRateAndBeats() {
        CruxSensor hr = sensor(120);
        hr.addPacketAnt(1000, new byte[]{0, 0, 0, 0, (byte) 0xF0, (byte) 0xFF, (byte) 254, 120});
        assertTrue(packets.isEmpty()); // the first page only sets the counters
        // 2 beats later, 1024 ticks (1 s) on, across both counters' roll-over
        hr.addPacketAnt(2000, new byte[]{(byte) 0x80, 0, 0, 0, (byte) 0xF0, 0x03, 0, 120});
        // One page gives two packets: first the instant rate, then the beats delta.
        assertEquals(2, packets.size());
        CruxInstantPacket rate = (CruxInstantPacket) packets.get(0);
        assertEquals(CruxDataType.HEARTRATE, rate.getDataType());
        // The rate comes from the counter changes, 2 beats in 1 s, which gives 2.0.
        assertEquals(2.0, rate.getValue(), 1e-9);
        CruxDeltaPacket beats = (CruxDeltaPacket) packets.get(1);
        assertEquals(CruxDataType.HEART_BEATS, beats.getDataType());
        // deltaMs matches the 1000 ms between the two pages.
        assertEquals(1000, beats.getDeltaMs());
        assertEquals(2, beats.getDeltaValue(), 0);
    }

    @Test
    public void powerGivesWorkAndAnswersManualZero() {
        CruxSensor pm = sensor(11);
        pm.addPacketAnt(1000, new byte[]{0x10, 1, (byte) 0xFF, 90, 0x10, 0x27, (byte) 200, 0});
        // The first power page advertises MANUAL_ZERO through onCapability.
        assertEquals(CruxSensorCapabilityType.MANUAL_ZERO, (int) capabilities.get(0));
        packets.clear();
        pm.addPacketAnt(3000, new byte[]{0x10, 3, (byte) 0xFF, 90, (byte) 0xA0, 0x28, (byte) 210, 0}); // +400 W over 2 events
        // The work packet is the last one this page produced.
        CruxDeltaPacket work = (CruxDeltaPacket) packets.get(packets.size() - 1);
        assertEquals(CruxDataType.WORK, work.getDataType());
        assertEquals(400, work.getDeltaValue(), 1e-9); // 200 W for 2 s

        // The request returns true and goes out through onSendAcknowledgedData as one 8-byte
        // payload.
        assertTrue(pm.sendStartManualZeroCalibration());
        assertArrayEquals(new byte[]{1, (byte) 0xAA, -1, -1, -1, -1, -1, -1}, sent.get(0));
        packets.clear();
        // A reply while the request is waiting gives one result packet, here a failed one.
        pm.addPacketAnt(4000, new byte[]{1, (byte) 0xAF, 0, 0, 0, 0, 0, 0});
        assertFalse(((ManualZeroCalibrationResultPacket) packets.get(0)).isSuccess());
        pm.addPacketAnt(5000, new byte[]{1, (byte) 0xAC, 0, 0, 0, 0, 0, 0}); // no request waiting
        // Only the earlier result is there, so the second reply added nothing.
        assertEquals(1, packets.size());
    }
}
