/*
 * Feeds GPS altitude into the shared elevation processing of StdElevationProcessor and republishes
 * the results under both generic and GPS-specific data types. Samples are pulled from the Gps
 * capability once in the constructor and again on each poll, before the base poll runs. Only a
 * sample newer than the last accepted one reaches addElevData. The overridden hooks for elevation,
 * grade and ascent/descent each notify a generic type together with its GPS counterpart.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Processor for elevation facts from the Gps capability.
 */
public class StdElevationProcessorGps extends StdElevationProcessor {

    @NonNull
    private static final Logger L = new Logger("StdGpsElevationProcessor");

    @NonNull
    private final Gps mCap;

    /**
     * Last accepted sample, whose timestamp is the bar a new sample must exceed; null until the
     * first non-null sample arrives.
     */
    private Gps.Data mData;

    public StdElevationProcessorGps(@NonNull Parent parent, @NonNull Gps cap) {
        super(parent, CruxDataType.ELEVATION_GPS, CruxDataType.GRADE_GPS,
                CruxDataType.VERT_SPEED_GPS);
        mCap = cap;
        // Takes in any sample already available rather than waiting for the first poll.
        checkNewData();
    }

    @Override
    protected void checkAddElevation(long timeMs, long deltaMs, double elevation) {
        checkNotifyInstantData(CruxDataType.ELEVATION, timeMs, elevation);
        checkNotifyInstantData(CruxDataType.ELEVATION_GPS, timeMs, elevation);
    }

    @Override
    protected void onProcessedAscentDescentData(long timeMs, long deltaMs,
            double ascentM, double descentM) {
        // Ascent and descent are sent as a pair, gated only on whether the ascent type is
        // preferred; deltaMs fills both duration arguments.
        if (isPreferred(CruxDataType.ASCENT)) {
            notifyDeltaData(CruxDataType.ASCENT, timeMs, deltaMs, deltaMs, ascentM);
            notifyDeltaData(CruxDataType.DESCENT, timeMs, deltaMs, deltaMs, descentM);
        }
        if (isPreferred(CruxDataType.ASCENT_GPS)) {
            notifyDeltaData(CruxDataType.ASCENT_GPS, timeMs, deltaMs, deltaMs, ascentM);
            notifyDeltaData(CruxDataType.DESCENT_GPS, timeMs, deltaMs, deltaMs, descentM);
        }
    }

    @Override
    protected void onProcessedGrade(long timeMs, double grade) {
        checkNotifyInstantData(CruxDataType.GRADE, timeMs, grade);
        checkNotifyInstantData(CruxDataType.GRADE_GPS, timeMs, grade);
    }

    @Override
    public void onPoll(long tick) {
        // Pulls the newest sample before delegating, so the base poll sees it.
        checkNewData();
        super.onPoll(tick);
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    private void checkNewData() {
        Gps.Data data = mCap.getGpsData();
        if (data == null)
            return;

        // Example: with the last sample at 5000 ms, a sample stamped 5000 or 4000 is skipped, so
        // rereading the same fix adds no duplicate point.
        if (mData != null && data.getTimeMs() <= mData.getTimeMs())
            return;

        addElevData(data.getTimeMs(), data.getAltitude().asMeters());

        // Updated only after addElevData, so a skipped sample never moves the bar.
        mData = data;
    }

    @Override
    public String toString() {
        return "StdElevationProcessorGps []";
    }
}
