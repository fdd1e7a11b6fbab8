/*
 * Turns raw power samples into a 30-second moving average of power and feeds that average into a
 * normalized-power helper, whose NP, intensity factor and TSS are exposed through delegates.
 * addPower passes samples to an interpolator only while active. A non-active sample resets both
 * the interpolator and the moving average, so the average starts again after each pause. Each
 * interpolated value goes into the moving average. Once the window is full, onPwrMa30Sec fires and
 * the NP helper gets the average. When a CSV file is given, every interpolated value also writes
 * one row, and close releases the file.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.Interpolator;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxAvgType;

import java.io.File;
import java.io.IOException;

public class StdSessionNormalizedPowerHelper {

    private static final Logger L = new Logger("StdSessionNormalizedPowerHelper");

    /**
     * This is null when no file was given or the file failed to open. All CSV writing is then
     * skipped.
     */
    @Nullable
    private final CsvLogger mCsv;

    @NonNull
    private final StdNormalizedPowerHelper mStdNormalizedPowerHelper;

    /**
     * The latest raw sample's time, power and active duration, kept for the callback and the CSV
     * rows.
     */
    private long mTimeMs;
    
    @NonNull
    private final MovAvg mMovAvg30s = new MovAvg(30000);

    private long mActiveDurationMs = 0;

    /**
     * Stays at -1 until the moving-average window is full.
     */
    private double mPowerWattsMa30Sec = -1;
    private double mPowerWatts = -1;

    // Only interpolate when active
    // We don't want to accumulate across pauses
    @NonNull
    private final Interpolator mInterpolator = new Interpolator(1000, 30000) {

        @Override
        protected void onInterpolatedValue(long timeMs, double power, double deltaValue) {
            // Rounds to whole watts, so 249.6 becomes 250.
            int powerStdUnit = (int) Math.round(power);

            mMovAvg30s.add(timeMs, powerStdUnit);

            // -1 is the fallback while the window is not full, so the check below skips NP updates
            // until then.
            mPowerWattsMa30Sec = mMovAvg30s.getIfFull(CruxAvgType.AVG, -1);

            if (mPowerWattsMa30Sec >= 0) {

                // Reported with the latest raw sample time, not the interpolated timeMs.
                onPwrMa30Sec(mTimeMs, mPowerWattsMa30Sec);

                mStdNormalizedPowerHelper.add(mPowerWattsMa30Sec, mActiveDurationMs);
            }

            logCsvLine();
        }

    };

    public StdSessionNormalizedPowerHelper(int ftp) {
        this(ftp, null);
    }

    public StdSessionNormalizedPowerHelper(int ftp, @Nullable File csvFile) {
        mCsv = (csvFile != null) ? initCsv(csvFile) : null;
        mStdNormalizedPowerHelper = new StdNormalizedPowerHelper(ftp);
    }

    /**
     * A hook that does nothing by default, for subclasses to override.
     */
    protected void onPwrMa30Sec(long timeMs, double powerWatts) {

    }

    public void addPower(long timeMs, long activeDurationMs, boolean active, double powerWatts) {
        // Pausing clears the averaging state and leaves NP, which builds up over time, untouched.
        if (!active) {
            mMovAvg30s.reset();
            mInterpolator.reset();
            return;
        }

        mTimeMs = timeMs;
        mPowerWatts = powerWatts;
        mActiveDurationMs = activeDurationMs;

        mInterpolator.add(timeMs, powerWatts);
    }

    //////////////////////////////////////////////////////////////////////////
    // Delegates
    //////////////////////////////////////////////////////////////////////////

    public double getIntensityFactor() {
        return mStdNormalizedPowerHelper.getIntensityFactor();
    }

    public double getNormalizedPower() {
        return mStdNormalizedPowerHelper.getNormalizedPower();
    }

    public double getTrainingStressScore() {
        return mStdNormalizedPowerHelper.getTrainingStressScore();
    }

    public boolean hasData() {
        return mStdNormalizedPowerHelper.hasData();
    }

    //////////////////////////////////////////////////////////////////////////
    // CSV
    //////////////////////////////////////////////////////////////////////////

    public void close() {
        if (mCsv != null) {
            mCsv.close();
        }
    }

    @Nullable
    private CsvLogger initCsv(@NonNull File csvFile) {
        L.v("initCsv", csvFile);
        CsvLogger.Builder csvBuilder = new CsvLogger.Builder(csvFile, true);
        csvBuilder.addColumn("timeMs");
        csvBuilder.addColumn("activeMs");
        csvBuilder.addColumn("pwr");
        csvBuilder.addColumn("pwrMa30Sec");
        csvBuilder.addColumn("np");
        csvBuilder.addColumn("tss");
        csvBuilder.addColumn("if");
        csvBuilder.addColumn("ftp");

        // On IOException the error is logged and null is returned, so the helper carries on
        // without CSV.
        try {
            return csvBuilder.build();
        } catch (IOException e) {
            L.e("initCsv IOException", e);
            e.printStackTrace();
            return null;
        }
    }

    private void logCsvLine() {
        if (mCsv == null) return;

        mCsv.setCell("timeMs", mTimeMs);
        mCsv.setCell("activeMs", mActiveDurationMs);
        mCsv.setCell("pwr", mPowerWatts);
        mCsv.setCell("pwrMa30Sec", mPowerWattsMa30Sec);
        mCsv.setCell("np", mStdNormalizedPowerHelper.getNormalizedPower());
        mCsv.setCell("tss", mStdNormalizedPowerHelper.getTrainingStressScore());
        mCsv.setCell("if", mStdNormalizedPowerHelper.getIntensityFactor());
        mCsv.setCell("ftp", mStdNormalizedPowerHelper.getFtp());
        mCsv.newLine();
    }

}
