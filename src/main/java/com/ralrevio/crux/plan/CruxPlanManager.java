/*
 * Keeps a cache of the plan files found in registered folders and runs the one selected plan,
 * counting time and distance through its exploded intervals. The public methods pass mCppObj to
 * private snake_case methods; the cache is indexed by file and by id under the ML monitor, and the
 * run state is guarded by this. setValue deltas drive the run forward, and each start, completion
 * and interval value is reported through putCruxResponse* calls with negative request ids.
 * putCruxResponseValue routes those ids to the protected onActionValue and onCruxPlanEvent hooks.
 * selectPlanSync needs the plan in the cache, so it calls syncFromFsSync once when the plan is
 * missing.
 */
package com.ralrevio.crux.plan;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.Convert;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * CruxPlanManager
 * Caches the CruxPlans found on the file system and controls the selected plan.
 */
public class CruxPlanManager extends CruxObject {
    /**
     * Sentinel passed as the default to the native getters, so the nullable overloads can map it
     * back to null and tell "no value" from a real value.
     */
    private static final double UNSETD = Double.MAX_VALUE;

    /**
     * Listener for CruxPlanManager.syncFromFsAsync
     */
    public interface CruxPlanManagerSyncFromFsCallback {
        /**
         * Called from onPostExecute on the UI thread, after syncFromFsSync has returned on a
         * worker thread.
         */
        @UiThread
        void onComplete();
    }

    /**
     * syncFromFsSync fills both maps in the same loop. If two files give the same id, plansById
     * keeps the later plan while plansByFile keeps both.
     */
    private static class MustLock { // all access MUST lock on ML
        @NonNull
        final Map<File, CruxPlan> plansByFile = new HashMap<>();

        @NonNull
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<>();
    }

    /**
     * Holds the cache and is also the monitor that every read and write of the two maps
     * synchronizes on.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    public CruxPlanManager() {
        super();

        // create_cpp_obj returns the handle 1; the run state behind it lives in this object's
        // fields.
        initCppObj(create_cpp_obj());
    }

    /**
     * add_delta_work adds deltaWork to the FTP test total only while isTesting holds.
     */
    public void addDeltaWork(long deltaTime, double deltaWork) {
        add_delta_work(mCppObj, deltaTime, deltaWork);
    }

    /**
     * @return true if successful.
     */
    @UiThread
    public boolean deselectPlan() {
        // Returns false when nothing is selected. It clears the path, editor and intervals but
        // leaves the run counters as they are; select_plan resets them on the next selection.
        return deselect_plan(mCppObj);
    }

    /**
     * Query the selected CruxPlan action mid point value.
     *
     * @param actionType   action
     * @param defaultValue returned if there is no value
     * @return value or defaultValue.
     */
    public double getActionValueMidPoint(@NonNull CruxPlanActionType actionType, double defaultValue) {
        // For an action type whose getLoHi gives a pair, the two values are averaged: lo 200 and
        // hi 250 give 225, and lo 200 alone gives 200.
        return get_action_value_num_mid(mCppObj, actionType.getCode(), defaultValue);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType actionType) {
        // UNSETD comes back only when neither the type nor its lo/hi pair has a value, or when
        // nothing is selected.
        final double actionValueNum = get_action_value_num_mid(mCppObj, actionType.getCode(), UNSETD);
        return actionValueNum == UNSETD ? null : actionValueNum;
    }

    /**
     * Query the selected CruxPlan action value.
     *
     * @param actionType   action
     * @param defaultValue returned if there is no value
     * @return value or defaultValue.
     */
    public double getActionValueNum(@NonNull CruxPlanActionType actionType, double defaultValue) {
        return get_action_value_num(mCppObj, actionType.getCode(), defaultValue);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType actionType) {
        // get_action_value_num returns the default when nothing is selected or no interval or plan
        // value exists.
        double val = get_action_value_num(mCppObj, actionType.getCode(), UNSETD);
        return val == UNSETD ? null : val;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        // get_action_value_str answers "" for a missing value, so an empty string is reported as
        // null here too.
        String str = get_action_value_str(mCppObj, actionType.getCode());
        return str == null || str.isEmpty() ? null : str;
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        // With no selection, -1 comes back. No progress type has code -1, so fromCode falls back
        // to NONE; the cast to int truncates.
        double v = getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);
        return CruxPlanProgressType.fromCode((int) v, CruxPlanProgressType.NONE);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalIndex) {
        // The interval comes from the cached CruxPlan, not from mIntervals, which is what the run
        // advances through.
        CruxPlan selectedPlan = getSelectedPlan();
        return selectedPlan != null ? selectedPlan.getExplodedInterval(intervalIndex) : null;
    }

    public int getExplodedIntervalCount() {
        CruxPlan selectedPlan = getSelectedPlan();
        return selectedPlan != null ? selectedPlan.getExplodedIntervalCount() : 0;
    }

    /**
     * Get the interval count of the current Plan.
     *
     * @return The current interval count or -1 (if not applicable).
     */
    public int getIntervalCount() {
        // While a plan is selected this is mIntervals.size(); otherwise it is -1. toInt rounds the
        // double.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1));
    }

    /**
     * @return The distance remaining in the current interval (or -1)
     */
    public double getIntervalDistanceRemainingM() {
        // The native side clamps an overrun to 0, so -1 here means no selection, a finished run,
        // or an interval without a distance.
        final double distanceRemainingM = get_interval_distance_remaining_m(mCppObj);
        return (distanceRemainingM < 0) ? -1 : distanceRemainingM;
    }

    /**
     * @return The duration remaining in the current interval (or -1)
     */
    public long getIntervalDurationRemainingMs() {
        // Truncates to whole milliseconds: 12.3456 s gives 12345 ms.
        final double sec = get_interval_duration_remaining_sec(mCppObj);
        return (sec < 0) ? -1 : (long) (sec * 1000);
    }

    /**
     * Get the interval index # of the current Plan.
     *
     * @return The current interval index # or -1 (if not applicable).
     */
    public int getIntervalIndex() {
        // Once the run completes, mIndex sits one past the last interval, so this equals the
        // interval count.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_INDEX, -1));
    }

    @Nullable
    public CruxPlan getPlan(@NonNull File file) {
        synchronized (ML) {
            return ML.plansByFile.get(file);
        }
    }

    @Nullable
    public CruxPlan getPlan(@NonNull CruxPlanId planId) {
        synchronized (ML) {
            return ML.plansById.get(planId);
        }
    }

    @NonNull
    public Array<CruxPlan> getPlans(long fromMs, long toMs) {
        // Only the exact pair -1, -1 returns every cached plan, including plans without a
        // scheduled start. Any other negative bound just drops that bound, but plans without a
        // start time are still skipped.
        if ((fromMs == -1) && (toMs == -1)) {
            return getPlans();
        }

        synchronized (ML) {
            Array<CruxPlan> out = new Array<>();

            for (CruxPlan plan : ML.plansByFile.values()) {
                TimeInstant time = plan.getScheduledStartTime();
                if (time == null) {
                    continue;
                }

                long tMs = time.asMs();

                boolean passFrom = true;
                boolean passTo = true;

                // From is inclusive and to is exclusive: with from 1000 and to 2000, a start at
                // 1000 passes and a start at 2000 does not.
                if (fromMs >= 0) {
                    passFrom = tMs >= fromMs;
                }

                if (toMs >= 0) {
                    passTo = tMs < toMs;
                }

                if (passFrom && passTo) {
                    out.add(plan);
                }
            }

            return out;
        }
    }

    @NonNull
    public Array<CruxPlan> getPlans() {
        synchronized (ML) {
            // Built while ML is held, so it never sees a sync half done.
            return new Array<>(ML.plansByFile.values());
        }
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        final CruxPlan selectedPlan = getSelectedPlan();
        return selectedPlan != null ? selectedPlan.getPrimaryActionType() : null;
    }

    @Nullable
    public Double getPrimaryActionValue() {
        final CruxPlanActionType primaryActionType = getPrimaryActionType();
        // The selected plan's primary action reported as its mid point, or null when nothing is
        // selected or the plan has no primary action.
        return primaryActionType == null ? null : getActionValueMidPoint(primaryActionType);
    }

    /**
     * @return progress of the selected plan in seconds
     */
    public double getProgressSec() {
        // -1 when nothing is selected; otherwise the seconds counted by DELTA_DURATION_SEC or set
        // by skipToProgressSec.
        return get_progress_sec(mCppObj);
    }

    /**
     * @return scale percent of currently selected plan.
     */
    public int getScalePercent() {
        // 100, meaning unscaled, when nothing is selected.
        return get_scale_percent(mCppObj);
    }

    public int getScalePercent(@NonNull CruxPlanId planId) {
        final CruxPlan plan = getPlan(planId);
        // Reads the cached plan's own scale, which can differ from the run's scale (see
        // selectPlanSync); -1 when the plan is not cached.
        return plan != null ? plan.getScalePercent() : -1;
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        // The path comes from the run state and is then looked up in the cache by File. A sync
        // that no longer finds the file leaves the run selected but makes this lookup return null.
        String path = get_selected(mCppObj);
        if (path == null) {
            return null;
        }

        File file = new File(path);

        synchronized (ML) {
            CruxPlan plan = ML.plansByFile.get(file);

            if (plan == null) {
                L.e("getSelectedPlan selected doesn't exist in cache", path);
            }

            return plan;
        }
    }

    public double getValue(@NonNull CruxDataType dataType, double defaultValue) {
        // get_value maps NaN to defaultValue and clamps negative results to 0.
        return get_value(mCppObj, dataType.getCode(), defaultValue);
    }

    @Nullable
    public Double getValue(@NonNull CruxDataType dataType) {
        final double value = getValue(dataType, UNSETD);
        return (value == UNSETD) ? null : value;
    }

    public boolean isLive() {
        // Pausing with ACTIVE 0 does not change this; only a run that is selected, started and not
        // complete counts as live.
        return is_live(mCppObj);
    }

    public boolean isSelected(@NonNull CruxPlanId cruxPlanId) {
        CruxPlan selectedPlan = getSelectedPlan();
        // Compares ids through the cached plan, so a selected path that is missing from the cache
        // never matches.
        return (selectedPlan != null) && selectedPlan.getCruxPlanId().equals(cruxPlanId);
    }

    /**
     * <code>query_plans</code>
     *
     * @return paths of plans that are scheduled between <code>fromInc</code> and <code>toExc</code>.
     * @param fromInc (or -1) Query plans scheduled from this time.
     * @param toExc   (or -1) Query plans scheduled until (but not including) this time.
     */
    @WorkerThread
    @NonNull
    public Array<String> queryPlanPathsSync(long fromInc, long toExc) {
        ThreadChecker.assertWorker();

        // The request id keys the response that query_plans writes and getCruxResponse reads back
        // below.
        final int requestId = nextRequestId();
        // An instant becomes its local calendar day as an eight-digit yyyyMMdd integer, and -1
        // becomes 0, meaning unbounded. Because the filter works in whole days, a toExc in the
        // middle of a day excludes that entire day, and a fromInc in the middle of a day includes
        // all of it.
        final int fromDay = toScheduledDay(fromInc);
        final int toDay = toScheduledDay(toExc);

        // query_plans runs synchronously on this thread and has filled the response before it
        // returns.
        query_plans(mCppObj, requestId, fromDay, toDay);
        final CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            L.e("queryPlanPathsSync no cruxResponse at", requestId);
            return new Array<>();
        }

        Integer planCount = cruxResponse.getInteger("planCount");
        if (planCount == null) {
            L.e("queryPlanPathsSync no planCount in rsp");
            return new Array<>();
        }

        L.i("queryPlanPathsSync planCount=", planCount);

        // A count of 0 returns early, because query_plans then adds no planPaths entries.
        if (planCount == 0) {
            return new Array<>();
        }

        CruxResponseArray planPaths = cruxResponse.getArray("planPaths");
        if (planPaths == null) {
            L.e("queryPlanPathsSync no planPaths in rsp");
            return new Array<>();
        }

        final Array<String> out = new Array<>();

        final int size = planPaths.size();
        for (int i = 0; i < size; i++) {
            String planPath = planPaths.getString(i);
            // Null entries are skipped, so the result can be shorter than planCount.
            if (planPath != null) {
                out.add(planPath);
            }
        }

        return out;
    }

    /**
     * <code>query_plans</code>
     *
     * @return list of plans that are scheduled between <code>fromMs</code> and <code>toMs</code>.
     * @param fromMs (or -1) Query plans scheduled from this time.
     * @param toMs   (or -1) Query plans scheduled until (but not including) this time.
     */
    @WorkerThread
    @NonNull
    public Array<CruxPlan> queryPlansSync(long fromMs, long toMs) {
        ThreadChecker.assertWorker();

        // Paths that createCruxPlans rejects are dropped, so the result can hold fewer plans than
        // there are paths.
        return createCruxPlans(queryPlanPathsSync(fromMs, toMs));
    }

    /**
     * <code>register_folder</code>
     *
     * @param folder Folder to be registered.
     */
    @UiThread
    public void registerFolder(@NonNull File folder) {
        // A missing path or a plain file is rejected here, so only directories reach
        // register_folder, which also ignores a path string it already holds.
        if (!folder.isDirectory()) {
            L.e("registerFolder not a folder", folder);
            return;
        }

        register_folder(mCppObj, folder.getPath());
    }

    /**
     * Selects the given plan on a background Thread.
     *
     * @param callback Callback to receive result on UI Thread
     * @param scale    Note: 100 == no scaling
     * @param planId   plan to select.
     */
    @SuppressLint("StaticFieldLeak")
    @UiThread
    public void selectPlanAsync(@NonNull final CruxPlanId planId,
                                final int scale,
                                @NonNull final CruxPlanManagerSelectPlanCallback callback) {
        L.d(">> AsyncTask executeOnExecutor in selectPlanAsync", planId, scale);

        // THREAD_POOL_EXECUTOR runs doInBackground on a worker, which satisfies
        // ThreadChecker.assertWorker in selectPlanSync; onPostExecute delivers the result on the
        // UI thread.
        new AsyncTask<Void, Void, CruxPlanManagerSelectPlanResult>() {
            @Override
            protected CruxPlanManagerSelectPlanResult doInBackground(Void... voids) {
                L.d("<< AsyncTask doInBackground in selectPlanAsync");
                return selectPlanSync(planId, scale);
            }

            @Override
            protected void onPostExecute(@NonNull CruxPlanManagerSelectPlanResult result) {
                L.de(result.success(), "<< AsyncTask onPostExecute in selectPlanAsync", result);
                callback.onComplete(result);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Select the given plan.
     *
     * @return See CruxPlanManagerSelectPlanResult
     * @param planId Plan to select.
     * @param scale  Note: 100 == no scaling
     */
    @SuppressWarnings("UnusedReturnValue")
    @WorkerThread
    public synchronized CruxPlanManagerSelectPlanResult selectPlanSync(@NonNull final CruxPlanId planId,
                                                                       final int scale) {
        ThreadChecker.assertWorker();

        {
            // On a cache miss the whole cache is rebuilt once. Both methods are synchronized on
            // this and the monitor is reentrant, so the nested call does not block.
            CruxPlan plan = getPlan(planId);
            if (plan == null) { // force a syncFromFsSync
                L.w("selectPlanSync no cached plan, syncing");
                syncFromFsSync();
            }
        }

        // Looked up again because the sync replaced every map entry with a new CruxPlan.
        final CruxPlan plan = getPlan(planId);

        if (plan == null) {
            L.e("selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        // The cache can be stale when a file was deleted after the last sync, so the file is
        // checked again here.
        File file = new File(plan.getPath());
        if (!file.isFile()) {
            L.e("selectPlanSync file not found", plan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        L.d("selectPlanSync", plan, scale);

        // select_plan loads a fresh editor from disk; when it fails, the previous selection and
        // run stay unchanged.
        boolean success = select_plan(mCppObj, plan.getPath());
        if (success) {
            // Only the run's editor is scaled here, and the cached CruxPlan's scale percent is
            // left as it is. SUCCESS is returned whether or not set_scale_percent accepts the
            // value.
            if (scale != 100) {
                set_scale_percent(mCppObj, scale);
            }
            return CruxPlanManagerSelectPlanResult.SUCCESS;
        } else {
            return CruxPlanManagerSelectPlanResult.FAILED;
        }
    }

    public void setActive(boolean active) {
        L.d("setActive", active);
        // ACTIVE is taken even with no plan selected or after completion; 1 resumes counting and 0
        // pauses it.
        setValue(CruxTriggerType.ACTIVE, active ? 1d : 0d);
    }

    public void setFtp(int ftp) {
        // Read by targetPowerW; a value of 0 or below makes percent-of-FTP targets fall through to
        // ERG.
        set_ftp(mCppObj, ftp);
    }

    public boolean setScalePercent(int percent) {
        // False when nothing is selected or the editor refuses the percent; on success the run's
        // intervals are rebuilt at the new scale.
        return set_scale_percent(mCppObj, percent);
    }

    public void setScalePercent(@NonNull final CruxPlanId planId, final int percent) {
        final CruxPlan plan = getPlan(planId);
        if (plan == null) {
            L.e("setScalePercent no plan", planId, percent);
            return;
        }

        L.d("setScalePercent", planId, percent);
        // The cached plan is always updated, while the run is updated below only when this plan is
        // the selected one.
        plan.setScalePercent(percent);

        CruxPlan currentPlan = getSelectedPlan();
        if ((currentPlan != null) && currentPlan.getCruxPlanId().equals(planId)) {
            L.d("setScalePercent", planId, percent, "setting in current plan");
            setScalePercent(percent);
        }
    }

    public void setValue(@NonNull CruxTriggerType type, double value) {
        // Drives the run; see set_value for how each trigger type is handled.
        set_value(mCppObj, type.getCode(), value);
    }

    @UiThread
    public void skipToProgressSec(int progressSec) {
        L.d("skipToProgressSec", progressSec);
        // Moves the run to that second and starts it if needed; the ACTIVE flag is left as it is.
        skip_to_progress_sec(mCppObj, progressSec);
    }

    /**
     * Runs syncFromFsSync in background and calls back the OnComplete on the main Thread.
     *
     * @param callback Completion callback
     */
    @SuppressLint("StaticFieldLeak")
    @UiThread
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        // Same threading as selectPlanAsync. The cache is rebuilt on a worker thread, and the
        // callback runs on the UI thread once it is done.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                syncFromFsSync();
                return null;
            }

            @Override
            protected void onPostExecute(@NonNull Void results) {
                callback.onComplete();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called from putCruxResponseValue for each value enterInterval reports, and for the FTP test
     * result. These do nothing here; override them to react.
     */
    protected void onActionValue(@NonNull CruxPlanActionType action, double value) { }

    protected void onActionValue(@NonNull CruxPlanActionType action, @NonNull String value) { }

    protected void onCruxPlanEvent(@NonNull CruxPlanEventType type, int value) { }


    @NonNull @Override
    protected Logger L() {
        // Returns the static logger, which the static helpers also use directly.
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override @SuppressWarnings("SameReturnValue")
    protected int putCruxResponseValue(int requestId, @Nullable String key, @NonNull Object value) {
        L.v("<< putCruxResponseValue", requestId, key, value);

        // The negative ids are the ones this class's run code writes: -3 for events from event(),
        // -2 for numeric action values and -1 for string action values. Any other id falls through
        // to the superclass.
        switch (requestId) {
            case -3: { // crux event
                if (value instanceof PairNonNull) {
                    // The pair holds the event code first and its value second, and both are
                    // truncated to int.
                    PairNonNull<Double, Double> pair = (PairNonNull<Double, Double>) value;
                    CruxPlanEventType type = CruxPlanEventType.fromCode(pair.first.intValue());
                    if (type != null) {
                        onCruxPlanEvent(type, pair.second.intValue());
                    } else {
                        L.e("onCruxEvent invalid CruxPlanEventType", key, value);
                    }
                } else {
                    L.e("onCruxEvent unexpected type", key, value);
                }

                return 0;
            }

            case -2: { // numeric action value
                if ((key != null) && (value instanceof Double)) {
                    // The key is the action type's code as a decimal string, as written by
                    // enterInterval.
                    CruxPlanActionType action = CruxPlanActionType.fromCodeStr(key);
                    if (action != null) {
                        onActionValue(action, (Double) value);
                    } else {
                        L.e("onCruxEvent invalid actionType", key);
                    }
                } else {
                    L.e("onCruxEvent unexpected type", key, value);
                }

                return 0;
            }

            case -1: { // string action value
                if ((key != null) && (value instanceof String)) {
                    CruxPlanActionType action = CruxPlanActionType.fromCodeStr(key);
                    if (action != null) {
                        onActionValue(action, (String) value);
                    } else {
                        L.e("onCruxEvent invalid actionType", key);
                    }
                } else {
                    L.e("onCruxEvent unexpected key/val", key, value);
                }

                return 0;
            }
        }

        // Ordinary request ids, such as the planCount and planPaths answers from query_plans, are
        // stored by the superclass for getCruxResponse.
        super.putCruxResponseValue(requestId, key, value);
        return 0;
    }

    @WorkerThread
    private synchronized boolean syncFromFsSync() {
        ThreadChecker.assertWorker();

        long start = TimePeriod.upTimeMs();
        L.i("syncFromFsSync");

        // Clearing, the native query and every plan.load() all happen under ML. Readers such as
        // getPlan block for the whole sync and never see the maps half filled. The manager lock is
        // held first, as in selectPlanSync, because the native query takes it again inside ML.
        synchronized (ML) {
            ML.plansByFile.clear();
            ML.plansById.clear();

            // Passing -1, -1 gives days 0 and 0, so every .plan file in the registered folders is
            // listed with no schedule filter.
            Array<CruxPlan> plans = queryPlansSync(-1, -1);

            // Each plan is loaded only after it is in both maps, while ML is still held.
            for (CruxPlan plan : plans) {
                ML.plansByFile.put(plan.getFile(), plan);
                ML.plansById.put(plan.getCruxPlanId(), plan);
                plan.load();
            }
        }

        L.v("syncFromFsSync took", TimePeriod.upTimeElapsedMs(start), "ms");

        return true;
    }

    @NonNull
    private static Array<CruxPlan> createCruxPlans(@NonNull Array<String> planPaths) {
        // Paths that fail a check are logged and skipped, so one bad file does not stop the
        // others.
        Array<CruxPlan> cruxPlans = new Array<>();

        for (String path : planPaths) {
            File file = new File(path);

            // Also skips paths deleted between the query and this call.
            if (!file.isFile()) {
                L.e("createCruxPlans no a file", file);
                continue;
            }

            File parentFile = file.getParentFile();
            if (parentFile == null) {
                L.e("createCruxPlans no parent", file);
                continue;
            }

            // The parent folder name is the provider type code
            Integer parentName = Convert.toInt(parentFile.getName());
            if (parentName == null) {
                L.e("createCruxPlans invalid parentName", file);
                continue;
            }

            // A plan at ".../3/abc.plan" gets SD_FOLDER. A parent named "9" has no provider and is
            // skipped.
            CruxPlanProviderType providerType = CruxPlanProviderType.fromCode(parentName);
            if (providerType == null) {
                L.e("createCruxPlans unrecognized parentName", file);
                continue;
            }

            // This is a regex anchored at the end, so only the final suffix is removed:
            // "a.plan.plan" becomes "a.plan". Its dot matches any character.
            String idStr = file.getName().replaceAll(".plan$", "");
            CruxPlanId id = new CruxPlanId(providerType, idStr);

            cruxPlans.add(new CruxPlan(id, file));
        }

        return cruxPlans;
    }

    private static int toInt(double v) {
        // Rounds half up: 2.5 gives 3, and -1.0 stays -1.
        return (int) Math.round(v);
    }

    private static int toScheduledDay(long timeMs) {
        // A negative time gives 0, which query_plans reads as "no bound".
        if (timeMs < 0) {
            return 0;
        }

        String dayStr = TimeInstant.fromMs(timeMs).format("yyyyMMdd", TimeZone.getDefault());
        Integer day = Convert.toInt(dayStr);

        // A formatted day that does not parse also becomes 0, so that bound is dropped rather than
        // the query failing.
        if (day == null) {
            L.e("toScheduledDay FAILED", dayStr);
            return 0;
        } else {
            return day;
        }
    }

    //
    // Native CruxPlanManager methods.
    //

    // The plan folders registered and the rider's FTP.
    @NonNull
    private final java.util.List<String> mFolders = new java.util.ArrayList<>();
    private int mFtp;

    // The selected plan: its path, the editor it is loaded in and its exploded intervals. Its run:
    // whether it counts (ACTIVE), has started, is complete; the interval reached and the seconds
    // and metres into it; the seconds and metres into the plan; the work and seconds of an FTP
    // test interval so far.
    @Nullable
    private String mSelectedPath;
    @Nullable
    private com.ralrevio.crux.plan.editor.CruxPlanEditor mSelectedEditor;
    /**
     * Rebuilt by loadIntervals whenever the editor is selected or rescaled, and emptied on
     * deselect. current() indexes into it with mIndex.
     */
    @NonNull
    private Array<CruxPlanIntervalEditor> mIntervals = new Array<>();
    private boolean mActive;
    private boolean mStarted;
    private boolean mComplete;
    private int mIndex;
    private double mIntervalSec;
    private double mIntervalM;
    private double mProgressSec;
    private double mProgressM;
    private double mTestWorkJ;
    private double mTestSec;

    /**
     * The value only has to be a handle for initCppObj; no native object is created.
     */
    private long create_cpp_obj() {
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

    private synchronized void add_delta_work(long cppObj, long deltaTime, double deltaWork) {
        // The work counts toward an FTP test running now; its time comes from DELTA_DURATION_SEC.
        if (isTesting())
            mTestWorkJ += deltaWork;
    }

    /**
     * Synchronized on this like the rest of the run state, so a deselect cannot interleave with
     * set_value.
     */
    private synchronized boolean deselect_plan(long cppObj) {
        if (mSelectedPath == null)
            return false;
        mSelectedPath = null;
        mSelectedEditor = null;
        mIntervals = new Array<>();
        return true;
    }

    /**
     * The value of the interval being run, else the plan's own; INTERVAL_INDEX, INTERVAL_COUNT
     * and PROGRESS_TYPE describe the run.
     */
    private synchronized double get_action_value_num(long cppObj, int actionType, double defaultValue) {
        if (mSelectedEditor == null)
            return defaultValue;
        // The three run-level codes are answered before any interval lookup, so they never fall
        // through to the editor.
        if (actionType == CruxPlanActionType.INTERVAL_INDEX.getCode())
            return mIndex;
        if (actionType == CruxPlanActionType.INTERVAL_COUNT.getCode())
            return mIntervals.size();
        if (actionType == CruxPlanActionType.PROGRESS_TYPE.getCode())
            return mSelectedEditor.getProgressType().getCode();
        CruxPlanActionType type = CruxPlanActionType.fromCode(actionType, CruxPlanActionType.NONE);
        CruxPlanIntervalEditor interval = current();
        Double value = interval != null ? interval.getActionValueNum(type) : null;
        // If the current interval has no value, the plan-wide value is used: an interval without
        // CAD_LO inherits the plan's CAD_LO, or gets defaultValue when neither has one.
        return value != null ? value : mSelectedEditor.getActionValueNum(type, defaultValue);
    }

    private synchronized String get_action_value_str(long cppObj, int actionType) {
        // "" rather than null means "no value"; getActionValueStr turns both into null.
        if (mSelectedEditor == null)
            return "";
        CruxPlanActionType type = CruxPlanActionType.fromCode(actionType, CruxPlanActionType.NONE);
        CruxPlanIntervalEditor interval = current();
        String value = interval != null ? interval.getActionValueStr(type) : null;
        if (value == null)
            value = mSelectedEditor.getActionValueStr(type);
        return value != null ? value : "";
    }

    /**
     * For a lo/hi pair the mid of the two (or the one that is set), else the value.
     */
    private synchronized double get_action_value_num_mid(long cppObj, int actionType, double defaultValue) {
        CruxPlanActionType[] loHi = CruxPlanActionType.fromCode(actionType, CruxPlanActionType.NONE).getLoHi();
        if (loHi == null)
            return get_action_value_num(cppObj, actionType, defaultValue);
        // NaN marks "not set", so real values, including 0, are kept apart from absence.
        double lo = get_action_value_num(cppObj, loHi[0].getCode(), Double.NaN);
        double hi = get_action_value_num(cppObj, loHi[1].getCode(), Double.NaN);
        if (!Double.isNaN(lo) && !Double.isNaN(hi))
            return (lo + hi) / 2;
        // If only one side is set it is used as is; if neither is set, defaultValue comes back.
        return !Double.isNaN(lo) ? lo : !Double.isNaN(hi) ? hi : defaultValue;
    }

    private synchronized double get_interval_distance_remaining_m(long cppObj) {
        CruxPlanIntervalEditor interval = current();
        Double distanceM = interval != null ? interval.getDistanceM(false) : null;
        // Clamped so an overrun reads 0. -1 means no current interval or no distance.
        return distanceM != null ? Math.max(0, distanceM - mIntervalM) : -1;
    }

    private synchronized double get_interval_duration_remaining_sec(long cppObj) {
        CruxPlanIntervalEditor interval = current();
        Double durationSec = interval != null ? interval.getDurationSec(false) : null;
        // Example: a 300 s interval with 120 s run gives 180. -1 means no current interval or no
        // duration.
        return durationSec != null ? Math.max(0, durationSec - mIntervalSec) : -1;
    }

    private synchronized double get_progress_sec(long cppObj) {
        // -1 is the no-selection answer that getProgressSec passes on.
        return mSelectedEditor != null ? mProgressSec : -1;
    }

    private synchronized int get_scale_percent(long cppObj) {
        // 100 is the neutral scale reported when nothing is selected.
        return mSelectedEditor != null ? mSelectedEditor.getScalePercent() : 100;
    }

    private synchronized String get_selected(long cppObj) {
        return mSelectedPath;
    }

    /**
     * The plan's data types for the interval being run: targets in SI units (powers from PWR, or
     * from PERCENT_FTP and the FTP, or ERG), durations in ms, distances in m, and the trainer mode
     * (ERG with a power target, STANDARD with a LEVEL) with its ERG watts or level.
     */
    private synchronized double get_value(long cppObj, int typeCode, double defaultValue) {
        CruxDataType type = CruxDataType.fromCode(typeCode);
        CruxPlanIntervalEditor interval = current();
        // current() is null with no selection, after completion or out of range; every data type
        // then gets defaultValue.
        if (type == null || interval == null)
            return defaultValue;
        double value;
        switch (type) {
            case PLAN_TARGET_POWER_LO:
                value = targetPowerW(interval, CruxPlanActionType.PWR_LO, CruxPlanActionType.PERCENT_FTP_LO);
                break;
            case PLAN_TARGET_POWER_HI:
                value = targetPowerW(interval, CruxPlanActionType.PWR_HI, CruxPlanActionType.PERCENT_FTP_HI);
                break;
            case PLAN_TARGET_CADENCE_LO:
                value = si(interval, CruxPlanActionType.CAD_LO);
                break;
            case PLAN_TARGET_CADENCE_HI:
                value = si(interval, CruxPlanActionType.CAD_HI);
                break;
            case PLAN_TARGET_HEARTRATE_LO:
                value = si(interval, CruxPlanActionType.HR_LO);
                break;
            case PLAN_TARGET_HEARTRATE_HI:
                value = si(interval, CruxPlanActionType.HR_HI);
                break;
            case PLAN_INTERVAL_DURATION:
                value = interval.getDurationSec(false, Double.NaN) * 1000;
                break;
            case PLAN_INTERVAL_DURATION_REMAINING:
                // Example: a 300 s interval with 120 s done gives 300000 - 120000 = 180000 ms.
                value = interval.getDurationSec(false, Double.NaN) * 1000 - mIntervalSec * 1000;
                break;
            case PLAN_INTERVAL_DISTANCE:
                value = orNaN(interval.getDistanceM(false));
                break;
            case PLAN_INTERVAL_DISTANCE_REMAINING:
                value = orNaN(interval.getDistanceM(false)) - mIntervalM;
                break;
            case PLAN_WORKOUT_DURATION:
                // mSelectedEditor is non-null here because mIntervals only has entries while an
                // editor is selected. A negative exploded total is treated as absent.
                value = positiveOrNaN(mSelectedEditor.getExplodedDurationSec(false)) * 1000;
                break;
            case PLAN_WORKOUT_DURATION_REMAINING:
                // Example: a 3600 s plan with 900 s of progress gives 2700 × 1000 = 2700000 ms.
                value = (positiveOrNaN(mSelectedEditor.getExplodedDurationSec(false)) - mProgressSec) * 1000;
                break;
            case PLAN_WORKOUT_DISTANCE:
                value = positiveOrNaN(mSelectedEditor.getExplodedDistanceM(false));
                break;
            case PLAN_WORKOUT_DISTANCE_REMAINING:
                value = positiveOrNaN(mSelectedEditor.getExplodedDistanceM(false)) - mProgressM;
                break;
            case PLAN_INTERVAL_INDEX:
                value = mIndex;
                break;
            case PLAN_INTERVAL_COUNT:
                value = mIntervals.size();
                break;
            case KICKR_MODE:
                // 2 (ERG) wins whenever any power target resolves. Otherwise it is 1 (STANDARD) if
                // a LEVEL exists, else NaN, which becomes defaultValue.
                value = !Double.isNaN(ergW(interval)) ? 2 // Kickr ERG
                        : interval.getActionValueNum(CruxPlanActionType.LEVEL) != null ? 1 : Double.NaN; // Kickr STANDARD
                break;
            case KICKR_ERG:
                value = ergW(interval);
                break;
            case KICKR_LVL:
                value = orNaN(interval.getActionValueNum(CruxPlanActionType.LEVEL));
                break;
            default:
                value = Double.NaN;
                break;
        }
        // NaN becomes defaultValue and negatives clamp to 0, so an overshoot such as -2000 ms
        // remaining reads 0.
        return Double.isNaN(value) ? defaultValue : Math.max(0, value);
    }

    private synchronized boolean is_live(long cppObj) {
        // Pausing with ACTIVE 0 does not change this.
        return mSelectedEditor != null && mStarted && !mComplete;
    }

    /**
     * Answers "planCount" and the "planPaths" of the ".plan" files in the registered folders, only
     * those whose SCHEDULED day ("yyyyMMdd") is from fromDayInc and before toDayExc when these are
     * not 0.
     */
    private void query_plans(long cppObj, int requestId, int fromDayInc, int toDayExc) {
        // The folder list is copied under this, so the disk scan reads a fixed snapshot.
        java.util.List<String> folders;
        synchronized (this) {
            folders = new java.util.ArrayList<>(mFolders);
        }
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (String folder : folders) {
            // listFiles gives null for a path that is not a readable directory, and that folder is
            // then skipped.
            File[] files = new File(folder).listFiles();
            if (files == null)
                continue;
            // Paths come in sorted File order within each folder, with folders in registration
            // order.
            java.util.Arrays.sort(files);
            for (File file : files) {
                if (!file.isFile() || !file.getName().endsWith(".plan"))
                    continue;
                // With any bound set, each file is loaded to read its schedule. A file that fails
                // to load or has no numeric schedule is left out; with no bounds it is kept.
                if (fromDayInc != 0 || toDayExc != 0) {
                    com.ralrevio.crux.plan.editor.CruxPlanEditor editor = new com.ralrevio.crux.plan.editor.CruxPlanEditor();
                    String scheduled = editor.load(file.getAbsolutePath()) ? editor.getScheduled() : null;
                    Integer day = scheduled != null ? Convert.toInt(scheduled) : null;
                    // A day equal to fromDayInc passes; a day equal to toDayExc does not.
                    if (day == null || (fromDayInc != 0 && day < fromDayInc) || (toDayExc != 0 && day >= toDayExc))
                        continue;
                }
                paths.add(file.getAbsolutePath());
            }
        }
        // The count goes first, then one planPaths entry per path in the same order;
        // queryPlanPathsSync reads back both.
        putCruxResponseInteger(requestId, "planCount", paths.size());
        for (String path : paths) {
            addCruxResponseString(requestId, "planPaths", path);
        }
    }

    private synchronized void register_folder(long cppObj, @NonNull String folder) {
        // Duplicates are checked by exact string, so "a/b" and "a/b/" are stored as two folders.
        if (!mFolders.contains(folder))
            mFolders.add(folder);
    }

    /**
     * Loads the plan into a new editor and makes it the one run, from its start.
     */
    private synchronized boolean select_plan(long cppObj, @NonNull String file) {
        com.ralrevio.crux.plan.editor.CruxPlanEditor editor = new com.ralrevio.crux.plan.editor.CruxPlanEditor();
        // The plan must both load and explode into intervals; otherwise nothing below runs and the
        // old selection stays.
        if (!editor.load(file) || !editor.explode())
            return false;
        mSelectedPath = file;
        mSelectedEditor = editor;
        loadIntervals();
        // A new run starts active but not started; the first DELTA_DURATION_SEC or nonzero
        // distance starts it.
        mActive = true;
        mStarted = false;
        mComplete = false;
        mIndex = 0;
        mIntervalSec = mIntervalM = mProgressSec = mProgressM = 0;
        mTestWorkJ = mTestSec = 0;
        return true;
    }

    private synchronized void set_ftp(long cppObj, int ftp) {
        mFtp = ftp;
    }

    private synchronized boolean set_scale_percent(long cppObj, int percent) {
        if (mSelectedEditor == null || !mSelectedEditor.setScalePercent(percent))
            return false;
        // Rebuilds mIntervals at the new scale while keeping mIndex and the progress counters.
        loadIntervals();
        return true;
    }

    /**
     * ACTIVE pauses (0) and resumes the run; DELTA_DURATION_SEC and DELTA_DISTANCE_M move it on,
     * starting it with the first and passing each interval whose duration (or, without one,
     * distance) is done.
     */
    private synchronized void set_value(long cppObj, int typeCode, double value) {
        CruxTriggerType type = CruxTriggerType.fromCode(typeCode, CruxTriggerType.NONE);
        // ACTIVE is handled before the selection check, so it can be set before any plan is
        // selected.
        if (type == CruxTriggerType.ACTIVE) {
            mActive = value != 0;
            return;
        }
        // A paused, completed or unselected run ignores every delta.
        if (mSelectedEditor == null || !mActive || mComplete)
            return;
        double sec = type == CruxTriggerType.DELTA_DURATION_SEC ? value : 0;
        double m = type == CruxTriggerType.DELTA_DISTANCE_M ? value : 0;
        // Only a DELTA_DURATION_SEC of 0 before the start gets past this with no movement, and it
        // starts the run. Other zero deltas and other types (MESG_*) change nothing.
        if (sec == 0 && m == 0 && (mStarted || type != CruxTriggerType.DELTA_DURATION_SEC))
            return;
        // The start is announced and interval 0 is entered before the delta is applied, so the
        // first delta counts toward interval 0.
        if (!mStarted) {
            mStarted = true;
            event(CruxPlanEventType.WORKOUT_STARTED, 0);
            enterInterval();
        }
        // Checked before the loop below moves on, so the seconds count toward the interval they
        // were spent in.
        if (isTesting())
            mTestSec += sec;
        mProgressSec += sec;
        mProgressM += m;
        mIntervalSec += sec;
        mIntervalM += m;
        // One delta can pass several intervals. Example: intervals of 60 s and 30 s, 50 s in, a
        // delta of 50 makes 100; passing 60 leaves 40, passing 30 leaves 10 in the third interval.
        while (!mComplete) {
            CruxPlanIntervalEditor interval = current();
            Double durationSec = interval != null ? interval.getDurationSec(false) : null;
            Double distanceM = interval != null ? interval.getDistanceM(false) : null;
            // Duration takes priority over distance. An interval with neither duration nor
            // distance never breaks here, so it is passed at once.
            if (durationSec != null ? mIntervalSec < durationSec : distanceM != null && mIntervalM < distanceM)
                break;
            // The part past the end of this interval counts toward the next.
            mIntervalSec = durationSec != null ? mIntervalSec - durationSec : 0;
            // A duration interval carries no metres forward, and a distance interval carries no
            // seconds forward.
            mIntervalM = durationSec == null && distanceM != null ? mIntervalM - distanceM : 0;
            // INTERVAL_COMPLETE is reported before mIndex moves, so it carries the finished
            // interval's index.
            event(CruxPlanEventType.INTERVAL_COMPLETE, mIndex);
            mIndex++;
            enterInterval();
        }
    }

    /**
     * Moves the run to the given second of the plan (counting the exploded intervals' durations)
     * and leaves it there, as ACTIVE says.
     */
    private synchronized boolean skip_to_progress_sec(long cppObj, int progressSec) {
        // Returns false with no selection; skipToProgressSec ignores the result.
        if (mSelectedEditor == null)
            return false;
        double at = 0;
        int index = 0;
        // Intervals without a duration count as 0 s and are stepped over. Example: 60 s and 30 s
        // intervals with progressSec 75 give index 1 and 15 s into it; 90 or more gives index 2,
        // which completes the run.
        for (; index < mIntervals.size(); index++) {
            double durationSec = mIntervals.get(index).getDurationSec(false, 0);
            if (progressSec < at + durationSec)
                break;
            at += durationSec;
        }
        // The run is marked started without a WORKOUT_STARTED event. The metres into the plan are
        // kept.
        mStarted = true;
        mComplete = false;
        mIndex = index;
        mProgressSec = progressSec;
        mIntervalSec = progressSec - at;
        mIntervalM = 0;
        enterInterval();
        return true;
    }

    //
    // The run
    //

    private void loadIntervals() {
        Array<CruxPlanIntervalEditor> intervals = new Array<>();
        int count = mSelectedEditor != null ? mSelectedEditor.getExplodedIntervalCount() : 0;
        for (int i = 0; i < count; i++) {
            CruxPlanIntervalEditor interval = mSelectedEditor.getExplodedInterval(i);
            // Null intervals are skipped, so mIntervals indices can differ from the editor's
            // exploded indices.
            if (interval != null)
                intervals.add(interval);
        }
        mIntervals = intervals;
    }

    @Nullable
    private CruxPlanIntervalEditor current() {
        // A completed run has no current interval even when mIndex is in range.
        return mIndex >= 0 && mIndex < mIntervals.size() && !mComplete ? mIntervals.get(mIndex) : null;
    }

    /**
     * An FTP test runs through the intervals whose FTP_TEST_ACTION is other than STOP.
     */
    private boolean isTesting() {
        CruxPlanIntervalEditor interval = current();
        // No test counts before the run has started.
        String action = interval != null && mStarted ? interval.getActionValueStr(CruxPlanActionType.FTP_TEST_ACTION) : null;
        return action != null && !action.equals("STOP");
    }

    /**
     * Starts interval mIndex, or completes the plan past the last one. Announces the interval and
     * then its values, numbers before strings; an FTP test that ends here first gives its result,
     * FTP_TEST_FACTOR (1 without one) times the mean power over the test.
     */
    private void enterInterval() {
        CruxPlanIntervalEditor interval = current();
        // Past the last interval the run completes, and WORKOUT_COMPLETE carries the interval
        // count.
        if (interval == null) {
            mComplete = true;
            event(CruxPlanEventType.WORKOUT_COMPLETE, mIntervals.size());
            return;
        }
        event(CruxPlanEventType.INTERVAL_STARTED, mIndex);
        // The test result is reported only when an interval marked STOP is entered after some test
        // seconds were counted. The work and seconds are reset after each result.
        if ("STOP".equals(interval.getActionValueStr(CruxPlanActionType.FTP_TEST_ACTION)) && mTestSec > 0) {
            double factor = interval.getActionValueNum(CruxPlanActionType.FTP_TEST_FACTOR, 1);
            // Mean power times factor, rounded: 360000 J over 1200 s is 300 W, and with a factor
            // of 0.95 this gives 285. It is reported before the new interval's values.
            putCruxResponseDouble(-2, String.valueOf(CruxPlanActionType.FTP_TEST_RESULT.getCode()),
                    Math.round(factor * mTestWorkJ / mTestSec));
            mTestWorkJ = mTestSec = 0;
        }
        // Numeric values are sent first, as -2 keyed by code string, then strings as -1.
        for (CruxPlanActionType type : CruxPlanActionType.VALUES) {
            Double value = interval.getActionValueNum(type);
            if (value != null)
                putCruxResponseDouble(-2, String.valueOf(type.getCode()), value);
        }
        for (CruxPlanActionType type : CruxPlanActionType.VALUES) {
            String value = interval.getActionValueStr(type);
            // A type that has a number is not sent again as a string, so each type is reported at
            // most once.
            if (value != null && interval.getActionValueNum(type) == null)
                putCruxResponseString(-1, String.valueOf(type.getCode()), value);
        }
    }

    private void event(@NonNull CruxPlanEventType type, int value) {
        // The event code and value are written as a double pair under -3, which
        // putCruxResponseValue unpacks.
        putCruxResponseDouble2(-3, null, type.getCode(), value);
    }

    private double targetPowerW(@NonNull CruxPlanIntervalEditor interval, @NonNull CruxPlanActionType pwr,
                                @NonNull CruxPlanActionType percentFtp) {
        // Absolute watts come first, then percent of FTP, then ERG as the last fallback.
        Double watts = interval.getActionValueNum(pwr);
        if (watts != null)
            return watts;
        Double percent = interval.getActionValueNum(percentFtp);
        // Example: 75 percent with mFtp 280 gives 210 W. With no FTP set, the percent is not used.
        if (percent != null && mFtp > 0)
            return percent * mFtp / 100;
        // NaN when no power can be derived, which get_value turns into defaultValue.
        return orNaN(interval.getActionValueNum(CruxPlanActionType.ERG));
    }

    private double ergW(@NonNull CruxPlanIntervalEditor interval) {
        // An explicit ERG wins over the lo/hi targets.
        Double erg = interval.getActionValueNum(CruxPlanActionType.ERG);
        if (erg != null)
            return erg;
        double lo = targetPowerW(interval, CruxPlanActionType.PWR_LO, CruxPlanActionType.PERCENT_FTP_LO);
        double hi = targetPowerW(interval, CruxPlanActionType.PWR_HI, CruxPlanActionType.PERCENT_FTP_HI);
        // If only one side resolves it is used; lo 200 and hi 240 give 220. If neither resolves
        // the result is NaN.
        return Double.isNaN(lo) ? hi : Double.isNaN(hi) ? lo : (lo + hi) / 2;
    }

    private static double si(@NonNull CruxPlanIntervalEditor interval, @NonNull CruxPlanActionType type) {
        Double value = interval.getActionValueNum(type);
        // Converts the plan value to SI units through the action type; NaN means not set.
        return value != null ? type.toSiUnits(value) : Double.NaN;
    }

    private static double orNaN(@Nullable Double value) {
        return value != null ? value : Double.NaN;
    }

    private static double positiveOrNaN(double value) {
        // 0 counts as a real total; only negative values mean absent.
        return value >= 0 ? value : Double.NaN;
    }

    /**
     * The result of selectPlanSync. PLAN_NOT_FOUND covers both a plan missing after a sync and a
     * missing file; FAILED means select_plan refused it.
     */
    public enum CruxPlanManagerSelectPlanResult {
        SUCCESS(0),
        FAILED(1),
        PLAN_NOT_FOUND(2);

        @NonNull
        public static final CruxPlanManagerSelectPlanResult[] VALUES = values();

        private final int code;

        CruxPlanManagerSelectPlanResult(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * True only for SUCCESS.
         */
        public boolean success() {
            return this.equals(SUCCESS);
        }

        @NonNull
        public static CruxPlanManagerSelectPlanResult fromCode(int code, @NonNull CruxPlanManagerSelectPlanResult defVal) {
            CruxPlanManagerSelectPlanResult v = fromCode(code);
            return v == null ? defVal : v;
        }

        @Nullable
        public static CruxPlanManagerSelectPlanResult fromCode(int code) {
            // Linear scan over VALUES; an unknown code gives null.
            for (CruxPlanManagerSelectPlanResult v : VALUES) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    /**
     * Static so that the static helpers createCruxPlans and toScheduledDay can log through it.
     */
    private static final Logger L = new Logger("CruxPlanManager");

    /**
     * Listener for CruxPlanManager.selectPlanAsync
     */
    public interface CruxPlanManagerSelectPlanCallback {
        /**
         * Called on the UI thread with the result of selectPlanSync.
         */
        @UiThread
        void onComplete(@NonNull CruxPlanManagerSelectPlanResult result);
    }

}
