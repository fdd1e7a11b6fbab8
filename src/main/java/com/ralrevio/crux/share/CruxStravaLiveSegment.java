/*
 * Reads a live segment JSON file and reports its points, its efforts and each effort's time at
 * each point through three optional callbacks. Each loop method stores the caller's callbacks in
 * fields, checks that the file exists and then decodes. The decoders send every value one at a
 * time through the putCruxResponse methods into processValue, which keeps it in shared fields
 * until a return code arrives, then passes the gathered record to the matching callback and clears
 * the fields. Values for a record must therefore arrive before its return code, and because the
 * fields belong to the instance, one instance should run only one loop at a time. The constructor
 * and finalize keep an instance count in sAllocCounter.
 */
package com.ralrevio.crux.share;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.LogCounter;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Java interface to the c++ StravaLiveSegment class
 */
public abstract class CruxStravaLiveSegment extends CruxObject {
    @NonNull
    private static final String TAG = "CruxStravaLiveSegment";

    /**
     * Receives one finished effort: the athlete name (empty when the file gives none), a
     * CruxStravaLiveSegmentEffortType code and the effort's time in seconds.
     */
    public interface CruxStravaLiveSegmentLoopEffortsCallback {
        void onEffort(@NonNull String name, int effortType, @NonNull Integer timeS);
    }

    /**
     * Receives one effort's time at one segment point: the point's position in the effort's time
     * stream, the effort type code and the seconds at that point.
     */
    public interface CruxStravaLiveSegmentLoopPointEffortsCallback {
        void onPointEffort(@NonNull Integer index, int effortType, @NonNull Integer timeS);
    }

    /**
     * Receives one segment point with its position in the latlng stream; elev is null when the
     * file has no usable altitude for that point.
     */
    public interface CruxStravaLiveSegmentLoopPointsCallback {
        void onPoint(
                @NonNull Integer index,
                @NonNull Double lat,
                @NonNull Double lon,
                @Nullable Double elev
                );
    }

    /**
     * Effort values gathered by processValue; EFFORT_RETURN and POINT_EFFORT_RETURN both read type
     * and time from these same fields, and resetEffortValues clears them.
     */
    Integer mEffortType = null;
    Integer mEffortTimeS = null;
    String mEffortName = "";

    /**
     * mEffortIndex is used only by point efforts; the other four hold the point being gathered
     * until POINT_RETURN.
     */
    Integer mEffortIndex = null;
    Integer mIndex = null;
    Double mLon = null;
    Double mLat = null;
    Double mElevM = null;

    /**
     * Set by the loop methods before decoding; when one is null, its return code logs an error and
     * drops the record.
     */
    @Nullable
    CruxStravaLiveSegmentLoopEffortsCallback      mEffortsCallback = null;
    @Nullable
    CruxStravaLiveSegmentLoopPointEffortsCallback mPointEffortsCallback = null;
    @Nullable
    CruxStravaLiveSegmentLoopPointsCallback       mPointsCallback = null;
    /**
     * Incremented in the constructor and decremented in finalize, so it tracks instances not yet
     * finalized.
     */
    @NonNull
    private static LogCounter sAllocCounter = new LogCounter(TAG, 1);

    // ================================================================================================================
    // DEFINES etc
    // ================================================================================================================

    @SuppressWarnings("WeakerAccess") // enums
    public static class CruxStravaLiveSegmentEffortType {
        /**
         * Effort type codes; their order in VALUES must match EFFORT_TYPE_NAMES, because
         * effortType maps a name to the code at the same position.
         */
        public static final int KOM    = 5;
        public static final int QOM    = 6;
        public static final int PR     = 7;
        public static final int GOAL   = 8;
        public static final int CARROT = 9;

        public static final int WOLF = 11;

        public static final int LAST = 12;

        public static final int RECENT_BEST = 13;

        public static final int CR = 14;

        @NonNull
        public static final int[] VALUES = {KOM, QOM, PR, GOAL, CARROT, WOLF, LAST, RECENT_BEST, CR};

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({KOM, QOM, PR, GOAL, CARROT, WOLF, LAST, RECENT_BEST, CR})
        public @interface CruxStravaLiveSegmentEffortTypeEnum {}
    }

    @SuppressWarnings("WeakerAccess") // enums
    public static class CruxStravaLiveSegmentResponseType {
        /**
         * The three return codes end a record; codes 1 to 8 each carry one value, which
         * processValue stores until the matching return code.
         */
        public static final int POINT_RETURN        = 9;
        public static final int EFFORT_RETURN       = 11;
        public static final int POINT_EFFORT_RETURN = 10;

        public static final int POINT_LAT = 1;
        public static final int POINT_LON = 2;
        public static final int POINT_ELEV = 3;
        public static final int POINT_INDEX = 4;

        public static final int EFFORT_TYPE = 5;
        public static final int EFFORT_TIME = 6;
        public static final int EFFORT_INDEX = 7;
        public static final int EFFORT_NAME = 8;

        @NonNull
        public static final int[] VALUES = {
                POINT_LAT,
                POINT_LON,
                POINT_ELEV,
                POINT_INDEX,
                EFFORT_TYPE,
                EFFORT_TIME,
                EFFORT_INDEX,
                EFFORT_NAME,
                POINT_RETURN,
                POINT_EFFORT_RETURN,
                EFFORT_RETURN
        };

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({POINT_LAT, POINT_LON, POINT_ELEV, POINT_INDEX,
                EFFORT_TYPE, EFFORT_TIME, EFFORT_INDEX, EFFORT_NAME,
                POINT_RETURN, POINT_EFFORT_RETURN, EFFORT_RETURN
        })
        public @interface CruxStravaLiveSegmentResponseTypeEnum {}
    }

    @SuppressWarnings("WeakerAccess") // field type
    public static class CruxStravaLiveSegmentFieldType {
        /**
         * Field type codes 0 to 3, with VALUES and a source-only IntDef for parameters that take
         * them.
         */
        public static final int TIME      = 0;
        public static final int LOCATIONS = 1;
        public static final int DISTANCE  = 2;
        public static final int ELEVATION = 3;

        @NonNull
        public static final int[] VALUES  = {TIME, LOCATIONS, DISTANCE, ELEVATION};

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({TIME, LOCATIONS, DISTANCE, ELEVATION})
        public @interface CruxStravaLiveSegmentFieldTypeEnum {}
    }

    /**
     * Gets a handle from create_cpp_obj, which returns 0, passes it to initCppObj, and only then
     * counts the instance.
     */
    public CruxStravaLiveSegment() {
        super();

        long cppObj = create_cpp_obj();
        initCppObj(cppObj);

        sAllocCounter.increment();
    }

    // ================================================================================================================
    // PUBLIC API
    // ================================================================================================================

    /**
     * @param effortsCallback - if not null, will call onEffort()
     * @param pointEffortsCallback  if not null, will call onPointEffort()
     * @param pointsCallback if not null, will call onPoint()
     */
    public boolean loop(@NonNull File file,
                        @Nullable CruxStravaLiveSegmentLoopEffortsCallback effortsCallback,
                        @Nullable CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback,
                        @Nullable CruxStravaLiveSegmentLoopPointsCallback pointsCallback
                        )  {

        // The callbacks are stored before the existence check, so even a call that fails replaces
        // those left by an earlier loop.
        mPointsCallback = pointsCallback;
        mPointEffortsCallback = pointEffortsCallback;
        mEffortsCallback = effortsCallback;

        // Only a missing file is caught here; an unreadable or non-JSON file reaches decode, which
        // returns false when JsonHelper.fromFile gives null.
        if (! file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        String filename = file.getAbsolutePath();
        // Returns true once the JSON loads, even if a section inside it fails, because decode
        // ignores the results of its section decoders.
        return decode(mCppObj, filename);
    }

    /**
     * @param effortsCallback - if not null, will call onEffort()
     */
    public boolean loopEfforts(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopEffortsCallback effortsCallback)  {
        // The other two callbacks are cleared so that none stored by an earlier loop stays set.
        mEffortsCallback = effortsCallback;
        mPointEffortsCallback = null;
        mPointsCallback = null;

        if (! file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        String filename = file.getAbsolutePath();
        return decodeEfforts(mCppObj, filename);
    }

    public boolean loopPointEfforts(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopPointEffortsCallback pointEffortsCallback)  {
        mEffortsCallback = null;
        mPointEffortsCallback = pointEffortsCallback;
        mPointsCallback = null;

        if (! file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        String filename = file.getAbsolutePath();
        return decodePointEfforts(mCppObj, filename);
    }

    public boolean loopPoints(@NonNull File file, @Nullable CruxStravaLiveSegmentLoopPointsCallback pointsCallback) {
        // Only the points callback is replaced; the other two keep their earlier values, but
        // decodePoints sends no effort codes, so they are never reached here.
        mPointsCallback = pointsCallback;

        if (! file.exists()) {
            Log.e(TAG, "file is empty");
            return false;
        }

        String filename = file.getAbsolutePath();

        return decodePoints(mCppObj, filename);
    }

    // ================================================================================================================
    // STandard OVerrides
    // ================================================================================================================

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Passes the handle to destroy_cpp_obj, whose body is empty.
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Pairs with the increment in the constructor.
        sAllocCounter.decrement();
    }

    // ================================================================================================================
    // Callback Overrides
    // ================================================================================================================

    @Override
    public int putCruxResponseDouble(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int responseType, @Nullable String key, double value) {
        // A double arrives here boxed as Double, which is what processValue's casts expect for
        // lat, lon and elevation. The key is ignored.
        processValue(responseType, value);
        return responseType;
    }

    @Override
    public int putCruxResponseString(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int responseType, @Nullable String key, @NonNull String value) {
        processValue(responseType, value);
        return responseType;
    }

    @Override
    public int putCruxResponseInteger(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int responseType, @Nullable String key, int value) {
        // The int is boxed as Integer, which matches the Integer casts processValue uses for
        // index, type and time.
        processValue(responseType, value);
        return responseType;
    }

    @Override
    public int putCruxResponseVoid(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int responseType, @Nullable String key) {
        // The value cases ignore null, so a void call has an effect only for the three return
        // codes.
        processValue(responseType, null);
        return responseType;
    }

    // ================================================================================================================
    // Internals
    // ================================================================================================================
    public void processValue(@CruxStravaLiveSegmentResponseType.CruxStravaLiveSegmentResponseTypeEnum int responseType, @Nullable Object val) {
        // Each value code stores its value only when it is non-null, so a null keeps the previous
        // one. The value must have the boxed type its case casts to: an int sent as POINT_LAT
        // arrives as an Integer and the (Double) cast throws ClassCastException. A code with no
        // case is ignored.
        switch (responseType) {
            case CruxStravaLiveSegmentResponseType.POINT_LAT: {
                if (val != null) {
                    Double value = (Double) val;
                    mLat = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_LON: {
                if (val != null) {
                    Double value = (Double) val;
                    mLon = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_ELEV: {
                if (val != null) {
                    Double value = (Double) val;
                    mElevM = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.POINT_INDEX: {
                if (val != null) {
                    Integer value = (Integer) val;
                    mIndex = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TYPE: {
                if (val != null) {
                    Integer value = (Integer) val;
                    mEffortType = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_TIME: {
                if (val != null) {
                    Integer value = (Integer) val;
                    mEffortTimeS = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_INDEX: {
                if (val != null) {
                    Integer value = (Integer) val;
                    mEffortIndex = value;
                }
            }
            break;
            case CruxStravaLiveSegmentResponseType.EFFORT_NAME: {
                if (val != null) {
                    String value = (String) val;
                    mEffortName = value;
                }
            }
            break;
            // With the points callback set and index 0, lat and lon stored, this calls onPoint(0,
            // lat, lon, elev) and then resets. If index, lat or lon is missing, the early return
            // skips resetPointValues, so the values already stored carry over into the next point.
            case CruxStravaLiveSegmentResponseType.POINT_RETURN: {
                // all values in, lets finish
                if (mPointsCallback != null) {
                    // make sure the values we're expecting are valid
                    if ((mIndex == null) || (mLat == null) || (mLon == null)) {
                        Log.e(TAG, "processValue", responseType, " a needed point value is null" + mIndex + mLat + mLon);
                        return;
                    }
                    // elev can be null
                    mPointsCallback.onPoint(mIndex, mLat, mLon, mElevM);
                } else {
                    // Without a callback the record is still cleared, so the next point starts
                    // empty.
                    Log.e(TAG, "processValue mPointsCallback is null");
                }
                // clean up
                resetPointValues();
            }
            break;
            // A point effort needs index, type and time; resetEffortValues clears type, time and
            // name but leaves mEffortIndex, which the next point effort sends again.
            case CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN: {
                // all values in, lets finish
                if (mPointEffortsCallback != null) {
                    // make sure the values we're expecting are valid
                    if ((mEffortIndex == null) || (mEffortType == null) || (mEffortTimeS == null)) {
                        Log.e(TAG, "processValue", responseType, " a needed point effort value is null" + mEffortIndex + mEffortType + mEffortTimeS);
                        return;
                    }

                    mPointEffortsCallback.onPointEffort(mEffortIndex, mEffortType, mEffortTimeS);
                } else {
                    Log.e(TAG, "processValue mPointEffortsCallback is null");
                }
                // clean up
                resetEffortValues();
            }
            break;
            // The name is not checked because it starts as "" and resetEffortValues restores "",
            // so it is never null here.
            case CruxStravaLiveSegmentResponseType.EFFORT_RETURN: {
                // all values in, lets finish
                if (mEffortsCallback != null) {
                    // make sure the values we're expecting are valid
                    if ((mEffortType == null) || (mEffortTimeS == null)) {
                        Log.e(TAG, "processValue", responseType, " a needed effort value is null" + mEffortType + mEffortTimeS + mEffortName);
                        return;
                    }
                    mEffortsCallback.onEffort(mEffortName, mEffortType, mEffortTimeS);
                } else {
                    Log.e(TAG, "processValue mEffortsCallback is null");
                }
                // clean up
                resetEffortValues();
            }
            break;
        }
    }

    /**
     * Elevation must be cleared as well: a point without altitude would otherwise report the
     * previous point's value.
     */
    public void resetPointValues() {
        // optionals
        mElevM = null;

        // make sure these are completely cleared out
        mIndex = null;
        mLat = null;
        mLon = null;
    }

    public void resetEffortValues() {
        // make sure these are completely cleared out
        mEffortTimeS = null;
        mEffortType = null;
        mEffortName = "";
    }

    private long create_cpp_obj() {
        // The decoders read the file on each call and keep no state of their own.
        return 0;
    }

    /**
     * The points, then the efforts, then the efforts' times at the points, each only when its
     * callback is set.
     */
    private boolean decode(long cppObj, String filename) {
        // Loads the file once for all three sections; a failing section does not stop the others
        // or change the result.
        org.json.JSONObject json = com.ralrevio.common.io.JsonHelper.fromFile(new File(filename));
        if (json == null)
            return false;
        if (mPointsCallback != null)
            decodePoints(json);
        if (mEffortsCallback != null)
            decodeEfforts(json);
        if (mPointEffortsCallback != null)
            decodePointEfforts(json);
        return true;
    }

    /**
     * Each single-section decoder loads the file itself and returns false when the JSON does not
     * load or its section is missing.
     */
    private boolean decodeEfforts(long cppObj, String filename) {
        org.json.JSONObject json = com.ralrevio.common.io.JsonHelper.fromFile(new File(filename));
        return json != null && decodeEfforts(json);
    }

    private boolean decodePointEfforts(long cppObj, String filename) {
        org.json.JSONObject json = com.ralrevio.common.io.JsonHelper.fromFile(new File(filename));
        return json != null && decodePointEfforts(json);
    }

    private boolean decodePoints(long cppObj, String filename) {
        org.json.JSONObject json = com.ralrevio.common.io.JsonHelper.fromFile(new File(filename));
        return json != null && decodePoints(json);
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    // A live segment file is JSON: the segment's "streams" ("latlng" [lat, lng] pairs and, if
    // there, "altitude" in m, per point; a list of {"type", "data"} or an object keyed by type, as
    // in Strava's stream responses) and its "efforts", each with its "type" (a name from
    // EFFORT_TYPE_NAMES), "athlete_name", "elapsed_time" (s) and a "time" stream: the effort's
    // seconds at each of the segment's points.
    // "efforts" and the effort type names follow Strava's public API naming.
    @NonNull
    private static final String[] EFFORT_TYPE_NAMES = {"kom", "qom", "pr", "goal", "carrot", "wolf", "last", "recent_best", "cr"};

    /**
     * Each point in order: its index, lat, lon and (when the altitude stream matches the points)
     * elevation, then POINT_RETURN. False without a latlng stream.
     */
    private boolean decodePoints(@NonNull org.json.JSONObject json) {
        // The order of the value codes does not matter, but POINT_RETURN must come after all of
        // them.
        org.json.JSONArray latlng = stream(json, "latlng");
        if (latlng == null) {
            Log.e(TAG, "decodePoints no latlng stream");
            return false;
        }
        org.json.JSONArray altitude = stream(json, "altitude");
        // On a size mismatch, altitude is dropped for every point rather than paired with the
        // wrong point; for example, 100 latlng pairs with 99 altitudes give no elevations at all.
        if (altitude != null && altitude.length() != latlng.length()) {
            Log.e(TAG, "decodePoints altitude/latlng size mismatch", altitude.length(), latlng.length());
            altitude = null;
        }
        for (int i = 0; i < latlng.length(); i++) {
            // A malformed pair stops the whole decode with false, after the earlier points have
            // already gone to the callback.
            org.json.JSONArray point = latlng.optJSONArray(i);
            if (point == null || point.length() < 2) {
                Log.e(TAG, "decodePoints bad point", i);
                return false;
            }
            putCruxResponseInteger(CruxStravaLiveSegmentResponseType.POINT_INDEX, null, i);
            // optDouble gives NaN for a missing or non-numeric entry, so such a coordinate goes
            // through as NaN instead of stopping the decode.
            putCruxResponseDouble(CruxStravaLiveSegmentResponseType.POINT_LAT, null, point.optDouble(0));
            putCruxResponseDouble(CruxStravaLiveSegmentResponseType.POINT_LON, null, point.optDouble(1));
            // A null altitude entry sends no ELEV, so that point's elevation stays null after the
            // previous point's reset.
            if (altitude != null && !altitude.isNull(i))
                putCruxResponseDouble(CruxStravaLiveSegmentResponseType.POINT_ELEV, null, altitude.optDouble(i));
            putCruxResponseVoid(CruxStravaLiveSegmentResponseType.POINT_RETURN, null);
        }
        return true;
    }

    /**
     * Each effort of a known type: its type, time (elapsed_time, else the end of its time stream)
     * and athlete name, then EFFORT_RETURN.
     */
    private boolean decodeEfforts(@NonNull org.json.JSONObject json) {
        org.json.JSONArray efforts = json.optJSONArray("efforts");
        if (efforts == null) {
            Log.e(TAG, "decodeEfforts no efforts");
            return false;
        }
        for (int i = 0; i < efforts.length(); i++) {
            org.json.JSONObject effort = efforts.optJSONObject(i);
            // Entries that are not objects, and efforts of a type not in EFFORT_TYPE_NAMES, are
            // skipped without ending the loop.
            Integer type = effort != null ? effortType(effort) : null;
            if (type == null)
                continue;
            org.json.JSONArray times = stream(effort, "time");
            // Uses elapsed_time when it is a number, else the last entry of the time stream, else
            // -1, which drops the effort. For example, with no elapsed_time and time [0, 12, 30],
            // the time is 30.
            int timeS = effort.optInt("elapsed_time", times != null && times.length() > 0 ? times.optInt(times.length() - 1) : -1);
            if (timeS < 0)
                continue;
            putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TYPE, null, type);
            putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TIME, null, timeS);
            // The name falls back to "" when athlete_name is missing.
            putCruxResponseString(CruxStravaLiveSegmentResponseType.EFFORT_NAME, null, effort.optString("athlete_name", ""));
            putCruxResponseVoid(CruxStravaLiveSegmentResponseType.EFFORT_RETURN, null);
        }
        return true;
    }

    /**
     * For each effort of a known type, each entry of its time stream: the point index, the type
     * and the time there, then POINT_EFFORT_RETURN.
     */
    private boolean decodePointEfforts(@NonNull org.json.JSONObject json) {
        org.json.JSONArray efforts = json.optJSONArray("efforts");
        if (efforts == null) {
            Log.e(TAG, "decodePointEfforts no efforts");
            return false;
        }
        for (int i = 0; i < efforts.length(); i++) {
            org.json.JSONObject effort = efforts.optJSONObject(i);
            Integer type = effort != null ? effortType(effort) : null;
            // An effort needs both a known type and a time stream to report anything.
            org.json.JSONArray times = effort != null ? stream(effort, "time") : null;
            if (type == null || times == null)
                continue;
            for (int index = 0; index < times.length(); index++) {
                // Null entries are skipped without renumbering, so the index sent still matches
                // the segment point. For example, times [0, null, 7] give index 0 with 0 s and
                // index 2 with 7 s.
                if (times.isNull(index))
                    continue;
                // All three values are sent again on every pass because POINT_EFFORT_RETURN clears
                // type and time.
                putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_INDEX, null, index);
                putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TYPE, null, type);
                putCruxResponseInteger(CruxStravaLiveSegmentResponseType.EFFORT_TIME, null, times.optInt(index));
                putCruxResponseVoid(CruxStravaLiveSegmentResponseType.POINT_EFFORT_RETURN, null);
            }
        }
        return true;
    }

    @Nullable
    private static Integer effortType(@NonNull org.json.JSONObject effort) {
        // optString gives "" when type is missing, which matches no name. Matching ignores case,
        // and position i picks VALUES[i]: "Wolf" is at position 5 and maps to WOLF, 11.
        String name = effort.optString("type");
        for (int i = 0; i < EFFORT_TYPE_NAMES.length; i++) {
            if (EFFORT_TYPE_NAMES[i].equalsIgnoreCase(name))
                return CruxStravaLiveSegmentEffortType.VALUES[i];
        }
        Log.w(TAG, "effortType unknown", name);
        return null;
    }

    /**
     * The "data" of the stream of the given type in json's "streams", or null.
     */
    @Nullable
    private static org.json.JSONArray stream(@NonNull org.json.JSONObject json, @NonNull String type) {
        // Accepts both shapes of "streams"; any other value, or no value, gives null.
        Object streams = json.opt("streams");
        if (streams instanceof org.json.JSONObject) {
            org.json.JSONObject stream = ((org.json.JSONObject) streams).optJSONObject(type);
            return stream != null ? stream.optJSONArray("data") : null;
        }
        if (streams instanceof org.json.JSONArray) {
            org.json.JSONArray list = (org.json.JSONArray) streams;
            // In the list shape the first stream with that type wins, and the type is compared
            // case-sensitively, unlike effort type names.
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject stream = list.optJSONObject(i);
                if (stream != null && type.equals(stream.optString("type")))
                    return stream.optJSONArray("data");
            }
        }
        return null;
    }
}
