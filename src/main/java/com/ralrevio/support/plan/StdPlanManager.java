/*
 * Connects a CruxPlanManager to the app's workout, sensor, configuration and sync services. It
 * fetches plans from four sync providers and reloads them from the plan folders once sync ends.
 * During a live workout it feeds deltas of active duration, distance and sensor work into the plan
 * engine. Each plan-engine callback goes out twice: as a local broadcast through the nested
 * Listener, and to a protected hook that subclasses may override. Listeners start in onStart,
 * while configuration, folder registration, startup sync and the sensor listener are set up in
 * onAllStarted, and onStop removes them. Plans started in a session are kept in a per-day
 * preference set.
 */
package com.ralrevio.support.plan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.CruxPlanEventType;
import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;
import com.ralrevio.crux.plan.CruxPlanProgressType;
import com.ralrevio.crux.plan.CruxPlanProviderType;
import com.ralrevio.crux.plan.CruxTriggerType;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.net.StdSyncManager;
import com.ralrevio.support.net.StdSyncProvider;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdFitUtils;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdPlanManager extends StdManager {

    private static final Logger L = new Logger("StdPlanManager");

    /**
     * Cached singleton. get() looks it up from StdApp on the first call and returns the same
     * instance afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdPlanManager sInstance;

    /**
     * Separates the provider type code from the provider id in todaysPlans keys. For example, code
     * "X" and id "42" give "X:42".
     */
    private static final String PLAN_KEY_DELIM = ":";

    @NonNull
    public static StdPlanManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdPlanManager.class);
        }
        return sInstance;
    }

    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {

        @Override
        protected void onAuthDel(@NonNull ShareSiteType ShareSiteType) {
            checkSync(ShareSiteType, "onAuthDel");
        }

        @Override
        protected void onAuthNew(@NonNull ShareSiteType ShareSiteType) {
            checkSync(ShareSiteType, "onAuthNew");
        }

        private void checkSync(@NonNull ShareSiteType ShareSiteType, @NonNull String event) {
            if (ShareSiteType.isPlansProvider()) {
                L.d("<< ShareSiteDataStore", event, ShareSiteType);
                // Both filter arguments are null here, while the startup call in onAllStarted
                // passes false and true.
                syncAllProvidersAsync(null, false);
            } else {
                L.v("<< ShareSiteDataStore", event, "(not a plan provider)", ShareSiteType);
            }
        }
    };

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        private static final String PREFIX = "com.ralrevio.support.plan.StdPlanManager.";
        private static final String SYNC = PREFIX + "SYNC";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                case SYNC:
                    syncAllProvidersAsync(null, false);
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SYNC);
        }
    };

    @NonNull
    private final StdSensorManager.StdSensorManagerDataListener mStdSensorManagerDataListener = new StdSensorManager.StdSensorManagerDataListener() {

        @Override
        public void onInstantData(int sensorId, @NonNull CruxDataType type, long timeMS, double value) {
        }

        @Override
        public void onDeltaData(int sensorId,
                                @NonNull CruxDataType type,
                                long timeMs,
                                long deltaMs_sys,
                                long deltaMs_sensor,
                                double value) {
            if (type == CruxDataType.WORK) {
                mCruxPlanManager.addDeltaWork(deltaMs_sensor, value);
            }
        }

        @Override
        public void onStdFitMesg(@NonNull StdFitUtils.StdFitMesg stdFitMesg) {
        }
    };

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgManager.StdCfgType type, @Nullable String tag) {
            // POWER_FTP is the only config type that matters. Every other type falls through to
            // the default case and is ignored.
            switch (type) {
                case POWER_FTP:
                    // FTP is re-read from StdCfgManager; the callback does not carry the new value.
                    mCruxPlanManager.setFtp(StdCfgManager.get().getUserFtp());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Values from the previous poll, used as baselines to turn cumulative values into per-poll
     * deltas. -1 means there is no baseline yet. Both are reset when no workout is live and when a
     * session stops.
     */
    private double mLastDurationSec = -1;
    private double mLastDistanceM = -1;

    @NonNull
    private final StdSessionManager.Listener mStdSessionManagerListener = new StdSessionManager.Listener() {

        @Override
        protected void onSessionEvent(@NonNull StdWorkoutId workoutId,
                                      @NonNull StdSessionManager.Event event,
                                      @Nullable String message) {
            L.d("<< StdSessionManager onSessionEvent", workoutId, event);

            switch (event) {

                case START:
                    // Records the plan selected when the session starts in the todaysPlans set.
                    // hasPlanBeenRunToday reads this set through the same toKey format.
                    CruxPlan selectedPlan = getSelectedPlan();
                    if (selectedPlan != null) {
                        mPrefs.setAdd("todaysPlans", toKey(selectedPlan.getCruxPlanId()));
                    }
                    break;

                case STOP:
                    // A stop deselects the plan, which notifies hooks and listeners if it was
                    // selected. It also clears the delta baselines so the next workout's first
                    // poll gives zero deltas instead of a jump.
                    if (event.isStop()) {
                        deselectPlan();
                        mLastDurationSec = -1;
                        mLastDistanceM = -1;
                    }
                    break;
            }
        }
    };

    /**
     * Sync manager with four providers, added in order: two network-backed ones, the built-in
     * tests and the SD card source. Once a whole sync finishes, it reloads plans from the file
     * system.
     */
    private class MyStdSyncManager extends StdSyncManager {

        @NonNull
        final StdPlanProviderTodaysPlan mStdPlanProviderTodaysPlan;

        @NonNull
        final StdPlanProviderTrainingPeaks mStdPlanProviderTrainingPeaks;

        MyStdSyncManager(@NonNull Context context) {
            super(context, "StdPlanManager");

            mStdPlanProviderTodaysPlan = new StdPlanProviderTodaysPlan(context);
            mStdPlanProviderTrainingPeaks = new StdPlanProviderTrainingPeaks(context);

            addProvider(mStdPlanProviderTodaysPlan);
            addProvider(mStdPlanProviderTrainingPeaks);
            addProvider(new StdPlanProviderBuiltInTests(context));
            addProvider(new StdPlanProviderSdCard(context));
        }

        @Override
        protected void onProviderSyncComplete(@NonNull StdSyncProvider StdSyncProvider) {
            L.i("<< StdSyncManager onProviderSyncComplete", StdSyncProvider);
        }

        @Override
        protected void onProviderSyncStarted(@NonNull StdSyncProvider StdSyncProvider) {
            L.i("<< StdSyncManager onProviderSyncStarted", StdSyncProvider);
        }

        @Override
        protected void onSyncComplete() {
            L.i("<< StdSyncManager onSyncComplete");
            // Passing true makes the reload fire both the plans-list-loaded and
            // plans-sync-complete notifications.
            syncFromFsAsync(true);
        }

        @Override
        protected void onSyncStarted() {
            L.i("<< StdSyncManager onSyncStarted");
        }
    }

    @NonNull
    private final Prefs mPrefs;

    @NonNull
    private final MyStdSyncManager mStdSyncManager;

    @NonNull
    private final CruxPlanManager mCruxPlanManager;

    public StdPlanManager(@NonNull Context context) {
        super(context);

        // Per-manager preferences that hold launchDate and the todaysPlans set.
        mPrefs = new Prefs(context, "StdPlanManager");

        // Clear all todaysPlans on new day
        if (mPrefs.putLong("launchDate", TimeInstant.prevMidnight().asMs())) {
            // The stored launchDate is always the previous midnight, so its value changes at most
            // once per day. putLong's result decides whether the set is dropped.
            mPrefs.remove("todaysPlans");
        }

        // Each engine callback is logged, broadcast through Listener, and then passed to this
        // manager's protected hook, in that order. So in-process receivers registered as Listener
        // get the broadcast and subclasses get the direct call.
        mCruxPlanManager = new CruxPlanManager() {
            @Override
            protected void onActionValue(@NonNull CruxPlanActionType type, double value) {
                L.v("<< CruxPlanManager onActionValue", type, value);
                Listener.notifyActionValue(getContext(), type, value);
                // The numeric value goes to onActionValueNum, and the string overload below goes
                // to onActionValue.
                StdPlanManager.this.onActionValueNum(type, value);
            }

            @Override
            protected void onActionValue(@NonNull CruxPlanActionType type, @NonNull String value) {
                L.v("<< CruxPlanManager onActionValue", type, value);
                Listener.notifyActionValue(getContext(), type, value);
                StdPlanManager.this.onActionValue(type,  value);
            }

            @Override
            protected void onCruxPlanEvent(@NonNull CruxPlanEventType type, int arg) {
                L.v("<< CruxPlanManager onCruxPlanEvent", type, arg);
                Listener.notifyEvent(getContext(), type, arg);
                StdPlanManager.this.onCruxPlanEvent(type, arg);
            }
        };

        // Created after mCruxPlanManager. Its sync-complete callback calls syncFromFsAsync, which
        // uses the plan engine.
        mStdSyncManager = new MyStdSyncManager(context);
    }

    //
    // StdManager Lifecycle
    //

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        // Starts the share-site, session, config and test-intent listeners. The sensor data
        // listener is not added here but in onAllStarted, and onStop removes both groups.
        final Context context = getContext();
        mShareSiteDataStoreListener.start(context);
        mStdSessionManagerListener.start(context);
        mStdCfgManagerListener.start(context);
        mTestReceiver.start(context);
    }

    @Override
    public void onAllStarted() {
        // Super runs first, so base-class startup finishes before the plan setup below.
        super.onAllStarted();

        final int ftp = StdCfgManager.get().getUserFtp();
        // Seeds FTP from the stored config. The config listener keeps it up to date after this.
        mCruxPlanManager.setFtp(ftp);

        final StdFileManager files = StdFileManager.get();
        // Registers each provider type's plans folder with the engine. A type whose folder is null
        // is logged and skipped, and the loop goes on with the rest.
        for (CruxPlanProviderType planProviderType : CruxPlanProviderType.VALUES) {
            File folder = files.getPlansFolder(planProviderType);
            if (folder == null) {
                L.e("onAllStarted FE error", planProviderType);
            } else {
                mCruxPlanManager.registerFolder(folder);
            }
        }

        // Startup sync with onlyNetwork false and onlySyncOnStartup true. When it completes,
        // MyStdSyncManager reloads plans from the file system.
        syncAllProvidersAsync(false, true);

        final StdSensorManager stdSensorManager = StdSensorManager.get();
        // Registered last, so WORK deltas reach the engine only after FTP and folders are set.
        stdSensorManager.addStdSensorManagerDataListener(mStdSensorManagerDataListener);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        // Reverses onAllStarted's sensor registration first, then stops the four listeners started
        // in onStart.
        final StdSensorManager stdSensorManager = StdSensorManager.get();
        stdSensorManager.removeStdSensorManagerDataListener(mStdSensorManagerDataListener);

        mShareSiteDataStoreListener.stop();
        mStdSessionManagerListener.stop();
        mStdCfgManagerListener.stop();
        mTestReceiver.stop();
    }

    @Override
    public void onPoll(long pollSequence) {
        // Each poll turns the live workout's cumulative active time and distance into deltas since
        // the previous poll and sets them as triggers. For example, a previous 120.0 s and a
        // current 121.5 s give DELTA_DURATION_SEC 1.5. On the first poll the baseline equals the
        // current value, so the delta is 0.
        super.onPoll(pollSequence);

        StdSessionWorkout liveWorkout = StdSessionManager.get().getLiveWorkout();

        if (liveWorkout == null) {
            // With no live workout the baselines are cleared. The return also skips the
            // plan-progress hook for this poll.
            mLastDurationSec = -1;
            mLastDistanceM = -1;
            return;
        } else {
            final double activeDurationSec = liveWorkout.getActiveDurationMs() / 1000.0;
            if (mLastDurationSec < 0) {
                mLastDurationSec = activeDurationSec;
            }
            double deltaDurationSec = activeDurationSec - mLastDurationSec;
            // A drop in the cumulative value, such as 121.5 s falling to 10 s, is logged and sent
            // as 0 rather than a negative delta.
            if (deltaDurationSec < 0) {
                L.e("onPoll negative deltaDurationSec=" + deltaDurationSec);
                deltaDurationSec = 0;
            }
            mCruxPlanManager.setValue(CruxTriggerType.DELTA_DURATION_SEC, deltaDurationSec);
            mLastDurationSec = activeDurationSec;

            Double distanceM = liveWorkout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM);
            // When the workout reports no accumulated distance, no distance trigger is sent and
            // the distance baseline stays as it was.
            if (distanceM != null) {
                if (mLastDistanceM < 0) {
                    mLastDistanceM = distanceM;
                }
                double deltaDistanceM = distanceM - mLastDistanceM;
                if (deltaDistanceM < 0) {
                    L.e("onPoll negative deltaDistanceM=" + deltaDistanceM);
                    deltaDistanceM = 0;
                }
                mCruxPlanManager.setValue(CruxTriggerType.DELTA_DISTANCE_M, deltaDistanceM);
                mLastDistanceM = distanceM;
            }
        }

        final CruxPlan selectedPlan = mCruxPlanManager.getSelectedPlan();
        // Progress is reported only while a plan is selected and the engine's progress is not
        // negative.
        if (selectedPlan != null) {
            final double progressSec = mCruxPlanManager.getProgressSec();
            if (progressSec >= 0) {
                final int intervalIndex = mCruxPlanManager.getIntervalIndex();
                onPlanProgress(selectedPlan, progressSec, intervalIndex);
            }
        }
    }

    //
    // StdPlanManager
    //

    @NonNull
    private static String toKey(@NonNull CruxPlanId cruxPlanId) {
        // The same format is used to add keys in the START handler and to look them up in
        // hasPlanBeenRunToday, so both must stay in step.
        return cruxPlanId.getCruxPlanProviderType().getCode() + PLAN_KEY_DELIM + cruxPlanId.getProviderId();
    }

    //
    // Track saved Plans
    //

    public boolean hasPlanBeenRunToday(@NonNull CruxPlanId cruxPlanId) {
        // True only if this plan was selected when a session started after todaysPlans was last
        // cleared.
        return mPrefs.setContains("todaysPlans", toKey(cruxPlanId));
    }

    //
    // NetSyncMgr
    //

    public boolean hasAuthenticatedNetworkProviders() {
        return mStdSyncManager.hasAuthenticatedNetworkProviders();
    }

    public void syncAllProvidersAsync(@Nullable Boolean onlyNetwork, @Nullable Boolean onlySyncOnStartup) {
        L.i("syncAllProvidersAsync");
        mStdSyncManager.syncAllProviders(onlyNetwork, onlySyncOnStartup);
    }

    @NonNull
    public StdSyncManager getSyncManager() {
        return mStdSyncManager;
    }

    //
    // CruxPlanManager Queries
    //

    /**
     * @return null if not selected.
     */
    @Nullable
    public CruxPlan getSelectedPlan() {
        return mCruxPlanManager.getSelectedPlan();
    }

    public boolean isSelected() {
        return getSelectedPlan() != null;
    }

    public int getScalePercent() {
        return mCruxPlanManager.getScalePercent();
    }

    public int getScalePercent(@NonNull CruxPlanId cruxPlanId) {
        return mCruxPlanManager.getScalePercent(cruxPlanId);
    }

    @NonNull
    public Array<CruxPlan> getPlans() {
        return mCruxPlanManager.getPlans();
    }

    @NonNull
    public Array<CruxPlan> getPlans(long startTimestampMs, long endTimestampMs) {
        return mCruxPlanManager.getPlans(startTimestampMs, endTimestampMs);
    }

    public boolean isSelected(@NonNull CruxPlanId cruxPlanId) {
        return mCruxPlanManager.isSelected(cruxPlanId);
    }

    @NonNull
    public CruxPlanProgressType getCruxPlanProgressType() {
        return mCruxPlanManager.getCruxPlanProgressType();
    }

    public int getIntervalCount() {
        return mCruxPlanManager.getIntervalCount();
    }

    public int getIntervalIndex() {
        return mCruxPlanManager.getIntervalIndex();
    }

    public double getIntervalDistanceRemainingM() {
        return mCruxPlanManager.getIntervalDistanceRemainingM();
    }

    public long getIntervalDurationRemainingMs() {
        return mCruxPlanManager.getIntervalDurationRemainingMs();
    }

    public int getIntervalDurationRemainingSec() {
        final long remainingMs = getIntervalDurationRemainingMs();
        // Rounds to the nearest whole second. For example, 1499 ms gives 1 and 1500 ms gives 2,
        // since Math.round rounds halves up.
        return (int) Math.round(remainingMs / 1000.0);
    }

    public double getProgressSec() {
        return mCruxPlanManager.getProgressSec();
    }

    public boolean isLive() {
        return mCruxPlanManager.isLive();
    }

    @Nullable
    public CruxPlanIntervalEditor getExplodedInterval(int intervalIdx) {
        return mCruxPlanManager.getExplodedInterval(intervalIdx);
    }

    @Nullable
    public CruxPlan getPlan(@NonNull File file) {
        return mCruxPlanManager.getPlan(file);
    }

    @Nullable
    public CruxPlan getPlan(@NonNull CruxPlanId cruxPlanId) {
        return mCruxPlanManager.getPlan(cruxPlanId);
    }

    @Nullable
    public Double getActionValueMidPoint(@NonNull CruxPlanActionType actionType) {
        return mCruxPlanManager.getActionValueMidPoint(actionType);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType cruxPlanActionType, double defaultValue) {
        return mCruxPlanManager.getActionValueNum(cruxPlanActionType, defaultValue);
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType cruxPlanActionType) {
        return mCruxPlanManager.getActionValueStr(cruxPlanActionType);
    }

    @Nullable
    public CruxPlanActionType getPrimaryActionType() {
        return mCruxPlanManager.getPrimaryActionType();
    }

    @Nullable
    public Double getPrimaryActionValue() {
        return mCruxPlanManager.getPrimaryActionValue();
    }

    @Nullable
    public Boolean isNextIntervalHarder() {
        // Gives null when there is no primary action, no current interval index or no exploded
        // current interval. It gives false on the last interval.
        CruxPlanActionType primaryActionType = getPrimaryActionType();
        if (primaryActionType == null) return null;

        int intervalIndex = getIntervalIndex();
        if (intervalIndex < 0) return null;

        CruxPlanIntervalEditor intervalEditor = getExplodedInterval(intervalIndex);
        if (intervalEditor == null) return null;

        CruxPlanIntervalEditor nextIntervalEditor = getExplodedInterval(intervalIndex + 1);
        if (nextIntervalEditor == null) return false; // Last interval

        // Compares the primary action values of the next and current intervals, and a missing
        // value counts as -Double.MAX_VALUE. For example, current 200 and next 250 give true, and
        // equal values also give true. A next interval without the value against a current 200
        // gives false.
        return nextIntervalEditor.getActionValueNum(primaryActionType, -Double.MAX_VALUE) >= intervalEditor.getActionValueNum(primaryActionType, -Double.MAX_VALUE);
    }

    //
    // CruxPlanManager Commands
    //

    public void setActive(boolean active) {
        L.d("setActive", active);
        mCruxPlanManager.setActive(active);
    }

    public boolean setScalePercent(int scalePercent) {
        return mCruxPlanManager.setScalePercent(scalePercent);
    }

    public void setScalePercent(@NonNull CruxPlanId cruxPlanId, int scalePercent) {
        mCruxPlanManager.setScalePercent(cruxPlanId, scalePercent);
    }

    @SuppressLint("StaticFieldLeak")
    public void savePlanAsync(@NonNull CruxPlanEditor cruxPlanEditor, @NonNull String filename) {
        L.d(">> AsyncTask executeOnExecutor in savePlanAsync");

        // Saves the plan on the thread pool. A failed save is only logged, while a successful one
        // reloads plans from the file system without the sync-complete event.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            @NonNull
            protected Boolean doInBackground(Void... params) {
                L.d("<< AsyncTask doInBackground in savePlanAsync");
                return cruxPlanEditor.save(filename);
            }

            @Override
            protected void onPostExecute(@NonNull Boolean result) {
                L.de(result, "<< AsyncTask onPostExecute in savePlanAsync", ToString.ok(result));
                if (!result) {
                    return;
                }

                syncFromFsAsync(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void selectPlanAsync(@NonNull CruxPlan cruxPlan,
                                int scalePercent,
                                @NonNull final CruxPlanManager.CruxPlanManagerSelectPlanCallback cruxPlanManagerSelectPlanCallback) {
        L.i("selectPlanAsync", cruxPlan, scalePercent);
        // Delegates to the id overload with the plan's id.
        selectPlanAsync(cruxPlan.getCruxPlanId(), scalePercent, cruxPlanManagerSelectPlanCallback);
    }

    public void selectPlanAsync(@NonNull CruxPlanId cruxPlanId,
                                int scalePercent,
                                @NonNull final CruxPlanManager.CruxPlanManagerSelectPlanCallback cruxPlanManagerSelectPlanCallback) {
        L.d(">> CruxPlanManager selectPlanAsync in selectPlanAsync", cruxPlanId, scalePercent);

        // Wraps the caller's callback. On success the selected-plan hook and broadcast run before
        // the caller is told, and the caller's callback runs on failure too.
        mCruxPlanManager.selectPlanAsync(cruxPlanId,
                scalePercent, new CruxPlanManager.CruxPlanManagerSelectPlanCallback() {
                    @Override
                    public void onComplete(@NonNull CruxPlanManager.CruxPlanManagerSelectPlanResult cruxPlanManagerSelectPlanResult) {
                        boolean success = cruxPlanManagerSelectPlanResult.success();
                        L.de(success, "<< CruxPlanManager selectPlanAsync in selectPlanAsync", cruxPlanManagerSelectPlanResult);
                        if (success) {
                            onSelectedPlanChanged();
                            Listener.notifySelectedPlanChanged(getContext());
                        }

                        cruxPlanManagerSelectPlanCallback.onComplete(cruxPlanManagerSelectPlanResult);
                    }
                });
    }

    public boolean deselectPlan() {
        L.d("deselectPlan");
        // The hook and broadcast run only when the engine reports that a plan was actually
        // deselected.
        boolean deselectPlan = mCruxPlanManager.deselectPlan();
        if (deselectPlan) {
            onSelectedPlanChanged();
            Listener.notifySelectedPlanChanged(getContext());
        }
        return deselectPlan;
    }

    public void setValue(@NonNull CruxTriggerType cruxTriggerType, double value) {
        mCruxPlanManager.setValue(cruxTriggerType, value);
    }

    @NonNull
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        // A value the engine does not have becomes NotSourced. Otherwise it becomes Known, stamped
        // with the current time.
        Double value = mCruxPlanManager.getValue(cruxDefn.getCruxDataType());
        if (value == null) {
            return StdValue.NotSourced(cruxDefn);
        } else {
            return StdValue.Known(cruxDefn, TimeInstant.nowMs(), value);
        }
    }

    public void skipToProgressSec(int progressSec) {
        L.d("skipToProgressSec", progressSec);
        mCruxPlanManager.skipToProgressSec(progressSec);
    }

    public void syncFromFsAsync(final boolean sendEvents) {
        L.v(">> CruxPlanManager syncFromFsAsync in syncFromFsAsync sendEvents=" + sendEvents);

        // Every completed reload fires the plans-list-loaded hook and broadcast. Sync-complete
        // follows only when sendEvents is true, which happens after provider sync but not after
        // savePlanAsync.
        mCruxPlanManager.syncFromFsAsync(new CruxPlanManager.CruxPlanManagerSyncFromFsCallback() {
            @Override
            public void onComplete() {
                L.v("<< CruxPlanManager syncFromFsAsync in syncFromFsAsync");

                onPlansListLoaded();
                Listener.notifyPlansListLoaded(getContext());

                if (sendEvents) {
                    onPlansSyncComplete();
                    Listener.notifyPlansSyncComplete(getContext());
                }
            }
        });
    }

    //
    // CruxPlanManager Event Handlers
    //

    protected void onCruxPlanEvent(@NonNull CruxPlanEventType type, int arg) {}

    /**
     * Receives numeric action values relayed from the plan engine. String values arrive at
     * onActionValue below.
     */
    protected void onActionValueNum(@NonNull CruxPlanActionType type, double value) {}

    protected void onActionValue(@NonNull CruxPlanActionType type, @NonNull String value) {}

    /**
     * Called after a successful select or deselect, before the matching broadcast.
     */
    protected void onSelectedPlanChanged() {}

    /**
     * Called from onPoll on each poll while a plan is selected and its progress is not negative.
     */
    protected void onPlanProgress(@NonNull CruxPlan cruxPlan,
                                  double planProgressSec,
                                  int intervalIndex) {}

    /**
     * Called after every reload from the file system.
     */
    protected void onPlansListLoaded() {}

    /**
     * Called only when syncFromFsAsync ran with sendEvents true.
     */
    protected void onPlansSyncComplete() {}

    /**
     * Intent wrapper
     */
    public static class Listener extends LocalIntentListener {
        
        /**
         * Action names used for the local broadcasts. Each one is both sent by a notify method and
         * matched in onReceive.
         */
        private static final String PREFIX = "StdPlanManager.";

        private static final String SELECTED_PLAN_CHANGED = PREFIX + "SELECTED_PLAN_CHANGED";
        private static final String PLANS_LIST_LOADED = PREFIX + "PLANS_LIST_LOADED";
        private static final String PLANS_SYNC_COMPLETE = PREFIX + "PLANS_SYNC_COMPLETE";
        private static final String ACTION_VALUE_STR = PREFIX + "ACTION_VALUE_STR";
        private static final String ACTION_VALUE_NUM = PREFIX + "ACTION_VALUE_NUM";
        private static final String EVENT = PREFIX + "EVENT";

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(PLANS_LIST_LOADED);
            filter.addAction(PLANS_SYNC_COMPLETE);
            filter.addAction(SELECTED_PLAN_CHANGED);
            filter.addAction(ACTION_VALUE_STR);
            filter.addAction(ACTION_VALUE_NUM);
            filter.addAction(EVENT);
        }

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Decodes each broadcast into its matching hook. String and event messages that lack
            // their enum or value are dropped.
            switch (action) {
                case ACTION_VALUE_STR: {
                    final CruxPlanActionType cruxPlanActionType = (CruxPlanActionType) intent.getSerializableExtra("actionType");
                    final String cruxActionValue = intent.getStringExtra("actionValue");
                    if (cruxPlanActionType == null || cruxActionValue == null) return;
                    onActionValue(cruxPlanActionType, cruxActionValue);
                    break;
                }
                case ACTION_VALUE_NUM: {
                    final CruxPlanActionType cruxPlanActionType = (CruxPlanActionType) intent.getSerializableExtra("actionType");
                    if (cruxPlanActionType == null) return;
                    // notifyActionValue always puts this extra, so the default of 0 is used only
                    // when a broadcast is sent without it.
                    final double cruxActionValue = intent.getDoubleExtra("actionValue", 0);
                    onActionValue(cruxPlanActionType, cruxActionValue);
                    break;
                }
                case EVENT: {
                    CruxPlanEventType cruxPlanEventType = (CruxPlanEventType) intent.getSerializableExtra("eventType");
                    if (cruxPlanEventType == null) return;
                    // The extra keys read here, "actionType", "actionValue", "eventType" and
                    // "arg", must match those written by the notify methods below.
                    int cruxPlanEventArg = intent.getIntExtra("arg", 0);
                    onEvent(cruxPlanEventType, cruxPlanEventArg);
                    break;
                }
                case PLANS_LIST_LOADED:
                    onPlansListLoaded();
                    break;
                case PLANS_SYNC_COMPLETE:
                    onPlansSyncComplete();
                    break;
                case SELECTED_PLAN_CHANGED:
                    onSelectedPlanChanged();
                    break;
            }
        }

        /**
         * Private to this class and its enclosing manager, so only the plan manager sends these
         * broadcasts.
         */
        private static void notifyActionValue(@NonNull Context context, @NonNull CruxPlanActionType cruxPlanActionType, double cruxActionValue) {
            Intent intent = new Intent(ACTION_VALUE_NUM);
            intent.putExtra("actionType", cruxPlanActionType);
            intent.putExtra("actionValue", cruxActionValue);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Numeric overload that subclasses override to receive numeric action values. The String
         * overload below is a separate hook.
         */
        protected void onActionValue(@NonNull CruxPlanActionType cruxPlanActionType, double cruxActionValue) {
        }

        private static void notifyActionValue(@NonNull Context context, @NonNull CruxPlanActionType cruxPlanActionType, @NonNull String cruxActionValue) {
            Intent intent = new Intent(ACTION_VALUE_STR);
            intent.putExtra("actionType", cruxPlanActionType);
            intent.putExtra("actionValue", cruxActionValue);
            sendLocalBroadcast(context, intent);
        }

        protected void onActionValue(@NonNull CruxPlanActionType cruxPlanActionType, @NonNull String cruxActionValue) {}

        /**
         * Sends an engine event with its integer argument, and onReceive passes both to onEvent.
         */
        private static void notifyEvent(@NonNull Context context, CruxPlanEventType eventType, int eventArg) {
            Intent intent = new Intent(EVENT);
            intent.putExtra("eventType", eventType);
            intent.putExtra("arg", eventArg);
            sendLocalBroadcast(context, intent);
        }

        /**
         * Receives plan-engine events. The argument falls back to 0 if the extra is missing.
         */
        protected void onEvent(@NonNull CruxPlanEventType cruxPlanEventType, int cruxPlanEventArg) {
        }

        private static void notifySelectedPlanChanged(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(SELECTED_PLAN_CHANGED));
        }

        /**
         * Fires after each successful plan select or deselect.
         */
        protected void onSelectedPlanChanged() {}

        private static void notifyPlansListLoaded(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(PLANS_LIST_LOADED));
        }

        /**
         * Fires after each reload of plans from the file system.
         */
        protected void onPlansListLoaded() {}

        private static void notifyPlansSyncComplete(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(PLANS_SYNC_COMPLETE));
        }

        /**
         * Fires only after a provider sync's reload, or any syncFromFsAsync call made with
         * sendEvents true.
         */
        protected void onPlansSyncComplete() {}
    }
}
