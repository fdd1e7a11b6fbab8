/*
 * Groups nearby riders for a map around the user. updateUserLocation records the user's recent
 * path, and the wahooligan methods keep a map of other riders keyed by id; each change calls
 * cluster, which runs ClusterTask off the main thread. The task puts riders close to the user's
 * recent path into the user's own posse and clusters the rest with a quad-tree algorithm at the
 * current zoom level. It then stores both results and sends a POSSES_CHANGED broadcast. Shared
 * state lives in MustLock and is accessed inside synchronized blocks on that object.
 */
package com.ralrevio.bolt.service.maps;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.datatypes.GeoLocation;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.maps.mapsforge.clustering.Cluster;
import com.ralrevio.maps.mapsforge.clustering.algo.Algorithm;
import com.ralrevio.maps.mapsforge.clustering.algo.QuadTreeAlgorithm;
import com.ralrevio.maps.mapsforge.clustering.algo.StaticCluster;
import com.ralrevio.support.intents.LocalIntentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BPosseManager {
    private static final @NonNull Logger L = new Logger("BPosseManager");

    /**
     * One timestamped point of the user's path; the time drives trimming in updateUserLocation.
     */
    private class BPosseManagerLocation {

        final long timeMs;
        final @NonNull GeoLocation location;

        public BPosseManagerLocation(long timeMs, @NonNull GeoLocation location) {
            this.location = location;
            this.timeMs = timeMs;
        }

    }

    /**
     * Carries the user's posse and the remaining clusters from the background thread to
     * onPostExecute.
     */
    private static class ClusterTaskResult {

        @NonNull final Cluster<BWahooligan> userPosse;
        @NonNull final Set<? extends Cluster<BWahooligan>> clusters;

        public ClusterTaskResult(@NonNull StaticCluster<BWahooligan> userPosse, @NonNull Set<? extends Cluster<BWahooligan>> clusters) {
            this.clusters = clusters;
            this.userPosse = userPosse;
        }

    }

    /**
     * clusterTask in MustLock holds the running instance; cluster starts a new one only when that
     * is null.
     */
    private class ClusterTask extends AsyncTask<Void, Void, ClusterTaskResult> {

        private final @NonNull Logger L = new Logger("ClusterTask");

        private final byte zoomLevel;

        ClusterTask(byte zoomLevel) {
            this.zoomLevel = zoomLevel;
        }

        @Override
        protected @NonNull ClusterTaskResult doInBackground(Void... voids) {
            final long startTimeMs = TimePeriod.upTimeMs();

            L.d("doInBackground");

            final List<BPosseManagerLocation> path;
            final List<BWahooligan> wahooligans;
            final StaticCluster<BWahooligan> userPosse;

            // Copies the path and riders under the lock so the distance loop below can run without
            // holding it; the shared algorithm is emptied here and refilled below.
            synchronized (ML) {
                path = new ArrayList<>(ML.userPath);
                wahooligans = new ArrayList<>(ML.wahooliganMap.values());
                userPosse = new StaticCluster<>(ML.user.getLatLong());
                userPosse.add(ML.user);
                ML.algorithm.clearItems();
            }

            // A rider joins the user's posse when the second value GeoLocation.shortestDistance
            // returns for any pair of consecutive path points is under 20. With fewer than two
            // path points there are no pairs, so every rider goes to the algorithm instead.
            for (BWahooligan wahooligan : wahooligans) {
                boolean distanceWithinThreshold = false;
                final int count = path.size();
                for (int i = 1; i < count; ++i) {
                    final BPosseManagerLocation prevLocation = path.get(i - 1);
                    final BPosseManagerLocation currLocation = path.get(i);
                    if (GeoLocation.shortestDistance(wahooligan.getLocation(), prevLocation.location,
                            currLocation.location).second < 20) {
                        distanceWithinThreshold = true;
                        break;
                    }
                }

                if (distanceWithinThreshold) {
                    userPosse.add(wahooligan);
                } else {
                    synchronized (ML) {
                        ML.algorithm.addItem(wahooligan);
                    }
                }
            }

            final Set<? extends Cluster<BWahooligan>> clusters;
            synchronized (ML) {
                clusters = ML.algorithm.getClusters(zoomLevel);
            }

            L.d("doInBackground", clusters.size(), "clusters took",
                    TimePeriod.upTimeElapsedMs(startTimeMs));

            return new ClusterTaskResult(userPosse, clusters);
        }

        @Override
        protected void onPostExecute(@NonNull ClusterTaskResult result) {
            // Without a context no broadcast can be sent, so the task state is cleared and the
            // result dropped.
            if (mContext == null) {
                L.e("onPostExecute no context");
                ML.clusterTask = null;
                ML.clusterTaskPendingZoomLevel = null;
                return;
            }

            synchronized (ML) {
                // A request arrived while this task ran, so this result is discarded without
                // notifying and a new task starts at the pending zoom level. Only the latest
                // pending request is kept, so several changes during one run cost one rerun.
                if (ML.clusterTaskPendingZoomLevel != null) {
                    L.d("onPostExecute pending task found",
                            ML.clusterTaskPendingZoomLevel);
                    ML.clusterTask = new ClusterTask(ML.clusterTaskPendingZoomLevel);
                    ML.clusterTaskPendingZoomLevel = null;
                    ML.clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                }

                L.d("onPostExecute", result.clusters.size(), "clusters");
                ML.userPosse = result.userPosse;
                ML.clusters = result.clusters;
                ML.clusterTask = null;
            }

            // Sent outside the lock; the intent has no payload, so listeners read the result
            // through getPosses.
            Listener.notifyPossesChanged(mContext);
        }

    }

    /**
     * Fields here are read and written inside synchronized (ML) blocks.
     */
    private static class MustLock {

        @NonNull final BWahooligan user = new BWahooligan(-1, "Me");
        final List<BPosseManagerLocation> userPath = new ArrayList<>(45);
        final HashMap<String, BWahooligan> wahooliganMap = new HashMap<>();

        /**
         * Zoom level handed to each ClusterTask until setZoomLevel changes it.
         */
        byte zoomLevel = 8;
        Cluster<BWahooligan> userPosse;
        Set<? extends Cluster<BWahooligan>> clusters;

        ClusterTask clusterTask;
        /**
         * Zoom level for one rerun requested while a task runs; null when none is waiting.
         */
        Byte clusterTaskPendingZoomLevel;

        final Algorithm<BWahooligan> algorithm = new QuadTreeAlgorithm<>();

    }

    private final @NonNull MustLock ML = new MustLock();

    private Context mContext;

    //------------------------------------------------------------------------------------------
    // Broadcast test mode
    //------------------------------------------------------------------------------------------

    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        // Registered only in debug builds, through start; injects a rider position from the extras
        // lat, lon, time, id and name.
        private static final String LIVE_LOCATION =
                "com.ralrevio.bolt.service.maps.BPosseManager.LIVE_LOCATION";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            if (action.equals(LIVE_LOCATION)) {

                // Coordinates arrive as float extras and default to 0; a missing time defaults to
                // now.
                final double lat = intent.getFloatExtra("lat", 0);
                final double lon = intent.getFloatExtra("lon", 0);
                final long timeMs = intent.getLongExtra("time", TimeInstant.nowMs());

                final int id = intent.getIntExtra("id", 0);
                final String name = intent.getStringExtra("name");

                // Needs a positive id and a name; addWahooligan only logs a known id, so repeated
                // broadcasts just move that rider.
                if (id > 0 && name != null) {
                    final GeoLocation geoLocation = new GeoLocation(lat, lon);
                    addWahooligan(id, name);
                    updateWahooligan(id, timeMs, geoLocation);

                }

            }

        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(LIVE_LOCATION);
        }

    };

    /**
     * The context is kept for broadcasts; cluster does nothing until start has run.
     */
    public void start(@NonNull Context context) {
        mContext = context;
        if (AppEnv.isDebug(context)) {
            mTestReceiver.start(context);
        }
    }

    public void stop() {
        mTestReceiver.stop();
    }

    //------------------------------------------------------------------------------------------
    // Main API
    //------------------------------------------------------------------------------------------

    public void updateUserLocation(long timeMs, @NonNull GeoLocation location) {
        L.v("updateUserLocation", location);

        synchronized (ML) {
            ML.user.update(timeMs, location);

            ML.userPath.add(new BPosseManagerLocation(timeMs, location));
            final int count = ML.userPath.size();

            // Finds the first point younger than 30 seconds; the point just added has age 0, so
            // one is always found when timeMs is the newest time.
            int firstAfter = 0;
            for (int i = 0; i < count; ++i) {
                final BPosseManagerLocation posseLocation = ML.userPath.get(i);
                if ((timeMs - posseLocation.timeMs) < 30000/*milli*/) {
                    firstAfter = i;
                    break;
                }
            }

            // Removes points before firstAfter - 1, keeping one older point so the path still
            // reaches back across the window edge. Example: times 0, 10000, 20000, 40000 with
            // timeMs 40000 give firstAfter 2, so only the point at 0 is removed. With firstAfter 1
            // the range is empty.
            if (firstAfter > 0) {
                final List<BPosseManagerLocation> remove = new ArrayList<>(
                        ML.userPath.subList(0, firstAfter - 1));
                ML.userPath.removeAll(remove);
            }
        }

        cluster();
    }

    public void addWahooligan(int wahooId, @NonNull String name) {
        L.d("addWahooligan", wahooId, name);
        // Riders are keyed by the decimal string of the id, so each method builds the key the same
        // way.
        final String id = "" + wahooId;

        final BWahooligan old;

        synchronized (ML) {
            old = ML.wahooliganMap.get(id);
            // A duplicate id keeps the existing rider and its name; adding alone does not
            // recluster.
            if (old == null) {
                final BWahooligan wahooligan = new BWahooligan(wahooId, name);
                ML.wahooliganMap.put(id, wahooligan);
            }
        }

        if (old != null) {
            L.e("addWahooligan already exists", old);
        }
    }

    /**
     * Returns false and skips reclustering when the id was never added.
     */
    public boolean updateWahooligan(int wahooId, long timeMs, @NonNull GeoLocation location) {
        L.d("updateWahooligan", wahooId, timeMs, location);
        final String id = "" + wahooId;

        boolean wahooliganExists = false;

        synchronized (ML) {
            final BWahooligan wahooligan = ML.wahooliganMap.get(id);
            if (wahooligan != null) {
                wahooligan.update(timeMs, location);
                wahooliganExists = true;
            }
        }

        if (wahooliganExists) {
            cluster();
        }

        return wahooliganExists;
    }

    public void removeWahooligan(int wahooId) {
        L.d("removeWahooligan", wahooId);

        final String id = "" + wahooId;

        synchronized (ML) {
            ML.wahooliganMap.remove(id);
        }

        // Reclusters even when the id was absent.
        cluster();
    }

    public void removeAllWahooligans() {
        L.d("removeAllWahooligans");

        synchronized (ML) {
            ML.wahooliganMap.clear();
        }

        cluster();
    }

    // Starts a cluster task, or marks one pending if a task is already running
    public void cluster() {
        // Clustering needs the context for the final broadcast, so calls before start are dropped,
        // not queued.
        if (mContext == null) {
            L.e("cluster no context");
            return;
        }

        final byte zoomLevel;
        synchronized (ML) {
            zoomLevel = ML.zoomLevel;
        }

        // While a task runs, the request is recorded as pending instead of starting a second task
        // on the shared algorithm.
        synchronized (ML) {
            if (ML.clusterTask != null) {
                L.d("cluster task running, mark pending");
                ML.clusterTaskPendingZoomLevel = zoomLevel;
            } else {
                L.d("cluster staring task zoomLevel=" + zoomLevel);
                ML.clusterTask = new ClusterTask(zoomLevel);
                ML.clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @NonNull
    public Set<? extends Cluster<BWahooligan>> getPosses() {
        synchronized (ML) {
            //noinspection ConstantConditions
            if (ML.clusters == null) {
                return new HashSet<>();
            } else {
                return ML.clusters;
            }
        }
    }

    public byte getZoomLevel() {
        synchronized (ML) {
            return ML.zoomLevel;
        }
    }

    public void setZoomLevel(byte zoomLevel) {
        synchronized (ML) {
            // Reclusters only on a real change; cluster is called while ML is already held, which
            // works because Java monitors are reentrant.
            if (zoomLevel != ML.zoomLevel) {
                ML.zoomLevel = zoomLevel;
                cluster();
            }
        }
    }



    /**
     * Subclasses override onPossesChanged to hear about new results sent by notifyPossesChanged.
     */
    public static class Listener extends LocalIntentListener {

        private static final String POSSES_CHANGED =
                "com.ralrevio.bolt.service.BPosseManager.POSSES_CHANGED";

        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(POSSES_CHANGED)) {
                onPossesChanged();
            }
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(POSSES_CHANGED);
        }

        public static void notifyPossesChanged(@NonNull Context context) {
            final Intent intent = new Intent(POSSES_CHANGED);
            sendLocalBroadcast(context, intent);
        }

        protected void onPossesChanged() {
        }
    }

}
