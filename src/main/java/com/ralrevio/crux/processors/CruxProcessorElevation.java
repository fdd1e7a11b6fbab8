/*
 * Turns a stream of elevation, speed and distance samples into grade, vertical speed and per-step
 * ascent and descent, and can also write each input and output to a CSV file. calculate() records
 * the inputs, asks calculate_elevation() for five numbers and wraps them in an immutable
 * CruxProcessorElevationResult. calculate_elevation() keeps the previous sample and the grade and
 * climb reference points in fields between calls. The first sample only seeds that state, so
 * results start from the second call. startCsvLogging() and stopCsvLogging() open and close the
 * log, and setCsvCell() skips writes while no log is open.
 */
package com.ralrevio.crux.processors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.CruxObject;

import java.io.File;
import java.io.IOException;

public class CruxProcessorElevation extends CruxObject {

    /**
     * Null while logging is off; setCsvCell() checks only this field to decide whether to write.
     */
    @Nullable
    private CsvLogger mCsv;

    public CruxProcessorElevation() {
        initCppObj(create_cpp_obj());
    }

    /**
     * Returns null for the first sample and for a time that does not move past the last accepted
     * one, and in that case the result cell ends the CSV row. Otherwise the vertSpeedMps cell ends
     * the row.
     */
    @Nullable
    public CruxProcessorElevationResult calculate(long timeMs, double elevationM, double speedMps, double distanceM, long absTimeMs) {
        setCsvCell("absTimeMs", absTimeMs, false);
        setCsvCell("timeMs", timeMs, false);
        setCsvCell("elevationM", elevationM, false);
        setCsvCell("speedMps", speedMps, false);
        setCsvCell("distanceM", distanceM, false);

        double[] results = calculate_elevation(mCppObj, timeMs, elevationM, speedMps, distanceM, absTimeMs);

        if (results == null) {
            setCsvCell("result", "error-in-crux_processor_elevation", true);
            return null;
        }

        double gradeDegs = results[0];
        double vertSpeedMps = results[1];
        // The elapsed time comes back inside the double array, so it is cast back to whole
        // milliseconds here.
        long deltaMs = (long) results[2];
        double deltaAscentM = results[3];
        double deltaDescentM = results[4];

        setCsvCell("gradeDeg", gradeDegs, false);
        setCsvCell("deltaAscentM", deltaAscentM, false);
        setCsvCell("deltaDescentM", deltaDescentM, false);
        setCsvCell("vertSpeedMps", vertSpeedMps, true);

        return new CruxProcessorElevationResult(deltaMs, deltaAscentM, deltaDescentM, gradeDegs, vertSpeedMps);
    }

    /**
     * Holds the values of one calculate() call; ascent and descent cover only the change reported
     * by that call, not a running total.
     */
    public static class CruxProcessorElevationResult {

        private final double deltaAscentM;

        private final double deltaDescentM;

        private final long deltaMs;

        private final double gradeDegs;

        private final double vertSpeedMps;

        private CruxProcessorElevationResult(long deltaMs, double deltaAscentM, double deltaDescentM, double gradeDeg, double vertSpeedMps) {
            this.gradeDegs = gradeDeg;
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

        public long getDeltaMs() {
            return deltaMs;
        }

        public double getGradeDeg() {
            return gradeDegs;
        }

        public double getVertSpeedMps() {
            return vertSpeedMps;
        }
    }

    /**
     * A second call while a log is open does nothing. If build() throws, the error is only printed
     * and mCsv stays null, so logging stays off and a later call can try again. The column names
     * given in setCsvCell() calls must match the columns added here.
     */
    public void startCsvLogging(@NonNull File logDir) {
        if (mCsv != null)
            return; // Already running

        CsvLogger.Builder csvBuilder = new CsvLogger.Builder(logDir, true);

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
        if (mCsv == null)
            return; // Not running

        mCsv.close();
        mCsv = null;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Protected
    // ///////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    protected Logger L() {
        return new Logger("CruxProcessorElevation");
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    // ///////////////////////////////////////////////////////////////////////
    // Private
    // ///////////////////////////////////////////////////////////////////////

    private void setCsvCell(@NonNull String column, @NonNull Object object, boolean newline) {
        if (mCsv == null)
            return; // not logging

        mCsv.setCell(column, object);

        if (newline)
            mCsv.newLine();
    }

    // Distance the rider must cover before the grade is measured again, and the elevation change
    // that counts as ascent or descent. Smaller steps are noise and wait for more change.
    private static final double GRADE_DIST_M = 20;
    private static final double CLIMB_STEP_M = 1;

    // The sample of the last result (time 0 until the first sample), the point the grade is
    // measured from, the elevation ascent/descent is counted from, and the last grade.
    private long mLastTimeMs;
    private double mLastElevationM;
    private double mGradeFromDistM;
    private double mGradeFromElevM;
    private double mClimbFromElevM;
    private double mGradeDeg;

    /**
     * Returns {grade deg, vertical speed m/s, ms since the last result, ascent m, descent m}, or
     * null for the first sample and for a time that does not move forward.
     */
    @Nullable
    private double[] calculate_elevation(long cppObj, long timeMs, double elevationM, double speedMps, double distanceM, long absTimeMs) {
        // A zero last time means no sample has been seen yet. This sample seeds the previous
        // sample and both reference points, and it gives no result.
        if (mLastTimeMs == 0) {
            mLastTimeMs = timeMs;
            mLastElevationM = elevationM;
            mGradeFromDistM = distanceM;
            mGradeFromElevM = elevationM;
            mClimbFromElevM = elevationM;
            return null;
        }
        long deltaMs = timeMs - mLastTimeMs;
        // Repeated or earlier times are dropped without changing any state, which also keeps the
        // division below from dividing by zero.
        if (deltaMs <= 0)
            return null;

        // Measured from the previous sample: going from 100 m to 103 m over 1500 ms gives 3 * 1000
        // / 1500 = 2 m/s.
        double vertSpeedMps = (elevationM - mLastElevationM) * 1000 / deltaMs;
        mLastTimeMs = timeMs;
        mLastElevationM = elevationM;

        double runM = distanceM - mGradeFromDistM;
        // The grade is recomputed only after GRADE_DIST_M of distance, and measuring then restarts
        // from this point. Until then the last grade is reported, which is 0 before the first one.
        // Example: a 25 m run that rises 2.5 m gives atan2(2.5, 25), about 5.7 degrees.
        if (runM >= GRADE_DIST_M) {
            mGradeDeg = Math.toDegrees(Math.atan2(elevationM - mGradeFromElevM, runM));
            mGradeFromDistM = distanceM;
            mGradeFromElevM = elevationM;
        } else if (runM < 0) {
            // The distance was reset: measure from here.
            mGradeFromDistM = distanceM;
            mGradeFromElevM = elevationM;
        }

        double ascentM = 0;
        double descentM = 0;
        double climbM = elevationM - mClimbFromElevM;
        // Changes smaller than CLIMB_STEP_M build up until they pass it. Starting from 100 m, a
        // reading of 100.6 m reports nothing; a later 101.2 m reports 1.2 m of ascent and becomes
        // the new reference.
        if (climbM >= CLIMB_STEP_M) {
            ascentM = climbM;
            mClimbFromElevM = elevationM;
        } else if (climbM <= -CLIMB_STEP_M) {
            descentM = -climbM;
            mClimbFromElevM = elevationM;
        }
        // The order here must match the indexes that calculate() reads.
        return new double[]{mGradeDeg, vertSpeedMps, deltaMs, ascentM, descentM};
    }

    /**
     * Handle passed to initCppObj. All state is kept in fields, so calculate_elevation() never
     * reads it.
     */
    private long create_cpp_obj() {
        return 1;
    }

    private void destroy_cpp_obj(long cppObj) {
    }

}
