/*
 * Saves, finds and deletes route records in a Parse cloud table with blocking Parse calls, so each
 * method must run on a worker thread. saveRoute looks up an existing row through querySync by
 * route id and updates it, or else wraps or builds a ParseRoute. It then uploads the route's file
 * as a ParseFile and saves the object with the user id, a provider key and the file reference.
 * deleteRoute relies on the same lookup. Failures are logged and return null instead of throwing.
 */
package com.ralrevio.support.routes.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.cloud.CloudId;
import com.ralrevio.support.parse.ParseSaver;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;

import java.io.File;

/**
 * Interface to the ParseRoute Cloud Database.
 */

public class WahooRouteStore {

	@NonNull
	private static final Logger L = new Logger("WahooRouteStore");

	@Nullable
	@WorkerThread
	public static ParseRoute saveRoute(@NonNull Context context, @NonNull Route route, @NonNull File fileData) {
		L.i("saveRoute", route, fileData);
		// Without a current cloud identity nothing is saved.
		final CloudId cloudId = CloudId.getCurrent(context);

		if (cloudId == null) {
			L.e("saveRoute no cloudId");
			return null;
		}

		final ParseRoute parseRoute;

		// An existing remote row takes precedence; the route's fields are copied into it so its
		// object id is kept.
		final ParseRoute existingParseRoute = querySync(context, route.getStdRouteId());
		if (existingParseRoute != null) {
			L.d("saveRoute ParseRoute found, updating", existingParseRoute);
			existingParseRoute.update(route);
			parseRoute = existingParseRoute;
		} else {
			// Only a ParseRoute or a RouteImplem can become a ParseRoute; any other Route type
			// triggers an assertion and returns null.
			if (route instanceof ParseRoute) {
				L.d("saveRoute ParseRoute not found, but is already a ParseRoute", route);
				parseRoute = (ParseRoute) route;
			} else if (route instanceof RouteImplem) {
				L.d("saveRoute ParseRoute not found, create new from RouteImplem");
				parseRoute = ParseRoute.create((RouteImplem) route);
			} else {
				Hockey.assert_("Impossible");
				return null;
			}
		}

		byte[] bytes = FileHelper.readBytes(fileData);
		if (bytes == null) {
			L.e("saveRoute readBytes FAILED", fileData);
			return null;
		}

		try {
			final String ext = route.getStdRouteFileType().getKey();
			// The name takes the extension from the file type key: a key of gpx would give
			// "fileData.gpx".
			final String fileDataFN = "fileData." + ext;

			final ParseFile parseFile = new ParseFile(fileDataFN, bytes);

			L.v("saveRoute saving file");
			// The file is uploaded first so the object can then point to a saved file.
			parseFile.save();

			// update ParseObject
			final ParseObject parseObject = parseRoute.getParseObject();

			parseObject.put("user_id", cloudId.getUserId());
			// The provider is set to a fixed key and provider_id is removed, so the row is found
			// by its objectId, which matches the filters in querySync.
			parseObject.put("provider", StdRouteProviderType.WAHOO.getKey());
			parseObject.remove("provider_id");
			parseObject.put("file_data", parseFile);

			L.v("saveRoute saving object");
			ParseSaver.save(parseObject);

			L.i("saveRoute SUCCESS", parseRoute);
			return parseRoute;
		} catch (ParseException e) {
			ParseUtils.logParseException(L, "saveRoute", e);
			return null;
		}
	}

	@WorkerThread
	public static void deleteRoute(@NonNull Context context, @NonNull StdRouteId routeId) {
		// A route that cannot be found is only logged; nothing is deleted.
		final ParseRoute route = querySync(context, routeId);
		if (route == null) {
			L.i("deleteRoute not found", routeId);
		} else {
			L.i("deleteRoute delete", routeId);
			route.delete();
		}
	}

	@Nullable
	@WorkerThread
	static ParseRoute querySync(@NonNull Context context, @NonNull StdRouteId routeId) {
		final ParseQuery<ParseObject> parseQueryRoutes = ParseRoute.createRemoteQuery(context);
		if (parseQueryRoutes == null) {
			L.e("querySync createRemoteQuery FAILED");
			return null;
		}

		final StdRouteProviderType providerType = routeId.getStdRouteProviderType();
		final String providerId = routeId.getProviderId();

		parseQueryRoutes.whereEqualTo("provider", providerType.getKey());
		// The route id's provider id is matched against the Parse objectId, so it must hold the
		// row's object id.
		parseQueryRoutes.whereEqualTo("objectId", providerId);
		parseQueryRoutes.setLimit(1);

		ParseObject parseObject = null; 
		try {
			// Parse's getFirst throws when no row matches as well as on a failed request, so both
			// cases log and return null.
			parseObject = parseQueryRoutes.getFirst();
		} catch (ParseException e) {
			ParseUtils.logParseException(L, "querySync", e);
		}

		if (parseObject != null) {
			return new ParseRoute(parseObject);
		} else {
			return null;
		}
	}

}
