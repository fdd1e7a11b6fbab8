/*
 * Builds a synthetic workout on a background thread by feeding generated sensor samples into a
 * StdSessionWorkout, then reads the resulting FIT file back and exports it. Callers set the time
 * range and step in the constructor and may chain lap, pause and resume calls before the task
 * runs. doInBackground steps a simulated clock from the start time to the end time in increments
 * of mDeltaMs. At each step it fires any scheduled lap, pause or resume, records one value per
 * data type from the generator factories, and then polls the session. Once the loop ends, it ends
 * the workout, expects exactly one FIT file for it, decodes that file, exports it to a temporary
 * folder and returns the decoded workout.
 */
package com.ralrevio.support.stdworkout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvgSet;
import com.ralrevio.common.avg.ZoneTracker;
import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.cfg.bike.gear.StdBikeGearCfg;
import com.ralrevio.support.database.StdDatabase;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.stdsensors.StdLocation;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates an artificial workout for testing.
 */
public class StdWorkoutGeneratorTask extends AsyncTask<Void, Void, StdWorkout> {

    /**
     * Sentinel for "no previous value", used so that the first elevation sample produces no ascent
     * or descent delta.
     */
    private static final double UNSETD = Double.MAX_VALUE;

    /**
     * Moving-average power types filled from mMovAvgs_AccumWork on every step; each entry supplies
     * its own window length through getMaPeriodMs.
     */
    @NonNull
    private static final CruxDataType[] POWER_BIKE_MAS = {
            CruxDataType.POWER_03S,
            CruxDataType.POWER_05S,
            CruxDataType.POWER_20S,
            CruxDataType.POWER_30S,
            CruxDataType.POWER_60S,
            CruxDataType.POWER_05M,
            CruxDataType.POWER_20M,
            CruxDataType.POWER_30M,
            CruxDataType.POWER_60M
    };

    @NonNull
    private static final Logger L = new Logger("StdWorkoutGeneratorTask");

    @NonNull
    @SuppressLint("StaticFieldLeak")
    private final Context mContext;

    @NonNull
    private final StdLocation mLocation;

    @NonNull
    private final TimeInstant mStartTime;

    @NonNull
    private final TimeInstant mEndTime;

    /**
     * Step between samples in milliseconds; it advances both the absolute and the relative clock.
     * Lap, pause and resume times only fire if they land exactly on a multiple of this step.
     */
    private final long mDeltaMs;

    /**
     * Lap, pause and resume times are relative to the start, in ms. The three sets are kept
     * disjoint by the builder methods, and a set ignores a duplicate time.
     */
    @NonNull
    private final Set<Long> mLaps = new HashSet<>();

    @NonNull
    private final Set<Long> mPauses = new HashSet<>();

    @NonNull
    private final Set<Long> mResumes = new HashSet<>();

    /**
     * Holds accumulated work over windows of 3 s up to 1 h, matching the POWER_BIKE_MAS windows in
     * order. It is seeded with 0 on the first step and given each step's joules after that.
     */
    @NonNull
    private final MovAvgSet mMovAvgs_AccumWork = MovAvgSet.fromSeconds(3, 5, 20, 30, 60, 300, 1200, 1800, 3600);

    /**
     * Fake gear-selection sensor with fixed ids, no device info and a fixed battery reading; its
     * gear configs set the gear counts used by the gear generators in the loop.
     */
    private final StdFitSensor mShimanoDi2 = new StdFitSensor() {
        // Default configs with 3 front and 11 rear gears; getGearCount on these drives
        // GEAR_COUNT_FRONT and GEAR_COUNT_REAR.
        final StdBikeGearCfg frontGear = StdBikeGearCfg.createDefault(true, 3);
        final StdBikeGearCfg rearGear = StdBikeGearCfg.createDefault(false, 11);

        @Override
        public int getSensorId() {
            // Sensor id 12 is the source id for the gear instants, while every other sample is
            // added with id 0.
            return 12;
        }

        @Override
        public int getAntId() {
            return 1234;
        }

        @NonNull
        @Override
        public HardwareConnectorTypes.NetworkType getPreferredNetworkType() {
            return HardwareConnectorTypes.NetworkType.ANT_SHIMANO;
        }

        @Override
        public @Nullable String getDeviceInfo(@NonNull DeviceInfo.Type type) {
            return null;
        }

        @NonNull
        @Override
        public String getProductTypeName() {
            return "ShimanoDi2";
        }

        @Nullable
        @Override
        public ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult() {
            return null;
        }

        @NonNull
        @Override
        public StdBikeGearCfg getStdBikeGearCfg(@NonNull GearSelection.GearType gearType) {
            // Only REAR and FRONT have configs; any other GearType fails with an AssertionError
            // carrying its name.
            switch (gearType) {
            case REAR:
                return rearGear;
            case FRONT:
                return frontGear;
            default:
                throw new AssertionError(gearType.name());
            }
        }

        @Override
        public @NonNull HardwareConnectorTypes.SensorType getSensorType() {
            return HardwareConnectorTypes.SensorType.GEAR_SELECTION;
        }

        @NonNull
        @Override
        public StdFitBatteryInfo getStdFitBatteryInfo() {
            return new StdFitBatteryInfo(Battery.BatteryLevel.GOOD, 1.23f, 55);
        }
    };

    /**
     * Only stores its arguments; the loop later runs while the absolute time is before endTime. A
     * deltaMs of zero or less would never move the clock forward.
     */
    public StdWorkoutGeneratorTask(@NonNull Context context,
                                   @NonNull StdLocation location,
                                   @NonNull TimeInstant startTime,
                                   @NonNull TimeInstant endTime,
                                   long deltaMs) {
        mContext = context;
        mLocation = location;
        mStartTime = startTime;
        mEndTime = endTime;
        mDeltaMs = deltaMs;
    }

    /**
     * Returns this so calls can be chained. A lap cannot share a time with a pause or resume,
     * because the loop handles at most one event per step through an else-if chain.
     */
    @NonNull
    public StdWorkoutGeneratorTask lap(long timeMs) {
        // Throws before anything is added, so a rejected call leaves all three sets unchanged.
        if (mPauses.contains(timeMs))
            throw new AssertionError("Lap time cannot match a pause time");

        if (mResumes.contains(timeMs))
            throw new AssertionError("Lap time cannot match a resume time");

        L.i("lap", timeMs);
        mLaps.add(timeMs);
        return this;
    }

    /**
     * Same rule as lap: the pause time must not already be in mLaps or mResumes, and the builder
     * is returned for chaining.
     */
    @NonNull
    public StdWorkoutGeneratorTask pause(long timeMs) {
        if (mLaps.contains(timeMs))
            throw new AssertionError("Pause time cannot match a lap time");

        if (mResumes.contains(timeMs))
            throw new AssertionError("Pause time cannot match a resume time");

        L.i("pause", timeMs);
        mPauses.add(timeMs);
        return this;
    }

    /**
     * Same rule as lap and pause: the resume time must not be in mLaps or mPauses.
     */
    @NonNull
    public StdWorkoutGeneratorTask resume(long timeMs) {
        if (mLaps.contains(timeMs))
            throw new AssertionError("Resume time cannot match a lap time");

        if (mPauses.contains(timeMs))
            throw new AssertionError("Resume time cannot match a pause time");

        L.i("resume", timeMs);
        mResumes.add(timeMs);
        return this;
    }

    /**
     * The whole simulation runs here in one pass; it is final, so subclasses shape the data only
     * through the protected generator factories below.
     */
    @Override
    protected final StdWorkout doInBackground(Void... params) {

        L.i("doInBackground startTime=", mStartTime, "endTime=", mEndTime, "deltaMs=", mDeltaMs);

        // Used only as the divisor of the progress percentage; if start equals end the loop never
        // runs, so this is never divided by zero.
        final long workoutMs = TimePeriod.between(mStartTime, mEndTime).asMs();

        final StdDatabase db = StdDatabaseManager.db();

        // The session writes its FIT output into this folder and the later query reads from the
        // same place, so a null folder stops the task at once.
        final File fitFolder = StdFileManager.get().getFitFolder();
        if (fitFolder == null)
            throw new AssertionError("FS error");

        final long startTimeMs = mStartTime.asMs();

        // Fixed athlete profile for the session: FTP 200, zeros counted in the cadence and power
        // averages, and empty heart-rate, power and zone definitions.
        final StdSessionWorkout.Parent parent = new StdSessionWorkout.Parent() {
            @Override
            public double getAgeYears() {
                return 10;
            }

            @NonNull
            @Override
            public Context getContext() {
                return mContext;
            }

            @Override
            public int getFtp() {
                return 200;
            }

            @Override
            public int getHrMaxBpm() {
                return 10;
            }

            @Override
            public int getLifestyle() {
                return 4;
            }

            @Override
            public boolean isMale() {
                return false;
            }

            @Override
            public boolean isIncludeZerosInAvgCadence() {
                return true;
            }

            @Override
            public boolean isIncludeZerosInAvgPower() {
                return true;
            }

            @NonNull
            @Override
            public Distance getHeight() {
                return Distance.fromCentimeters(180);
            }

            @NonNull
            @Override
            public Weight getWeight() {
                return Weight.fromKg(10);
            }

            @NonNull
            @Override
            public ZoneTracker.ZoneDef[] getBbZoneDefs() {
                return new ZoneTracker.ZoneDef[0];
            }

            @NonNull
            @Override
            public ZoneTracker.ZoneDef[] getHrZoneDefs() {
                return new ZoneTracker.ZoneDef[0];
            }

            @NonNull
            @Override
            public ZoneTracker.ZoneDef[] getPwrZoneDefs() {
                return new ZoneTracker.ZoneDef[0];
            }
        };

        // AtomicLong gives the anonymous time provider a mutable clock it can capture; the loop
        // moves it forward and the session reads it as "now".
        final AtomicLong absTimeMs = new AtomicLong(startTimeMs);

        final StdSessionWorkout sw = new StdSessionWorkout(parent, startTimeMs, 0, null, fitFolder, null);

        // Replaces the session's clock with the simulated one, so timestamps and polling follow
        // the generated time rather than the wall clock.
        sw.setTimeNowProvider(new StdSessionWorkout.StdSessionWorkoutTimeProvider() {
            @Override
            public long getTimeMs() {
                return absTimeMs.get();
            }
        });

        // Registered at the start time, before any sample, so gear samples carrying its sensor id
        // have a known sensor.
        sw.addStdFitSensor(startTimeMs, mShimanoDi2);

        long relativeTimeMs = 0;

        final RateAccumGenerator heartrateGenerator = getHeartrateGenerator();
        final RateAccumGenerator speedGenerator = getSpeedGenerator();
        final RateAccumGenerator powerGenerator = getPowerGenerator();
        final RateAccumGenerator cadenceGenerator = getCadenceGenerator();
        final RateAccumGenerator caloriesGenerator = getCaloriesGenerator();
        final IValueGenerator leftPowerContributionGen = getLeftPowerContributionGenerator();
        final IValueGenerator elevationGenerator = getElevationGenerator();
        final IValueGenerator latitudeGenerator = getLatitudeGenerator(mLocation);
        final IValueGenerator longitudeGenerator = getLongitudeGenerator(mLocation);
        final IValueGenerator horAccuracyGenerator = getHorAccGenerator();
        final IValueGenerator temperatureGenerator = getTemperatureGenerator();
        final IValueGenerator saturatedHemoglobinGen = getSaturatedHemoglobinGenerator();
        final IValueGenerator hemoglobinConcentrationGen = getHemoglobinConcentrationGenerator();

        final int frontCnt = mShimanoDi2.getStdBikeGearCfg(GearSelection.GearType.FRONT).getGearCount();
        final int rearCnt = mShimanoDi2.getStdBikeGearCfg(GearSelection.GearType.REAR).getGearCount();

        // Each gear generator is built from 0 and the count minus one; with 3 front gears it gets
        // 0 and 2, and with 11 rear gears it gets 0 and 10, and its output is rounded per sample.
        final IValueGenerator frontGearGen = getGearGen(frontCnt - 1);
        final IValueGenerator rearGearGen = getGearGen(rearCnt - 1);

        double prevEle = UNSETD;

        int statsCount = 0;

        // Compared against the absolute clock, so the last sample falls on the last step before
        // endTime. For example, a 10 s range with a 1000 ms step gives 10 samples at relative
        // 0..9000.
        while (absTimeMs.get() < mEndTime.asMs()) {
            // Logs progress every 30 steps; the percentage uses long division, so 45000 ms of a
            // 600000 ms workout logs 7.
            if (statsCount % 30 == 0)
                L.v("doInBackground creating", 100 * relativeTimeMs / workoutMs, "%");

            // Events are checked before the samples of the step, so samples at a lap time already
            // belong to the new lap.
            if (mLaps.contains(relativeTimeMs)) {
                L.i("doInBackground LAP", relativeTimeMs);
                sw.liveLap();
            } else if (mPauses.contains(relativeTimeMs)) {
                L.i("doInBackground PAUSE", relativeTimeMs);
                sw.livePause(true);
            } else if (mResumes.contains(relativeTimeMs)) {
                L.i("doInBackground RESUME", relativeTimeMs);
                sw.liveResume(true);
            }

            {
                // next must run before getRateEps and getDeltaEvents, since those read the values
                // it computed for this relative time.
                heartrateGenerator.next(relativeTimeMs);

                sw.addInstant(0, CruxDataType.HEARTRATE, absTimeMs.get(), heartrateGenerator.getRateEps());
                sw.addDelta(0, CruxDataType.HEART_BEATS, absTimeMs.get(), mDeltaMs, mDeltaMs, heartrateGenerator.getDeltaEvents());
            }

            {
                speedGenerator.next(relativeTimeMs);

                // Speed and distance are written twice, once as generic and once as bike-specific
                // types, from the same generated values.
                final float speedMps = (float) speedGenerator.getRateEps();
                final float distanceM = (float) speedGenerator.getDeltaEvents();

                sw.addInstant(0, CruxDataType.SPEED, absTimeMs.get(), speedMps);
                sw.addDelta(0, CruxDataType.DISTANCE, absTimeMs.get(), mDeltaMs, mDeltaMs, distanceM);

                sw.addInstant(0, CruxDataType.SPEED_BIKE, absTimeMs.get(), speedMps);
                sw.addDelta(0, CruxDataType.DISTANCE_BIKE, absTimeMs.get(), mDeltaMs, mDeltaMs, distanceM);
            }

            // Clamped cadence, also used for the torque below
            float rpm;
            {
                cadenceGenerator.next(relativeTimeMs);

                rpm = (float) cadenceGenerator.getRateEps();
                float revs = (float) cadenceGenerator.getDeltaEvents();

                // The cadence sine is built from -20/60 and 250/60, so it can go below zero;
                // negative values are written as zero rpm and zero revolutions.
                if (rpm < 0) {
                    rpm = 0;
                    revs = 0;
                }

                sw.addInstant(0, CruxDataType.CADENCE, absTimeMs.get(), rpm);
                sw.addDelta(0, CruxDataType.REVS, absTimeMs.get(), mDeltaMs, mDeltaMs, revs);

                sw.addInstant(0, CruxDataType.CADENCE_BIKE, absTimeMs.get(), rpm);
                sw.addDelta(0, CruxDataType.CRANK_REVS, absTimeMs.get(), mDeltaMs, mDeltaMs, revs);
            }

            {
                // Power is computed after cadence because the torque below divides by the clamped
                // rpm from that block.
                powerGenerator.next(relativeTimeMs);

                final float leftPercent = (float) leftPowerContributionGen.get(relativeTimeMs);

                final float watts = (float) powerGenerator.getRateEps();
                final float joules = (float) powerGenerator.getDeltaEvents();

                final float rightPercent = 100 - leftPercent;

                // Torque is power divided by angular speed; for example 200 W at 2 rev/s is about
                // 200 / 12.57 ≈ 15.9 Nm. A cadence of zero gives 0 instead of dividing by zero.
                final float nm = rpm > 0 ? (float) (watts / AngularSpeed.fromRps(rpm).asRadPerSec()) : 0;

                sw.addInstant(0, CruxDataType.POWER, absTimeMs.get(), watts);
                sw.addDelta(0, CruxDataType.WORK, absTimeMs.get(), mDeltaMs, mDeltaMs, joules);

                sw.addInstant(0, CruxDataType.POWER_BIKE, absTimeMs.get(), watts);
                sw.addDelta(0, CruxDataType.WORK_BIKE, absTimeMs.get(), mDeltaMs, mDeltaMs, joules);

                sw.addInstant(0, CruxDataType.TORQUE_BIKE, absTimeMs.get(), nm);

                sw.addInstant(0, CruxDataType.POWER_BIKE_LR_BALANCE, absTimeMs.get(), leftPercent);

                sw.addInstant(0, CruxDataType.POWER_BIKE_LEFT_PERC, absTimeMs.get(), leftPercent);
                sw.addInstant(0, CruxDataType.POWER_BIKE_RIGHT_PERC, absTimeMs.get(), rightPercent);

                // The left and right shares split the same watts; 300 W with 45 % left gives 135 W
                // left and 165 W right.
                sw.addInstant(0, CruxDataType.POWER_BIKE_LEFT, absTimeMs.get(), watts * leftPercent / 100);
                sw.addInstant(0, CruxDataType.POWER_BIKE_RIGHT, absTimeMs.get(), watts * rightPercent / 100);

                // The first step seeds the set with a zero point at its timestamp, and later steps
                // add this step's joules as an increase.
                if (!mMovAvgs_AccumWork.isInitialised())
                    mMovAvgs_AccumWork.add(absTimeMs.get(), 0);
                else
                    mMovAvgs_AccumWork.add_Dy(absTimeMs.get(), joules);

                // getIfFull returns the -1 fallback until a window has enough history, and
                // negative values are skipped; so POWER_60M appears only after about an hour of
                // samples.
                for (CruxDataType cruxDataType : POWER_BIKE_MAS) {
                    int periodMs = cruxDataType.getMaPeriodMs();
                    float value = (float) mMovAvgs_AccumWork.getIfFull(CruxAvgType.ACCUM_OVER_TIME, periodMs, -1);
                    if (value >= 0)
                        sw.addInstant(0, cruxDataType, absTimeMs.get(), value);
                }
            }

            final double ele;
            {
                ele = elevationGenerator.get(relativeTimeMs);

                sw.addInstant(0, CruxDataType.ELEVATION, absTimeMs.get(), ele);
                sw.addInstant(0, CruxDataType.ELEVATION_BAROM, absTimeMs.get(), ele);
                // Pressure is derived linearly from elevation around 101325 Pa; an elevation of 10
                // gives 101325 + 120 = 101445.
                sw.addInstant(0, CruxDataType.PRESSURE_BAROM, absTimeMs.get(), 101325 + (float) (12 * ele));

                // Skipped on the first step; after that, a rise of 2.5 is added as ascent and a
                // drop from 100 to 99 as a descent of 1, while no change counts as an ascent of 0.
                if (prevEle != UNSETD) {
                    final double ascent = ele - prevEle;
                    if (ascent >= 0) {
                        sw.addDelta(0, CruxDataType.ASCENT, absTimeMs.get(), mDeltaMs, mDeltaMs, ascent);
                        sw.addDelta(0, CruxDataType.ASCENT_BAROM, absTimeMs.get(), mDeltaMs, mDeltaMs, ascent);
                    } else {
                        sw.addDelta(0, CruxDataType.DESCENT, absTimeMs.get(), mDeltaMs, mDeltaMs, -ascent);
                        sw.addDelta(0, CruxDataType.DESCENT_BAROM, absTimeMs.get(), mDeltaMs, mDeltaMs, -ascent);
                    }
                }
            }

            {
                // Position and accuracy are written both as generic and as GPS types, with
                // identical values.
                final double latitudeDeg = latitudeGenerator.get(relativeTimeMs);
                final double longitudeDeg = longitudeGenerator.get(relativeTimeMs);
                final double horAccM = horAccuracyGenerator.get(relativeTimeMs);

                sw.addInstant(0, CruxDataType.LAT, absTimeMs.get(), latitudeDeg);
                sw.addInstant(0, CruxDataType.LON, absTimeMs.get(), longitudeDeg);
                sw.addInstant(0, CruxDataType.HOR_ACC, absTimeMs.get(), horAccM);

                sw.addInstant(0, CruxDataType.LAT_GPS, absTimeMs.get(), latitudeDeg);
                sw.addInstant(0, CruxDataType.LON_GPS, absTimeMs.get(), longitudeDeg);
                sw.addInstant(0, CruxDataType.HOR_ACC_GPS, absTimeMs.get(), horAccM);
            }

            sw.addInstant(0, CruxDataType.TEMPERATURE, absTimeMs.get(), temperatureGenerator.get(relativeTimeMs));

            {
                caloriesGenerator.next(relativeTimeMs);
                final double rate = caloriesGenerator.getRateEps();
                final double cals = caloriesGenerator.getDeltaEvents();
                sw.addInstant(0, CruxDataType.CALORIE_RATE, absTimeMs.get(), rate);
                sw.addDelta(0, CruxDataType.CALORIES, absTimeMs.get(), mDeltaMs, mDeltaMs, cals);
            }

            sw.addInstant(0, CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, absTimeMs.get(), saturatedHemoglobinGen.get(relativeTimeMs));

            sw.addInstant(0, CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, absTimeMs.get(), hemoglobinConcentrationGen.get(relativeTimeMs));

            {
                // Gear samples are the only ones tagged with the sensor's id; the counts come from
                // the gear configs and are the same on every step.
                final int sensorId = mShimanoDi2.getSensorId();

                sw.addInstant(sensorId, CruxDataType.GEAR_INDEX_FRONT, absTimeMs.get(), Math.round(frontGearGen.get(relativeTimeMs)));
                sw.addInstant(sensorId, CruxDataType.GEAR_COUNT_FRONT, absTimeMs.get(), frontCnt);

                sw.addInstant(sensorId, CruxDataType.GEAR_INDEX_REAR, absTimeMs.get(), Math.round(rearGearGen.get(relativeTimeMs)));
                sw.addInstant(sensorId, CruxDataType.GEAR_COUNT_REAR, absTimeMs.get(), rearCnt);
            }

            // Both clocks move forward before onPoll, so the session is polled at the time of the
            // next step, after this step's samples.
            absTimeMs.addAndGet(mDeltaMs);
            relativeTimeMs += mDeltaMs;
            ++statsCount;
            sw.onPoll(absTimeMs.get());

            // Saved after the step so the next step measures its ascent or descent against this
            // elevation.
            prevEle = ele;
        }

        // Ends the workout once the loop has passed the end time; the FIT file queried below is
        // expected to exist after this call.
        sw.liveEndWorkout(db.getContext(), true);

        L.i("doInBackground STOP", absTimeMs.get());

        {
            // Looks up the output by the session's device id, workout id and start time. Anything
            // other than exactly one match is treated as a failure.
            final List<StdFitFile> fitFiles
                    = StdFitFile.query(fitFolder, sw.getDeviceId(), sw.getWorkoutId(), sw.getStartTimeMs(), 0);

            if (fitFiles.size() != 1)
                throw new AssertionError("Unexpected number of fit file results " + fitFiles.size());

            // Decodes the FIT file back into a workout, so the returned object reflects what was
            // written to disk rather than the in-memory session.
            final StdWorkoutFit workout = StdWorkoutFit.decodeSyncUseDb(fitFiles.get(0));

            if (workout == null) {
                throw new AssertionError("Failed to decode FIT");
            } else {
                // The folder name is the start time in the form yyyyMMdd_HHmmss_ followed by the
                // workout id, which keeps exports of different workouts apart.
                String baseFileName = workout.getStartTime().format("yyyyMMdd_HHmmss_") + workout.getWorkoutId();
                File privateTmpFolder = StdFileManager.get().getPrivateTmpFolder(baseFileName);
                if (privateTmpFolder == null)
                    throw new AssertionError("FS error");

                // Exports every supported format into the temporary folder before returning the
                // workout to onPostExecute.
                Exporter.exportAllFormats(workout, privateTmpFolder);

                return workout;
            }
        }
    }

    @NonNull
    protected RateAccumGenerator getCadenceGenerator() {
        // Values are given per minute and divided by 60; the rate read from this generator is
        // later passed to AngularSpeed.fromRps as revolutions per second.
        return new RateAccumGenerator(new SineWaveGenerator(-20 / 60f, 250 / 60f, TimeUnit.MINUTES.toMillis(4)));
    }

    /**
     * Constant rate of 0.2 at every time, so only the accumulated calories grow over the workout.
     */
    @NonNull
    protected RateAccumGenerator getCaloriesGenerator() {
        return new RateAccumGenerator(new IValueGenerator() {
            @Override
            public double get(double timeMs) {
                return 0.2;
            }
        });
    }

    @NonNull
    protected IValueGenerator getElevationGenerator() {
        // Elevation sine built from 10 and 300 with a 10-minute period; its step-to-step changes
        // feed the ascent and descent totals.
        return new SineWaveGenerator(10, 300, TimeUnit.MINUTES.toMillis(10));
    }

    @NonNull
    protected RateAccumGenerator getHeartrateGenerator() {
        // Like cadence, the per-minute figures 50 and 190 are divided by 60, giving about 0.83 and
        // 3.17.
        return new RateAccumGenerator(new SineWaveGenerator(50 / 60f, 190 / 60f, TimeUnit.MINUTES.toMillis(20)));
    }

    @NonNull
    protected IValueGenerator getHemoglobinConcentrationGenerator() {
        return new SineWaveGenerator(10, 70, TimeUnit.MINUTES.toMillis(2));
    }

    @NonNull
    protected IValueGenerator getHorAccGenerator() {
        return new SineWaveGenerator(30, 60, TimeUnit.MINUTES.toMillis(50));
    }

    /**
     * The track oscillates from the given latitude toward latitude + 0.012 over 10 minutes, and
     * longitude uses +0.030 over 20 minutes, so the path loops near the start location.
     */
    @NonNull
    protected IValueGenerator getLatitudeGenerator(StdLocation location) {
        final float latDeg;
        // If location is null, fixed fallback coordinates are used instead, and the longitude
        // generator does the same.
        if (location == null) {
            latDeg = -27.465452f;
        } else {
            latDeg = location.latDeg;
        }
        return new SineWaveGenerator(latDeg, latDeg + 0.012f, TimeUnit.MINUTES.toMillis(10));
    }

    @NonNull
    protected IValueGenerator getLeftPowerContributionGenerator() {
        // Left share built from 40 and 60 with a 1-minute period; the right share is always 100
        // minus this value.
        return new SineWaveGenerator(40, 60, TimeUnit.MINUTES.toMillis(1));
    }

    @NonNull
    protected IValueGenerator getLongitudeGenerator(StdLocation location) {
        final float lonDeg;
        if (location == null) {
            lonDeg = 153.07845f;
        } else {
            lonDeg = location.lonDeg;
        }
        return new SineWaveGenerator(lonDeg, lonDeg + 0.030f, TimeUnit.MINUTES.toMillis(20));
    }

    @NonNull
    protected RateAccumGenerator getPowerGenerator() {
        return new RateAccumGenerator(new SineWaveGenerator(20, 400, TimeUnit.MINUTES.toMillis(30)));
    }

    @NonNull
    protected IValueGenerator getSaturatedHemoglobinGenerator() {
        return new SineWaveGenerator(10, 30, TimeUnit.MINUTES.toMillis(2));
    }

    @NonNull
    protected RateAccumGenerator getSpeedGenerator() {
        return new RateAccumGenerator(new SineWaveGenerator(2, 8.33f, TimeUnit.MINUTES.toMillis(8)));
    }

    @NonNull
    protected IValueGenerator getTemperatureGenerator() {
        return new SineWaveGenerator(20, 35, TimeUnit.MINUTES.toMillis(20));
    }

    /**
     * Private helper for both gear generators; cnt is the count minus one, and the result is
     * rounded to a whole index by the caller.
     */
    private IValueGenerator getGearGen(int cnt) {
        return new SineWaveGenerator(0, cnt, TimeUnit.MINUTES.toMillis(5));
    }

}
