/*
 * Resolves a route id to a built route, preferring a stored summary and falling back to importing
 * the local route file. importRoute uses the summary only when its provider update time is not
 * older than updateTimeMs. Otherwise it imports the file and checks that time again. Both paths
 * end in StdRouteTaskFromRouteSummary.buildRoute.
 */
package com.ralrevio.support.routes;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.ParseRoute;
import com.ralrevio.support.routes.model.Route;

import java.io.File;

public abstract class StdRouteTaskFromStdRouteId extends StdRouteTask {
	
	@NonNull
	private static final Logger L = new Logger("StdRouteTaskFromStdRouteId");
	
	@NonNull
	private final Context mContext;
	
	@NonNull
	private final StdRouteId mStdRouteId;
	
	/**
	 * The oldest provider update time accepted, in milliseconds; zero or less accepts any route.
	 */
	private final long mUpdateTimeMs;
	
	@Nullable
	private File mRoutesFolder;
	
	private final boolean mReverse;
	
	public StdRouteTaskFromStdRouteId(@NonNull Context context, @NonNull StdRouteId stdRouteId, @Nullable File routesFolder, 
			long updateTimeMs,
			boolean reverse) {
		mContext = context;
		mStdRouteId = stdRouteId;
		mUpdateTimeMs = updateTimeMs;
		mRoutesFolder = routesFolder;
		mReverse = reverse;
	}

	@Override
	protected StdRouteTaskResult doInBackground(Void... params) {
		return importRoute(mContext, mStdRouteId, mRoutesFolder, mReverse, mUpdateTimeMs);
	}
	
	@NonNull 
	public static StdRouteTaskResult importRoute(@NonNull Context context, @NonNull StdRouteId stdRouteId, @Nullable File routesFolder, boolean reverse, long updateTimeMs) {
		L.d("importRoute");
		
		ParseRoute summary = LocalRouteStore.querySync(stdRouteId);
		if (summary != null && isRouteUpdatedAtOrAfter(summary, updateTimeMs)) {
			return StdRouteTaskFromRouteSummary.buildRoute(summary, routesFolder, reverse);
		}
		
		// Execution reaches here when the summary is missing or older than updateTimeMs. Every
		// failure from this point returns the shared ROUTE_NOT_FOUND result.
		if (routesFolder == null || !routesFolder.isDirectory()) {
			L.e("importRoute bad routesFolder", routesFolder);
			return StdRouteTaskResult.ROUTE_NOT_FOUND;
		}
		
		File file = LocalRouteStore.getLocalFile(routesFolder, stdRouteId);
		if (!file.isFile()) {
			L.e("importRoute route summary and file not found", stdRouteId);
			return StdRouteTaskResult.ROUTE_NOT_FOUND;
		}
		
		Route route = StdRouteImportUtils.importInternalRouteFile(context, file, null, false);
		if (route == null) {
			L.e("importRoute importInternalRouteFile FAILED", stdRouteId, file);
			return StdRouteTaskResult.ROUTE_NOT_FOUND;
		}
		
		// The imported file can also be stale, and then the caller gets ROUTE_NOT_FOUND.
		if (!isRouteUpdatedAtOrAfter(route, updateTimeMs)) {
			L.d("importRoute update needed based on 2nd Check");
			return StdRouteTaskResult.ROUTE_NOT_FOUND;
		}

		return StdRouteTaskFromRouteSummary.buildRoute(route, routesFolder, reverse);
	}
	
	private static boolean isRouteUpdatedAtOrAfter(@NonNull Route route, long updateTimeMs) {
		boolean result;
		// A non-positive updateTimeMs turns the check off. Otherwise, with updateTimeMs at 5000,
		// an update time of 4999 fails and 5000 passes.
		if (updateTimeMs <= 0) {
			result = true;
		} else if (route.getProviderUpdatedAt().getTime() < updateTimeMs) {
			result = false;
		} else {
			result = true;
		}
		return result; 
	}
}
