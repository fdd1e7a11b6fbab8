/*
 * Turns tour JSON files into RouteImplem.Builder objects, either one detailed tour or a list of
 * tour summaries. For a single tour the file is read twice: the first pass collects one crumb per
 * coordinate item, in file order, and the second pass reads the tour's own fields and its
 * directions, whose indices point into that crumb list. Cumulative distances are computed on the
 * crumbs just before the first direction is decoded, so each course point takes its distance along
 * the route from its crumb. A list file is streamed once, and each tour is decoded without crumbs
 * or directions and passed to a callback unless its sport is unsupported.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.CoursePoint;
import com.ralrevio.support.routes.model.RouteImplem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Holds only static helpers and shared static state, so every method is called on the class and no
 * instance is needed.
 */
public class KomootFactory {
    
    /**
     * Receives each tour summary that decodeToursFile decodes, one call per tour whose sport is in
     * SUPPORTED_SPORTS, in the order the tours appear in the file.
     */
    public interface DecodeToursFileCallback {
        /**
         * The builder carries only name, id, sport-checked summary fields, update date, distance
         * and elevation gain; no crumbs or course points are set on it.
         */
        void onRouteSummary(@NonNull RouteImplem.Builder routeBuilder);
    }
    
    /**
     * List of tour sport types that are supported in the app.
     * All others will be ignored.
     */
    @NonNull
    private static final List<String> SUPPORTED_SPORTS = Arrays.asList(
        "mtb", "racebike",
        "touringbicycle", "mtb_advanced",
        "mtb_easy",
        "unicycle", "citybike", "downhillbike"
        );

    /**
     * Expects milliseconds and a numeric zone, so dateFromString rewrites a trailing 'Z' before
     * parsing. SimpleDateFormat is not thread-safe, which is why every parse locks on this
     * instance.
     */
    @NonNull
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * Shared by every static method here for debug, info, verbose and error output.
     */
    @NonNull
    private static final Logger L = new Logger("KomootFactory");
    
    /**
     * Matches two digits followed directly by 'Z', which means the seconds are not followed by
     * milliseconds; for example ":56Z" in "2015-11-10T07:41:56Z".
     */
    @NonNull
    private static final Pattern ALT_DATE_PATTERN = Pattern.compile(":[0-9][0-9]Z");
    
    // Public methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    public static RouteImplem.Builder decodeTourFile(@NonNull File file, @NonNull StdRouteProviderType providerType) {
        // Decodes one full tour with crumbs and course points; returns null when the file has no
        // usable coordinates, when the sport is unsupported, or when reading or parsing fails.
        L.d("decodeTourFile providerType", providerType);
        
        JsonReader reader = null;
        RouteImplem.Builder routeBuilder = null;
        // Both passes share one reader variable so the finally block closes whichever reader is
        // open when an exception is thrown.
        try {
            // First pass: collect the crumbs from the embedded coordinates
            reader = new JsonReader(new FileReader(file));
            // Null entries are kept in this list as placeholders, so a direction's index still
            // matches the coordinate's position in the file.
            List<StdCrumb> crumbs = new ArrayList<>();
            reader.beginObject();
            decodeEmbeddedCoordinates(reader, crumbs);
            reader.endObject();
            // Closed explicitly because the variable is reassigned below; without this the first
            // FileReader would stay open.
            reader.close();

            // True both for an empty list (0 == 0) and for a list where every item failed to
            // decode; either way no route can be built.
            if (Collections.frequency(crumbs, null) == crumbs.size()) {
                L.e("decodeTourFile no crumbs");
                return null;
            }

            // Second pass: decode the tour and its directions using the crumbs
            reader = new JsonReader(new FileReader(file));
            reader.beginObject();
            // Passing the crumbs with decodeDetails true makes decodeTour read
            // _embedded.directions and attach crumbs and course points to the builder.
            routeBuilder = decodeTour(reader, providerType, crumbs, true);
            reader.endObject();
        } catch (FileNotFoundException e) {
            L.e("decodeTourFile FileNotFoundException", e);
            e.printStackTrace();
        } catch (JSONException e) {
            L.e("decodeTourFile JSONException", e);
            e.printStackTrace();
            // JSON structure errors are also passed to Hockey.assert_, unlike missing-file and
            // plain I/O errors, which are only logged.
            Hockey.assert_("decodeTourFile JSONException + " + e);
        } catch (IOException e) {
            L.e("decodeTourFile IOException", e);
            e.printStackTrace();
        } finally {
            // Closes the second-pass reader on success, or whichever reader was open when an
            // exception was thrown.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null here can mean either a failure or an unsupported sport; the two cases are told
        // apart only by the log.
        return routeBuilder;
    }

    /**
     * Streams the root object once, visits only _embedded.tours, and returns how many tours were
     * passed to the callback. On an error the count reached so far is returned and callbacks
     * already made are not undone.
     */
    public static int decodeToursFile(@NonNull File file, 
                                      @NonNull StdRouteProviderType providerType,
                                      @NonNull DecodeToursFileCallback callback) {
        JsonReader reader = null;
        String itemObjName;
        int tourCount = 0;
        
        try {
            // The reader is created inside the try so a missing file is caught below and the
            // method returns 0.
            reader = new JsonReader(new FileReader(file));
            
            reader.beginObject();
            
            while (reader.hasNext()) {
                itemObjName = reader.nextName();
                if (itemObjName == null) {
                    throw new JSONException("Missing rootObjName");
                }
                
                switch (itemObjName) {
                    case "_embedded":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            itemObjName = reader.nextName();
                            if (itemObjName == null) {
                                throw new JSONException("Missing embeddedObjName");
                            }
                            
                            switch (itemObjName) {
                                case "tours":
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        // Expect { - above array contains array of tours
                                        reader.beginObject();
                                        
                                        // decodeDetails false makes decodeTour skip each tour's
                                        // _embedded, so no crumb list is needed. A JSONException
                                        // from one tour, such as a missing id, ends the whole loop
                                        // and later tours are not reported.
                                        RouteImplem.Builder routeBuilder = decodeTour(reader, providerType, null, false);
                                        
                                        // Expect } - beginObject matches below endObject
                                        reader.endObject();

                                        // Null means the tour's sport is not supported; such tours
                                        // are neither reported nor counted.
                                        if (routeBuilder != null) {
                                            callback.onRouteSummary(routeBuilder);
                                            tourCount++;
                                        }
                                    }
                                    reader.endArray();
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (FileNotFoundException e) {
            L.e("decodeToursFile FileNotFoundException", e);
            e.printStackTrace();
        } catch (JSONException e) {
            L.e("decodeToursFile JSONException", e);
            e.printStackTrace();
        } catch (IOException e) {
            L.e("decodeToursFile IOException", e);
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Zero when the file has no _embedded.tours array, when every tour is unsupported, or when
        // the first tour fails to decode.
        return tourCount;
    }

    // Private methods
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private static void calcDistances(@NonNull List<StdCrumb> tourCrumbs) {
        // Sets on each non-null crumb its cumulative distance in metres from the first non-null
        // crumb. Example: crumbs A, null, B, C with A-B 100 m and B-C 50 m give A 0, B 100, C 150;
        // the null entry is skipped and left unchanged.
        final int n = tourCrumbs.size();
        double distToNextCrumbM;

        StdCrumb prev = null;
        double absDist = 0;
        
        for (int i = 0; i < n; i++) {
            StdCrumb crumb = tourCrumbs.get(i);
            if (crumb != null) {
                if (prev == null) {
                    crumb.setDistanceM(0);
                } else {
                    GeoLocation geoLocation = crumb.getGeoLocation();
                    
                    // prev is the last non-null crumb, so a null gap is bridged by measuring
                    // straight from the crumb before it.
                    distToNextCrumbM = GeoLocation.distanceBetweenM(prev.getGeoLocation(), geoLocation);
                    
                    absDist += distToNextCrumbM;
                    
                    crumb.setDistanceM(absDist);
                }
                
                prev = crumb;
            }
        }
    }
    
    /**
     * Returns null for null input or an unparseable string; decodeTour treats either as a missing
     * changed_at and throws.
     */
    @Nullable private static Date dateFromString(@Nullable String s) {
        if (s == null)
            return null;
        
        // With milliseconds, "2015-11-10T07:41:56.123Z" does not match and becomes
        // "...56.123+00:00"; without them, "...41:56Z" matches and becomes "...56.000+00:00".
        Matcher matcher = ALT_DATE_PATTERN.matcher(s);
        if (matcher.find()) {
            // No milliseconds before the 'Z' - add them
            s = s.replace("Z", ".000+00:00");
        } else {
            // e.g. 2015-11-10T07:41:56.000+00:00
            s = s.replace("Z", "+00:00");
        }
        
        try {
            // The lock is held only for the parse, since the shared formatter keeps internal state
            // between calls.
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(s);
            }
        } catch (ParseException e) {
            // A parse failure is reported through Hockey.assert_ and turned into null rather than
            // an exception.
            Hockey.assert_("dateFromString failed to parse date", e);
            return null;
        }
    }

    /**
     * Reads the fields of a coordinate object that the caller has already opened and will close.
     * It returns null when lat, lng or alt is missing, and the caller keeps that null to preserve
     * indices.
     */
    @Nullable 
    private static StdCrumb decodeCoordinatesItem(@NonNull JsonReader reader) throws IOException, JSONException {
        // { "lat": ..., "lng": ..., "alt": ... }

        Double lat = null;
        // Boxed Doubles so that a missing field stays null and can be told apart from a real 0.0.
        Double lng = null;
        Double alt = null;

        String coordinatesObjName;
        while (reader.hasNext()) {
            coordinatesObjName = reader.nextName();
            if (coordinatesObjName == null) {
                throw new JSONException("Missing itemObjName");
            }
            
            switch (coordinatesObjName) {
                case "lat":
                    // A later duplicate key simply overwrites an earlier value.
                    lat = reader.nextDouble();
                    break;
                case "lng":
                    lng = reader.nextDouble();
                    break;
                case "alt":
                    alt = reader.nextDouble();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        
        // All three values are required; a point without altitude gives no crumb at all.
        if (lat == null || lng == null || alt == null) {
            return null;
        }
        
        GeoLocation geoLocation = new GeoLocation(lat, lng, alt);
        
        return new StdCrumb(geoLocation, true);
    }

    /**
     * Reads one direction object that the caller has opened, and maps its type to a CoursePoint
     * placed at the crumb named by its index. It returns null for "P" entries and for indices that
     * land on a null crumb, and throws on a missing or unknown type or an index past the end.
     */
    @Nullable private static CoursePoint decodeDirectionsItem(@NonNull JsonReader reader, 
                                                              @NonNull List<StdCrumb> crumbs) throws IOException, JSONException {
        // Boxed types let the checks below tell a missing field from a real 0.
        Integer index = null;
        String  type = null;
        String  streetName = null;
        Integer exits = null;
        String directionsObjName;
        
        while (reader.hasNext()) {
            directionsObjName = reader.nextName();
            if (directionsObjName == null) {
                throw new JSONException("Missing itemObjName");
            }
            
            switch (directionsObjName) {
                case "index":
                    index = reader.nextInt();
                    break;
                case "type":
                    type = reader.nextString();
                    break;
                case "street_name":
                    streetName = reader.nextString();
                    break;
                case "roundabout":
                    // Only the number of exits is kept. For example, { "exits": [ { "exit": 2 }, {
                    // "exit": 3 } ], "exited": 1 } gives exits = 2 and "exited" is skipped.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String roundaboutObjName = reader.nextName();
                        if (roundaboutObjName == null) {
                            throw new JSONException("Missing roundaboutObjName");
                        }
                        
                        switch (roundaboutObjName) {
                            case "exits":
                                // Each array element is skipped whole, so n counts elements no
                                // matter what each exit object contains.
                                int n = 0;
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    reader.skipValue();
                                    n++;
                                }
                                reader.endArray();
                                
                                exits = n;
                                // { "exits": [ { "exit": 2 }, { "exit": 3 } ], "exited": 1 },
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        
        // These checks throw instead of returning null, so one bad direction aborts decoding of
        // the whole tour.
        if (index == null) {
            throw new JSONException("decodeDirectionsItem no index");
        }
        
        // crumbs still holds its null placeholders here, so the index is compared against the full
        // coordinate count from the file.
        if (index >= crumbs.size()) {
            throw new JSONException("decodeDirectionsItem invalid index " + index + " " + crumbs.size());
        }
        
        if (type == null) {
            throw new JSONException("decodeDirectionsItem no type");
        }
        
        CoursePoint.Type theType;

        // Type codes are matched case-insensitively; TLL and TFL both give SLIGHT_LEFT, and TLR
        // and TFR both give SLIGHT_RIGHT.
        if      (type.equalsIgnoreCase("S"))            theType = CoursePoint.Type.DEPART;
        else if (type.equalsIgnoreCase("TL"))           theType = CoursePoint.Type.LEFT;
        else if (type.equalsIgnoreCase("TSL"))          theType = CoursePoint.Type.SHARP_LEFT;
        else if (type.equalsIgnoreCase("TLL"))          theType = CoursePoint.Type.SLIGHT_LEFT;
        else if (type.equalsIgnoreCase("TFL"))          theType = CoursePoint.Type.SLIGHT_LEFT;
        else if (type.equalsIgnoreCase("TR"))           theType = CoursePoint.Type.RIGHT;
        else if (type.equalsIgnoreCase("TSR"))          theType = CoursePoint.Type.SHARP_RIGHT;
        else if (type.equalsIgnoreCase("TLR"))          theType = CoursePoint.Type.SLIGHT_RIGHT;
        else if (type.equalsIgnoreCase("TFR"))          theType = CoursePoint.Type.SLIGHT_RIGHT;
        else if (type.equalsIgnoreCase("TS"))           theType = CoursePoint.Type.CONTINUE;
        else if (type.equalsIgnoreCase("TU"))           theType = CoursePoint.Type.U_TURN;
        else if (type.equalsIgnoreCase("ROUNDABOUT"))   theType = CoursePoint.Type.ROUNDABOUT;
        else if (type.equalsIgnoreCase("P")) {
            // "P" directions are not turned into course points
            L.v("decodeDirectionsItem ignoring course point", type);
            // The caller logs any null as a failure, so each "P" entry also shows up as an error
            // log.
            return null;
        }
        else {
            // An unrecognised code aborts the tour decode rather than dropping just this
            // direction.
            throw new JSONException("decodeDirectionsItem invalid type " + type);
        }
        
        // Stays null unless a roundabout object with an exits array was read; for example 2 exits
        // give "2".
        String exitsStr = null; 
        if (exits != null) {
            exitsStr = "" + exits;
        }
        
        // Index 0 is allowed even when the first coordinate was incomplete; that case lands here
        // as a null crumb.
        StdCrumb crumb = crumbs.get(index);
        // The coordinate at this index was incomplete, so there is no position to attach the
        // course point to.
        if (crumb == null) {
            return null;
        }
        
        GeoLocation    geoLocation = crumb.getGeoLocation();
        
        // Reads the cumulative distance that calcDistances set on this crumb before the first
        // direction item was decoded.
        double distanceAlongRouteM = crumb.getDistanceM(0);
        
        return new CoursePoint(theType, geoLocation, distanceAlongRouteM, null, streetName, exitsStr);
    }

    /**
     * Walks a tour object's fields and appends a crumb for every item in
     * _embedded.coordinates.items, in file order, with null standing in for an incomplete item so
     * that indices are kept. Everything else, including directions, is
     * skipped in this pass.
     */
    private static void decodeEmbeddedCoordinates(@NonNull JsonReader reader, 
                                                  @NonNull List<StdCrumb> crumbs) throws IOException, JSONException {
        // Each name is tested only at its own nesting level, so same-named keys deeper in the tree
        // are not mistaken for these.
        String _embeddedObjName;
        String coordinatesObjName;
        String itemsObjName;

        // The reader must already be inside the root tour object; only _embedded.coordinates.items
        // is read and every other value is skipped whole.
        while (reader.hasNext()) {
            _embeddedObjName = reader.nextName();
            if (_embeddedObjName == null) {
                throw new JSONException("Missing tourObjName");
            }
            
            switch (_embeddedObjName) {
                case "_embedded":
                    reader.beginObject();
                    while (reader.hasNext()) {
                        coordinatesObjName = reader.nextName();
                        if (coordinatesObjName == null) {
                            throw new JSONException("Missing _embeddedObjName");
                        }
                        
                        switch (coordinatesObjName) {
                            case "coordinates":
                                // peek only checks the next token, so a null or non-object
                                // coordinates value is skipped without being read.
                                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                                    // Not an object (e.g. null) - nothing to decode
                                    reader.skipValue();
                                    break;
                                }
                                
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    itemsObjName = reader.nextName();
                                    if (itemsObjName == null) {
                                        throw new JSONException("Missing coordinatesObjName");
                                    }
                                    
                                    switch (itemsObjName) {
                                        case "items":
                                            // Reads each array element as an object; a non-object
                                            // element makes beginObject throw and ends the first
                                            // pass.
                                            reader.beginArray();
                                            while (reader.hasNext()) {
                                                // Expect { - above array contains array of tour
                                                reader.beginObject();

                                                StdCrumb stdCrumb = decodeCoordinatesItem(reader);
                                                crumbs.add(stdCrumb);
                                                if (stdCrumb == null) {
                                                    // The crumb is still added above, so later indices
                                                    // stay aligned with the file.
                                                    L.e("decodeTour decodeCoordinatesItem FAILED");
                                                }

                                                // Expect } - always matches beginObject above
                                                reader.endObject();
                                            }
                                            reader.endArray();
                                            break;
                                        default:
                                            reader.skipValue();
                                            break;
                                    }
                                }
                                reader.endObject();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
    }

    /**
     * Runs with the reader inside a tour's _embedded object. It appends a course point for each
     * usable item in directions.items, and leaves coursePoints unchanged when there is no
     * directions object.
     */
    private static void decodeEmbeddedDirections(@NonNull JsonReader reader, 
                                                 @NonNull List<StdCrumb> crumbs,
                                                 @NonNull List<CoursePoint> coursePoints) throws IOException, JSONException {
        String embeddedObjName;
        String directionsObjName;
        String itemsObjName;
        boolean calcDistancesDone = false;

        while (reader.hasNext()) {
            embeddedObjName = reader.nextName();
            if (embeddedObjName == null) {
                throw new JSONException("Missing _embeddedObjName");
            }

            switch (embeddedObjName) {
                case "directions":
                    // A null or non-object directions value is skipped, which leaves the tour with
                    // no course points and its crumbs without distances.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        // Not an object (e.g. null) - nothing to decode
                        reader.skipValue();
                        break;
                    }

                    reader.beginObject();
                    while (reader.hasNext()) {
                        directionsObjName = reader.nextName();
                        if (directionsObjName == null) {
                            throw new JSONException("Missing directionsObjName");
                        }

                        switch (directionsObjName) {
                            case "items":
                                // Distances are computed at most once and only when there is a
                                // directions item list, because only course points read them.
                                // Running it before the loop guarantees each crumb has its
                                // distance when decodeDirectionsItem reads it.
                                if (! calcDistancesDone) {
                                    calcDistancesDone = true;
                                    calcDistances(crumbs);
                                }
                                
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    // Expect { - above array contains array of directions 
                                    reader.beginObject();

                                    // A null result drops only this direction; an exception thrown
                                    // inside aborts the whole tour.
                                    CoursePoint coursePoint = decodeDirectionsItem(reader, crumbs);
                                    if (coursePoint != null) {
                                        coursePoints.add(coursePoint);
                                    } else {
                                        L.e("decodeTour decodeDirectionsItem FAILED");
                                    }

                                    // Expect } - always matches beginObject above
                                    reader.endObject();
                                }
                                reader.endArray();
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                    reader.endObject();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
    }

    /**
     * Reads one tour object that the caller has opened. With decodeDetails false it skips
     * _embedded and builds a summary; with true it also needs detachedCrumbs and fills course
     * points. It throws when id, name, sport or a parseable changed_at is missing, and returns
     * null for a sport not in SUPPORTED_SPORTS.
     */
    @Nullable
    private static RouteImplem.Builder decodeTour(@NonNull JsonReader reader, 
                                                  @NonNull StdRouteProviderType providerType,
                                                  @Nullable List<StdCrumb> detachedCrumbs,
                                                  boolean decodeDetails) throws IOException, JSONException {
        
        String tourObjName;
        
        Integer     id     = null;
        String      name   = null;
        String      sport  = null;
        Date        updatedAt = null;
        Double      distanceM = null;
        Double      elevationM  = null;
        
        // In summary mode this is null, so the builder gets no crumbs.
        List<StdCrumb>    crumbs = detachedCrumbs;
        List<CoursePoint> coursePoints = null;
        
        // coursePoints stays null in summary mode, which also keeps setCoursePoints from being
        // called below.
        if (decodeDetails) {
            coursePoints = new ArrayList<>();
        }

        while (reader.hasNext()) {
            tourObjName = reader.nextName();
            if (tourObjName == null) {
                throw new JSONException("Missing tourObjName");
            }
            
            switch (tourObjName) {
                case "id":
                    id = reader.nextInt();
                    break;
                case "name":
                    name = reader.nextString();
                    break;
                case "sport":
                    sport = reader.nextString();
                    break;
                case "changed_at":
                    updatedAt = dateFromString(reader.nextString());
                    break;
                case "elevation_up":
                    elevationM = reader.nextDouble();
                    break;
                case "distance":
                    distanceM = reader.nextDouble();
                    break;
                case "_embedded":
                    // In summary mode the whole _embedded value is skipped without reading its
                    // contents.
                    if (! decodeDetails) {
                        reader.skipValue();
                        break;
                    }

                    if (detachedCrumbs != null) {
                        crumbs = detachedCrumbs;
                    } else {
                        // Detail decoding needs the crumbs from the first pass, because direction
                        // indices refer to them.
                        throw new JSONException("decodeTour crumbs is null");
                    }
                    
                    if (coursePoints == null) {
                        throw new JSONException("decodeTour coursePoints is null");
                    }

                    reader.beginObject();

                    // Only directions are read in this pass; coordinates under _embedded are
                    // skipped because the first pass already read them.
                    decodeEmbeddedDirections(reader, crumbs, coursePoints);

                    reader.endObject();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        
        // These checks run before the sport check, so an unsupported tour that lacks a required
        // field still throws rather than returning null.
        if (id == null) {
            throw new JSONException("no id");
        }

        if (name == null) {
            throw new JSONException("no name");
        }

        if (sport == null) {
            throw new JSONException("bad sport " + sport);
        }

        if (updatedAt == null) {
            throw new JSONException("no changed_at");
        }

        // The sport must match one of the listed strings exactly and case-sensitively, for example
        // "mtb" but not "MTB".
        if (! SUPPORTED_SPORTS.contains(sport)) {
            L.i("decodeTour tour name", name, "sport type not supported", sport);
            return null;
        }
        
        // The numeric id is passed as its decimal string, for example 12345 becomes "12345".
        RouteImplem.Builder routeBuilder = new RouteImplem.Builder(providerType, name, id + "", StdRouteFileType.KAMOOT_JSON);
        
        routeBuilder.setProviderUpdatedAt(updatedAt);
        
        // Distance and elevation gain are optional; when absent, the builder keeps whatever
        // default it has.
        if (distanceM != null) {
            routeBuilder.setDistance(Distance.fromMeters(distanceM));
        }
        
        if (elevationM != null) {
            routeBuilder.setElevationGain(Distance.fromMeters(elevationM));
        }
        
        if (crumbs != null) {
            // Placeholders can be removed only now, after every direction index has been resolved
            // against the full list. This changes the caller's list in place, since crumbs is the
            // same list as detachedCrumbs.
            crumbs.removeAll(Collections.singleton(null));
            routeBuilder.setStdCrumbs(crumbs, false);
        }
        
        if (coursePoints != null) {
            routeBuilder.setCoursePoints(coursePoints, false);
        }
        
        // These counts are used only for the verbose log; in summary mode both are 0.
        int numCrumbs = (crumbs != null) ? crumbs.size() : 0;
        int numCoursePoints = (coursePoints != null) ? coursePoints.size() : 0;
        
        L.v("decodeTour", name, numCrumbs + " crumbs", numCoursePoints + " coursePoints");
        
        return routeBuilder;
    }
}
