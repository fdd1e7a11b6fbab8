/*
 * Decodes hand-built device answers and events the way the helpers receive them and checks the
 * fields each packet class exposes. A few tests go the other way and check encoded requests. Most
 * cases go through Packet.create, which picks the packet class by characteristic type. The gym
 * upload packets go through GCUDCP_Packet.create with a Decoder instead. Multi-byte fields in
 * these samples are little-endian, as the expected values show.
 */
package com.ralrevio.connector.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrevio.connector.ConnectorFixtures.bytes;

import android.app.Application;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.data.BTLEDataStream;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.util.gymconn.GymConnUserData;
import com.ralrevio.connector.util.WFTimestamp3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * Device answers and events decoded as the helpers receive them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecodedPacketsTest {

    @Test
    public void motionAnalysisRunningPacket() {
        // Running, motion count and tap counter present; count 5 at 1024 ticks; 2 taps; jerk X/Y/Z.
        MAM_Packet mam = (MAM_Packet) Packet.create(BTLECharacteristic.Type.MOTION_ANALYSIS_MEASUREMENT,
                bytes(1, 0x03, 5, 0x00, 0x04, 2, 0x01, 1, 0, 0, 2, 0, 0, 3, 0, 0));
        assertEquals(ActivityType.RUNNING, mam.getActivityType());
        assertTrue(mam.hasMotionCountInfo());
        assertEquals(5, mam.getMotionCount());
        // The time bytes 0x00 0x04 read little-endian as 0x0400 = 1024.
        assertEquals(1024, mam.getLastMotionEventTime_1024s());
        assertEquals(2, mam.getTapDetectEventCounter());
        // Only jerk fields follow the fixed part, so ground-contact time is absent, and Z, the
        // third value, reads 3.
        MAM_RunningInfo running = (MAM_RunningInfo) mam.getActivityInfo();
        assertTrue(running.hasAccumJerk());
        assertEquals(3, running.getAccumSquaredJerkZ());
        assertFalse(running.hasAccumGroundContactTimeMs());
    }

    @Test
    public void deviceTimeCountsWrapsAndRestartsAfterASilence() {
        // Ticks here run at 1024 per second, which is why 1036 ticks come out at about 1012 ms
        // below. The second argument of each update is the local clock in ms.
        WFTimestamp3 time = new WFTimestamp3(64000, 1024, "test");
        // The first update only anchors device time to the local 10000 ms and reports no wrap.
        assertFalse(time.updateTimestamp(65000, 10000));
        assertEquals(10000, time.getCurrentDeviceTimeMs());
        // 65000 -> 500 wraps: 1036 ticks, about 1012 ms.
        assertTrue(time.updateTimestamp(500, 11000));
        // The counter wraps at 65536, so 65536 - 65000 + 500 = 1036 ticks, and 1036 / 1024 * 1000
        // = 1011.7 ms. Device time becomes 10000 + 1011.7, rounded to 11012.
        assertEquals(1011.7, time.getLastDeviceTimeDeltaMs(), 0.1);
        assertEquals(11012, time.getCurrentDeviceTimeMs());
        // The same count a second time is not a wrap.
        assertFalse(time.updateTimestamp(500, 12000));
        // Longer than the rollover time without a sample: wraps can no longer be counted.
        assertFalse(time.updateTimestamp(1500, 80000));
        // The gap is 80000 - 12000 = 68000 ms, longer than the 65536 / 1024 = 64 s a full counter
        // cycle takes. Device time therefore restarts from the local clock at 80000.
        assertEquals(80000, time.getCurrentDeviceTimeMs());
    }

    @Test
    public void dataTransferChecks() {
        // The CRC-16/CCITT check value.
        assertEquals(0x29B1, BTLEDataStream.computeCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(32, BTLEDataStream.computeHash(new byte[]{1, 2, 3}).length);
    }

    @Test
    public void fitnessMachineUploadAnswersAndIssues() throws Exception {
        // Response to SEND_UPLOAD_CHUNK: success, no error, chunk 258.
        GCUDCPR_ItemUploadPacket chunk = (GCUDCPR_ItemUploadPacket) GCUDCP_Packet.create(new Decoder(bytes(0xFE, 0x20, 0x01, 0, 0x02, 0x01)));
        assertEquals(0x20, chunk.getOpCode());
        assertEquals(0, chunk.getError());
        // The sequence bytes 0x02 0x01 read little-endian as 0x0102 = 258.
        assertEquals(258, chunk.getSeqNumber());
        // An answer to an upload chunk carries no item type, so this is null.
        assertNull(chunk.getItemType());

        // An issue event: level 1, types 2/3, at byte 16 for 4 bytes, with a minimum value of -5.
        GCUDCPE_UploadIssuesPacket issue = (GCUDCPE_UploadIssuesPacket) GCUDCP_Packet.create(new Decoder(
                bytes(0xFD, 0x33, 2, 1, 2, 3, 16, 0, 0, 0, 4, 0, 0x01, -5, -1, -1, -1)));
        assertEquals(GCUDCPE_UploadIssuesPacket.TYPE_ISSUE, issue.getUploadIssuesPacketType());
        // The data index is the four bytes 16, 0, 0, 0, and the minimum is the four bytes -5, -1,
        // -1, -1, which is 0xFFFFFFFB = -5, both little-endian. No maximum is present, so it reads
        // null.
        assertEquals(16, issue.getUploadItemIssue().getIssueLocationDataIndex());
        assertEquals(Integer.valueOf(-5), issue.getUploadItemIssue().getAdditionalInfoMinimumValue());
        assertNull(issue.getUploadItemIssue().getAdditionalInfoMaximumValue());

        // The end of the list carries no issue; an unknown response type is no packet.
        GCUDCPE_UploadIssuesPacket done = (GCUDCPE_UploadIssuesPacket) GCUDCP_Packet.create(new Decoder(bytes(0xFD, 0x33, 0)));
        assertNull(done.getUploadItemIssue());
        assertNull(GCUDCP_Packet.create(new Decoder(bytes(0x42, 0x01))));
    }

    @Test
    public void firmwareUpdateAndConnectionAnswers() {
        DFU4CPR_ValidateFirmwarePacket validate = (DFU4CPR_ValidateFirmwarePacket) Packet.create(
                BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT, bytes(0x10, 0x04, 0x05));
        // The answer is not a success, and its response code decodes to CRC_ERROR.
        assertFalse(validate.successfull());
        assertEquals(DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR, validate.getRspCode());
        // A lone byte decodes to no packet.
        assertNull(DFU4CPR_Packet.create(bytes(0x04)));

        WCCP_ConnectionConfirmPacket confirm = (WCCP_ConnectionConfirmPacket) Packet.create(
                BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT, bytes(0x06, 7, 0x03));
        // The connection id is the byte after the op code, here 7.
        assertEquals(7, confirm.getConnectionId());
        assertEquals(WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED, confirm.getResult());
        WCCP_ConnectionConfirmPacket odd = (WCCP_ConnectionConfirmPacket) Packet.create(
                BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT, bytes(0x06, 7, 0x55));
        // A result byte outside the known values is read as REJECTED instead of failing.
        assertEquals(WCCP_ConnectionConfirmPacket.Result.REJECTED, odd.getResult());
    }

    @Test
    public void powerMeterCrankLengthIsInHalfMillimetres() {
        // Response to REQUEST_CRANK_LENGTH: success, 345 half millimetres; the set request sends the same unit.
        CPMCPSR_GetCrankLengthPacket get = (CPMCPSR_GetCrankLengthPacket) Packet.create(
                BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT, bytes(0x20, 0x05, 0x01, 0x59, 0x01));
        // The bytes 0x59 0x01 read little-endian as 0x0159 = 345, and 345 / 2 = 172.5 mm. Encoding
        // 172.5 gives the same two bytes back after the request op code 0x04.
        assertEquals(172.5, get.getCrankLengthMm(), 0);
        assertArrayEquals(bytes(0x04, 0x59, 0x01), CPMCPSR_SetCrankLengthPacket.encodeRequest(172.5));
    }

    @Test
    public void userDataGoesInTwentyBytePacketsAndTheLastCarriesFinishAndCrc() {
        // Weight (2 bytes), age, gender and a 14-byte name: 18 bytes of user data.
        Array<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(Weight.fromKg(72.5), 30,
                GymConnUserData.FEGender.FEMALE, "Alexandra Smit");
        for (byte[] packet : packets) {
            assertTrue(packet.length <= 20);
        }
        // The size bound applies to every packet, but the flag check applies only to the last one.
        byte[] last = packets.get(packets.size() - 1);
        assertEquals(0x06, last[1] & 0x06); // FINISH and CRC
    }
}
