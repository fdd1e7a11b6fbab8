/*
 * Tests RouteFactory.fromFile on GPX, TCX, FIT and Komoot files written to a temporary folder, and
 * RWGPSFactory.fromJson on a parsed JSON object. Each import returns a builder, or null when the
 * content cannot be decoded, and the built route gives name, file type, crumbs, distance, climb
 * and course points. FIT files are made with the FIT SDK encoder: a file id message first, then
 * optional course data and the records. A file whose extension names no format is probed, so its
 * content alone must decide the decoder.
 */
package com.ralrevio.support.routes.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.garmin.fit.CourseMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.File;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.Sport;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.RouteImplem;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Route import: RouteFactory picks the decoder from the file type, the name or by probing, and
 * the decoded crumbs give the route's distance and climb.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RouteFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Three track points 0.001 degree of latitude apart with elevations 100, 110 and 105: about
     * 111 m per step, a 10 m rise and a 5 m drop.
     */
    private static final String GPX = "<?xml version=\"1.0\"?>"
            + "<gpx version=\"1.1\" creator=\"test\"><trk><name>Loop</name><trkseg>"
            + "<trkpt lat=\"45.0\" lon=\"7.0\"><ele>100</ele></trkpt>"
            + "<trkpt lat=\"45.001\" lon=\"7.0\"><ele>110</ele></trkpt>"
            + "<trkpt lat=\"45.002\" lon=\"7.0\"><ele>105</ele></trkpt>"
            + "</trkseg></trk></gpx>";

    /**
     * Course of three points, each with its own distance of 0, 111 and 222 m and altitudes of 200,
     * 220 and 230 m.
     */
    private static final String TCX = "<?xml version=\"1.0\"?>"
            + "<TrainingCenterDatabase><Courses><Course><Name>Hill</Name><Track>"
            + tcxPoint(45.0, 7.0, 200, 0)
            + tcxPoint(45.001, 7.0, 220, 111)
            + tcxPoint(45.002, 7.0, 230, 222)
            + "</Track></Course></Courses></TrainingCenterDatabase>";

    /**
     * Concatenating doubles writes them as 220.0 and so on, the exact text the unreadable-number
     * test replaces.
     */
    private static String tcxPoint(double lat, double lon, double alt, double dist) {
        return "<Trackpoint><Position><LatitudeDegrees>" + lat + "</LatitudeDegrees><LongitudeDegrees>" + lon
                + "</LongitudeDegrees></Position><AltitudeMeters>" + alt + "</AltitudeMeters><DistanceMeters>"
                + dist + "</DistanceMeters></Trackpoint>";
    }

    /**
     * Writes the content as UTF-8 to a new file of that name in the temp folder;
     * try-with-resources closes the stream before the file is read.
     */
    private java.io.File write(String name, String content) throws IOException {
        java.io.File f = tmp.newFile(name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void gpxTrackBecomesRouteWithDistanceAndClimb() throws Exception {
        // No file type is given, so the factory has to choose the decoder itself.
        RouteImplem.Builder builder = RouteFactory.fromFile(write("loop.gpx", GPX), StdRouteProviderType.WAHOO, null);
        assertNotNull(builder);
        RouteImplem route = builder.build();

        assertEquals("Loop", route.getName());
        assertEquals(StdRouteFileType.GPX, route.getStdRouteFileType());
        assertEquals(3, route.getStdCrumbCount());
        // 0.002 degrees of latitude is about 222 m; only the 10 m rise counts as climb.
        assertEquals(222, route.getDistance().asM(), 2);
        assertEquals(10, route.getElevationGain().asM(), 1e-6);
    }

    @Test
    public void tcxCourseKeepsItsOwnDistances() throws Exception {
        RouteImplem.Builder builder = RouteFactory.fromFile(write("hill.tcx", TCX), StdRouteProviderType.WAHOO, null);
        assertNotNull(builder);
        RouteImplem route = builder.build();

        assertEquals("Hill", route.getName());
        assertEquals(StdRouteFileType.TCX, route.getStdRouteFileType());
        assertEquals(3, route.getStdCrumbCount());
        // The third crumb carries the 222 m the file gives.
        assertEquals(222, route.getStdCrumb(2).getDistanceM(0), 1);
    }

    /** A FIT course file's encoder, its file id written. */
    private static FileEncoder courseEncoder(java.io.File f) {
        // Encoder for protocol V1_0; the file id with type COURSE is written before anything else,
        // as FIT files begin with it.
        FileEncoder encoder = new FileEncoder(f, Fit.ProtocolVersion.V1_0);
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(File.COURSE);
        fileId.setManufacturer(Manufacturer.DEVELOPMENT);
        // FIT DateTime counts seconds from the FIT epoch; this is a fixed creation time.
        fileId.setTimeCreated(new DateTime(1000000000L));
        encoder.write(fileId);
        return encoder;
    }

    /** The course's i-th record: 10 s and about 9 m north of the one before. */
    private static RecordMesg record(int i) {
        RecordMesg record = new RecordMesg();
        record.setTimestamp(new DateTime(1000000000L + i * 10));
        // Positions are in semicircles, degrees × 2^31 / 180. Each record adds 1000 semicircles,
        // about 0.000084 degree or 9 m of latitude.
        record.setPositionLat((int) (45.0 / 180.0 * Math.pow(2, 31)) + i * 1000);
        record.setPositionLong((int) (7.0 / 180.0 * Math.pow(2, 31)));
        return record;
    }

    @Test
    public void fitCourseIsDecodedFromRecords() throws Exception {
        java.io.File f = tmp.newFile("course.fit");
        FileEncoder encoder = courseEncoder(f);
        CourseMesg course = new CourseMesg();
        course.setName("Coast");
        course.setSport(Sport.CYCLING);
        encoder.write(course);
        for (int i = 0; i < 3; i++) {
            RecordMesg record = record(i);
            // Altitude 50 + i and distance 100 × i, so record 2 has 52 m and 200 m.
            record.setAltitude(50f + i);
            record.setDistance(100f * i);
            encoder.write(record);
        }
        // close completes the file so the factory can read it.
        encoder.close();

        RouteImplem.Builder builder = RouteFactory.fromFile(f, StdRouteProviderType.WAHOO, null);
        assertNotNull(builder);
        RouteImplem route = builder.build();

        assertEquals("Coast", route.getName());
        assertEquals(3, route.getStdCrumbCount());
        assertEquals(45.0, route.getStdCrumb(0).getGeoLocation().getLatDeg(), 1e-3);
        // Each crumb carries its own record's distance and altitude.
        assertEquals(200, route.getStdCrumb(2).getDistanceM(0), 1e-3);
        assertEquals(52, route.getStdCrumb(2).getElevationM(0), 1e-3);
        // The route's distance equals the last record's 200 m.
        assertEquals(200, route.getDistance().asM(), 1e-3);
    }

    @Test
    public void fitRecordsWithoutAltitudeKeepTheLastOne() throws Exception {
        java.io.File f = tmp.newFile("gap.fit");
        FileEncoder encoder = courseEncoder(f);
        for (int i = 0; i < 3; i++) {
            RecordMesg record = record(i);
            if (i == 0) {
                // Only the first record has altitude and distance; the two after it carry them on.
                record.setAltitude(50f);
                record.setDistance(100f);
            }
            encoder.write(record);
        }
        encoder.close();

        // There is no course message here; the records alone make the route.
        RouteImplem route = RouteFactory.fromFile(f, StdRouteProviderType.WAHOO, null).build();

        // Record 2 has neither field, so its crumb shows the first record's 50 m and 100 m.
        assertEquals(50, route.getStdCrumb(2).getElevationM(0), 1e-3);
        assertEquals(100, route.getStdCrumb(2).getDistanceM(0), 1e-3);
    }

    @Test
    public void tcxWithAnUnreadableNumberIsRejected() throws Exception {
        // The middle point's altitude text becomes a non-number.
        String tcx = TCX.replace("<AltitudeMeters>220.0</AltitudeMeters>", "<AltitudeMeters>n/a</AltitudeMeters>");

        // One unreadable number rejects the whole file: fromFile returns null.
        assertNull(RouteFactory.fromFile(write("odd.tcx", tcx), StdRouteProviderType.WAHOO, null));
    }

    @Test
    public void komootDirectionsKeepTheirCrumbsPastAnIncompleteCoordinate() throws Exception {
        // The second coordinate has no altitude; the direction at index 2 is the third coordinate.
        String tour = "{\"id\":7,\"name\":\"Ridge\",\"sport\":\"racebike\","
                + "\"changed_at\":\"2026-12-01T10:00:00.000+0000\",\"_embedded\":{"
                + "\"coordinates\":{\"items\":[{\"lat\":45.0,\"lng\":7.0,\"alt\":100},"
                + "{\"lat\":45.001,\"lng\":7.0},{\"lat\":45.002,\"lng\":7.0,\"alt\":105},"
                + "{\"lat\":45.003,\"lng\":7.0,\"alt\":110}]},"
                + "\"directions\":{\"items\":[{\"index\":2,\"type\":\"TR\",\"street_name\":\"Main\"}]}}}";

        // Both the Komoot provider and the Komoot JSON file type are given here.
        RouteImplem route = RouteFactory.fromFile(write("ridge.json", tour), StdRouteProviderType.KOMOOT,
                StdRouteFileType.KAMOOT_JSON).build();

        // Four coordinates, one of them without altitude, leave three crumbs.
        assertEquals(3, route.getStdCrumbCount());
        // The course point lies at latitude 45.002, the third input coordinate that index 2 names,
        // even though a coordinate before it was dropped.
        assertEquals(45.002, route.getCoursePoints().get(0).getLocation().getLatDeg(), 1e-9);
    }

    @Test
    public void rwgpsJsonWithoutCoursePointsKeepsItsTrack() throws Exception {
        JSONObject jo = new JSONObject("{\"id\":5,\"name\":\"Flat\",\"track_points\":["
                + "{\"x\":7.0,\"y\":45.0,\"e\":100,\"d\":0},{\"x\":7.0,\"y\":45.001,\"e\":101,\"d\":111}]}");

        // The JSON has no course point list; the builder must still come back with both track
        // points.
        RouteImplem.Builder builder = RWGPSFactory.fromJson(jo, true);

        assertNotNull(builder);
        assertEquals(2, builder.build().getStdCrumbCount());
    }

    @Test
    public void unknownExtensionIsProbedAndGarbageIsRejected() throws Exception {
        // Not GPX, so probing goes on to TCX and stops there.
        RouteImplem.Builder tcx = RouteFactory.fromFile(write("hill.route", TCX), StdRouteProviderType.WAHOO, null);
        assertNotNull(tcx);
        // The probed file is typed TCX.
        assertEquals(StdRouteFileType.TCX, tcx.build().getStdRouteFileType());

        // HTML that is no route format leaves no decoder, so fromFile returns null.
        assertNull(RouteFactory.fromFile(write("junk.route", "<html><body>This is a web page, not a route of any kind.</body></html>"), StdRouteProviderType.WAHOO, null));
    }
}
