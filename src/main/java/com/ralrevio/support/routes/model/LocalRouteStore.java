/*
 * Keeps a local catalogue of routes, with each record pinned in the local Parse datastore and its
 * route file stored under a routes folder. Lookups go through the private querySync, which matches
 * the provider key plus one id column. saveRoute, deleteRoute, deleteAll and setSyncTimeMs first
 * change the datastore and the files. They then announce the result through the nested Listener as
 * local broadcasts carrying a fresh route count from queryRouteCount. A route's file path is built
 * from its provider key and provider id, and getStdRouteIdFromFile reverses that mapping.
 */
package com.ralrevio.support.routes.model;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdFileManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.parse.ParseUtils;
import com.ralrevio.support.routes.StdRouteId;
import com.ralrevio.support.routes.StdRouteProviderType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores ParseRoute objects in the local Parse datastore and their corresponding files in the file system.
 */
public class LocalRouteStore {

	@NonNull
	private static final Logger L = new Logger("LocalRouteStore");

    /**
     * Has no condition at all and returns true on every call.
     */
    public static boolean isAuthorized() {
        return true;
    }
	
	/**
	 * Receives the result of queryAsync, with null when no matching route exists or the lookup
	 * failed.
	 */
	public interface QueryCallback {
		
		void onComplete(@Nullable ParseRoute parseRoute);
		
	}
	
	/**
	 * Receives the non-temporary routes from queryAllAsync, or null when the datastore query
	 * fails.
	 */
	public interface QueryAllCallback {
		
		void onComplete(@Nullable List<ParseRoute> parseRoutes);
		
	}
	
	//-------------------------------------------------------------------------------------------
	// Query
	//-------------------------------------------------------------------------------------------
	
	/**
	 * Query for all non-temporary routes in the database (asynchronously).
	 * 
	 * @param queryallCallback
	 */
	public static void queryAllAsync(@NonNull final QueryAllCallback queryallCallback) {
		
		ParseQuery<ParseObject> query = ParseRoute.createLocalQuery();
		
		// When the query cannot be built, the method returns without ever calling the callback, so
		// callers must not rely on being called back.
		if (query == null) {
			L.e("queryAllAsync createParseQuery FAILED");
			return;
		}
		
		L.v(">> ParseQuery findInBackground in queryAllAsync");
		
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// A list is only trusted when no exception came with it; any other combination is
				// reported to the callback as null.
				if (objects != null && e == null) {
					L.v("<< ParseQuery done in queryAllAsync OK", objects.size(), "results");
					
					List<ParseRoute> results = new ArrayList<ParseRoute>();
					
					for (ParseObject parseObject : objects) {
						ParseRoute parseRoute = new ParseRoute(parseObject);
						// Temporary routes are dropped here, so the list passed on can be shorter
						// than objects.size().
						if ( ! parseRoute.isTemporary()) {
							results.add(parseRoute);
						} else {
							L.v("queryAllAsync ignoring temp route", parseRoute);
						}
					}
					queryallCallback.onComplete(results);
				} else {
					L.i("<< ParseQuery done in queryAllAsync FAILED", e);
					queryallCallback.onComplete(null);
				}
			}
		});
	}
	
	public static void queryAsync(@NonNull final StdRouteId stdRouteId, @NonNull final QueryCallback queryCallback) {
		L.i(">> AsyncTask executeOnExecutor in queryAsync", stdRouteId);
		
		// Runs the blocking querySync on the shared thread pool. The result comes back through
		// onPostExecute, which AsyncTask runs on the main thread, so queryCallback never runs on a
		// worker.
		new AsyncTask<Void, Void, ParseRoute>() {

			@Override
			protected @Nullable ParseRoute doInBackground(Void... params) {
				L.i("<< AsyncTask doInBackground in queryAsync", stdRouteId);
				return querySync(stdRouteId);
			}

			@Override
			protected void onPostExecute(@Nullable ParseRoute parseRoute) {
				L.i("<< AsyncTask doInBackground in onPostExecute", stdRouteId, parseRoute);
				
				queryCallback.onComplete(parseRoute);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}
	
	/**
	 * Query for the specified StdRouteId stored in the database.
	 * This queries by either the stdRouteId.providerId or cloud objectId.
	 * 
	 * @param stdRouteId
	 * @return ParseRoute
	 */
	@Nullable
	public static ParseRoute querySync(@NonNull final StdRouteId stdRouteId) {
		ParseRoute result = querySync(stdRouteId, "provider_id");
		
		if (result != null)
			return result;
		
		// Falls back to treating the provider id as a Parse objectId. This finds records whose
		// provider_id column does not hold that id.
		return querySync(stdRouteId, "objectId");
	}
	
	/**
	 * Counts all locally stored routes, temporary ones included, because no filter is added. The
	 * count blocks. The caller's fallback is returned when the query cannot be built or counting
	 * throws; the notify calls in this class pass 0.
	 */
	public static int queryRouteCount(int countIfErrorOrStatusIsNotReady) {
		ParseQuery<ParseObject> query = ParseRoute.createLocalQuery();
		
		if (query == null) {
			L.e("queryRouteCount createParseQuery FAILED");
			return countIfErrorOrStatusIsNotReady;
		}
		
		try {
			return query.count();
		} catch (ParseException e) {
			ParseUtils.logParseException(L, "queryRouteCount", e);
			return countIfErrorOrStatusIsNotReady;
		}
	}
	
	//-------------------------------------------------------------------------------------------
	// Save
	//-------------------------------------------------------------------------------------------
	
	/**
	 * Save a route to the database, copy file to filesystem.
	 * @param route
	 * @param srcFile
	 * @param routesFolder
	 * @return the saved ParseRoute, or null on failure
	 */
	@WorkerThread
	@Nullable
	public static ParseRoute saveRoute(@NonNull Context context, @NonNull Route route, @NonNull File srcFile, @NonNull File routesFolder) {
		L.i("saveRoute", route, srcFile);

		StdRouteId stdRouteId = route.getStdRouteId();

		// An existing record takes priority. The incoming data is merged into it with update, so
		// saving the same route twice keeps one record rather than pinning a duplicate.
		ParseRoute parseRoute = querySync(stdRouteId);

		if (parseRoute != null) {
			L.v("saveRoute ParseRoute found, updating");
			parseRoute.update(route);
		}
		else {
			// With no stored record, a ParseRoute is pinned as it is, and a RouteImplem is
			// converted. Any other Route subtype fails the assertion and nothing is saved.
			if (route instanceof ParseRoute) {
				L.v("saveRoute ParseRoute not found, but is already a ParseRoute");
				parseRoute = (ParseRoute) route;
			}
			else if (route instanceof RouteImplem) {
				L.v("saveRoute ParseRoute not found, create new from RouteImplem");
				parseRoute = ParseRoute.create((RouteImplem) route);
			}
			else {
				Hockey.assert_("Impossible");
				return null;
			}
		}

		File dstFile = getLocalFile(routesFolder, stdRouteId);

		boolean didCopyFile = true;

		// When the source already sits at its target path, no copy is made; deleting the target
		// first would destroy the only copy.
		if (dstFile.equals(srcFile)) {
			L.v("saveRoute src and dst files same, no need to copy", srcFile);
		}
		else {
			// Any old target is removed before copying. A failed delete is only logged, and the
			// copy result then decides whether to go on.
			if (dstFile.exists()) {
				if (!dstFile.delete()) {
					L.w("saveRoute delete failed", dstFile);
				}
			}

			File parentFile = dstFile.getParentFile();

			if (parentFile != null && !parentFile.exists() & !parentFile.mkdirs()) {
				L.w("saveRoute mkdirs failed", parentFile);
			}

			didCopyFile = FileHelper.copy(srcFile, dstFile).success();

			L.ve(didCopyFile, "saveRoute FileHelper.copy", srcFile, dstFile, ToString.ok(didCopyFile));
		}

		// The record is only stamped and pinned after the file is in place. A failed copy or pin
		// returns null and sends no broadcast.
		if (didCopyFile) {
			// Stamping the current time here lets deleteAll's syncTimeMsBefore filter remove
			// routes by when they were last saved.
			parseRoute.setSyncTimeMs(TimeInstant.nowMs());
			parseRoute.clearCloudRouteId();

			boolean didPin = parseRoute.pin();

			if (!didPin) {
				L.e("saveRoute pin FAILED", parseRoute);
			}
			else {
				// The broadcast carries the count taken after the pin, so listeners see the new
				// total.
				Listener.notifySaved(context, stdRouteId, queryRouteCount(0));
				return parseRoute;
			}
		}
		return null;
	}

	/**
	 * Delete a route from the database and its file from the filesystem.
	 */
	@WorkerThread
	public static void deleteRoute(@NonNull Context context, @NonNull StdRouteId stdRouteId) {
		ParseRoute parseRoute = querySync(stdRouteId);
		
		// An unknown route returns early without touching any files and without broadcasting.
		if (parseRoute == null) {
			L.w("deleteRoute not found", stdRouteId);
			return;
		}
		
		L.i("deleteRoute", stdRouteId);
		
		File routesFolder = StdFileManager.get().getRoutesFolder();
		
		if (routesFolder != null) {
			File localFile = getLocalFile(routesFolder, stdRouteId);
			
			// The isFile check skips missing files and directories; only a failed delete of an
			// existing file is logged.
			if (localFile.isFile() && ! localFile.delete())
				L.e("deleteRoute delete FAILED", localFile);
		} else {
			L.e("deleteRoute FS error");
		}
		
		// The record is unpinned whether or not the file could be removed, and DELETED is
		// broadcast even if the unpin fails.
		if (!parseRoute.unpin())
			L.e("deleteRoute unpin FAILED");
		
		Listener.notifyDeleted(context, queryRouteCount(0));
	}
	
	/**
	 * Delete all routes, optionally only those of a provider type and/or synced before a time (-1 for any).
	 * @param stdRouteProviderType
	 * @param syncTimeMsBefore
	 */
	public static int deleteAll(@NonNull Context context, @Nullable StdRouteProviderType stdRouteProviderType, long syncTimeMsBefore) {
		// Both filters are optional. With a null type and -1, every local route is removed; with a
		// time of 1000, only routes whose sync_date is before new Date(1000) match.
		String TAG = "deleteAll " + stdRouteProviderType + " " + syncTimeMsBefore;
		
		ParseQuery<ParseObject> query = ParseRoute.createLocalQuery();
		
		if (query == null) {
			L.e("deleteAll createParseQuery FAILED");
			return 0;
		}
		
		if (stdRouteProviderType != null)
			query.whereEqualTo("provider", stdRouteProviderType.getKey());
		
		if (syncTimeMsBefore != -1) {
			query.whereLessThan("sync_date", new Date(syncTimeMsBefore));
		}
		
		List<ParseObject> parseObjects = null;
		
		try {
			parseObjects = query.find();
			// Records are unpinned from the "LOCAL" pin name and from the default pin, so a record
			// pinned under either one is released.
			ParseObject.unpinAll("LOCAL", parseObjects);
			ParseObject.unpinAll(parseObjects);
		} catch (ParseException e) {
			ParseUtils.logParseException(L, "deleteAll", e);
		}
		
		// If find threw, parseObjects stays null: no files are removed and 0 is returned. If only
		// an unpinAll threw, the files are still deleted and the found records are counted.
		if (parseObjects != null) {
			File routesFolder = StdFileManager.get().getRoutesFolder();
			
			if (routesFolder != null) {
				for (ParseObject parseObject : parseObjects) {
					ParseRoute parseRoute = new ParseRoute(parseObject);
					StdRouteId stdRouteId = parseRoute.getStdRouteId();
					L.v(TAG, "deleting", stdRouteId);
					File localFile = getLocalFile(routesFolder, stdRouteId);
					if (localFile.isFile() && ! localFile.delete())
						L.e(TAG, "delete FAILED", localFile);
				}
			} else {
				L.e(TAG, "FS error");
			}
			
			L.d(TAG, parseObjects.size(), "routes deleted");
		}

		// DELETED is broadcast even when nothing matched or the query failed, with the count
		// queried again after the removal.
		Listener.notifyDeleted(context, queryRouteCount(0));
		
		return parseObjects != null ? parseObjects.size() : 0;
	}
	
	@WorkerThread
	public static boolean setSyncTimeMs(@NonNull Context context, @NonNull StdRouteId stdRouteId, long syncTime) {
		ParseRoute parseRoute = querySync(stdRouteId);
		
		if (parseRoute == null) {
			L.e("setSyncTimeMs route not found", stdRouteId);
			return false;
		}
		
		parseRoute.setSyncTimeMs(syncTime);
		boolean success = parseRoute.pin();
		
		L.ve(success, "setSyncTimeMs", stdRouteId, syncTime, ToString.ok(success));
		
		// The broadcast is sent even when pin failed, so listeners may see a change that was not
		// stored; the return value tells the caller which happened.
		Listener.notifySyncTimeChanged(context, stdRouteId);
		
		return success;
	}
	
	@NonNull
	public static File getLocalFile(@NonNull File routesFolder, @NonNull StdRouteId stdRouteId) {
		StdRouteProviderType stdRouteProviderType = stdRouteId.getStdRouteProviderType();
		String routePath = stdRouteProviderType.getKey();
		String providerId = stdRouteId.getProviderId();
		File dstFile = new File(new File(routesFolder, routePath), providerId);
		FileHelper.mkdirsForFile(dstFile);
		return dstFile;
	}
	
	@Nullable
	public static StdRouteId getStdRouteIdFromFile(@NonNull File file) {
		String providerId = file.getName();
		File parent = file.getParentFile();
		if (parent == null) {
			return null;
		}
		StdRouteProviderType type = StdRouteProviderType.fromKey(parent.getName());
		if (type == null) {
			return null;
		}
		return new StdRouteId(type, providerId);
	}
	
	//-------------------------------------------------------------------------------------------
	// Implem
	//-------------------------------------------------------------------------------------------
	
	@Nullable
	@WorkerThread
	private static ParseRoute querySync(@NonNull final StdRouteId stdRouteId, @NonNull String whereObjectIdEquals) {
		ParseQuery<ParseObject> query = ParseRoute.createLocalQuery();
		
		if (query == null) {
			L.e("querySync createParseQuery FAILED");
			return null;
		}
		
		query.whereEqualTo("provider", stdRouteId.getStdRouteProviderType().getKey());
		query.whereEqualTo(whereObjectIdEquals, stdRouteId.getProviderId());
		// Only the first match is used, so if several records share a provider and id, which one
		// comes back depends on the datastore.
		query.setLimit(1);
		
		try {
			ParseObject obj = query.getFirst();
			return obj != null ? new ParseRoute(obj) : null;
		} catch (ParseException e) {
			// A ParseException is logged and reported as null, the same as finding no record.
			ParseUtils.logParseException(L, "querySync", e);
		} 
		
		return null;
	}
	
	//-------------------------------------------------------------------------------------------
	// Listener
	//-------------------------------------------------------------------------------------------
	
	public static class Listener extends LocalIntentListener {
		
		private static final String PREFIX = "com.ralrevio.support.routes.model.LocalRouteStore.";
		
		private static final String CHANGED = PREFIX + "CHANGED";
		private static final String DELETED = PREFIX + "DELETED";
		private static final String SAVED = PREFIX + "SAVED";
		private static final String SYNC_TIME_CHANGED = PREFIX + "SYNC_TIME_CHANGED";
		
		@Override
		protected final void populateFilter(final @NonNull IntentFilter filter) {
			filter.addAction(CHANGED);
			filter.addAction(SAVED);
			filter.addAction(DELETED);
			filter.addAction(SYNC_TIME_CHANGED);
		}
		
		@Override
		protected final void onReceive(final @NonNull String action, final @NonNull Intent intent) {
			
			// SYNC_TIME_CHANGED carries no routeCount, so it is handled before the count check
			// that every other action needs.
			if (action.equals(SYNC_TIME_CHANGED)) {
				StdRouteId stdRouteId = StdRouteId.fromIntent(intent, "stdRouteId");
				
				if (stdRouteId == null) return;
				
				onSyncTimeChanged(stdRouteId);
			} else {
				// A value of -1 means the routeCount extra was missing; such an intent is dropped.
				// The senders in this class put the count from queryRouteCount(0), which falls
				// back to 0 and not to -1.
				int routeCount = intent.getIntExtra("routeCount", -1);
				
				if (routeCount == -1) {
					L.e("onReceive invalid routeCount", routeCount);
					return;
				}
				
				switch (action) {
				case CHANGED:
					onChanged(routeCount);
					break;
				case SAVED:
					StdRouteId stdRouteId = StdRouteId.fromIntent(intent, "stdRouteId");
					
					// A SAVED intent without a readable route id is dropped without calling any
					// hook.
					if (stdRouteId == null) return;
					
					onSaved(stdRouteId, routeCount);
					break;
				case DELETED:
					onDeleted(routeCount);
					break;
				}
			}
		}
		
		/**
		 * Called after every save and delete, because notifySaved and notifyDeleted each send
		 * CHANGED as well.
		 */
		protected void onChanged(int routeCount) {}
		
		protected void onSaved(@NonNull StdRouteId stdRouteId, int routeCount) {}
	
		protected void onDeleted(int routeCount) {}
		
		protected void onSyncTimeChanged(@NonNull StdRouteId stdRouteId) {}
		
		private static void notifySaved(@NonNull Context context, @NonNull StdRouteId stdRouteId, int routeCount) {
			Intent intent = new Intent(SAVED);
			stdRouteId.populatedIntent(intent, "stdRouteId");
			intent.putExtra("routeCount", routeCount);
			sendLocalBroadcast(context, intent);
			
			// CHANGED is sent after the specific action, so a listener overriding both hooks gets
			// onSaved before onChanged.
			notifyChanged(context, routeCount);
		}
	
		private static void notifyDeleted(@NonNull Context context, int routeCount) {
			Intent intent = new Intent(DELETED);
			intent.putExtra("routeCount", routeCount);
			sendLocalBroadcast(context, intent);
			
			notifyChanged(context, routeCount);
		}
		
		private static void notifyChanged(@NonNull Context context, int routeCount) {
			Intent intent = new Intent(CHANGED);
			intent.putExtra("routeCount", routeCount);
			sendLocalBroadcast(context, intent);
		}
		
		/**
		 * Carries only the route id, with no count, matching the early branch in onReceive.
		 */
		private static void notifySyncTimeChanged(@NonNull Context context, @NonNull StdRouteId stdRouteId) {
			Intent intent = new Intent(SYNC_TIME_CHANGED);
			stdRouteId.populatedIntent(intent, "stdRouteId");
			sendLocalBroadcast(context, intent);
		}
	}

}
