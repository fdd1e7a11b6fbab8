/*
 * Persists one workout, lap or interval period as an ORMLite row and serves as the data-access
 * layer for those rows. Scalar columns hold identity (device id, workout id, lap and interval
 * indexes, start time) and state (soft-delete flag, last update time), while two serialized maps
 * hold string settings and numeric values. New objects come from the create factories or
 * populateFromStdPeriod, and reach the database only through commit, which stamps the update time
 * and, for workout periods, sends a local broadcast. Static queries combine column criteria on
 * period type, device, workout and deleted flag. The nested Listener decodes those broadcasts for
 * subscribers.
 */
package com.ralrevio.support.stdworkout;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.database.StdDao;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.share.ShareSiteType;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = "StdPeriodDao")
public class StdPeriodDao extends StdDao implements Logger.Provider, StdPeriod, StdValue.IStdValueProvider {

    @NonNull
    protected static final Logger sL = new Logger("StdPeriodDao");

    /**
     * Column names shared by the ORM annotations and the query criteria; APP_TOKEN maps to the
     * "deviceId" column and WORKOUT_NUM to "workoutId", and both also serve as the intent extra
     * keys in Listener.
     */
    protected static final String PERIOD_TYPE_CODE = "periodTypeCode";
    protected static final String APP_TOKEN = "deviceId";
    protected static final String WORKOUT_NUM = "workoutId";
    protected static final String START_TIME_MS = "startTimeMs";
    protected static final String LAP_INDEX = "lapIndex";
    protected static final String INTERVAL_INDEX = "intervalIndex";
    protected static final String LAST_UPDATE_TIME_MS = "lastUpdateTimeMs";
    protected static final String DELETED = "deleted";

    /**
     * Reusable query criteria: the deleted column holds 0 for live rows and 1 for soft-deleted
     * ones, matching isDeleted, delete and undelete.
     */
    @NonNull
    private static StdDatabase.ColVal QUERY_NOT_DELETED = new StdDatabase.ColVal(DELETED, 0);

    @NonNull
    private static StdDatabase.ColVal QUERY_DELETED = new StdDatabase.ColVal(DELETED, 1);

    /**
     * Restricts a query to workout rows, so lap and interval rows, which carry their own period
     * type codes, are left out.
     */
    @NonNull
    private static StdDatabase.ColVal QUERY_WORKOUTS = new StdDatabase.ColVal(PERIOD_TYPE_CODE, CruxPeriodType.WORKOUT.getCode());

    /**
     * Per-instance logger whose prefix comes from getLogPrefix, so each log line names the row id,
     * device and workout.
     */
    @NonNull
    protected final Logger L = new Logger("StdPeriodDao").setPrefix(this);

    /**
     * Soft-delete flag: delete sets it to 1 and undelete back to 0, and the row stays in the
     * table; queries exclude such rows only when given QUERY_NOT_DELETED.
     */
    @DatabaseField(columnName = DELETED)
    protected int deleted;

    /**
     * Wall-clock milliseconds written by commit just before each save; queryWorkoutsUpdatedAfter
     * filters on this column.
     */
    @DatabaseField(columnName = LAST_UPDATE_TIME_MS)
    protected long lastUpdateTimeMs;

    /**
     * String-valued settings stored as one serialized column, so entries cannot be used in query
     * criteria. Ints and longs are kept as decimal text, booleans as "1" or "0", and byte arrays
     * as JSON array text.
     */
    @DatabaseField(columnName = "custom", dataType = DataType.SERIALIZABLE)
    @NonNull
    protected HashMap<String, String> custom = new HashMap<String, String>();    // serializable

    /**
     * Numeric period values keyed by toKey as "dataTypeCode:avgTypeCode". The TIME/FIRST pair is
     * never stored here; put and getValue route it to startTimeMs instead.
     */
    @DatabaseField(columnName = "values", dataType = DataType.SERIALIZABLE)
    @NonNull
    protected HashMap<String, Double> values = new HashMap<String, Double>();    // serializable

    /**
     * Raw code decoded by getPeriodType; getCruxPeriodType does not read it and instead derives
     * the type from the two index fields.
     */
    @DatabaseField(columnName = PERIOD_TYPE_CODE)
    protected int periodTypeCode;

    /**
     * Null only on objects built by the no-arg constructor before any setter or populate call;
     * getDeviceId maps null to "".
     */
    @DatabaseField(columnName = APP_TOKEN)
    @Nullable
    protected String deviceId;

    @DatabaseField(columnName = WORKOUT_NUM)
    protected int workoutId;

    @DatabaseField(columnName = START_TIME_MS)
    protected long startTimeMs;

    /**
     * Workouts are created with lapIndex -1, and workouts and laps with intervalIndex -1; these -1
     * markers are what getCruxPeriodType and getStdRawInterval test.
     */
    @DatabaseField(columnName = LAP_INDEX)
    protected int lapIndex;

    @DatabaseField(columnName = INTERVAL_INDEX)
    protected int intervalIndex;

    // ORMLite requires no arg constructor for this class
    public StdPeriodDao() {
    }

    /**
     * Used only by the create factories; the new object has empty value and custom maps and no row
     * until commit.
     */
    private StdPeriodDao(@NonNull CruxPeriodType periodType, @NonNull String deviceId, int workoutId, long startTimeMs, int lapIndex, int intervalIndex) {
        this.periodTypeCode = periodType.getCode();
        this.deviceId = deviceId;
        this.workoutId = workoutId;
        this.startTimeMs = startTimeMs;
        this.lapIndex = lapIndex;
        this.intervalIndex = intervalIndex;
    }

    /**
     * Used in log lines; the text depends on the stored period type code, and TOTAL or an unknown
     * type raises an assertion but still yields a string.
     */
    @Override
    public String toString() {
        CruxPeriodType periodType = getPeriodType();
        switch (periodType) {
            case WORKOUT:
                return "StdPeriodDao WORKOUT [" + deviceId + ":" + workoutId + " " + startTimeMs + "]";

            case LAP:
                return "StdPeriodDao LAP [" + deviceId + ":" + workoutId + " lap=" + lapIndex + "]";

            case INTERVAL:
                return "StdPeriodDao INTERVAL [" + deviceId + ":" + workoutId + " lap=" + lapIndex + " int=" + intervalIndex + "]";

            case TOTAL:
                Logger.assert_("TOTAL should never be stored in database");
                return "StdPeriodDao TOTAL []";

            default:
                Logger.assert_(periodType);
                return "StdPeriodDao UNKNOWN []";
        }
    }

    @NonNull
    @Override
    public String getLogPrefix() {
        // id comes from the StdDao base class and is whatever the ORM assigned, so it differs
        // before and after the first commit.
        return id + ":" + deviceId + ":" + workoutId;
    }

    public boolean isDeleted() {
        return deleted == 1;
    }

    @NonNull
    public CruxPeriodType getPeriodType() {
        // fromCode returns null for an unknown code; the assertion logs it and WORKOUT is
        // returned, so callers never receive null.
        CruxPeriodType type = CruxPeriodType.fromCode(periodTypeCode);
        if (type != null) {
            return type;
        }
        Logger.assert_("Invalid periodTypeCode " + periodTypeCode);
        return CruxPeriodType.WORKOUT;
    }

    @Override
    public int getWorkoutId() {
        return workoutId;
    }

    public void setWorkoutId(int workoutId) {
        this.workoutId = workoutId;
    }

    public long getLastUpdateTimeMs() {
        return lastUpdateTimeMs;
    }

    @Nullable
    public String getShareSiteWorkoutId(@NonNull ShareSiteType shareSiteType) {
        // Key embeds the share site code between '#' marks, e.g. code 3 gives
        // "#ShareSiteWorkoutId-3#"; null when no id was recorded.
        return getCustom("#ShareSiteWorkoutId-" + shareSiteType.getCode() + "#");
    }

    public boolean isShareSiteUploaded(@NonNull ShareSiteType shareSiteType) {
        // False unless setShareSiteUploaded stored "1" under the matching key.
        return getCustomBool("#ShareSiteUploaded-" + shareSiteType.getCode() + "#", false);
    }

    /**
     * Stored as the LAST value of WORKOUT_TYPE in the values map rather than in a column; read
     * back by getCruxWorkoutType.
     */
    public void setStdWorkoutType(int stdWorkoutType) {
        L.i("setCruxWorkoutType", stdWorkoutType);
        put(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, stdWorkoutType);
    }

    //*********************************************************************************************
    // CruxPeriod
    //*********************************************************************************************

    @Override
    @NonNull
    public String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }

    @Override
    @NonNull
    public CruxPeriodType getCruxPeriodType() {
        // Derived from the indexes: lapIndex >= 0 and intervalIndex >= 0 gives INTERVAL, lapIndex
        // >= 0 alone gives LAP, otherwise WORKOUT. For example lap 2 with interval -1 is LAP, and
        // lap -1 with interval 3 is WORKOUT. commit and delete rely on this to decide whether to
        // broadcast.
        return (lapIndex >= 0) ? (intervalIndex >= 0) ? CruxPeriodType.INTERVAL : CruxPeriodType.LAP : CruxPeriodType.WORKOUT;
    }

    @Override
    public int getLapIndex() {
        return lapIndex;
    }

    @Override
    public int getIntervalIndex() {
        return intervalIndex;
    }

    @Override
    public long getStartTimeMs() {
        return startTimeMs;
    }

    @NonNull
    public TimeInstant getStartTime() {
        return TimeInstant.fromMs(startTimeMs);
    }

    @Override
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        return new StdWorkoutId(getDeviceId(), getWorkoutId());
    }

    @Override
    public long getActiveDurationMs() {
        // Accumulated duration from the values map; a missing value yields 0 and the cast to long
        // drops any fraction.
        return (long) getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0);
    }

    @Override
    public long getPausedDurationMs() {
        return (long) getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, 0);
    }

    @Override
    public long getTotalDurationMs() {
        return (long) getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0);
    }

    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        CruxDataType dt = defn.getCruxDataType();
        CruxAvgType at = defn.getCruxAvgType();

        if (at == null) {
            L.e("getValue required defn");
            return StdValue.NotSourced(defn);
        }

        Double val = getValue(dt, at);

        if (val == null) {
            return StdValue.NotSourced(defn);
        } else {
            return StdValue.Known(defn, TimeInstant.nowMs(), val);
        }
    }

    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType dt) {
        // Single-argument forms use LAST as the average type.
        return getValue(dt, CruxAvgType.LAST);
    }

    @Override
    public double getValue(@NonNull CruxDataType dt, double def) {
        return getValue(dt, CruxAvgType.LAST, def);
    }

    @Nullable
    @Override
    public Double getValue(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        // TIME/FIRST is answered from the startTimeMs column, mirroring put, so a period's start
        // time is always available even with an empty values map.
        if ((dt == CruxDataType.TIME) && (at == CruxAvgType.FIRST)) {
            return (double) startTimeMs;
        }

        // For example data type code 5 with average type code 2 reads the entry "5:2"; null when
        // absent.
        String key = toKey(dt, at);
        return values.get(key);
    }

    @Override
    public double getValue(@NonNull CruxDataType dt, @NonNull CruxAvgType at, double def) {
        Double val = getValue(dt, at);
        if (val != null) {
            return val;
        } else {
            return def;
        }
    }

    @Override
    public int getCruxWorkoutType() {
        // -1 is the not-found marker, so a missing entry and a stored -1 both log an error and
        // return 0.
        int cruxWorkoutType = (int) getValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, -1);
        if (cruxWorkoutType != -1) {
            return cruxWorkoutType;
        }
        L.e("getCruxWorkoutType WORKOUT_TYPE not found", cruxWorkoutType);
        return 0;
    }

    public IStdRawInterval getStdRawInterval() {
        // Only interval periods have both indexes non-negative; workouts and laps built by the
        // factories fail here with an AssertionError.
        if ((lapIndex == -1) || (intervalIndex == -1)) {
            throw new AssertionError("getStdRawInterval() can only be called for interval periods");
        }

        // The returned view reads through to this object on each call, so later changes to the
        // values map show up; duration is the total duration and a period is active when its
        // active duration is above zero.
        return new IStdRawInterval() {

            @Override
            public long getStartTimeMs() {
                return StdPeriodDao.this.getStartTimeMs();
            }

            @Override
            public long getDurationMs() {
                return StdPeriodDao.this.getTotalDurationMs();
            }

            @Override
            public int getLapIndex() {
                return StdPeriodDao.this.getLapIndex();
            }

            @Override
            public boolean isActive() {
                return StdPeriodDao.this.getActiveDurationMs() > 0;
            }
        };
    }

    //*********************************************************************************************
    // Custom Values
    //*********************************************************************************************

    @NonNull
    public StdPeriodDao setDeviceId(@NonNull String deviceId) {
        L.i("setAppToken", deviceId);
        this.deviceId = deviceId;
        return this;
    }

    @NonNull
    public StdPeriodDao setName(@Nullable String value) {
        // A null name removes the entry through setCustom rather than storing null.
        return setCustom("name", value);
    }

    @Override
    @Nullable
    public String getName() {
        return getCustom("name");
    }

    @NonNull
    public StdPeriodDao setFtp(int value) {
        // Stored as decimal text; getFtp returns -1 when no value is stored.
        return setCustom("#ftp", value);
    }

    @Override
    public int getFtp() {
        return getCustomInt("#ftp", -1);
    }

    @NonNull
    public StdPeriodDao setShareSiteUploaded(@NonNull ShareSiteType shareSiteType, @Nullable String shareSiteWorkoutId) {
        // Always marks the site as uploaded; the site's workout id is written only when non-null,
        // so passing null keeps any id stored earlier.
        L.i("setShareSiteUploaded", shareSiteType, shareSiteWorkoutId);
        int code = shareSiteType.getCode();
        setCustom("#ShareSiteUploaded-" + code + "#", true);
        if (shareSiteWorkoutId != null) {
            setCustom("#ShareSiteWorkoutId-" + code + "#", shareSiteWorkoutId);
        }
        return this;
    }

    /**
     * Changes only the in-memory map; the row keeps its old settings until commit.
     */
    public void clearAllCustom() {
        custom.clear();
    }

    public boolean hasCustom(@NonNull String key) {
        return custom.containsKey(key);
    }

    @Nullable
    public String getCustom(@NonNull String key) {
        return custom.get(key);
    }

    @NonNull
    public String getCustom(@NonNull String key, @NonNull String defaultValue) {
        String value = custom.get(key);
        return ((value != null) ? value : defaultValue);
    }

    /**
     * Decodes the JSON array text written by the byte[] setCustom, e.g. "[1,-2]" becomes {1, -2};
     * a missing key or unparseable text returns def, the latter after printing the stack trace.
     */
    public byte[] getCustomByteArray(@NonNull String key, @NonNull byte[] def) {
        String serialized = custom.get(key);
        if (serialized == null) {
            return def;
        }

        try {
            JSONArray jsonArray = new JSONArray(serialized);
            int l = jsonArray.length();
            byte[] result = new byte[l];
            for (int i = 0; i < l; i++) {
                result[i] = ((Integer) jsonArray.get(i)).byteValue();
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return def;
    }

    public boolean getCustomBool(@NonNull String key, boolean def) {
        // Booleans are kept as 1 or 0; any other stored integer, such as 2, reads as false, while
        // a missing key falls back to def.
        return getCustomInt(key, def ? 1 : 0) == 1;
    }

    /**
     * Text that does not parse as an int is logged and treated as missing, returning def.
     */
    public int getCustomInt(String key, int def) {
        String value = custom.get(key);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                L.e("getCustomInt NumberFormatException", key, value, e);
            }
        }
        return def;
    }

    public long getCustomLong(String key, long def) {
        String value = custom.get(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                L.e("getCustomLong NumberFormatException", key, value, e);
            }
        }
        return def;
    }

    @NonNull
    public StdPeriodDao setCustom(@NonNull String key, @Nullable String value) {
        // Null removes the key, so hasCustom reports false afterwards instead of mapping to null.
        if (value != null) {
            custom.put(key, value);
        } else {
            removeCustom(key);
        }
        return this;
    }

    /**
     * Unlike the int overload, this one does not return this, so it cannot be chained.
     */
    public void setCustom(String key, long value) {
        custom.put(key, "" + value);
    }

    /**
     * Each signed byte is added as a number, so 0xFF is stored as -1 and getCustomByteArray
     * restores the same byte.
     */
    public void setCustom(@NonNull String key, @NonNull byte[] value) {
        JSONArray jsonArray = new JSONArray();
        for (byte b : value) {
            jsonArray.put(b);
        }
        String serialized = jsonArray.toString();
        custom.put(key, serialized);
    }

    @NonNull
    public StdPeriodDao setCustom(@NonNull String key, int value) {
        custom.put(key, "" + value);
        return this;
    }

    @NonNull
    public StdPeriodDao setCustom(@NonNull String key, boolean value) {
        // Stored through the int overload as "1" or "0", which getCustomBool decodes.
        return setCustom(key, value ? 1 : 0);
    }

    public void removeCustom(String key) {
        custom.remove(key);
    }

    //*********************************************************************************************
    // DB
    //*********************************************************************************************

    @NonNull
    public StdPeriodDao commit() {
        // Elapsed time uses TimePeriod uptime, while lastUpdateTimeMs takes wall-clock time so it
        // can be compared with other rows' update times.
        long startMs = TimePeriod.upTimeMs();
        L.i("commit");
        StdDatabase db = StdDatabaseManager.db();
        // Stamped before the write so the saved row carries this commit's time.
        lastUpdateTimeMs = System.currentTimeMillis();
        // The broadcast goes out only when createOrUpdate reports success and the derived period
        // type is a workout, so lap and interval saves notify nobody.
        if (db.createOrUpdate(this)) {
            if (getCruxPeriodType().isWorkout()) {
                Listener.notifyWorkoutChanged(db.getContext(), getDeviceId(), getWorkoutId());
            }
        }
        L.v("commit took", TimePeriod.upTimeElapsedMs(startMs), "ms");
        return this;
    }

    /**
     * Soft delete: sets the flag and broadcasts a workout deletion at once, even when commit is
     * false, so listeners may hear of it before the row is saved; a caller passing false must
     * commit later. Calling it on a deleted row only logs an error.
     */
    public StdPeriodDao delete(boolean commit) {
        if (deleted == 1) {
            L.e("delete already deleted");
        } else {
            L.i("delete");
            deleted = 1;
            if (getCruxPeriodType().isWorkout()) {
                Listener.notifyWorkoutDeleted(StdDatabaseManager.db().getContext(), getDeviceId(), getWorkoutId());
            }
            if (commit) {
                commit();
            }
        }
        return this;
    }

    /**
     * Clears the flag without any broadcast; an already live row only logs an error.
     */
    public StdPeriodDao undelete(boolean commit) {
        if (deleted == 0) {
            L.e("undelete not deleted");
        } else {
            L.i("undelete");
            deleted = 0;
            if (commit) {
                commit();
            }
        }
        return this;
    }

    /**
     * Reloads the fields from the database, discarding unsaved in-memory changes.
     */
    public void refresh(@NonNull StdDatabase db) {
        db.refresh(this);
    }

    @NonNull
    public StdPeriodDao populateFromStdPeriod(@NonNull StdPeriod stdPeriod) {
        // Copy everything
        periodTypeCode = stdPeriod.getCruxPeriodType().getCode();
        deviceId = stdPeriod.getDeviceId();
        workoutId = stdPeriod.getWorkoutId();
        startTimeMs = stdPeriod.getStartTimeMs();
        intervalIndex = stdPeriod.getIntervalIndex();
        lapIndex = stdPeriod.getLapIndex();

        // Old values are dropped so none from an earlier copy survive; custom entries are kept,
        // apart from the ftp and name entries rewritten below.
        values.clear();

        // Only pairs listed in StdDataTypeAvgTypePair.VALUES that the source has are copied; a
        // TIME/FIRST pair goes through put and overwrites startTimeMs again.
        for (StdDataTypeAvgTypePair dtAt : StdDataTypeAvgTypePair.VALUES) {
            Double value = stdPeriod.getValue(dtAt.dt, dtAt.at);
            if (value != null) {
                put(dtAt.dt, dtAt.at, value);
            }
        }

        // Written after the loop, so it overrides any WORKOUT_TYPE copied there; a source with no
        // workout type supplies 0 via getCruxWorkoutType.
        setStdWorkoutType(stdPeriod.getCruxWorkoutType());

        setFtp(stdPeriod.getFtp());

        setName(stdPeriod.getName());

        return this;
    }

    @NonNull
    public StdPeriodDao put(@NonNull CruxDataType dt, @NonNull CruxAvgType at, double value) {
        L.v("put", dt, at, value);
        if ((dt == CruxDataType.TIME) && (at == CruxAvgType.FIRST)) {
            startTimeMs = (long) value;
        } else {
            String key = toKey(dt, at);
            values.put(key, value);
        }
        return this;
    }

    private static String toKey(@NonNull CruxDataType dt, @NonNull CruxAvgType at) {
        return dt.getCode() + ":" + at.getCode();
    }

    /**
     * No deleted criterion is passed, so soft-deleted workouts are counted too.
     */
    public static long queryWorkoutCount(@NonNull String appToken) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        return StdDatabaseManager.db().queryCount(StdPeriodDao.class, workouts, device);
    }

    @NonNull
    public static List<StdPeriodDao> queryWorkouts(@NonNull String appToken, boolean includeDeleted) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        // With includeDeleted, null is passed in place of the not-deleted criterion.
        StdDatabase.ColVal deleted = includeDeleted ? null : QUERY_NOT_DELETED;
        return StdDatabaseManager.db().query(StdPeriodDao.class, null, workouts, device, deleted);
    }

    @NonNull
    public static List<StdPeriodDao> queryDeletedWorkouts(@NonNull String appToken) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal deleted = QUERY_DELETED;
        return StdDatabaseManager.db().query(StdPeriodDao.class, null, workouts, device, deleted);
    }

    /**
     * Deleted workouts are included; a list is returned so duplicate rows for one workout id all
     * appear.
     */
    @NonNull
    public static List<StdPeriodDao> queryWorkouts(@NonNull String appToken, int workoutId) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal workout = new StdDatabase.ColVal(WORKOUT_NUM, workoutId);
        return StdDatabaseManager.db().query(StdPeriodDao.class, null, workouts, device, workout);
    }

    /**
     * Returns the first match without a sort or deleted filter, so it can return a soft-deleted
     * workout.
     */
    @Nullable
    public static StdPeriodDao queryWorkout(@NonNull String appToken, int workoutId) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal workout = new StdDatabase.ColVal(WORKOUT_NUM, workoutId);
        return StdDatabaseManager.db().queryForFirst(StdPeriodDao.class, null, workouts, device, workout);
    }

    /**
     * Workout rows from every device, deleted ones included, in no specified order.
     */
    @NonNull
    public static List<StdPeriodDao> queryWorkouts() {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        return StdDatabaseManager.db().query(StdPeriodDao.class, null, workouts);
    }

    @Nullable
    public static StdPeriodDao queryWorkout(@NonNull StdWorkoutId stdWorkoutId) {
        return queryWorkout(stdWorkoutId.getAppToken(), stdWorkoutId.getWorkoutNum());
    }

    /**
     * Looks up by primary key with no period type filter, so the row returned may be a lap or
     * interval.
     */
    @Nullable
    public static StdPeriodDao queryWorkout(int rowId) {
        return StdDatabaseManager.db().queryForId(StdPeriodDao.class, rowId);
    }

    @NonNull
    public static List<StdPeriodDao> queryWorkoutsBetween(long fromTimeMs, long toTimeMs, boolean includeDeleted) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal deleted = includeDeleted ? null : QUERY_NOT_DELETED;
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn(START_TIME_MS, true);
        return StdDatabaseManager.db().queryBetween(StdPeriodDao.class, sort, START_TIME_MS, fromTimeMs, toTimeMs, workouts, deleted);
    }

    @NonNull
    public static List<StdPeriodDao> queryWorkoutsUpdatedAfter(long afterTimeMs, boolean ascending) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn(START_TIME_MS, ascending);
        return StdDatabaseManager.db().queryBetween(StdPeriodDao.class, sort, LAST_UPDATE_TIME_MS, afterTimeMs, Long.MAX_VALUE, workouts);
    }

    @NonNull
    public static List<StdPeriodDao> queryWorkoutsForList() {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal notDeleted = QUERY_NOT_DELETED;
        StdDatabase.ColVal anyWorkout = new StdDatabase.ColVal(WORKOUT_NUM, 0, StdDatabase.ColVal.ColValCompareType.ge);
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn(START_TIME_MS, false);
        return StdDatabaseManager.db()
                .query(StdPeriodDao.class, sort, workouts, notDeleted, anyWorkout);
    }

    @Nullable
    public static StdPeriodDao queryLastWorkout(@NonNull String appToken, boolean includeDeleted) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal deleted = includeDeleted ? null : QUERY_NOT_DELETED;
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn("id", true);
        return StdDatabaseManager.db().queryForLast(StdPeriodDao.class, sort, workouts, device, deleted);
    }

    @Nullable
    public static StdPeriodDao queryMostRecentWorkout(@NonNull String appToken, boolean includeDeleted) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal deleted = includeDeleted ? null : QUERY_NOT_DELETED;
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn(START_TIME_MS, true);
        return StdDatabaseManager.db().queryForLast(StdPeriodDao.class, sort, workouts, device, deleted);
    }

    @Nullable
    public static Integer queryLastWorkoutId(@NonNull String appToken) {
        StdDatabase.ColVal workouts = QUERY_WORKOUTS;
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn("id", true);
        StdPeriodDao dao = StdDatabaseManager.db().queryForLast(StdPeriodDao.class, sort, workouts, device);
        if (dao != null) {
            return dao.getWorkoutId();
        }
        return null;
    }

    /**
     * Lap rows for one workout, deleted ones included, with no sort order.
     */
    public static List<StdPeriodDao> queryLaps(@NonNull String appToken, int workoutId) {
        StdDatabase.ColVal laps = new StdDatabase.ColVal(PERIOD_TYPE_CODE, CruxPeriodType.LAP.getCode());
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal workout = new StdDatabase.ColVal(WORKOUT_NUM, workoutId);
        return StdDatabaseManager.db().query(StdPeriodDao.class, null, laps, device, workout);
    }

    @Nullable
    public static StdPeriodDao queryLap(@NonNull String appToken, int workoutId, int lapIndex) {
        StdDatabase.ColVal lap = new StdDatabase.ColVal(PERIOD_TYPE_CODE, CruxPeriodType.LAP.getCode());
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal workout = new StdDatabase.ColVal(WORKOUT_NUM, workoutId);
        StdDatabase.ColVal lapIx = new StdDatabase.ColVal(LAP_INDEX, lapIndex);
        return StdDatabaseManager.db().queryForFirst(StdPeriodDao.class, null, lap, device, workout, lapIx);
    }

    /**
     * Interval rows for one workout, deleted ones included, with no sort order.
     */
    public static List<StdPeriodDao> queryIntervals(@NonNull String appToken, int workoutId) {
        StdDatabase.ColVal intervals = new StdDatabase.ColVal(PERIOD_TYPE_CODE, CruxPeriodType.INTERVAL.getCode());
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal workout = new StdDatabase.ColVal(WORKOUT_NUM, workoutId);
        return StdDatabaseManager.db().query(StdPeriodDao.class, null, intervals, device, workout);
    }

    @Nullable
    public static StdPeriodDao queryInterval(@NonNull String appToken, int workoutId, int intervalIndex) {
        StdDatabase.ColVal intervals = new StdDatabase.ColVal(PERIOD_TYPE_CODE, CruxPeriodType.INTERVAL.getCode());
        StdDatabase.ColVal device = new StdDatabase.ColVal(APP_TOKEN, appToken);
        StdDatabase.ColVal workout = new StdDatabase.ColVal(WORKOUT_NUM, workoutId);
        StdDatabase.ColVal intervalIx = new StdDatabase.ColVal(INTERVAL_INDEX, intervalIndex);
        return StdDatabaseManager.db().queryForFirst(StdPeriodDao.class, null, intervals, device, workout, intervalIx);
    }

    /**
     * Saves a whole in-memory workout: the workout period, then each lap, then each interval. Each
     * is looked up by device, workout and index; a found row is repopulated and keeps its row id,
     * otherwise a new row is created. Every period is committed separately, and only the workout
     * commit broadcasts a change.
     */
    public static void commitStdPeriodDaos(@NonNull StdWorkout workout) {
        StdWorkoutId stdWorkoutId = workout.getStdWorkoutId();

        sL.i("commitStdPeriodDaos", stdWorkoutId);

        String deviceId = stdWorkoutId.getAppToken();
        int workoutId = stdWorkoutId.getWorkoutNum();

        StdDatabaseManager.db();

        StdPeriod stdWorkout = workout.getStdPeriodWorkout();

        StdPeriodDao dao = queryWorkout(deviceId, workoutId);

        if (dao != null) {
            sL.i("commitStdPeriodDaos workout found", dao);
            dao.populateFromStdPeriod(stdWorkout);
        } else {
            dao = new StdPeriodDao();
            dao.populateFromStdPeriod(stdWorkout);
            sL.i("commitStdPeriodDaos creating new workout", dao);
        }
        dao.commit();


        int lapCount = workout.getLapCount();
        for (int lapIx = 0; lapIx < lapCount; lapIx++) {
            StdPeriod stdPeriod = workout.getStdPeriodLap(lapIx);
            // Looks up by the period's own lap index rather than the loop counter, so the two may
            // differ.
            dao = queryLap(deviceId, workoutId, stdPeriod.getLapIndex());
            if (dao != null) {
                sL.i("commitStdPeriodDaos lap found", dao);
                dao.populateFromStdPeriod(stdPeriod);
            } else {
                dao = new StdPeriodDao();
                dao.populateFromStdPeriod(stdPeriod);
                sL.i("commitStdPeriodDaos creating new lap", dao);
            }
            dao.commit();
        }

        int intervalCount = workout.getIntervalCount();
        for (int intervalIx = 0; intervalIx < intervalCount; intervalIx++) {
            StdPeriod stdPeriod = workout.getStdPeriodInterval(intervalIx);
            // Matched by interval index alone, following queryInterval.
            dao = queryInterval(deviceId, workoutId, stdPeriod.getIntervalIndex());
            if (dao != null) {
                sL.i("commitStdPeriodDaos interval found", dao);
                dao.populateFromStdPeriod(stdPeriod);
            } else {
                dao = new StdPeriodDao();
                dao.populateFromStdPeriod(stdPeriod);
                sL.i("commitStdPeriodDaos creating new interval", dao);
            }
            dao.commit();
        }
    }

    /**
     * Not persisted until commit; an empty device id raises an assertion but the object is still
     * built.
     */
    @NonNull
    public static StdPeriodDao createWorkout(@NonNull String deviceId, int workoutId, long startTimeMs) {
        if (deviceId.isEmpty()) {
            Logger.assert_("appToken cannot be empty");
        }
        StdPeriodDao dao = new StdPeriodDao(CruxPeriodType.WORKOUT, deviceId, workoutId, startTimeMs, -1, -1);
        sL.i("createWorkout", dao);
        return dao;
    }

    /**
     * The interval index is -1, so getCruxPeriodType reports LAP.
     */
    @NonNull
    public static StdPeriodDao createLap(@NonNull String deviceId, int workoutId, long startTimeMs, int lapIndex) {
        if (deviceId.isEmpty()) {
            Logger.assert_("appToken cannot be empty");
        }
        StdPeriodDao dao = new StdPeriodDao(CruxPeriodType.LAP, deviceId, workoutId, startTimeMs, lapIndex, -1);
        sL.i("createLap", dao);
        return dao;
    }

    /**
     * Both indexes must be non-negative for getCruxPeriodType to report INTERVAL and for
     * getStdRawInterval to work.
     */
    @NonNull
    public static StdPeriodDao createInterval(@NonNull String deviceId, int workoutId, long startTimeMs, int lapIndex, int intervalIndex) {
        if (deviceId.isEmpty()) {
            Logger.assert_("appToken cannot be empty");
        }
        StdPeriodDao dao = new StdPeriodDao(CruxPeriodType.INTERVAL, deviceId, workoutId, startTimeMs, lapIndex, intervalIndex);
        sL.i("createInterval", dao);
        return dao;
    }

    /**
     * Receives this class's workout broadcasts and turns them into StdWorkoutId callbacks;
     * subclasses override onWorkoutChanged and onWorkoutDeleted, which do nothing by default.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.stdworkout.StdPeriodDao.";
        // Params: APP_TOKEN WORKOUT_NUM
        private static final String WORKOUT_CHANGED = PREFIX + "WORKOUT_CHANGED";
        // Params: APP_TOKEN WORKOUT_NUM
        private static final String WORKOUT_DELETED = PREFIX + "WORKOUT_DELETED";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(WORKOUT_CHANGED);
            filter.addAction(WORKOUT_DELETED);
        }

        protected void onWorkoutChanged(@NonNull StdWorkoutId stdWorkoutId) {
        }

        protected void onWorkoutDeleted(@NonNull StdWorkoutId stdWorkoutId) {
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // A missing workout extra becomes -1 and is passed on in the StdWorkoutId.
            String deviceId = intent.getStringExtra(APP_TOKEN);
            int workoutId = intent.getIntExtra(WORKOUT_NUM, -1);

            // Broadcasts without a device id are logged and dropped before any callback.
            if (deviceId == null) {
                sL.e("onReceive invalid deviceId");
                return;
            }

            // Actions other than the two registered ones are ignored.
            switch (action) {
                case WORKOUT_CHANGED:
                    onWorkoutChanged(new StdWorkoutId(deviceId, workoutId));
                    break;

                case WORKOUT_DELETED:
                    onWorkoutDeleted(new StdWorkoutId(deviceId, workoutId));
                    break;
            }
        }

        /**
         * Called only from commit and delete; the extras use the same keys that onReceive reads.
         */
        private static void notifyWorkoutChanged(@NonNull Context context, String deviceId, int workoutId) {
            Intent intent = new Intent(WORKOUT_CHANGED);
            intent.putExtra(APP_TOKEN, deviceId);
            intent.putExtra(WORKOUT_NUM, workoutId);
            sendLocalBroadcast(context, intent);
        }

        private static void notifyWorkoutDeleted(@NonNull Context context, String deviceId, int workoutId) {
            Intent intent = new Intent(WORKOUT_DELETED);
            intent.putExtra(APP_TOKEN, deviceId);
            intent.putExtra(WORKOUT_NUM, workoutId);
            sendLocalBroadcast(context, intent);
        }
    }

}
