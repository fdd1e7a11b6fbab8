/*
 * Resamples incoming location fixes through three parallel interpolators, one each for latitude,
 * longitude and heading. addLocation adds the same fix to all three, and each interpolator buffers
 * the points it emits. When all three have emitted matching counts and times, the points are
 * replayed as whole locations through onInterpolatedLocation, and then every buffer is cleared.
 * Subclasses receive the output by implementing that callback.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.Interpolator;
import com.ralrevio.common.log.Logger;

/**
 * We interpolate the location every 1s for 30s
 */
public abstract class StdLocationInterpolator {
    private static final @NonNull Logger L = new Logger("StdLocationInterpolator");

    private static final int INTERPOLATION_MS = 1000;

    /**
     * Sized as 30000 / 1000 + 1 = 31 points, the span divided by the step plus the starting point.
     */
    private static final int MAX_BUFFER_SIZE = 31;

    private static final int MAX_INTERPOLATION_MS = 30000;

    private final MyInterpolator lats = new MyInterpolator();

    private final MyInterpolator lons = new MyInterpolator();

    private final MyInterpolator headings = new MyInterpolator();

    protected abstract void onInterpolatedLocation(long locTimeMs, double lat, double lon, double heading);

    public synchronized void addLocation(long locTimeMs, double lat, double lon, double heading) {

        lats.add(locTimeMs, lat);
        lons.add(locTimeMs, lon);
        headings.add(locTimeMs, heading);

        // Locations go out only when all three buffers agree in count and, slot by slot, in time;
        // a mismatched slot is logged and skipped while the other slots are still reported.
        if (lats.index != lons.index || lats.index != headings.index) {
            L.e("processLocation unexpected indexes", lats.index, lons.index, headings.index);

        } else {
            for (int i = 0; i < lats.index; i++) {
                if (lats.times[i] != lons.times[i] || lats.times[i] != headings.times[i]) {
                    L.e("processLocation unexpected times", lats.times[i], lons.times[i], headings.times[i]);

                } else {
                    long locTimeMsi = lats.times[i];
                    double lati = lats.values[i];
                    double loni = lons.values[i];
                    double headingi = headings.values[i];

                    onInterpolatedLocation(locTimeMsi, lati, loni, headingi);
                }
            }
        }

        // The buffers are reset even after a mismatch, so each call reports only the points
        // emitted during that call.
        lats.index = 0;
        lons.index = 0;
        headings.index = 0;
    }

    private static class MyInterpolator extends Interpolator {

        int index = 0;

        final @NonNull long[]   times = new long[MAX_BUFFER_SIZE];
        final @NonNull double[] values = new double[MAX_BUFFER_SIZE];

        MyInterpolator() {
            super(INTERPOLATION_MS, MAX_INTERPOLATION_MS);
        }

        @Override
        protected void onInterpolatedValue(long time, double value, double deltaValue) {
            // Points beyond the 31 slots are logged and dropped instead of throwing.
            if (index >= MAX_BUFFER_SIZE) {
                L.e("onInterpolatedValue unexpected index", index, MAX_BUFFER_SIZE);
                return;
            }

            times[index] = time;
            values[index] = value;
            index++;
        }
    }

}
