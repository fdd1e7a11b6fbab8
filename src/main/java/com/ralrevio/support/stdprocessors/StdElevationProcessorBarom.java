/*
 * Supplies barometric elevation, grade, vertical speed, ascent/descent and raw pressure from a
 * pressure capability. Each poll calibrates first. Before initial calibration, or while no workout
 * is live, it feeds GPS position and pressure to the initial helper. Once calibrated during a live
 * workout, it refines with the in-workout helper using GPS elevation and movement. Either way,
 * results are written back through calibrateElevation. Only after initial calibration are new
 * calibrated elevation readings passed to the base class, whose poll then computes grade.
 */
package com.ralrevio.support.stdprocessors;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.PressureCapability;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.autopause.StdAutoPauseManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Responsible for handling PressureCapability and providing {@link CruxDataType#ELEVATION}
 */
public final class StdElevationProcessorBarom extends StdElevationProcessor {

    /**
     * These GPS values, read from the app, are inputs for calibration only.
     */
    @NonNull
    private static final CruxDefn ELEVATION_GPS = CruxDefn.current(CruxDataType.ELEVATION_GPS);

    @NonNull
    private static final CruxDefn HOR_ACC_GPS = CruxDefn.current(CruxDataType.HOR_ACC_GPS);

    @NonNull
    private static final CruxDefn LAT_GPS = CruxDefn.current(CruxDataType.LAT_GPS);

    @NonNull
    private static final CruxDefn LON_GPS = CruxDefn.current(CruxDataType.LON_GPS);

    @NonNull
    private static final CruxDefn SPEED_GPS = CruxDefn.current(CruxDataType.SPEED_GPS);

    /**
     * Instant defn used to label pressure values returned by getValue.
     */
    @NonNull
    private static final CruxDefn PRESSURE_BAROM = CruxDefn.instant(CruxDataType.PRESSURE_BAROM);

    @NonNull
    private static final Logger L = new Logger("StdElevationProcessorBarom");

    /**
     * The constructor accepts only this Parent type, which lets checkCalibrate cast getParent() to
     * ask whether a workout is live.
     */
    public interface Parent extends StdProcessor.Parent {
        boolean isWorkoutLive();
    }

    /**
     * Last sample passed to addElevData; samples that are not newer than it are skipped.
     */
    @Nullable
    private PressureCapability.Data mData;

    @NonNull
    private final PressureCapability mPressureCap;

    public StdElevationProcessorBarom(@NonNull Parent parent, @NonNull PressureCapability capability) {
        super(parent, CruxDataType.ELEVATION_BAROM, CruxDataType.GRADE_BAROM, CruxDataType.VERT_SPEED_BAROM);
        mPressureCap = capability;
    }

    /**
     * Not final: it is replaced after each successful initial calibration so that in-workout
     * calibration restarts from that point.
     */
    @NonNull
    private StdBaromCalibHelperInWorkout mStdBaromCalibHelperInWorkout = new StdBaromCalibHelperInWorkout();

    @NonNull
    private final StdBaromCalibHelperInitial mStdBaromCalibHelperInitial = new StdBaromCalibHelperInitial();

    /**
     * Handles PRESSURE_BAROM, delegates other defns to {@link StdElevationProcessor#getValue(CruxDefn)}.
     */
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        switch (defn.getCruxDataType()) {
            case PRESSURE_BAROM:
                return getPressure();
            default:
                return super.getValue(defn);
        }
    }

    @Override
    public void onPoll(long tick) {
        // Order matters: calibration runs first, then any new reading is added, then the base poll
        // computes grade from that reading.
        checkCalibrate();
        // Until initial calibration succeeds no elevation reaches the base class, so elevation,
        // grade and vertical speed stay Waiting.
        if (mStdBaromCalibHelperInitial.isCalibrated()) {
            checkNewData();
        }
        super.onPoll(tick);
    }

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onProcessedAscentDescentData(long timeMs, long deltaMs, double deltaAscentM, double deltaDescentM) {
        // The two checks are independent, so data can go out under both the generic and the
        // barometric types. deltaMs is passed for both interval arguments.
        if (isPreferred(CruxDataType.ASCENT)) {
            notifyDeltaData(CruxDataType.ASCENT, timeMs, deltaMs, deltaMs, deltaAscentM);
            notifyDeltaData(CruxDataType.DESCENT, timeMs, deltaMs, deltaMs, deltaDescentM);
        }

        if (isPreferred(CruxDataType.ASCENT_BAROM)) {
            notifyDeltaData(CruxDataType.ASCENT_BAROM, timeMs, deltaMs, deltaMs, deltaAscentM);
            notifyDeltaData(CruxDataType.DESCENT_BAROM, timeMs, deltaMs, deltaMs, deltaDescentM);
        }
    }

    @Override
    protected void checkAddElevation(long timeMs, long deltaMs, double elevationM) {
        // Called from addElevData; reads the capability again to publish pressure alongside the
        // elevation.
        final PressureCapability.Data pressureData = mPressureCap.getPressureData();
        if (pressureData == null) {
            L.e("checkAddElevation unexpected missing data");
            return;
        }

        // Pressure is narrowed to float before it is published.
        float pressureNpM2 = (float) pressureData.getPressureNpM2();

        // elevationM is the smoothed value from addElevData, not the raw calibrated reading.
        checkNotifyInstantData(CruxDataType.ELEVATION, timeMs, elevationM);
        checkNotifyInstantData(CruxDataType.ELEVATION_BAROM, timeMs, elevationM);
        checkNotifyInstantData(CruxDataType.PRESSURE_BAROM, timeMs, pressureNpM2);
    }

    @Override
    protected void onProcessedGrade(long timeMs, double gradeDeg) {
        checkNotifyInstantData(CruxDataType.GRADE, timeMs, gradeDeg);
        checkNotifyInstantData(CruxDataType.GRADE_BAROM, timeMs, gradeDeg);
    }

    private void checkCalibrate() {
        final boolean isWorkoutLive = ((Parent) getParent()).isWorkoutLive();

        // Once calibrated, the initial helper is used again whenever no workout is live, for
        // example between workouts.
        if (mStdBaromCalibHelperInitial.isCalibrated() && isWorkoutLive) {
            checkCalibrateInWorkout();
        } else {
            checkCalibrateInitial();
        }
    }

    private void checkCalibrateInWorkout() {
        final PressureCapability.Data pressureData = mPressureCap.getPressureData();
        if (pressureData == null) {
            L.v("checkCalibrateInWorkout no pressure");
            return;
        }

        // Without a calibrated elevation in the capability there is nothing to refine, so the
        // check waits.
        final Double calibElevationM = pressureData.getCalibratedElevationM();
        if (calibElevationM == null) {
            L.v("checkCalibrateInWorkout calibrated elevation");
            return;
        }

        final StdValue.Known gpsElevationM = StdApp.getValue(ELEVATION_GPS).asKnown(false);
        if (gpsElevationM == null) {
            L.v("checkCalibrateInWorkout no gps elevation");
            return;
        }

        final Boolean isMoving = StdAutoPauseManager.get().isMoving();

        final StdBaromCalibResult result = mStdBaromCalibHelperInWorkout
                .checkCalibration(//
                        isMoving, //
                        gpsElevationM.getTimeMs(), //
                        gpsElevationM.getValue(), pressureData.getTimeMs(), //
                        pressureData.getPressureNpM2(), //
                        pressureData.getStandardElevationM(), //
                        calibElevationM);

        if (result == null) {
            L.v("checkCalibrateInWorkout no new calibration info");
            return;
        }

        // The result's elevation and pressure pair is written back as the capability's new
        // reference.
        if (mPressureCap.calibrateElevation(result.getElevationM(), result.getPressureNpM2())) {
            L.i("checkCalibrateInWorkout calibrateElevation OK", result);
        } else {
            L.e("checkCalibrateInWorkout calibrateElevation FAILED", result);
        }
    }

    private void checkCalibrateInitial() {
        final StdValue.Known horAccM = StdApp.getValue(HOR_ACC_GPS).asKnown(false);
        final StdValue.Known elevationM = StdApp.getValue(ELEVATION_GPS).asKnown(false);
        final StdValue.Known latitudeDeg = StdApp.getValue(LAT_GPS).asKnown(false);
        final StdValue.Known longitudeDeg = StdApp.getValue(LON_GPS).asKnown(false);
        final StdValue.Known speedMps = StdApp.getValue(SPEED_GPS).asKnown(false);

        // All five GPS values are needed to build the Location; if any is missing the check waits
        // for a later poll.
        if (latitudeDeg == null || longitudeDeg == null || horAccM == null || elevationM == null || speedMps == null) {
            return;
        }

        final PressureCapability.Data pressureData = mPressureCap.getPressureData();
        if (pressureData == null) {
            L.v("checkCalibrateInitial no pressure data");
            return;
        }

        // The initial helper takes millibars, while the capability reports N/m².
        final Double pressureMb = Pressure.NpM2_to_millibar(pressureData.getPressureNpM2());

        // The Location time comes from the latitude sample; the provider string is only a label.
        final Location location = new Location("BElevationProcessorBarom");
        location.setTime(latitudeDeg.getTimeMs());
        location.setLatitude(latitudeDeg.getValue());
        location.setLongitude(longitudeDeg.getValue());
        location.setAccuracy(horAccM.getValue().floatValue());
        location.setAltitude(elevationM.getValue());
        location.setSpeed(speedMps.getValue().floatValue());

        final StdBaromCalibResult result = mStdBaromCalibHelperInitial.checkCalibration(location, pressureMb);

        // Null means the helper has not reached a calibration yet; the check is retried on the
        // next poll.
        if (result == null) {
            return;
        }

        if (mPressureCap.calibrateElevation(result.getElevationM(), result.getPressureNpM2())) {
            L.i("checkCalibrateInitial calibrateElevation OK", result);

            // Restart in-workout calibration from the new initial calibration
            mStdBaromCalibHelperInWorkout = new StdBaromCalibHelperInWorkout();
        } else {
            L.e("checkCalibrateInitial calibrateElevation FAILED", result);
        }
    }

    private void checkNewData() {
        final PressureCapability.Data pressureData = mPressureCap.getPressureData();
        if (pressureData == null) {
            return;
        }

        // Only strictly newer samples go through, so repeated polls do not feed the same reading
        // to the smoother twice.
        if (mData != null && pressureData.getTimeMs() <= mData.getTimeMs()) {
            return;
        }

        final long timeMs = pressureData.getTimeMs();
        final Double elevationM = pressureData.getCalibratedElevationM();
        // mData advances only when a calibrated elevation exists, so a sample without one is
        // checked again on the next poll.
        if (elevationM != null) {
            addElevData(timeMs, elevationM);
            mData = pressureData;
        }
    }

    private StdValue getPressure() {
        final PressureCapability.Data pressureData = mPressureCap.getPressureData();
        // Pressure is answered whether or not calibration has happened; it is Waiting only when
        // the capability has no data.
        return pressureData != null
                ? StdValue.Known(PRESSURE_BAROM, pressureData.getTimeMs(), pressureData.getPressureNpM2())
                : StdValue.Waiting(PRESSURE_BAROM);
    }

    @Override
    public String toString() {
        return "StdElevationProcessorBarom []";
    }
}
