package com.ralrevio.support.stdprocessors;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.log.Logger;

/**
 * Helper class to perform initial calibration of baro after a session start
 *
 * The first checkCalibration call will return null.
 *
 */

class StdBaromCalibHelperInitial {
    @NonNull
    private static final Logger L = new Logger("StdBaromCalibHelperInitial");

    private Location mLastLocation;

    @NonNull
    private final MovAvg mGpsElevationMA = new MovAvg(60000L);

    @NonNull
    private final MovAvg mGpsSpeedMA = new MovAvg(60000L);

    @NonNull
    private final MovAvg mLocSpeedMA = new MovAvg(60000L);

    @NonNull
    private final MovAvg mPressureMA = new MovAvg(60000L);

    @NonNull
    private final MovAvg mHorAccMA = new MovAvg(60000L);

    private boolean mCalibrated = false;

    private double mLastHorAccM = 30;

    /**
     * Returns a result once about 55 s of fixes show steady elevation and agreeing speeds. After
     * the first calibration, horizontal accuracy must also be no worse than last time.
     */
    public synchronized @Nullable StdBaromCalibResult checkCalibration(@NonNull Location location, double pressureMillibar) {
        /**
         * Do not start analysing until the first Location has been received
         */
        if (mLastLocation == null) {
            mLastLocation = location;
            return null;
        }

        long locationTime = location.getTime();

        double dt_sec = (locationTime - mLastLocation.getTime()) / 1000.0;
        double dDistanceM = location.distanceTo(mLastLocation);

        double locSpeed = dDistanceM / dt_sec;

        mLastLocation = location;

        // A gap over 5 s clears every window and forgets the last fix. The current fix still
        // becomes the first sample of the new window. A zero or negative gap returns before
        // locSpeed, which would be infinite or NaN, is used.
        if (dt_sec > 5) {
            // GPS drop out, re-calibrate
            mGpsElevationMA.reset();
            mGpsSpeedMA.reset();
            mLocSpeedMA.reset();
            mPressureMA.reset();
            mHorAccMA.reset();

            mLastLocation = null;
        } else if (dt_sec == 0) {
            // only update lastTime as previous calibration result is valid
            return null;
        } else if (dt_sec < 0) {
            return null;
        }


        mGpsElevationMA.add(locationTime, location.getAltitude());
        mGpsSpeedMA.add(locationTime, location.getSpeed());
        mLocSpeedMA.add(locationTime, locSpeed);
        mHorAccMA.add(locationTime, location.getAccuracy());
        mPressureMA.add(locationTime, pressureMillibar);

        double rangeSec = mGpsElevationMA.timeRangeMs() / 1000.0;

        // At least 55 s of data must sit in the 60 s window before analysis starts.
        if (rangeSec < 55) {
            return null;
        }

        double gpsMax = mGpsElevationMA.max(100000.0);
        double gpsMin = mGpsElevationMA.min(100000.0);
        double gpsAvg = mGpsElevationMA.avg(100000.0);
        // 100000 is the empty-window default, so any value above 10000 is treated as no data.
        if (gpsMax > 10000 || gpsMin > 10000 || gpsAvg > 10000) {
            return null;
        }

        // The -1 defaults mark an empty window.
        double gpsSpeed = mGpsSpeedMA.avg(-1);
        if (gpsSpeed < 0) {
            return null;
        }

        double locSpeed_mps = mLocSpeedMA.avg(-1);
        if (locSpeed_mps < 0) {
            return null;
        }

        double horAccM = mHorAccMA.avg(-1);
        if (horAccM < 0) {
            return null;
        }

        double pressureMb = mPressureMA.avg(-1);
        if (pressureMb < 0) {
            return null;
        }

        // Expected distance over the window. For example, 2 m/s over 55 s gives 110 m.
        double gpsDeltaM = gpsSpeed * rangeSec;
        double locDeltaM = locSpeed_mps * rangeSec;
        double gpsDeltaMax = gpsMax - gpsMin;

        // mLastHorAccM starts at 30 but is only compared once calibrated.
        if (mCalibrated && horAccM > mLastHorAccM) {
            // horizontal accuracy not got better so do not analyse this data
            return null;
        }

        if (gpsMax - gpsMin > 50) {
            // too much change in elevation
            return null;
        }

        if ((gpsDeltaM > 10 || gpsDeltaMax > 10) && gpsDeltaMax > 0.3 * gpsDeltaM) {
            // GPS elevation value varies too much over this time frame so do not include for baro calibration.
            return null;
        }

        // Once either distance exceeds 10 m, the two must agree within 30%. For example, a
        // gpsDeltaM of 110 allows a locDeltaM from 77 to 143.
        if ((gpsDeltaM > 10 || locDeltaM > 10) && (locDeltaM < gpsDeltaM * 0.7 || locDeltaM > gpsDeltaM * 1.3)) {
            // GPS speed and location speed differ too much
            return null;
        }

        double pressureNpM2 = Pressure.millibar_to_NpM2(pressureMb);

        mCalibrated = true;

        mLastHorAccM = horAccM;

        return new StdBaromCalibResult(gpsAvg, pressureNpM2);
    }

    public synchronized boolean isCalibrated() {
        return mCalibrated;
    }
}
