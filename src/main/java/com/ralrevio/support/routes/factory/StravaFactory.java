/*
 * Builds RouteImplem.Builder objects from Strava route JSON, loaded from a file or passed in as an
 * object. fromJson requires an id and a name and returns null without them, then copies the
 * optional summary fields and chooses a polyline. With loadDetail set, it builds crumbs from the
 * "streams" arrays. The latlng stream is required on that path, while altitude and distance are
 * used only when their length matches it. Without a usable latlng stream, it falls back to
 * decoding the summary polyline through the polyline helpers at the end.
 */
package com.ralrevio.support.routes.factory;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.gps.PolylineCodec;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.RouteImplem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to construct portable {@link com.ralrevio.support.routes.StdRoute}
 * from provider specific sources.
 */
public class StravaFactory {

    @NonNull
    private static final Logger L = new Logger("StravaFactory");

    /**
     * Returns null when JsonHelper cannot produce an object from the file or when fromJson rejects
     * it.
     */
    @Nullable
    public static RouteImplem.Builder fromFile(@NonNull File file, boolean loadDetail) {
        L.i("fromFile", file, "loadDetail", loadDetail);

        JSONObject json = JsonHelper.fromFile(file);
        if (json == null) {
            L.e("fromFile JsonHelper.fromFile FAILED", file);
            return null;
        }

        return fromJson(json, loadDetail);
    }

    /**
     * Decode a Strava route from its JSON representation.
     */
    @Nullable
    public static RouteImplem.Builder fromJson(@NonNull JSONObject json, boolean loadDetail) {
        // Start time used only for the closing "took … ms" log line.
        long tic = TimePeriod.upTimeMs();
        
        Long id = JsonHelper.queryLong(json, "id");
        if (id == null) {
            L.e("fromJson missing id");
            return null;
        }

        // Prefixes every later log line with the route id.
        String TAG = "fromJson " + id;

        String name = JsonHelper.queryString(json, "name");
        if (name == null) {
            L.e(TAG, "missing name");
            return null;
        }

        L.i(TAG, name, "loadDetail=" + loadDetail);

        // The numeric id becomes the provider route id string, e.g. 12345 gives "12345".
        String providerRouteId = "" + id;
        RouteImplem.Builder builder = new RouteImplem.Builder(StdRouteProviderType.STRAVA, name, providerRouteId, StdRouteFileType.STRAVA_JSON);

        {
            // A missing "starred" field counts as not starred.
            boolean starred = JsonHelper.queryBool(json, "starred", false);
            builder.setStarred(starred);
        }

        {
            Integer type = JsonHelper.queryInt(json, "type");
            Integer sub_type = JsonHelper.queryInt(json, "sub_type");

            // The workout type is set only when both fields are present; otherwise the builder
            // keeps its own default.
            if (type != null && sub_type != null) {
                int workoutType = CruxWorkoutType.workoutTypeFromStravaRouteType(type, sub_type);
                builder.setCruxWorkoutType(workoutType);
                L.v(TAG, "fromJson", workoutType, "from", type, sub_type);
            }
        }

        {
            String description = JsonHelper.queryString(json, "description");
            if (description != null) builder.setDescription(description);
        }
        
        {
            // Summary distance and elevation gain are read as meters and are set independently of
            // any streams loaded below.
            Double summaryDistanceM = JsonHelper.queryDouble(json, "distance");
            if (summaryDistanceM != null) {
                L.v(TAG, "summaryDistanceM", summaryDistanceM);
                builder.setDistance(Distance.fromMeters(summaryDistanceM));
            }
        }

        {
            Double summaryElevationM = JsonHelper.queryDouble(json, "elevation_gain");
            if (summaryElevationM != null) {
                L.v(TAG, "summaryElevationM", summaryElevationM);
                builder.setElevationGain(Distance.fromMeters(summaryElevationM));
            }
        }

        {
            Integer updatedSecondsSince = JsonHelper.queryInt(json, "timestamp");
            if (updatedSecondsSince != null) {
                // The timestamp is in seconds, and the multiply is done in long arithmetic, so
                // 1500000000 becomes 1500000000000 ms instead of overflowing an int.
                Date updatedAt = new Date(1000L * updatedSecondsSince);
                builder.setProviderUpdatedAt(updatedAt);
                L.v(TAG, "updatedAt", updatedAt);
            }
        }

        // The detailed polyline is preferred when present; both are stored through
        // setSummaryPolyline.
        String polyline = JsonHelper.queryString(json, "map:polyline");
        String summaryPolyline = JsonHelper.queryString(json, "map:summary_polyline");

        if (polyline != null) {
            L.v(TAG, "using polyline");
            builder.setSummaryPolyline(polyline);
        } else if (summaryPolyline != null) {
            L.v(TAG, "using summary polyline");
            builder.setSummaryPolyline(summaryPolyline);
        }

        if (loadDetail) {
            Pair<JSONObject, JSONArray> latlng = getJSONStream(json, "latlng");
            // The latlng stream must exist and carry data; its length fixes how many crumbs are
            // built.
            if (latlng != null && latlng.first != null && latlng.second != null) {
                JSONArray latlngArray = latlng.second;
                int size = latlngArray.length();
                L.v(TAG, "crumbs from streams", size);

                JSONArray elevationArray = null;
                {
                    Pair<JSONObject, JSONArray> elevation = getJSONStream(json, "altitude");

                    if (elevation != null && elevation.second != null) {
                        int size2 = elevation.second.length();
                        // A length mismatch discards the whole altitude stream, so 500 positions
                        // with 498 altitudes give every crumb elevation 0.
                        if (size2 == size) {
                            elevationArray = elevation.second;
                        } else {
                            L.e(TAG, "elevation/location stream size mismatch", size2, size);
                        }
                    } else {
                        L.e(TAG, "no elevation stream");
                    }
                }

                JSONArray distanceArray = null;
                {
                    Pair<JSONObject, JSONArray> distance = getJSONStream(json, "distance");

                    if (distance != null && distance.second != null) {
                        int size2 = distance.second.length();
                        // A mismatched or missing distance stream leaves every distance at 0, and
                        // the crumbs are later flagged as estimated.
                        if (size2 == size) {
                            distanceArray = distance.second;
                        } else {
                            L.e(TAG, "elevation/distance stream size mismatch", size2, size);
                        }
                    } else {
                        L.w(TAG, "no distance stream, will calculate from locations");
                    }
                }

                List<StdCrumb> crumbs = new ArrayList<>();

                // Any JSONException here, such as a position entry with fewer than two numbers,
                // discards the whole route and returns null, not just the bad point.
                try {
                    for (int i = 0; i < size; i++) {
                        JSONArray jLatLng = (JSONArray) latlngArray.get(i);
                        // Each latlng entry is read as [latitude, longitude] in that order.
                        double latitude = jLatLng.getDouble(0);
                        double longitude = jLatLng.getDouble(1);

                        double elevationM = 0;
                        if (elevationArray != null) elevationM = elevationArray.getDouble(i);

                        double distance = 0;
                        if (distanceArray != null) distance = distanceArray.getDouble(i);

                        StdCrumb crumb = new StdCrumb(latitude, longitude, elevationM, distance);
                        crumbs.add(crumb);
                    }
                } catch (JSONException e) {
                    L.e(TAG, "JSONException", e);
                    e.printStackTrace();
                    return null;
                }

                // True exactly when no usable distance stream was found, matching the zeros
                // written above.
                boolean distanceEstimated = (distanceArray == null);

                builder.setStdCrumbs(crumbs, distanceEstimated);

            } else if (summaryPolyline != null) {
                L.v(TAG, "crumbs from polyline");
                // Polyline crumbs carry no distance, hence the estimated flag true.
                builder.setStdCrumbs(crumbsFromPolyline(summaryPolyline), true);
            }
        }

        L.v(TAG, "took", TimePeriod.upTimeElapsedMs(tic), "ms");
        return builder;
    }

    /**
     * e.g. STRAVA route detail contains the following json
     * <p>
     * "streams": [{
     * "type": "latlng",
     * "data": [[lat, lng], [lat, lng], ...]
     * }, {
     * "type": "altitude",
     * "data": [altitude, altitude, ...]
     * }]
     */
    @Nullable
    private static Pair<JSONObject, JSONArray> getJSONStream(@NonNull JSONObject route, @NonNull String type) {
        // Scans "streams" for the first object whose "type" equals the requested one and returns
        // that object with its "data" array. Non-object entries and non-array data are skipped.
        // Null is returned when "streams" is not an array, when nothing matches, or when a
        // JSONException occurs, for example an entry with no "type", which ends the whole search.
        Object oStreams = JsonHelper.query(route, "streams");
        if (!(oStreams instanceof JSONArray)) {
            L.e("getJSONStream invalid streams");
            return null;
        }

        JSONArray jStreams = (JSONArray) oStreams;
        int streams = jStreams.length();

        for (int i = 0; i < streams; i++) {
            try {
                Object oStream = jStreams.get(i);
                if (!(oStream instanceof JSONObject)) {
                    L.e("getJSONStream invalid stream");
                    continue;
                }

                JSONObject jStream = (JSONObject) oStream;

                String streamType = jStream.getString("type");
                // The first matching stream wins; later duplicates are never examined.
                if (streamType == null || !streamType.equals(type)) continue;

                Object oData = JsonHelper.query(jStream, "data");
                if (!(oData instanceof JSONArray)) {
                    L.e("getJSONStream invalid data");
                    continue;
                }

                JSONArray jData = (JSONArray) oData;
                return new Pair<>(jStream, jData);

            } catch (JSONException e) {
                e.printStackTrace();
                L.e("getJSONStream JSONException", e);
                return null;
            }
        }

        return null;
    }

    /**
     * Decodes an encoded polyline into GeoLocation points through PolylineCodec, which calls the
     * factory once per decoded coordinate pair.
     */
    @NonNull
    public static List<GeoLocation> locationsFromPolyline(@NonNull String summaryPolyline) {
        PolylineCodec<GeoLocation> codec = new PolylineCodec<>();

        List<GeoLocation> locations = codec.decode(summaryPolyline, new PolylineCodec.PointFactory<GeoLocation>() {
            @Override
            public GeoLocation newPoint(double lat, double lng) {
                return new GeoLocation(lat, lng);
            }
        });

        L.d("locationsFromPolyline", locations.size());
        return locations;
    }

    /**
     * Decodes like locationsFromPolyline but builds StdCrumb points from latitude, longitude and a
     * constant 0.0, with no distance supplied; fromJson therefore marks these crumbs' distances as
     * estimated.
     */
    @NonNull
    public static Array<StdCrumb> crumbsFromPolyline(@NonNull String summaryPolyline) {
        PolylineCodec<StdCrumb> codec = new PolylineCodec<>();

        Array<StdCrumb> crumbs = codec.decode(summaryPolyline, new PolylineCodec.PointFactory<StdCrumb>() {
            @Override
            public StdCrumb newPoint(double lat, double lng) {
                return new StdCrumb(lat, lng, 0.0);
            }
        });

        L.i("crumbsFromPolyline", crumbs.size(), "crumbs");
        return crumbs;
    }
    
}
