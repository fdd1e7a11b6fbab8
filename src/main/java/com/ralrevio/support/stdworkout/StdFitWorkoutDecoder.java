/*
 * Decodes a FIT workout file into one workout period plus lists of laps and intervals, and streams
 * each record as a sample to overridable hooks. The base decoder drives the message callbacks. The
 * first timer start creates the workout and opens lap 0 and interval 0. Later timer starts and
 * stops each open a new interval, and each lap message closes the current lap and opens the next
 * lap and interval. Records, lap messages, resumes and stops first charge the elapsed time to the
 * open periods, as active or paused time according to mIsActive. Identity values gathered from
 * device, session, sport and id messages are stamped onto every period in onDecodeComplete, which
 * drops the trailing open lap and interval and hands the results to the overridable hook.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.EventMesg;
import com.garmin.fit.HrZoneMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.PowerZoneMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SpeedZoneMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SubSport;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.WahooIdMesg;
import com.garmin.fit.WorkoutMesg;
import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.crux.fit.CruxRecordMesg;
import com.ralrevio.crux.processors.CruxProcessorElevation;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.stdprocessors.StdMovAvgSet;
import com.ralrevio.support.stdprocessors.StdPowerMovAvgSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles decoding of standard workout data.
 * <p>
 * Workout may contain multiple intervals
 * Workout may contain multiple laps
 */
public class StdFitWorkoutDecoder extends StdFitMesgDecoder {

    @NonNull
    private final static Logger L = new Logger("StdFitWorkoutDecoder");

    /**
     * Laps in order; once a workout exists, the last element is the lap currently open and
     * receives samples and durations.
     */
    @NonNull
    private final Array<StdPeriodGen> mLaps = new Array<>();

    /**
     * Intervals in order, numbered across the whole workout rather than restarting per lap; the
     * last element is the open interval.
     */
    @NonNull
    private final Array<StdPeriodGen> mIntervals = new Array<>();

    @NonNull
    private final CruxProcessorElevation mCruxProcessorElevation = new CruxProcessorElevation();

    /**
     * Moving averages of work over time, one window per power type in POWER_MAS; updatePowerAvgs
     * feeds it and reads it for each sample.
     */
    @NonNull
    private final MovAvgSet mMovAvgSet = StdMovAvgSet.fromCruxDataTypes(StdPowerMovAvgSet.POWER_MAS);

    /**
     * Created by the first timer start; while null, record and lap messages are ignored and no
     * periods exist.
     */
    @Nullable
    private StdPeriodGen mWorkout;

    /**
     * Timer time reported by the activity message, used only to log a mismatch against the
     * accumulated workout duration.
     */
    private long mTotalDurationMs;

    /**
     * Starts false and is flipped only by timer start and stop, so it decides whether elapsed time
     * and rates count as active or paused.
     */
    private boolean mIsActive;

    /**
     * Post-incremented per emitted sample, so the first sample index is 0.
     */
    private int mSampleCount = 0;

    /**
     * The previous emitted sample, kept across pauses so accumulateRate can integrate between
     * consecutive samples.
     */
    @Nullable
    private StdSampleGen mLastStdSample;

    /**
     * Device id stamped on every period; set by setAppToken, by the id message (which overwrites)
     * or by a device descriptor (only if still null).
     */
    @Nullable
    private String mAppToken = null;

    /**
     * -1 means unknown; it stays -1 in the output if no id message or setWorkoutNum supplies a
     * value.
     */
    private int mWorkoutNum = -1;

    @Nullable
    private String mWorkoutName = null;

    @Nullable
    private Integer mCruxWorkoutTypeFromFit;

    @Nullable
    private Integer mCruxWorkoutTypeFromWahooId;

    @Nullable
    private Integer mFtpFromFit;

    @Nullable
    private GearSelection.GearStatus mGearStatusFront;

    @Nullable
    private GearSelection.GearStatus mGearStatusRear;

    /**
     * Zone ceilings are appended one per zone message in arrival order; they are validated only at
     * decode completion.
     */
    @Nullable
    private int[] mHrZoneCeilings = null;

    @Nullable
    private int[] mPwrZoneCeilings = null;

    @Nullable
    private int[] mSpdZoneCeilings = null;

    /**
     * Running ascent and descent totals, written into every sample by accumulateElevationData.
     */
    private double mAscentM = 0;

    private double mDescentM = 0;

    //------------------------------------------------------------------------------------------
    // API
    //------------------------------------------------------------------------------------------

    /**
     * Constructs a new StdFitWorkoutDecoder.
     *
     * @param fitFile Standard workout FIT file
     */
    public StdFitWorkoutDecoder(@NonNull File fitFile) {
        super(fitFile, false);
    }

    /**
     * Constructs a new StdFitWorkoutDecoder.
     *
     * @param fitFile  Standard workout FIT file
     * @param mapProcs passed on to the base decoder
     */
    public StdFitWorkoutDecoder(@NonNull File fitFile, boolean mapProcs) {
        super(fitFile, mapProcs);
    }

    @Nullable
    public GearSelection.GearStatus getGearStatusFront() {
        return mGearStatusFront;
    }

    @Nullable
    public GearSelection.GearStatus getGearStatusRear() {
        return mGearStatusRear;
    }

    /**
     * @return null if not found
     */
    @Nullable
    public StdPeriod getLap(int lapindex) {
        return mLaps.get(lapindex);
    }

    public int getLapCount() {
        return mLaps.size();
    }

    /**
     * Precedence is the id message type, then the session or sport message type, then 0 with an
     * error log.
     */
    public int getStdWorkoutType() {
        if (mCruxWorkoutTypeFromWahooId != null) {
            return mCruxWorkoutTypeFromWahooId;
        }
        if (mCruxWorkoutTypeFromFit != null) {
            return mCruxWorkoutTypeFromFit;
        }
        L.e("getCruxWorkoutType non found, revert to BIKING");
        // BIKING
        return 0;
    }

    /**
     * @return null if no timer start has been decoded, otherwise the workout.
     */
    @Nullable
    public StdPeriodGen getWorkout() {
        return mWorkout;
    }

    /**
     * Set the appToken for device that created this file.
     */
    public void setAppToken(@NonNull String appToken) {
        L.i("setAppToken", appToken);
        mAppToken = appToken;
    }

    /**
     * Set the workoutNum for this workout file (identifies the workout).
     */
    public void setWorkoutNum(int workoutNum) {
        mWorkoutNum = workoutNum;
    }

    //------------------------------------------------------------------------------------------
    // Message EVENTS
    //------------------------------------------------------------------------------------------

    @Override
    protected void onActivityMesg(@NonNull ActivityMesg mesg) {
        super.onActivityMesg(mesg);
        final Float totalTimerTime = mesg.getTotalTimerTime();
        if (totalTimerTime == null) return;
        // Seconds to milliseconds, truncated: 3600.5 s gives 3600500 ms.
        mTotalDurationMs = (long) (totalTimerTime * 1000);
        L.v("onActivityMesg totalDurationMs", mTotalDurationMs);
    }

    @Override
    protected void onDecodeComplete() {
        L.v("onDecodeComplete");
        super.onDecodeComplete();

        // With no timer start there are no periods, so the hook gets null, empty lists, a blank
        // name and no zones.
        if (mWorkout == null) {
            L.e("onDecodeComplete workout is null - FIT did not contain an EventMesg Timer Start");
            onDecodeComplete(null, new ArrayList<>(), new ArrayList<>(), "", null, null, null);
            return;
        }
        
        if (mAppToken == null) {
            L.w("onDecodeComplete no appToken was found");
            mAppToken = "";
        }

        if (mWorkoutNum == -1) {
            L.w("onDecodeComplete no workoutNum was found");
        }

        final int cruxWorkoutType = getStdWorkoutType();

        if (mWorkoutName == null) {
            L.w("onDecodeComplete no workoutName was found");
            mWorkoutName = "";
        }

        // A missing threshold power from the session is passed on as -1.
        final int ftp = mFtpFromFit != null ? mFtpFromFit : -1;

        mWorkout.setDeviceId(mAppToken);
        mWorkout.setWorkoutId(mWorkoutNum);
        mWorkout.setStdWorkoutType(cruxWorkoutType);
        mWorkout.setFtp(ftp);

        // Laps and intervals get the same identity values as the workout; this runs before
        // popLast, so the trailing period is stamped too.
        for (StdPeriodGen cruxWorkout : mLaps) {
            cruxWorkout.setDeviceId(mAppToken);
            cruxWorkout.setWorkoutId(mWorkoutNum);
            cruxWorkout.setStdWorkoutType(cruxWorkoutType);
            cruxWorkout.setFtp(ftp);
        }

        for (StdPeriodGen cruxWorkout : mIntervals) {
            cruxWorkout.setDeviceId(mAppToken);
            cruxWorkout.setWorkoutId(mWorkoutNum);
            cruxWorkout.setStdWorkoutType(cruxWorkoutType);
            cruxWorkout.setFtp(ftp);
        }

        // The last lap and interval were opened by the final lap message or timer stop and are
        // dropped, so only closed periods are reported.
        mLaps.popLast();
        mIntervals.popLast();

        if (mWorkout.getTotalDurationMs() != mTotalDurationMs) {
            L.e("onDecodeComplete TotalDuration mismatch", mWorkout.getTotalDurationMs(), mTotalDurationMs);
        }

        // Heart rate zones are kept only with exactly 5 ceilings and power zones only with 6 to 8;
        // other counts are logged and passed on as null. Speed zones are not checked.
        if ((mHrZoneCeilings != null) && (mHrZoneCeilings.length != 5)) {
            L.e("onDecodeComplete HrZones unexpected length ", mHrZoneCeilings.length);
            mHrZoneCeilings = null;
        }

        if (mPwrZoneCeilings != null) {
            if ((mPwrZoneCeilings.length < 6) || (mPwrZoneCeilings.length > 8)) {
                L.e("onDecodeComplete PwrZones unexpected length ", mPwrZoneCeilings.length);
                mPwrZoneCeilings = null;
            }
        }

        // Lists are copied into new ArrayLists before they go to the hook.
        onDecodeComplete(mWorkout,
                new ArrayList<>(mLaps),
                new ArrayList<>(mIntervals),
                mWorkoutName,
                mHrZoneCeilings,
                mPwrZoneCeilings,
                mSpdZoneCeilings);
    }

    @Override
    protected void onDeviceInfoMesg(@NonNull DeviceInfoMesg mesg) {
        L.v("onDeviceInfoMesg");
        super.onDeviceInfoMesg(mesg);

        String descriptor = mesg.getDescriptor();
        if (descriptor != null) {
            // A descriptor fills in the token only when none is set yet, so setAppToken or an
            // earlier id message keeps priority; the id message itself overwrites whatever is
            // there.
            if (mAppToken == null) {
                mAppToken = descriptor;
                L.v("onDeviceInfoMesg using descriptor for deviceId", mAppToken);
            } else {
                L.v("onDeviceInfoMesg descriptor", descriptor, "found, but already exists", mAppToken);
            }
        } else {
            L.v("onDeviceInfoMesg descriptor not found");
        }
    }

    @Override
    protected void onEventMesgGearChange(@NonNull GearSelection.GearType gearType, @NonNull EventMesg mesg) {
        final long timeMs = StdFitUtils.getTimeMs(mesg.getTimestamp());
        if (timeMs == -1) return;

        // The first gear event of either side also records the other side while that side is still
        // unknown, so one event can seed both statuses if its fields are present.
        switch (gearType) {
            case FRONT:
                reportGearStatusFront(mesg, timeMs);
                if (mGearStatusRear == null) reportGearStatusRear(mesg, timeMs);
                break;
            case REAR:
                reportGearStatusRear(mesg, timeMs);
                if (mGearStatusFront == null) reportGearStatusFront(mesg, timeMs);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onEventMesgTimerStart(@NonNull EventMesg mesg) {
        L.v("onEventMesgTimerStart");
        super.onEventMesgTimerStart(mesg);

        final long timeMs = StdFitUtils.getTimeMs(mesg.getTimestamp());
        if (timeMs == -1) return;

        // The first timer start needs no time accumulation, because the workout's start time
        // equals this event's time.
        if (mWorkout == null) {
            // No workout yet (first time we've seen an EventMesgTimerStart)

            mWorkout = StdPeriodGen.workout("",
                    0,
                    null,
                    timeMs,
                    -1);

            final StdPeriodGen lap = StdPeriodGen.lap("",
                    0,
                    timeMs,
                    0);
            mLaps.add(lap);

            final StdPeriodGen interval = StdPeriodGen.interval("",
                    0,
                    timeMs,
                    0,
                    0);
            mIntervals.add(interval);

            onWorkoutStart(timeMs);
        } else {
            // Workout already started (resume)

            accumulateTimes(timeMs);

            // A resume opens the next interval within the current lap: in lap 1 with last interval
            // 4, it creates interval 5 of lap 1.
            final StdPeriodGen interval = StdPeriodGen.interval("",
                    0,
                    timeMs,
                    mLaps.getLast().getLapIndex(),
                    mIntervals.getLast().getIntervalIndex() + 1);
            mIntervals.add(interval);

            final TimerTrigger timerTrigger = mesg.getTimerTrigger();
            // Treated as manual unless the trigger is exactly AUTO, so a missing trigger counts as
            // manual.
            final boolean isManual = !((timerTrigger != null) && (timerTrigger == TimerTrigger.AUTO));

            onWorkoutResume(timeMs, isManual);
        }

        mIsActive = true;
    }

    @Override
    protected void onEventMesgTimerStop(@NonNull EventMesg mesg) {
        L.v("onEventMesgTimerStop");
        super.onEventMesgTimerStop(mesg);

        final long timeMs = StdFitUtils.getTimeMs(mesg.getTimestamp());
        if (timeMs == -1) return;

        // Runs before mIsActive is cleared, so the time up to the stop is charged as active time
        // to the interval being closed.
        accumulateTimes(timeMs);

        // The interval opened here holds the paused span until the next resume or lap message.
        final StdPeriodGen interval = StdPeriodGen.interval("",
                0,
                timeMs,
                mLaps.getLast().getLapIndex(),
                mIntervals.getLast().getIntervalIndex() + 1);
        mIntervals.add(interval);

        mIsActive = false;

        final TimerTrigger timerTrigger = mesg.getTimerTrigger();
        final boolean isManual = !((timerTrigger != null) && (timerTrigger == TimerTrigger.AUTO));

        onWorkoutPause(timeMs, isManual);
    }

    /**
     * EventType.TIMER_STOP_ALL means the Workout has ended
     */
    @Override
    protected void onEventMesgTimerStopAll(@NonNull EventMesg mesg) {
        // Only reports the stop to the hook; periods, durations and mIsActive are left unchanged.
        super.onEventMesgTimerStopAll(mesg);
        L.v("onEventMesgTimerStopAll");

        final long timeMs = StdFitUtils.getTimeMs(mesg.getTimestamp());
        if (timeMs == -1) return;

        onWorkoutStop(timeMs);
    }

    /**
     * Remember all hr zone ceilings.
     */
    @Override
    protected void onHrZoneMesg(@NonNull HrZoneMesg mesg) {
        final Short highBpm = mesg.getHighBpm();
        if (highBpm != null) {
            mHrZoneCeilings = addValueToArray(mHrZoneCeilings, highBpm);
        }
    }

    @Override
    protected void onLapMesg(@NonNull LapMesg mesg) {
        super.onLapMesg(mesg);
        if (mWorkout == null) {
            L.e("onLapMesg no workout");
            return;
        }

        final long timeMs = StdFitUtils.getTimeMs(mesg.getTimestamp());
        if (timeMs == -1) return;

        // Time up to the lap message is charged to the lap being closed before its summary is
        // filled in.
        accumulateTimes(timeMs);

        final StdPeriodGen lap = mLaps.getLast();
        // The closing lap takes its avg, min and max values from the lap message rather than from
        // its samples.
        StdFitUtils.populateStdDataAvgMinMaxSet((com.garmin.fit.PeriodMesg) mesg, lap.getStdDataAvgMinMaxSet());

        // Both indices continue the existing sequences: closing lap 0 whose last interval is 2
        // opens lap 1 with interval 3.
        final int lapIndex = lap.getLapIndex() + 1;
        final int intervalIndex = mIntervals.getLast().getIntervalIndex() + 1;
        final StdPeriodGen nextLap = StdPeriodGen.lap("",
                0,
                timeMs,
                lapIndex);
        final StdPeriodGen interval = StdPeriodGen.interval("",
                0,
                timeMs,
                lapIndex,
                intervalIndex);
        mLaps.add(nextLap);
        mIntervals.add(interval);

        // The lap passed to the hook stays in mLaps and is included in the final report unless it
        // is the last lap.
        onWorkoutLap(timeMs, lap);
    }

    @Override
    protected void onPowerZoneMesg(@NonNull PowerZoneMesg mesg) {
        // Remembers all power zone ceilings.
        final Integer highValue = mesg.getHighValue();
        if (highValue != null) {
            mPwrZoneCeilings = addValueToArray(mPwrZoneCeilings, highValue);
        }
    }

    @Override
    protected void onRecordMesg(@NonNull CruxRecordMesg mesg, boolean isActive) {
        // The base receives this decoder's timer state, not the caller's flag; a difference
        // between them is only logged.
        super.onRecordMesg(mesg, mIsActive);

        if (mWorkout == null) {
            L.e("onRecordMesg no workout");
            return;
        }

        if (mIsActive != isActive) {
            L.w("onRecordMesg active mismatch workout", mIsActive, "sample", isActive);
        }

        final long timeMs = mesg.getTimeMs();
        if (timeMs == -1) return;

        // Elapsed time since the previous event is charged before the sample is attached, using
        // the state that held during that span.
        accumulateTimes(timeMs);

        final StdPeriodGen lap = mLaps.getLast();
        final StdPeriodGen interval = mIntervals.getLast();

        final int lapIndex = lap.getLapIndex();
        final int intervalIndex = interval.getIntervalIndex();
        // Samples dropped for a missing workout or time do not consume an index, but paused
        // samples do.
        final int sampleIndex = mSampleCount++;

        final StdSampleGen data = StdFitUtils.createStdSample(mesg, timeMs, lapIndex, intervalIndex, mIsActive);

        if (mGearStatusFront != null) {
            data.put(CruxDataType.GEAR_INDEX_FRONT, mGearStatusFront.getGearIndex());
            data.put(CruxDataType.GEAR_COUNT_FRONT, mGearStatusFront.getGearCount());
        }

        if (mGearStatusRear != null) {
            data.put(CruxDataType.GEAR_INDEX_REAR, mGearStatusRear.getGearIndex());
            data.put(CruxDataType.GEAR_COUNT_REAR, mGearStatusRear.getGearCount());
        }

        // These steps need mLastStdSample, which is replaced only after the sample has been
        // emitted, so each rate is integrated between consecutive emitted samples.
        accumulateRate(CruxDataType.HEARTRATE, mLastStdSample, data);
        accumulateRate(CruxDataType.POWER, mLastStdSample, data);
        accumulateRate(CruxDataType.POWER_BIKE, mLastStdSample, data);

        accumulateElevationData(data);

        updatePowerAvgs(data);

        // The same sample object is shared by the workout, the open lap and the open interval.
        mWorkout.add(data);
        lap.add(data);
        interval.add(data);

        onStdSample(sampleIndex, data);

        mLastStdSample = data;
    }

    @Override
    protected void onSessionMesg(@NonNull SessionMesg mesg) {
        super.onSessionMesg(mesg);

        Sport sport = mesg.getSport();
        SubSport subSport = mesg.getSubSport();

        // A session without a sport is treated as cycling, whereas a sport message without a sport
        // is ignored.
        if (sport == null) {
            L.w("onSessionMesg unexpected missing sport");
            sport = Sport.CYCLING;
        }

        // Session and sport messages share one field, so whichever arrives last sets the FIT type;
        // only the session also reports it to the hook.
        mCruxWorkoutTypeFromFit = CruxWorkoutTypeUtils.fromFit(sport, subSport);
        onStdWorkoutType(mCruxWorkoutTypeFromFit);

        // May be null, which onDecodeComplete turns into an FTP of -1.
        mFtpFromFit = mesg.getThresholdPower();

        L.v("onSessionMesg", sport, subSport, mCruxWorkoutTypeFromFit);
        if (mWorkout != null) {
            StdFitUtils.populateStdDataAvgMinMaxSet(mesg, mWorkout.getStdDataAvgMinMaxSet());
        } else {
            L.e("onSessionMesg mWorkout null");
        }
    }

    @Override
    protected void onSpeedZoneMesg(@NonNull SpeedZoneMesg mesg) {
        final Float highValue = mesg.getHighValue();
        if (highValue != null) {
            // Ceilings are truncated to whole numbers: 12.9 is stored as 12.
            mSpdZoneCeilings = addValueToArray(mSpdZoneCeilings, highValue.intValue());
        }
    }

    @Override
    protected void onSportMesg(@NonNull SportMesg mesg) {
        super.onSportMesg(mesg);
        final Sport sport = mesg.getSport();
        if (sport == null) {
            L.e("onSportMesg sport is null");
            return;
        }

        final SubSport subSport = mesg.getSubSport();
        mCruxWorkoutTypeFromFit = CruxWorkoutTypeUtils.fromFit(sport, subSport);

        L.v("onSportMesg", sport, subSport, mCruxWorkoutTypeFromFit);
    }

    @Override
    protected void onWahooIdMesg(@NonNull WahooIdMesg mesg) {
        super.onWahooIdMesg(mesg);
        final String deviceId = mesg.getDeviceId();
        if (deviceId != null) {
            L.v("onWahooIdMesg deviceId", deviceId);
            // Overwrites any token from setAppToken or a device descriptor.
            mAppToken = deviceId;
        } else {
            L.e("onWahooIdMesg missing deviceId");
        }

        final Integer workoutId = mesg.getWorkoutId();
        if (workoutId != null) {
            L.v("onWahooIdMesg workoutId", workoutId);
            mWorkoutNum = workoutId;
        } else {
            L.e("onWahooIdMesg missing workoutId");
        }

        final Integer stdWorkoutType = mesg.getStdWorkoutType();
        if (stdWorkoutType != null) {
            L.v("onWahooIdMesg cruxWorkoutType", stdWorkoutType);
            // Takes precedence over the session or sport type in getStdWorkoutType.
            mCruxWorkoutTypeFromWahooId = stdWorkoutType;
            onStdWorkoutType(mCruxWorkoutTypeFromWahooId);
        } else {
            L.e("onWahooIdMesg missing stdWorkoutTypeCode");
        }
    }

    @Override
    protected void onWorkoutMesg(@NonNull WorkoutMesg mesg) {
        super.onWorkoutMesg(mesg);
        final String wktName = mesg.getWktName();
        if ((wktName != null) && !wktName.isEmpty()) {
            // The name is checked for emptiness before trimming, so a name of only spaces is
            // stored as an empty string.
            mWorkoutName = wktName.trim();
            L.v("onWorkoutMesg wkName", wktName);
        } else {
            L.e("onWorkoutMesg invalid wkName '", wktName + "'");
        }
    }

    //------------------------------------------------------------------------------------------
    // Helper Methods
    //------------------------------------------------------------------------------------------

    private void accumulateElevationData(@NonNull StdSampleGen data) {
        final Double altitude = data.getValue(CruxDataType.ELEVATION);
        final Double speed = data.getValue(CruxDataType.SPEED);
        final Double distance = data.getValue(CruxDataType.DISTANCE);

        // New ascent or descent is computed only when elevation, speed and distance are all
        // present; otherwise the sample still gets the unchanged totals.
        if ((altitude != null) && (speed != null) && (distance != null)) {
            final long timeMs = data.getTimeMs();
            final CruxProcessorElevation.CruxProcessorElevationResult result =
                    mCruxProcessorElevation.calculate(timeMs, altitude, speed, distance, timeMs);
            if (result != null) {
                // ascent and descent only accumulate while active
                double deltaAscentM = 0;
                double deltaDescentM = 0;
                // The processor still runs on paused samples, but their deltas are discarded, so
                // the totals grow only while active; vertical speed is written either way.
                if (data.isActive()) {
                    deltaAscentM = result.getDeltaAscentM();
                    deltaDescentM = result.getDeltaDescentM();
                }
                mAscentM += deltaAscentM;
                mDescentM += deltaDescentM;
                data.put(CruxDataType.VERT_SPEED, result.getVertSpeedMps());
            }
        }
        // Written on every sample, so each one carries the running totals up to that point.
        data.put(CruxDataType.ASCENT, mAscentM);
        data.put(CruxDataType.DESCENT, mDescentM);
    }

    private void accumulateTimes(long timeMs) {
        if (mWorkout == null) {
            L.e("accumulateTimes no workout yet");
            return;
        }

        // Start time plus the duration charged so far is taken as the last accounted instant. With
        // start 1000, total 5000 and timeMs 7000, deltaMs is 1000 and goes to the active or paused
        // durations of the workout, the open lap and the open interval.
        long workoutStartTimeMs = mWorkout.getStartTimeMs();
        long workoutTotalDurationMs = mWorkout.getTotalDurationMs();
        long lastDateTimeMs = workoutStartTimeMs + workoutTotalDurationMs;
        long deltaMs = timeMs - lastDateTimeMs;
        // Events earlier than the accounted time are logged and ignored, so durations never
        // shrink.
        if (deltaMs < 0) {
            L.e("accumulateTimes unexpected negative deltaMs=" + deltaMs,
                    "timeMs=" + timeMs,
                    "startTimeMs=" + workoutStartTimeMs,
                    "totalDurationMs=" + workoutTotalDurationMs,
                    "endTimeMs=" + lastDateTimeMs);
            return;
        }

        final StdPeriodGen lap = mLaps.getLast();
        final StdPeriodGen interval = mIntervals.getLast();

        if (mIsActive) {
            mWorkout.addDurations(deltaMs, 0);
            lap.addDurations(deltaMs, 0);
            interval.addDurations(deltaMs, 0);
        } else {
            mWorkout.addDurations(0, deltaMs);
            lap.addDurations(0, deltaMs);
            interval.addDurations(0, deltaMs);
        }
    }

    private void reportGearStatusFront(@NonNull EventMesg mesg,
                                       long timeMs) {
        final Short gearNumber = mesg.getFrontGearNum();
        // getFrontGear supplies the gear count and getFrontGearNum the gear number; both must be
        // present.
        final Short gearCount = mesg.getFrontGear();

        if ((gearNumber != null) && (gearCount != null)) {
            // gear numbers are 1-based, indexes 0-based
            final int gearIndex = gearNumber - 1;

            L.v("onEventMesgGearChange FRONT index=" + gearIndex, "count=" + gearCount);

            mGearStatusFront = new GearSelection.GearStatus(GearSelection.GearType.FRONT, gearIndex, gearCount);
            onGearStatus(timeMs, mGearStatusFront);
        } else {
            L.e("onEventMesgGearChange missing gearNumber FRONT");
        }
    }

    private void reportGearStatusRear(@NonNull EventMesg mesg,
                                      long timeMs) {
        final Short gearNumber = mesg.getRearGearNum();
        // getRearGear supplies the count and getRearGearNum the number, converted to a 0-based
        // index as on the front side.
        final Short gearCount = mesg.getRearGear();

        if ((gearNumber != null) && (gearCount != null)) {
            // gear numbers are 1-based, indexes 0-based
            final int gearIndex = gearNumber - 1;

            L.v("onEventMesgGearChange REAR index=" + gearIndex, "count=" + gearCount);

            mGearStatusRear = new GearSelection.GearStatus(GearSelection.GearType.REAR, gearIndex, gearCount);
            onGearStatus(timeMs, mGearStatusRear);
        } else {
            L.e("onEventMesgGearChange missing gearNumber REAR");
        }
    }

    @SuppressWarnings("UnnecessaryUnboxing")
    private void updatePowerAvgs(@NonNull StdSampleGen data) {
        final Double workJoules = data.getValue(CruxDataType.WORK);
        // Samples without work leave the moving averages untouched and get no power average
        // values.
        if (workJoules == null) return;

        final long timeMs = data.getTimeMs();

        mMovAvgSet.add(timeMs, workJoules.doubleValue());

        for (CruxDataType cruxDataType : StdPowerMovAvgSet.POWER_MAS) {
            // For each power type, the accumulated-over-time average over that type's period is
            // written into the sample, with -1 as the fallback for getIfFull.
            Double movAvg = mMovAvgSet.getIfFull(CruxAvgType.ACCUM_OVER_TIME,
                    cruxDataType.getMaPeriodMs(),
                    -1d);
            data.put(cruxDataType, movAvg);
        }
    }

    //------------------------------------------------------------------------------------------
    // Static Helper Methods
    //------------------------------------------------------------------------------------------

    private static void accumulateRate(@NonNull CruxDataType ratecdt,
                                       @Nullable StdSampleGen prevData,
                                       @NonNull StdSampleGen data) {
        // Each rate type must name an accumulated type; passing one without it throws, as a
        // programming error rather than a data error.
        final CruxDataType accumcdt = ratecdt.getAccumType();
        if (accumcdt == null) {
            throw new IllegalArgumentException("Not a rate type " + ratecdt.name());
        }

        if (prevData == null) return;
        // Values already present in the sample, such as those decoded from the record, are not
        // recomputed.
        if (data.getValue(accumcdt) != null) return; // already accumulated

        final Double prevRate = prevData.getValue(ratecdt);
        final Double rate = data.getValue(ratecdt);
        // No total is written while either sample lacks the rate. A gap therefore restarts the
        // total: with rates present, then missing, then present, the third sample sees no previous
        // total and starts again from 0.
        if ((prevRate == null) || (rate == null)) {
            if (prevRate != null) {
                // have a rate on the last one, but not on this one
                L.i("accumulateRate a rate has disappeared from the stream", ratecdt);
            }
            return;
        }
        Double prevAccum = prevData.getValue(accumcdt);
        double accumDelta = 0;

        // Seeds 0 into the previous sample when it has no total, which changes a sample that has
        // already been passed to onStdSample.
        if (prevAccum == null) {
            prevAccum = 0.0;
            prevData.put(accumcdt, 0.0);
        }

        // accumulate nothing when paused
        if (data.isActive()) {
            // Only active samples add events, based on both rates and the time since the previous
            // sample; paused samples carry the previous total forward unchanged.
            double periodMs = data.getTimeMs() - prevData.getTimeMs();
            accumDelta = Rate.getEventsOverPeriod(rate, prevRate, periodMs);
        }

        data.put(accumcdt, prevAccum + accumDelta);
    }

    /**
     * Create a copy of values with the new value added to the end
     */
    @NonNull
    private static int[] addValueToArray(@Nullable int[] values, int newValue) {
        // Returns a new array one longer than the input, so each call copies all earlier values;
        // null input gives a one-element array.
        int[] newValues;
        if (values == null) {
            newValues = new int[]{
                    newValue
            };
        } else {
            newValues = new int[values.length + 1];
            System.arraycopy(values, 0, newValues, 0, values.length);
            newValues[newValues.length - 1] = newValue;
        }
        return newValues;
    }

    //------------------------------------------------------------------------------------------
    // Decoder EVENTS
    //------------------------------------------------------------------------------------------

    /**
     * Called when decoding of the workout has completed.
     *
     * @param workout       null if no timer start was found.
     * @param laps          laps
     * @param intervals     intervals
     * @param workoutName   may be blank
     * @param hrZoneCeilingsBpm may be null
     * @param pwrZoneCeilingsW  may be null
     * @param spdZoneCeilingsKph may be null
     */
    protected void onDecodeComplete(@Nullable StdPeriod workout,
                                    @NonNull List<StdPeriod> laps,
                                    @NonNull List<StdPeriod> intervals,
                                    @NonNull String workoutName,
                                    @Nullable int[] hrZoneCeilingsBpm,
                                    @Nullable int[] pwrZoneCeilingsW,
                                    @Nullable int[] spdZoneCeilingsKph) {
    }

    /**
     * Called when gearing status changes.
     *
     * @param timeMs     ms since unix epoch
     * @param gearStatus the selected gears
     */
    protected void onGearStatus(long timeMs, @NonNull GearSelection.GearStatus gearStatus) {
    }

    /**
     * Called when a workout starts (timer starts for first time).
     *
     * @param timeMs ms since unix epoch
     */
    protected void onWorkoutStart(long timeMs) {
    }

    /**
     * Called for each sample of the workout.
     * <p>
     * Workout may never be started and thus no samples will be received.
     *
     * @param sampleIndex 0...
     */
    protected void onStdSample(int sampleIndex, @NonNull StdSample stdSample) {
    }

    /**
     * @param cruxWorkoutType The CruxWorkoutType Id
     */
    protected void onStdWorkoutType(int cruxWorkoutType) {
    }

    /**
     * Workout has been paused (timer stops)
     *
     * @param timeMs ms since unix epoch
     */
    protected void onWorkoutPause(long timeMs, boolean manual) {
    }

    /**
     * Workout has been resumed (timer starts)
     *
     * @param timeMs ms since unix epoch
     */
    protected void onWorkoutResume(long timeMs, boolean manual) {
    }

    /**
     * Called when a new lap starts and triggers the completion of the last lap.
     *
     * @param timeMs ms since unix epoch
     * @param lap    The lap completed.
     */
    protected void onWorkoutLap(long timeMs, @NonNull StdPeriod lap) {
    }

    /**
     * Workout has ended
     *
     * @param timeMs ms since unix epoch
     */
    protected void onWorkoutStop(long timeMs) {
    }
}
