/*
 * Edits the ordered list of intervals in one stream of a plan tree, reached through the stream
 * node's handle. Each interval it returns or creates is wrapped in a new CruxPlanIntervalEditor
 * built from that interval's handle, so all editors share the same nodes as the plan.
 */
package com.ralrevio.crux.plan.editor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.crux.CruxObject;

public class CruxPlanStreamEditor extends CruxObject {

    @NonNull
    private static final Logger L = new Logger("CruxPlanStreamEditor");
    @NonNull
    private static final ReadOnlyArray<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ReadOnlyArray<>();

    /**
     * An unknown or collected handle leaves this editor on a detached empty stream, whose changes
     * reach no plan.
     */
    public CruxPlanStreamEditor(long cppObj) {
        initCppObj(create_cpp_obj(cppObj));
    }

    @Nullable
    public CruxPlanIntervalEditor addInterval() {
        // The new interval is appended after the existing ones and starts with no values.
        long interval = add_new_interval(mCppObj);
        return (interval == 0) ? null : new CruxPlanIntervalEditor(interval);
    }

    public boolean deleteInterval(int intervalPosition) {
        return delete_interval(mCppObj, intervalPosition);
    }

    @Nullable
    public CruxPlanIntervalEditor getInterval(int intervalPosition) {
        long interval = get_interval(mCppObj, intervalPosition);
        return (interval == 0) ? null : new CruxPlanIntervalEditor(interval);
    }

    public int getIntervalCount() {
        return get_interval_count(mCppObj);
    }

    @NonNull
    public ReadOnlyArray<CruxPlanIntervalEditor> getIntervals() {
        // Interval handles are added under "get_intervals" for this request id and read back with
        // the same key. Each call makes new editor objects for the same nodes.
        int requestId = nextRequestId();
        if (!get_intervals(mCppObj, requestId)) {
            L.e("getIntervals get_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            L.e("getIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        CruxResponseArray array = cruxResponse.getArray("get_intervals");
        if (array == null) {
            L.e("getIntervals no intervals");
            return EMPTY_INTERVALS;
        }

        Array<CruxPlanIntervalEditor> intervals = new Array<>();

        for (Object o : array) {
            if (o instanceof Long) {
                intervals.add(new CruxPlanIntervalEditor((Long) o));
            } else {
                L.e("getIntervals not a long", o);
            }
        }

        return new ReadOnlyArray<>(intervals);
    }

    public boolean moveInterval(int fromIntervalPosition, int toIntervalPosition) {
        L.v("moveInterval", fromIntervalPosition, toIntervalPosition);
        return move_interval(mCppObj, fromIntervalPosition, toIntervalPosition);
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

    // The stream this editor works on, found by its handle at construction.
    private CruxPlanEditor.Node mStream;

    private long add_new_interval(long cppObj) {
        return mStream.add().handle();
    }

    private long create_cpp_obj(long originalCppObj) {
        // The lookup is done once here, so later calls keep using this node even if the plan
        // editor loads another file.
        mStream = CruxPlanEditor.Node.get(originalCppObj);
        if (mStream == null) {
            L.e("create_cpp_obj no stream", originalCppObj);
            mStream = new CruxPlanEditor.Node();
        }
        return originalCppObj;
    }

    private boolean delete_interval(long cppObj, int intervalPosition) {
        return mStream.delete(intervalPosition);
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private long get_interval(long cppObj, int intervalPosition) {
        CruxPlanEditor.Node interval = mStream.child(intervalPosition);
        // Out-of-range positions give 0, and getInterval turns that into null.
        return interval != null ? interval.handle() : 0;
    }

    private int get_interval_count(long cppObj) {
        return mStream.children.size();
    }

    private boolean get_intervals(long cppObj, int requestId) {
        for (CruxPlanEditor.Node interval : mStream.children) {
            addCruxResponseLong(requestId, "get_intervals", interval.handle());
        }
        return true;
    }

    private boolean move_interval(long cppObj, int fromIntervalPosition, int toIntervalPosition) {
        // False, with no change, unless both positions name existing intervals.
        return mStream.move(fromIntervalPosition, toIntervalPosition);
    }
}
