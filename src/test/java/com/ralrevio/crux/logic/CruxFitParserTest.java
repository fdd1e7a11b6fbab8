/*
 * Round-trips a small FIT activity through CruxFitParser. writeRide encodes a file with the FIT
 * SDK into a temporary folder, and each test subclasses the parser to collect what its
 * onRecordMesg and onLocation hooks receive during parseSync. The first test checks the order of
 * locations, the time conversion and the active flag. The second cuts the file's CRC off, so the
 * check fails under DEFAULT options, yet the same locations are still read with SKIP_HEADER.
 */
package com.ralrevio.crux.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.PausedRecordMesg;
import com.garmin.fit.RecordMesg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.fit.CruxFitParserOptions;
import com.ralrevio.crux.fit.CruxRecordMesgImplem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CruxFitParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The three data messages sit one second apart, starting from this base.
     */
    private static final long T0 = 1000000000L; // FIT seconds

    /**
     * Writes three data messages after the file id: a positioned record at T0, a record at T0 + 1
     * with heart rate and no position, and a paused record at T0 + 2 with a position. Positions
     * are stored as integer semicircles, so they come back only to within the 1e-6 tolerance the
     * asserts use.
     */
    private File writeRide() throws Exception {
        File file = tmp.newFile("ride.fit");
        FileEncoder encoder = new FileEncoder(file, Fit.ProtocolVersion.V1_0);
        encoder.write(new FileIdMesg());
        RecordMesg a = new RecordMesg();
        a.setTimestamp(new DateTime(T0));
        a.setPositionLat((int) Angle.deg_to_semi(45.5));
        a.setPositionLong((int) Angle.deg_to_semi(7.25));
        encoder.write(a);
        RecordMesg noPosition = new RecordMesg();
        noPosition.setTimestamp(new DateTime(T0 + 1));
        noPosition.setHeartRate((short) 120);
        encoder.write(noPosition);
        PausedRecordMesg paused = new PausedRecordMesg();
        paused.setTimestamp(new DateTime(T0 + 2));
        paused.setPositionLat((int) Angle.deg_to_semi(45.6));
        paused.setPositionLong((int) Angle.deg_to_semi(7.3));
        encoder.write(paused);
        // Closing the encoder finishes the file with its trailing CRC, which the second test
        // removes.
        encoder.close();
        return file;
    }

    @Test
    public void recordPositionsComeOutInOrder() throws Exception {
        final List<double[]> locations = new ArrayList<>();
        final List<Boolean> active = new ArrayList<>();
        CruxFitParser parser = new CruxFitParser(writeRide().getPath(), CruxFitParserOptions.DEFAULT) {
            @Override
            protected void onRecordMesg(CruxRecordMesgImplem implem) {
                active.add(implem.isActive());
            }

            @Override
            protected void onLocation(long timeMs, double lat, double lng) {
                locations.add(new double[]{timeMs, lat, lng});
            }
        };
        assertTrue(parser.parseSync());
        // Three records give two locations, because the record without a position produces none.
        assertEquals(2, locations.size());
        // FIT timestamps count seconds from the FIT epoch, so in Unix milliseconds the first one
        // is T0 * 1000 plus the offset between the two epochs.
        assertEquals(T0 * 1000 + 631065600000L, locations.get(0)[0], 0);
        assertEquals(45.5, locations.get(0)[1], 1e-6);
        // The second location is the paused record's, so its longitude is 7.3, not the first
        // record's 7.25.
        assertEquals(7.3, locations.get(1)[2], 1e-6);
        // onRecordMesg ran twice for the three records written, and the second call is the paused
        // record.
        assertEquals(2, active.size());
        assertFalse(active.get(1)); // message 65280 is an inactive record
    }

    @Test
    public void aDamagedFileFailsTheCheckButIsReadWhenSkipped() throws Exception {
        File file = writeRide();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(raf.length() - 2); // drop the CRC
        }
        final List<double[]> locations = new ArrayList<>();
        // With DEFAULT options the truncated file fails, so parseSync reports false.
        assertFalse(new CruxFitParser(file.getPath(), CruxFitParserOptions.DEFAULT).parseSync());
        new CruxFitParser(file.getPath(), CruxFitParserOptions.SKIP_HEADER) {
            @Override
            protected void onLocation(long timeMs, double lat, double lng) {
                locations.add(new double[]{lat, lng});
            }
        }.parseSync();
        // Both positions still arrive under SKIP_HEADER, even though the CRC bytes are gone.
        assertEquals(2, locations.size());
    }
}
