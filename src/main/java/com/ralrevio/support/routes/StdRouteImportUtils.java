/*
 * Imports route files into local route storage, optionally saving them to the cloud first.
 * checkImportInternalRouteFile uses a stored ParseRoute's sync time to decide whether a file needs
 * importing, and if so calls importInternalRouteFile. That method parses the file into a Route,
 * optionally saves it through WahooRouteStore, and records it through LocalRouteStore.
 * importRouteFromFit decodes a FIT file, exports it as a GPX file in the routes folder and runs
 * that same import with a cloud save. Its asynchronous overload runs the synchronous one on a
 * background executor and reports through ImportCallback; because the import path asserts a worker
 * thread, main-thread callers need that overload.
 */
package com.ralrevio.support.routes;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.ThreadChecker;
import com.ralrevio.support.database.StdDatabaseManager;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.export.Exporter;
import com.ralrevio.support.export.ExporterGpx;
import com.ralrevio.support.routes.factory.RouteFactory;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;
import com.ralrevio.support.routes.model.WahooRouteStore;
import com.ralrevio.support.stdworkout.StdFitFile;
import com.ralrevio.support.stdworkout.StdWorkoutFit;

import java.io.File;

public class StdRouteImportUtils {
    private static final @NonNull Logger L = new Logger("StdRouteImportUtils");

    /**
     * Imports a internal file to ParseRoute (if it is not already there).
     *
     * @param file - the route file to import
     * @return true if the file was already imported or imported OK
     */
    public static @WorkerThread boolean checkImportInternalRouteFile(@NonNull Context context, @NonNull File file) {
        // The route id is derived from the file itself; if no id can be derived, the check reports
        // failure.
        StdRouteId stdRouteId = LocalRouteStore.getStdRouteIdFromFile(file);
        if (stdRouteId == null) {
            L.w("checkImportInternalRouteFile LocalRouteStore.getStdRouteIdFromFile FAILED", file);
            return false;
        }

        File providerFolder = file.getParentFile();
        if (providerFolder == null) {
            L.e("checkImportInternalRouteFile providerFolder null");
            return false;
        }

        boolean importRequest;

        ParseRoute parseRoute = LocalRouteStore.querySync(stdRouteId);
        if (parseRoute != null) {
            long syncTimeMs = parseRoute.getSyncTimeMs();
            long lastModifiedTn = file.lastModified();

            // The file is re-imported only when it changed after the last sync: a file modified at
            // 5000 ms against a sync time of 4000 ms is imported again, while equal times are left
            // alone.
            if (lastModifiedTn > syncTimeMs) {
                L.v("checkImportInternalRouteFile file modified, import", parseRoute, file);
                importRequest = true;

            } else {
                L.v("checkImportInternalRouteFile file not changed, nothing to do", parseRoute, file);
                importRequest = false;
            }

        } else {
            L.v("checkImportInternalRouteFile ParseRoute not found, import", stdRouteId, file);
            importRequest = true;
        }

        if (importRequest) {
            // Passes a null file type, so the type is left to RouteFactory.fromFile, and skips the
            // cloud save.
            Route route = importInternalRouteFile(context, file, null, false);
            return route != null;
        } else {
            return true;
        }
    }

    /**
     * Imports a internal file to ParseRoute.
     *
     * @param file - the route file to import
     * @param routeFileType optional indicates the file type
     * @param saveToCloud true if we want to save to the cloud (!sync)
     * @return the ParseRoute created or null if something went wrong
     */
    public static @WorkerThread @Nullable Route importInternalRouteFile(@NonNull Context context,
                                                                        @NonNull File file,
                                                                        @Nullable StdRouteFileType routeFileType,
                                                                        boolean saveToCloud) {
        // Must run off the main thread; both checkImportInternalRouteFile and the synchronous
        // importRouteFromFit reach this assertion.
        ThreadChecker.assertWorker();
        L.i("importInternalRouteFile", file, routeFileType);

        StdRouteId stdRouteId = LocalRouteStore.getStdRouteIdFromFile(file);
        if (stdRouteId == null) {
            L.w("importInternalRouteFile LocalRouteStore.getStdRouteIdFromFile FAILED", file);
            return null;
        }

        // Step 1 : Convert the file into a Route
        File routesFolder = StdFileManager.get().getRoutesFolder();
        // The routes folder is only needed in step 3, but it is checked here first, so nothing is
        // parsed or uploaded when it is unavailable.
        if (routesFolder == null) {
            L.e("importInternalRouteFile routesFolder null");
            return null;
        }

        // Both the id's provider type and the optional file type steer parsing; a null builder or
        // a null build result ends the import with null.
        RouteImplem.Builder builder = RouteFactory.fromFile(file, stdRouteId.getStdRouteProviderType(), routeFileType);
        if (builder == null) {
            L.e("importInternalRouteFile RouteFactory.fromFile FAILED", file);
            return null;
        }

        Route route = builder.build();
        if (route == null) {
            L.e("importInternalRouteFile builder.build FAILED", file);
            return null;
        }

        // Step 2 : Save the route to the cloud
        if (saveToCloud) {
            L.i("importInternalRouteFile saving to cloud", route);
            // The route returned by the cloud save replaces the parsed one, so step 3 stores the
            // cloud's copy. A failure after this point returns null even though the cloud save has
            // already happened.
            route = WahooRouteStore.saveRoute(context, route, file);
            if (route == null) {
                L.e("importInternalRouteFile WahooRouteStore.saveRoute FAILED", file);
                return null;
            }
            L.i("importInternalRouteFile save to cloud OK", route, file);
        }

        // Step 3 : Pin the file and create a ParseRoute to track the download.
        L.i("importInternalRouteFile pinning", route);
        ParseRoute parseRoute = LocalRouteStore.saveRoute(context, route, file, routesFolder);
        if (parseRoute == null) {
            L.e("importInternalRouteFile LocalRouteStore.saveRoute FAILED", file);
            return null;
        }

        L.i("importInternalRouteFile pin OK", parseRoute);
        // The ParseRoute itself is returned as the Route.
        return parseRoute;
    }


    public interface ImportCallback {
        void onComplete(@Nullable Route route);
    }

    /**
     * ASYNC - Try to import the FIT file as a route and notify via callback when complete.
     */
    public static void importRouteFromFit(@NonNull final Context context, @NonNull final StdFitFile stdFitFile, @NonNull final String routeName, @NonNull final ImportCallback callback) {
        L.i(">> AsyncTask executeOnExecutor in importRouteFromFit");
        // doInBackground runs the synchronous import on the thread pool, and onPostExecute passes
        // the result, null on any failure, to the callback on the main thread.
        new AsyncTask<Void, Void, Route>() {
            @Override
            protected @Nullable Route doInBackground(Void... params) {
                L.i("<< AsyncTask doInBackground in importRouteFromFit");
                return importRouteFromFit(context, stdFitFile, routeName);
            }

            @Override
            protected void onPostExecute(@Nullable Route route) {
                boolean success = route != null;
                L.ie(success, "<< AsyncTask onPostExecute in importRouteFromFit", route);
                callback.onComplete(route);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * SYNC - Try to import the FIT file as a route.
     */
    public static @Nullable Route importRouteFromFit(@NonNull Context context, @NonNull StdFitFile stdFitFile, @NonNull String routeName) {
        File routesFolder = StdFileManager.get().getRoutesFolder();
        if (routesFolder == null) {
            L.e("importRouteFromFit FS error");
            return null;
        }

        // Called only for its effect before the database-backed decode; its return value is
        // discarded.
        StdDatabaseManager.db();

        L.v("importRouteFromFit decode", stdFitFile);
        StdWorkoutFit stdWorkoutFit = StdWorkoutFit.decodeSyncUseDb(stdFitFile);
        if (stdWorkoutFit == null) {
            L.e("importRouteFromFit StdWorkoutFit.decodeSync() FAILED", stdFitFile);
            return null;
        }

        // Only a trailing lowercase "fit" is replaced: "ride.fit" becomes "ride.gpx", while
        // "ride.FIT" keeps its name.
        String fileNameGpx = stdFitFile.getName().replaceAll("fit$", "gpx");

        stdWorkoutFit.setName(routeName);
        // The exported route is filed under the WAHOO provider with the GPX filename as its id, so
        // importing a FIT file with the same name again targets the same local file.
        StdRouteId stdRouteId = new StdRouteId(StdRouteProviderType.WAHOO, fileNameGpx);

        File gpxFile = LocalRouteStore.getLocalFile(routesFolder, stdRouteId);
        // An existing file is deleted first; a failed delete only logs a warning, and the export
        // proceeds over the old file.
        if (gpxFile.isFile()) {
            if (!gpxFile.delete()) {
                L.w("importRouteFromFit delete FAILED", gpxFile);
            }
        }

        L.v("importRouteFromFit export GPX", stdWorkoutFit);
        boolean success = ExporterGpx.exportSync(stdWorkoutFit, gpxFile, Exporter.DateFmt.LOCAL_TIME_AS_Z, 5, null);

        // An empty output file counts as a failure even when the exporter reports success.
        if (!success || gpxFile.length() == 0) {
            L.e("importRouteFromFit ExporterGpx.exportSync FAILED");
            return null;
        }

        L.v("importRouteFromFit importing route", gpxFile);
        // The type is given explicitly as GPX, and saveToCloud is true, so the route is also saved
        // through WahooRouteStore before being stored locally.
        Route route = StdRouteImportUtils.importInternalRouteFile(context, gpxFile, StdRouteFileType.GPX, true);
        if (route == null) {
            L.e("importRouteFromFit importInternalRouteFile FAILED");
            return null;
        }

        L.i("importRouteFromFit success", route);
        return route;
    }

}
