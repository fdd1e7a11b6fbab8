/*
 * Loads a route's full data from its local file and returns it wrapped in a StdRouteTaskResult,
 * using a summary Route for the file's location and metadata. buildRoute checks the folder and
 * parses the file through RouteFactory. It then copies the name, provider update time, starred
 * flag and route type onto the builder, builds, and reverses the result when asked. It can run as
 * an AsyncTask or be called directly, as StdRouteTaskFromStdRouteId does.
 */
package com.ralrevio.support.routes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.routes.StdRouteTaskResult.StdRouteTaskResultType;
import com.ralrevio.support.routes.factory.RouteFactory;
import com.ralrevio.support.routes.model.LocalRouteStore;
import com.ralrevio.support.routes.model.Route;
import com.ralrevio.support.routes.model.RouteImplem;

import java.io.File;

public abstract class StdRouteTaskFromRouteSummary extends StdRouteTask {
	
	@NonNull
	private static final Logger L = new Logger("StdRouteTaskFromRouteSummary");
	
	@NonNull
	private Route mRoute;
	
	@Nullable
	private File mRouteFolder;
	
	private final boolean mReverse;
	
	public StdRouteTaskFromRouteSummary(@NonNull Route route, @Nullable File routeFolder, boolean reverse) {
		mRoute = route;
		mRouteFolder = routeFolder;
		mReverse = reverse;
	}

	@Override
	protected StdRouteTaskResult doInBackground(Void... params) {
		return buildRoute(mRoute, mRouteFolder, mReverse);
	}
	
	@NonNull
	public static StdRouteTaskResult buildRoute(@NonNull Route route, @Nullable File routesFolder, boolean reverse) {
		final long startTimeMs = TimePeriod.upTimeMs();
		
		// A null or non-directory folder fails early with FILESYSTEM_ERROR, before any file is
		// touched.
		if (routesFolder == null || !routesFolder.isDirectory()) {
			L.e("buildRoute invalid folder", routesFolder);
			return new StdRouteTaskResult(StdRouteTaskResultType.FILESYSTEM_ERROR, null);
		}
		
		File file = LocalRouteStore.getLocalFile(routesFolder, route.getStdRouteId());
		StdRouteProviderType providerType = route.getStdRouteProviderType();
		StdRouteFileType fileType = route.getStdRouteFileType();
		RouteImplem.Builder builder = RouteFactory.fromFile(file, providerType, fileType);
		if (builder == null) {
			L.e("buildRoute RouteFactory.fromFile() FAILED");
			return new StdRouteTaskResult(StdRouteTaskResultType.BUILDER_ERROR, null);
		}
		
		final StdRouteType stdRouteType = route.getStdRouteType();
		// The type is flipped before building, for example ROUTE_ID to ROUTE_ID_REVERSED, because
		// StdRouteReverser copies the built route's type onto the reversed route.
		final StdRouteType orientedStdRouteType = reverse ? stdRouteType.reverseType() : stdRouteType;
		
		builder.setName(route.getName());
		builder.setProviderUpdatedAt(route.getProviderUpdatedAt());
		builder.setStarred(route.isStarred());
		builder.setStdRouteType(orientedStdRouteType);
		
		RouteImplem buildResult = builder.build();
		
		if (buildResult == null) {
			return new StdRouteTaskResult(StdRouteTaskResultType.BUILDER_ERROR, null);
		}
		
        if (reverse) {
            L.v("buildRoute reversing...");
			buildResult = StdRouteReverser.reverseRoute(buildResult);
		}
		
		// The elapsed time covers the whole build, including any reversal.
		L.v("buildRoute took", TimePeriod.upTimeElapsedMs(startTimeMs));
		
		return new StdRouteTaskResult(StdRouteTaskResultType.SUCCESS, buildResult);
	}
}
