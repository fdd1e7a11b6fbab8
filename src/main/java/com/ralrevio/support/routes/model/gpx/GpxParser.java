/*
 * Reads a GPX document as a stream of pull-parser events, turning each track and route into a
 * Gpx.Track and each waypoint into a CoursePoint. parse sets up the parser and hands it to
 * readGpx, which walks the top-level children and passes each one to a reader for that element.
 * Every reader must be entered with the parser on its own start tag, checked with require, and
 * leaves it on the matching end tag, so the caller's next() moves straight to the following
 * sibling. Unknown elements are consumed whole by skip. Points with missing or unparsable
 * coordinates are dropped instead of failing the whole parse.
 */
package com.ralrevio.support.routes.model.gpx;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.support.routes.model.CoursePoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse a GPX file and convert it to a {@link Gpx}.
 */
public class GpxParser {

    // The use of 'null' is intentional.
    //noinspection ConstantConditions
    private static final String ns = null;

    /**
     * ns stays null, so each require call matches the tag name in any namespace.
     */
    private static final @NonNull Logger L = new Logger("GpxParser");

    /**
     * Parse a GPX file to a {@link Gpx}
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     */
    public static @NonNull Gpx parse(@NonNull InputStream is) throws XmlPullParserException, IOException {
        // The finally block closes the caller's stream on success and on every exception, so the
        // stream cannot be read again after parse returns.
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, names are compared as raw qualified names, so a
            // prefixed element such as gpx:trk falls into the default branches and is skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // null encoding passed here.
            //noinspection NullableProblems
            parser.setInput(is, null);
            // nextTag skips the prolog and whitespace to reach the root start tag, and throws if
            // anything else comes first; readGpx then requires that tag to be gpx.
            parser.nextTag();

            return readGpx(parser);
        } finally {
            is.close();
        }
    }

    /**
     * Read the top-level GPX element.
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     */
    private static @NonNull Gpx readGpx(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Gpx.Track> tracks = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "gpx");

        String metaDataName = null;

        List<CoursePoint> coursePoints = new ArrayList<>();

        // The loop stops at the first end tag seen at this level, which is </gpx>, because each
        // child reader consumes everything up to its own end tag; text and other events between
        // children are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            L.v("readGpx", tagName);

            switch (tagName) {
                case "trk":
                    Gpx.Track track = readTrack(parser);
                    tracks.add(track);
                    break;
                case "metadata":
                    // If the document has more than one metadata element, the last name read wins.
                    metaDataName = readNameFromMetaData(parser);
                    break;
                case "rte":
                    // A route is flattened into a Track with a single segment, so callers receive
                    // routes and tracks in the same list and cannot tell them apart.
                    Gpx.Track route = readRoute(parser);
                    tracks.add(route);
                    break;
                case "wpt":
                    CoursePoint waypoint = readWaypointPoint(parser);
                    // readCoursePoint returns null for a waypoint without usable coordinates, and
                    // such waypoints are left out.
                    if (waypoint != null) {
                        coursePoints.add(waypoint);
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }

        // Return a non-empty name if possible. Pick the first non-empty name.
        String name = null;
        // Track names default to an empty string, so an empty name means the track had none; for
        // example, tracks named "" and "Loop" with metadata name "Ride" give "Loop". The metadata
        // name is used only when no track is named, and it may itself be null.
        for (Gpx.Track track : tracks) {
            String trackName = track.getName();
            if (!trackName.isEmpty()) {
                name = trackName;
                break;
            }
        }
        if (name == null) {
            name = metaDataName;
        }

        L.v("readGpx", name, tracks.size(), "tracks", coursePoints.size(), "coursePoints");
        return new Gpx(name, tracks, coursePoints);
    }

    /**
     * Confirms the parser is on a wpt start tag before the shared reader reads its lat and lon
     * attributes.
     */
    private static @Nullable CoursePoint readWaypointPoint(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "wpt");

        return readCoursePoint(parser);
    }

    /**
     * Returns null when metadata has no name child; an empty name element gives an empty string
     * instead.
     */
    private static @Nullable String readNameFromMetaData(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "metadata");
        String name = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case "name":
                    name = readText(parser, tagName);
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
        return name;
    }

    /**
     * Read a Track to a {@link Gpx.Track}
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     */
    private static Gpx.Track readTrack(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {

        // Starting from an empty string keeps the Track name non-null; if several name elements
        // appear, the last one wins.
        String name = "";
        List<Gpx.TrackSegment> trackSegments = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "trk");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case "name":
                    String str = readText(parser, tagName);
                    if (str != null) {
                        name = str;
                    }
                    break;
                case "trkseg":
                    Gpx.TrackSegment trackSegment = readTrackSegment(parser);
                    // Segments are added even when they hold no points, so the segment count
                    // matches the trkseg elements in the file.
                    trackSegments.add(trackSegment);
                    break;
                default:
                    L.v("trk - " + tagName);
                    skip(parser);
                    break;
            }
        }
        return new Gpx.Track(name, trackSegments);
    }

    /**
     * Read a Route/Course to a {@link Gpx.Track}
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     *                                <rte>
     *                                <number>2<number>
     *                                <rtept lat="40.07056141" lon="-105.18009186">
     *                                </rtept>
     *                                <rtept lat="40.07104110" lon="-105.17974854">
     *                                </rtept>
     *                                </rte>
     */
    private static @NonNull Gpx.Track readRoute(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {

        String name = "";
        ArrayList<Gpx.TrackPoint> trackpoints = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "rte");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            switch (tagName) {
                case "rtept":
                    Gpx.TrackPoint trackpoint = readRoutePoint(parser);
                    if (trackpoint != null) {
                        trackpoints.add(trackpoint);
                    }
                    break;
                case "name":
                    String str = readText(parser, tagName);
                    if (str != null) {
                        name = str;
                    }
                    break;
                // The route number is read and thrown away; readText only accepts plain text, so a
                // number element with nested tags would throw.
                case "number":
                    readText(parser, tagName);
                    break;
                default:
                    L.v("readRoute ignoring rte", tagName);
                    skip(parser);
                    break;
            }
        }

        // All route points go into one segment in document order, and the list is copied into an
        // ArrayList so it can be modified, unlike the fixed-size Arrays.asList view.
        Gpx.TrackSegment trackSegment = new Gpx.TrackSegment(trackpoints);
        Gpx.TrackSegment[] trackSegmentArray = {trackSegment};
        List<Gpx.TrackSegment> trackSegmentList = new ArrayList<>(Arrays.asList(trackSegmentArray));

        return new Gpx.Track(name, trackSegmentList);
    }

    /**
     * Read a TrackSegment to a {@link Gpx.TrackSegment}
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     */
    private static Gpx.TrackSegment readTrackSegment(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {

        ArrayList<Gpx.TrackPoint> trackpoints = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "trkseg");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();

            // Only trkpt children give points; any other child of the segment is skipped whole.
            if (tagName.equals("trkpt")) {
                Gpx.TrackPoint trackpoint = readTrackPoint(parser);
                if (trackpoint != null) {
                    trackpoints.add(trackpoint);
                }
            } else {
                L.v("trkseg - " + tagName);
                skip(parser);
            }
        }
        return new Gpx.TrackSegment(trackpoints);
    }

    private static @Nullable Gpx.TrackPoint readTrackPoint(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "trkpt");
        return readPoint(parser);
    }

    /**
     * Route points share readPoint with track points, so rtept and trkpt are parsed the same way,
     * including the optional ele child.
     */
    private static @Nullable Gpx.TrackPoint readRoutePoint(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "rtept");
        return readPoint(parser);
    }

    private static @Nullable CoursePoint readCoursePoint(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        // Attributes are read before the loop because they are only available while the parser is
        // on the start tag.
        String latStr = parser.getAttributeValue(null, "lat");
        String lonStr = parser.getAttributeValue(null, "lon");

        // The type starts as "other" and is replaced by the mapped text of a name child, so a
        // waypoint's name chooses its type and is not kept as a label.
        CoursePoint.Type type = CoursePoint.getTypeFromGpxString("other");
        String desc = "";

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            switch (tagName) {
                case "name":
                    String name = readText(parser, tagName);
                    if (name != null) {
                        type = CoursePoint.getTypeFromGpxString(name);
                    }
                    break;
                case "desc":
                    desc = readText(parser, tagName);
                    break;
                default:
                    L.v("readRoute ignoring rte", tagName);
                    skip(parser);
                    break;
            }
        }

        // Coordinates are checked only after the loop has consumed all child elements; returning
        // null earlier would leave the parser inside the wpt element and break the caller's loop.
        if (latStr == null || lonStr == null) {
            L.e("readWptPoint no lat/lon", "latStr=" + latStr, "lonStr=" + lonStr);
            return null;
        }

        // A missing attribute and an unparsable one both lead to null and an error log, but in
        // separate checks so the message shows which case happened.
        Double latitude = Convert.toDouble(latStr);
        Double longitude = Convert.toDouble(lonStr);
        if (latitude == null || longitude == null) {
            L.e("readWptPoint invalid lat/lon", "latStr=" + latStr, "lonStr=" + lonStr);
            return null;
        }

        GeoLocation location = new GeoLocation(latitude, longitude);
        return new CoursePoint(type, location, 0.0, desc, null, null);
    }

    private static @Nullable Gpx.TrackPoint readPoint(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {

        String latStr = parser.getAttributeValue(null, "lat");
        String lonStr = parser.getAttributeValue(null, "lon");
        Double elevation = null; // A null is a legit value here, elevation is optional.

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("ele")) {
                String elevationStr = readText(parser, tagName);
                // An empty or missing ele gives a null elevation; otherwise the converted value is
                // used, for example "1609.3" gives 1609.3.
                elevation = (elevationStr == null || elevationStr.length() == 0) ? null : Convert.toDouble(elevationStr);
            } else {
                L.v("trkpt - " + tagName);
                skip(parser);
            }
        }

        // As with waypoints, the point is dropped only after its children have been consumed, so
        // the parser still ends on the point's end tag.
        if (latStr == null || lonStr == null) {
            L.e("readTrackPoint Invalid lat/lon value", "lat", latStr, "lon", lonStr);
            return null;
        }
        Double latitude = Convert.toDouble(latStr);
        Double longitude = Convert.toDouble(lonStr);
        // Unparsable coordinates drop the point without logging, unlike the missing-attribute case
        // above.
        if (latitude == null || longitude == null) {
            return null;
        }
        return new Gpx.TrackPoint(latitude, longitude, elevation);
    }

    /**
     * Parse a simple tag, return its text content.
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     */
    private static @Nullable String readText(@NonNull XmlPullParser parser, @NonNull String tagName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        // Starting with an empty string means an empty element such as <name/> returns "" rather
        // than null.
        String text = "";
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            // nextTag moves from the text to the closing tag; the require below then throws if the
            // element held a nested tag instead of only text.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return text;
    }

    /**
     * Skip a start tag and all up to its matched end tag.
     *
     * @throws IOException            on IO errors
     * @throws XmlPullParserException on parse errors
     */
    private static void skip(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        // skip must start on a start tag; it counts depth up and down, so for
        // <extensions><a/></extensions> the depth goes 1, 2, 1, 0 and the loop stops on the
        // matching end tag, leaving the caller's next() to move past it.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

}
