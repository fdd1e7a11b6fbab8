/*
 * Turns route data in a provider JSON format into RouteImplem.Builder objects. It does this either
 * by streaming a file with JsonReader or, on the deprecated path, from an already parsed
 * JSONObject. The three public file decoders open a reader, find the route object or objects, and
 * hand each to readNextRoute. readNextRoute collects summary fields, and optionally track points
 * and course points, then builds a result only when both an id and a name were seen. Course points
 * from both paths go through the same createCoursePoint, which maps the provider type string and
 * then drops or splits the instruction text into a road name and a roundabout exit using the class
 * patterns. Every method is static, and the only shared state is the set of immutable compiled
 * patterns.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.RouteImplem;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//    Description: The following "regular" expressions (regexes) are structured to help us parse
//    ------------
//    route instructions as provided by the RideWithGPS API. This is an example of the format:
//
//    "rwgps": {
//          "course_points": [
//            {
//              "x": -122.037342,
//              "y": 37.256416,
//              "d": 48415.713,
//              "t": "continue",
//              "n": "When Track is complete. Return to Sunnyvale High School to complete the ride with a special ride sticker."
//            },
//            {
//              "x": -122.037233,
//              "y": 37.256231,
//              "d": 48418.613,
//              "t": "continue",
//              "n": "Sunnyvale"
//            },
//            {
//              "x": -122.029310,
//              "y": 37.255908,
//              "d": 48593.713,
//              "t": "danger",
//              "n": "DNA Lab near here."
//            }
//          ]
//    }
//
//    Potential formats for the instructions:
//    (1) Instruction: "(Continue onto | becomes | to stay on | to continue on) Some major street name"
//        Example: "Continue onto State Route 35"
//                 "Ocean Ave becomes State Route 35"
//                 "Ocean Ave to stay on State Route 35"
//                 "Ocean Ave to continue on State Route 35"
//    (2) Instruction: "(Continue onto | onto | toward) Some street name or a generic location"
//        Example: "Continue onto State Route 35 toward San Francisco"
//    (3) Instruction: "Some street name or a generic location (toward) Some street name or a generic location"
//        Example: "State Route 35 toward San Francisco"
//    (4) Instruction: "(slight right | right | sharp right | slight left | left | sharp left) onto Some major street name"
//        Example: "slight right onto State Route 35"

public class RWGPSFactory {

    /**
     * Log tag passed to every Log call in this class.
     */
    @NonNull
    private static final String TAG = "RWGPSFactory";

    /**
     * The keyword patterns are applied with find(), so the keyword may appear anywhere in the
     * text, and each captures everything after it to the end. In the onto pattern the first group
     * is lazy, so with several " onto " the split falls at the first one.
     */
    private static final Pattern REGEX_ONTO_PATTERN = Pattern.compile("(.*?) onto (.*)");
    private static final Pattern REGEX_BECOMES = Pattern.compile("becomes (.*)");
    private static final Pattern REGEX_CONTINUE_ONTO = Pattern.compile("Continue onto (.*)");
    private static final Pattern REGEX_TOWARD = Pattern.compile("toward (.*)");
    private static final Pattern REGEX_TO_STAY_ON = Pattern.compile("to stay on (.*)");
    private static final Pattern REGEX_TO_CONTINUE_ON = Pattern.compile("to continue on (.*)");

    // A roundabout/traffic circle instruction followed by an exit number and a location where it
    // exits
    private static final Pattern REGEX_1 =
            Pattern.compile("At (roundabout|traffic circle), take exit (.*?) onto (.*)");
    // A roundabout/traffic circle instruction followed by an exit number
    private static final Pattern REGEX_2 =
            Pattern.compile("At (roundabout|traffic circle), take exit (.*)");
    // A roundabout/traffic circle instruction followed by an exit number and the street name it
    // exits onto
    private static final Pattern REGEX_3 = Pattern
            .compile("At the (roundabout|traffic circle), take the ([1-9]).*?exit onto (.*)");
    // a roundabout/traffic circle instruction followed by an exit number and the street name of its exit
    private static final Pattern REGEX_4 = Pattern
            .compile("At the (roundabout|traffic circle), take the ([1-9]).*?exit and stay on (.*)");
    // a roundabout/traffic circle instruction followed by turn and the direction such as onto
    // West Fremont Ave
    private static final Pattern REGEX_5 = Pattern
            .compile("At the (roundabout|traffic circle), turn (.*?) onto (.*)");

    //--------------------------------------------------------------------------------------------
    // Load
    //--------------------------------------------------------------------------------------------

    @Nullable
    public static RouteImplem.Builder decodeRouteFile(@NonNull File file, boolean withCrumbs) {
        // Returns a builder for the single route in the file. It returns null when the file cannot
        // be opened or parsed, or when the route lacks an id or a name. Errors are logged and
        // swallowed, never thrown to the caller. withCrumbs decides whether track points and
        // course points are read or skipped.
        Log.v(TAG, "decodeRouteFile", file, "loadDetail=" + withCrumbs);

        JsonReader jsonReader = null;
        RouteImplem.Builder builder = null;
        try {

            jsonReader = new JsonReader(new FileReader(file));

            jsonReader.beginObject(); // {

            while (jsonReader.hasNext()) {
                switch (JsonHelper.nextName(jsonReader)) {
                    case "id":
                        // Old format
                        Log.v(TAG, "decodeRouteFile decoding old format");
                        int id = jsonReader.nextInt();
                        // In the old layout the route fields sit beside "id" in the top object, so
                        // readNextRoute reads every remaining member of that same object and the
                        // loop then ends. Any member that came before "id" was already skipped by
                        // the default branch and is never seen.
                        builder = readNextRoute(jsonReader, id, withCrumbs);
                        break;
                    case "route":
                        Log.v(TAG, "decodeRouteFile decoding new format");
                        // The new layout nests the route under "route". readNextRoute reads only
                        // the members, so the braces are opened and closed here around the call.
                        jsonReader.beginObject(); // {
                        builder = readNextRoute(jsonReader, null, withCrumbs);
                        jsonReader.endObject(); // }
                        break;
                    default:
                        // skipValue consumes the whole value, nested objects and arrays included,
                        // which keeps the reader aligned for the next name.
                        jsonReader.skipValue();
                        break;
                }
            }

            jsonReader.endObject(); // }
        } catch (Exception e) {
            // Any failure lands here, such as a missing file, malformed JSON or a token of the
            // wrong type. builder stays null unless it was assigned before the failure; for
            // example, an error at the closing endObject still returns the route already parsed.
            Log.e(TAG, "decodeRouteFile Exception", e);
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file on success and on failure alike. Closing a
            // JsonReader also closes the Reader it wraps.
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.ve(TAG, builder != null, "decodeRouteFile", builder);
        return builder;
    }

    /**
     * Streams a response whose "results" array holds route objects directly. Each valid builder is
     * passed to callback as soon as it is parsed, and the method returns how many were passed.
     * Entries without an id or a name are skipped and not counted. On an error, parsing stops, the
     * callbacks already made stand, and the partial count is returned. For example, a failure on
     * the fourth entry after three valid ones returns 3.
     */
    public static int decodeRoutes(@NonNull File file,
                                   @NonNull RouteImplem.BuilderCallback callback) {
        JsonReader jsonReader = null;
        int count = 0;
        try {

            jsonReader = new JsonReader(new FileReader(file));

            jsonReader.beginObject(); // {

            while (jsonReader.hasNext()) {
                switch (JsonHelper.nextName(jsonReader)) {
                    case "results":
                        // [
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {

                            // {
                            jsonReader.beginObject();
                            // Passing false makes readNextRoute skip track_points and
                            // course_points with skipValue, so only summary fields are read for
                            // each listed route.
                            RouteImplem.Builder builder = readNextRoute(jsonReader, null, false);
                            if (builder != null) {
                                callback.onBuilder(builder);
                                count++;
                            }
                            // readNextRoute stops before the closing brace, so it is consumed here
                            // before the next entry's beginObject.
                            jsonReader.endObject();
                            // }
                        }
                        jsonReader.endArray();
                        // ]

                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }

            jsonReader.endObject(); // }
        } catch (Exception e) {
            Log.e(TAG, "decodeRoutes Exception", e);
            e.printStackTrace();
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return count;
    }

    /**
     * Works like decodeRoutes, except that each "results" item is a wrapper object whose "route"
     * member holds the route. Other wrapper members are skipped, and a wrapper without "route"
     * adds nothing and is not counted.
     */
    public static int decodePinnedRoutes(@NonNull File file,
                                         @NonNull RouteImplem.BuilderCallback callback) {
        JsonReader jsonReader = null;
        int count = 0;
        try {

            jsonReader = new JsonReader(new FileReader(file));

            jsonReader.beginObject(); // {

            while (jsonReader.hasNext()) {
                switch (JsonHelper.nextName(jsonReader)) {
                    case "results":
                        // [
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            // {
                            jsonReader.beginObject();

                            // Iterates over the wrapper's members; only "route" is decoded.
                            while (jsonReader.hasNext()) {
                                switch (JsonHelper.nextName(jsonReader)) {
                                    case "route":
                                        // {
                                        jsonReader.beginObject();
                                        RouteImplem.Builder builder = readNextRoute(jsonReader, null,
                                                false);
                                        if (builder != null) {
                                            callback.onBuilder(builder);
                                            count++;
                                        }
                                        jsonReader.endObject();
                                        // }
                                        break;
                                    default:
                                        jsonReader.skipValue();
                                        break;
                                }
                            }

                            jsonReader.endObject();
                            // }
                        }
                        jsonReader.endArray();
                        // ]

                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }

            jsonReader.endObject(); // }
        } catch (Exception e) {
            Log.e(TAG, "decodePinnedRoutes Exception", e);
            e.printStackTrace();
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return count;
    }

    /**
     * Reads the members of a route object whose opening brace the caller has already consumed, and
     * leaves the closing brace to the caller. id can be supplied by the caller for the old layout;
     * an "id" member in the stream replaces it. Later members overwrite earlier ones, so a
     * top-level "distance" and one inside "metrics" resolve to whichever comes last in the file.
     * Returns null when no id or no name was seen, but only after the whole object has been
     * consumed, so the reader stays aligned for the next entry.
     */
    @Nullable
    private static RouteImplem.Builder readNextRoute(@NonNull JsonReader jsonReader,
                                                     @Nullable Integer id, boolean withCrumbs)
            throws IOException, JSONException {
        String name = null;
        Date updatedAt = null;
        Double startLat = null;
        Double startLon = null;
        Double distanceM = null;
        Double elevationM = null;
        String description = null;

        List<StdCrumb> crumbs = new ArrayList<>();
        List<CoursePoint> coursePoints = new ArrayList<>();
        // Set when a track point other than the first lacks "d". It is handed to setStdCrumbs
        // along with the crumbs.
        boolean hasMissingDistances = false;

        // {
        while (jsonReader.hasNext()) {
            switch (JsonHelper.nextName(jsonReader)) {
                case "id":
                    id = JsonHelper.readNextInt(jsonReader);
                    Log.v(TAG, "readNextRoute id", id);
                    break;
                case "name":
                    name = JsonHelper.readNextString(jsonReader);
                    Log.v(TAG, "readNextRoute name", name);
                    break;
                case "description":
                    description = JsonHelper.readNextString(jsonReader);
                    Log.v(TAG, "readNextRoute description", description);
                    break;
                case "first_lng":
                    startLon = JsonHelper.readNextDouble(jsonReader);
                    Log.v(TAG, "readNextRoute startLon", startLon);
                    break;
                case "first_lat":
                    startLat = JsonHelper.readNextDouble(jsonReader);
                    Log.v(TAG, "readNextRoute startLat", startLat);
                    break;
                case "distance":
                    distanceM = JsonHelper.readNextDouble(jsonReader);
                    Log.v(TAG, "readNextRoute distance", distanceM);
                    break;
                case "elevation_gain":
                    elevationM = JsonHelper.readNextDouble(jsonReader);
                    Log.v(TAG, "readNextRoute elevation", elevationM);
                    break;
                case "updated_at":
                    // 2015-07-06T19:13:17Z
                    // or 1436149997
                    JsonToken t = jsonReader.peek();
                    // Both encodings occur. peek inspects the next token without consuming it, so
                    // the matching read call that follows still gets the value.
                    if (t == JsonToken.STRING) {
                        // 2015-07-06T19:13:17Z
                        updatedAt = JsonHelper.readNextISO8601Date(jsonReader);
                    } else if (t == JsonToken.NUMBER) {
                        // 1436149997
                        long timeInSeconds = jsonReader.nextLong();
                        // Seconds since the epoch become the milliseconds Date expects: 1436149997
                        // gives 1436149997000. The multiply is done in long because that product
                        // does not fit in an int.
                        updatedAt = new Date(timeInSeconds * 1000L);
                    } else {
                        // Any other token, such as null, is skipped, and updatedAt keeps its
                        // previous value, which is null unless an earlier "updated_at" member set
                        // it.
                        Log.e(TAG, "readNextRoute bad date", t);
                        jsonReader.skipValue();
                    }
                    Log.v(TAG, "readNextRoute updatedAt", updatedAt);
                    break;
                case "metrics":
                    // {
                    jsonReader.beginObject();
                    // Only distance and elevation gain are taken from "metrics"; they overwrite
                    // any top-level values read before this point.
                    while (jsonReader.hasNext()) {
                        switch (JsonHelper.nextName(jsonReader)) {
                            case "distance":
                                distanceM = JsonHelper.readNextDouble(jsonReader);
                                Log.v(TAG, "readNextRoute metrics:distance", distanceM);
                                break;
                            case "ele_gain":
                                elevationM = JsonHelper.readNextDouble(jsonReader);
                                Log.v(TAG, "readNextRoute metrics:elevation", elevationM);
                                break;
                            default:
                                jsonReader.skipValue();
                                break;
                        }
                    }
                    jsonReader.endObject();
                    // }
                    break;
                case "track_points":
                    // [
                    if (withCrumbs) {
                        jsonReader.beginArray();
                        // idx counts every array element, including points later dropped for
                        // missing coordinates. As a result only the very first element may lack
                        // "d" without raising the flag.
                        int idx = 0;
                        // next point
                        double lastElevationM = 0;
                        while (jsonReader.hasNext()) {
                            // {
                            jsonReader.beginObject();

                            Double lat = null;
                            Double lon = null;
                            Double elevation = null;
                            Double distance = null;

                            while (jsonReader.hasNext()) {
                                switch (JsonHelper.nextName(jsonReader)) {
                                    case "y": // latitude
                                        lat = JsonHelper.readNextDouble(jsonReader);
                                        break;
                                    case "x": // longitude
                                        lon = JsonHelper.readNextDouble(jsonReader);
                                        break;
                                    case "e": // elevation
                                        elevation = JsonHelper.readNextDouble(jsonReader);
                                        lastElevationM = elevation;
                                        break;
                                    case "d": // distance
                                        distance = JsonHelper.readNextDouble(jsonReader);
                                        break;
                                    default:
                                        jsonReader.skipValue();
                                        break;
                                }
                            }

                            // A missing distance is stored as 0.0. For the first point that is the
                            // expected starting value. For later points the flag tells
                            // setStdCrumbs the distances are incomplete.
                            if (distance == null) {
                                distance = 0.0;

                                if (idx != 0) {
                                    Log.w(TAG, "readNextRoute missing distance, calculate ou own");
                                    hasMissingDistances = true;
                                }
                            }

                            // A point without both coordinates is dropped, but the route itself
                            // still succeeds. fromJson instead rejects the whole route in this
                            // case.
                            if ((lat != null) && (lon != null)) {
                                crumbs.add(new StdCrumb(lat, lon, lastElevationM, distance));
                            } else {
                                Log.w(TAG, "readNextRoute missing lat/lon");
                            }

                            jsonReader.endObject();
                            // }
                            idx++;
                        }
                        jsonReader.endArray();
                        // ]
                        Log.v(TAG, "readNextRoute", crumbs.size(), "crumbs");
                    } else {
                        Log.v(TAG, "readNextRoute skipping track_points");
                        // Without crumbs, the entire array is consumed in one call.
                        jsonReader.skipValue();
                    }
                    break;
                case "course_points":
                    // [
                    if (withCrumbs) {
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            // {
                            jsonReader.beginObject();
                            // readNextCoursePoint reads only the members, so the braces are
                            // handled around it here.
                            CoursePoint coursePoint = readNextCoursePoint(jsonReader);
                            jsonReader.endObject();
                            // }
                            if (coursePoint != null) {
                                // Invalid course points are left out; the valid ones keep their
                                // file order.
                                coursePoints.add(coursePoint);
                            } else {
                                Log.w(TAG, "readNextRoute bad coursePoint");
                            }
                        }
                        jsonReader.endArray();
                        // ]
                        Log.v(TAG, "readNextRoute", coursePoints.size(),
                                "coursePoints");

                    } else {
                        Log.v(TAG, "readNextRoute skipping course_points");
                        jsonReader.skipValue();
                    }
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        // }

        if (id == null) {
            Log.e(TAG, "readNextRoute no id");
            return null;
        }
        if (name == null) {
            Log.e(TAG, "readNextRoute no name");
            return null;
        }

        // The numeric id becomes the string route id through concatenation; 1234 becomes "1234".
        RouteImplem.Builder builder = new RouteImplem.Builder(
                StdRouteProviderType.RIDEWITHGPS, name, id + "",
                StdRouteFileType.RWGPS_JSON);

        if (distanceM != null) {
            // floor drops the fraction, so 48415.713 m is stored as 48415 m. Elevation gain below
            // is treated the same way.
            builder.setDistance(Distance.fromMeters(Math.floor(distanceM)));
        }

        if (elevationM != null) {
            builder.setElevationGain(Distance.fromMeters(Math.floor(elevationM)));
        }

        // A start location is set only when both coordinates were present.
        if ((startLat != null) && (startLon != null)) {
            builder.setStartLocation(new GeoLocation(startLat, startLon));
        }

        if (updatedAt != null) {
            builder.setProviderUpdatedAt(updatedAt);
        }

        if (description != null) {
            builder.setDescription(description);
        }

        // Crumbs and course points are always set. The lists are empty when withCrumbs is false or
        // when the arrays are absent.
        builder.setStdCrumbs(crumbs, hasMissingDistances);

        builder.setCoursePoints(coursePoints, false);

        return builder;
    }

    /**
     * Reads one course point's members, leaving the braces to the caller, and skips unknown keys.
     * It delegates validation and instruction parsing to createCoursePoint.
     */
    @Nullable
    private static CoursePoint readNextCoursePoint(@NonNull JsonReader jsonReader)
            throws IOException, JSONException {
        Double x = null;
        Double y = null;
        Double distanceM = null;
        String rwgpsType = null;
        String rwgpsInstructions = null;

        while (jsonReader.hasNext()) {
            switch (JsonHelper.nextName(jsonReader)) {
                case "x":
                    x = JsonHelper.readNextDouble(jsonReader);
                    break;
                case "y":
                    y = JsonHelper.readNextDouble(jsonReader);
                    break;
                case "d":
                    distanceM = JsonHelper.readNextDouble(jsonReader);
                    break;
                case "t":
                    rwgpsType = JsonHelper.readNextString(jsonReader);
                    break;
                case "n":
                    rwgpsInstructions = JsonHelper.readNextString(jsonReader);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }

        // y is latitude and x is longitude, and they are passed in that order to match the
        // createCoursePoint signature.
        return createCoursePoint(y, x, distanceM, rwgpsType, rwgpsInstructions);
    }

    //--------------------------------------------------------------------------------------------
    // Deprecated
    //--------------------------------------------------------------------------------------------

    @Deprecated
    @Nullable
    public static RouteImplem.Builder fromJson(@NonNull JSONObject jo, boolean loadDetail) {

        // Gives the same kind of builder as the streaming path, but from a parsed JSONObject, with
        // these differences. "wf_starred" sets the starred flag, defaulting to false. Distance and
        // elevation come from "metrics" only when that key exists. A track point without
        // coordinates rejects the whole route. A point without elevation copies the previous
        // point's. start is used only to log how long the conversion took.
        long start = TimePeriod.upTimeMs();

        // id and name are both required. The id is checked first so that later log lines can carry
        // it in tag.
        Integer id = JsonHelper.queryInt(jo, "id");
        if (id == null) {
            Log.e(TAG, "fromJson invalid id in JSON");
            return null;
        }
        String tag = "fromJson " + id;

        final String name = JsonHelper.queryString(jo, "name");
        if (name == null) {
            Log.e(TAG, tag, "invalid name in JSON");
            return null;
        }
        Log.i(TAG, tag, name, "loadDetail=" + loadDetail);

        RouteImplem.Builder builder = new RouteImplem.Builder(
                StdRouteProviderType.RIDEWITHGPS, name, id + "",
                StdRouteFileType.RWGPS_JSON);

        {
            String description = JsonHelper.queryString(jo, "description");
            if (description != null) {
                builder.setDescription(description);
            }
        }

        {
            boolean starred = JsonHelper.bool(jo, "wf_starred", false);
            builder.setStarred(starred);
        }

        {
            Double distanceM = null;
            Double elevationM = null;

            // The choice is exclusive: if "metrics" exists but lacks "distance", the top-level
            // "distance" is not consulted.
            if (jo.has("metrics")) {
                Log.v(TAG, tag, "loading distance from metrics sub-json");
                distanceM = JsonHelper.queryDouble(jo, "metrics:distance");
                elevationM = JsonHelper.queryDouble(jo, "metrics:ele_gain");
            } else {
                Log.v(TAG, tag, "loading distance from top level");
                distanceM = JsonHelper.queryDouble(jo, "distance");
                elevationM = JsonHelper.queryDouble(jo, "elevation_gain");
            }

            if (distanceM != null) {
                builder.setDistance(Distance.fromMeters(Math.floor(distanceM)));
            }

            if (elevationM != null) {
                builder.setElevationGain(Distance.fromMeters(Math.floor(elevationM)));
            }
        }

        {
            Double lat = JsonHelper.queryDouble(jo, "first_lat");
            Double lon = JsonHelper.queryDouble(jo, "first_lng");
            if ((lat != null) && (lon != null)) {
                builder.setStartLocation(new GeoLocation(lat, lon));
            }
        }

        {
            // 2015-07-06T19:13:17Z
            // or
            // 1436149997
            Date updatedAt = JsonHelper.queryISO8601Date(jo, "updated_at");
            // The ISO 8601 form is tried first. Only when that yields null is the value read as
            // whole seconds.
            if (updatedAt == null) {
                Log.v(TAG, tag, "updatedAt not ISO8601 date, trying from integer value");
                Integer elapsedTimeInSeconds = JsonHelper.queryInt(jo, "updated_at");
                if (elapsedTimeInSeconds != null) {
                    // The value is widened to long before multiplying, so seconds times 1000 is
                    // computed in long and does not overflow.
                    long timeInSeconds = elapsedTimeInSeconds;
                    updatedAt = new Date(timeInSeconds * 1000L);
                }
            }
            if (updatedAt != null) {
                Log.v(TAG, tag, "updatedAt", updatedAt);
                builder.setProviderUpdatedAt(updatedAt);
            }
        }

        if (loadDetail) {
            Log.v(TAG, tag, "loading crumbs");

            // In org.json, getJSONArray throws JSONException when the key is missing or is not an
            // array. With loadDetail set, a route lacking "track_points" therefore ends in the
            // catch and returns null; "course_points" is optional.
            try {
                JSONArray ja = jo.getJSONArray("track_points");
                if (ja == null) {
                    Log.e(TAG, tag, "no track_points");
                    return null;
                }

                int npoints = ja.length();
                // The list is presized to the number of points, since each point either yields
                // exactly one crumb or ends the method.
                List<StdCrumb> crumbs = new ArrayList<>(npoints);

                boolean isMissingDistances = false;

                // next point
                double lastElevationM = 0;
                for (int i = 0, nPoints = ja.length(); i < nPoints; i++) {
                    JSONObject point = (JSONObject) ja.get(i);

                    Double lat = JsonHelper.queryDouble(point, "y");
                    Double lon = JsonHelper.queryDouble(point, "x");
                    Double elevation = JsonHelper.queryDouble(point, "e");
                    Double distance = JsonHelper.queryDouble(point, "d");

                    // A single bad point discards the whole route. This return leaves the method
                    // from inside the try, and the builder is dropped.
                    if ((lon == null) || (lat == null)) {
                        Log.e(TAG, tag, "invalid lat/lng in point", lon, lat);
                        return null; // Entire route is bad!
                    }

                    // Missing distances are replaced with 0.0 as in the streaming path. The
                    // warning is logged once, at the first non-initial point without "d".
                    if (distance == null) {
                        distance = 0.0;

                        if (i == 0) {
                            // valid
                        } else if (!isMissingDistances) {
                            Log.w(TAG, tag, "no distance at", i, "calculate our own distances");
                            isMissingDistances = true;
                        } else {
                            // already warned
                        }
                    }

                    // Carries elevation forward. For points with e=100, no e, and e=120, the
                    // stored elevations are 100, 100 and 120. Leading points without "e" get 0.
                    if (elevation != null) {
                        lastElevationM = elevation;
                    } else {
                        elevation = lastElevationM;
                    }

                    crumbs.add(new StdCrumb(lat, lon, elevation, distance));
                }

                builder.setStdCrumbs(crumbs, isMissingDistances);

                //
                // add in course points
                //

                List<CoursePoint> coursePoints = new ArrayList<>();
                // optJSONArray yields null for a missing key, so course points are optional,
                // unlike track_points.
                ja = jo.optJSONArray("course_points");
                if (ja != null) {
                    for (int i = 0, nPoints = ja.length(); i < nPoints; i++) {
                        JSONObject point = (JSONObject) ja.get(i);
                        // Points rejected by createCoursePoint are left out here; the reason was
                        // already logged there.
                        CoursePoint coursePoint = createCoursePoint(point);
                        if (coursePoint != null) {
                            Log.v(TAG, tag, "adding", coursePoint);
                            coursePoints.add(coursePoint);
                        }
                    }
                }

                builder.setCoursePoints(coursePoints, false);

            } catch (JSONException e) {
                Log.w(TAG, tag, "JSONException", e);
                e.printStackTrace();
                return null;
            }
        }

        // Uptime elapsed since start, for diagnostics only.
        Log.v(TAG, tag, "took", TimePeriod.upTimeElapsedMs(start), "ms");

        return builder;
    }

    /**
     * Gives the lowercase wording the provider uses when an instruction says nothing beyond the
     * turn itself, for the continue type and the six turn types. Every other type gets null, so
     * its text is never treated as plain. The result is used with String.matches. None of these
     * strings holds regex metacharacters, so the whole lowercased text must equal it exactly.
     */
    @Nullable
    private static String basicInstructionPattern(@NonNull CoursePoint.Type type) {
        switch (type) {
            case CONTINUE:
                return "continue";
            case SLIGHT_RIGHT:
                return "turn slight right";
            case RIGHT:
                return "turn right";
            case SHARP_RIGHT:
                return "turn sharp right";
            case SLIGHT_LEFT:
                return "turn slight left";
            case LEFT:
                return "turn left";
            case SHARP_LEFT:
                return "turn sharp left";
            case ROUNDABOUT:
            case ROUNDABOUT_LEFT:
            case ROUNDABOUT_RIGHT:
            case OTHER:
            case U_TURN:
            case DEPART:
            case ARRIVE:
            case WAY_POINT:
            case WARNING:
            case SUMMIT:
            case VALLY:
            case WATER:
            case FOOD:
            case FIRST_AID:
            case CLIMB_4TH_CAT:
            case CLIMB_3RD_CAT:
            case CLIMB_2ND_CAT:
            case CLIMB_1ST_CAT:
            case CLIMB_HORS_CAT:
            case SPINT:
                return null;
        }
        // The switch has no default, so this return covers any value not named above.
        return null;
    }

    /**
     * Adapts a parsed JSON course point to the shared overload. Missing keys become null and are
     * rejected there.
     */
    @Nullable
    private static CoursePoint createCoursePoint(@NonNull JSONObject jo) {
        Double x = JsonHelper.queryDouble(jo, "x");
        Double y = JsonHelper.queryDouble(jo, "y");
        Double distanceM = JsonHelper.queryDouble(jo, "d");
        String rwgpsType = JsonHelper.queryString(jo, "t");
        String rwgpsInstructions = JsonHelper.queryString(jo, "n");

        return createCoursePoint(y, x, distanceM, rwgpsType, rwgpsInstructions);
    }

    /**
     * Validates and interprets one course point. x, y, the distance, the instruction text and the
     * type string are all required; the first missing one is logged and null is returned. The type
     * string sets the initial type. The text is then either dropped as plain wording for that type
     * or, for continue, turn and roundabout types, parsed into a road name and, for roundabouts,
     * an exit. When the roundabout patterns or the onto pattern fail, the raw text is kept in
     * instructions.
     */
    @Nullable
    private static CoursePoint createCoursePoint(
            @Nullable Double y, @Nullable Double x, @Nullable Double distanceM,
            @Nullable String rwgpsType, @Nullable String rwgpsInstructions) {

        if (x == null) {
            Log.e(TAG, "createCoursePoint no x");
            return null;
        }

        if (y == null) {
            Log.e(TAG, "createCoursePoint no y");
            return null;
        }

        if (distanceM == null) {
            Log.e(TAG, "createCoursePoint no distanceM");
            return null;
        }

        if (rwgpsInstructions == null) {
            Log.e(TAG, "createCoursePoint no rawInstruction");
            return null;
        }

        if (rwgpsType == null) {
            Log.e(TAG, "createCoursePoint no t");
            return null;
        }

        // Roundabouts are recognised from the instruction text, not from the type string, and the
        // type is replaced in the switch below.
        CoursePoint.Type type = typeFromRWGPSString(rwgpsType);
        String instructions = rwgpsInstructions;
        String roadName = null;
        String roundaboutExit = null;

        String basicInstructionPattern = basicInstructionPattern(type);

        // For example, type "right" with text "Turn right" lowercases to "turn right" and matches.
        // instructions, roadName and roundaboutExit are then all null, so the point carries only
        // the turn.
        if ((basicInstructionPattern != null)
                && rwgpsInstructions.toLowerCase().matches(basicInstructionPattern)) {

            // The instruction is just the basic instruction for this type

            // Use basic instruction only, reset other fields
            instructions = null;
            roadName = null;
            roundaboutExit = null;

        } else {

            switch (type) {

                case CONTINUE:
                case RIGHT:
                case SHARP_RIGHT:
                case SLIGHT_RIGHT:
                case LEFT:
                case SHARP_LEFT:
                case SLIGHT_LEFT:
                case ROUNDABOUT:
                case ROUNDABOUT_LEFT:
                case ROUNDABOUT_RIGHT:

                    // contains is case-sensitive, so only the lowercase words trigger this branch.
                    // Each of the five patterns also requires a capital "At".
                    if (rwgpsInstructions.contains("roundabout")
                            || rwgpsInstructions.contains("traffic circle")) {

                        // Forced to ROUNDABOUT before matching; REGEX_5 may refine it to a left or
                        // right variant.
                        type = CoursePoint.Type.ROUNDABOUT;

                        boolean noMatch = true;
                        // The patterns go from specific to general, and find() allows text before
                        // "At". With REGEX_1, "At roundabout, take exit 2 onto Main St" gives exit
                        // "2" and road "Main St".
                        Matcher m = REGEX_1.matcher(rwgpsInstructions);
                        if (m.find()) {
                            roundaboutExit = m.group(2);
                            roadName = m.group(3);
                            noMatch = false;
                        }

                        if (noMatch) {
                            // exit number only, no road name
                            m = REGEX_2.matcher(rwgpsInstructions);
                            if (m.find()) {
                                roundaboutExit = m.group(2);
                                instructions = null;
                                roadName = null;
                                break; // Break out of this case
                            }
                        }

                        if (noMatch) {
                            // "At the roundabout, take the 2nd exit onto Main St": [1-9] takes
                            // "2", and the lazy part skips "nd ", so the exit is "2" and the road
                            // is "Main St". Only a single digit from 1 to 9 is captured.
                            m = REGEX_3.matcher(rwgpsInstructions);
                            if (m.find()) {
                                roundaboutExit = m.group(2);
                                roadName = m.group(3);
                                noMatch = false;
                            }
                        }

                        if (noMatch) {
                            // a roundabout/traffic circle instruction followed by an exit number and the street name of its exit
                            m = REGEX_4.matcher(rwgpsInstructions);
                            if (m.find()) {
                                roundaboutExit = m.group(2);
                                roadName = m.group(3);
                                noMatch = false;
                            }
                        }

                        if (noMatch) {
                            // a roundabout/traffic circle instruction followed by turn and the direction such as onto
                            // West Fremont Ave
                            m = REGEX_5.matcher(rwgpsInstructions);
                            // Here group 2 is the turn direction. "right" or "left", in any case,
                            // become ROUNDABOUT_RIGHT with ">" or ROUNDABOUT_LEFT with "<". Other
                            // words, such as "slight right", stay in roundaboutExit as text and
                            // the type stays ROUNDABOUT. "At the roundabout, turn right onto West
                            // Fremont Ave" gives ROUNDABOUT_RIGHT, ">" and "West Fremont Ave".
                            if (m.find()) {
                                roundaboutExit = m.group(2);
                                if (roundaboutExit != null) {
                                    if (roundaboutExit.equalsIgnoreCase("right")) {
                                        type = CoursePoint.Type.ROUNDABOUT_RIGHT;
                                        roundaboutExit = ">";
                                    } else if (roundaboutExit.equalsIgnoreCase("left")) {
                                        type = CoursePoint.Type.ROUNDABOUT_LEFT;
                                        roundaboutExit = "<";
                                    }
                                }

                                roadName = m.group(3);
                                noMatch = false;
                            }
                        }

                        // When no pattern matched, the type stays ROUNDABOUT and the full text is
                        // kept so it can still be shown.
                        if (noMatch) {
                            Log.w(TAG, "createCoursePoint unknown roundabout instruction ",
                                    rwgpsInstructions);

                            roadName = null;
                            roundaboutExit = null;
                            instructions = rwgpsInstructions;
                        } else {
                            // The parsed exit and road replace the text.
                            instructions = null;
                        }

                        break; // Break out of this case

                    } else if (rwgpsInstructions.contains("U-turn")) {
                        // The match on "U-turn" is case-sensitive. The full text is kept as the
                        // instruction, with no road or exit.
                        type = CoursePoint.Type.U_TURN;
                        roadName = null;
                        roundaboutExit = null;
                        instructions = rwgpsInstructions;
                        break; // Break out of this case
                    }

                    // Extract the road name from the instruction and reset the instructions field
                    if (rwgpsInstructions.contains("becomes")) {
                        // e.g., Ocean Ave becomes State Route 35
                        roadName = streetNameFromInstruction(rwgpsInstructions, REGEX_BECOMES);
                    } else if (rwgpsInstructions.contains("continue onto")) {
                        // e.g., Continue onto State Route 35 toward San Francisco
                        roadName = streetNameFromInstruction(rwgpsInstructions, REGEX_CONTINUE_ONTO);
                    } else if (rwgpsInstructions.contains("toward")) {
                        // e.g., State Route 35 toward San Francisco
                        roadName = streetNameFromInstruction(rwgpsInstructions, REGEX_TOWARD);
                    } else if (rwgpsInstructions.contains("to stay on")) {
                        // e.g., Ocean Ave to stay on State Route 35
                        roadName = streetNameFromInstruction(rwgpsInstructions, REGEX_TO_STAY_ON);
                    } else if (rwgpsInstructions.contains("to continue on")) {
                        // e.g., Ocean Ave to continue on State Route 35
                        roadName = streetNameFromInstruction(rwgpsInstructions, REGEX_TO_CONTINUE_ON);
                    } else {
                        // The road name is after the 'onto'
                        Matcher m = REGEX_ONTO_PATTERN.matcher(rwgpsInstructions);
                        // This is the fallback when no keyword is present. "Turn slight right onto
                        // Elm St" splits into "Turn slight right" and the road "Elm St".
                        if (m.find()) {
                            roadName = m.group(2);
                        } else {
                            Log.w(TAG, "createCoursePoint cannot parse instruction", type,
                                    rwgpsInstructions);
                            // This break comes before the resets below, so instructions keeps the
                            // raw text and roadName stays null.
                            break; // Show entire instruction
                        }
                    }

                    // Reached after any keyword branch or an onto match; the text is dropped in
                    // favour of roadName. roadName holds whatever streetNameFromInstruction
                    // returned, which is null when its pattern did not find anything. Because
                    // "becomes" is tested first, "Ocean Ave becomes State Route 35 toward San
                    // Jose" gives "State Route 35 toward San Jose".
                    instructions = null;
                    roundaboutExit = null;
                    break;

                // Other types, such as warnings, food or summits, keep their full text and get no
                // road name.
                default:
                    break;

            }
        }

        // Latitude comes first: y, then x.
        GeoLocation location = new GeoLocation(y, x);
        return new CoursePoint(type, location, distanceM, instructions, roadName, roundaboutExit);
    }

    /**
     * Returns group 1 of the first find() of regex in instructions, or null when the pattern does
     * not occur. REGEX_TO_STAY_ON on "Ocean Ave to stay on State Route 35" gives "State Route 35".
     */
    @Nullable
    private static String streetNameFromInstruction(@NonNull String instructions, @NonNull Pattern regex) {
        String streetName = null;
        Matcher m = regex.matcher(instructions);
        if (m.find()) {
            streetName = m.group(1);
        }
        return streetName;
    }

    /**
     * Maps the provider's type string to a CoursePoint.Type, ignoring case. "straight" maps to
     * CONTINUE and "danger" to WARNING. Any string not listed is logged and mapped to OTHER, so
     * the result is never null.
     */
    @NonNull
    private static CoursePoint.Type typeFromRWGPSString(@NonNull String rwgpsType) {
        if (rwgpsType.equalsIgnoreCase("right")) {
            return CoursePoint.Type.RIGHT;
        } else if (rwgpsType.equalsIgnoreCase("left")) {
            return CoursePoint.Type.LEFT;
        } else if (rwgpsType.equalsIgnoreCase("straight")) {
            return CoursePoint.Type.CONTINUE;
        } else if (rwgpsType.equalsIgnoreCase("danger")) {
            return CoursePoint.Type.WARNING;
        } else if (rwgpsType.equalsIgnoreCase("generic")) {
            return CoursePoint.Type.OTHER;
        } else if (rwgpsType.equalsIgnoreCase("summit")) {
            return CoursePoint.Type.SUMMIT;
        } else if (rwgpsType.equalsIgnoreCase("valley")) {
            return CoursePoint.Type.VALLY;
        } else if (rwgpsType.equalsIgnoreCase("water")) {
            return CoursePoint.Type.WATER;
        } else if (rwgpsType.equalsIgnoreCase("food")) {
            return CoursePoint.Type.FOOD;
        } else if (rwgpsType.equalsIgnoreCase("first aid")) {
            return CoursePoint.Type.FIRST_AID;
        } else if (rwgpsType.equalsIgnoreCase("1st category")) {
            return CoursePoint.Type.CLIMB_1ST_CAT;
        } else if (rwgpsType.equalsIgnoreCase("2nd category")) {
            return CoursePoint.Type.CLIMB_2ND_CAT;
        } else if (rwgpsType.equalsIgnoreCase("3rd category")) {
            return CoursePoint.Type.CLIMB_3RD_CAT;
        } else if (rwgpsType.equalsIgnoreCase("4th category")) {
            return CoursePoint.Type.CLIMB_4TH_CAT;
        } else if (rwgpsType.equalsIgnoreCase("hors category")) {
            return CoursePoint.Type.CLIMB_HORS_CAT;
        } else if (rwgpsType.equalsIgnoreCase("sprint")) {
            return CoursePoint.Type.SPINT;
        } else {
            Log.w(TAG, "Unknown Type", rwgpsType);
            return CoursePoint.Type.OTHER;
        }
    }
}
