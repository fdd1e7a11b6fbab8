/*
 * Elevation processor for route data, which callers push in through addElevGradeData rather than
 * it being polled. Each call records elevation through the base addElevData, stores the supplied
 * grade as the last known grade, and publishes that grade under both generic and route types.
 * getValue answers grade queries from the stored value and passes every other query to the base.
 * The base grade hook is left empty because grade arrives with each point.
 */
package com.ralrevio.support.stdprocessors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Processor for elevation facts from a route.
 * <p>
 * Also holds the grade supplied together with the route elevation.
 */
public class StdElevationProcessorRoute extends StdElevationProcessor {

    private static final Logger L = new Logger("StdElevationProcessorRoute");

    @NonNull
    private static final CruxDefn GRADE_DEFN = CruxDefn.instant(CruxDataType.GRADE_ROUTE);

    public StdElevationProcessorRoute(@NonNull Parent parent) {
        super(parent, CruxDataType.ELEVATION_ROUTE, CruxDataType.GRADE_ROUTE,
                CruxDataType.VERT_SPEED_ROUTE);
    }

    @Nullable
    private StdValue mGradeValue = null;

    public final void addElevGradeData(long timeMs, double elevationM, double gradePct) {
        addElevData(timeMs, elevationM);
        
        mGradeValue = StdValue.Known(GRADE_DEFN, timeMs, gradePct);
        checkNotifyInstantData(CruxDataType.GRADE, timeMs, gradePct);
        checkNotifyInstantData(CruxDataType.GRADE_ROUTE, timeMs, gradePct);
    }

    @Nullable
    @Override
    public StdValue getValue(@NonNull CruxDefn defn) {
        CruxDataType cruxDataType = defn.getCruxDataType();

        // Both grade types return the same stored object, whose definition is GRADE_DEFN rather
        // than the one passed in.
        if (cruxDataType == CruxDataType.GRADE || cruxDataType == CruxDataType.GRADE_ROUTE) {
            if (mGradeValue != null) {
                return mGradeValue;
            }
            // With no grade yet, a Waiting value for the requested definition is returned rather
            // than null.
            return StdValue.Waiting(defn);
        } else {
            return super.getValue(defn);
        }
    }

    @NonNull
    @Override
    protected Logger L() {
        return L;
    }

    @Override
    protected void checkAddElevation(long timeMs, long deltaMs, double elevation) {
        checkNotifyInstantData(CruxDataType.ELEVATION, timeMs, elevation);
        checkNotifyInstantData(CruxDataType.ELEVATION_ROUTE, timeMs, elevation);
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
        if (isPreferred(CruxDataType.ASCENT_ROUTE)) {
            notifyDeltaData(CruxDataType.ASCENT_ROUTE, timeMs, deltaMs, deltaMs, ascentM);
            notifyDeltaData(CruxDataType.DESCENT_ROUTE, timeMs, deltaMs, deltaMs, descentM);
        }
    }

    @Override
    protected void onProcessedGrade(long timeMs, double grade) {
        // Grade is supplied through addElevGradeData
    }

    @Override
    public String toString() {
        return "StdElevationProcessorRoute []";
    }
}
