/*
 * Edits a plan held in memory as a tree of Node objects: the plan, its streams, their intervals
 * and any nested sub-intervals. A plan can be loaded from and saved to a line-based text file.
 * Stream and interval editors are built from numeric node handles that Node keeps in a weakly held
 * map, so every editor works directly on the live tree. explode() flattens the tree into leaf
 * intervals at the current scale and rebuilds the graph points. The exploded queries (distance,
 * duration, intervals, primary action, progress type, graph points) only reflect edits made before
 * the latest explode().
 */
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

public class CruxPlanEditor extends CruxObject {

    /**
     * Sentinel passed as the default so the boxed getters can tell "not set" from a real value; a
     * stored value of exactly Double.MAX_VALUE also reads back as null.
     */
    private static final double UNSET_DOUBLE = Double.MAX_VALUE;
    @NonNull
    private static final Logger L = new Logger("CruxPlanEditor");
    @NonNull
    private static final ReadOnlyArray<CruxPlanStreamEditor> EMPTY_STREAMS = new ReadOnlyArray<>();
    /**
     * Filled only by putCruxResponseDouble2 while explode() runs; holds two points per exploded
     * interval.
     */
    @NonNull
    private final Array<CruxPlanGraphPoint> mGraphPoints = new Array<>();

    /**
     * The plan node's handle returned by create_cpp_obj is what the object is initialised with.
     */
    public CruxPlanEditor() {
        initCppObj(create_cpp_obj());
    }

    @Nullable
    public CruxPlanStreamEditor addStream() {
        // The new stream is appended after the existing ones and starts with no intervals.
        long stream = add_stream(mCppObj);
        return (stream == 0) ? null : new CruxPlanStreamEditor(stream);
    }

    public boolean deleteSteam(int streamPosition) {
        return delete_stream(mCppObj, streamPosition);
    }

    public boolean explode() {
        // The old points are cleared first because putCruxResponseDouble2 only appends; without
        // the clear, each explode would add another copy of every point.
        if (explode(mCppObj)) {
            mGraphPoints.clear();
            get_exploded_graph_points(mCppObj);
            return true;
        } else {
            return false;
        }
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType type) {
        // Goes through the two-argument overload with the sentinel, so a missing value comes back
        // as null instead of a number.
        double d = getActionValueNum(type, UNSET_DOUBLE);
        return (d == UNSET_DOUBLE) ? null : d;
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defaultValue) {
        return get_action_value_num(mCppObj, type.getCode(), defaultValue);
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        // An unset code and one set to null both read as "" from the node, and both come back here
        // as null. A code that holds only a number (after setActionValue with a double) also reads
        // as null.
        String s = get_action_value_str(mCppObj, type.getCode());
        return TextUtils.isEmpty(s) ? null : s;
    }

    @Nullable
    public String getDescription() {
        String description = getActionValueStr(CruxPlanActionType.DESCRIPTION);
        if (description == null) {
            return null;
        } else {
            // Strips anything that looks like an HTML tag. It then turns the literal two-character
            // escapes backslash-r-backslash-n, backslash-n and backslash-r into real line breaks,
            // with the pair handled first so it yields one break, not two.
            return description.replaceAll("<[^>]+>", "").replace("\\r\\n", "\n")
                    .replace("\\n", "\n").replace("\\r", "\n");
        }
    }

    /**
     * Reads the intervals of the latest explode(), so edits made since then are not counted until
     * explode() runs again.
     */
    public double getExplodedDistanceM(boolean forceUnexplodedBasedIfUnablePopulated) {
        return get_exploded_distance_m(mCppObj, forceUnexplodedBasedIfUnablePopulated);
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        // A stored code that maps to no progress type comes back as NONE rather than null.
        return CruxPlanProgressType.fromCode(get_progress_type(mCppObj), CruxPlanProgressType.NONE);
    }

    public double getExplodedDurationSec(boolean forceUnexplodedBasedIfUnablePopulated) {
        return get_exploded_duration_sec(mCppObj, forceUnexplodedBasedIfUnablePopulated);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalNum) {
        long interval = get_exploded_interval(mCppObj, intervalNum);
        return (interval == 0) ? null : new CruxPlanIntervalEditor(interval);
    }

    public int getExplodedIntervalCount() {
        return get_exploded_interval_count(mCppObj);
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int n) {
        // When no point comes back for n, this logs and hands back a point at (0, 0), so callers
        // never receive null.
        CruxPlanGraphPoint graphPoint = mGraphPoints.get(n);
        if (graphPoint == null) {
            L.e("getGraphPoint no graph point", n);
            return new CruxPlanGraphPoint(0, 0);
        } else {
            return graphPoint;
        }
    }

    public int getGraphPointCount() {
        return mGraphPoints.size();
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        // Counted over the exploded intervals, so this is NONE until explode() has run.
        return CruxPlanActionType.fromCode(get_primary_action_type(mCppObj), CruxPlanActionType.NONE);
    }

    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    public boolean setScalePercent(int percent) {
        // On success this re-explodes right away, so the exploded intervals and graph points
        // follow the new scale; a rejected value (zero or less) leaves both as they were.
        boolean ok = set_scale_percent(mCppObj, percent);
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

        // SCHEDULED must be an eight-digit year-month-day string, read in the device's default
        // time zone. Anything that does not parse is logged and gives null.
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
        // get_streams adds every stream's handle to the response for this request id under the key
        // "get_streams", which is then read back below. Each call makes new editor objects, but
        // they wrap the same stream nodes.
        int requestId = nextRequestId();
        if (!get_streams(mCppObj, requestId)) {
            L.e("getStreams get_streams FAILED");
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

        // Anything in the response that is not a Long is logged and skipped, so the result can be
        // shorter than the stream count.
        for (Object o : array) {
            if (o instanceof Long) {
                streams.add(new CruxPlanStreamEditor((Long) o));
            } else {
                L.e("getStreams not a long", o);
            }
        }
        return new ReadOnlyArray<>(streams);
    }

    /**
     * On success the whole tree is replaced and the exploded state is dropped. Editors obtained
     * earlier still point at the nodes of the previous plan.
     */
    public boolean load(@NonNull String filePath) {
        return load(mCppObj, filePath);
    }

    /**
     * Both positions must name existing streams, or nothing moves and false comes back; see
     * Node.move for how the list is reordered.
     */
    public boolean moveStream(int fromStreamPosition, int toStreamPosition) {
        L.v("moveStream", fromStreamPosition, toStreamPosition);
        return move_stream(mCppObj, fromStreamPosition, toStreamPosition);
    }

    // ///////////////////////////////////////////////////////////////
    // Crux Response Methods
    // ///////////////////////////////////////////////////////////////

    @Override
    public int putCruxResponseDouble2(int requestId, @Nullable String key, double value1, double value2) {
        // Only request id 0 with the key "get_exploded_graph_points" is accepted, which is what
        // get_exploded_graph_points sends. Each accepted call appends one point, and every path
        // returns 0.
        if (requestId != 0) {
            L.e("putCruxResponseDouble2 unexpected requestId", requestId);
            return 0;
        }
        if (key == null) {
            L.e("putCruxResponseDouble2 unexpected key", key);
            return 0;
        }
        if (key.equals("get_exploded_graph_points")) {
            mGraphPoints.add(new CruxPlanGraphPoint(value1, value2));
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
        // A null is stored as "", so it reads back as null through getActionValueStr.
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
        destroy_cpp_obj(cppObj);
    }

    // ///////////////////////////////////////////////////////////////
    // Native methods
    // ///////////////////////////////////////////////////////////////

    // The plan behind this editor, its intervals as explode() last flattened them (null before
    // the first explode), and the scale they were flattened with.
    private Node mPlan;
    /**
     * Held strongly here until the next explode() or load, which keeps the exploded nodes, and the
     * handles given out for them, reachable.
     */
    @Nullable
    private java.util.List<Node> mExploded;
    /**
     * Starts at 100 and is only ever set to a positive value; it is applied at explode time, not
     * stored in the plan.
     */
    private int mScalePercent;

    private long add_stream(long cppObj) {
        return mPlan.add().handle();
    }

    private long create_cpp_obj() {
        // A new editor starts with an empty plan, unscaled, and nothing exploded.
        mPlan = new Node();
        mScalePercent = 100;
        return mPlan.handle();
    }

    private boolean delete_stream(long cppObj, int streamPosition) {
        return mPlan.delete(streamPosition);
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private boolean explode(long cppObj) {
        // Always reports success; the flattened list is rebuilt from scratch, so earlier exploded
        // nodes are no longer listed.
        mExploded = mPlan.explode(mScalePercent);
        return true;
    }

    private double get_action_value_num(long cppObj, int actionTypeCode, double defaultValue) {
        return mPlan.num(actionTypeCode, defaultValue);
    }

    private String get_action_value_str(long cppObj, int actionTypeCode) {
        return mPlan.str(actionTypeCode);
    }

    /**
     * The sum over the exploded intervals that have a distance; -1 when none has one. Before an
     * explode, or when no interval gives one, force falls back to the plan's own DISTANCE_M.
     */
    private double get_exploded_distance_m(long cppObj, boolean forceUnexplodedBasedIfUnablePopulated) {
        // Example: exploded lengths of -1, 300 and 120 give 420. If every interval gives -1, the
        // result is -1, and with force it becomes the plan's own DISTANCE_M, or -1 when the plan
        // has none.
        double sum = mExploded != null ? Node.sum(mExploded, CruxPlanActionType.DISTANCE_M) : -1;
        return sum < 0 && forceUnexplodedBasedIfUnablePopulated ? mPlan.num(CruxPlanActionType.DISTANCE_M.getCode(), -1) : sum;
    }

    private double get_exploded_duration_sec(long cppObj, boolean forceUnexplodedBasedIfUnablePopulated) {
        // Same rule as the distance total, applied to DURATION_SEC.
        double sum = mExploded != null ? Node.sum(mExploded, CruxPlanActionType.DURATION_SEC) : -1;
        return sum < 0 && forceUnexplodedBasedIfUnablePopulated ? mPlan.num(CruxPlanActionType.DURATION_SEC.getCode(), -1) : sum;
    }

    /**
     * Two points per exploded interval, at its start and end progress (seconds, or metres for an
     * interval that has only a distance), at the mid value of the primary action (0 without one).
     */
    private void get_exploded_graph_points(long cppObj) {
        // Before the first explode there is nothing to plot, and mGraphPoints stays as explode()
        // left it.
        if (mExploded == null)
            return;
        CruxPlanActionType primary = CruxPlanActionType.fromCode(get_primary_action_type(cppObj), CruxPlanActionType.NONE);
        double x = 0;
        for (Node interval : mExploded) {
            // Example with a power-like primary action: a 60 s interval at 180/200 and then a 30 s
            // interval at 250 give the points (0,190), (60,190), (60,250) and (90,250), a step
            // line.
            double y = interval.mid(primary, 0);
            double length = interval.durationSec();
            // An interval with neither length adds width 0, so its two points sit on the same x.
            if (length < 0)
                length = Math.max(interval.distanceM(), 0);
            putCruxResponseDouble2(0, "get_exploded_graph_points", x, y);
            x += length;
            putCruxResponseDouble2(0, "get_exploded_graph_points", x, y);
        }
    }

    private long get_exploded_interval(long cppObj, int intervalNum) {
        java.util.List<Node> exploded = mExploded;
        // 0 means "no interval", and the caller turns it into null; real handles start at 1.
        return exploded != null && intervalNum >= 0 && intervalNum < exploded.size() ? exploded.get(intervalNum).handle() : 0;
    }

    private int get_exploded_interval_count(long cppObj) {
        return mExploded != null ? mExploded.size() : 0;
    }

    /**
     * The graphable action that the most exploded intervals have; the first in declaration order
     * on a tie; NONE when no interval has one.
     */
    private int get_primary_action_type(long cppObj) {
        CruxPlanActionType primary = CruxPlanActionType.NONE;
        int primaryCount = 0;
        if (mExploded != null) {
            // Only numeric values count, since a code is looked for in nums alone.
            for (CruxPlanActionType type : CruxPlanActionType.VALUES) {
                if (!type.isGraphable())
                    continue;
                int count = 0;
                for (Node interval : mExploded) {
                    if (interval.nums.containsKey(type.getCode()))
                        count++;
                }
                // A strict comparison, so on a tie the type met first keeps its place.
                if (count > primaryCount) {
                    primary = type;
                    primaryCount = count;
                }
            }
        }
        return primary.getCode();
    }

    /**
     * The plan's own PROGRESS_TYPE if it has one. Otherwise DURATION or DISTANCE when every
     * exploded interval ends on that, MIXED when they differ, NONE without intervals.
     */
    private int get_progress_type(long cppObj) {
        // A stored PROGRESS_TYPE is read as a number and cast to int; -1 means the plan has none.
        int own = (int) mPlan.num(CruxPlanActionType.PROGRESS_TYPE.getCode(), -1);
        if (own >= 0 || mExploded == null || mExploded.isEmpty())
            return own >= 0 ? own : CruxPlanProgressType.NONE.getCode();
        boolean duration = false;
        boolean distance = false;
        for (Node interval : mExploded) {
            // An interval with no known duration counts as a distance one even if it has no
            // distance either. Example: durations 60 and -1 give MIXED, and all -1 give DISTANCE.
            if (interval.durationSec() >= 0)
                duration = true;
            else
                distance = true;
        }
        return (duration ? (distance ? CruxPlanProgressType.MIXED : CruxPlanProgressType.DURATION)
                : CruxPlanProgressType.DISTANCE).getCode();
    }

    private int get_scale_percent(long cppObj) {
        return mScalePercent;
    }

    private long get_stream(long cppObj, int streamPosition) {
        // Out of range positions give null, which becomes handle 0 and then a null editor.
        Node stream = mPlan.child(streamPosition);
        return stream != null ? stream.handle() : 0;
    }

    private boolean get_streams(long cppObj, int requestId) {
        for (Node stream : mPlan.children) {
            addCruxResponseLong(requestId, "get_streams", stream.handle());
        }
        return true;
    }

    private boolean load(long cppObj, @NonNull String filePath) {
        // On a failed read, mPlan and mExploded are left as they were.
        Node plan = Node.read(new java.io.File(filePath));
        if (plan == null)
            return false;
        mPlan = plan;
        // Dropping the exploded list makes the exploded queries report "unknown" (-1, 0 or NONE)
        // until explode() is called again.
        mExploded = null;
        return true;
    }

    private boolean move_stream(long cppObj, int fromStreamPosition, int toStreamPosition) {
        return mPlan.move(fromStreamPosition, toStreamPosition);
    }

    private boolean save(long cppObj, @NonNull String filePath) {
        return mPlan.write(new java.io.File(filePath));
    }

    private boolean set_action_value_num(long cppObj, int actionCode, double value) {
        return mPlan.setNum(actionCode, value);
    }

    private boolean set_action_value_str(long cppObj, int actionCode, @NonNull String value) {
        return mPlan.setStr(actionCode, value);
    }

    private boolean set_scale_percent(long cppObj, int scalePercent) {
        // A percentage of zero or less is refused and the old scale stays in place.
        if (scalePercent <= 0)
            return false;
        mScalePercent = scalePercent;
        return true;
    }

    /**
     * One node of a plan: the plan itself, one of its streams, or an interval of a stream or of
     * another interval. A node holds its action values, numbers and strings by action code, and
     * its children: the plan's streams, a stream's intervals, an interval's sub-intervals. The
     * editors reach a node by its handle.
     */
    static final class Node {

        /**
         * setNum and setStr keep each code in only one of the two maps, but read stores a value
         * that parses as a number in both, with the text form taking priority on write.
         */
        @NonNull
        final java.util.TreeMap<Integer, Double> nums = new java.util.TreeMap<>();
        @NonNull
        final java.util.TreeMap<Integer, String> strs = new java.util.TreeMap<>();
        @NonNull
        final java.util.List<Node> children = new java.util.ArrayList<>();
        /**
         * Stays 0 until handle() is first called, so nodes that are never handed to an editor take
         * no handle.
         */
        private long mHandle;

        // Every node handed out by handle. The editors hold their node, the plan holds the rest,
        // so an entry is cleared once neither does.
        @NonNull
        private static final java.util.Map<Long, java.lang.ref.WeakReference<Node>> sNodes = new java.util.HashMap<>();
        /**
         * Starts at 1 so that 0 is never a valid handle and can mean "none" throughout the
         * editors.
         */
        private static long sNextHandle = 1;

        @Nullable
        static synchronized Node get(long handle) {
            java.lang.ref.WeakReference<Node> ref = sNodes.get(handle);
            return ref != null ? ref.get() : null;
        }

        synchronized long handle() {
            if (mHandle == 0) {
                synchronized (Node.class) {
                    // Every 1024th new handle, entries whose node has been collected are removed,
                    // so the map does not keep growing with dead references.
                    if (sNextHandle % 1024 == 0) {
                        java.util.Iterator<java.lang.ref.WeakReference<Node>> it = sNodes.values().iterator();
                        while (it.hasNext()) {
                            if (it.next().get() == null)
                                it.remove();
                        }
                    }
                    mHandle = sNextHandle++;
                    // The map holds only a weak reference, so handing out a handle does not keep
                    // the node alive.
                    sNodes.put(mHandle, new java.lang.ref.WeakReference<>(this));
                }
            }
            return mHandle;
        }

        double num(int code, double defaultValue) {
            Double value = nums.get(code);
            return value != null ? value : defaultValue;
        }

        @NonNull
        String str(int code) {
            String value = strs.get(code);
            return value != null ? value : "";
        }

        /**
         * Removing the text form means a code set as a number reads as "" through str and is
         * written in its numeric form.
         */
        boolean setNum(int code, double value) {
            nums.put(code, value);
            strs.remove(code);
            return true;
        }

        boolean setStr(int code, @NonNull String value) {
            strs.put(code, value);
            nums.remove(code);
            return true;
        }

        /**
         * The mid value of a lo/hi pair (or the one of them that is set), else the value itself.
         */
        double mid(@NonNull CruxPlanActionType type, double defaultValue) {
            // Example: lo 180 and hi 200 give 190; with only hi 200 set, the result is 200; with
            // neither set, defaultValue.
            CruxPlanActionType[] loHi = type.getLoHi();
            if (loHi == null)
                return num(type.getCode(), defaultValue);
            Double lo = nums.get(loHi[0].getCode());
            Double hi = nums.get(loHi[1].getCode());
            if (lo != null && hi != null)
                return (lo + hi) / 2;
            return lo != null ? lo : hi != null ? hi : defaultValue;
        }

        @NonNull
        Node add() {
            // The child is appended at the end and has no handle until one is asked for.
            Node child = new Node();
            children.add(child);
            return child;
        }

        @Nullable
        Node child(int position) {
            return position >= 0 && position < children.size() ? children.get(position) : null;
        }

        boolean delete(int position) {
            // child() does the range check, so negative or too-large positions give false without
            // touching the list.
            if (child(position) == null)
                return false;
            children.remove(position);
            return true;
        }

        boolean move(int from, int to) {
            // Example: for [A, B, C], move(0, 2) removes A to get [B, C] and then inserts it at
            // index 2, giving [B, C, A].
            if (child(from) == null || child(to) == null)
                return false;
            children.add(to, children.remove(from));
            return true;
        }

        /**
         * Its own DURATION_SEC, else REPEAT (at least 1) times the sum of its sub-intervals'
         * durations; -1 when that is not known.
         */
        double durationSec() {
            return length(CruxPlanActionType.DURATION_SEC);
        }

        double distanceM() {
            return length(CruxPlanActionType.DISTANCE_M);
        }

        /**
         * The node's own value wins over its children. Example: no own DURATION_SEC, REPEAT 3 and
         * children of 60 and 30 give (60 + 30) * 3 = 270. One child of unknown length makes the
         * whole result -1, and so does a node with no own value and no children.
         */
        private double length(@NonNull CruxPlanActionType type) {
            Double own = nums.get(type.getCode());
            if (own != null || children.isEmpty())
                return own != null ? own : -1;
            double sum = 0;
            for (Node child : children) {
                double length = child.length(type);
                if (length < 0)
                    return -1;
                sum += length;
            }
            return sum * repeat();
        }

        private int repeat() {
            // A missing REPEAT, or one below 1, counts as 1; a fractional value is cut toward zero
            // by the int cast.
            return Math.max(1, (int) num(CruxPlanActionType.REPEAT.getCode(), 1));
        }

        /**
         * The sum of the given length over the intervals that have it; -1 when none has.
         */
        static double sum(@NonNull java.util.List<Node> intervals, @NonNull CruxPlanActionType type) {
            // Starts at -1 and moves to 0 on the first interval with a known length. Example: -1,
            // 300, 120 gives 420, and all -1 stays -1.
            double sum = -1;
            for (Node interval : intervals) {
                double length = interval.length(type);
                if (length >= 0)
                    sum = Math.max(sum, 0) + length;
            }
            return sum;
        }

        /**
         * Flattens the plan's streams, one after the other, into the intervals a rider goes
         * through: an interval with sub-intervals gives its sub-intervals REPEAT times, and passes
         * them its own values (not its REPEAT or length) where they have none. The scalable values
         * of the result are scaled by scalePercent.
         */
        @NonNull
        java.util.List<Node> explode(int scalePercent) {
            java.util.List<Node> out = new java.util.ArrayList<>();
            // Only the plan's own values are not passed down: each top-level interval starts from
            // an empty inherited node.
            for (Node stream : children) {
                for (Node interval : stream.children) {
                    interval.explodeInto(new Node(), scalePercent, out);
                }
            }
            return out;
        }

        private void explodeInto(@NonNull Node inherited, int scalePercent, @NonNull java.util.List<Node> out) {
            // Inherited values go in first so that this node's own values override them, and a
            // child's values in turn override the merged ones.
            Node merged = new Node();
            merged.nums.putAll(inherited.nums);
            merged.strs.putAll(inherited.strs);
            merged.nums.putAll(nums);
            merged.strs.putAll(strs);
            // Scaling happens only at leaves, so an inherited value is scaled exactly once.
            // Example: a scalable 200 at scalePercent 110 becomes 200 * 110 / 100 = 220.
            if (children.isEmpty()) {
                for (java.util.Map.Entry<Integer, Double> entry : merged.nums.entrySet()) {
                    if (CruxPlanActionType.fromCode(entry.getKey(), CruxPlanActionType.NONE).isScalable())
                        entry.setValue(entry.getValue() * scalePercent / 100);
                }
                out.add(merged);
                return;
            }
            // The parent's REPEAT and lengths describe the group as a whole, so they are removed
            // before passing values down; otherwise every child would inherit them.
            for (CruxPlanActionType own : new CruxPlanActionType[]{CruxPlanActionType.REPEAT,
                    CruxPlanActionType.DURATION_SEC, CruxPlanActionType.DISTANCE_M}) {
                merged.nums.remove(own.getCode());
            }
            // Example: REPEAT 2 with children A and B emits A, B, A, B, each expanded recursively.
            for (int i = repeat(); i > 0; i--) {
                for (Node child : children) {
                    child.explodeInto(merged, scalePercent, out);
                }
            }
        }

        //
        // Plan file
        //

        /**
         * A plan file is UTF-8 text, one item a line (blank lines and lines starting with # are
         * skipped): "NAME=value" sets the action value of that CruxPlanActionType name on the
         * plan or on the open stream or interval ("\n" in a value stands for a new line);
         * "STREAM {" opens a stream of the plan, "INTERVAL {" an interval of the open stream or
         * interval, and "}" closes it. For example:
         * NAME=Sweet spot / STREAM { / INTERVAL { / DURATION_SEC=600 / PWR_LO=180 / PWR_HI=200 / } / }
         *
         * @return the plan, or null when the file can't be read or is malformed.
         */
        @Nullable
        static Node read(@NonNull java.io.File file) {
            Node plan = new Node();
            // A stack of open blocks with the plan at the bottom; the line rules below keep
            // streams directly under the plan and intervals under a stream or interval.
            java.util.ArrayDeque<Node> open = new java.util.ArrayDeque<>();
            open.push(plan);
            try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream(file), "UTF-8"))) {
                int lineNum = 0;
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lineNum++;
                    // Trimming means any indentation, such as the one write produces, is ignored.
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#"))
                        continue;
                    int eq = line.indexOf('=');
                    // A "}" with only the plan open, "STREAM {" inside a block, or "INTERVAL {" at
                    // the top level matches none of these cases and falls through to the malformed
                    // branch.
                    if (line.equals("}") && open.size() > 1) {
                        open.pop();
                    } else if (line.equals("STREAM {") && open.size() == 1) {
                        open.push(plan.add());
                    } else if (line.equals("INTERVAL {") && open.size() > 1) {
                        open.push(open.peek().add());
                    } else if (eq > 0) {
                        CruxPlanActionType type;
                        try {
                            type = CruxPlanActionType.valueOf(line.substring(0, eq).trim());
                        } catch (IllegalArgumentException e) {
                            L.w("read unknown action", file, lineNum, line);
                            // Unknown action names are skipped with a warning, not treated as
                            // errors.
                            continue;
                        }
                        String value = line.substring(eq + 1).trim();
                        // Every value is kept as text, and also as a number when it parses, so
                        // "600" gives both, while "" or "abc" stays text only.
                        open.peek().strs.put(type.getCode(), value);
                        try {
                            open.peek().nums.put(type.getCode(), Double.parseDouble(value));
                        } catch (NumberFormatException e) {
                            // a string value
                        }
                    } else {
                        L.e("read malformed", file, lineNum, line);
                        return null;
                    }
                }
            } catch (java.io.IOException e) {
                L.e("read", file, e);
                return null;
            }
            // Reaching the end with a stream or interval still open rejects the whole file.
            if (open.size() != 1) {
                L.e("read unclosed block", file);
                return null;
            }
            return plan;
        }

        boolean write(@NonNull java.io.File file) {
            StringBuilder out = new StringBuilder();
            // The whole text is built in memory first, so the file is only opened once the content
            // is ready.
            write(out, "");
            try (java.io.Writer writer = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), "UTF-8")) {
                writer.write(out.toString());
                return true;
            } catch (java.io.IOException e) {
                L.e("write", file, e);
                return false;
            }
        }

        private void write(@NonNull StringBuilder out, @NonNull String indent) {
            // Numeric and text codes are merged and sorted, so each code is written once, in
            // ascending order.
            java.util.TreeSet<Integer> codes = new java.util.TreeSet<>(nums.keySet());
            codes.addAll(strs.keySet());
            for (int code : codes) {
                CruxPlanActionType type = CruxPlanActionType.fromCode(code);
                // Codes that map to no action type are left out of the file.
                if (type == null)
                    continue;
                String value = strs.get(code);
                if (value == null) {
                    double num = nums.get(code);
                    // Whole numbers under 1e15 are written without a fraction, so 600.0 becomes
                    // "600"; others use Double.toString, so 2.5 stays "2.5".
                    value = num == Math.rint(num) && Math.abs(num) < 1e15 ? Long.toString((long) num) : Double.toString(num);
                }
                // Carriage returns are dropped and line feeds become a literal backslash-n, so
                // each value stays on the one line that read expects.
                out.append(indent).append(type.name()).append('=')
                        .append(value.replace("\r", "").replace("\n", "\\n")).append('\n');
            }
            for (Node child : children) {
                // Only the plan is written with an empty indent, so its children become STREAM
                // blocks and all deeper ones INTERVAL blocks, each level indented four more
                // spaces.
                out.append(indent).append(indent.isEmpty() ? "STREAM {" : "INTERVAL {").append('\n');
                child.write(out, indent + "    ");
                out.append(indent).append("}\n");
            }
        }
    }
}
