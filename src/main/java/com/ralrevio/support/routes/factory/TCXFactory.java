/*
 * Reads a TCX course document from a file or stream with an XML pull parser and loads its track
 * points and course points into a RouteImplem.Builder. fromFile opens the file and hands the
 * stream to fromStream, which creates a one-shot TCXParse that walks TrainingCenterDatabase,
 * Courses, Course, Track and Trackpoint elements and skips any other element whole. Crumbs and
 * course points collect in the parser's lists and reach the builder only after the whole document
 * has been read. XML, number-format and I/O errors make the call return false, and the stream is
 * closed in a finally block.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.util.Xml;

import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Convert;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.RouteImplem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless entry point; each call builds a new TCXParse, so parsing state is never shared between
 * calls.
 */
public class TCXFactory {

    @NonNull
    private static final Logger L = new Logger("TCXFactory");

    /**
     * Returns false without parsing when the file cannot be opened; otherwise the result of
     * fromStream, which also takes over closing the opened stream.
     */
    public static boolean fromFile(@NonNull File file, @NonNull RouteImplem.Builder builder) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            L.e("fromFile FileNotFoundException", e);
            e.printStackTrace();
        }

        if (fileInputStream == null)
            return false;

        return fromStream(fileInputStream, builder);
    }

    /**
     * The stream is consumed and closed by parse, so callers must not reuse it afterwards; the
     * builder is only filled when this returns true.
     */
    public static boolean fromStream(@NonNull InputStream inputStream, @NonNull RouteImplem.Builder builder) {
        return new TCXParse(inputStream, builder).parse();
    }

    /**
     * Single-use parser: its lists and the distance flag are never reset between calls to parse,
     * so one instance should parse one stream.
     */
    private static class TCXParse {

        /**
         * Breadcrumbs of the most recently parsed Track element, since parseTrack clears this list
         * each time it starts.
         */
        @NonNull
        private final List <StdCrumb> mCrumbs = new ArrayList <>();

        /**
         * Course points of the most recently parsed Course element, since parseCourse clears this
         * list each time it starts.
         */
        @NonNull
        private final List <CoursePoint> mCoursePoints = new ArrayList <>();

        @NonNull
        final XmlPullParser mParser = Xml.newPullParser();

        /**
         * Set once any accepted Trackpoint lacks DistanceMeters and never cleared, so even one
         * such point makes the builder told to compute distances for the whole crumb list.
         */
        boolean mCalculateDistances;

        @NonNull
        final InputStream mStream;

        @NonNull
        final RouteImplem.Builder mBuilder;

        private TCXParse(@NonNull InputStream inputStream, @NonNull RouteImplem.Builder builder) {
            mStream = inputStream;
            mBuilder = builder;
        }

        /**
         * Returns true only when the whole document was read; builder setters run after parseTcx
         * returns, so a failure part way leaves the builder without crumbs or course points from
         * this stream.
         */
        private boolean parse() {
            try {
                try {
                    // Namespaces are off so elements are matched by their plain local names such
                    // as "Course" regardless of the xmlns the TCX file declares.
                    mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser detect it from the XML declaration or byte
                    // order mark.
                    mParser.setInput(mStream, null);
                    // Moves from START_DOCUMENT to the root element so parseTcx can require it; a
                    // document whose first element is not TrainingCenterDatabase fails there with
                    // XmlPullParserException.
                    mParser.nextTag();
                    parseTcx();

                    // Crumbs that lacked distances were stored with 0 and the flag tells the
                    // builder whether to work them out from the positions.
                    mBuilder.setStdCrumbs(mCrumbs, mCalculateDistances);
                    mBuilder.setCoursePoints(mCoursePoints, true);
                    return true;
                } catch (XmlPullParserException | NumberFormatException e) {
                    L.e("parse", e);
                    e.printStackTrace();
                    return false;
                } catch (IOException e) {
                    L.e("parse", e);
                    e.printStackTrace();
                    return false;
                }
            } finally {
                // Runs on success, on caught errors and on uncaught ones, so the stream is closed
                // in every case; a failure to close is only logged.
                try {
                    mStream.close();
                } catch (IOException e) {
                    L.e("parse (close)", e);
                    e.printStackTrace();
                }
            }
        }

        // Structural methods
        //----------------------------------------------------------------------------------------------------------------

        private void parseTcx() throws XmlPullParserException, IOException {
            // Every structural method follows the same pattern: require the expected start tag,
            // loop until its matching end tag, act on known child elements and skip the rest,
            // leaving the parser on this element's end tag.
            L.v("parseTcx");
            mParser.require(XmlPullParser.START_TAG, null, "TrainingCenterDatabase");
            // Text, comments and whitespace between child elements are ignored; the loop ends at
            // this element's own END_TAG because each child is fully consumed by its handler.
            while (mParser.next() != XmlPullParser.END_TAG) {
                if (mParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = mParser.getName();

                if (name.equals("Courses")) {
                    parseCourses();
                } else {
                    L.v("parseTcx skip", name);
                    skip(mParser);
                }
            }
        }

        /**
         * Dispatches each Course child to parseCourse; with several courses only the last one's
         * points remain, since the lists are cleared per course or track.
         */
        private void parseCourses() throws XmlPullParserException, IOException {
            L.v("parseCourses");
            mParser.require(XmlPullParser.START_TAG, null, "Courses");

            while (mParser.next() != XmlPullParser.END_TAG) {
                if (mParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = mParser.getName();

                if (name.equals("Course")) {
                    parseCourse();
                } else {
                    L.v("parseCourses skip", name);
                    skip(mParser);
                }
            }
        }

        private void parseCourse() throws XmlPullParserException, IOException {
            L.v("parseCourse");

            // Clearing here means course points from an earlier Course are dropped when a later
            // Course is read.
            mCoursePoints.clear();

            mParser.require(XmlPullParser.START_TAG, null, "Course");

            // The label lets a matched case jump straight to the next child, so only unmatched
            // elements fall through to skip.
            outer:
            while (mParser.next() != XmlPullParser.END_TAG) {
                if (mParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = mParser.getName();

                switch (name) {
                    case "Name":
                        L.v("parseCourse read Name");
                        // Called for each Name element, so the last name read wins.
                        mBuilder.setName(readText(mParser, name));
                        continue outer;

                    case "Track":
                        parseTrack();
                        continue outer;

                    case "CoursePoint":
                        // Course points missing a position or PointType come back null and are
                        // left out rather than failing the parse.
                        final CoursePoint coursePoint = readCoursePoint(mParser);
                        if (coursePoint != null)
                            mCoursePoints.add(coursePoint);
                        continue outer;
                }

                L.v("parseCourse skip", name);
                skip(mParser);
            }
        }

        private void parseTrack() throws XmlPullParserException, IOException {
            L.v("parseTrack");

            // Clearing here means crumbs from an earlier Track are replaced by those of a later
            // one.
            mCrumbs.clear();

            mParser.require(XmlPullParser.START_TAG, null, "Track");
            while (mParser.next() != XmlPullParser.END_TAG) {
                if (mParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = mParser.getName();

                if (name.equals("Trackpoint")) {
                    parseTrackPoint();
                } else {
                    L.v("parseTrack skip", name);
                    skip(mParser);
                }
            }
        }

        /**
         * Builds one StdCrumb from a Trackpoint; points without a usable position are logged and
         * dropped, while missing altitude or distance get defaults.
         */
        private void parseTrackPoint() throws XmlPullParserException, IOException {
            mParser.require(XmlPullParser.START_TAG, null, "Trackpoint");

            // Boxed Doubles so an absent child element can be told apart from a value of zero.
            Double latitude = null;
            Double longitude = null;
            Double elevation = null;
            Double distance = null;

            outer:
            while (mParser.next() != XmlPullParser.END_TAG) {
                if (mParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = mParser.getName();

                L.v("readTrackPoint - " + name);

                switch (name) {
                    case "Position":
                        L.v("parseTrackPoint readPosition");
                        final Pair <Double, Double> pair = readPosition(mParser);
                        if (pair != null) {
                            latitude = pair.first;
                            longitude = pair.second;
                        }
                        continue outer;

                    case "AltitudeMeters":
                        L.v("parseTrackPoint AltitudeMeters");
                        final String elevationStr = readText(mParser, name);
                        // An empty element leaves the value null; a non-numeric one throws
                        // NumberFormatException, which parse catches and turns into false for the
                        // whole document.
                        if (elevationStr.length() != 0)
                            elevation = Double.parseDouble(elevationStr);
                        continue outer;

                    case "DistanceMeters":
                        L.v("parseTrackPoint DistanceMeters");
                        final String distanceStr = readText(mParser, name);
                        if (distanceStr.length() != 0)
                            distance = Double.parseDouble(distanceStr);
                        continue outer;
                }

                L.v("parseTrackPoint skip", name);
                skip(mParser);
            }

            // Example: a Trackpoint with Position 45.1/6.2 and no AltitudeMeters or DistanceMeters
            // becomes a crumb with elevation 0 and distance 0, and sets mCalculateDistances.
            if (latitude != null && longitude != null) {

                L.d("parseTrackPoint", latitude, longitude, elevation, distance);

                // Missing altitude is stored as 0 metres since StdCrumb is given plain values.
                if (elevation == null)
                    elevation = 0d;

                // Missing distances are computed later from the crumb positions
                if (distance == null) {
                    distance = 0d;
                    mCalculateDistances = true;
                }

                mCrumbs.add(new StdCrumb(latitude, longitude, elevation, distance));

            } else {
                // A Trackpoint with no Position, or one that readPosition rejected, ends up here
                // and adds no crumb.
                L.e("parseTrackPoint Invalid lat/lon value", "lat", latitude, "lon", longitude);
            }
        }

        /**
         * Returns null unless both coordinates and a PointType were found; Notes is optional and
         * passes through as a null label.
         */
        @Nullable
        private static CoursePoint readCoursePoint(@NonNull XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "CoursePoint");

            Double latitude = null;
            Double longitude = null;
            String typeStr = null;
            String labelStr = null;

            inner:
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                switch (name) {
                    case "Position":
                        L.v("readCoursePoint readPosition");
                        final Pair <Double, Double> pair = readPosition(parser);
                        if (pair != null) {
                            latitude = pair.first;
                            longitude = pair.second;
                        }
                        continue inner;

                    case "PointType":
                        L.v("readCoursePoint PointType");
                        typeStr = readText(parser, name);
                        continue inner;

                    case "Notes":
                        L.v("readCoursePoint Notes");
                        labelStr = readText(parser, name);
                        continue inner;
                }

                L.v("readCoursePoint skip", name);
                skip(parser);
            }

            // A missing PointType also lands in the else branch, even though the log text only
            // shows the coordinates.
            if (latitude != null && longitude != null && typeStr != null) {

                L.d("readCoursePoint", latitude, longitude);

                final CoursePoint.Type type = typeFromTcxType(typeStr);
                // The TCX PointType text is mapped to the app's type; the distance along the route
                // is passed as 0.0 here.
                return new CoursePoint(type, new GeoLocation(latitude, longitude), 0.0, labelStr, null, null);

            } else {
                L.e("readCoursePoint Invalid lat/lon value", "lat", latitude, "lon", longitude);
                return null;
            }
        }

        /**
         * Returns a pair of latitude first, longitude second, or null when either degree element
         * is missing or empty.
         */
        @Nullable
        private static Pair <Double, Double> readPosition(@NonNull XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Position");

            Double lat = null;
            Double lon = null;

            inner:
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                switch (name) {
                    case "LatitudeDegrees":
                        String latStr = readText(parser, name);
                        // An empty LatitudeDegrees element leaves lat null, so readPosition
                        // returns null and the caller drops the point.
                        lat = latStr.isEmpty() ? null : Convert.toDouble(latStr);
                        continue inner;
                    case "LongitudeDegrees":
                        String lonStr = readText(parser, name);
                        lon = lonStr.isEmpty() ? null : Convert.toDouble(lonStr);
                        continue inner;
                }

                L.v("readPosition skip", name);
                skip(parser);
            }

            // Both coordinates are needed; a Position with only one gives null rather than a
            // half-filled pair.
            if (lat != null && lon != null) {
                return new Pair <>(lat, lon);
            } else {
                L.e("readPosition Invalid lat/lon value lat", lat, "lon", lon);
                return null;
            }
        }

        /**
         * Returns the text content of a simple element and leaves the parser on its end tag.
         * Example: <Name>Loop</Name> gives "Loop"; <Name/> or <Name></Name> gives "" because
         * next() returns END_TAG at once.
         */
        @NonNull
        private static String readText(@NonNull XmlPullParser parser, @NonNull String tag)
                throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, tag);
            String result = "";
            // After reading text, nextTag moves to the closing tag; a child element inside the
            // text element makes it fail with XmlPullParserException.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            // Confirms the parser is on this element's end tag, which the calling loop relies on
            // to continue with the next sibling.
            parser.require(XmlPullParser.END_TAG, null, tag);
            return result;
        }

        /**
         * Consumes an element and all its descendants by counting depth, leaving the parser on its
         * end tag. Example: for <Ext><A><B/></A></Ext> depth goes 1, 2 at A, 3 at B, 2, 1, then 0
         * at the end of Ext.
         */
        private static void skip(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
            // Skipping only makes sense from a start tag; calling it elsewhere throws an unchecked
            // exception that parse does not catch.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Text and other events inside the element do not change depth; only start and end
            // tags do.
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

        /**
         * Case-insensitive match on the TCX PointType names; "Generic" and any unrecognised text
         * both map to OTHER, the latter with a warning.
         */
        @NonNull
        private static CoursePoint.Type typeFromTcxType(@NonNull String type) {

            if (type.equalsIgnoreCase("Generic")) {
                return CoursePoint.Type.OTHER;
            } else if (type.equalsIgnoreCase("Summit")) {
                return CoursePoint.Type.SUMMIT;
            } else if (type.equalsIgnoreCase("Valley")) {
                return CoursePoint.Type.VALLY;
            } else if (type.equalsIgnoreCase("Water")) {
                return CoursePoint.Type.WATER;
            } else if (type.equalsIgnoreCase("Food")) {
                return CoursePoint.Type.FOOD;
            } else if (type.equalsIgnoreCase("Danger")) {
                return CoursePoint.Type.WARNING;
            } else if (type.equalsIgnoreCase("Left")) {
                return CoursePoint.Type.LEFT;
            } else if (type.equalsIgnoreCase("Right")) {
                return CoursePoint.Type.RIGHT;
            } else if (type.equalsIgnoreCase("Straight")) {
                return CoursePoint.Type.CONTINUE;
            } else if (type.equalsIgnoreCase("First Aid")) {
                return CoursePoint.Type.FIRST_AID;
            } else if (type.equalsIgnoreCase("4th Category")) {
                return CoursePoint.Type.CLIMB_4TH_CAT;
            } else if (type.equalsIgnoreCase("3rd Category")) {
                return CoursePoint.Type.CLIMB_3RD_CAT;
            } else if (type.equalsIgnoreCase("2nd Category")) {
                return CoursePoint.Type.CLIMB_2ND_CAT;
            } else if (type.equalsIgnoreCase("1st Category")) {
                return CoursePoint.Type.CLIMB_1ST_CAT;
            } else if (type.equalsIgnoreCase("Hors Category")) {
                return CoursePoint.Type.CLIMB_HORS_CAT;
            } else if (type.equalsIgnoreCase("Sprint")) {
                return CoursePoint.Type.SPINT;
            } else {
                // Unknown types do not drop the course point; it is kept with type OTHER.
                L.w("typeFromTcxType unknown type", type);
                return CoursePoint.Type.OTHER;
            }
        }
    }
}
