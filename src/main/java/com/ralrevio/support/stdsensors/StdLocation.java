/*
 * Holds an immutable GPS fix: time in ms, latitude and longitude in degrees as floats, and heading
 * in degrees. Two factories build one. The first uses the last known Android Location from
 * GpsConnector; the second uses the current latitude, longitude and heading values held by StdApp.
 * Each returns null when its source data is missing.
 */
package com.ralrevio.support.stdsensors;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.GpsConnector;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdworkout.StdValue;

/**
 * Container object for a GPS position with its time and heading.
 */
public class StdLocation {

    /**
     * Definitions looked up once and reused by fromStdApp to read the current GPS values.
     */
    @NonNull private static final CruxDefn HEADING_GPS = CruxDefn.current(CruxDataType.HEADING_GPS);

    @NonNull private static final CruxDefn LAT_GPS = CruxDefn.current(CruxDataType.LAT_GPS);

    @NonNull private static final CruxDefn LON_GPS = CruxDefn.current(CruxDataType.LON_GPS);

    public final long timeMs;

    public final float latDeg;

    public final float lonDeg;

    public final double headingDeg;

    public StdLocation(long timeMs, float latDeg, float lonDeg, double headingDeg) {
        this.timeMs = timeMs;
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
        this.headingDeg = headingDeg;
    }

    /**
     * {@link #timeMs} converted to seconds.
     * 
     * @return timeMs converted to seconds.
     */
    public double getTimeSec() {
        // Dividing by 1000d keeps the fraction. Example: 1500 ms gives 1.5 s.
        return timeMs / 1000d;
    }

    @Override
    public String toString() {
        return "StdLocation [" + timeMs + " lat=" + latDeg + " lon" + lonDeg + "]";
    }

    @Nullable
    public static StdLocation fromGpsConnector(@NonNull Context context) {
        Location location = GpsConnector.getLastKnownLocation(context);
        if (location == null)
            return null;
        long timeMs = location.getTime();
        return new StdLocation(timeMs, (float) location.getLatitude(), (float) location.getLongitude(),
                location.getBearing());
    }

    @Nullable
    public static StdLocation fromStdApp() {
        StdValue latGpsValue = StdApp.getValue(LAT_GPS);
        StdValue lonGpsValue = StdApp.getValue(LON_GPS);
        StdValue headingGpsValue = StdApp.getValue(HEADING_GPS);

        StdValue.Known latGpsValueKnown = latGpsValue.asKnown(false);
        StdValue.Known lonGpsValueKnown = lonGpsValue.asKnown(false);
        StdValue.Known headingGpsValueKnown = headingGpsValue.asKnown(false);

        // All three values must be known; one unknown value returns null rather than a partial
        // location.
        if ((latGpsValueKnown == null) || (lonGpsValueKnown == null) || (headingGpsValueKnown == null))
            return null;

        float latDeg = latGpsValueKnown.getValue().floatValue();
        float lonDeg = lonGpsValueKnown.getValue().floatValue();
        double headingDeg = headingGpsValueKnown.getValue();

        // The fix time comes from the latitude value only; the longitude and heading times are not
        // checked.
        long timeMs = latGpsValueKnown.getTimeMs();

        return new StdLocation(timeMs, latDeg, lonDeg, headingDeg);
    }

}
