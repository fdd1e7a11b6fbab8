/*
 * Bridges point collections to map types. convertAvgMinMaxToLatLngBounds pads an extent into
 * camera bounds. The crumb converters feed a route's crumbs through StdMapPath.Builder, either on
 * the calling worker thread or on the AsyncTask pool with the result delivered to a callback.
 */
package com.ralrevio.support.map;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.ralrevio.common.avg.AvgMinMax;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.support.routes.StdCrumb;
import com.ralrevio.support.routes.StdCrumbDefn;

/**
 * Convenience helpers for work with the map.
 */
public class StdMapUtils {

    @Nullable
    public static LatLngBounds convertAvgMinMaxToLatLngBounds(@NonNull AvgMinMax avgMinMax) {
        // An empty extent has no bounds; callers treat null as nothing to show.
        if (avgMinMax.count() <= 0) {
            return null; // No points provided
        }

        double top = avgMinMax.topy();
        double bottom = avgMinMax.bottomy();
        double right = avgMinMax.rightx();
        double left = avgMinMax.leftx();

        // Each axis is padded by 10% of its span, but at least about 0.0005 degrees. For example,
        // latitudes 51.0 to 51.2 give a pad of 0.02, so the box runs from 50.98 to 51.22; a single
        // point (span 0) gets a box about 0.001 degrees across instead of a zero-size one.
        double pad = Math.max((top - bottom) * 0.1, 0.0005000000237487257);
        double ypad = pad;

        pad = Math.max((right - left) * 0.1, 0.0005000000237487257);
        double xpad = pad;


        LatLng southwest = new LatLng(bottom - ypad, left - xpad);
        LatLng northeast = new LatLng(top + ypad, right + xpad);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(southwest);
        builder.include(northeast);

        return builder.build();
    }

    @SuppressLint("StaticFieldLeak")
    public static void convertStdCrumbDefnToStdMapPathAsync(@NonNull final StdCrumbDefn stdCrumbDefn,
                                                            @NonNull final StdMapPathCallback callback) {
        AsyncTask<Void, Void, StdMapPath> task = new AsyncTask<Void, Void, StdMapPath>() {

            @Override
            @Nullable
            protected StdMapPath doInBackground(Void... params) {
                // Runs off the main thread, which satisfies the worker-thread check inside.
                return StdMapUtils.convertStdCrumbDefnToStdMapPathSync(stdCrumbDefn);
            }

            @Override
            protected void onPostExecute(@Nullable StdMapPath ref) {
                // AsyncTask calls this on the main thread; the path is null when the route has no
                // points or building failed.
                callback.onStdMapPath(ref);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Nullable
    @WorkerThread
    public static StdMapPath convertStdCrumbDefnToStdMapPathSync(@NonNull StdCrumbDefn stdCrumbDefn) {
        ThreadChecker.assertWorker();

        StdMapPath.Builder builder = new StdMapPath.Builder();

        int stdCrumbCount = stdCrumbDefn.getStdCrumbCount();
        for (int i = 0; i < stdCrumbCount; i++) {
            StdCrumb stdCrumb = stdCrumbDefn.getStdCrumb(i);

            double lat = stdCrumb.getLatDeg();
            double lon = stdCrumb.getLonDeg();
            // Crumbs are added without timestamps, so every breadcrumb entry gets time 0.
            builder.add(lat, lon);
        }

        return builder.build();
    }

    @NonNull
    public static PairNonNull<LatLng, LatLng> getStartEndLocations(@NonNull AvgMinMax avgMinMax) {
        LatLng first = new LatLng(avgMinMax.lasty(), avgMinMax.lastx());
        LatLng second = new LatLng(avgMinMax.firsty(), avgMinMax.firstx());
        // The pair holds the earliest point first and the latest point second.
        return new PairNonNull<>(second, first);
    }

    public interface StdMapPathCallback {
        void onStdMapPath(@Nullable StdMapPath stdMapPath);
    }
}
