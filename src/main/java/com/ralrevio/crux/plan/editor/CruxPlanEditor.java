package com.ralrevio.crux.plan.editor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanGraphPoint;
import com.ralrevio.crux.plan.CruxPlanProgressType;

import java.util.TimeZone;

/**
 * Java-side editor for a native plan object. Each call forwards to native code through mCppObj,
 * except the graph points, which are cached here.
 */
public class CruxPlanEditor extends CruxObject {

    /**
     * Sentinel passed as the default to the native getter so that "no value" can be told apart
     * from a real number. A stored value equal to Double.MAX_VALUE also reads back as unset.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;
    @NonNull
    private static final Logger L = new Logger("CruxPlanEditor");
    @NonNull
    private static final ReadOnlyArray<CruxPlanStreamEditor> EMPTY_STREAMS = new ReadOnlyArray<>();
    /**
     * Filled only through putCruxResponseDouble2 during explode(). It stays empty until explode()
     * first succeeds and is never rebuilt by other edits.
     */
    @NonNull
    private final Array<CruxPlanGraphPoint> mGraphPoints = new Array<>();

    public CruxPlanEditor() {
        initCppObj(create_cpp_obj());
    }

    @Nullable
    public CruxPlanStreamEditor addStream() {
        long plan = add_stream(mCppObj);
        // A zero handle means native code created no stream, so null is returned.
        return (plan == 0) ? null : new CruxPlanStreamEditor(plan);
    }

    public boolean deleteSteam(int streamPosition) {
        return delete_stream(mCppObj, streamPosition);
    }

    /**
     * Rebuilds the cached graph points after a successful native explode. On failure the previous
     * points are kept as they were.
     */
    public boolean explode() {
        if (explode(mCppObj)) {
            // Cleared first because each explode appends points; without this, repeated explodes
            // would accumulate duplicates.
            mGraphPoints.clear();
            // Points are expected to arrive one per call through putCruxResponseDouble2, with
            // requestId 0 and key "get_exploded_graph_points".
            get_exploded_graph_points(mCppObj);
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType type) {
        double d = getActionValueNum(type, UNSET_DOUBLE);
        // Returns null when native code gave back the sentinel default.
        return (d == UNSET_DOUBLE) ? null : d;
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defaultValue) {
        return get_action_value_num(mCppObj, type.getCode(), defaultValue);
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        String s = get_action_value_str(mCppObj, type.getCode());
        // An empty string counts as unset. This matches the setters, which store "" for null.
        return TextUtils.isEmpty(s) ? null : s;
    }

    @Nullable
    public String getDescription() {
        String description = getActionValueStr(CruxPlanActionType.DESCRIPTION);
        if (description == null) {
            return null;
        } else {
            // Tags are stripped first, then literal backslash escape text is turned into real
            // newlines. The two-part "\\r\\n" must be replaced before "\\n" and "\\r", or it would
            // become two newlines. For example, "<b>a</b>\\r\\nb" becomes "a", a newline, then
            // "b".
            return description.replaceAll("<[^>]+>", "").replace("\\r\\n", "\n")
                    .replace("\\n", "\n").replace("\\r", "\n");
        }
    }

    public double getExplodedDistanceM(boolean forceUnexplodedBasedIfUnablePopulated) {
        return get_exploded_distance_m(mCppObj, forceUnexplodedBasedIfUnablePopulated);
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        // Codes not known to CruxPlanProgressType map to NONE.
        return CruxPlanProgressType.fromCode(get_progress_type(mCppObj), CruxPlanProgressType.NONE);
    }

    public double getExplodedDurationSec(boolean forceUnexplodedBasedIfUnablePopulated) {
        return get_exploded_duration_sec(mCppObj, forceUnexplodedBasedIfUnablePopulated);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalNum) {
        long plan = get_exploded_interval(mCppObj, intervalNum);
        return (plan == 0) ? null : new CruxPlanIntervalEditor(plan);
    }

    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int n) {
        // When no point is stored for n, an error is logged and a placeholder (0, 0) point is
        // returned instead of null.
        CruxPlanGraphPoint graphPoint = mGraphPoints.get(n);
        if (graphPoint == null) {
            L.e("getGraphPoint no graph point", n);
            return new CruxPlanGraphPoint(0, 0);
        } else {
            return graphPoint;
        }
    }

    public int getGraphPointCount() {
        // Reflects the last successful explode(), and is 0 before any explode.
        return mGraphPoints.size();
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        return CruxPlanActionType.fromCode(get_primary_action_type(mCppObj), CruxPlanActionType.NONE);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    public boolean setScalePercent(int percent) {
        boolean ok = set_scale_percent(mCppObj, percent);
        // Re-explodes so the cached graph points follow the new scale. The result of explode() is
        // not passed back to the caller.
        if (ok) explode();
        return ok;
    }

    @Nullable
    public String getScheduled() {
        return getActionValueStr(CruxPlanActionType.SCHEDULED);
    }

    @Nullable
    public TimeInstant getScheduledStartTime() {
        String scheduled = getActionValueStr(CruxPlanActionType.SCHEDULED);
        if (scheduled == null) return null;

        // SCHEDULED is parsed as yyyyMMdd in the device's default time zone. A parse failure is
        // logged and yields null.
        TimeInstant startTime = TimeInstant.fromString("yyyyMMdd", scheduled, TimeZone.getDefault());

        if (startTime == null) L.w("getScheduledStartTime invalid SCHEDULED", scheduled);

        return startTime;
    }

    @Nullable
    public CruxPlanStreamEditor getStream(int streamPosition) {
        long stream = get_stream(mCppObj, streamPosition);
        return (stream == 0) ? null : new CruxPlanStreamEditor(stream);
    }

    @NonNull
    public ReadOnlyArray<CruxPlanStreamEditor> getStreams() {
        // The request id must be taken before the native call, because native code stores the
        // stream list under this id for getCruxResponse.
        int requestId = nextRequestId();
        if (!get_streams(mCppObj, requestId)) {
            L.e("getStreams get_streams FAILED");
            // Every failure path returns the same shared empty array rather than null.
            return EMPTY_STREAMS;
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            L.e("getStreams no cruxResponse", requestId);
            return EMPTY_STREAMS;
        }

        CruxResponseArray array = cruxResponse.getArray("get_streams");
        if (array == null) {
            L.e("getStreams no streams");
            return EMPTY_STREAMS;
        }

        Array<CruxPlanStreamEditor> streams = new Array<>();

        for (Object o : array) {
            // Entries that are not Long are logged and skipped, so the result can hold fewer
            // streams than native code reported.
            if (o instanceof Long) {
                streams.add(new CruxPlanStreamEditor((Long) o));
            } else {
                L.e("getStreams not a long", o);
            }
        }
        return new ReadOnlyArray<>(streams);
    }

    public boolean load(@NonNull String filePath) {
        return load(mCppObj, filePath);
    }

    public boolean moveStream(int fromStreamPosition, int toStreamPosition) {
        L.v("moveStream", fromStreamPosition, toStreamPosition);
        return move_stream(mCppObj, fromStreamPosition, toStreamPosition);
    }

    // ///////////////////////////////////////////////////////////////
    // Crux Response Methods
    // ///////////////////////////////////////////////////////////////

    @Override
    public int putCruxResponseDouble2(int requestId, @Nullable String key, double d1, double d2) {
        // Graph points are delivered with requestId 0, so any other id is rejected. The return
        // value is 0 on every path.
        if (requestId != 0) {
            L.e("putCruxResponseDouble2 unexpected requestId", requestId);
            return 0;
        }
        if (key == null) {
            L.e("putCruxResponseDouble2 unexpected key", key);
            return 0;
        }
        if (key.equals("get_exploded_graph_points")) {
            mGraphPoints.add(new CruxPlanGraphPoint(d1, d2));
        } else {
            L.e("putCruxResponseDouble2 unexpected key", key);
            return 0;
        }
        return 0;
    }

    public boolean save(@NonNull String filePath) {
        return save(mCppObj, filePath);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, double value) {
        return set_action_value_num(mCppObj, type.getCode(), value);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, @Nullable String value) {
        if (value == null)
            value = "";
        return set_action_value_str(mCppObj, type.getCode(), value);
    }

    public boolean setDescription(@Nullable String description) {
        return setActionValue(CruxPlanActionType.DESCRIPTION, description);
    }

    public boolean setName(@Nullable String name) {
        return setActionValue(CruxPlanActionType.NAME, name);
    }

    public boolean setScheduled(@Nullable String scheduled) {
        return setActionValue(CruxPlanActionType.SCHEDULED, scheduled);
    }

    // ///////////////////////////////////////////////////////////////
    // Object Stuff
    // ///////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        // Releases the native plan created in the constructor.
        destroy_cpp_obj(cppObj);
    }

    // ///////////////////////////////////////////////////////////////
    // Native methods
    // ///////////////////////////////////////////////////////////////

    private native long add_stream(long cppObj);

    private native long create_cpp_obj();
    private native boolean delete_stream(long cppObj, int streamPosition);

    private native void destroy_cpp_obj(long cppObj);

    private native boolean explode(long cppObj);

    private native double get_action_value_num(long cppObj, int actionTypeCode, double defaultValue);

    private native String get_action_value_str(long cppObj, int actionTypeCode);

    private native double get_exploded_distance_m(long cppObj, boolean forceUnexplodedBasedIfUnablePopulated);

    private native double get_exploded_duration_sec(long cppObj, boolean forceUnexplodedBasedIfUnablePopulated);

    private native void get_exploded_graph_points(long cppObj);

    private native long get_exploded_interval(long cppObj, int intervalNum);

    private native int get_exploded_interval_count(long cppObj);

    private native int get_primary_action_type(long cppObj);

    private native int get_progress_type(long cppObj);

    private native int get_scale_percent(long cppObj);

    private native long get_stream(long cppObj, int streamPosition);

    private native boolean get_streams(long cppObj, int requestId);

    private native boolean load(long cppObj, @NonNull String filePath);

    private native boolean move_stream(long cppObj, int fromStreamPosition, int toStreamPosition);

    private native boolean save(long cppObj, @NonNull String filePath);

    private native boolean set_action_value_num(long cppObj, int actionCode, double value);

    private native boolean set_action_value_str(long cppObj, int actionCode, @NonNull String value);

    private native boolean set_scale_percent(long cppObj, int scalePercent);
}
