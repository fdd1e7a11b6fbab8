/*
 * Edits one interval node of a plan tree, found through the handle it is built with: its action
 * values, its own or derived length, and its list of sub-intervals. Sub-interval editors are
 * created the same way from child handles, so an interval, its children and the plan all share the
 * same nodes. Length reads go through Node's length rule, so a sub-interval total times REPEAT
 * stands in for a missing own value.
 */
package com.ralrevio.crux.plan.editor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;

public class CruxPlanIntervalEditor extends CruxObject {

    private static final double UNSET_DOUBLE = Double.MAX_VALUE;
    @NonNull
    private static final Logger L = new Logger("CruxPlanIntervalEditor");
    @NonNull
    private static final ReadOnlyArray<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ReadOnlyArray<>();

    /**
     * The handle must come from a Node that is still reachable. Otherwise create_cpp_obj logs and
     * works on a detached empty node.
     */
    public CruxPlanIntervalEditor(long cppObj) {
        initCppObj(create_cpp_obj(cppObj));
    }

    @Nullable
    public CruxPlanIntervalEditor addSubInterval() {
        long subInterval = add_new_sub_interval(mCppObj);
        return (subInterval == 0) ? null : new CruxPlanIntervalEditor(subInterval);
    }

    public boolean deleteSubInterval(int intervalPosition) {
        return delete_sub_interval(mCppObj, intervalPosition);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType type) {
        double d = getActionValueNum(type, UNSET_DOUBLE);
        // The sentinel default lets a missing value come back as null; a stored Double.MAX_VALUE
        // also reads as null.
        return (d == UNSET_DOUBLE) ? null : d;
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defaultValue) {
        return get_action_value_num(mCppObj, type.getCode(), defaultValue);
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        String s = get_action_value_str(mCppObj, type.getCode());
        return TextUtils.isEmpty(s) ? null : s;
    }

    @Nullable
    public String getDescription() {
        // Reads INTERVAL_DESCRIPTION as stored, without the tag stripping and escape handling that
        // the plan editor's getDescription applies.
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    @Nullable
    public Double getDistanceM(boolean forceUnexplodedBasedIfUnablePopulated) {
        double d = get_distance_m(mCppObj, forceUnexplodedBasedIfUnablePopulated);
        // A negative result means the length is not known, and maps to null. Example: no own
        // DISTANCE_M, REPEAT 4 and sub-intervals of 400 and 200 give (400 + 200) * 4 = 2400.
        return (d >= 0) ? Double.valueOf(d) : null;
    }

    public double getDurationSec(boolean forceUnexplodedBasedIfUnablePopulated,
                                 double defaultValue) {
        double d = get_duration_sec(mCppObj, forceUnexplodedBasedIfUnablePopulated);
        // Same rule as the boxed overload, but an unknown duration gives defaultValue instead of
        // null.
        return (d >= 0) ? d : defaultValue;
    }

    @Nullable
    public Double getDurationSec(boolean forceUnexplodedBasedIfUnablePopulated) {
        double d = get_duration_sec(mCppObj, forceUnexplodedBasedIfUnablePopulated);
        return (d >= 0) ? Double.valueOf(d) : null;
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    @Nullable
    public CruxPlanIntervalEditor getSubInterval(int intervalPosition) {
        long subInterval = get_sub_interval(mCppObj, intervalPosition);
        return (subInterval == 0) ? null : new CruxPlanIntervalEditor(subInterval);
    }

    public int getSubIntervalCount() {
        return get_sub_interval_count(mCppObj);
    }

    @NonNull
    public ReadOnlyArray<CruxPlanIntervalEditor> getSubIntervals() {
        // get_sub_intervals adds each child's handle under the key "get_sub_intervals" for this
        // request id, and the response is then read back under that same key.
        int requestId = nextRequestId();
        if (!get_sub_intervals(mCppObj, requestId)) {
            L.e("getSubIntervals get_sub_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            L.e("getSubIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        CruxResponseArray array = cruxResponse.getArray("get_sub_intervals");
        if (array == null) {
            L.e("getSubIntervals no sub intervals");
            return EMPTY_INTERVALS;
        }

        Array<CruxPlanIntervalEditor> intervals = new Array<>();

        for (Object o : array) {
            if (o instanceof Long) {
                intervals.add(new CruxPlanIntervalEditor((Long) o));
            } else {
                L.e("getSubIntervals not a long", o);
            }
        }

        return new ReadOnlyArray<>(intervals);
    }

    public boolean moveSubInterval(int fromIntervalPosition, int toIntervalPosition) {
        L.v("moveSubInterval", fromIntervalPosition, toIntervalPosition);
        return move_sub_interval(mCppObj, fromIntervalPosition, toIntervalPosition);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, double value) {
        return set_action_value_num(mCppObj, type.getCode(), value);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, @Nullable String value) {
        // Null is stored as "", which getActionValueStr then reports as null.
        if (value == null)
            value = "";
        return set_action_value_str(mCppObj, type.getCode(), value);
    }

    public boolean setDescription(@Nullable String description) {
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, description);
    }

    public boolean setDistanceM(double newDistanceM) {
        // An own DISTANCE_M takes priority over the sub-interval total from then on, so setting it
        // replaces the derived value rather than changing the children.
        return set_distance_m(mCppObj, newDistanceM);
    }

    public boolean setDurationSec(double newDurationSec) {
        return set_duration_sec(mCppObj, newDurationSec);
    }

    public boolean setName(@Nullable String name) {
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, name);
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
        destroy_cpp_obj(cppObj);
    }

    // ///////////////////////////////////////////////////////////////
    // Native methods
    // ///////////////////////////////////////////////////////////////

    // The interval this editor works on, found by its handle at construction.
    private CruxPlanEditor.Node mInterval;

    private long add_new_sub_interval(long cppObj) {
        return mInterval.add().handle();
    }

    private long create_cpp_obj(long originalCppObj) {
        // An unknown or collected handle still gives a working editor, but its edits reach no
        // plan. The handle is kept as given either way.
        mInterval = CruxPlanEditor.Node.get(originalCppObj);
        if (mInterval == null) {
            L.e("create_cpp_obj no interval", originalCppObj);
            mInterval = new CruxPlanEditor.Node();
        }
        return originalCppObj;
    }

    private boolean delete_sub_interval(long cppObj, int intervalPosition) {
        return mInterval.delete(intervalPosition);
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private double get_action_value_num(long cppObj, int actionCode, double defaultValue) {
        return mInterval.num(actionCode, defaultValue);
    }

    private String get_action_value_str(long cppObj, int actionCode) {
        return mInterval.str(actionCode);
    }

    private double get_distance_m(long cppObj, boolean forceUnexplodedBasedIfUnablePopulated) {
        // Sums the sub-intervals times REPEAT when there is no own value, and gives -1 when any
        // part is unknown.
        return mInterval.distanceM();
    }

    private double get_duration_sec(long cppObj, boolean forceUnexplodedBasedIfUnablePopulated) {
        return mInterval.durationSec();
    }

    private long get_sub_interval(long cppObj, int intervalPosition) {
        CruxPlanEditor.Node interval = mInterval.child(intervalPosition);
        // 0 signals an out-of-range position, which getSubInterval turns into null.
        return interval != null ? interval.handle() : 0;
    }

    private int get_sub_interval_count(long cppObj) {
        return mInterval.children.size();
    }

    private boolean get_sub_intervals(long cppObj, int requestId) {
        for (CruxPlanEditor.Node interval : mInterval.children) {
            addCruxResponseLong(requestId, "get_sub_intervals", interval.handle());
        }
        return true;
    }

    private boolean move_sub_interval(long cppObj, int fromIntervalPosition, int toIntervalPosition) {
        // Both positions must exist; the moved interval ends up at index toIntervalPosition of the
        // reordered list.
        return mInterval.move(fromIntervalPosition, toIntervalPosition);
    }

    private boolean set_action_value_num(long cppObj, int actionCode, double value) {
        return mInterval.setNum(actionCode, value);
    }

    private boolean set_action_value_str(long cppObj, int actionCode, @NonNull String value) {
        return mInterval.setStr(actionCode, value);
    }

    private boolean set_distance_m(long cppObj, double newDistanceM) {
        return mInterval.setNum(CruxPlanActionType.DISTANCE_M.getCode(), newDistanceM);
    }

    private boolean set_duration_sec(long cppObj, double newDurationSec) {
        return mInterval.setNum(CruxPlanActionType.DURATION_SEC.getCode(), newDurationSec);
    }
}
