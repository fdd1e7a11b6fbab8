/*
 * Wraps one Parse object of class RoutesV3 so it can serve as a Route, mapping each route field to
 * a key in that object. update copies another Route's fields in through put, which skips null
 * values, and the getters read them back with fallbacks when a key is missing. Distance, elevation
 * gain and start location are cached in fields; their setters write the object and the cache
 * together. pin and unpin keep the object in the local datastore under PIN_TAG, which
 * createLocalQuery then reads. The reversed flag and the distance from here live only in memory
 * and are never written to the object.
 */
package com.ralrevio.support.routes.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.StdRouteFileType;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.StdRouteType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class ParseRoute implements Route {

    /**
     * Parse class name used by create and by both query builders, so local and remote queries find
     * the objects create makes.
     */
    private static final String PARSE_CLASS = "RoutesV3";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PROVIDER_TYPE = "provider";
    public static final String KEY_PROVIDER_ID = "provider_id";
    public static final String KEY_PROVIDER_UPDATED_AT = "provider_updated_at";
    private static final String KEY_HAS_ELEVATION = "has_elevations";
    private static final String KEY_FILE_TYPE = "file_type";
    private static final String KEY_WORKOUT_TYPE = "type";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_ELEVATION_GAIN = "elevation_gain";
    private static final String KEY_STARRED = "starred";
    private static final String KEY_SUMMARY_POLYLINE = "summary_polyline";
    private static final String KEY_START_LOCATION = "start_location";
    private static final String KEY_FILE_DATA = "file_data";
    public static final String KEY_SYNC_DATE = "sync_date";

    /**
     * Tag used by pin, unpin and createLocalQuery; only objects pinned under it are returned by
     * the local query.
     */
    public static final String PIN_TAG = "LOCAL";

    /**
     * Production and staging ids use separate keys, so one object can hold both at once without
     * overwriting either.
     */
    @NonNull
    private static final String getCloudRouteIdKey(boolean production) {
        return production ? "cloudRouteId" : "cloudRouteId-staging";
    }

    /**
     * Two nulls count as equal and one null as unequal; otherwise Object.equals decides. Each
     * mismatch is logged with its key label, so equals reports which field differed.
     */
    private static final boolean nullSafeEquals(@NonNull String key, @Nullable Object a, @Nullable Object b) {
        if (a == null && b == null)
            return true;

        if (a == null || b == null) {
            L.v("nullSafeEquals", key, a, "!=", b);
            return false;
        }

        if (!a.equals(b)) {
            L.v("nullSafeEquals", key, a, "!=", b);
            return false;
        }

        return true;
    }

    @NonNull
    private static final Logger L = new Logger("ParseRoute");

    @NonNull
    private final ParseObject mParseObject;

    /**
     * Held only in memory and never put into the Parse object, so a new ParseRoute over the same
     * object starts as ROUTE_ID again.
     */
    @NonNull
    private StdRouteType routeType = StdRouteType.ROUTE_ID;

    /**
     * Filled on the first getDistance and replaced by setDistance; a change made directly on the
     * Parse object is not seen once this is set.
     */
    @Nullable
    private Distance distance; // cache

    /**
     * Null until setDistanceFromHereM is called; it is never stored in the Parse object.
     */
    @Nullable
    private Double distanceFromHereM;

    /**
     * The object is kept by reference, not copied, so every read and write here acts on the
     * caller's object.
     */
    public ParseRoute(@NonNull ParseObject parseObject) {
        mParseObject = parseObject;
    }

    //
    // Parse related
    //

    public void clearCloudRouteId() {
        // Both keys are removed so neither environment keeps a stale id.
        mParseObject.remove(getCloudRouteIdKey(true));
        mParseObject.remove(getCloudRouteIdKey(false));
    }

    public void delete() {
        L.i("delete");

        // Parse queues the delete and may finish it later; the callback only logs and leaves the
        // exception unread.
        mParseObject.deleteEventually(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                L.i("delete complete");
            }
        });
    }

    /**
     * Returns false when no file is stored under the key or when anything throws; otherwise it
     * returns the result of the copy. getData fetches synchronously, hence the worker-thread rule.
     */
    @WorkerThread
    public boolean downloadFileData(@NonNull File toFile) {
        try {
            ParseFile parseFile = mParseObject.getParseFile(KEY_FILE_DATA);
            if (parseFile == null) {
                L.e("downloadFileData getParseFile FAILED");
                return false;
            }

            // The whole file is held in memory as one byte array before it is written to toFile.
            byte[] fileData = parseFile.getData();

            InputStream fis = new ByteArrayInputStream(fileData);

            return FileHelper.copy(fis, toFile).success();
        } catch (Exception e) {
            L.e("downloadFileData Exception", e);
            return false;
        }
    }

    /**
     * Compares nine fields in a fixed order and stops at the first mismatch. File type, summary
     * polyline, start location, the elevation flag and the route type are not compared, so two
     * routes that differ only in those are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        // Any Route implementation qualifies, so a ParseRoute can equal a Route of another class
        // with matching fields.
        if (!(other instanceof Route))
            return false;

        Route o = (Route) other;

        if (!nullSafeEquals("provider", getStdRouteProviderType(), o.getStdRouteProviderType()))
            return false;

        if (!nullSafeEquals("uid", getProviderId(), o.getProviderId()))
            return false;

        if (!nullSafeEquals("providerUpdatedAt", getProviderUpdatedAt(), o.getProviderUpdatedAt()))
            return false;

        // The type is stored as its label, so types are equal when their labels are.
        if (!nullSafeEquals("type", getWorkoutTypeStr(getCruxWorkoutType()), getWorkoutTypeStr(o.getCruxWorkoutType())))
            return false;

        if (!nullSafeEquals("distance", getDistance(), o.getDistance()))
            return false;

        if (!nullSafeEquals("elevation", getElevationGain(), o.getElevationGain()))
            return false;

        if (!nullSafeEquals("name", getName(), o.getName()))
            return false;

        if (!nullSafeEquals("description", getDescription(), o.getDescription()))
            return false;

        if (!nullSafeEquals("starred", isStarred(), o.isStarred()))
            return false;

        return true;
    }

    /**
     * Returns -1 when no id is stored for that environment.
     */
    public int getCloudRouteId(boolean production) {
        return ParseUtils.getInt(mParseObject, getCloudRouteIdKey(production), -1);
    }

    @Override
    public int getCruxWorkoutType() {
        // update stores the label from getWorkoutTypeStr, which reads back as the general type of
        // that label. A missing workout type reads as 0 (BIKING).
        String workoutType = ParseUtils.getString(mParseObject, KEY_WORKOUT_TYPE);
        // Example: "Running" reads as RUNNING, "Other" as OTHER, and "Biking" falls through to
        // BIKING.
        if ("Running".equals(workoutType))
            return CruxWorkoutType.RUNNING;

        if ("Other".equals(workoutType))
            return CruxWorkoutType.OTHER;

        return CruxWorkoutType.BIKING;
    }

    @Override
    @NonNull
    public String getDescription() {
        // A missing description reads as an empty string rather than null.
        String desc = ParseUtils.getString(mParseObject, KEY_DESCRIPTION);
        return desc != null ? desc : "";
    }

    @Override
    @NonNull
    public Distance getDistance() {
        if (distance == null) {
            // A missing distance key reads as 0 m.
            distance = Distance.fromMeters(ParseUtils.getDouble(mParseObject, KEY_DISTANCE, 0));
        }
        return distance;
    }

    /**
     * A null distance stores 0 but leaves the cache null, so the next getDistance rereads 0 m from
     * the object.
     */
    private void setDistance(Distance distance) {
        put(KEY_DISTANCE, distance == null ? 0 : distance.asMeters());
        this.distance = distance;
    }

    @Nullable
    public Double getDistanceFromHereM() {
        return distanceFromHereM;
    }

    /**
     * There is no way to set this back to null once a value is given.
     */
    public void setDistanceFromHereM(double distanceFromHereM) {
        this.distanceFromHereM = distanceFromHereM;
    }

    @Nullable
    private Distance elevationGain; // cache

    @Override
    @NonNull
    public Distance getElevationGain() {
        if (elevationGain == null) {
            // A missing elevation gain reads as 0 m, which cannot be told apart from a stored 0.
            elevationGain = Distance.fromMeters(ParseUtils.getDouble(mParseObject, KEY_ELEVATION_GAIN, 0));
        }
        return elevationGain;
    }

    /**
     * Like setDistance: null stores 0 and leaves the cache empty, so the next read yields 0 m.
     */
    private void setElevationGain(Distance elevationGain) {
        put(KEY_ELEVATION_GAIN, elevationGain == null ? 0 : elevationGain.asMeters());
        this.elevationGain = elevationGain;
    }

    @Override
    @NonNull
    public String getName() {
        String name = ParseUtils.getString(mParseObject, KEY_NAME);
        return name != null ? name : "";
    }

    /**
     * Changes made on the returned object bypass the cached distance, elevation gain and start
     * location.
     */
    @NonNull
    public ParseObject getParseObject() {
        return mParseObject;
    }

    @Override
    @NonNull
    public String getProviderId() {
        // Falls back to the Parse object id when no provider id is stored. If neither exists it
        // reports an assertion and returns "", which makes isTemporary false and gives
        // getStdRouteId an empty id.
        String providerId = ParseUtils.getString(mParseObject, KEY_PROVIDER_ID);
        if (providerId != null) {
            return providerId;
        }

        // Try using ParseObjectId
        String parseObjectId = mParseObject.getObjectId();
        if (parseObjectId != null) {
            return parseObjectId;
        }

        Hockey.assert_("No providerId no objectId");
        return "";
    }

    @Override
    @NonNull
    public Date getProviderUpdatedAt() {
        // A missing date reads as time 0 (1970), so such a route sorts as the oldest.
        final Date providerUpdatedAt = ParseUtils.getDate(mParseObject, KEY_PROVIDER_UPDATED_AT);
        if (providerUpdatedAt != null) {
            return providerUpdatedAt;
        } else {
            L.e("getProviderUpdatedAt", KEY_PROVIDER_UPDATED_AT, "not found, using 1970");
            return TimeInstant.fromMs(0).asDate();
        }
    }

    /**
     * Null is replaced by the current time, so this always writes a value.
     */
    private void setProviderUpdatedAt(Date providerUpdatedAt) {
        put(KEY_PROVIDER_UPDATED_AT, providerUpdatedAt != null ? providerUpdatedAt : new Date());
    }

    /**
     * Stays null when no point is stored, so each getStartLocation call repeats the lookup.
     */
    @Nullable
    private GeoLocation startLocation;

    @Override
    public GeoLocation getStartLocation() {
        if (startLocation == null) {
            final ParseGeoPoint parseGeoPoint = ParseUtils.getParseGeoPoint(mParseObject, KEY_START_LOCATION);
            if (parseGeoPoint != null) {
                startLocation = new GeoLocation(parseGeoPoint.getLatitude(), parseGeoPoint.getLongitude());
            }
        }
        return startLocation;
    }

    /**
     * A null location is ignored, leaving any stored point and cached value as they were.
     */
    private void setStartLocation(GeoLocation geoLocation) {
        if (geoLocation != null) {
            double latDeg = geoLocation.getLatDeg();
            double lonDeg = geoLocation.getLonDeg();
            put(KEY_START_LOCATION, new ParseGeoPoint(latDeg, lonDeg));
            this.startLocation = geoLocation;
        }
    }

    @Override
    @NonNull
    public StdRouteFileType getStdRouteFileType() {
        final String fileType = ParseUtils.getString(mParseObject, KEY_FILE_TYPE);
        // A missing key reads as UNKNOWN; a present key is resolved by StdRouteFileType.fromKey.
        return (fileType != null) ? StdRouteFileType.fromKey(fileType) : StdRouteFileType.UNKNOWN;
    }

    @Override
    @NonNull
    public StdRouteId getStdRouteId() {
        // Built from the two getters, so their WAHOO and object-id fallbacks both carry into the
        // id.
        return new StdRouteId(getStdRouteProviderType(), getProviderId());
    }

    @Override
    @NonNull
    public StdRouteProviderType getStdRouteProviderType() {
        // A missing or unrecognized key falls back to WAHOO with an error log; pin reads the raw
        // key instead and refuses both cases.
        final String providerTypeKey = ParseUtils.getString(mParseObject, KEY_PROVIDER_TYPE);
        if (providerTypeKey == null) {
            L.e("getProviderType", KEY_PROVIDER_TYPE, "not found, using WAHOO");
            return StdRouteProviderType.WAHOO;
        }

        StdRouteProviderType providerType = StdRouteProviderType.fromKey(providerTypeKey);
        if (providerType == null) {
            L.e("getProviderType invalid providerTypeKey", providerTypeKey, "using WAHOO");
            return StdRouteProviderType.WAHOO;
        }

        return providerType;
    }

    @Override
    @NonNull
    public StdRouteType getStdRouteType() {
        return routeType;
    }

    @Override
    public String getSummaryPolyline() {
        return ParseUtils.getString(mParseObject, KEY_SUMMARY_POLYLINE);
    }

    /**
     * Returns -1 when no sync date is stored.
     */
    public long getSyncTimeMs() {
        Date date = ParseUtils.getDate(mParseObject, KEY_SYNC_DATE);
        if (date != null) {
            return date.getTime();
        } else {
            return -1;
        }
    }

    public void setSyncTimeMs(long syncTimeMs) {
        // Stored as a Date, so only millisecond precision is kept.
        put(KEY_SYNC_DATE, new Date(syncTimeMs));
    }

    @Override
    public boolean hasElevations() {
        return ParseUtils.getBoolean(mParseObject, KEY_HAS_ELEVATION, false);
    }

    public boolean isReversed() {
        return routeType == StdRouteType.ROUTE_ID_REVERSED;
    }

    public void setReversed(boolean reversed) {
        routeType = reversed ? StdRouteType.ROUTE_ID_REVERSED : StdRouteType.ROUTE_ID;
    }

    @Override
    public boolean isStarred() {
        return ParseUtils.getBoolean(mParseObject, KEY_STARRED, false);
    }

    public boolean isTemporary() {
        // Example: a provider id of "abc.tmp.1" is temporary, while "abc" is not.
        return getProviderId().contains(".tmp.");
    }

    /**
     * Checks the raw provider key rather than getStdRouteProviderType, so a missing or unknown
     * provider fails instead of becoming WAHOO. A WAHOO route may rely on its object id alone; any
     * other provider needs a stored provider id.
     */
    public boolean pin() {
        String providerTypeStr = ParseUtils.getString(mParseObject, KEY_PROVIDER_TYPE);
        StdRouteProviderType stdRouteType = StdRouteProviderType.fromKey(providerTypeStr != null ? providerTypeStr : "");
        if (stdRouteType == null) {
            L.e("pin missing/invalid KEY_PROVIDER_TYPE", providerTypeStr);
            return false;
        }

        if (stdRouteType.isWahoo()) {
            if ((mParseObject.getObjectId() == null) && (ParseUtils.getString(mParseObject, KEY_PROVIDER_ID) == null)) {
                L.e("pin WAHOO must have ObjectId or providerId");
                return false;
            }
        } else {
            if (ParseUtils.getString(mParseObject, KEY_PROVIDER_ID) == null) {
                L.e("pin missing", stdRouteType, KEY_PROVIDER_ID);
                return false;
            }
        }

        try {
            // Clears any default-pin entry first, so afterwards the object is held under the
            // PIN_TAG pin.
            mParseObject.unpin();
            mParseObject.pin(PIN_TAG);
            return true;
        } catch (Exception e) {
            L.e("pin Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    public void setCloudRouteId(int cloudRouteId, boolean production) {
        mParseObject.put(getCloudRouteIdKey(production), cloudRouteId);
    }

    @Override
    public String toString() {
        return "ParseRoute [" + getStdRouteId() + " " + getName() + " " + mParseObject.getObjectId() + "]";
    }

    /**
     * Removes both the default pin and the PIN_TAG pin; if either throws, it logs and returns
     * false.
     */
    public boolean unpin() {
        try {
            mParseObject.unpin();
            mParseObject.unpin(PIN_TAG);
            return true;
        } catch (ParseException e) {
            ParseUtils.logParseException(L, "unpin", e);
            return false;
        }
    }

    /**
     * Null values from the source leave the old keys untouched, since put skips them; distance is
     * the exception, where null stores 0. The reversed state is not copied.
     */
    public void update(@NonNull Route routeImplem) {
        put(KEY_NAME, routeImplem.getName());
        put(KEY_DESCRIPTION, routeImplem.getDescription());
        put(KEY_PROVIDER_TYPE, routeImplem.getStdRouteProviderType().getKey());
        put(KEY_PROVIDER_ID, routeImplem.getProviderId());
        put(KEY_HAS_ELEVATION, routeImplem.hasElevations());
        put(KEY_PROVIDER_UPDATED_AT, routeImplem.getProviderUpdatedAt());
        put(KEY_FILE_TYPE, routeImplem.getStdRouteFileType().getKey());
        put(KEY_WORKOUT_TYPE, getWorkoutTypeStr(routeImplem.getCruxWorkoutType()));
        put(KEY_SUMMARY_POLYLINE, routeImplem.getSummaryPolyline());
        put(KEY_STARRED, routeImplem.isStarred());
        setDistance(routeImplem.getDistance());

        // Elevation gain and start location are only written when the source has them, keeping any
        // earlier values otherwise.
        Distance elevationGain = routeImplem.getElevationGain();
        if (elevationGain != null)
            setElevationGain(elevationGain);

        GeoLocation startLocation = routeImplem.getStartLocation();
        if (startLocation != null)
            setStartLocation(startLocation);

        // Writes the provider update time a second time; unlike put above, a null from the source
        // becomes the current time here.
        setProviderUpdatedAt(routeImplem.getProviderUpdatedAt());
    }

    /**
     * Nulls are never written, so no key can be cleared through this method.
     */
    private void put(@NonNull String key, @Nullable Object value) {
        if (value != null) {
            L.v("put", key, value);
            mParseObject.put(key, value);
        } else {
            L.v("put", key, "null, ignoring");
        }
    }

    //
    // STATIC
    //

    @NonNull
    public static ParseRoute create(@NonNull RouteImplem routeImplem) {
        // The new object is filled through update but is not saved or pinned here; callers must do
        // that separately.
        ParseObject parseObject = new ParseObject(PARSE_CLASS);
        ParseRoute parseRoute = new ParseRoute(parseObject);
        parseRoute.update(routeImplem);
        return parseRoute;
    }

    /**
     * Limited to local datastore objects pinned under PIN_TAG; returns null if building the query
     * throws.
     */
    @Nullable
    public static ParseQuery<ParseObject> createLocalQuery() {
        try {
            final ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(PARSE_CLASS);
            parseQuery.fromLocalDatastore();
            parseQuery.fromPin(PIN_TAG);
            return parseQuery;
        } catch (Exception e) {
            L.e("createParseQuery Exception", e);
            return null;
        }
    }

    /**
     * Matches objects whose "user_id" equals the current cloud user's id; returns null when there
     * is no current CloudId or building the query throws.
     */
    @Nullable
    public static ParseQuery<ParseObject> createRemoteQuery(@NonNull Context context) {

        CloudId cloudId = CloudId.getCurrent(context);
        if (cloudId == null) {
            L.e("createRemoteQuery no cloudId");
            return null;
        }

        try {
            final ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(PARSE_CLASS);
            parseQuery.whereEqualTo("user_id", cloudId.getUserId());
            return parseQuery;
        } catch (Exception e) {
            L.e("createParseQuery Exception", e);
            return null;
        }
    }

    //
    // PRIVATE
    //

    @NonNull
    private static String getWorkoutTypeStr(int cruxWorkoutType) {
        // Bike is checked before run, and anything else is "Other". Example: any bike subtype is
        // stored as "Biking" and reads back as the general BIKING.
        if (CruxWorkoutType.isBike(cruxWorkoutType))
            return "Biking";

        if (CruxWorkoutType.isRun(cruxWorkoutType))
            return "Running";

        return "Other";
    }

}
