/*
 * Records one live workout session. Sensor deltas and instants arrive through addDelta and
 * addInstant, either directly or via the callback object given to the heart-rate, power and fuel
 * processors. Each one goes to the optional FIT builder and, while the last interval is active, is
 * folded into the workout-wide, custom, last-lap and last-interval avg/min/max sets. The lap list
 * gets its first lap in the constructor and is only ever appended to. liveLap, livePause,
 * liveResume and liveEndWorkout change the last lap, persist workout, lap and interval DAOs, and
 * mirror the event into the FIT file. Workout numbers come from a static counter that is seeded
 * from the database on first use, and time comes from an injectable provider or the system clock.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.Mesg;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.jalsalix.plus.nikefuelengine.ActivityType;
import com.jalsalix.plus.nikefuelengine.BodyMetrics;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.common.util.NumberUtils;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.analysis.NikeFuelHelper;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.map.StdMapPath;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class StdSessionWorkout implements StdPeriod, StdValue.IStdValueProvider, StdWorkout {

    /**
     * Static logger, so checkInitNextWorkoutId can log before any instance exists.
     */
    private static final Logger sLogger = new Logger("StdSessionWorkout");

    /**
     * -1 means the counter has not been seeded yet; checkInitNextWorkoutId replaces it with the
     * last stored workout id + 1, or 1 when none is stored.
     */
    private static final AtomicInteger sNextWorkoutId = new AtomicInteger(-1);

    //-----------------------------------------------------------------------------------------

    public interface Parent extends StdSessionLap.Parent {

        @NonNull
        Context getContext();

        double getAgeYears();

        /**
         * The heart-rate and bb zone definitions go to the heart-rate processor and the power
         * zones to the power processor; the heart-rate and power zones are also written into the
         * FIT file at start.
         */
        @NonNull
        ZoneTracker.ZoneDef[] getBbZoneDefs();

        @NonNull
        ZoneTracker.ZoneDef[] getPwrZoneDefs();

        @NonNull
        ZoneTracker.ZoneDef[] getHrZoneDefs();

        int getHrMaxBpm();

        @NonNull
        Distance getHeight();

        @NonNull
        Weight getWeight();

        boolean isMale();

        int getLifestyle();
    }

    //-----------------------------------------------------------------------------------------

    @NonNull
    private final CopyOnWriteArrayList<StdSessionLap> mLaps = new CopyOnWriteArrayList<>();

    /**
     * A copy-on-write set, so the loops in addDelta and addInstant can iterate while other code
     * adds or removes sets; adding the same set twice keeps one entry, and liveEndWorkout clears
     * the set.
     */
    @NonNull
    private final CopyOnWriteArraySet<StdDataAvgMinMaxSet> mCustomAvgMinMaxSets = new CopyOnWriteArraySet<>();

    @NonNull
    private final Logger mLogger;

    @NonNull
    private final Parent mParent;

    @NonNull
    private final StdWorkoutId mStdWorkoutId;

    /**
     * Not final: setCruxWorkoutType changes it mid-workout and pushes the new type to the
     * processors and the FIT file.
     */
    private int mCruxWorkoutType;

    /**
     * When null, getName falls back to the localized workout-type string in upper case.
     */
    @Nullable
    private String mWorkoutName;

    @NonNull
    private final StdSessionNormalizedPowerHelper mStdSessionNormalizedPowerHelper;

    @NonNull
    private final StdSessionProcessorHeartrate mStdSessionProcessorHeartrate;

    @NonNull
    private final StdSessionProcessorPower mStdSessionProcessorPower;

    @NonNull
    private final StdSessionProcessorNikeFuel mStdSessionProcessorNikeFuel;

    @NonNull
    private final StdDataAvgMinMaxSet mWorkoutAvgMinMaxSet;

    /**
     * The callback shared by all three processors; the values they derive re-enter through
     * addDelta and addInstant, so they are recorded and aggregated exactly like raw sensor data.
     */
    @NonNull
    private final StdSessionProcessor.Parent mStdSessionProcessorParent = new StdSessionProcessor.Parent() {
        @Override
        public void onNewDelta(int sensorId, @NonNull CruxDataType accumType, long timeMs_sys, long deltaMs_sys, long deltaMs_sensor, double deltaEvents) {
            StdSessionWorkout.this.addDelta(sensorId, accumType, timeMs_sys, deltaMs_sys, deltaMs_sensor, deltaEvents);
        }

        @Override
        public void onNewInstant(int sensorId, @NonNull CruxDataType datumType, long timeMs, double value) {
            StdSessionWorkout.this.addInstant(sensorId, datumType, timeMs, value);
        }
    };

    //-----------------------------------------------------------------------------------------

    public static interface StdSessionWorkoutTimeProvider {

        public long getTimeMs();

    }

    /**
     * When null, getTimeMs uses the system clock; setTimeNowProvider replaces it.
     */
    private StdSessionWorkoutTimeProvider mStdSessionWorkoutTimeProvider = null;

    /**
     * Null when the constructor got no fitFile; every use checks for null first.
     */
    @Nullable
    private final StdFitBuilder mStdFitBuilder;

    /**
     * Null when no deltasFile was given; it is started in the constructor and stopped by
     * liveEndWorkout.
     */
    private final StdFitDeltaBuilderLive mStdFitDeltaBuilderLive;

    /**
     * The history helper reads values back through getValue(CruxDefn), so histories hold
     * workout-period values only.
     */
    @NonNull
    private final StdValueHistoryHelper mStdValueHistoryHelper = new StdValueHistoryHelper() {
        @NonNull
        @Override
        protected StdValue getValue(@NonNull CruxDefn cruxDefn) {
            return StdSessionWorkout.this.getValue(cruxDefn);
        }
    };

    /**
     * Starts ACTIVE; only livePause, liveResume and liveEndWorkout change it.
     */
    @NonNull
    private StdSessionWorkoutState mStdSessionWorkoutState = StdSessionWorkoutState.ACTIVE;

    /**
     * The order of steps matters: the workout number must exist before the logger and id are
     * built, and the first lap must be in mLaps before the async commit, which reads the start
     * time from mLaps.get(0) and the last lap and interval.
     */
    public StdSessionWorkout(@NonNull Parent parent,
                             long startTimeMs,
                             int cruxWorkoutType,
                             @Nullable String workoutName,
                             @Nullable File fitFile,
                             @Nullable File deltasFile) {

        // For example, 12345678 ms becomes 12345000 ms, so the workout and its first lap start on
        // a whole second.
        startTimeMs = NumberUtils.roundDownTo(startTimeMs, 1000L); // Round down to the second

        int workoutNum;

        // Seeding and taking the next number happen under one lock, so two workouts built at the
        // same time never get the same number; the nested synchronized in checkInitNextWorkoutId
        // re-enters the same monitor.
        synchronized (sNextWorkoutId) {
            checkInitNextWorkoutId();
            workoutNum = sNextWorkoutId.getAndIncrement();
        }

        mLogger = new Logger("StdSessionWorkout-" + workoutNum);

        mParent = parent;

        final int ftp = parent.getFtp();

        // The same app token goes into both the workout id and the FIT file header.
        final String deviceId = StdDeviceIdManager.get().getAppToken();
        mStdWorkoutId = new StdWorkoutId(deviceId, workoutNum);
        mCruxWorkoutType = cruxWorkoutType;
        mWorkoutName = workoutName;

        // Normalized-power CSV logging is on only when that configuration file exists; otherwise
        // the helper gets a null file.
        final File logFile = StdFileManager.isSdCfgFileExists("cfg_StdSessionBikePowerCalculator_LogToCsv") ?
                StdFileManager.get().getLogFile("StdSessionNormalizedPowerHelper.csv", true) : null;

        // The override passes each 30-second moving-average power to whatever lap is last at the
        // time of the call, so it follows laps started later.
        mStdSessionNormalizedPowerHelper = new StdSessionNormalizedPowerHelper(ftp, logFile) {

            @Override
            protected void onPwrMa30Sec(long timeMs, double value) {
                super.onPwrMa30Sec(timeMs, value);
                StdSessionWorkout.this.getLastLap().addPwrMa30Sec(timeMs, value);
            }
        };

        final Weight weight = parent.getWeight();

        mStdSessionProcessorHeartrate = new StdSessionProcessorHeartrate(mStdSessionProcessorParent,
                parent.getHrZoneDefs(), parent.getBbZoneDefs(),
                parent.getHrMaxBpm(), parent.isMale(), weight, parent.getAgeYears(),
                parent.getHeight(), parent.getLifestyle(), cruxWorkoutType);

        mStdSessionProcessorPower = new StdSessionProcessorPower(mStdSessionProcessorParent, parent.getPwrZoneDefs(),
                ftp, weight.asKg());

        // Body metrics come from the configuration manager, not from Parent.
        final BodyMetrics bodyMetrics = NikeFuelHelper.createBodyMetrics(StdCfgManager.get());

        // Enum valueOf throws IllegalArgumentException if the returned activity name is not an
        // ActivityType constant.
        mStdSessionProcessorNikeFuel = new StdSessionProcessorNikeFuel(mStdSessionProcessorParent,
                ActivityType.valueOf(CruxWorkoutType.getNikeFuelRateActivity(cruxWorkoutType)),
                bodyMetrics);

        // The workout-wide set takes its active duration and current time from this workout, so
        // its averages span all laps.
        mWorkoutAvgMinMaxSet = new StdDataAvgMinMaxSet(parent, "workout") {
            @Override
            protected long getActiveDurationMs() {
                return StdSessionWorkout.this.getActiveDurationMs();
            }

            @Override
            protected long getTimeMs() {
                return StdSessionWorkout.this.getTimeMs();
            }
        };

        // The FIT file is opened, then gets the start record and both zone tables, all stamped
        // with the rounded start time; getName() works here because mWorkoutName and mParent are
        // already set.
        if (fitFile != null) {
            mStdFitBuilder = new StdFitBuilder();
            final StdFitFile stdFitFile = new StdFitFile(fitFile, deviceId, workoutNum, TimeInstant.fromMs(startTimeMs), cruxWorkoutType);
            mStdFitBuilder.open(stdFitFile);
            mStdFitBuilder.startWorkout(startTimeMs, deviceId, workoutNum, cruxWorkoutType, getName());
            mStdFitBuilder.setHrZones(startTimeMs, parent.getHrZoneDefs());
            mStdFitBuilder.setPwrZones(startTimeMs, parent.getPwrZoneDefs());
        } else {
            mStdFitBuilder = null;
        }

        if (deltasFile != null) {
            mStdFitDeltaBuilderLive = new StdFitDeltaBuilderLive(this, deltasFile);
            mStdFitDeltaBuilderLive.start();
        } else {
            mStdFitDeltaBuilderLive = null;
        }

        // The first lap has no previous lap, and its start time defines getStartTimeMs for the
        // whole workout.
        mLaps.add(new StdSessionLap(mParent, this, startTimeMs, null));

        // Committed on a thread-pool thread so the constructor does not wait on the database.
        commitStdPeriodDaosAsync("start");
    }

    //-----------------------------------------------------------------------------------------

    public void addCustomAvgMinMaxSet(@NonNull StdDataAvgMinMaxSet customAvgMinMaxSet) {
        mCustomAvgMinMaxSets.add(customAvgMinMaxSet);
        mLogger.v("addCustomAvgMinMaxSet", mCustomAvgMinMaxSets.size(), "remaining");
    }

    /**
     * Handles an accumulated change in a counter-type value for one sensor over deltaMs; the FIT
     * file gets every delta, and the aggregators and processors get it only while active.
     */
    public void addDelta(int sensorId, @NonNull CruxDataType accumType,
                         long timeMs_sys, long deltaMs_sys, long deltaMs_sensor, double deltaEvents) {
        // Active is read once, so the FIT record and all aggregators agree even if the state
        // changes during the call.
        final boolean active = isActive();

        // Negative deltas are only logged; the value still flows on to the consumers below.
        if ((deltaEvents < 0) || (deltaMs_sys < 0) || (deltaMs_sensor < 0)) {
            mLogger.e("addDelta negatives sensorId=", sensorId, "accumType=", accumType,
                    "timeMs=", timeMs_sys, "deltaMs_sys=", deltaMs_sys, "deltaMs_sensor=", deltaMs_sensor,
                    "deltaEvents=", deltaEvents, "active=", active);
        } else {
            mLogger.isv();
        }

        if (mStdFitBuilder != null) {
            // While paused the FIT file still gets a record at this time but with zero events, so
            // paused counts do not accumulate there.
            mStdFitBuilder.add_Dy(sensorId, accumType, timeMs_sys, active ? deltaEvents : 0);
        }

        if (active) {
            mStdSessionProcessorPower.addDelta(sensorId, accumType, timeMs_sys, deltaMs_sys, deltaMs_sensor, deltaEvents);

            mWorkoutAvgMinMaxSet.addDelta(accumType, deltaMs_sys, deltaMs_sensor, deltaEvents);

            for (StdDataAvgMinMaxSet customAvgMinMaxSet : mCustomAvgMinMaxSets) {
                customAvgMinMaxSet.addDelta(accumType, deltaMs_sys, deltaMs_sensor, deltaEvents);
            }

            // Lap and interval are looked up on each call, so a delta lands in whichever lap or
            // interval is current after a liveLap.
            getLastLap().addDelta(accumType, deltaMs_sys, deltaMs_sensor, deltaEvents);

            getLastInterval().addDelta(accumType, deltaMs_sys, deltaMs_sensor, deltaEvents);

            mStdSessionProcessorHeartrate.addDelta(sensorId, accumType, timeMs_sys, deltaMs_sys, deltaMs_sensor, deltaEvents);
        }
    }

    /**
     * Public entry point: passing true lets the value also reach the last lap and interval.
     */
    public void addInstant(int sensorId, @NonNull CruxDataType datumType, long timeMs, double value) {
        addInstant(sensorId, datumType, timeMs, value, true);
    }

    /**
     * Sensor descriptions only go to the FIT file and are dropped when there is none.
     */
    public void addStdFitSensor(long timeMs, @NonNull StdFitSensor stdFitSensor) {
        if (mStdFitBuilder != null) {
            mStdFitBuilder.addStdFitSensor(timeMs, stdFitSensor);
        }
    }

    @Override
    public boolean contains(@NonNull CruxDataType cruxDataType) {
        return mWorkoutAvgMinMaxSet.contains(cruxDataType);
    }

    public void flushAll() {
        if (mStdFitBuilder != null) {
            mStdFitBuilder.flushAll();
        }
    }

    public void flushOld() {
        if (mStdFitBuilder != null) {
            mStdFitBuilder.flushOld();
        }
    }

    /**
     * Summed over all laps: for example, laps of 600000 and 300000 active ms give 900000.
     */
    @Override
    public long getActiveDurationMs() {
        long activeDurationMs = 0;
        for (StdSessionLap lap : mLaps) {
            activeDurationMs += lap.getActiveDurationMs();
        }
        return activeDurationMs;
    }

    /**
     * Returns null when no FIT file is being written.
     */
    @Nullable
    public StdMapPath getBufferedLocations(@Nullable LatLng latLng) {
        if (mStdFitBuilder != null) {
            return mStdFitBuilder.getBufferedLocations(latLng);
        } else {
            return null;
        }
    }

    @Override
    @NonNull
    public CruxPeriodType getCruxPeriodType() {
        return CruxPeriodType.WORKOUT;
    }

    @Override
    public int getCruxWorkoutType() {
        return mCruxWorkoutType;
    }

    /**
     * Read from Parent on every call, so it reflects the current zone definitions rather than
     * those used at start.
     */
    public int getPwrZoneCount() {
        return mParent.getPwrZoneDefs().length;
    }

    /**
     * The heart-rate processor, the fuel processor and the FIT file (stamped with the current
     * time) get the new type; the power processor keeps the type it was built with.
     */
    public void setCruxWorkoutType(int cruxWorkoutType) {
        mLogger.v("setCruxWorkoutType", cruxWorkoutType);
        mCruxWorkoutType = cruxWorkoutType;
        mStdSessionProcessorHeartrate.setStdWorkoutType(cruxWorkoutType);
        mStdSessionProcessorNikeFuel.setStdWorkoutType(cruxWorkoutType);

        if (mStdFitBuilder != null) {
            mStdFitBuilder.setStdWorkoutType(getTimeMs(), cruxWorkoutType);
        }
    }

    @Override
    @NonNull
    public String getDeviceId() {
        return mStdWorkoutId.getAppToken();
    }

    @Override
    public int getFtp() {
        return mParent.getFtp();
    }

    /**
     * Counts intervals across every lap, resting ones included.
     */
    @Override
    public int getIntervalCount() {
        int intervalCount = 0;
        for (StdSessionLap lap : mLaps) {
            intervalCount += lap.getIntervalCount();
        }
        return intervalCount;
    }

    /**
     * -1 because the workout period is not itself a lap or an interval.
     */
    @Override
    public int getIntervalIndex() {
        return -1;
    }

    @Override
    public int getLapCount() {
        return mLaps.size();
    }

    @Override
    public int getLapIndex() {
        return -1;
    }

    /**
     * Never fails on an empty list, because the constructor adds a lap and nothing removes one.
     */
    @NonNull
    public StdSessionLap getLastLap() {
        return mLaps.get(mLaps.size() - 1);
    }

    @Nullable
    public LatLng getLastLocation() {
        return mStdValueHistoryHelper.getLastLocation();
    }

    @Override
    @NonNull
    public String getName() {
        if (mWorkoutName != null) {
            return mWorkoutName;
        } else {
            return CruxWorkoutTypeUtils.getString(mParent.getContext(), getCruxWorkoutType()).toUpperCase(Locale.getDefault());
        }
    }

    @NonNull
    public Parent getParent() {
        return mParent;
    }

    /**
     * For example, a total of 3600000 ms and 3300000 active ms give 300000 paused ms.
     */
    @Override
    public long getPausedDurationMs() {
        return getTotalDurationMs() - getActiveDurationMs();
    }

    /**
     * The workout keeps no per-sample store, so sample access throws.
     */
    @Override
    public int getSampleCount() {
        throw new AssertionError("Not supported");
    }

    @Override
    public int getSamplePeriodSec() {
        return 1;
    }

    @Override
    @NonNull
    public TimeInstant getStartTime() {
        return TimeInstant.fromMs(getStartTimeMs());
    }

    /**
     * The first lap's start is the constructor's start time rounded down to the second.
     */
    @Override
    public long getStartTimeMs() {
        return mLaps.get(0).getStartTimeMs();
    }

    @NonNull
    public StdSessionWorkoutState getState() {
        return mStdSessionWorkoutState;
    }

    @Nullable
    public StdMapPath getStdMapPath() {
        return mStdValueHistoryHelper.getStdMapPath();
    }

    /**
     * The index runs over every interval, resting ones included, in lap order, which matches
     * indexOf(StdSessionInterval).
     */
    @Override
    @NonNull
    public StdPeriod getStdPeriodInterval(int intervalIndex) {
        return getIntervals(true).get(intervalIndex);
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodLap(int lapIndex) {
        return mLaps.get(lapIndex);
    }

    @Override
    @NonNull
    public StdPeriod getStdPeriodWorkout() {
        return this;
    }

    @Override
    @NonNull
    public StdWorkoutId getStdWorkoutId() {
        return mStdWorkoutId;
    }

    /**
     * Runs from the first lap's start to the end of the last interval.
     */
    @Override
    public long getTotalDurationMs() {
        return getEndTimeMs() - getStartTimeMs();
    }

    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType datumType) {
        return getValue(datumType, CruxAvgType.LAST);
    }

    @Override
    public double getValue(@NonNull CruxDataType datumType, double defaultValue) {
        return getValue(datumType, CruxAvgType.LAST, defaultValue);
    }

    /**
     * Turns a null lookup into the caller's default.
     */
    @Override
    public double getValue(@NonNull CruxDataType datumType, @NonNull CruxAvgType cruxAvgType, double defaultValue) {
        final Double value = getValue(datumType, cruxAvgType);
        return value != null ? value : defaultValue;
    }

    /**
     * Only definitions with an avg type and a WORKOUT period are answered; anything else trips the
     * assertion and yields a Nonsense value.
     */
    @Override
    @NonNull
    public StdValue getValue(@NonNull CruxDefn cruxDefn) {
        final CruxDataType cruxDataType = cruxDefn.getCruxDataType();
        final CruxAvgType cruxAvgType = cruxDefn.getCruxAvgType();
        final CruxPeriodDefn stdPeriodDefn = cruxDefn.getStdPeriodDefn();

        if ((cruxAvgType == null) || (stdPeriodDefn == null) || (stdPeriodDefn.getStdPeriodType() != CruxPeriodType.WORKOUT)) {
            Logger.assert_(cruxDefn);
            return StdValue.Nonsense(cruxDefn);
        }

        switch (cruxDataType) {
            case WORKOUT_TYPE:
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case LAP_INDEX:
            case INTERVAL_INDEX:
            case TIME:
                // These types are computed here and stamped with the current time; a null, such as
                // TIME with an avg type that is neither first nor last, gives NotSourced.
                final Double value = getValue(cruxDataType, cruxAvgType);
                if (value != null) {
                    return StdValue.Known(cruxDefn, getTimeMs(), value);
                } else {
                    return StdValue.NotSourced(cruxDefn);
                }
            default:
                return mWorkoutAvgMinMaxSet.getValue(cruxDefn);
        }
    }

    /**
     * LAP_INDEX and INTERVAL_INDEX return counts, so with 3 laps LAP_INDEX is 3.0; TIME gives the
     * start for a first-type avg and the end for a last-type avg, and any other avg type gives
     * null.
     */
    @Override
    @Nullable
    public Double getValue(@NonNull CruxDataType datumType, @NonNull CruxAvgType avgType) {
        switch (datumType) {
            case WORKOUT_TYPE:
                return (double) mCruxWorkoutType;
            case DURATION_ACTIVE:
                return (double) getActiveDurationMs();
            case DURATION_PAUSED:
                return (double) getPausedDurationMs();
            case DURATION_TOTAL:
                return (double) getTotalDurationMs();
            case LAP_INDEX:
                return (double) getLapCount();
            case INTERVAL_INDEX:
                return (double) getIntervalCount();
            case TIME:
                if (avgType.isFirst()) {
                    return (double) getStartTimeMs();
                } else if (avgType.isLast()) {
                    return (double) getEndTimeMs();
                } else {
                    return null;
                }
            default:
                return mWorkoutAvgMinMaxSet.getValue(datumType, avgType);
        }
    }

    @Nullable
    public StdValueHistory getValueHistory(@NonNull StdValueHistoryDefn historyDefn) {
        return mStdValueHistoryHelper.getValueHistory(historyDefn);
    }

    @NonNull
    public StdDataAvgMinMaxSet getWorkoutAvgMinMaxSet() {
        return mWorkoutAvgMinMaxSet;
    }

    @Override
    public int getWorkoutId() {
        return mStdWorkoutId.getWorkoutNum();
    }

    /**
     * Follows the last interval's own state, not mStdSessionWorkoutState, so aggregation is gated
     * by the lap and interval logic.
     */
    public boolean isActive() {
        return getLastInterval().isActive();
    }

    /**
     * Ends the last lap, persists, finishes the FIT file, stops the delta builder and marks the
     * workout COMPLETE; full only controls whether a FIT stop record is written.
     */
    public void liveEndWorkout(@Nullable Context context, boolean full) {
        final long timeMs = getTimeMs();
        mLogger.i("liveEndWorkout", timeMs, "full=" + full);

        // Rounded up, unlike lap, pause and resume: 12345678 ms becomes 12346000 ms, so the end
        // never falls before the last recorded second.
        final long endTimeMs = NumberUtils.roundUpTo(timeMs, 1000L);

        // The lap is ended before the commit so the stored rows carry the end time.
        getLastLap().endLap(endTimeMs);

        commitStdPeriodDaos("end");

        if (mStdFitBuilder != null) {
            // The stop record is written only on a full stop, but the file is closed either
            // way.
            if (full) {
                mStdFitBuilder.stopWorkout(endTimeMs, this, getLastLap());
            }
            mStdFitBuilder.close(context);
        }

        if (mStdFitDeltaBuilderLive != null) {
            mStdFitDeltaBuilderLive.stop();
        }

        mStdSessionWorkoutState = StdSessionWorkoutState.COMPLETE;

        mStdSessionNormalizedPowerHelper.close();

        // Custom sets stop receiving data once the workout is over.
        mCustomAvgMinMaxSets.clear();
    }

    /**
     * The old lap's end and the new lap's start share one rounded time, so laps meet without a
     * gap.
     */
    public void liveLap() {
        final long lapTimeMs = NumberUtils.roundDownTo(getTimeMs(), 1000L);
        mLogger.i("liveLap", lapTimeMs);

        final StdSessionLap oldLap = getLastLap();

        oldLap.endLap(lapTimeMs);

        // Committed before the new lap is added so the last-lap row saved is the finished old lap;
        // the second commit then saves the new lap and its first interval.
        commitStdPeriodDaos("lap pre");

        final StdSessionLap newLap = new StdSessionLap(mParent, this, lapTimeMs, oldLap);
        mLaps.add(newLap);

        commitStdPeriodDaos("lap post");

        // The FIT lap record is written after both commits, using the finished old lap.
        if (mStdFitBuilder != null) {
            mStdFitBuilder.lapWorkout(lapTimeMs, oldLap);
        }
    }

    /**
     * userInitiated picks PAUSED_USER or PAUSED_AUTO and is also passed to the FIT pause record.
     */
    public void livePause(boolean userInitiated) {
        final long timeMs = NumberUtils.roundDownTo(getTimeMs(), 1000L);
        mLogger.i("livePause", timeMs);

        getLastLap().livePause(timeMs);

        commitStdPeriodDaos("pause");

        if (mStdFitBuilder != null) {
            mStdFitBuilder.pauseWorkout(timeMs, userInitiated);
        }

        mStdSessionWorkoutState = userInitiated ? StdSessionWorkoutState.PAUSED_USER : StdSessionWorkoutState.PAUSED_AUTO;
    }

    /**
     * Always returns to ACTIVE, whether the pause was user or automatic.
     */
    public void liveResume(boolean userInitiated) {
        final long timeMs = NumberUtils.roundDownTo(getTimeMs(), 1000L);
        mLogger.i("liveResume", timeMs);

        getLastLap().liveResume(timeMs);

        commitStdPeriodDaos("resume");

        if (mStdFitBuilder != null) {
            mStdFitBuilder.resumeWorkout(timeMs, userInitiated);
        }

        mStdSessionWorkoutState = StdSessionWorkoutState.ACTIVE;
    }

    @Override
    public boolean loop(@NonNull StdSample.Looper looper) {
        throw new AssertionError("Not supported");
    }

    /**
     * Called on each poll: the FIT builder flushes up to timeMs, value histories sample, and the
     * fuel processor updates.
     */
    public void onPoll(long timeMs) {
        if (mStdFitBuilder != null) {
            mStdFitBuilder.flush(timeMs);
        }

        mStdValueHistoryHelper.onPoll(timeMs);

        mStdSessionProcessorNikeFuel.onPoll(timeMs);
    }

    /**
     * Merges another period's values into the workout-wide set.
     */
    public void putValues(@NonNull StdPeriod fromPeriod) {
        mWorkoutAvgMinMaxSet.putValues(fromPeriod);
    }

    /**
     * Only logs an error; nothing is refreshed.
     */
    @Override
    public void refreshStdPeriods() {
        mLogger.e("refreshStdPeriods not supported");
    }

    public void removeCustomAvgMinMaxSet(@NonNull StdDataAvgMinMaxSet customAvgMinMaxSet) {
        mCustomAvgMinMaxSets.remove(customAvgMinMaxSet);
        mLogger.v("removeCustomAvgMinMaxSet", mCustomAvgMinMaxSets.size(), "remaining");
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    @NonNull
    public StdSessionWorkout setTimeNowProvider(@Nullable StdSessionWorkoutTimeProvider provider) {
        mStdSessionWorkoutTimeProvider = provider;
        return this;
    }

    public void setWorkoutName(@NonNull String newName) {
        mWorkoutName = newName;
    }

    //-----------------------------------------------------------------------------------------
    //  Java Object paradigm
    //-----------------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "StdSessionWorkout [" + mStdWorkoutId + " " + mStdSessionWorkoutState + "]";
    }

    //-----------------------------------------------------------------------------------------
    //  Non API
    //-----------------------------------------------------------------------------------------


    protected final long getTimeMs() {
        // Every timestamp taken by the live methods and the avg sets comes through here, so a
        // provider can replay or simulate time.
        if (mStdSessionWorkoutTimeProvider != null) {
            return mStdSessionWorkoutTimeProvider.getTimeMs();
        } else {
            return TimeInstant.nowMs();
        }
    }

    /**
     * FIT messages are dropped when no FIT file is open.
     */
    void addMesg(long timeMs, @NonNull Mesg mesg) {
        if (mStdFitBuilder != null) {
            mStdFitBuilder.add(timeMs, mesg);
        }
    }

    /**
     * Gets or creates the workout row, fills it from this period and commits it, then has the last
     * lap and last interval commit their own rows; it runs on the calling thread and returns the
     * three DAOs in the order workout, lap, interval.
     */
    final StdPeriodDao[] commitStdPeriodDaos(@NonNull String hint) {
        mLogger.i("commitStdPeriodDaos", hint);

        final long timeStartMs = TimePeriod.upTimeMs();

        final StdPeriodDao workoutDao = getStdPeriodDao();
        workoutDao.populateFromStdPeriod(this);
        workoutDao.commit();

        final StdPeriodDao lapDao = getLastLap().commitStdPeriodDao();
        final StdPeriodDao intervalDao = getLastInterval().commitStdPeriodDao();

        mLogger.i("commitStdPeriodDaos", hint, "took", TimePeriod.upTimeElapsedMs(timeStartMs), "ms");

        return new StdPeriodDao[]{workoutDao, lapDao, intervalDao};
    }

    /**
     * Same commit run on the AsyncTask thread pool; the anonymous task holds this workout until it
     * finishes.
     */
    @SuppressLint("StaticFieldLeak")
    final void commitStdPeriodDaosAsync(@NonNull final String hint) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                StdSessionWorkout.this.commitStdPeriodDaos(hint);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each lap appends to one shared array, so intervals come out in lap order.
     */
    @NonNull
    Array<StdSessionInterval> getIntervals(boolean includeResting) {
        Array<StdSessionInterval> result = new Array<>();
        for (StdSessionLap lap : mLaps) {
            lap.getIntervals(includeResting, result);
        }
        return result;
    }

    @NonNull
    Array<StdSessionLap> getLaps() {
        // A copy, so callers can change the result without touching mLaps.
        return new Array<>(mLaps); // Copy
    }


    /**
     * The position counts resting intervals, matching getStdPeriodInterval; a missing interval
     * throws AssertionError instead of returning -1.
     */
    int indexOf(StdSessionInterval interval) {
        final int indexOf = getIntervals(true).indexOf(interval);

        if (indexOf == -1) {
            throw new AssertionError("Not found " + interval);
        }

        return indexOf;
    }

    int indexOf(StdSessionLap lap) {
        final int indexOf = mLaps.indexOf(lap);
        if (indexOf == -1) {
            throw new AssertionError("Not found " + lap);
        }
        return indexOf;
    }

    //-----------------------------------------------------------------------------------------
    //  Non API
    //-----------------------------------------------------------------------------------------

    private void addInstant(int sensorId, @NonNull CruxDataType datumType, long timeMs, double value, boolean justRecordedLastIntervalOrLap) {
        // The FIT file gets every instant, even while paused; justRecordedLastIntervalOrLap false
        // keeps derived values out of the lap and interval sets.
        if (mStdFitBuilder != null) {
            mStdFitBuilder.add(sensorId, datumType, timeMs, value);
        }

        final boolean active = isActive();

        if (active) {
            mWorkoutAvgMinMaxSet.addInstant(datumType, timeMs, value);
            for (StdDataAvgMinMaxSet customAvgMinMaxSet : mCustomAvgMinMaxSets) {
                customAvgMinMaxSet.addInstant(datumType, timeMs, value);
            }

            if (justRecordedLastIntervalOrLap) {
                getLastLap().addInstant(datumType, timeMs, value);
                getLastInterval().addInstant(datumType, timeMs, value);
            }
        }

        // The processors see every instant together with the active flag and decide for themselves
        // how to treat paused data.
        mStdSessionProcessorPower.addInstant(sensorId, datumType, timeMs, value, active);
        mStdSessionProcessorHeartrate.addInstant(sensorId, datumType, timeMs, value, active);

        // Each bike power reading updates normalized power; once the helper has data, NP, IF and
        // TSS are fed back as instants with false, so they reach the FIT file, processors and
        // workout/custom sets but not the lap and interval, and since they are not POWER_BIKE the
        // recursion stops after one level.
        switch (datumType) {
            case POWER_BIKE:
                mStdSessionNormalizedPowerHelper.addPower(timeMs, getActiveDurationMs(), active, value);

                if (mStdSessionNormalizedPowerHelper.hasData()) {
                    addInstant(sensorId, CruxDataType.POWER_BIKE_NP, timeMs, mStdSessionNormalizedPowerHelper.getNormalizedPower(), false);
                    addInstant(sensorId, CruxDataType.POWER_BIKE_IF, timeMs, mStdSessionNormalizedPowerHelper.getIntensityFactor(), false);
                    addInstant(sensorId, CruxDataType.POWER_BIKE_TSS, timeMs, mStdSessionNormalizedPowerHelper.getTrainingStressScore(), false);
                }
                break;
        }
    }

    /**
     * The workout ends where its last interval ends.
     */
    private long getEndTimeMs() {
        return getLastInterval().getEndTimeMs();
    }

    /**
     * Only the last interval is moved; earlier laps keep their times.
     */
    void setEndTimeMs(long endTimeMs) {
        getLastInterval().setEndTimeMs(endTimeMs);
    }

    @NonNull
    private StdSessionInterval getLastInterval() {
        return getLastLap().getLastInterval();
    }

    /**
     * Reuses the stored row for this workout id, otherwise creates one with the workout's start
     * time.
     */
    @NonNull
    private StdPeriodDao getStdPeriodDao() {
        final StdPeriodDao dao = StdPeriodDao.queryWorkout(mStdWorkoutId);
        return dao != null ? dao : StdPeriodDao.createWorkout(mStdWorkoutId.getAppToken(), mStdWorkoutId.getWorkoutNum(), getStartTimeMs());
    }

    //-----------------------------------------------------------------------------------------

    public enum StdSessionWorkoutState {
        /**
         * COMPLETE is the only state where isLive is false; both pause states count as paused.
         */
        ACTIVE, PAUSED_USER, PAUSED_AUTO, COMPLETE;

        public boolean isActive() {
            return this == ACTIVE;
        }

        public boolean isLive() {
            return isActive() || isPaused();
        }

        public boolean isPaused() {
            return this == PAUSED_AUTO || this == PAUSED_USER;
        }
    }

    //-----------------------------------------------------------------------------------------

    static void checkInitNextWorkoutId() {
        // Seeding happens once per process: only while the counter is still -1 does it query the
        // last stored id for this device token and continue from the next number, or from 1 when
        // none is stored.
        synchronized (sNextWorkoutId) {
            if (sNextWorkoutId.get() == -1) {
                sLogger.i("checkInitNextWorkoutId calling queryLastWorkoutId");
                final Integer lastWorkoutId = StdPeriodDao.queryLastWorkoutId(StdDeviceIdManager.get().getAppToken());
                if (lastWorkoutId != null) {
                    sNextWorkoutId.set(lastWorkoutId + 1);
                } else {
                    sNextWorkoutId.set(1);
                }
                sLogger.i("checkInitNextWorkoutId", sNextWorkoutId.get());
            }
        }
    }

}
