/*
 * Drives the one live workout through a small state machine: Ready, Active, PausedUser, PausedAuto
 * and Recovering. Public calls such as startWorkout, pauseWorkout and lap become Events, and
 * handleEvent passes each Event to the State object held in ML. Each State constructor has side
 * effects before setState installs it: it starts or stops the auto-save poller, writes or clears
 * the persisted recovery workout number, and publishes the live state. Sensor samples come in
 * through the StdSensorManager listener and go both to the session-wide total set and to the live
 * workout. The periodic onPoll drives the auto-pause timing, live-state publishing, battery
 * sampling and deferred crash recovery, and outcomes are broadcast as local intents to Listener
 * subclasses.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.garmin.fit.Mesg;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.BatteryHelper;
import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.util.PowerPartialWakeLock;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdCfgManager.StdCfgType;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.map.StdMapPath;
import com.ralrevio.support.stdprocessors.StdDeviceInfoProcessor;
import com.ralrevio.support.stdprocessors.StdManualZeroProcessor;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdSessionWorkout.StdSessionWorkoutState;
import com.ralrevio.support.stdworkout.StdValue.Known;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager.StdWorkoutLiveSource;
import com.ralrevio.support.stdworkout.StdWorkoutLiveStateManager.StdWorkoutLiveState;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * This class is responsible for managing the current "live/active" session.
 * <p>
 * 1) It handles start, stop, lap, pause, resume requests.<br>
 * 2) It supports manual and auto pause/resume of the LIVE session<br>
 * 3) It manages the calculation of the "total avg/max" for all session data.<br>
 * 4) It manages the session recovery after a crash.
 * <p>
 * The StdSessionManager DOES NOT make decisions on auto-pause/resume.<br>
 * Callers request them via {@link #autoPauseWorkout()} and {@link #autoResumeWorkout()}.
 * <p>
 * Session events are broadcast to {@link Listener}s via local intents.
 */
public class StdSessionManager extends StdManager implements StdValue.IStdValueProvider {

    /**
     * Shortest time a new Active state must have existed, counted by State.stateTimeSec, before
     * PAUSE_AUTO takes effect. An earlier request is only marked pending, and
     * State_2_Active.onPoll replays it once the count reaches 5, so a pause requested right after
     * a resume is delayed rather than dropped.
     */
    private static final int AUTO_PAUSE_MUTE_TIME_SEC = 5;

    //-------------------------------------------------------------------------------------
    // LOGGING/DEBUGGING

    @NonNull
    private static final Logger L = new Logger("StdSessionManager");

    //-------------------------------------------------------------------------------------
    // INTENT BASED API

    public static class Listener extends LocalIntentListener {

        /**
         * Prefix shared by every action below so these local broadcasts have their own action
         * names; receivers match on the full string.
         */
        private static final String PREFIX = "StdSessionManager.";

        private static final String SESSION_EVENT1 = PREFIX + "SESSION_EVENT";
        private static final String RECOVERY_STARTED = PREFIX + "RECOVERY_STARTED";
        private static final String RECOVERY_PROGRESS = PREFIX + "RECOVERY_PROGRESS";
        private static final String RECOVERY_COMPLETE = PREFIX + "RECOVERY_COMPLETE";
        private static final String AUTO_RESUME_SUPPRESSED = PREFIX + "AUTO_RESUME_SUPPRESSED";
        private static final String IMMINENT = PREFIX + "IMMINENT";
        private static final String START_SUPPRESSED_LOW_BATTERY = PREFIX + "START_SUPPRESSED_LOW_BATTERY";

        /**
         * Registers all seven actions; an action that is sent but not added here never reaches
         * onReceive.
         */
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SESSION_EVENT1);
            filter.addAction(AUTO_RESUME_SUPPRESSED);
            filter.addAction(RECOVERY_STARTED);
            filter.addAction(RECOVERY_PROGRESS);
            filter.addAction(RECOVERY_COMPLETE);
            filter.addAction(IMMINENT);
            filter.addAction(START_SUPPRESSED_LOW_BATTERY);
        }

        /**
         * Routes each action to its overridable hook. RECOVERY_PROGRESS and AUTO_RESUME_SUPPRESSED
         * each carry one integer packed by createIntegerIntent, which is read back from index 0 of
         * extractIntegers.
         */
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case SESSION_EVENT1:
                    StdWorkoutId stdWorkoutId = StdWorkoutId.fromIntent(intent, "stdWorkoutId");
                    Event event = (Event) intent.getSerializableExtra("event");
                    // A session event missing either its id or its Event extra is logged and
                    // dropped, so onSessionEvent never receives nulls.
                    if ((stdWorkoutId != null) && (event != null)) {
                        // intentTag is only put when non-empty, so the empty tag that lap() sends
                        // with no argument arrives here as null.
                        onSessionEvent(stdWorkoutId, event, intent.getStringExtra("intentTag"));
                    } else {
                        L.e("onReceive", action, "invalid args");
                    }
                    break;
                case RECOVERY_STARTED:
                    onRecoveryStarted();
                    break;
                case RECOVERY_PROGRESS:
                    int[] extractIntegers1 = extractIntegers(intent);
                    onRecoveryProgress(extractIntegers1[0]);
                    break;
                case RECOVERY_COMPLETE:
                    onRecoveryComplete();
                    break;
                case AUTO_RESUME_SUPPRESSED:
                    int[] integers2 = extractIntegers(intent);
                    onAutoResumeSuppressed(integers2[0]);
                    break;
                case IMMINENT:
                    onImminent(intent.getBooleanExtra("imminent", false));
                    break;
                case START_SUPPRESSED_LOW_BATTERY:
                    onStartSuppressedLowBattery();
                    break;
            }
        }

        /**
         * The hooks do nothing by default, so a subclass overrides only the notifications it cares
         * about.
         */
        protected void onSessionEvent(@NonNull StdWorkoutId stdWorkoutId, @NonNull Event event, @Nullable String intentTag) {
        }

        protected void onRecoveryStarted() {
        }

        protected void onRecoveryProgress(int progressPercent) {
        }

        protected void onRecoveryComplete() {
        }

        protected void onStartSuppressedLowBattery() {
        }

        protected void onImminent(boolean imminent) {
        }

        /**
         * Receives the plain int from getWorkoutId, not a StdWorkoutId, because
         * notifyAutoResumeSupressed sends only that number.
         */
        protected void onAutoResumeSuppressed(int workoutId) {
        }

        /**
         * Builds the SESSION_EVENT1 intent: the id goes under "stdWorkoutId", the Event is
         * serialized under "event", and "intentTag" is added only when non-empty. These are the
         * keys onReceive reads back.
         */
        private static void notifySessionEvent(@NonNull Context context, @NonNull StdWorkoutId stdWorkoutId, @NonNull Event event, @Nullable String intentTag) {
            Intent intent = new Intent(SESSION_EVENT1);
            stdWorkoutId.populateIntent(intent, "stdWorkoutId");
            intent.putExtra("event", event);
            if (!TextUtils.isEmpty(intentTag)) intent.putExtra("intentTag", intentTag);
            sendLocalBroadcast(context, intent);
        }

        private static void notifyAutoResumeSupressed(@NonNull Context context, int workoutId) {
            sendLocalBroadcast(context, createIntegerIntent(AUTO_RESUME_SUPPRESSED, workoutId));
        }

        public static void notifyRecoveryStarted(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(RECOVERY_STARTED));
        }

        private static void notifyRecoveryProgress(@NonNull Context context, int progressPercent) {
            sendLocalBroadcast(context, createIntegerIntent(RECOVERY_PROGRESS, progressPercent));
        }

        private static void notifyRecoveryComplete(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(RECOVERY_COMPLETE));
        }

        private static void notifyStartSuppressedLowBattery(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(START_SUPPRESSED_LOW_BATTERY));
        }

        /**
         * The flag goes in an extra, and onReceive reads it back with false as the default.
         */
        private static void notifyImminent(@NonNull Context context, boolean imminent) {
            Intent intent = new Intent(IMMINENT);
            intent.putExtra("imminent", imminent);
            sendLocalBroadcast(context, intent);
        }
    }

    //-------------------------------------------------------------------------------------
    // PROGRAMMATIC API

    public enum Event {
        /**
         * Each constant carries an explicit code that does not follow declaration order: LAP is
         * declared first but has code 6. The code, not the ordinal, is what fromCode maps back
         * from.
         */
        LAP(6),
        PAUSE_AUTO(2),
        PAUSE_USER(3),
        RESUME_AUTO(4),
        RESUME_USER(5),
        START(0),
        STOP(1),
        START_RECOVERY(7),
        CANCEL_RECOVERY(8);

        /**
         * Built once from values() so callers don't create a new array on each access.
         */
        @NonNull
        public static final Event[] VALUES = Event.values();

        /**
         * Maps each code to its constant. The static block below fills it once, when the class
         * loads.
         */
        @NonNull
        private static SparseArray<Event> CODE_LOOKUP = new SparseArray<>();

        static {
            // Throws AssertionError during class initialisation if two constants share a code, so
            // a duplicate fails on the first use of Event instead of silently replacing a lookup
            // entry.
            for (Event event : VALUES) {
                if (CODE_LOOKUP.indexOfKey(event.code) >= 0) {
                    throw new AssertionError("Non unique code " + event.code);
                }
                CODE_LOOKUP.put(event.code, event);
            }
        }

        private final int code;

        Event(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isStop() {
            return this == STOP;
        }

        /**
         * Returns null for any code without a constant, for example 9.
         */
        @Nullable
        public static Event fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        /**
         * Both the user and auto variants count, so callers need not tell them apart.
         */
        boolean isPause() {
            return (this == PAUSE_USER) || (this == PAUSE_AUTO);
        }

        boolean isResume() {
            return (this == RESUME_USER) || (this == RESUME_AUTO);
        }
    }

    /**
     * Prefs key that holds the workout number of the live workout. Every live-state constructor
     * writes it; it is removed after a full stop, a cancelled or finished recovery, and just
     * before a recovery is dispatched. If it is still present at startup, the previous run ended
     * while a workout was live.
     */
    private static final String RECOVERY_WORKOUT_NUM_KEY = "workoutId";

    /**
     * Chooses how START_RECOVERY runs. When true and the FIT file is recent, it runs in the
     * foreground Recovering state; otherwise it runs as a background decode. It also chooses
     * between a partial and a full stop in onStop.
     */
    private static boolean sForegroundRecoveryEnabled;

    /**
     * Read only when START builds a workout; when false, the workout gets a null deltas folder.
     */
    private static boolean sIsFitDeltasEnabled = true;

    /**
     * Filled lazily by get() from StdApp's manager registry.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdSessionManager sInstance;

    /**
     * Battery threshold in percent. Any value of zero or below, including the default -1, turns
     * checkBatteryOk off.
     */
    private static float sLowBatteryPercent = -1f;

    /**
     * Takes effect only for workouts started afterwards, because the flag is read only while
     * handling START.
     */
    public static void enableFitDeltaGeneration(boolean generate) {
        L.i("enableFitDeltaGeneration", generate);
        sIsFitDeltasEnabled = generate;
    }

    /**
     * Must be called <i>before</i> recovery.
     */
    public static void enableForegroundRecovery(boolean enabled) {
        L.v("enableForegroundRecovery", enabled);
        sForegroundRecoveryEnabled = enabled;
    }

    /**
     * Returns the StdSessionManager singleton.
     *
     * @return StdSessionManager
     */
    @NonNull
    public static synchronized StdSessionManager get() {
        // get() is synchronized, so two threads calling it first at the same time still look the
        // manager up once.
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdSessionManager.class);
        }
        return sInstance;
    }

    // The session-wide calculation that contains ALL the session averages/maxs
    @NonNull
    private final StdDataAvgMinMaxSet mTotalAvgMinMaxSet = new StdDataAvgMinMaxSet(new StdDataAvgMinMaxSet.Parent() {
        // The total set includes zero readings in its power and cadence averages, so idle time
        // lowers those averages.
        @Override
        public boolean isIncludeZerosInAvgPower() {
            return true;
        }

        @Override
        public boolean isIncludeZerosInAvgCadence() {
            return true;
        }
    }, "total") {
        // The duration comes from TimePeriod.upTimeMs rather than a workout clock, so the total
        // period keeps growing through pauses and between workouts.
        @Override
        protected long getActiveDurationMs() {
            return TimePeriod.upTimeMs();
        }
    };

    @NonNull
    private final StdSensorManager.StdSensorManagerDataListener mStdSensorManagerDataListener = new StdSensorManager.StdSensorManagerDataListener() {

        // Each callback forwards to the matching public add method. The listener is registered in
        // onAllStarted and removed in onStop, so no samples arrive outside that window.
        @Override
        public void onInstantData(int sensorId, @NonNull CruxDataType dataType, long timeMs, double value) {
            StdSessionManager.this.addInstantData(sensorId, dataType, timeMs, value);
        }

        @Override
        public void onDeltaData(int sensorId, @NonNull CruxDataType dataType, long timeMs, long deltaMs_sys, long deltaMs_sensor, double value) {
            StdSessionManager.this.addDeltaData(sensorId, dataType, timeMs, deltaMs_sys, deltaMs_sensor, value);
        }

        @Override
        public void onStdFitMesg(@NonNull StdFitUtils.StdFitMesg stdFitMesg) {
            StdSessionManager.this.addMesg(stdFitMesg);
        }
    };

    /**
     * Records every sensor that is connected at timeMs. It is called when a workout starts and
     * every 600 polls while live, so a sensor whose connect event was missed is still added later.
     */
    private static void addStdFitSensors(long timeMs, @NonNull StdSessionWorkout stdSessionWorkout) {
        StdSensorManager sensorManager = StdSensorManager.get();
        for (StdSensor stdSensor : sensorManager.getSensors()) {
            if (stdSensor.isConnected()) {
                stdSessionWorkout.addStdFitSensor(timeMs, stdSensor);
            }
        }
    }

    // Periodically commits the live workout while active
    @NonNull
    private final Poller mAutoSavePoller = new Poller(20000, "StdSessionManager-AutoSave") {
        // Runs every 20000 ms. State_2_Active restarts it, and the Ready and both paused
        // constructors stop it, so it runs only while Active. It stamps the end time before
        // committing so the stored periods reach the current moment.
        @Override
        protected void onPoll() {
            StdSessionWorkout liveWorkout = getLiveWorkout();
            if (liveWorkout != null) {
                liveWorkout.setEndTimeMs(TimeInstant.nowMs());
                liveWorkout.commitStdPeriodDaos("20s poll");
            } else {
                // Only reached if a poll fires while no state holds a workout, which the start and
                // stop calls above are meant to prevent.
                L.e("onPoll unexpected poll while dead");
            }
        }
    };

    /**
     * The new State's constructor has already run its side effects, such as the poller and
     * recovery key, by the time this swaps it in under the ML lock. The wake lock is then updated
     * outside the lock, with a flag that is true only for Active and the paused states.
     */
    private <T extends StdSessionManager.State> void setState(@NonNull T newState) {
        StdSessionManager.State oldState;
        synchronized (ML) {
            oldState = ML.state;
            ML.state = newState;
            L.setPrefix(newState.toString());
            L.i("setState from", oldState, "to", newState);
        }
        mWakeLock.acquire(getContext(), newState.isLive());
    }

    /**
     * Idle state. Its constructor always stops auto-save; with isStop true it also drops the
     * recovery key, which ends any pending recovery. A partial stop passes false, so the key
     * survives and the workout is recovered on the next start.
     */
    private class State_1_Ready extends State {

        State_1_Ready(boolean isStop) {
            mAutoSavePoller.stop();
            if (isStop) {
                mPrefs.remove(RECOVERY_WORKOUT_NUM_KEY);
            }
        }

        @Override
        StdSessionWorkout getLiveWorkout() {
            // Don't complain as this gets called a LOT while dead
            return null;
        }

        /**
         * Ready accepts only START and START_RECOVERY. Every other event is logged and returns
         * null.
         */
        @Nullable
        @Override
        Object handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case START: {
                    // With auto false, a failed battery check broadcasts
                    // START_SUPPRESSED_LOW_BATTERY at once, and startWorkout returns null.
                    if (!checkBatteryOk(false)) {
                        L.e("handleEvent", event, "battery too low");
                        return null;
                    }

                    // A stored key means a recovery has not yet run. The START still goes ahead
                    // after the assertion is reported.
                    if (mPrefs.contains(RECOVERY_WORKOUT_NUM_KEY)) {
                        Hockey.assert_("unexpected START while a recovery is waiting");
                    }

                    // args[0] is the long start time that startWorkout boxes into a Long.
                    Long startTimeMs = (Long) args[0];

                    StdFileManager stdFileManager = StdFileManager.get();
                    File fitFolder = stdFileManager.getFitFolder();
                    File fitDeltasFolder = stdFileManager.getFitDeltasFolder();

                    // Both folders must exist even when delta generation is off, because the check
                    // runs before the deltas folder is dropped.
                    if ((fitFolder == null) || (fitDeltasFolder == null)) {
                        L.e("handleEvent", event, "FS error");
                        return null;
                    }

                    if (!sIsFitDeltasEnabled) fitDeltasFolder = null;

                    StdCfgManager cfgManager = StdCfgManager.get();
                    StdSessionWorkout.Parent parent = cfgManager.getStdSessionWorkoutParent();
                    int appWorkoutType = cfgManager.getAppWorkoutType(null, null);
                    String appProfileId = cfgManager.getAppProfileName(null, cfgManager.getAppProfileId(null));

                    // The workout type and profile name are read from the current config at start;
                    // later type changes reach the workout through mStdCfgManagerListener.
                    StdSessionWorkout stdSessionWorkout = new StdSessionWorkout(parent, startTimeMs, appWorkoutType, appProfileId, fitFolder, fitDeltasFolder);

                    // The state is installed before sensors are added and before the broadcast, so
                    // a receiver that queries the manager already finds the workout live.
                    setState(new State_2_Active(stdSessionWorkout));
                    addStdFitSensors(startTimeMs, stdSessionWorkout); // Make sure the currently connected sensors are added

                    Listener.notifySessionEvent(getContext(), stdSessionWorkout.getStdWorkoutId(), event, null);

                    StdWorkoutId stdWorkoutId = stdSessionWorkout.getStdWorkoutId();

                    // Battery -1 means unknown, which makes the next onPoll sample the battery at
                    // once. The imminent flag is cleared here without broadcasting IMMINENT.
                    synchronized (ML) {
                        ML.localBatteryPercent = -1f;
                        ML.imminent = false;
                    }
                    // This is the only path that returns a StdWorkoutId; startWorkout casts it,
                    // and every other path yields null.
                    return stdWorkoutId;
                }

                case START_RECOVERY: {
                    // args[0] is the workout number that checkStartWorkoutRecovery passes, boxed
                    // as an Integer.
                    int workoutId = (int) args[0];
                    StdDeviceIdManager stdDeviceIdManager = StdDeviceIdManager.get();

                    File fitFolder = StdFileManager.get().getFitFolder();
                    if (fitFolder == null) {
                        // Cant recover as there's no viable FS available
                        L.e("handleEvent", event, "FS error");
                        return null;
                    }

                    // The FIT file is looked up by app token and workout number inside the FIT
                    // folder.
                    StdFitFile stdFitFile = StdFitFile.queryFirst(fitFolder, stdDeviceIdManager.getAppToken(), workoutId);
                    if (stdFitFile != null) {
                        File file = stdFitFile.getFile();
                        long nowMs = TimeInstant.nowMs();
                        long lastWriteMs = file.lastModified();
                        // Age of the FIT file's last write. For example, a write 2 h ago gives
                        // 7,200,000 ms, which is within the default 6 h limit of 21,600,000 ms, so
                        // recovery runs in the foreground if enabled. A negative age, from a write
                        // time in the future, always goes to the background path.
                        long msSinceLastWrite = nowMs - lastWriteMs;
                        // The limit defaults to 6 hours and can be overridden through the
                        // SET_MAX_RECOVERY_AGE_MS test action.
                        long maxForegroundRecoveryAgeMs = mPrefs.getLong("maxForegroundRecoveryAgeMs", TimeUnit.HOURS.toMillis(6));
                        L.i("handleEvent", event, workoutId, "nowMs=" + nowMs, "lastWriteMs=" + lastWriteMs, "msSinceLastWrite=" + msSinceLastWrite, "maxForegroundRecoveryAgeMs=" + maxForegroundRecoveryAgeMs, "sForegroundRecoveryEnabled=" + sForegroundRecoveryEnabled);

                        if (sForegroundRecoveryEnabled && (msSinceLastWrite >= 0) && (msSinceLastWrite <= maxForegroundRecoveryAgeMs)) {
                            L.i("handleEvent", event, "starting foreground recovery");
                            setState(new State_4_Recovering(stdFitFile, fitFolder));
                            Listener.notifyRecoveryStarted(getContext());
                        } else {
                            L.i("handleEvent", event, "starting background recovery");
                            // The background decode writes into the FIT file's own folder. The
                            // manager stays Ready throughout, so a new workout can start while it
                            // runs.
                            File asyncRecoveryFolder = file.getParentFile();
                            StdCfgManager stdCfgManager = StdCfgManager.get();
                            StdSessionWorkout.Parent parent = stdCfgManager.getStdSessionWorkoutParent();

                            L.v(">> StdFitSessionWorkoutDecodeTask execute in handleEvent");
                            StdFitSessionWorkoutDecodeTask decodeTask = new StdFitSessionWorkoutDecodeTask(getContext(), parent, file, asyncRecoveryFolder) {
                                @Override
                                protected void onImportProgress(int percentComplete) {
                                    // Only every fifth percent is logged, to keep the log short
                                    // during long decodes.
                                    if ((percentComplete % 5) == 0) {
                                        L.v("<< StdFitSessionWorkoutDecodeTask onImportProgress", percentComplete);
                                    }
                                }

                                @Override
                                protected void onImportComplete(@Nullable StdSessionWorkout stdSessionWorkout) {
                                    L.v("<< StdFitSessionWorkoutDecodeTask onImportComplete in handleEvent", stdSessionWorkout);

                                    if (stdSessionWorkout != null) {
                                        StdSessionWorkoutState workoutState = stdSessionWorkout.getState();
                                        L.i("onImportComplete", file, "OK", workoutState);

                                        // A decoded workout that is still live was cut off
                                        // mid-session; ending it with full true finishes it and
                                        // saves it.
                                        if (workoutState.isLive()) {
                                            L.i("onImportComplete workout was LIVE, stopping and saving");
                                            stdSessionWorkout.liveEndWorkout(getContext(), true);
                                        }

                                    } else {
                                        L.e("onImportComplete", file, "FAILED");
                                    }
                                }
                            };
                            decodeTask.execute();
                        }

                    } else {
                        // No FIT file means nothing to recover. The key was already removed before
                        // dispatch, so this workout number is not tried again.
                        L.e("handleEvent", event, "FIT not found woId=" + workoutId);
                    }

                    break;
                }

                default:
                    // Cant handle any other event
                    L.e("Unexpected event", event, "in state READY");
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Recording state. The workout object is shared with whichever paused state comes next, and a
     * resume builds a fresh State_2_Active around the same workout.
     */
    private class State_2_Active extends State {

        @NonNull
        final StdSessionWorkout workout;

        /**
         * Set when PAUSE_AUTO arrives inside the mute window; onPoll replays it and RESUME_AUTO
         * clears it.
         */
        boolean autoPausePending = false;

        /**
         * Restarts auto-save, stores the workout number so a crash can be recovered, and publishes
         * LIVE_ACTIVE as the local source.
         */
        State_2_Active(@NonNull StdSessionWorkout stdSessionWorkout) {
            mAutoSavePoller.restart();
            workout = stdSessionWorkout;
            mPrefs.putInt(RECOVERY_WORKOUT_NUM_KEY, stdSessionWorkout.getWorkoutId());
            StdWorkoutLiveStateManager.get().setStdWorkoutLiveState(workout.getStdWorkoutId(), StdWorkoutLiveState.LIVE_ACTIVE, StdWorkoutLiveSource.LOCAL);
        }

        @Override
        StdSessionWorkout getLiveWorkout() {
            return workout;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STOP:
                    // args[0] is the Boolean from stopWorkout: true ends and saves the workout,
                    // false leaves it for recovery.
                    Boolean full = (Boolean) args[0];
                    handleEvent_StopWorkout(workout, full);
                    break;

                case PAUSE_USER:
                    workout.livePause(true);
                    setState(new State_3a_PausedUser(workout));
                    Listener.notifySessionEvent(getContext(), workout.getStdWorkoutId(), event, null);
                    break;

                case PAUSE_AUTO:
                    // For example, if this state was created 3 polls ago, stateTimeSec is 3, which
                    // is below 5, so the pause is marked pending. It is applied on the poll where
                    // the count reaches 5, unless RESUME_AUTO arrives first.
                    if (getStateTimeSec() >= AUTO_PAUSE_MUTE_TIME_SEC) {
                        workout.livePause(false);
                        setState(new State_3b_PausedAuto(workout));
                        Listener.notifySessionEvent(getContext(), workout.getStdWorkoutId(), event, null);
                    } else {
                        L.i("handleEvent PAUSE_AUTO too soon since resume,");
                        autoPausePending = true;
                    }
                    break;

                // Movement came back within the mute window, so a deferred auto-pause is dropped;
                // in Active nothing else happens.
                case RESUME_AUTO:
                    autoPausePending = false;
                    break;

                case LAP:
                    workout.liveLap();
                    // The tag is "" when lap() was called without one, and the Listener side then
                    // sees it as null.
                    String tag = (String) args[0];
                    Listener.notifySessionEvent(getContext(), workout.getStdWorkoutId(), event, tag);
                    break;

                default:
                    L.e("Unexpected event", event, "in state Active");
                    break;
            }
            return null;
        }

        /**
         * Runs the base tick first, so the count compared below already includes this poll.
         */
        @Override
        void onPoll() {
            super.onPoll();

            if (autoPausePending && (getStateTimeSec() >= AUTO_PAUSE_MUTE_TIME_SEC)) {
                handleEvent(Event.PAUSE_AUTO);
            }
        }

        @Override
        boolean isActive() {
            return true;
        }

        @Override
        public String toString() {
            return "Active";
        }
    }

    /**
     * Paused by the user. Auto-save stops, the recovery key is kept, and LIVE_PAUSED is published.
     * Only an explicit user resume leaves this state.
     */
    private class State_3a_PausedUser extends State {

        @NonNull
        final StdSessionWorkout workout;

        State_3a_PausedUser(@NonNull StdSessionWorkout stdSessionWorkout) {
            mAutoSavePoller.stop();
            workout = stdSessionWorkout;
            mPrefs.putInt(RECOVERY_WORKOUT_NUM_KEY, stdSessionWorkout.getWorkoutId());
            StdWorkoutLiveStateManager.get().setStdWorkoutLiveState(workout.getStdWorkoutId(), StdWorkoutLiveState.LIVE_PAUSED, StdWorkoutLiveSource.LOCAL);
        }

        @Override
        StdSessionWorkout getLiveWorkout() {
            return workout;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull Event event, @NonNull Object... args) {
            Context context = getContext();
            switch (event) {
                case RESUME_USER:
                    workout.liveResume(true);
                    setState(new State_2_Active(workout));
                    Listener.notifySessionEvent(context, workout.getStdWorkoutId(), event, null);
                    break;

                // Auto-resume is refused because the user paused; the broadcast lets a listener
                // report that movement was seen.
                case RESUME_AUTO:
                    L.w("Auto-resume not allowed");
                    Listener.notifyAutoResumeSupressed(context, workout.getWorkoutId());
                    break;

                case STOP:
                    Boolean full = (Boolean) args[0];
                    handleEvent_StopWorkout(workout, full);
                    break;

                default:
                    L.e("Unexpected event", event, "in state PausedUser");
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            return "PausedUser";
        }

        @Override
        boolean isPaused() {
            return true;
        }
    }

    /**
     * Paused by auto-pause. Either resume kind leaves it, and liveResume receives true only for a
     * user resume.
     */
    private class State_3b_PausedAuto extends State {

        @NonNull
        final StdSessionWorkout workout;

        State_3b_PausedAuto(@NonNull StdSessionWorkout stdSessionWorkout) {
            mAutoSavePoller.stop();
            workout = stdSessionWorkout;
            mPrefs.putInt(RECOVERY_WORKOUT_NUM_KEY, stdSessionWorkout.getWorkoutId());
            StdWorkoutLiveStateManager.get().setStdWorkoutLiveState(workout.getStdWorkoutId(), StdWorkoutLiveState.LIVE_PAUSED, StdWorkoutLiveSource.LOCAL);
        }

        @Override
        StdSessionWorkout getLiveWorkout() {
            return workout;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull Event event, @NonNull Object... args) {
            Context context = getContext();
            switch (event) {
                case RESUME_AUTO:
                case RESUME_USER:
                    // Passes true only for RESUME_USER, so the workout can record which kind of
                    // resume ended the pause.
                    workout.liveResume(event == Event.RESUME_USER);
                    setState(new State_2_Active(workout));
                    Listener.notifySessionEvent(context, workout.getStdWorkoutId(), event, null);
                    break;

                case STOP:
                    Boolean full = (Boolean) args[0];
                    handleEvent_StopWorkout(workout, full);
                    break;

                default:
                    L.e("Unexpected event", event, "in state PausedAuto");
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            return "PausedAuto";
        }

        @Override
        boolean isPaused() {
            return true;
        }
    }

    /**
     * Foreground recovery. The constructor starts decoding at once, on an AsyncTask.
     * getLiveWorkout stays null throughout, so incoming samples are not recorded and
     * checkStartWorkoutRecovery does not start a second recovery.
     */
    private class State_4_Recovering extends State {

        /**
         * Written by the decode callbacks and by handleEvent; getRecoveryProgress reports
         * progressPercent.
         */
        int progressPercent = 0;
        boolean cancelled = false;

        State_4_Recovering(@NonNull StdFitFile stdFitFile, @NonNull File fitFolder) {
            final File file = stdFitFile.getFile();
            StdCfgManager stdCfgManager = StdCfgManager.get();
            StdSessionWorkout.Parent parent = stdCfgManager.getStdSessionWorkoutParent();
            StdFitSessionWorkoutDecodeTask decodeTask = new StdFitSessionWorkoutDecodeTask(getContext(), parent, file, fitFolder) {
                @Override
                protected void onImportProgress(int percentComplete) {
                    // Each progress step is stored for polling through getRecoveryProgress and
                    // also broadcast.
                    L.i("onImportProgress", percentComplete);
                    progressPercent = percentComplete;
                    Listener.notifyRecoveryProgress(getContext(), percentComplete);
                }

                @Override
                protected void onImportComplete(@Nullable StdSessionWorkout workout) {
                    L.i("onImportComplete recovery", workout, "cancelled=" + cancelled);
                    if (workout != null) {
                        StdSessionWorkoutState workoutState = workout.getState();

                        // After a cancel the manager is already Ready, so a live decoded workout
                        // is only ended and saved, never adopted.
                        if (cancelled) {
                            if (workoutState.isLive()) {
                                L.i("onImportComplete recovery foreground recovery cancelled, end the live workout");
                                workout.liveEndWorkout(getContext(), true);
                            } else {
                                L.i("onImportComplete recovery foreground recovery cancelled, workout already ended");
                            }
                        } else {
                            switch (workoutState) {
                                // A workout that crashed while active is paused as an auto-pause
                                // at its last recorded time and then resumed through
                                // resumeWorkout. That goes PausedAuto to Active, so the time lost
                                // in the crash shows as a pause.
                                case ACTIVE:
                                    L.i("onImportComplete", workoutState, "simulating pause at", workout.getTimeMs());
                                    workout.livePause(false);
                                    workout.setTimeNowProvider(null);
                                    setState(new State_3b_PausedAuto(workout));
                                    resumeWorkout();
                                    break;
                                // Paused workouts come back in the same paused state, which
                                // rewrites the recovery key and republishes LIVE_PAUSED.
                                case PAUSED_USER:
                                    workout.setTimeNowProvider(null);
                                    setState(new State_3a_PausedUser(workout));
                                    break;
                                case PAUSED_AUTO:
                                    workout.setTimeNowProvider(null);
                                    setState(new State_3b_PausedAuto(workout));
                                    break;
                                // The workout had already finished, so the manager returns to
                                // Ready and the recovery key is cleared.
                                case COMPLETE:
                                    setState(new State_1_Ready(true));
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // The decode failed. Unless a cancel already returned to Ready, the
                        // manager goes there now and clears the key.
                        L.e("onImportComplete recovery workout null");
                        if (!cancelled) {
                            setState(new State_1_Ready(true));
                        }
                    }

                    // Runs whatever the outcome, including after a cancel or a failed decode. It
                    // deletes the period record stored for the original FIT file's token and
                    // number, then the file itself.
                    StdPeriodDao stdPeriodDao = StdPeriodDao.queryWorkout(stdFitFile.getAppToken(), stdFitFile.getWorkoutNum());
                    if (stdPeriodDao != null) {
                        L.i("onImportComplete recovery deleting", stdPeriodDao);
                        stdPeriodDao.delete(true);
                    } else {
                        L.e("onImportComplete recovery StdPeriodDao not found for", stdFitFile);
                    }
                    boolean delete = file.delete();
                    L.ie(delete, "onImportComplete recovery delete", file, ToString.obj(delete));

                    // Sent even after a cancel, so listeners get RECOVERY_COMPLETE a second time
                    // in that case.
                    Listener.notifyRecoveryComplete(getContext());
                }
            };

            decodeTask.execute();
        }

        @Override
        StdSessionWorkout getLiveWorkout() {
            return null;
        }

        @Nullable
        @Override
        Object handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // The decode keeps running. The cancelled flag makes its completion end the
                // decoded workout instead of adopting it.
                case CANCEL_RECOVERY:
                    L.i("handleEvent", event);
                    cancelled = true;
                    setState(new State_1_Ready(true));
                    Listener.notifyRecoveryComplete(getContext());
                    break;
                default:
                    L.e("handleEvent", event, "ignored while recovering");
                    break;
            }
            return null;
        }

        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        int getRecoveryProgress() {
            return progressPercent;
        }

        @Override
        boolean isRecovering() {
            return true;
        }
    }

    /**
     * Holds the mutable manager state. Each field is read or written only inside synchronized
     * (ML).
     */
    private class MustLock {
        /**
         * The initializer builds the first Ready state with isStop false, so a stored recovery key
         * survives construction and can trigger recovery in onAllStarted.
         */
        @NonNull
        State state = new State_1_Ready(false);

        /**
         * The last battery reading in percent; -1 means unknown, and checkBatteryOk then passes.
         */
        float localBatteryPercent = -1f;

        /**
         * Changed only by setImminent, which broadcasts on change, and reset to false on START
         * without a broadcast.
         */
        boolean imminent;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    @NonNull
    private final Prefs mPrefs;

    @NonNull
    private final PowerPartialWakeLock mWakeLock;

    /**
     * A negative pos counts back from the end. With 4 laps, pos -1 gives 3, the live lap, and pos
     * 1 gives 1. A pos of -5 would give -1.
     */
    private static int getIndex(int pos, int size) {
        return ((pos >= 0) ? (pos) : (size + pos));
    }

    public StdSessionManager(@NonNull Context context) {
        super(context);
        // Prefs are namespaced "StdSessionManager"; the recovery key and the recovery age limit
        // live there.
        mPrefs = new Prefs(context, "StdSessionManager");
        mWakeLock = new PowerPartialWakeLock("StdSessionManager");
    }

    //-------------------------------------------------------------------------------------
    // START

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onAllStarted() {
        // Called once every manager has started. It re-applies the current state, reads the
        // battery, may start a crash recovery, and only then attaches the data listener.
        L.i("onAllStarted");
        super.onAllStarted();

        synchronized (ML) {
            // Re-installs the current state so the wake lock and log prefix match it. It runs
            // inside synchronized (ML), which works because Java locks are reentrant.
            setState(ML.state);
            ML.localBatteryPercent = BatteryHelper.getBatteryPercent(getContext()); // -1 if battery not found
            // On startup a low-battery refusal is broadcast one second later, through the Handler
            // path in checkBatteryOk.
            checkStartWorkoutRecovery(true);
        }

        // Runs checkInitNextWorkoutId on a background thread so onAllStarted returns without
        // waiting for it.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                StdSessionWorkout.checkInitNextWorkoutId();
                return null;
            }
        };
        task.execute();

        StdSensorManager sensorManager = StdSensorManager.get();
        // Attached last, so samples reach the manager only after the state and recovery check are
        // settled.
        sensorManager.addStdSensorManagerDataListener(mStdSensorManagerDataListener);
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        // Starts the listeners that add sensors to the live workout, the config listener and the
        // test receiver; onStop stops the same set.
        L.i("onStart");

        Context context = getContext();

        mStdSensorListener.start(context);
        mStdManualZeroProcessorListener.start(context);
        mStdDeviceInfoProcessorListener.start(context);
        mStdCfgManagerListener.start(context);

        mTestReceiver.start(context);
    }

    //-------------------------------------------------------------------------------------
    // STOP

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        // Detaches the data feed and every listener, then stops any live workout. In Ready the
        // STOP is only logged.
        L.i("onStop");

        StdSensorManager sensorManager = StdSensorManager.get();
        sensorManager.removeStdSensorManagerDataListener(mStdSensorManagerDataListener);

        mStdSensorListener.stop();
        mStdManualZeroProcessorListener.stop();
        mStdDeviceInfoProcessorListener.stop();
        mStdCfgManagerListener.stop();
        mTestReceiver.stop();

        // With foreground recovery enabled, a partial stop keeps the recovery key and FIT file so
        // the next start recovers the workout; otherwise the workout is ended and saved.
        if (sForegroundRecoveryEnabled) {
            stopWorkout(false); // Leave FIT file on disk and run a recovery on reboot
        } else {
            stopWorkout(true); // Stop and save the workout
        }
    }

    //-------------------------------------------------------------------------------------
    // IMMINENT

    public void setImminent(boolean imminent) {
        // Broadcasts only on an actual change, so repeated calls with the same value are silent.
        synchronized (ML) {
            if (ML.imminent != imminent) {
                ML.imminent = imminent;
                Listener.notifyImminent(getContext(), imminent);
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // STATE MACHINE

    private Object handleEvent(@NonNull Event event, @NonNull Object... args) {
        StdSessionManager.State state;

        // The state is read under the lock, but the handler runs after the lock is released, so a
        // handler can call setState and getLiveWorkout freely.
        synchronized (ML) {
            state = ML.state;
        }

        Object result = state.handleEvent(event, args);

        return result;
    }

    /**
     * Ends the workout first, then enters Ready with the same full flag, so the recovery key is
     * cleared only when the workout was fully saved.
     */
    private void handleEvent_StopWorkout(@NonNull StdSessionWorkout workout, boolean full) {
        workout.liveEndWorkout(getContext(), full);
        setState(new State_1_Ready(full));

        // A partial stop sends no STOP event and leaves the published live state unchanged.
        if (full) {
            Listener.notifySessionEvent(getContext(), workout.getStdWorkoutId(), Event.STOP, null);
            StdWorkoutLiveStateManager.get().setStdWorkoutNotLive(StdDeviceIdManager.get().getAppToken());
        }
    }

    /**
     * Any value of zero or below turns the battery check off.
     */
    public static void setLowBatteryPercent(float pct) {
        L.v("setLowBatteryPercent", pct);
        sLowBatteryPercent = pct;
    }

    /**
     * Returns true when the check is off, the battery is unknown (-1), or the reading is at or
     * above the threshold. With a threshold of 15, a reading of 12 fails and broadcasts
     * START_SUPPRESSED_LOW_BATTERY, while 20 passes.
     */
    private boolean checkBatteryOk(boolean auto) {
        if (sLowBatteryPercent <= 0) return true;

        float localBatteryPct;
        synchronized (ML) {
            localBatteryPct = ML.localBatteryPercent;
        }
        if (localBatteryPct == -1) return true; // UNKNOWN
        if (localBatteryPct >= sLowBatteryPercent) return true; // OK

        // At startup the broadcast is delayed by 1000 ms. new Handler() binds to the calling
        // thread's Looper, so this path needs a thread with one.
        if (auto) {
            // Delay the notification by a second during startup
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Listener.notifyStartSuppressedLowBattery(getContext());
                }
            }, 1000L);
        } else {
            Listener.notifyStartSuppressedLowBattery(getContext());
        }

        return false;
    }

    /**
     * Runs only when no workout is live and a positive workout number is stored. It is called at
     * startup and again whenever onPoll sees a new battery reading.
     */
    @SuppressLint("ApplySharedPref")
    private void checkStartWorkoutRecovery(boolean onStartup) {
        StdSessionWorkout liveWorkout = getLiveWorkout();
        if (liveWorkout != null) return;

        int workoutNum = mPrefs.getInt(RECOVERY_WORKOUT_NUM_KEY, -1);
        // The default -1, or any number of zero or below, means there is nothing to recover.
        if (workoutNum <= 0) return;

        // The key is kept, so the next changed battery reading in onPoll retries the recovery.
        if (!checkBatteryOk(onStartup)) {
            L.e("checkStartWorkoutRecovery battery too low");
            return; // Wait until battery OK !
        }

        L.w("onStart recovery needed for workout", workoutNum);
        // The key is removed with a synchronous commit before dispatch, so it is gone from storage
        // even if the process dies during recovery. Each stored number is therefore tried once.
        mPrefs.getPrefs().edit().remove(RECOVERY_WORKOUT_NUM_KEY).commit();
        handleEvent(Event.START_RECOVERY, workoutNum);
    }

    /**
     * Base type of every manager state. By default a state is neither active, paused nor
     * recovering and reports progress -1; subclasses override only what applies to them.
     */
    private abstract class State {

        /**
         * Counts polls since this state object was built. Every transition builds a new object, so
         * each resume starts the auto-pause mute window again from 0.
         */
        int stateTimeSec = 0;

        int getStateTimeSec() {
            return stateTimeSec;
        }

        void onPoll() {
            stateTimeSec++;
        }

        @Nullable
        abstract StdSessionWorkout getLiveWorkout();

        abstract public String toString();

        @Nullable
        abstract Object handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * A state is live when it is active or paused; setState uses this to decide whether the
         * wake lock is wanted.
         */
        final boolean isLive() {
            return isActive() || isPaused();
        }

        boolean isActive() {
            return false;
        }

        boolean isPaused() {
            return false;
        }

        boolean isRecovering() {
            return false;
        }

        int getRecoveryProgress() {
            return -1;
        }
    }

    //-------------------------------------------------------------------------------------
    // DATA

    public void addInstantData(int sensorId, @NonNull CruxDataType dataType, long timeMs, double value) {
        // Every sample feeds the total set, even when no workout is live; the live workout also
        // gets it, with the sensor id.
        mTotalAvgMinMaxSet.addInstant(dataType, timeMs, value);

        StdSessionWorkout liveWorkout = getLiveWorkout();
        if (liveWorkout != null) {
            liveWorkout.addInstant(sensorId, dataType, timeMs, value);
        }
    }

    public void addDeltaData(int sensorId, @NonNull CruxDataType dataType, long timeMs, long deltaMs_sys, long deltaMs_sensor, double value) {
        // The total set takes only the two deltas and the value. The timestamp and sensor id go
        // only to the live workout.
        mTotalAvgMinMaxSet.addDelta(dataType, deltaMs_sys, deltaMs_sensor, value);

        StdSessionWorkout liveWorkout = getLiveWorkout();
        if (liveWorkout != null) {
            liveWorkout.addDelta(sensorId, dataType, timeMs, deltaMs_sys, deltaMs_sensor, value);
        }
    }

    /**
     * The FIT message is stamped with the time it arrives. It is dropped when no workout is live.
     */
    public void addMesg(@NonNull Mesg mesg) {
        L.v("addMesg", mesg);

        StdSessionWorkout liveWorkout = getLiveWorkout();
        if (liveWorkout != null) {
            long now = TimeInstant.nowMs();
            liveWorkout.addMesg(now, mesg);
        }
    }

    /**
     * Unwraps the StdFitMesg. A null message is logged and skipped rather than added.
     */
    public void addMesg(@NonNull StdFitUtils.StdFitMesg stdFitMesg) {
        L.v("addMesg", stdFitMesg);

        StdSessionWorkout liveWorkout = getLiveWorkout();
        if (liveWorkout != null) {
            Mesg mesg = stdFitMesg.getMesg();
            if (mesg != null) {
                long now = TimeInstant.nowMs();
                liveWorkout.addMesg(now, mesg);
            } else {
                L.e("addMesg getMesg FAILED", stdFitMesg);
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // STD AUTO PAUSE/RESUME

    public void autoPauseWorkout() {
        // Auto-pause decisions are made elsewhere. This method only feeds PAUSE_AUTO into the
        // state machine, where Active may defer it.
        L.i("autoPauseWorkout");
        handleEvent(Event.PAUSE_AUTO);
    }

    public void autoResumeWorkout() {
        L.i("autoResumeWorkout");
        handleEvent(Event.RESUME_AUTO);
    }

    //-------------------------------------------------------------------------------------
    // STD WORKOUT (START, STOP, LAP, etc)

    @Nullable
    public StdWorkoutId startWorkout() {
        return startWorkout(TimeInstant.nowMs());
    }

    /**
     * Starts the workout
     *
     * @param freezeTimeMs The start time of the workout.
     * @return StdWorkoutId The WorkoutId or null if the workout could not be started.
     */
    @Nullable
    public StdWorkoutId startWorkout(long freezeTimeMs) {
        // Returns null when START is refused: battery too low, no FIT or deltas folder, or any
        // state other than Ready.
        L.i("startWorkout", freezeTimeMs);
        return (StdWorkoutId) handleEvent(Event.START, freezeTimeMs);
    }

    public void stopWorkout() {
        stopWorkout(true);
    }

    /**
     * full true ends and saves the workout; false ends it but keeps the recovery key, so it is
     * recovered on the next start.
     */
    public void stopWorkout(boolean full) {
        L.i("stopWorkout full=" + full);
        handleEvent(Event.STOP, full);
    }

    public void stopWorkoutAndDiscard() {
        // The workout is captured before stopping, because getLiveWorkout returns null once Ready
        // is installed.
        StdSessionWorkout stdSessionWorkout = getLiveWorkout();
        if (stdSessionWorkout == null) {
            L.e("stopWorkoutAndDiscard no workout");
            return;
        }
        // The workout is fully saved and then deleted, so no recovery key or files remain for it.
        stopWorkout();

        String token = StdDeviceIdManager.get().getAppToken();
        int workoutNum = stdSessionWorkout.getWorkoutId();

        L.i("stopWorkoutAndDiscard", token, workoutNum);

        deleteWorkout(token, workoutNum);
    }

    /**
     * Will trigger a mandatory DB lookup to get and delete all StdPeriodDaos for the given workout.
     * Also deletes the associated .fit file if it exists.
     *
     * @return The number of OTHER (Exclude the .fit file) elements deleted.
     */
    public int deleteWorkout(@NonNull String appToken, int workoutNum) {
        // Deletes every stored period of the workout and then its FIT files. For example, 3
        // periods of which 1 was already deleted returns 2. FIT file deletions are logged but
        // never counted.
        L.i("deleteWorkout", appToken, workoutNum);
        int deleted = 0;

        List<StdPeriodDao> stdPeriodDaos = StdPeriodDao.queryWorkouts(appToken, workoutNum);
        if (!stdPeriodDaos.isEmpty()) {
            for (StdPeriodDao stdPeriodDao : stdPeriodDaos) {
                if (!stdPeriodDao.isDeleted()) {
                    stdPeriodDao.delete(true);
                    L.i("deleteWorkout deleting", stdPeriodDao);
                    deleted++;
                } else {
                    L.i("deleteWorkout already deleted", stdPeriodDao);
                }
            }
        } else {
            L.e("deleteWorkout StdPeriodDao not found", appToken, workoutNum);
        }

        StdFileManager stdFileManager = StdFileManager.get();
        File fitFolder = stdFileManager.getFitFolder();
        if (fitFolder != null) {
            List<StdFitFile> stdFitFiles = StdFitFile.query(fitFolder, appToken, workoutNum);
            if (!stdFitFiles.isEmpty()) {
                for (StdFitFile stdFitFile : stdFitFiles) {
                    boolean rc = stdFitFile.getFile().delete();
                    L.ie(rc, "deleteWorkout deleting", stdFitFile, ToString.ok(rc));
                }
            } else {
                L.v("deleteWorkout StdFitFile not found", appToken, workoutNum);
            }
        } else {
            L.e("deleteWorkout getFitFolder FAILED");
        }

        return deleted;
    }

    public void lap() {
        lap(null);
    }

    /**
     * A null tag becomes "", because handleEvent reads args[0] as a String.
     */
    public void lap(@Nullable String intentTag) {
        L.i("lap", intentTag);
        if (intentTag == null) intentTag = "";
        handleEvent(Event.LAP, intentTag);
    }

    @Override
    public void onPoll(long pollCount) {
        // The whole tick runs under ML. The calls inside re-enter that lock through getLiveWorkout
        // and checkStartWorkoutRecovery.
        super.onPoll(pollCount);

        synchronized (ML) {
            // Advances the state's own counter, which the auto-pause mute window relies on.
            ML.state.onPoll();

            StdSessionWorkout liveWorkout = getLiveWorkout(); // null if not live
            if (liveWorkout != null) {
                long nowMs = TimeInstant.nowMs();
                liveWorkout.onPoll(nowMs);

                StdWorkoutLiveStateManager stdWorkoutLiveStateManager = StdWorkoutLiveStateManager.get();
                LatLng lastLocation = liveWorkout.getLastLocation();
                if (lastLocation != null) {
                    // The last location is published on every poll, while the live state itself is
                    // republished every 10 polls.
                    stdWorkoutLiveStateManager.setLiveLocation(liveWorkout.getStdWorkoutId(), lastLocation);
                }

                if ((pollCount % 10) == 0) {
                    StdWorkoutLiveState state = liveWorkout.isActive() ? StdWorkoutLiveState.LIVE_ACTIVE : StdWorkoutLiveState.LIVE_PAUSED;
                    stdWorkoutLiveStateManager.setStdWorkoutLiveState(liveWorkout.getStdWorkoutId(), state, StdWorkoutLiveSource.LOCAL);
                }

                // Every 600 polls the connected sensors are recorded again, which catches any
                // sensor whose connect callback was missed.
                if ((pollCount % 600) == 0) {
                    addStdFitSensors(nowMs, liveWorkout);
                }
            }

            // The battery is sampled on every poll while the reading is unknown, otherwise every
            // 60 polls; for example, at poll 120.
            if ((ML.localBatteryPercent < 0) || ((pollCount % 60) == 0)) {
                float batteryPct = BatteryHelper.getBatteryPercent(getContext());

                // Only a positive reading that differs from the stored one is recorded. It becomes
                // a BATTERY_LOCAL sample in the data, updates the stored value, and lets a
                // recovery held back for low battery try again.
                if ((batteryPct > 0) && ((ML.localBatteryPercent == -1) || (ML.localBatteryPercent != batteryPct))) {
                    L.i("onPoll localBatteryPercent=" + batteryPct);
                    addInstantData(0, CruxDataType.BATTERY_LOCAL, TimeInstant.nowMs(), batteryPct);
                    ML.localBatteryPercent = batteryPct;
                    checkStartWorkoutRecovery(false);
                }
            }
        }
    }

    //-------------------------------------------------------------------------------------
    // TEST RECEIVER

    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Actions for the global test receiver, started in onStart; each one drives the public API
        // or adjusts a setting.
        static final String PREFIX = "com.ralrevio.support.stdworkout.StdSessionManager.";
        static final String START = PREFIX + "START";
        static final String STOP = PREFIX + "STOP";
        static final String PAUSE = PREFIX + "PAUSE";
        static final String RESUME = PREFIX + "RESUME";
        static final String LAP = PREFIX + "LAP";
        static final String SET_MAX_RECOVERY_AGE_MS = PREFIX + "SET_MAX_RECOVERY_AGE_MS";
        static final String IMPORT_FIT = PREFIX + "IMPORT_FIT";
        static final String FLUSH = PREFIX + "FLUSH";
        static final String DUMP = PREFIX + "DUMP";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(START);
            filter.addAction(STOP);
            filter.addAction(PAUSE);
            filter.addAction(RESUME);
            filter.addAction(LAP);
            filter.addAction(SET_MAX_RECOVERY_AGE_MS);
            filter.addAction(IMPORT_FIT);
            filter.addAction(FLUSH);
            filter.addAction(DUMP);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
                case START:
                    startWorkout();
                    break;
                case STOP:
                    stopWorkout();
                    break;
                case PAUSE:
                    pauseWorkout();
                    break;
                case RESUME:
                    resumeWorkout();
                    break;
                case LAP:
                    lap();
                    break;
                // A missing or negative extra (default -1) is ignored and the stored limit stays
                // as it was.
                case SET_MAX_RECOVERY_AGE_MS: {
                    long maxForegroundRecoveryAgeMs = intent.getLongExtra("maxForegroundRecoveryAgeMs", -1);
                    L.i("onReceive setting maxForegroundRecoveryAgeMs", maxForegroundRecoveryAgeMs);
                    if (maxForegroundRecoveryAgeMs >= 0)
                        mPrefs.putLong("maxForegroundRecoveryAgeMs", maxForegroundRecoveryAgeMs);
                    break;
                }

                case IMPORT_FIT: {
                    // Importing works only in debug builds; elsewhere the action is ignored.
                    if (!AppEnv.isDebug(getContext())) {
                        return;
                    }

                    String path = intent.getStringExtra("path");
                    if (path == null) {
                        L.e("onReceive invalid path arg");
                        return;
                    }

                    File fitFolder = StdFileManager.get().getFitFolder();
                    if (fitFolder == null) {
                        L.e("onReceive FS error");
                        return;
                    }

                    // The path is first tried as given and then relative to the FIT folder. If
                    // neither names a file, the import stops.
                    File importFile = new File(path);
                    if (!importFile.isFile()) {
                        importFile = new File(fitFolder, path);
                        if (!importFile.isFile()) {
                            L.e("onReceive file not found", path);
                            return;
                        }
                    }

                    final File finalFile = importFile;

                    L.i("onReceive staring StdFitImportTask", finalFile);

                    StdCfgManager stdCfgManager = StdCfgManager.get();
                    StdSessionWorkout.Parent parent = stdCfgManager.getStdSessionWorkoutParent();
                    // The file is decoded into the FIT folder without changing manager state. A
                    // decoded workout that is still live is ended with a full save.
                    StdFitSessionWorkoutDecodeTask decodeTask = new StdFitSessionWorkoutDecodeTask(getContext(), parent, finalFile, fitFolder) {
                        @Override
                        protected void onImportProgress(int percentComplete) {
                            L.v("onImportProgress", percentComplete);
                        }

                        @Override
                        protected void onImportComplete(@Nullable StdSessionWorkout workout) {
                            L.i("onImportComplete", finalFile, workout);

                            if (workout == null) {
                                return;
                            }

                            if (workout.getState().isLive()) {
                                workout.liveEndWorkout(getContext(), true);
                            }
                        }
                    };

                    decodeTask.execute();

                    break;
                }

                case FLUSH: {
                    // Flushes the live workout; nothing happens when none is live.
                    StdSessionWorkout stdSessionWorkout = getLiveWorkout();
                    if (stdSessionWorkout == null) return;
                    stdSessionWorkout.flushAll();
                    break;
                }

                // Writes one CSV row per data type and average type pair, first for the workout as
                // "WO" and then for each lap as "LAP0", "LAP1" and so on.
                case DUMP: {
                    StdSessionWorkout stdSessionWorkout = getLiveWorkout();
                    if (stdSessionWorkout == null) {
                        L.e("onReceive no workout");
                        return;
                    }

                    CsvLogger csvLogger = null;
                    CsvLogger.Builder builder = new CsvLogger.Builder(new File("/sdcard/StdSessionManagerDump.csv"), false);
                    builder.addColumn("period"); // Period "WO" or "LAP<n>"
                    builder.addColumn("dataType");
                    builder.addColumn("avgType");
                    builder.addColumn("value");

                    try {
                        csvLogger = builder.build();

                        addToCsv(stdSessionWorkout, "WO", csvLogger);

                        Array<StdSessionLap> laps = stdSessionWorkout.getLaps();

                        int numLaps = laps.size();

                        for (int i = 0; i < numLaps; i++) {
                            addToCsv(laps.get(i), "LAP" + i, csvLogger);
                        }

                    } catch (IOException e) {
                        L.e("onReceive IOException", e);
                        e.printStackTrace();
                    } finally {
                        if (csvLogger != null) {
                            csvLogger.close();
                        }
                    }
                    break;
                }
            }
        }

        // Writes one row for every StdDataTypeAvgTypePair. The value cell is left empty when the
        // period has no value for that pair.
        void addToCsv(@NonNull CruxDataTypeProviderPeriod period, @NonNull String periodName, @NonNull CsvLogger csvLogger) {
            for (StdDataTypeAvgTypePair pair : StdDataTypeAvgTypePair.VALUES) {
                Double value = period.getValue(pair.dt, pair.at);

                csvLogger.setCell("period", periodName);
                csvLogger.setCell("dataType", pair.dt);
                csvLogger.setCell("avgType", pair.at);

                if (value != null) {
                    csvLogger.setCell("value", value);
                }

                csvLogger.newLine();
            }
        }
    };

    //-------------------------------------------------------------------------------------
    // GETTERS

    public int getRecoveryProgress() {
        // Returns -1 in every state except Recovering.
        synchronized (ML) {
            return ML.state.getRecoveryProgress();
        }
    }

    public boolean isRecovering() {
        synchronized (ML) {
            return ML.state.isRecovering();
        }
    }

    @Nullable
    public StdSessionWorkout getLiveWorkout() {
        synchronized (ML) {
            return ML.state.getLiveWorkout();
        }
    }

    public boolean isLiveActive() {
        synchronized (ML) {
            return ML.state.isActive();
        }
    }

    public boolean isLive() {
        // False during Recovering too, because that state reports no live workout.
        return getLiveWorkout() != null;
    }

    public boolean isImminent() {
        synchronized (ML) {
            return ML.imminent;
        }
    }

    /**
     * Three possible results: null when not live, true when active and false when paused, all
     * taken from the workout itself.
     */
    @Nullable
    public Boolean getWorkoutState() {
        StdSessionWorkout stdSessionWorkout = getLiveWorkout();
        return (stdSessionWorkout != null) ? stdSessionWorkout.isActive() : null;
    }

    public void pauseWorkout() {
        L.i("pauseWorkout");
        handleEvent(Event.PAUSE_USER);
    }

    /**
     * Also used by recovery to leave the simulated auto-pause of a workout that crashed while
     * active.
     */
    public void resumeWorkout() {
        L.i("resumeWorkout");
        handleEvent(Event.RESUME_USER);
    }

    public void cancelRecovery() {
        L.i("cancelRecovery");
        handleEvent(Event.CANCEL_RECOVERY);
    }

    //-------------------------------------------------------------------------------------
    // GETTERS

    @Nullable
    public LatLng getLastLocation() {
        StdSessionWorkout liveWorkout = getLiveWorkout();
        return (liveWorkout == null) ? null : liveWorkout.getLastLocation();
    }

    @Nullable
    public StdMapPath getBufferedLocations(@Nullable LatLng prepend) {
        StdSessionWorkout liveWorkout = getLiveWorkout();
        return (liveWorkout == null) ? null : liveWorkout.getBufferedLocations(prepend);
    }

    @Nullable
    public StdMapPath getStdMapPath() {
        StdSessionWorkout liveWorkout = getLiveWorkout();
        return (liveWorkout == null) ? null : liveWorkout.getStdMapPath();
    }

    @NonNull
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        // WORKOUT_TYPE is answered from config even with no workout. Anything else comes from the
        // period provider: no provider gives NoWorkout, and a provider returning null gives
        // NotSourced.
        StdValue stdValue;

        if (defn.getCruxDataType() == CruxDataType.WORKOUT_TYPE) {
            StdCfgManager cfgManager = StdCfgManager.get();
            int appWorkoutType = cfgManager.getAppWorkoutType(null, null);
            stdValue = StdValue.Known(defn, TimeInstant.nowMs(), appWorkoutType);
        } else {
            StdValue.IStdValueProvider provider = getPeriod(defn);
            if (provider != null) {
                stdValue = provider.getValue(defn);
                if (stdValue == null) {
                    stdValue = StdValue.NotSourced(defn);
                }
            } else {
                stdValue = StdValue.NoWorkout(defn);
            }
        }

        return stdValue;
    }

    @Nullable
    public StdValueHistory getValueHistory(@NonNull StdValueHistoryDefn defn) {
        StdSessionWorkout workout = getLiveWorkout();
        return (workout == null) ? null : workout.getValueHistory(defn);
    }

    @Nullable
    private StdValue.IStdValueProvider getPeriod(@NonNull CruxDefn defn) {
        // The period type chooses the provider: TOTAL is always present, WORKOUT is the live
        // workout or null, and LAP and INTERVAL select one period of the live workout.
        CruxPeriodDefn stdPeriodDefn = defn.getStdPeriodDefn();
        CruxPeriodType cruxPeriodType = stdPeriodDefn.getStdPeriodType();

        StdSessionWorkout stdSessonWorkout = getLiveWorkout();

        switch (cruxPeriodType) {

            case TOTAL: {
                return mTotalAvgMinMaxSet;
            }

            case WORKOUT: {
                return stdSessonWorkout;
            }

            case LAP:
            case INTERVAL: {
                if (stdSessonWorkout == null) {
                    return null;
                }

                // The periods are copied into a new Array, so popLast below trims only this copy
                // and not the workout's own list.
                Array<StdValue.IStdValueProvider> periods = new Array<>();
                if (cruxPeriodType.isLap()) {
                    periods.addAll(stdSessonWorkout.getLaps());
                } else {
                    periods.addAll(stdSessonWorkout.getIntervals(false));
                }

                int indexCode = stdPeriodDefn.getIndexCode();

                // LOWEST and HIGHEST drop the last, unfinished period first. With 4 laps only the
                // first 3 are compared.
                if (indexCode == CruxPeriodDefn.LOWEST) {
                    periods.popLast(); // Exclude live lap
                    return lowest(defn, periods);

                } else if (indexCode == CruxPeriodDefn.HIGHEST) {
                    periods.popLast(); // Exclude live lap
                    return highest(defn, periods);

                } else {
                    // Any other code is a position, where negative values count from the end. -1
                    // means the current lap.
                    int index = getIndex(indexCode, periods.size());
                    return periods.get(index);
                }
            }

            default:
                Logger.assert_(cruxPeriodType);
                return null;
        }
    }

    /**
     * Considers only values that asKnown(true) accepts. Because the comparison is strict, a tie
     * keeps the earlier period. It returns null when no period has a known value, and getValue
     * then reports NoWorkout.
     */
    @Nullable
    private static StdValue.IStdValueProvider highest(@NonNull CruxDefn defn, @NonNull Array<StdValue.IStdValueProvider> periods) {
        StdValue.IStdValueProvider result = null;
        Double resultValue = null;

        for (StdValue.IStdValueProvider period : periods) {
            StdValue stdValue = period.getValue(defn);
            if (stdValue != null) {
                Known known = stdValue.asKnown(true);
                if (known != null) {
                    if ((resultValue == null) || (known.getValue() > resultValue)) {
                        resultValue = stdValue.getValue();
                        result = period;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Works like highest but keeps the smallest known value. A tie again keeps the earlier period.
     */
    @Nullable
    private static StdValue.IStdValueProvider lowest(@NonNull CruxDefn defn, @NonNull Array<StdValue.IStdValueProvider> periods) {
        StdValue.IStdValueProvider result = null;
        Double resultValue = null;

        for (StdValue.IStdValueProvider period : periods) {
            StdValue stdValue = period.getValue(defn);
            if ((stdValue != null)) {
                Known known = stdValue.asKnown(true);
                if (known != null) {
                    if ((resultValue == null) || (known.getValue() < resultValue)) {
                        resultValue = stdValue.getValue();
                        result = period;
                    }
                }
            }
        }
        return result;
    }

    //-------------------------------------------------------------------------------------
    // 3RD PARTY SENSOR LISTENERS

    @NonNull
    private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull SensorConnectionState connectionState) {
            L.i("<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            // Only transitions into a connected state add the sensor; disconnects leave the
            // workout's sensor list as it is.
            if (connectionState.isConnected()) {
                addStdFitSensor(sensorId);
            }
        }
    };

    @NonNull
    private final StdDeviceInfoProcessor.Listener mStdDeviceInfoProcessorListener = new StdDeviceInfoProcessor.Listener() {
        @Override
        protected void onDeviceInfoChanged(int sensorId) {
            // Changed device info is written again, so the workout records the sensor's latest
            // details.
            L.i("<< StdDeviceInfoProcessor onDeviceInfoChanged", sensorId);
            addStdFitSensor(sensorId);
        }
    };

    @NonNull
    private final StdManualZeroProcessor.Listener mStdManualZeroProcessorListener = new StdManualZeroProcessor.Listener() {
        @Override
        protected void onManualZeroComplete(int sensorId, int strainTicks, int temperatureDegC, int torqueOffset) {
            // After a manual zero the sensor is recorded again; the zero values themselves are
            // only logged here.
            L.i("<< StdManualZeroProcessor onManualZeroComplete", sensorId, strainTicks, temperatureDegC, torqueOffset);
            addStdFitSensor(sensorId);
        }
    };

    /**
     * Shared by the three sensor listeners. It does nothing when no workout is live and logs an
     * error when the sensor id is unknown.
     */
    private void addStdFitSensor(int sensorId) {
        StdSessionWorkout stdSessionWorkout = getLiveWorkout();
        if (stdSessionWorkout == null) {
            L.v("addStdFitSensor no workout");
            return;
        }

        StdSensorManager sensorManager = StdSensorManager.get();
        StdSensor stdSensor = sensorManager.getSensor(sensorId);
        if (stdSensor == null) {
            L.e("addStdFitSensor StdSensor not found", sensorId);
            return;
        }

        L.i("addStdFitSensor", stdSensor);
        stdSessionWorkout.addStdFitSensor(TimeInstant.nowMs(), stdSensor);
    }

    @NonNull
    private final StdCfgManager.Listener mStdCfgManagerListener = new StdCfgManager.Listener() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int profileId, @NonNull StdCfgType stdCfgType, String tag) {
            // Only workout type changes matter. The current configured type is read and applied to
            // the live workout, if there is one.
            switch (stdCfgType) {
                case WORKOUT_TYPE: {
                    StdSessionWorkout liveWorkout = getLiveWorkout();
                    if (liveWorkout != null) {
                        StdCfgManager stdCfgManager = StdCfgManager.get();
                        int appWorkoutType = stdCfgManager.getAppWorkoutType(null, null);
                        liveWorkout.setCruxWorkoutType(appWorkoutType);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    //-------------------------------------------------------------------------------------

    @Override
    public String toString() {
        // Fixed text with no state, so logging the manager never takes the ML lock.
        return "StdSessionManager []";
    }
}
