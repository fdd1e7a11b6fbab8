/*
 * On each poll, samples definitions into per-definition histories and extends a map path from
 * fresh latitude and longitude. The set of definitions comes from the static DEFNS, which the
 * constructor copies into the map with null placeholders. setStdValueHistoryDefns must therefore
 * run before a helper is built, and later calls do not change existing helpers. onPoll creates
 * each history on first use, feeds it from the subclass's getValue when it is due, and then adds a
 * path point.
 */
package com.ralrevio.support.stdworkout;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.map.StdMapPath;

import java.util.HashMap;
import java.util.Map;

public abstract class StdValueHistoryHelper {

    private final static @NonNull Logger L = new Logger("StdValueHistoryHelper");

    private final static @NonNull CruxDefn LAT = CruxDefn.lastWorkout(CruxDataType.LAT);
    private final static @NonNull CruxDefn LON = CruxDefn.lastWorkout(CruxDataType.LON);

    private static @NonNull StdValueHistoryDefn[] DEFNS = new StdValueHistoryDefn[] {};

    /**
     * Keys are fixed at construction; a null value means no poll has happened yet.
     */
    @NonNull private final Map<StdValueHistoryDefn, StdValueHistory> mHistories = new HashMap<>();
    @NonNull private final StdMapPath.Builder mStdMapPathBuilder = new StdMapPath.Builder();

    protected abstract @NonNull StdValue getValue(@NonNull CruxDefn defn);

    public StdValueHistoryHelper() {
        for (StdValueHistoryDefn defn : DEFNS) {
            mHistories.put(defn, null);
        }
    }

    @Nullable
    public StdMapPath getStdMapPath() {
        return mStdMapPathBuilder.build();
    }

    @Nullable
    public LatLng getLastLocation() {
        return mStdMapPathBuilder.getLastLocation();
    }

    @Nullable
    public StdValueHistory getValueHistory(@NonNull StdValueHistoryDefn defn) {
        // Returns null before the first onPoll, or for a definition that was not registered.
        return mHistories.get(defn);
    }

    public void onPoll(long nowMs) {

        for (StdValueHistoryDefn defn : mHistories.keySet()) {

            StdValueHistory history = mHistories.get(defn);
            if (history == null) {
                history = new StdValueHistory(defn);
                // Replacing the value of a key that is already present is not a structural change
                // to a HashMap, so the keySet loop keeps going.
                mHistories.put(defn, history);
            }

            if (history.isHungry(nowMs)) {

                StdValue stdValue = getValue(defn.getDefn());

                L.v("onPoll feeding history", stdValue);

                history.feed(nowMs, stdValue);
            }

        }

        // A point is added only when both coordinates are known and fresh, and it takes its time
        // from the latitude sample.
        StdValue.Known lat = getValue(LAT).asKnown(true);
        StdValue.Known lon = getValue(LON).asKnown(true);

        if (lat != null && lon != null) {
            mStdMapPathBuilder.add(lat.getTimeMs(), lat.getValue(), lon.getValue());
        }
    }

    public static void setStdValueHistoryDefns(@NonNull StdValueHistoryDefn... histories) {
        DEFNS = histories;
    }

}
