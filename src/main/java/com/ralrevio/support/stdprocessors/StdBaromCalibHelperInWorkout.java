/*
 * Tracks how far barometric elevation drifts from GPS elevation during a workout and reports
 * corrections through checkCalibration. While stopped, each change in pressure elevation counts as
 * drift and is subtracted from the returned elevation. While moving, drift-corrected pressure
 * elevation and GPS elevation feed 30-minute moving averages and running statistics, and their
 * correlation decides whether the gap between the two averages is trusted. Time spent stopped is
 * removed from the timestamps given to the moving averages. All state lives in fields shared
 * across calls, and the synchronized method runs one call at a time.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.MovAvg;

/**
 * Helper class to check if elevation and baro correcting factor need to be adjusted. Assumes initial calibration
 * at start.
 */

class StdBaromCalibHelperInWorkout {
    @NonNull
    private final MovAvg mElevationGpsMA_30min = new MovAvg(30 * 60 * 1000L);

    @NonNull
    private final MovAvg mElevationPressureMA_30min = new MovAvg(30 * 60 * 1000L);

    /**
     * Starts true, so the first stopped call records the stop time before any drift is counted.
     */
    private boolean mLastIsMoving = true;

    /**
     * Sum of pressure-elevation changes seen while stopped, later subtracted from each moving
     * sample; for example, readings of 100 m then 101.5 m while stopped add 1.5 m.
     */
    private double mCumulativeElevationDriftStopped = 0;

    /**
     * Last accepted gap between the pressure and GPS moving averages; only the change from this
     * value is reported.
     */
    private double mLastDeltaElevation = 0;

    @Nullable
    private Double mLastStandardElevationM;

    private boolean mInitialGpsElevationOffsetSet = false;

    private long mStopTime;

    /**
     * Total milliseconds spent stopped; a stop from 10000 to 40000 adds 30000, so the moving
     * averages see no gap.
     */
    private long mStoppedTimeOffset;

    private long mLastGpsTimeMs;

    private long mLastPressureTimeMs;

    private double mCovariance = 0;

    private double mStdevPressure = 0;

    private double mStdevGps = 0;

    private double mCmaPressure = 0;

    private double mCmaGps = 0;

    private double mLastCorrCoeff = 1.0;

    private long mSampleCount = 0;

    private static final int MIN_SAMPLE_COUNT = 600;
    private static final double MIN_CORR_COEFF = 0.8;
    /**
     * Weight of each new sample in the decaying spread and covariance, giving a memory of about
     * 600 samples.
     */
    private static final double FORGET_FACTOR = 1.0/600.0;

    /**
     *
     * @param elevationM Elevation calculated based on pressure (does not include any drift stuff)
     * @return StdBaromCalibResult if the elevation and or pressure offsets need to be updated, otherwise null
     */
    public synchronized @Nullable StdBaromCalibResult checkCalibration(@Nullable Boolean isMoving, long gpsTimeMs, double gpsElevationM,
                                                                       long pressureTimeMs, double pressureNpM2, double elevationPressureM,
                                                                       double elevationM) {
        double deltaElevationDrift = 0.0;
        double deltaElevation = 0.0;
        // An unknown moving state is treated as moving
        boolean isMovingBool = isMoving == null || isMoving;
        if (!isMovingBool) {
            if (mLastIsMoving) {
                mStopTime = pressureTimeMs;
                mLastIsMoving = false;
            } else if (mLastStandardElevationM != null) {
                deltaElevationDrift = (elevationPressureM - mLastStandardElevationM);
                mCumulativeElevationDriftStopped += deltaElevationDrift;
            }
        } else {
            if (!mLastIsMoving) {
                mStoppedTimeOffset += pressureTimeMs - mStopTime;
                mLastIsMoving = true;
            }

            // A sample counts only when both the pressure and the GPS timestamps have advanced, so
            // repeated calls with the same readings do not skew the statistics.
            boolean isNextSample = pressureTimeMs != mLastPressureTimeMs && gpsTimeMs != mLastGpsTimeMs;
            if (isNextSample) {
                long gpsTimeMsAdj = gpsTimeMs - mStoppedTimeOffset;
                long pressureTimeMsAdj = pressureTimeMs - mStoppedTimeOffset;

                // Adjust pressure based on what occurred while stopped.
                double elevationCorrectedM = elevationPressureM - mCumulativeElevationDriftStopped;

                mElevationPressureMA_30min.add(pressureTimeMsAdj, elevationCorrectedM);
                mElevationGpsMA_30min.add(gpsTimeMsAdj, gpsElevationM);

                // These are cumulative means over all samples, while the spread and covariance
                // below decay with FORGET_FACTOR.
                mCmaPressure = (mSampleCount*mCmaPressure + elevationCorrectedM)/(mSampleCount + 1);
                mCmaGps = (mSampleCount*mCmaGps + gpsElevationM)/(mSampleCount + 1);

                mStdevPressure = (1.0-FORGET_FACTOR)*mStdevPressure + FORGET_FACTOR*Math.pow(elevationCorrectedM - mCmaPressure, 2);
                mStdevGps = (1.0-FORGET_FACTOR)*mStdevGps + FORGET_FACTOR*Math.pow(gpsElevationM - mCmaGps, 2);
                mCovariance = (1.0-FORGET_FACTOR)*mCovariance + FORGET_FACTOR*(elevationCorrectedM - mCmaPressure)*(gpsElevationM - mCmaGps);
                // Ratio of covariance to the product of spreads; it is acted on only once more
                // than MIN_SAMPLE_COUNT samples exist.
                double corrCoeff = mCovariance/(Math.sqrt(mStdevPressure)*Math.sqrt(mStdevGps));

                mSampleCount++;
                if (mSampleCount > MIN_SAMPLE_COUNT) {
                    if(corrCoeff >= MIN_CORR_COEFF) {
                        double mp = mElevationPressureMA_30min.avg(100000.0);
                        double mg = mElevationGpsMA_30min.avg(100000.0);

                        // check zero ignoring for now
                        if (mp < 10000 && mg < 10000) {
                            double currentDeltaElevation = mp - mg;
                            // The first accepted gap, or the first after a low-correlation check,
                            // only sets the baseline; a baseline of 5 m followed by 7 m reports 2
                            // m.
                            if (mInitialGpsElevationOffsetSet && !(mLastCorrCoeff < MIN_CORR_COEFF)) {
                                deltaElevation = currentDeltaElevation - mLastDeltaElevation;
                            } else {
                                mInitialGpsElevationOffsetSet = true;
                            }

                            mLastDeltaElevation = currentDeltaElevation;
                        }
                    }
                    mLastCorrCoeff = corrCoeff;
                }

                mLastPressureTimeMs = pressureTimeMs;
                mLastGpsTimeMs = gpsTimeMs;
            }
        }

        // Updated on every call, so each stopped call measures drift against the previous reading.
        mLastStandardElevationM = elevationPressureM;

        // Returns null when neither stopped drift nor a moving offset change was found; otherwise
        // both are subtracted from elevationM and the pressure passes through unchanged.
        if (deltaElevationDrift == 0 && deltaElevation == 0) {
            return null;
        } else {
            double correctedM = elevationM - deltaElevationDrift - deltaElevation;
            return new StdBaromCalibResult(correctedM, pressureNpM2);
        }

    }
}
