/*
 * Rebuilds a StdSessionWorkout by replaying the FIT messages that the base decoder hands to its
 * callbacks. The first timer-start event creates the workout, and later ones resume it. Timer-stop
 * events pause it. A lap message fills the current lap's summary, and the next record message
 * closes that lap. Each record message becomes a sample, gets gear and elevation data added, and
 * is fed into the workout as instant values and accumulated deltas. The session message then ends
 * the workout. A single forward-only mTimeMs stamps every action and also serves as the workout's
 * clock. Subclasses follow progress through the empty protected hooks.
 */
package com.ralrevio.support.stdworkout;

import android.os.Build;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.EventMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.SegmentLapMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.TimerTrigger;
import com.garmin.fit.WahooIdMesg;
import com.garmin.fit.WahooSegmentLeaderboardEntryMesg;
import com.garmin.fit.WorkoutMesg;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.crux.fit.CruxRecordMesg;
import com.ralrevio.crux.processors.CruxProcessorElevation;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.database.StdFileManager;

import java.io.File;

/**
 * Specifies how to decode an active workout FIT file.
 */
public class StdFitSessionWorkoutDecoder extends StdFitMesgDecoder {

    @NonNull
    private static final Logger L = new Logger("StdFitSessionWorkoutDecoder");

    /**
     * Handed to the StdSessionWorkout constructor when the first timer start creates the workout;
     * may be null.
     */
    @Nullable
    private final File mFitFolder;

    @NonNull
    private final StdSessionWorkout.Parent mStdSessionWorkoutParent;

    /**
     * Keeps state from one sample to the next, so one instance per decoder lets ascent and descent
     * be worked out across the whole file.
     */
    private final @NonNull CruxProcessorElevation mCruxProcessorElevation = new CruxProcessorElevation();

    /**
     * Not final: sport and session messages overwrite it. getStdWorkoutType uses it only when no
     * preferred type has come from a Wahoo id message.
     */
    private int mCruxWorkoutTypeBackup;

    /**
     * Index handed to onStdSample. It counts from zero and only rises for samples seen after the
     * workout exists.
     */
    private int mSampleCount = 0;

    /**
     * Previous processed sample, kept so accumulated deltas can be computed. It stays null until
     * the first sample, so the first sample yields instants only.
     */
    private @Nullable StdSampleGen mLastStdSample;

    private @Nullable Integer mCruxWorkoutTypePreferred;
    /**
     * Kept here because the workout message may arrive before a timer start has created the
     * workout.
     */
    private @Nullable String mWorkoutName = null;

    /**
     * Running totals. They grow only during active samples and are written into every sample.
     */
    private double mAscentM = 0;    // in ascent meters
    private double mDescentM = 0;   // in descent meters

    /**
     * Null until the first timer-start event. Most handlers log and return while it is null.
     */
    private @Nullable StdSessionWorkout mStdSessionWorkout;

    /**
     * -1 means no valid timestamp yet. setTimeMs never lets this move backwards.
     */
    private long mTimeMs = -1;

    /**
     * Latest gear per derailleur. The gear count is the largest gear number seen so far, not a
     * reported count.
     */
    private @Nullable GearSelection.GearStatus mGearStatusFront;
    private @Nullable GearSelection.GearStatus mGearStatusRear;

    /**
     * Set by onLapMesg and consumed by the next record message, which closes the lap.
     */
    private boolean mLapPending = false;


    /**
     * @param fitFolder     the folder passed on to the decoded workout.
     * @param backupWorkoutType if the FIT file is missing the workout type then the provided value is used.
     */
    public StdFitSessionWorkoutDecoder(@NonNull StdSessionWorkout.Parent stdSessionWorkoutParent, @NonNull File fitFile, int backupWorkoutType, @Nullable File fitFolder) {
        super(fitFile, false);
        mStdSessionWorkoutParent = stdSessionWorkoutParent;
        // Starts as the caller's fallback type until a sport or session message replaces it.
        mCruxWorkoutTypeBackup = backupWorkoutType;
        mFitFolder = fitFolder;
    }

    /**
     * Receives the built workout at the end of decoding. It is null if the file had no timer-start
     * event.
     */
    protected void onDecodeComplete(@Nullable StdSessionWorkout stdSessionWorkout) {
        // do nothing
    }

    protected void onStdSample(int sampleIndex, @NonNull StdSample sample) {
        // do nothing
    }

    protected void onStdWorkoutType(int workoutType) {
        // do nothing
    }

    protected void onWorkoutStart(long time) {
        // do nothing
    }

    protected void onWorkoutPause(long time, boolean manual) {
        // do nothing
    }

    protected void onWorkoutResume(long time, boolean manual) {
        // do nothing
    }

    protected void onWorkoutStop(long time) {
        // do nothing
    }

    protected void onWorkoutLap(long time, @NonNull StdPeriod lap) {
        // do nothing
    }

    /**
     * Runs after the base class finishes, then hands the workout to the one-argument hook.
     */
    @Override
    protected void onDecodeComplete() {
        L.v("onDecodeComplete");
        super.onDecodeComplete();

        onDecodeComplete(mStdSessionWorkout);
    }

    @Override
    protected void onDeviceInfoMesg(@NonNull DeviceInfoMesg mesg) {
        L.v("onDeviceInfoMesg");
        super.onDeviceInfoMesg(mesg);

        setTimeMs(mesg.getTimestamp());

        // Only devices with a non-null, non-zero index are stored on the workout, and
        // forwardFitMesg drops them if no workout exists yet.
        Short deviceIndex = mesg.getDeviceIndex();
        if ((deviceIndex != null) && (deviceIndex != 0)) {
            forwardFitMesg(mesg);
        }
    }

    @Override
    protected void onEventMesgGearChange(@NonNull GearSelection.GearType gearType, @NonNull EventMesg eventMesg) {
        super.onEventMesgGearChange(gearType, eventMesg);

        setTimeMs(eventMesg.getTimestamp());

        switch (gearType) {
            case REAR: {
                Short rearGearNumber = eventMesg.getRearGearNum();
                if (rearGearNumber != null) {
                    // FIT gear numbers start at 1 and indices at 0, so rear gear 5 gives index 4.
                    // The count is the maximum seen: after gear 11 then gear 5, the count stays
                    // 11.
                    int gearIndex = rearGearNumber - 1;
                    L.v("onEventMesgGearChange", gearType, "gearIndex=" + gearIndex);
                    int gearCount = rearGearNumber;
                    if (mGearStatusRear != null) {
                        gearCount = Math.max(gearCount, mGearStatusRear.getGearCount());
                    }
                    mGearStatusRear = new GearSelection.GearStatus(gearType, gearIndex, gearCount);
                } else {
                    L.e("onEventMesgGearChange missing gearNumber", gearType);
                }

                break;
            }
            case FRONT: {
                Short frontGearNumber = eventMesg.getFrontGearNum();
                if (frontGearNumber != null) {
                    int gearIndex = frontGearNumber - 1;
                    L.v("onEventMesgGearChange", gearType, "gearIndex=" + gearIndex);
                    int gearCount = frontGearNumber;
                    if (mGearStatusFront != null) {
                        gearCount = Math.max(gearCount, mGearStatusFront.getGearCount());
                    }
                    mGearStatusFront = new GearSelection.GearStatus(gearType, gearIndex, gearCount);
                } else {
                    L.e("onEventMesgGearChange missing gearNumber", gearType);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onEventMesgTimerStart(@NonNull EventMesg eventMesg) {
        L.v("onEventMesgTimerStart");
        super.onEventMesgTimerStart(eventMesg);

        setTimeMs(eventMesg.getTimestamp());

        // The first start creates the workout at the current file time. Any later start is a
        // resume.
        if (mStdSessionWorkout == null) {
            mStdSessionWorkout = new StdSessionWorkout(mStdSessionWorkoutParent, mTimeMs, getStdWorkoutType(), null, mFitFolder, null);
            // The workout's notion of "now" follows the file's timestamps through mTimeMs, not the
            // device clock.
            mStdSessionWorkout.setTimeNowProvider(new StdSessionWorkout.StdSessionWorkoutTimeProvider() {
                @Override
                public long getTimeMs() {
                    return StdFitSessionWorkoutDecoder.this.mTimeMs;
                }
            });
            if (mWorkoutName != null) mStdSessionWorkout.setWorkoutName(mWorkoutName);

            onWorkoutStart(mTimeMs);
        } else {
            TimerTrigger timerTrigger = eventMesg.getTimerTrigger();
            // Treated as manual unless the trigger is explicitly AUTO, so a missing trigger counts
            // as manual.
            boolean manual = !(timerTrigger != null && timerTrigger == TimerTrigger.AUTO);
            mStdSessionWorkout.liveResume(manual);

            onWorkoutResume(mTimeMs, manual);
        }
    }

    @Override
    protected void onEventMesgTimerStop(@NonNull EventMesg eventMesg) {
        L.v("onEventMesgTimerStop");
        super.onEventMesgTimerStop(eventMesg);

        setTimeMs(eventMesg.getTimestamp());

        // A stop that arrives before any start is ignored.
        if (mStdSessionWorkout == null) return;

        TimerTrigger timerTrigger = eventMesg.getTimerTrigger();
        boolean manual = !(timerTrigger != null && timerTrigger == TimerTrigger.AUTO);
        mStdSessionWorkout.livePause(manual);

        onWorkoutPause(mTimeMs, manual);
    }

    @Override
    protected void onEventMesgTimerStopAll(@NonNull EventMesg eventMesg) {
        super.onEventMesgTimerStopAll(eventMesg);

        setTimeMs(eventMesg.getTimestamp());

        if (mStdSessionWorkout == null) {
            L.e("onEventMesgTimerStopAll no workout");
            return;
        }

        // Only the hook is notified here. The workout itself is ended in onSessionMesg.
        onWorkoutStop(mTimeMs);
    }

    @Override
    protected void onLapMesg(@NonNull LapMesg mesg) {
        L.i("onLapMesg");
        super.onLapMesg(mesg);

        setTimeMs(mesg.getTimestamp());

        if (mStdSessionWorkout == null) {
            L.e("onLapMesg no workout");
            return;
        }

        // Writes the lap message's summary values into the still-open last lap. The lap is closed
        // later by liveLap on the next record.
        StdSessionLap lap = mStdSessionWorkout.getLastLap();
        StdFitUtils.populateStdDataAvgMinMaxSet((com.garmin.fit.PeriodMesg) mesg, lap.getLapAvgMinMaxSet());

        mLapPending = true;

        onWorkoutLap(mTimeMs, lap);
    }

    @Override
    protected void onRecordMesg(@NonNull CruxRecordMesg mesg, boolean active) {
        super.onRecordMesg(mesg, active);

        // onLapMesg sets mLapPending only after confirming a workout exists, and the workout is
        // never reset to null, so it is non-null here. The lap closes before the time advances to
        // this record.
        if (mLapPending) {
            mStdSessionWorkout.liveLap();
            mLapPending = false;
        }

        setTimeMs(mesg.getTimeMs());

        if (mStdSessionWorkout == null) {
            L.e("onRecordMesg no workout");
            return;
        }

        // A mismatch between the workout state and the record's active flag is only logged; the
        // sample is still used.
        if (mStdSessionWorkout.isActive() != active) {
            L.w("onRecordMesg active mismatch workout", !active, "sample", active);
        }

        int sampleIndex = mSampleCount++;

        StdSampleGen stdSample = StdFitUtils.createStdSample(mesg, mTimeMs, 0, 0, active);
        long sampleTimeMs = stdSample.getTimeMs();

        // The latest gear state from gear-change events is stamped onto every sample.
        if (mGearStatusFront != null) {
            stdSample.put(CruxDataType.GEAR_INDEX_FRONT, mGearStatusFront.getGearIndex());
            stdSample.put(CruxDataType.GEAR_COUNT_FRONT, mGearStatusFront.getGearCount());
        }

        if (mGearStatusRear != null) {
            stdSample.put(CruxDataType.GEAR_INDEX_REAR, mGearStatusRear.getGearIndex());
            stdSample.put(CruxDataType.GEAR_COUNT_REAR, mGearStatusRear.getGearCount());
        }

        // Always adds ASCENT and DESCENT totals, and adds VERT_SPEED when the elevation processor
        // returns a result.
        accumulateElevationData(stdSample);

        // Rate types are added as instants and also produce a delta of their accum type. Other
        // non-accum types are added as instants. Accum types are never added directly, only
        // through their rate's deltas.
        for (CruxDataType cruxDataType : stdSample.getStdDataTypes()) {
            Double value = stdSample.getValue(cruxDataType);
            if (value == null) {
                L.e("onRecordMesg no value", cruxDataType);
                continue;
            }
            if (cruxDataType.isRate()) {
                mStdSessionWorkout.addInstant(0, cruxDataType, mTimeMs, value);
                CruxDataType cruxAccumType = cruxDataType.getAccumType();
                if (cruxAccumType == null) {
                    L.e("onRecordMesg missing accumType for", cruxDataType);
                    continue;
                }

                if (mLastStdSample == null) {
                    continue;   // can't generate accums yet
                }

                // Gaps that are negative or longer than 10 s are skipped, so no accumulation is
                // added across them. For example, samples 1000 ms apart pass, but a 15000 ms gap
                // after a pause is dropped.
                long deltaMs = sampleTimeMs - mLastStdSample.getTimeMs();

                if (deltaMs < 0 || deltaMs > 10000) {
                    L.w("onRecordMesg invalid deltaMs", deltaMs);
                    continue;   // bad delta
                }

                double deltaAccum;
                // The difference between the sample's own accum values is preferred. For example,
                // distance 1500 m now and 1480 m before gives a delta of 20. Without an accum
                // value, the delta is derived from the current and previous rates over deltaMs.
                Double accum = stdSample.getValue(cruxAccumType);
                if (accum != null) {
                    Double lastAccum = mLastStdSample.getValue(cruxAccumType);
                    if (lastAccum != null) {
                        deltaAccum = accum - lastAccum;
                    } else {
                        continue;   // can't generate accums yet
                    }
                } else {
                    // no accum in the sample, derive it from the rates
                    Double lastRateValue = mLastStdSample.getValue(cruxDataType);
                    if (lastRateValue != null) {
                        deltaAccum = Rate.getEventsOverPeriod(value, lastRateValue, deltaMs);
                    } else {
                        continue;   // can't generate accums yet
                    }
                }
                mStdSessionWorkout.addDelta(0, cruxAccumType, mTimeMs, deltaMs, deltaMs, deltaAccum);
            } else if (!cruxDataType.isAccum()) {
                mStdSessionWorkout.addInstant(0, cruxDataType, mTimeMs, value);
            }
        }

        onStdSample(sampleIndex, stdSample);

        // Stored after the loop, so it becomes the reference for the next sample even when some of
        // its deltas were rejected.
        mLastStdSample = stdSample;

        // Polled with the sample's own time rather than mTimeMs.
        mStdSessionWorkout.onPoll(sampleTimeMs);
    }

    @Override
    protected void onSegmentLapMesg(@NonNull SegmentLapMesg mesg) {
        super.onSegmentLapMesg(mesg);

        forwardFitMesg(mesg);

    }

    @Override
    protected void onSessionMesg(@NonNull SessionMesg mesg) {
        super.onSessionMesg(mesg);

        setTimeMs(mesg.getTimestamp());

        // The session's sport replaces the backup type and notifies the hook. A preferred Wahoo
        // type still wins in getStdWorkoutType.
        Sport sport = mesg.getSport();
        if (sport != null) {
            mCruxWorkoutTypeBackup = CruxWorkoutTypeUtils.fromFit(sport, mesg.getSubSport());
            onStdWorkoutType(mCruxWorkoutTypeBackup);
        } else {
            L.w("onSportMesg unexpected missing sport");
        }

        // The session's FTP is only logged, not used
        Integer ftp = mesg.getThresholdPower();
        L.i("onSessionMesg ignoring ftp", ftp);

        // Applies the final type and summary values, then ends the workout. Without a workout the
        // session summary is lost.
        if (mStdSessionWorkout != null) {
            mStdSessionWorkout.setCruxWorkoutType(getStdWorkoutType());

            StdFitUtils.populateStdDataAvgMinMaxSet(mesg, mStdSessionWorkout.getWorkoutAvgMinMaxSet());
            mStdSessionWorkout.liveEndWorkout(null, true);
        } else {
            L.e("onSessionMesg no workout");
        }
    }

    @Override
    protected void onSportMesg(@NonNull SportMesg mesg) {
        super.onSportMesg(mesg);

        Sport sport = mesg.getSport();
        if (sport != null) {
            // Unlike the session message, this updates the backup type without calling
            // onStdWorkoutType.
            mCruxWorkoutTypeBackup = CruxWorkoutTypeUtils.fromFit(sport, mesg.getSubSport());
        } else {
            L.w("onSportMesg unexpected missing sport");
        }
    }

    @Override
    protected void onWahooIdMesg(@NonNull WahooIdMesg mesg) {
        super.onWahooIdMesg(mesg);

        Integer stdWorkoutType = mesg.getStdWorkoutType();
        if (stdWorkoutType != null) {
            L.v("onWahooIdMesg cruxWorkoutType", stdWorkoutType);
            // Takes priority over any sport-derived type from this point on.
            mCruxWorkoutTypePreferred = stdWorkoutType;
            onStdWorkoutType(mCruxWorkoutTypePreferred);
        } else {
            L.e("onWahooIdMesg missing stdWorkoutTypeCode");
        }
    }

    @Override
    protected void onWahooSegmentLeaderboardEntryMesg(@NonNull WahooSegmentLeaderboardEntryMesg mesg) {
        super.onWahooSegmentLeaderboardEntryMesg(mesg);

        forwardFitMesg(mesg);
    }

    @Override
    protected void onWorkoutMesg(@NonNull WorkoutMesg mesg) {
        super.onWorkoutMesg(mesg);

        String wkName = mesg.getWktName();
        if ((wkName != null) && !wkName.isEmpty()) {
            L.v("onWorkoutMesg wkName '", wkName + "'");

            // The empty check happens before trimming, so a whitespace-only name is stored as an
            // empty string.
            mWorkoutName = wkName.trim();
            if (mStdSessionWorkout != null) mStdSessionWorkout.setWorkoutName(mWorkoutName);
        } else {
            L.e("onWorkoutMesg invalid wkName '", wkName + "'");
        }
    }


    /**
     * Cumulative ascent and descent must always be part of the sample.
     */
    private void accumulateElevationData(@NonNull StdSampleGen cruxSample) {
        Double elevationM = cruxSample.getValue(CruxDataType.ELEVATION);
        Double speedMPS = cruxSample.getValue(CruxDataType.SPEED);
        Double distanceM = cruxSample.getValue(CruxDataType.DISTANCE);

        // The elevation processor runs only when elevation, speed and distance are all present in
        // the sample.
        if (elevationM != null && speedMPS != null && distanceM != null) {
            long timeMs = cruxSample.getTimeMs();

            CruxProcessorElevation.CruxProcessorElevationResult elevationResult = mCruxProcessorElevation.calculate(timeMs, elevationM, speedMPS, distanceM, timeMs);

            if (elevationResult != null) {
                double vertSpeedMps = elevationResult.getVertSpeedMps();

                double deltaAscentM = 0.0;
                double deltaDescentM = 0.0;

                // Inactive samples still pass through the processor, keeping its state current and
                // still reporting vertical speed, but their ascent and descent are not counted.
                if (cruxSample.isActive()) {
                    deltaAscentM = elevationResult.getDeltaAscentM();
                    deltaDescentM = elevationResult.getDeltaDescentM();
                }

                mAscentM += deltaAscentM;
                mDescentM += deltaDescentM;

                cruxSample.put(CruxDataType.VERT_SPEED, vertSpeedMps);
            }
        }

        // Written even without elevation data, so every sample carries the cumulative totals,
        // starting at 0.
        cruxSample.put(CruxDataType.ASCENT, mAscentM);
        cruxSample.put(CruxDataType.DESCENT, mDescentM);
    }

    private void forwardFitMesg(@NonNull Mesg mesg) {
        // Forwarded messages are stamped with the decoder's current time, not their own timestamp.
        long timeMs = mTimeMs;

        if (mStdSessionWorkout == null) {
            L.e("forwardFitMesg no workout", mesg);
            return;
        }

        mStdSessionWorkout.addMesg(timeMs, mesg);
    }

    private int getStdWorkoutType() {
        // For example, a Wahoo type of 3 wins over a backup of 7; with no Wahoo id message, 7 is
        // used.
        return (mCruxWorkoutTypePreferred != null) ? mCruxWorkoutTypePreferred : mCruxWorkoutTypeBackup;
    }

    private void setTimeMs(@Nullable DateTime dateTime) {
        if (dateTime == null) {
            L.e("setTimeMs no time");
            return;
        }
        // StdFitUtils returns -1 for an unconvertible time, and that value must not reach mTimeMs,
        // where -1 means unset.
        long timeMs = StdFitUtils.getTimeMs(dateTime);
        if (timeMs == -1) {
            L.e("setTimeMs bad time");
            return;
        }

        setTimeMs(timeMs);
    }

    private void setTimeMs(long timeMs) {
        // Time only moves forward. For example, with mTimeMs at 10000, a timeMs of 9000 is ignored
        // and 10000 is kept.
        if (mTimeMs != -1) {
            if (timeMs < mTimeMs) {
                L.w("setTimeMs backwards time", timeMs, mTimeMs);
                return;
            }
        }
        mTimeMs = timeMs;
    }


    @Override
    public synchronized boolean decode() {
        // Method tracing runs only when the named config file exists and the device is on Lollipop
        // or later.
        boolean trace = StdFileManager.isSdCfgFileExists("cfg_StdFitSessionWorkoutDecoder_Trace");

        if (trace && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            L.i("decode startMethodTracingSampling");
            Debug.startMethodTracingSampling("StdFitSessionWorkoutDecoder", 0, 1000);
        }

        // Uptime is sampled before and after the base decode so its duration can be logged.
        long upTimeMs = TimePeriod.upTimeMs();
        boolean result = super.decode();

        L.i("decode took", TimePeriod.upTimeElapsedMs(upTimeMs), "ms");

        if (trace && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            L.i("decode stopMethodTracing");
            Debug.stopMethodTracing();
        }

        return result;
    }
}
