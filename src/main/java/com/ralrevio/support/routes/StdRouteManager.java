/*
 * Keeps the app's one selected route and drives route loading and route syncing. Each
 * selectRouteAsync variant and selectRouteFromLastRideAsync cancels any running load task and
 * starts a new StdRouteTask on the thread pool. The task's result goes through
 * onStdRouteTaskResult, which accepts only the task still stored in ML, then sets the selected
 * route and broadcasts the change. ML guards both the selected route and the pending task, and
 * every read and write of them here is done inside synchronized(ML). onStart registers the sync
 * providers and listeners, onAllStarted purges temporary routes and may sync, and onStop
 * unregisters the listeners.
 */
package com.ralrevio.support.routes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.CsvLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.PairNonNull;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.routes.model.RouteSyncManager;
import com.ralrevio.support.routes.model.WahooRouteStore;
import com.ralrevio.support.routes.provider.BBSCourseProvider;
import com.ralrevio.support.routes.provider.BBSRaceProvider;
import com.ralrevio.support.routes.provider.FolderRouteProvider;
import com.ralrevio.support.routes.provider.KomootRouteProvider;
import com.ralrevio.support.routes.provider.RWGPSRouteProvider;
import com.ralrevio.support.routes.provider.StravaRouteProvider;
import com.ralrevio.support.routes.provider.WahooRouteProvider;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSiteType;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdValue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Manages route selection and route syncing.
 */
public class StdRouteManager extends StdManager {

    private static final Logger L = new Logger("StdRouteManager");

    /**
     * Singleton cache that get() fills lazily; the lint suppression covers keeping a static
     * reference to a manager that holds a Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdRouteManager sInstance;

    /**
     * State that is only touched while synchronized on ML: the current selection and the in-flight
     * selection task, so a completing task and a new selection cannot interleave.
     */
    private static class MustLock {
        @Nullable
        RouteImplem selectedRoute;
        /**
         * Non-null only while a selection task is running; it is cleared on cancel or once its
         * result is handled, and isSelectRouteInProgress reports on it.
         */
        @Nullable
        StdRouteTask selectRouteTask;
    }

    /**
     * Re-syncs all routes when authorization changes for a share site that provides routes; if a
     * sync is already running, the change is only logged rather than starting a second sync.
     */
    @NonNull
    private final ShareSiteDataStore.Listener mShareSiteDataStoreListener = new ShareSiteDataStore.Listener() {
        @Override
        protected void onAuthChanged(@NonNull ShareSiteType type) {
            if (type.isRoutesProvider()) {
                if (!getRouteSyncManager().isSyncing()) {
                    L.i("<< ShareSiteDataStore onAuthChanged", type);
                    syncRoutes();
                } else {
                    L.i("<< ShareSiteDataStore onAuthChanged", type, "ignoring because sync in progress");
                }
            }
        }
    };

    /**
     * Both lock and holder: selectedRoute and selectRouteTask are read and written only inside
     * synchronized(ML).
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Debug receiver for two broadcast actions that dump route data to CSV files on external
     * storage.
     */
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        private static final String PREFIX = "com.ralrevio.support.routes.StdRouteManager.";

        @NonNull
        private static final String CSV = PREFIX + "CSV";

        private static final String CSV_FILTERED = PREFIX + "CSV_FILTERED";

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);
            switch (action) {
                // Writes one row per locally stored route: its id, its name, whether its local
                // file exists under the routes folder, and whether it has elevations. Nothing is
                // written when the routes folder is unavailable.
                case CSV: {
                    final File rootFolder = StdFileManager.get().getRoutesFolder();
                    if (rootFolder == null) {
                        return;
                    }

                    // The query completes asynchronously, so rootFolder is captured as final for
                    // use in the callback.
                    LocalRouteStore.queryAllAsync(new LocalRouteStore.QueryAllCallback() {

                        @Override
                        @SuppressLint("SdCardPath")
                        public void onComplete(@Nullable List<ParseRoute> parseRoutes) {
                            // A null list means the query failed; no file is written in that case.
                            if (parseRoutes == null) {
                                L.e("onComplete queryAllAsync FAILED");
                                return;
                            }

                            CsvLogger.Builder csvBuilder = new CsvLogger.Builder(new File("/sdcard/ParseRoute.csv"), false);
                            csvBuilder.addColumn("StdRouteId");
                            csvBuilder.addColumn("Name");
                            csvBuilder.addColumn("File");
                            csvBuilder.addColumn("hasElevations");

                            try {
                                CsvLogger logger = csvBuilder.build();

                                for (ParseRoute parseRoute : parseRoutes) {
                                    StdRouteId stdRouteId = parseRoute.getStdRouteId();
                                    logger.setCell("Name", parseRoute.getName());
                                    logger.setCell("StdRouteId", stdRouteId);
                                    // True only when the route's local file exists as a regular
                                    // file.
                                    logger.setCell("File", LocalRouteStore.getLocalFile(rootFolder, stdRouteId).isFile());
                                    logger.setCell("hasElevations", parseRoute.hasElevations());
                                    logger.newLine();
                                }

                                logger.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }

                // Dumps the selected route's distance/elevation pairs; an int extra "unfiltered"
                // equal to 1 adds a second file built from the raw crumbs.
                case CSV_FILTERED:

                    // A missing extra reads as 0, so only the filtered file is written unless the
                    // sender passes exactly 1.
                    boolean unfiltered = intent.getIntExtra("unfiltered", 0) == 1;

                    // The lock is held for the whole export, so the selected route cannot be
                    // replaced mid-write.
                    synchronized (ML) {
                        if (ML.selectedRoute == null) {
                            return;
                        }

                        // The boolean from mkdir is ignored, so an existing folder is simply
                        // reused.
                        new File("sdcard/DistElevRoutes/").mkdir();
                        // File names start with the route name; for example, a route named Loop
                        // gives Loop-Filtered-Dist-Elev.csv.
                        String prefix = "sdcard/DistElevRoutes/" + ML.selectedRoute.getName();

                        // Filtered

                        File file = new File(prefix + "-Filtered-Dist-Elev.csv");
                        CsvLogger.Builder csvBuilder = new CsvLogger.Builder(file, false);
                        csvBuilder.addColumn("distanceM");
                        csvBuilder.addColumn("elevationM");
                        // logger stays null if build throws, which skips the write loop below.
                        CsvLogger logger = null;
                        try {
                            logger = csvBuilder.build();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Rows are written only when the route has filtered elevations, and null
                        // pairs are skipped.
                        if (logger != null && ML.selectedRoute.hasFilteredElevations()) {
                            int n = ML.selectedRoute.getFilteredElevationsCount();
                            for (int i = 0; i < n; i++) {
                                PairNonNull distE = ML.selectedRoute.getFilteredElevation(i);
                                if (distE != null) {
                                    logger.setCell("distanceM", distE.first);
                                    logger.setCell("elevationM", distE.second);
                                    logger.newLine();
                                }
                            }
                            logger.close();
                        }

                        // Unfiltered

                        if (unfiltered) {
                            file = new File(prefix + "-Unfiltered-Dist-Elev.csv");
                            csvBuilder = new CsvLogger.Builder(file, false);
                            csvBuilder.addColumn("distanceM");
                            csvBuilder.addColumn("elevationM");
                            logger = null;
                            try {
                                logger = csvBuilder.build();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (logger != null) {
                                // One row per crumb, covering indices 0 to getStdCrumbCount() - 1.
                                int n = ML.selectedRoute.getStdCrumbCount();
                                for (int i = 0; i < n; i++) {
                                    StdCrumb stdCrumb = ML.selectedRoute.getStdCrumb(i);
                                    logger.setCell("distanceM", stdCrumb.getDistanceM(0));
                                    logger.setCell("elevationM", stdCrumb.getElevationM(0.0));
                                    logger.newLine();
                                }
                                logger.close();
                            }
                        }
                    }

                default:
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CSV);
            filter.addAction(CSV_FILTERED);
        }
    };

    /**
     * Created in the constructor; its providers are added in onStart.
     */
    @NonNull
    private final RouteSyncManager mRouteSyncManager;

    public StdRouteManager(@NonNull Context context) {
        super(context);
        mRouteSyncManager = new RouteSyncManager(context);
    }

    /**
     * Cancels any in-flight selection, passing true so a running task may be interrupted, and
     * clears the selection. Nulling selectRouteTask makes a cancelled task that still completes
     * fail the identity check in onStdRouteTaskResult. setSelectedRoute(null) broadcasts only if a
     * route was selected before.
     */
    public void cancelSelectedRoute() {
        L.i("cancelSelectedRoute");
        synchronized (ML) {
            if (ML.selectRouteTask != null) {
                L.i("cancelSelectedRoute cancelling ongoing select task");
                ML.selectRouteTask.cancel(true);
                ML.selectRouteTask = null;
            }
            setSelectedRoute(null);
        }
    }

    /**
     * Only WAHOO-provider routes are deleted; any other id is logged and ignored. The route is
     * removed from WahooRouteStore first, then from LocalRouteStore.
     */
    public void deleteRoute(@NonNull StdRouteId stdRouteId) {
        if (!stdRouteId.getStdRouteProviderType().isWahoo()) {
            L.i("deleteRoute not a WAHOO route, ignore", stdRouteId);
            return;
        }
        L.i("deleteRoute", stdRouteId);
        WahooRouteStore.deleteRoute(getContext(), stdRouteId);
        LocalRouteStore.deleteRoute(getContext(), stdRouteId);
    }

    /**
     * Returns NotSourced for every id.
     */
    @NonNull
    public StdValue getValue(@NonNull CruxDefn id) {
        return StdValue.NotSourced(id);
    }

    /**
     * Imports a route from the given Fit file.
     *
     * @param stdFitFile the Fit file from which to import the route
     */
    public void importRouteFromFit(@NonNull StdFitFile stdFitFile,
                                   @NonNull String routeOwner,
                                   @NonNull StdRouteImportUtils.ImportCallback importCallback) {
        L.i("importRouteFromFit", stdFitFile, routeOwner);
        StdRouteImportUtils.importRouteFromFit(getContext(), stdFitFile, routeOwner, importCallback);
    }

    @NonNull
    public RouteSyncManager getRouteSyncManager() {
        return mRouteSyncManager;
    }

    /**
     * Read under ML so the caller sees a route that a concurrent setSelectedRoute has either fully
     * replaced or not touched.
     */
    @Nullable
    public RouteImplem getSelectedRoute() {
        synchronized (ML) {
            return ML.selectedRoute;
        }
    }

    public boolean hasSelectedRoute() {
        synchronized (ML) {
            return ML.selectedRoute != null;
        }
    }

    /**
     * Null when no route is selected.
     */
    @Nullable
    public StdRouteId getSelectedRouteId() {
        synchronized (ML) {
            return ML.selectedRoute != null ? ML.selectedRoute.getStdRouteId() : null;
        }
    }

    /**
     * Loads a route by id, starting from currentCrumbIndex. Replacing selectRouteTask means a
     * superseded task's result is later dropped by onStdRouteTaskResult. rootFolder is passed to
     * the task without a null check.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectRouteAsync(@NonNull StdRouteId stdRouteId, boolean reversed, final long currentCrumbIndex,
                                 @Nullable final SelectRouteCallback callback) {
        synchronized (ML) {
            if (ML.selectRouteTask != null) {
                ML.selectRouteTask.cancel(true);
            }

            final File rootFolder = StdFileManager.get().getRoutesFolder();
            ML.selectRouteTask = new StdRouteTaskFromStdRouteId(getContext(), stdRouteId, rootFolder,
                    currentCrumbIndex, reversed) {
                @Override
                protected void onComplete(@NonNull StdRouteTaskResult result) {
                    L.i("<< StdRouteTaskFromStdRouteId onComplete in selectRouteAsync", result);
                    onStdRouteTaskResult(this, result, callback);
                }
            };

            L.i(">> StdRouteTaskFromStdRouteId executeOnExecutor in selectRouteAsync");
            ML.selectRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same flow as the id-based variant, but it builds the task from an already queried ParseRoute
     * summary.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectRouteAsync(@NonNull ParseRoute routeSummary, boolean reversed,
                                 @Nullable final SelectRouteCallback callback) {
        synchronized (ML) {
            if (ML.selectRouteTask != null) {
                ML.selectRouteTask.cancel(true);
            }

            final File rootFolder = StdFileManager.get().getRoutesFolder();
            ML.selectRouteTask = new StdRouteTaskFromRouteSummary(routeSummary, rootFolder, reversed) {
                @Override
                protected void onComplete(@NonNull StdRouteTaskResult result) {
                    L.i("<< StdRouteTaskFromRouteSummary onComplete in selectRouteAsync", result);
                    onStdRouteTaskResult(this, result, callback);
                }
            };

            L.i(">> StdRouteTaskFromRouteSummary executeOnExecutor in selectRouteAsync");
            ML.selectRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the latest ride of this launch as a LAST_WORKOUT_REVERSED route. On failure, onFail is
     * called synchronously with the same type that is returned; SUCCESS only means the task was
     * started, and the final outcome arrives through the callback.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull
    public StdRouteTaskResult.StdRouteTaskResultType selectRouteFromLastRideAsync(@NonNull final SelectRouteCallback selectRouteCallback) {
        synchronized (ML) {
            if (ML.selectRouteTask != null) {
                ML.selectRouteTask.cancel(true);
                ML.selectRouteTask = null;
            }

            File fitFolder = StdFileManager.get().getFitFolder();
            if (fitFolder == null) {
                L.e("selectRouteFromLastRideAsync FS error");
                selectRouteCallback.onFail(StdRouteTaskResult.StdRouteTaskResultType.FILESYSTEM_ERROR);
                return StdRouteTaskResult.StdRouteTaskResultType.FILESYSTEM_ERROR;
            }

            // A null result means no workout was found; the caller gets NO_WORKOUT.
            StdFitFile stdFitFile = StdFitFile.queryLatestThisLaunch(fitFolder);
            if (stdFitFile == null) {
                L.i("selectRouteFromLastRideAsync queryLatestThisLaunch returned no results");
                selectRouteCallback.onFail(StdRouteTaskResult.StdRouteTaskResultType.NO_WORKOUT);
                return StdRouteTaskResult.StdRouteTaskResultType.NO_WORKOUT;
            }

            L.i(">> StdRouteTaskFromFit executeOnExecutor in selectRouteFromLastRideAsync");

            //noinspection AndroidLintStaticFieldLeak
            ML.selectRouteTask = new StdRouteTaskFromFit(getContext(), stdFitFile, StdRouteType.LAST_WORKOUT_REVERSED,
                    true) {
                @Override
                protected void onComplete(@NonNull StdRouteTaskResult result) {
                    L.i("<< StdRouteTaskFromFit onComplete in selectRouteFromLastRideAsync", result);
                    onStdRouteTaskResult(this, result, selectRouteCallback);
                }
            };

            ML.selectRouteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return StdRouteTaskResult.StdRouteTaskResultType.SUCCESS;
        }
    }

    /**
     * Broadcasts only on a real change, judged by the null-safe equals below: null to null sends
     * nothing, while A to B, or A to null, sends one broadcast. The broadcast goes out while ML is
     * still held.
     */
    public void setSelectedRoute(@Nullable RouteImplem route) {
        L.i("setSelectedRoute", route);
        synchronized (ML) {
            boolean changed = !equals(ML.selectedRoute, route);
            ML.selectedRoute = route;
            if (changed) {
                Listener.notifySelectedRoutedChanged(getContext());
            }
        }
    }

    /**
     * Delegates to the sync manager, which syncs every provider added in onStart.
     */
    public void syncRoutes() {
        L.i("syncRoutes");
        mRouteSyncManager.syncAllProviders();
    }

    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        L.i("onStart");

        Context context = getContext();

        mTestReceiver.start(context);

        mRouteSyncManager.addProvider(new WahooRouteProvider(context));
        mRouteSyncManager.addProvider(new StravaRouteProvider(context));
        mRouteSyncManager.addProvider(new RWGPSRouteProvider(context));
        mRouteSyncManager.addProvider(new BBSRaceProvider(context));
        mRouteSyncManager.addProvider(new BBSCourseProvider(context));
        mRouteSyncManager.addProvider(new KomootRouteProvider(context));
        mRouteSyncManager.addProvider(new FolderRouteProvider());

        mShareSiteDataStoreListener.start(context);
    }

    @Override
    public void onAllStarted() {
        L.i("onAllStarted");
        super.onAllStarted();

        // Runs before the optional sync, on its own background task.
        deleteOldTmpRoutes();

        if (syncRoutesOnStartup()) {
            L.v("onAllStarted startup route sync enabled");
            syncRoutes();
        } else {
            L.v("onAllStarted startup route sync disabled");
        }
    }

    /**
     * Whether routes are synced once all managers have started. Subclasses may override.
     */
    protected boolean syncRoutesOnStartup() {
        return true;
    }

    /**
     * Deletes local routes whose provider_id contains ".tmp.". The query is created on the caller
     * thread and run on the thread pool; a failed find is logged and nothing is deleted.
     */
    @SuppressLint("StaticFieldLeak")
    private void deleteOldTmpRoutes() {
        final ParseQuery parseQuery = ParseRoute.createLocalQuery();
        if (parseQuery == null) {
            L.e("deleteOldTmpRoutes createParseQuery FAILED");
            return;
        }
        L.i(">> AsyncTask executeOnExecutor in deleteOldTmpRoutes");
        new AsyncTask<Void, Void, Void>() {
            @Override
            @NonNull
            protected Void doInBackground(Void... voids) {
                L.i("<< ParseQuery doInBackground in deleteOldTmpRoutes");
                parseQuery.whereContains("provider_id", ".tmp.");
                List<ParseObject> routes = null;
                try {
                    routes = parseQuery.find();
                } catch (ParseException e) {
                    ParseUtils.logParseException(L, "doInBackground", e);
                }
                if (routes == null) return null;
                L.i("deleteOldTmpRoutes deleting", routes.size(), "old tmp routes");
                Context context = getContext();
                for (ParseObject route : routes) {
                    StdRouteId stdRouteId = new ParseRoute(route).getStdRouteId();
                    L.i("deleteOldTmpRoutes deleting", stdRouteId);
                    LocalRouteStore.deleteRoute(context, stdRouteId);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Accepts only the task currently stored in ML; results from superseded or cancelled tasks are
     * dropped without calling the callback. The lock is released before setSelectedRoute, which
     * takes it again.
     */
    protected void onStdRouteTaskResult(@NonNull StdRouteTask task, @NonNull StdRouteTaskResult result,
                                        @Nullable SelectRouteCallback callback) {
        L.i("onStdRouteTaskResult", result);
        synchronized (ML) {
            if (!task.equals(ML.selectRouteTask)) {
                L.e("onStdRouteTaskResult the completed task was previously cancelled");
                return;
            }
            ML.selectRouteTask = null;
        }

        RouteImplem route = result.getRoute();
        if (route != null) {
            // N.B. The minimum number of crumbs for a route is two (start and end) any fewer is insufficient
            final int numCrumbs = route.getStdCrumbCount();
            // A route needs a start and an end crumb; for example, a route with 1 crumb is
            // reported as BAD_DATA and is not selected.
            if (numCrumbs >= 2) {
                setSelectedRoute(route);
                if (callback != null) {
                    callback.onComplete(route);
                }
            } else {
                L.e("onStdRouteTaskResult route has insufficient number of crumbs", numCrumbs);
                if (callback != null) {
                    callback.onFail(StdRouteTaskResult.StdRouteTaskResultType.BAD_DATA);
                }
            }
        } else {
            // With no route, the result's own type is passed to onFail.
            if (callback != null) {
                callback.onFail(result.getType());
            }
        }
    }

    /**
     * Stops both listeners; the providers stay registered in the sync manager.
     */
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        L.i("onStop");
        mTestReceiver.stop();
        mShareSiteDataStoreListener.stop();
    }

    /**
     * If a route is selected, returns its reverse setting, otherwise null.
     *
     * @return null if no selected route.
     */
    @Nullable
    public Boolean isSelectedRouteReversed() {
        synchronized (ML) {
            return ML.selectedRoute != null ? ML.selectedRoute.getStdRouteType().isReversed() : null;
        }
    }

    public boolean isSelectRouteInProgress() {
        synchronized (ML) {
            return ML.selectRouteTask != null;
        }
    }

    /**
     * onComplete receives the route that was just selected; onFail receives the reason the load
     * ended without one.
     */
    public interface SelectRouteCallback {

        void onComplete(@NonNull Route route);

        void onFail(@NonNull StdRouteTaskResult.StdRouteTaskResultType type);
    }

    /**
     * Synchronized on the class; the manager is looked up from StdApp once and then cached.
     */
    @NonNull
    public static synchronized StdRouteManager get() {
        if (sInstance == null) {
            sInstance = StdApp.getManager(StdRouteManager.class);
        }

        return sInstance;
    }

    /**
     * Null-safe equality; for example, both null gives true, while null and a route gives false.
     */
    private static boolean equals(@Nullable Object a, @Nullable Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Receives the local broadcast that setSelectedRoute sends; subclasses override
     * onSelectedRouteChanged to react to it.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = "com.ralrevio.support.routes.StdRouteManager.";

        private static final String SELECTED_ROUTE_CHANGED = PREFIX + "SELECTED_ROUTE_CHANGED";

        protected void onSelectedRouteChanged() {
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case SELECTED_ROUTE_CHANGED:
                    onSelectedRouteChanged();
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(SELECTED_ROUTE_CHANGED);
        }

        public static void notifySelectedRoutedChanged(@NonNull Context context) {
            sendLocalBroadcast(context, new Intent(SELECTED_ROUTE_CHANGED));
        }
    }
}
