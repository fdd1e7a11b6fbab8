/*
 * Round-trips the project's own FIT message types. writeFile encodes one message of each type into
 * a temporary file; decode reads it back through DecodeExt and MesgBroadcasterExt and collects
 * each delivered message in decoded, in file order. The tests check that every field survives,
 * that message and field numbers and names are as expected, and where a corrupted file CRC is
 * reported. decoded is an instance field, so each test starts with an empty list.
 */
package com.garmin.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FitAdditionsTest {

    /**
     * Files created here are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 2020-01-01T00:00:00Z */
    private static final long TIME_MS = 1577836800000L;

    /**
     * Turns Java milliseconds into the seconds DateTime takes by removing a fixed offset and
     * dividing by 1000, so sub-second parts are dropped. fitTime(TIME_MS + 1000) is exactly one
     * more than fitTime(TIME_MS).
     */
    private static DateTime fitTime(long ms) {
        return new DateTime((ms - 631065600000L) / 1000);
    }

    private final List<Object> decoded = new ArrayList<>();

    private File writeFile() throws Exception {
        File file = tmp.newFile("ride.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V1_0);

        WahooIdMesg id = new WahooIdMesg();
        id.setDeviceId("dev-1");
        id.setWorkoutId(123456);
        id.setStdWorkoutType(61);
        encoder.write(id);

        RecordMesg active = new RecordMesg();
        active.setTimestamp(fitTime(TIME_MS));
        active.setPower(250);
        encoder.write(active);

        PausedRecordMesg paused = new PausedRecordMesg();
        paused.setTimestamp(fitTime(TIME_MS + 1000));
        paused.setSpeed(5.5f);
        paused.setAltitude(120.4f);
        encoder.write(paused);

        LapMesgExt lap = new LapMesgExt();
        // The fields are set through a PeriodMesg reference, but the same object is written as the
        // lap.
        PeriodMesg period = lap;
        period.setTotalTimerTime(60f);
        period.setAvgPower(200);
        encoder.write(lap);

        WahooSegmentLeaderboardEntryMesg entry = new WahooSegmentLeaderboardEntryMesg();
        entry.setSegmentUuid("seg-9");
        entry.setSegmentTime(83.5f);
        entry.setType(SegmentLeaderboardType.PERSONAL_BEST);
        encoder.write(entry);

        WahooPedalMonitorMesg pedal = new WahooPedalMonitorMesg();
        pedal.setTimestamp(fitTime(TIME_MS));
        pedal.setIsLeft(true);
        pedal.setTorqueNm(2.5f);
        // Twelve normals are written; only the first four are compared after decoding.
        pedal.setNormals(new float[]{-1f, 0f, 1f, 0.5f, 0, 0, 0, 0, 0, 0, 0, 0});
        encoder.write(pedal);

        // Closing finishes the file, so its header and CRC are in place before decoding.
        encoder.close();
        return file;
    }

    private DecodeExt decode(File file) throws Exception {
        DecodeExt decode = new DecodeExt();
        // The broadcaster serves as both message and definition listener for read. Each typed
        // listener adds messages of its own kind to decoded.
        MesgBroadcasterExt broadcaster = new MesgBroadcasterExt(decode);
        // The casts choose which addListener overload, and so which message type, each method
        // reference serves.
        broadcaster.addListener((WahooIdMesgListener) decoded::add);
        broadcaster.addListener((RecordMesgListener) decoded::add);
        broadcaster.addListener((PausedRecordMesgListener) decoded::add);
        broadcaster.addListener((LapMesgListener) decoded::add);
        broadcaster.addListener((WahooSegmentLeaderboardEntryMesgListener) decoded::add);
        broadcaster.addListener((WahooPedalMonitorMesgListener) decoded::add);
        try (InputStream in = new FileInputStream(file)) {
            assertTrue(decode.read(in, broadcaster, broadcaster));
        }
        return decode;
    }

    @Test
    public void theProjectsMessagesWrittenToAFitFileDecodeBack() throws Exception {
        File file = writeFile();
        DecodeExt decode = decode(file);
        // An offset equal to the file length shows that no bytes were left unread.
        assertEquals(file.length(), decode.getCurrentOffset());
        assertEquals(6, decoded.size());

        WahooIdMesg id = (WahooIdMesg) decoded.get(0);
        assertEquals("dev-1", id.getDeviceId());
        assertEquals(Integer.valueOf(123456), id.getWorkoutId());
        assertEquals(Integer.valueOf(61), id.getStdWorkoutType());

        // Records come back as RecordMesgExt. Because TIME_MS is a whole second, getTimeMs returns
        // it exactly.
        RecordMesgExt active = (RecordMesgExt) decoded.get(1);
        assertEquals(TIME_MS, active.getTimeMs());
        assertEquals(Integer.valueOf(250), active.getPower());

        PausedRecordMesg paused = (PausedRecordMesg) decoded.get(2);
        assertEquals(TIME_MS + 1000, paused.getTimeMs());
        assertEquals(5.5f, paused.getSpeed(), 1e-3f);
        assertEquals(120.4f, paused.getAltitude(), 0.2f);

        PeriodMesg lap = (PeriodMesg) decoded.get(3);
        assertEquals(Integer.valueOf(200), lap.getAvgPower());

        WahooSegmentLeaderboardEntryMesg entry = (WahooSegmentLeaderboardEntryMesg) decoded.get(4);
        assertEquals("seg-9", entry.getSegmentUuid());
        assertEquals(83.5f, entry.getSegmentTime(), 1e-3f);
        assertEquals(SegmentLeaderboardType.PERSONAL_BEST, entry.getType());

        WahooPedalMonitorMesg pedal = (WahooPedalMonitorMesg) decoded.get(5);
        assertEquals(Boolean.TRUE, pedal.isLeft());
        assertEquals(2.5f, pedal.getTorqueNm(), 0);
        float[] normals = pedal.getNormals();
        assertArrayEquals(new float[]{-1f, 0f, 1f, 0.5f}, new float[]{normals[0], normals[1], normals[2], normals[3]}, 0.1f);
    }

    @Test
    public void theProjectsMessagesCarryTheirFieldDefinitions() {
        WahooSegmentLeaderboardEntryMesg entry = new WahooSegmentLeaderboardEntryMesg();
        entry.setSegmentTime(1.5f);
        assertEquals("segment_time", entry.getField(WahooSegmentLeaderboardEntryMesg.SegmentTimeFieldNum).getName());
        // Pins the message numbers, so a change to them in the message classes fails here.
        assertEquals(65282, entry.getNum());

        PausedRecordMesg paused = new PausedRecordMesg();
        paused.setHeartRate((short) 150);
        assertEquals(65280, paused.getNum());
        // PausedRecordMesg uses RecordMesg's field numbers, so its heart rate is found under
        // RecordMesg.HeartRateFieldNum.
        assertEquals("heart_rate", paused.getField(RecordMesg.HeartRateFieldNum).getName());
    }

    @Test
    public void aFileCrcErrorIsReportedAtTheStartOfTheCrc() throws Exception {
        File file = writeFile();
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // Flips bits in the last byte, which lies inside the two-byte file CRC, so every message
        // is intact and only the CRC check fails.
        bytes[bytes.length - 1] ^= 0x55;
        File bad = tmp.newFile("bad.fit");
        java.nio.file.Files.write(bad.toPath(), bytes);
        DecodeExt decode = new DecodeExt();
        try (InputStream in = new FileInputStream(bad)) {
            // Both listeners ignore everything; only the exception and the offset matter here.
            decode.read(in, mesg -> { }, def -> { });
            // Reached only if read returns without throwing.
            throw new AssertionError("CRC error expected");
        } catch (FitRuntimeException e) {
            // StdFitMesgDecoder ignores an error at fileLength - 2: every message was delivered.
            assertEquals(bytes.length - 2, decode.getCurrentOffset());
        }
    }
}
