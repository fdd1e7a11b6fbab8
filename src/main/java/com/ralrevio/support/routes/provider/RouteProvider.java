package com.ralrevio.support.routes.provider;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;

import java.io.File;
import java.util.List;

/**
 * Base class for all providers of routes.
 */
public abstract class RouteProvider {

    /**
     * Return true if the implementation requires a network connection.
     */
    public abstract boolean requiresNetwork();

    /**
     * Return true if this provider is authenticated and can perform network requests.
     */
    public abstract boolean isAuthenticated();

    //************************************************************************
    // Sub-class must implement these
    //************************************************************************

    /**
     * Return the {@link StdRouteProviderType} that this class services.
     */
    @NonNull
    public abstract StdRouteProviderType getStdRouteProviderType();

    /**
     * Retrieve the list of route summaries. The file data associated with each summary is
     * downloaded using {@link #getRoute(Route, File)}.
     */
    @Nullable
    @WorkerThread
    protected abstract List<Route> getRouteSummaries();
    
    /**
     * Download the data contents associated with a specific route so that the route can be fully 
     * saved in the database. Returns null on failure.
     */
    @Nullable
    @WorkerThread
    public abstract Route getRoute(@NonNull Route route, @NonNull File fileData);
    
    /**
     * Return the logger of this provider.
     */
    @NonNull
    protected abstract Logger L();
    
    //************************************************************************
    // Implementation
    //************************************************************************

    /**
     * Deletes all routes for this provider.
     * 
     * @return the number of routes deleted.
     */
    public int deleteAllLocal(@NonNull Context ctx) {
        StdRouteProviderType stdRouteProviderType = getStdRouteProviderType();
        // Same call as the unauthenticated branch of sync(), which also passes -1L as the time
        // argument.
        return LocalRouteStore.deleteAll(ctx, stdRouteProviderType, -1L);
    }

    /**
     * Synchronize the local database with {@link #getRouteSummaries()}.
     * 
     * @return true if the sync ran to completion else false.
     */
    @WorkerThread
    public boolean sync(@NonNull Context ctx) {
        final StdRouteProviderType stdRouteProviderType = getStdRouteProviderType();
        
        // A signed-out provider has its local routes removed and sync reports false, so routes
        // from a lost login do not linger.
        if (!isAuthenticated()) {
            L().i("sync not authorized, delete old routes", stdRouteProviderType);
            int deleted = LocalRouteStore.deleteAll(ctx, stdRouteProviderType, -1L);
            L().i("sync", deleted, "unauthorized routes deleted", stdRouteProviderType);
            return false;
        }

        // Checked once before fetching summaries and again for each route, because fetching route
        // details also needs the network.
        if (requiresNetwork() && !NetworkChecker.isNetworkAvailable(ctx)) {
            L().w("sync no network");
            return false;
        }
        
        StdFileManager fileManager = StdFileManager.get();
        
        File tmpFolder = fileManager.getPrivateTmpFolder();
        File routesFolder = fileManager.getRoutesFolder();
        
        // A missing folder aborts before any network work or local deletes are done.
        if ((tmpFolder == null) || (routesFolder == null)) {
            L().e("sync FS error");
            return false;
        }
        
        //----------------------------------------------------------
        // Query the cloud for the latest version of the routes
        //----------------------------------------------------------
        
        L().v("sync fetch route summaries");
        List<Route> latestRoutes = getRouteSummaries();
        
        // Null means the fetch failed and nothing is changed locally. An empty list is a success:
        // the loop does nothing and the final deleteAll removes every route older than ts.
        if (latestRoutes == null) {
            L().e("sync fetch route summaries FAILED");
            return false;
        }

        L().i("sync fetch route summaries OK syncing", latestRoutes.size(), "routes");

        // Taken before the loop so the final deleteAll(..., ts) only removes routes whose sync
        // time was not refreshed in this run. Up-to-date routes are refreshed through
        // setSyncTimeMs below.
        final long ts = TimeInstant.nowMs();
        
        for (Route latestRoute : latestRoutes) {
            
            // Giving up here returns before the final delete, so routes not yet visited keep their
            // local copies.
            if (requiresNetwork() && !NetworkChecker.isNetworkAvailable(ctx)) {
                L().w("sync no network, giving up mid sync");
                return false;
            }
            
            final StdRouteId stdRouteId = latestRoute.getStdRouteId();
            
            if (!isUpdateRequired(routesFolder, latestRoute)) {
                L().i("sync route up-to-date", latestRoute);
                if (!LocalRouteStore.setSyncTimeMs(ctx, stdRouteId, TimeInstant.nowMs())) {
                    L().e("sync setSyncDate FAILED", latestRoute);
                }
                continue;
            }
            
            L().i("sync route stale", latestRoute);
            
            // One fixed temp file is reused for every route. A leftover from an earlier route is
            // deleted first; a failed delete is only logged and the download still goes ahead.
            File tmpFile = new File(tmpFolder, "route.tmp");
            if (tmpFile.isFile()) {
                if (!tmpFile.delete()) {
                    L().w("sync delete FAILED", tmpFile, latestRoute);
                }
            }
            
            L().v("sync fetch route details");

            Route routeDetails = getRoute(latestRoute, tmpFile);
            
            // A failed route is skipped rather than ending the sync, so sync can still return true
            // while some routes stay stale.
            if (routeDetails == null) {
                L().e("sync fetch route details FAILED", latestRoute);
                LocalRouteStore.setSyncTimeMs(ctx, stdRouteId, TimeInstant.nowMs());
                continue;
            }

            L().v("sync saving route details");
            
            ParseRoute newStdRoute = LocalRouteStore.saveRoute(ctx, routeDetails, tmpFile, routesFolder);
            
            if (newStdRoute == null) {
                L().e("sync saving route details FAILED");
                LocalRouteStore.setSyncTimeMs(ctx, stdRouteId, TimeInstant.nowMs());
                continue;
            }
            
            L().i("sync route compete", newStdRoute);
        }
        
        // Any old routes remaining (not synced during this run) need to be deleted.
        L().v("sync delete all older than", ts);
        // Reached only when the loop ran through every summary without giving up.
        int deleted = LocalRouteStore.deleteAll(ctx, stdRouteProviderType, ts);
        L().v("sync", deleted, "old routes deleted");
        
        return true;
    }

    @Override
    public String toString() {
        return "RouteProvider [" + getStdRouteProviderType() + "]";
    }
    
    //************************************************************************
    // Helpers
    //************************************************************************
    
    @WorkerThread
    private boolean isUpdateRequired(@NonNull File routesFolder, @NonNull Route latestRoute) {
        // An update is required if any of these holds: there is no stored route, the stored route
        // differs from the summary, it has no elevations, or its local file is missing.
        StdRouteId stdRouteId = latestRoute.getStdRouteId();
        ParseRoute storedRoute = LocalRouteStore.querySync(stdRouteId);
        
        if (storedRoute == null) {
            L().v("isUpdateRequired no local route, update", latestRoute);
            return true;
        }

        if (!storedRoute.equals(latestRoute)) {
            L().v("isUpdateRequired objects are not equal, update", storedRoute, latestRoute);
            return true;
        }
        
        if (!storedRoute.hasElevations()) {
            L().v("isUpdateRequired local route doesn't have elevations, update");
            return true;
        }

        File file = LocalRouteStore.getLocalFile(routesFolder, stdRouteId);
        if (!file.isFile()) {
            L().v("isUpdateRequired no local file, update");
            return true;
        }

        return false;
    }

}
