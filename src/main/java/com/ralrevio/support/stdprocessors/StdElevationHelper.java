/*
 * Derives grade, ascent, descent and vertical speed from a stream of time, elevation, speed and
 * distance samples. calculate keeps two anchors. The grade anchor throttles output to at least 5 s
 * between results, and to 20 m when moving. The climb anchor moves only when an elevation change
 * is accepted, so small changes build up across calls. At or below 0.5 m/s both anchors are
 * cleared and the next call starts again from its own sample. Optional CSV logging writes one row
 * per calculate call between startCsvLogging and stopCsvLogging.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.log.CsvLogger;

import java.io.File;
import java.io.IOException;

/**
 * Helper class for calculating grade and vertical speed
 */
public class StdElevationHelper {

    /**
     * Compared against the absolute climb rate in m/s. Example: 2 m over 60 s is 0.033, below
     * this, so at least 3 m is required. 5 m over 10 s is 0.5, so any nonzero change counts.
     */
    private static final double MAX_VERT_SPEED_RATIO = 0.056; // 5.6%

    /**
     * Speeds at or below this are treated as stopped: the distance throttle is skipped and both
     * anchors are reset.
     */
    private static final double MIN_VERT_SPEED_MPS = 0.5;

    private static final int GRADE_CALC_TIME_MS = 5000;

    private static final int GRADE_CALC_DISTANCE_M = 20;

    /**
     * Null before the first call and after a slow sample; replaced on every call that passes
     * throttling.
     */
    private TimeDist mLastGradeSampleData;

    /**
     * Advanced only when a climb is accepted, so it can lag behind many grade samples.
     */
    private TimeDistElev mLastClimbData;

    @Nullable
    public StdElevationHelperResult calculate(long timeMs, double elevationM, double speedMps, double distanceM,
                                              long absTimeMs) {
        setCsvCell("absTimeMs", absTimeMs, false);
        setCsvCell("timeMs", timeMs, false);
        setCsvCell("elevationM", elevationM, false);
        setCsvCell("speedMps", speedMps, false);
        setCsvCell("distanceM", distanceM, false);

        {
            // On a first call, or the first call after a slow reset, both anchors are this sample,
            // so elapsed time is 0 and the call returns null.
            if (mLastGradeSampleData == null) {
                mLastGradeSampleData = new TimeDist(timeMs, distanceM);
            }

            if (mLastClimbData == null) {
                mLastClimbData = new TimeDistElev(timeMs, distanceM, elevationM);
            }
        }
        long elapsedTimeMs;
        double gradeDeg;
        double deltaAscentM;
        double deltaDescentM;
        double vertSpeedMps;
        {
            elapsedTimeMs = timeMs - mLastGradeSampleData.upTimeMs;

            // Example: anchor at 10000 ms and call at 14000 gives 4000, so null. The anchor stays
            // put, so a call at 15000 passes.
            if (elapsedTimeMs < GRADE_CALC_TIME_MS) {
                setCsvCell("result", "no-time", true);
                return null;
            }

            final double elapsedDist = distanceM - mLastGradeSampleData.distM;

            // Failing the distance check keeps the old anchor time, which is why deltaMs can
            // exceed 5000. When slow, this check is skipped so the slow branch below is reached.
            if (speedMps > MIN_VERT_SPEED_MPS && elapsedDist < GRADE_CALC_DISTANCE_M) {
                setCsvCell("result", "no-dist", true);
                return null;
            }

            mLastGradeSampleData = new TimeDist(timeMs, distanceM);
            // Measured from the climb anchor, which is never newer than the grade anchor. With
            // non-decreasing times this span is therefore at least 5 s.
            final double elapsedSec = (timeMs - mLastClimbData.upTimeMs) / 1000.0;
            final double newClimb = elevationM - mLastClimbData.elevM;
            final double newDistM = distanceM - mLastClimbData.distM;

            if (speedMps > MIN_VERT_SPEED_MPS) {
                setCsvCell("result", "ok", false);
                double gainRequired = Math.abs(newClimb) / elapsedSec < MAX_VERT_SPEED_RATIO ? 3.0 : 0.0;

                if (Math.abs(newClimb) > gainRequired) {
                    gradeDeg = Angle.fromTan(newClimb, newDistM).asDegrees();
                    // Splits the signed change: -4 m gives ascent 0 and descent 4.
                    deltaAscentM = newClimb >= 0.0 ? newClimb : 0.0;
                    deltaDescentM = newClimb >= 0.0 ? 0.0 : -newClimb;
                    mLastClimbData = new TimeDistElev(timeMs, distanceM, elevationM);
                } else {
                    gradeDeg = 0.0;
                    deltaAscentM = 0.0;
                    deltaDescentM = 0.0;
                }
            } else {
                setCsvCell("result", "slow", false);
                gradeDeg = 0.0;
                deltaAscentM = 0.0;
                deltaDescentM = 0.0;
                // Clearing both anchors makes the next call seed from its own sample and return
                // null.
                mLastGradeSampleData = null;
                mLastClimbData = null;
            }

            // Net change over the climb span; zero when the change was not accepted. Example: 6 m
            // ascent over 12 s gives 0.5 m/s.
            vertSpeedMps = (deltaAscentM - deltaDescentM) / elapsedSec;
        }

        setCsvCell("gradeDeg", gradeDeg, false);
        setCsvCell("deltaAscentM", deltaAscentM, false);
        setCsvCell("deltaDescentM", deltaDescentM, false);
        setCsvCell("vertSpeedMps", vertSpeedMps, true);

        // elapsedTimeMs is measured from the previous grade anchor, not from the climb anchor.
        return new StdElevationHelperResult(
                elapsedTimeMs,
                deltaAscentM,
                deltaDescentM,
                gradeDeg,
                vertSpeedMps);
    }

    private static class TimeDist {
        final long upTimeMs;

        final double distM;

        public TimeDist(long upTimeMs, double distM) {
            this.upTimeMs = upTimeMs;
            this.distM = distM;
        }
    }

    private static class TimeDistElev {
        final long upTimeMs;

        final double elevM;

        final double distM;

        public TimeDistElev(long upTimeMs, double distM, double elevM) {
            this.upTimeMs = upTimeMs;
            this.distM = distM;
            this.elevM = elevM;
        }
    }

    public static class StdElevationHelperResult {
        private final double gradeDeg;

        private final double vertSpeedMps;

        private final long deltaMs;

        private final double deltaAscentM, deltaDescentM;

        private StdElevationHelperResult(long deltaMs, double deltaAscentM, double deltaDescentM, double gradeDeg,
                                         double vertSpeedMps) {
            this.gradeDeg = gradeDeg;
            this.vertSpeedMps = vertSpeedMps;
            this.deltaMs = deltaMs;
            this.deltaAscentM = deltaAscentM;
            this.deltaDescentM = deltaDescentM;
        }

        public double getDeltaAscentM() {
            return deltaAscentM;
        }

        public double getDeltaDescentM() {
            return deltaDescentM;
        }

        /**
         * May be > GRADE_CALC_TIME_MS if earlier samples were skipped due to distance throttling
         *
         * @return time in ms between this and the previous grade sample.
         */
        public long getDeltaMs() {
            return deltaMs;
        }

        public double getGradeDeg() {
            return gradeDeg;
        }

        public double getVertSpeedMps() {
            return vertSpeedMps;
        }

    }

    // CSV Logging

    @Nullable
    private CsvLogger mCsv;

    /**
     * A second call while a logger is open does nothing. If the build fails, the stack trace is
     * printed and logging stays off.
     */
    public void startCsvLogging(@NonNull File dir) {
        if (mCsv != null) {
            return;
        }

        CsvLogger.Builder csvBuilder = new CsvLogger.Builder(dir, true);
        csvBuilder.addColumn("absTimeMs");
        csvBuilder.addColumn("timeMs");
        csvBuilder.addColumn("elevationM");
        csvBuilder.addColumn("speedMps");
        csvBuilder.addColumn("distanceM");
        csvBuilder.addColumn("result");
        csvBuilder.addColumn("gradeDeg");
        csvBuilder.addColumn("deltaAscentM");
        csvBuilder.addColumn("deltaDescentM");
        csvBuilder.addColumn("vertSpeedMps");

        try {
            mCsv = csvBuilder.build();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopCsvLogging() {
        if (mCsv == null) {
            return;
        }

        mCsv.close();
        mCsv = null;
    }

    /**
     * Writes nothing unless a logger is open. newLine ends the row, and each path through
     * calculate sets it exactly once.
     */
    private void setCsvCell(@NonNull String key, @NonNull Object value, boolean newLine) {
        if (mCsv == null) {
            return;
        }

        mCsv.setCell(key, value);
        if (newLine) {
            mCsv.newLine();
        }
    }
}
