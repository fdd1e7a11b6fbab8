/*
 * Wraps a workout plan file, with its data held in a CruxPlanEditor. The constructor records the
 * file's absolute path as the handle's state. load() then reads that path into the editor and
 * explodes it, and the getters read names, action values, exploded intervals, graph points and
 * totals from the editor. Action values go down as a CruxPlanActionType code to
 * get_action_value_str/num, which map the code back to the type. start and set_value are native
 * calls on the handle.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;

import java.io.File;

/**
 * Represents a workout plan loaded from a plan file.
 */
public class CruxPlan extends CruxObject {

    /**
     * This logger is per instance, not static, because the constructor gives it this plan's id as
     * a prefix; a shared logger would carry one plan's prefix into another plan's log lines.
     */
    @NonNull
    private final Logger L = new Logger("CruxPlan");

    @NonNull
    private final CruxPlanId mCruxPlanId;

    @NonNull
    private final File mFile;

    /**
     * Holds everything read from the plan file. It stays empty until load() runs, so the
     * description, interval, graph, duration and distance getters reflect the file only after
     * that.
     */
    @NonNull
    private final CruxPlanEditor mCruxPlanEditor = new CruxPlanEditor();

    public CruxPlan(@NonNull CruxPlanId planId, @NonNull File file) {
        super();

        mCruxPlanId = planId;
        mFile = file;

        // create_cpp_obj stores this absolute path, and getPath returns it later, so load() reads
        // the same file even if the working directory changes.
        String path = file.getAbsolutePath();
        initCppObj(create_cpp_obj(path));

        // The id's text becomes this plan's log prefix.
        L.setPrefix(mCruxPlanId.toString());
    }

    /**
     * Returns a fresh instance of the plan for the same id and file
     */
    @NonNull
    public CruxPlan copy() {
        // The copy gets its own editor and is not loaded; call load() on it before reading its
        // plan data.
        return new CruxPlan(mCruxPlanId, mFile);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defVal) {
        return get_action_value_num(mCppObj, type.getCode(), defVal);
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        // The value comes from the editor through the code-based lookup in get_action_value_str.
        String actionValueStr = get_action_value_str(mCppObj, type.getCode());
        // Null and empty values both become null, so callers such as getNameNonNull only need a
        // null check.
        if ((actionValueStr == null) || actionValueStr.isEmpty())
            return null;
        // Two-character backslash-n sequences stored in the plan become real line breaks, so "Warm
        // up\nthen ride" shows on two lines.
        return actionValueStr.replace("\\n", "\n");
    }

    @NonNull
    public CruxPlanId getCruxPlanId() {
        return mCruxPlanId;
    }

    @NonNull
    public CruxPlanProviderType getCruxPlanProviderType() {
        return mCruxPlanId.getCruxPlanProviderType();
    }

    @Nullable
    public String getDescription() {
        return mCruxPlanEditor.getDescription();
    }

    public double getDistanceM(boolean forceUnexplodedBasedIfUnablePopulated) {
        return mCruxPlanEditor.getExplodedDistanceM(forceUnexplodedBasedIfUnablePopulated);
    }

    public long getDurationMs(boolean forceUnexplodedBasedIfUnablePopulated) {
        double durationSec = getDurationSec(forceUnexplodedBasedIfUnablePopulated);
        // A negative duration means none is known and maps to -1. Otherwise seconds are cut to
        // whole milliseconds, for example 90.5 s becomes 90500 ms.
        return (durationSec < 0) ? -1 : ((long)(durationSec * 1000));
    }

    @NonNull
    public CruxPlanProgressType getProgressType() {
        return mCruxPlanEditor.getProgressType();
    }

    public double getDurationSec(boolean forceUnexplodedBasedIfUnablePopulated) {
        return mCruxPlanEditor.getExplodedDurationSec(forceUnexplodedBasedIfUnablePopulated);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int i) {
        return mCruxPlanEditor.getExplodedInterval(i);
    }

    public int getExplodedIntervalCount() {
        return mCruxPlanEditor.getExplodedIntervalCount();
    }

    @NonNull
    public File getFile() {
        return mFile;
    }

    @NonNull
    public CruxPlanGraphPoint getGraphPoint(int i) {
        return mCruxPlanEditor.getGraphPoint(i);
    }

    public int getGraphPointCount() {
        return mCruxPlanEditor.getGraphPointCount();
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.NAME);
    }

    @NonNull
    public String getNameNonNull() {
        String name = getActionValueStr(CruxPlanActionType.NAME);
        // Falls back to the file's name, extension included, when the plan has no NAME value or an
        // empty one.
        return (name == null) ? mFile.getName() : name;
    }

    @NonNull
    public String getPath() {
        String path = get_path(mCppObj);
        // Never null: a missing path becomes the empty string.
        return (path != null) ? path : "";
    }

    @NonNull
    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanEditor.getPrimaryActionType();
    }

    public int getScalePercent() {
        return mCruxPlanEditor.getScalePercent();
    }

    public void setScalePercent(int scalePercent) {
        mCruxPlanEditor.setScalePercent(scalePercent);
    }

    @Nullable
    public TimeInstant getScheduledStartTime() {
        return mCruxPlanEditor.getScheduledStartTime();
    }

    @WorkerThread
    public void load() {
        // Parsing reads the file, so this must not run on the main thread; the assertion catches
        // calls made from there.
        ThreadChecker.assertWorker();

        long upTimeStartMs = TimePeriod.upTimeMs();

        String path = getPath();
        // The order matters: explode works on what load just read, and the exploded getters return
        // nothing useful until it has run.
        mCruxPlanEditor.load(path);
        mCruxPlanEditor.explode();

        // Uptime clock, so the logged duration is not affected by wall-clock changes.
        long elapsedMs = TimePeriod.upTimeElapsedMs(upTimeStartMs);
        L.v("load took", elapsedMs, "ms");
    }

    public void setValue(@NonNull CruxTriggerType type, double value) {
        // The trigger type's code is passed in the native typeCode argument.
        set_value(mCppObj, type.getCode(), value);
    }

    public int start() {
        L.i("start");
        return start(mCppObj);
    }

    //
    // Overriden Methods
    //

    @Override
    public String toString() {
        return "CruxPlan [" + mCruxPlanId + "]";
    }

    //
    // CruxObject
    //

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    //
    // native
    //

    // The plan file's absolute path. Its values are those the editor loaded from it.
    private String mPath;

    private long create_cpp_obj(String path) {
        mPath = path;
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private native int start(long cppObj);

    private String get_path(long cppObj) {
        return mPath;
    }

    private native void set_value(long cppObj, int typeCode, double value);

    // CruxPlanAction
    private String get_action_value_str(long cppObj, int action) {
        // Codes with no matching type are looked up as NONE rather than failing.
        return mCruxPlanEditor.getActionValueStr(CruxPlanActionType.fromCode(action, CruxPlanActionType.NONE));
    }

    private double get_action_value_num(long cppObj, int action, double defVal) {
        return mCruxPlanEditor.getActionValueNum(CruxPlanActionType.fromCode(action, CruxPlanActionType.NONE), defVal);
    }

}
