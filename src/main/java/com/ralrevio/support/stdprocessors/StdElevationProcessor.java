/*
 * Base for processors that turn raw elevation readings into smoothed elevation, grade and vertical
 * speed values. Subclasses pass readings to addElevData, which smooths them, stores the elevation
 * and hands it to checkAddElevation. Each poll then combines the latest elevation with the
 * app-wide total distance and current speed in a CruxProcessorElevation. When that yields a
 * result, grade and vertical speed are stored and passed to onProcessedGrade and
 * onProcessedAscentDescentData. Session START and STOP open and close a CSV log when a config file
 * exists.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.crux.processors.CruxProcessorElevation;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdSessionManager;
import com.ralrevio.support.stdworkout.StdValue;
import com.ralrevio.support.stdworkout.StdWorkoutId;

import java.io.File;

public abstract class StdElevationProcessor extends StdProcessor {

    /**
     * Accumulated total distance, read from the app on every poll.
     */
    @NonNull
    private static final CruxDefn TOTAL_DIST_DEFN = CruxDefn.total(CruxDataType.DISTANCE, CruxAvgType.ACCUM);

    @NonNull
    private static final CruxDefn SPEED_DEFN = CruxDefn.current(CruxDataType.SPEED);

    /**
     * Pairs an instant defn with its latest known value. val stays null until the first value, and
     * getValue reports that as Waiting.
     */
    private static class DefnVal {

        @NonNull
        final CruxDefn defn;

        StdValue.Known val;

        DefnVal(@NonNull CruxDataType cdt) {
            defn = CruxDefn.instant(cdt);
        }

        @NonNull
        public CruxDataType getStdDataType() {
            return defn.getCruxDataType();
        }
    }

    @NonNull
    private final DefnVal mElev;

    @NonNull
    private final DefnVal mGrade;

    @NonNull
    private final DefnVal mVertSpd;

    @NonNull
    private final CruxProcessorElevation mCruxProcessorElevation;

    /**
     * Every raw reading passes through this smoother before it is stored or used, and its state
     * lasts for the processor's lifetime.
     */
    @NonNull
    private final Exp mElevM_Smoother = Exp.createStd();

    /**
     * Sentinel meaning no reading yet, so the first reading gets a deltaMs of 0.
     */
    private long mLastElevTimeMs = Long.MIN_VALUE;

    /**
     * @param elev defn provided by {@link #getValue(CruxDefn)}
     * @param grade defn provided by {@link #getValue(CruxDefn)}
     * @param vertSpd defn provided by {@link #getValue(CruxDefn)}
     */
    public StdElevationProcessor(@NonNull Parent parent, @NonNull CruxDataType elev, @NonNull CruxDataType grade,
                                 @NonNull CruxDataType vertSpd) {
        super(parent);
        mElev = new DefnVal(elev);
        mGrade = new DefnVal(grade);
        mVertSpd = new DefnVal(vertSpd);
        mCruxProcessorElevation = new CruxProcessorElevation();
    }

    public final void addElevData(long timeMs, double elevationM) {
        final double smoothedelevationM = mElevM_Smoother.add(elevationM);

        mElev.val = StdValue.Known(mElev.defn, timeMs, smoothedelevationM);

        {
            // Example: first reading at 1000 gives delta 0; the next at 1500 gives 500.
            if (mLastElevTimeMs == Long.MIN_VALUE) {
                mLastElevTimeMs = timeMs;
            }

            final long deltaMs = timeMs - mLastElevTimeMs;
            mLastElevTimeMs = timeMs;
            checkAddElevation(timeMs, deltaMs, smoothedelevationM);
        }

    }

    protected abstract void checkAddElevation(long timeMs, long deltaMs, double elevationM);

    protected abstract void onProcessedGrade(long timeMs, double gradeDeg);

    protected abstract void onProcessedAscentDescentData(long timeMs, long deltaMs, double deltaAscentM,
                                                         double deltaDescentM);

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        final CruxDataType cdt = defn.getCruxDataType();

        // The generic type and the subclass-specific type both return the same smoothed value.
        if (cdt == CruxDataType.ELEVATION || cdt == mElev.getStdDataType()) {
            return mElev.val != null ? mElev.val : StdValue.Waiting(defn);
        }

        if (cdt == CruxDataType.GRADE || cdt == mGrade.getStdDataType()) {
            return mGrade.val != null ? mGrade.val : StdValue.Waiting(defn);
        }

        if (cdt == CruxDataType.VERT_SPEED || cdt == mVertSpd.getStdDataType()) {
            return mVertSpd.val != null ? mVertSpd.val : StdValue.Waiting(defn);
        }

        // Null means this processor does not handle the type, whereas Waiting means it does but
        // has no value yet.
        return null;
    }

    @Override
    public void onConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
        // On disconnect the log is closed, and it is only reopened at the next session START.
        if (!state.isConnected()) {
            mCruxProcessorElevation.stopCsvLogging();
        }
    }

    @Override
    public void onPoll(long tick) {
        super.onPoll(tick);
        // Grade is attempted on every poll after the base poll runs; throttling is left to the
        // calculator.
        calcGradeClimbVertSpeed();
    }

    @Override
    public void onSessionEvent(@NonNull StdWorkoutId id, @NonNull StdSessionManager.Event event) {
        super.onSessionEvent(id, event);
        switch (event) {
            case START:
                // CSV logging is opt-in through a config file. The elevation type in the file name
                // keeps processors of different types in separate files.
                if (StdFileManager.isSdCfgFileExists("cfg_CruxProcessorElevation_LogToCsv")) {
                    File csvFile = StdFileManager.get()
                            .getLogFile("CruxProcessorElevation_" + mElev.defn.getCruxDataType() + ".csv", true);
                    if (csvFile != null) {
                        mCruxProcessorElevation.startCsvLogging(csvFile);
                    }
                }
                break;
            case STOP:
                mCruxProcessorElevation.stopCsvLogging();
                break;
            default:

                break;
        }
    }

    /**
     * Will calculate and notify grade, ascent and descent data over interval.
     *
     * @return true iff the calculation returned OK
     * @see {@link StdApp#getValue(CruxDefn)}
     */
    private boolean calcGradeClimbVertSpeed() {
        if (mElev.val == null) {
            return false;
        }

        final StdValue.Known distM = StdApp.getValue(TOTAL_DIST_DEFN).asKnown(true);

        final StdValue.Known speedMps = StdApp.getValue(SPEED_DEFN).asKnown(false);

        // Without both distance and speed the poll is skipped, and grade and vertical speed keep
        // their last values.
        if (distM == null || speedMps == null) {
            return false;
        }

        // Wall-clock time stamps the stored values and goes to the calculator as absolute time.
        // Uptime drives the calculator's intervals.
        final long now = TimeInstant.nowMs();

        final CruxProcessorElevation.CruxProcessorElevationResult result =
                mCruxProcessorElevation.calculate(TimePeriod.upTimeMs(), mElev.val.getValue(), //
                        speedMps.getValue(), distM.getValue(), now);

        if (result == null) {
            return false;
        }

        mGrade.val = StdValue.Known(mGrade.defn, now, result.getGradeDeg());
        mVertSpd.val = StdValue.Known(mVertSpd.defn, now, result.getVertSpeedMps());

        onProcessedGrade(now, result.getGradeDeg());

        // deltaMs comes from the result and may span more than one throttled interval.
        onProcessedAscentDescentData(now, result.getDeltaMs(), result.getDeltaAscentM(), result.getDeltaDescentM());

        return true;
    }
}
