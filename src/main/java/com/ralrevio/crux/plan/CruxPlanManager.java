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
     * Sentinel passed to native getters as the default. A returned value equal to it is read as
     * "no value" and becomes null, so a real value of Double.MAX_VALUE cannot be told apart from
     * unset.
     */
    private static final double UNSETD = Double.MAX_VALUE;

    /**
     * Listener for CruxPlanManager.syncFromFsAsync
     */
    public interface CruxPlanManagerSyncFromFsCallback {
        @UiThread
        void onComplete();
    }

    /**
     * Both maps hold the same CruxPlan objects, keyed two ways. They are only cleared and refilled
     * together in syncFromFsSync, so a plan is in both or in neither.
     */
    private static class MustLock { // all access MUST lock on ML
        @NonNull
        final Map<File, CruxPlan> plansByFile = new HashMap<>();

        @NonNull
        final Map<CruxPlanId, CruxPlan> plansById = new HashMap<>();
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public CruxPlanManager() {
        super();

        initCppObj(create_cpp_obj());
    }

    public void addDeltaWork(long deltaTime, double deltaWork) {
        add_delta_work(mCppObj, deltaTime, deltaWork);
    }

    /**
     * @return true if successful.
     */
    @UiThread
    public boolean deselectPlan() {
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
        return get_action_value_num_mid(mCppObj, actionType.getCode(), defaultValue);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType actionType) {
        final double actionValueNum = get_action_value_num_mid(mCppObj, actionType.getCode(), UNSETD);
        // Exact comparison is intended: native hands back the default unchanged when nothing is
        // set.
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
        double val = get_action_value_num(mCppObj, actionType.getCode(), UNSETD);
        return val == UNSETD ? null : val;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType actionType) {
        String str = get_action_value_str(mCppObj, actionType.getCode());
        // An empty native string is treated the same as no value.
        return str == null || str.isEmpty() ? null : str;
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        // -1 matches no progress code, so an absent value maps to NONE. The cast truncates, so 2.9
        // gives DISTANCE, not MIXED.
        double v = getActionValueNum(CruxPlanActionType.PROGRESS_TYPE, -1);
        return CruxPlanProgressType.fromCode((int) v, CruxPlanProgressType.NONE);
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalIndex) {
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
        // Rounded rather than truncated, so a native value of 2.9999 gives 3.
        return toInt(getActionValueNum(CruxPlanActionType.INTERVAL_COUNT, -1));
    }

    /**
     * @return The distance remaining in the current interval (or -1)
     */
    public double getIntervalDistanceRemainingM() {
        final double distanceRemainingM = get_interval_distance_remaining_m(mCppObj);
        // Any negative native result is reported as -1, so callers need only test for -1.
        return (distanceRemainingM < 0) ? -1 : distanceRemainingM;
    }

    /**
     * @return The duration remaining in the current interval (or -1)
     */
    public long getIntervalDurationRemainingMs() {
        final double sec = get_interval_duration_remaining_sec(mCppObj);
        // Seconds to milliseconds, truncated. For example, 12.5 s gives 12500 ms and 0.0009 s
        // gives 0.
        return (sec < 0) ? -1 : (long) (sec * 1000);
    }

    /**
     * Get the interval index # of the current Plan.
     *
     * @return The current interval index # or -1 (if not applicable).
     */
    public int getIntervalIndex() {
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
        // Only the exact pair (-1, -1) returns every plan, including unscheduled ones. Any other
        // negative bound just leaves that side open, but plans without a scheduled start are still
        // skipped below.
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

                // The lower bound is inclusive and the upper bound exclusive. With from=1000 and
                // to=2000, a start at 1000 passes and a start at 2000 does not.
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
            // Returns a copy so callers can iterate without holding ML while a sync rebuilds the
            // maps.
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
        // The primary value is the midpoint of the action's value, not the raw value.
        return primaryActionType == null ? null : getActionValueMidPoint(primaryActionType);
    }

    /**
     * @return progress of the selected plan in seconds
     */
    public double getProgressSec() {
        return get_progress_sec(mCppObj);
    }

    /**
     * @return scale percent of currently selected plan.
     */
    public int getScalePercent() {
        return get_scale_percent(mCppObj);
    }

    public int getScalePercent(@NonNull CruxPlanId planId) {
        final CruxPlan plan = getPlan(planId);
        // -1 when the plan is not in the cache, for example before the first sync.
        return plan != null ? plan.getScalePercent() : -1;
    }

    @Nullable
    public CruxPlan getSelectedPlan() {
        // Native keeps only the selected path. The plan object comes from the file cache, so this
        // returns null until a sync has loaded that path.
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
        return get_value(mCppObj, dataType.getCode(), defaultValue);
    }

    @Nullable
    public Double getValue(@NonNull CruxDataType dataType) {
        final double value = getValue(dataType, UNSETD);
        return (value == UNSETD) ? null : value;
    }

    public boolean isLive() {
        return is_live(mCppObj);
    }

    public boolean isSelected(@NonNull CruxPlanId cruxPlanId) {
        CruxPlan selectedPlan = getSelectedPlan();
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

        // The id links this request to the response native posts back, which is then read by
        // getCruxResponse.
        final int requestId = nextRequestId();
        // Millisecond bounds are reduced to local calendar days, so the native query works at day
        // granularity. Negative bounds become 0, meaning open.
        final int fromDay = toScheduledDay(fromInc);
        final int toDay = toScheduledDay(toExc);

        query_plans(mCppObj, requestId, fromDay, toDay);
        final CruxResponse cruxResponse = getCruxResponse(requestId);
        if (cruxResponse == null) {
            L.e("queryPlanPathsSync no cruxResponse at", requestId);
            // Every failure path returns an empty array, never null, so callers cannot tell a
            // failure from no matching plans.
            return new Array<>();
        }

        Integer planCount = cruxResponse.getInteger("planCount");
        if (planCount == null) {
            L.e("queryPlanPathsSync no planCount in rsp");
            return new Array<>();
        }

        L.i("queryPlanPathsSync planCount=", planCount);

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
            // Null entries in the response are dropped, so the result can be shorter than
            // planCount.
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

        // Builds new CruxPlan objects from the paths. It does not read or update the cache.
        return createCruxPlans(queryPlanPathsSync(fromMs, toMs));
    }

    /**
     * <code>register_folder</code>
     *
     * @param folder Folder to be registered.
     */
    @UiThread
    public void registerFolder(@NonNull File folder) {
        // A path that is not an existing directory is logged and never reaches native.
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

        // The result is delivered on the UI thread through onPostExecute. The thread-pool executor
        // keeps this from waiting behind other AsyncTasks on the default serial executor.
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
        // The method is synchronized on this manager, so concurrent selections run one after
        // another. Each may trigger a full resync while it holds the lock.
        ThreadChecker.assertWorker();

        {
            CruxPlan plan = getPlan(planId);
            // A cache miss forces one full resync from the file system. The id is then looked up
            // again, and a second miss gives PLAN_NOT_FOUND.
            if (plan == null) { // force a syncFromFsSync
                L.w("selectPlanSync no cached plan, syncing");
                syncFromFsSync();
            }
        }

        final CruxPlan plan = getPlan(planId);

        if (plan == null) {
            L.e("selectPlanSync still no cached plan");
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        File file = new File(plan.getPath());
        // The plan can still be cached after its file has been removed from disk. This check
        // catches that before native is asked to select it.
        if (!file.isFile()) {
            L.e("selectPlanSync file not found", plan);
            return CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND;
        }

        L.d("selectPlanSync", plan, scale);

        boolean success = select_plan(mCppObj, plan.getPath());
        if (success) {
            // Scaling is applied only after a successful select and only when it differs from 100.
            // The result of set_scale_percent is ignored, so SUCCESS can be returned even if
            // scaling was rejected.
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
        // Native takes the active flag as a number: 1 for true, 0 for false.
        setValue(CruxTriggerType.ACTIVE, active ? 1d : 0d);
    }

    public void setFtp(int ftp) {
        set_ftp(mCppObj, ftp);
    }

    public boolean setScalePercent(int percent) {
        return set_scale_percent(mCppObj, percent);
    }

    public void setScalePercent(@NonNull final CruxPlanId planId, final int percent) {
        final CruxPlan plan = getPlan(planId);
        if (plan == null) {
            L.e("setScalePercent no plan", planId, percent);
            return;
        }

        L.d("setScalePercent", planId, percent);
        // The cached plan is always updated. Native is updated only if this plan is currently
        // selected.
        plan.setScalePercent(percent);

        CruxPlan currentPlan = getSelectedPlan();
        if ((currentPlan != null) && currentPlan.getCruxPlanId().equals(planId)) {
            L.d("setScalePercent", planId, percent, "setting in current plan");
            setScalePercent(percent);
        }
    }

    public void setValue(@NonNull CruxTriggerType type, double value) {
        set_value(mCppObj, type.getCode(), value);
    }

    @UiThread
    public void skipToProgressSec(int mesgDurationSec) {
        L.d("skipToProgressSec", mesgDurationSec);
        skip_to_progress_sec(mCppObj, mesgDurationSec);
    }

    /**
     * Runs syncFromFsSync in background and calls back the OnComplete on the main Thread.
     *
     * @param callback Completion callback
     */
    @SuppressLint("StaticFieldLeak")
    @UiThread
    public void syncFromFsAsync(@NonNull final CruxPlanManagerSyncFromFsCallback callback) {
        // syncFromFsSync asserts a worker thread, so it has to run here in the background.
        // onComplete is then called on the UI thread.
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

    protected void onActionValue(@NonNull CruxPlanActionType action, double value) { }

    protected void onActionValue(@NonNull CruxPlanActionType action, @NonNull String value) { }

    protected void onCruxPlanEvent(@NonNull CruxPlanEventType type, int value) { }


    @NonNull @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override @SuppressWarnings("SameReturnValue")
    protected int putCruxResponseValue(int requestId, @Nullable String key, @NonNull Object value) {
        L.v("<< putCruxResponseValue", requestId, key, value);

        // Negative request ids carry unsolicited native callbacks rather than answers to a query.
        // All other ids go to the base class. This method always returns 0.
        switch (requestId) {
            case -3: { // crux event
                if (value instanceof PairNonNull) {
                    // The first element is the event type code and the second is its value. Both
                    // are narrowed with intValue, which truncates.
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

            // The key is the action type code as a string. It is parsed with fromCodeStr, not
            // getCode.
            case -2: { // numeric action value
                if ((key != null) && (value instanceof Double)) {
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

        super.putCruxResponseValue(requestId, key, value);
        return 0;
    }

    @WorkerThread
    private boolean syncFromFsSync() {
        ThreadChecker.assertWorker();

        long start = TimePeriod.upTimeMs();
        L.i("syncFromFsSync");

        // Clearing, the native query and every plan.load() all happen under ML. Readers such as
        // getPlan block for the whole sync and never see the maps half filled.
        synchronized (ML) {
            ML.plansByFile.clear();
            ML.plansById.clear();

            // (-1, -1) gives 0 for both days, so every plan native knows about is queried.
            Array<CruxPlan> plans = queryPlansSync(-1, -1);

            for (CruxPlan plan : plans) {
                // If two plans share a file or an id, the later one replaces the earlier in that
                // map.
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
        Array<CruxPlan> cruxPlans = new Array<>();

        for (String path : planPaths) {
            File file = new File(path);

            // Paths that fail any check are logged and skipped, so the result can be shorter than
            // the input.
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

            CruxPlanProviderType providerType = CruxPlanProviderType.fromCode(parentName);
            if (providerType == null) {
                L.e("createCruxPlans unrecognized parentName", file);
                continue;
            }

            String idStr = file.getName().replaceAll(".plan$", "");
            CruxPlanId id = new CruxPlanId(providerType, idStr);

            cruxPlans.add(new CruxPlan(id, file));
        }

        return cruxPlans;
    }

    private static int toInt(double v) {
        // Rounds half up: 2.5 gives 3 and -1.0 stays -1.
        return (int) Math.round(v);
    }

    private static int toScheduledDay(long msInc) {
        // 0 is the "no bound" value expected by query_plans.
        if (msInc < 0) {
            return 0;
        }

        // Uses the device's default time zone, so the same millisecond value can fall on a
        // different day on another device.
        String dayStr = TimeInstant.fromMs(msInc).format("yyyyMMdd", TimeZone.getDefault());
        Integer day = Convert.toInt(dayStr);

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

    private native long create_cpp_obj();

    private native void destroy_cpp_obj(long cppObj);

    private native void add_delta_work(long cppObj, long deltaTime, double deltaWork);

    /**
     * @return true if successful.
     */
    private native boolean deselect_plan(long cppObj);

    private native double get_action_value_num(long cppObj, int actionType, double defaultValue);

    private native String get_action_value_str(long cppObj, int actionType);

    private native double get_action_value_num_mid(long cppObj, int actionType, double defaultValue);

    private native double get_interval_distance_remaining_m(long cppObj);

    private native double get_interval_duration_remaining_sec(long cppObj);

    private native double get_progress_sec(long cppObj);

    private native int get_scale_percent(long cppObj);

    private native String get_selected(long cppObj);

    private native double get_value(long cppObj, int typeCode, double defaultValue);

    private native boolean is_live(long cppObj);

    /**
     * Note: Results are returned with <code>onCruxResponse</code>
     *
     * @param cppObj     object
     * @param requestId  correlation id.
     * @param fromMsInc  (or 0) Scheduled day in format "yyyyMMdd".
     * @param toMsExc    (or 0) Scheduled day in format "yyyyMMdd".
     *
     *                   Response:
     *                   Integer "planCount"
     *                   String[] "planPaths"
     */
    private native void query_plans(long cppObj, int requestId, int fromMsInc, int toMsExc);

    private native void register_folder(long cppObj, @NonNull String folder);

    /**
     * @return true if successful.
     */
    private native boolean select_plan(long cppObj, @NonNull String file);

    private native void set_ftp(long cppObj, int ftp);

    private native boolean set_scale_percent(long cppObj, int percent);

    private native void set_value(long cppObj, int typeCode, double value);

    @UiThread
    private native boolean skip_to_progress_sec(long cppObj, int mesgDurationSec);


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
            // Matches on code, not on ordinal.
            for (CruxPlanManagerSelectPlanResult v : VALUES) {
                if (v.code == code) {
                    return v;
                }
            }
            return null;
        }
    }

    private static final Logger L = new Logger("CruxPlanManager");

    /**
     * Listener for CruxPlanManager.selectPlanAsync
     */
    public interface CruxPlanManagerSelectPlanCallback {
        @UiThread
        void onComplete(@NonNull CruxPlanManagerSelectPlanResult result);
    }

}
