/*
 * Registers route providers and syncs them one at a time on a background AsyncTask, taking them
 * from a queue of pending providers. All mutable state sits in one MustLock object, which is also
 * the monitor for every synchronized block. The worker holds that lock only while it pops the next
 * provider, so a provider's sync call runs unlocked. Progress is published as local broadcasts
 * through the nested Listener, and the time of the latest successful provider sync is kept in
 * Prefs under "lastSyncDate".
 */
package com.ralrevio.support.routes.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.util.Array;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.routes.StdRouteProviderType;
import com.ralrevio.support.routes.provider.RouteProvider;

import java.util.ArrayList;
import java.util.List;

public class RouteSyncManager {

	@NonNull
	private final static Logger L = new Logger("RouteSyncManager");

	/**
	 * Groups the state shared between callers and the worker thread; each read and write of these
	 * fields happens inside synchronized (ML).
	 */
	private static class MustLock {

		@NonNull
		final List<RouteProvider> allProviders = new ArrayList<>();

		@NonNull
		final Array<RouteProvider> pendingProviders = new Array<>();

		@Nullable
		RouteProvider syncingProvider;

		@Nullable
		AsyncTask<Void, Void, Void> syncTask;
	}

	@NonNull
	private final Context mContext;

	@NonNull
	private final Prefs mPrefs;

	@NonNull
	private final MustLock ML = new MustLock();

	public RouteSyncManager(@NonNull Context context) {
		mContext = context;
		// Persists the last sync time across instances of this manager.
		mPrefs = new Prefs(context, "RouteSyncManager");
	}

	public void addProvider(@NonNull RouteProvider provider) {
		L.i("addProvider", provider);
		synchronized (ML) {
			ML.allProviders.add(provider);
		}
	}

	public long getLastSyncTimeMs() {
		synchronized (ML) {
			// Returns -1 until some provider has synced successfully; the worker thread writes the
			// value after each successful sync.
			return mPrefs.getLong("lastSyncDate", -1);
		}
	}

	@NonNull
	public List<RouteProvider> getProviders() {
		synchronized (ML) {
			// Returns a copy, so callers can iterate without holding the lock while providers are
			// added.
			return new ArrayList<>(ML.allProviders);
		}

	}

	@Nullable
	public StdRouteProviderType getSyncingProviderType() {
		synchronized (ML) {
			if (ML.syncingProvider != null) {
				// Reports a type only while a provider is being processed, including one that
				// turns out to be unauthenticated.
				return ML.syncingProvider.getStdRouteProviderType();
			} else {
				return null;
			}
		}
	}

	public boolean hasAuthenticatedNetworkProviders() {
		synchronized (ML) {
			// Stops at the first provider that both needs the network and is authenticated; an
			// empty list gives false.
			for (RouteProvider provider : ML.allProviders) {
				if (provider.requiresNetwork()) {
					if (provider.isAuthenticated()){
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean hasAuthenticatedProviders() {
		synchronized (ML) {
			for (RouteProvider provider : ML.allProviders) {
				if (provider.isAuthenticated()){
					return true;
				}
			}
			return false;
		}
	}

	public boolean isProviderAuthenticated(@NonNull StdRouteProviderType routeProviderType) {
		synchronized (ML) {
			// The first provider with a matching type decides the answer, so later providers of
			// the same type are ignored; no match gives false.
			for (RouteProvider routeProvider : ML.allProviders) {
				if (routeProvider.getStdRouteProviderType() == routeProviderType) {
					return routeProvider.isAuthenticated();
				}
			}
			return false;
		}
	}

	public boolean isSyncing() {
		synchronized (ML) {
			return ML.syncTask != null;
		}
	}

	public void syncAllProviders() {
		syncAllProviders(null);
	}

	public void syncNetworkProviders() {
		syncAllProviders(Boolean.TRUE);
	}

	public void syncNonNetworkProviders() {
		syncAllProviders(Boolean.FALSE);
	}

	/**
	 * A null filter selects every provider; TRUE selects only providers whose requiresNetwork() is
	 * true, FALSE only those where it is false.
	 */
	private void syncAllProviders(@Nullable Boolean requiresNetwork) {
		synchronized (ML) {
			for (RouteProvider provider : ML.allProviders) {

				final boolean requested;

				if (requiresNetwork == null) {
					requested = true;
				} else if (requiresNetwork.booleanValue() == provider.requiresNetwork()) {
					requested = true;
				} else {
					requested = false;
				}

				if (requested) {
					// addUnique returns false when the provider is already pending, so repeated
					// requests never queue it twice.
					if (ML.pendingProviders.addUnique(provider)) {
						L.i("syncAllProviders added", provider);
					} else {
						L.i("syncAllProviders already added", provider);
					}
				}
			}
			// Called while still holding ML; Java monitors are reentrant, so the nested
			// synchronized block in syncPendingProviders proceeds.
			syncPendingProviders();
		}
	}

	/**
	 * The lint warning is suppressed because the anonymous AsyncTask keeps a reference to this
	 * manager and its Context.
	 */
	@SuppressLint("StaticFieldLeak")
	private void syncPendingProviders() {
		synchronized (ML) {
			// Only one task runs at a time; providers just queued are left for the loop of the
			// task already running.
			if (ML.syncTask != null) {
				L.w("syncPendingProviders sync already in progress");
				return;
			}

			L.i(">> ASYNC executeOnExecutor in syncPendingProviders");

			ML.syncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... voids) {
					L.i("<< ASYNC doInBackground in syncPendingProviders");
					final long startTS = TimePeriod.upTimeMs();
					Listener.notifySyncStarted(mContext);

					while (true) {
						final RouteProvider routeProvider;
						// The lock is held only for the pop, so other methods are not blocked for
						// the length of a provider's sync.
						synchronized (ML) {
							ML.syncingProvider = ML.pendingProviders.popFirst();
							routeProvider = ML.syncingProvider;
						}

						// An empty queue ends the run; onPostExecute then clears syncTask.
						if (routeProvider == null) {
							L.i("syncPendingProviders doInBackground took", TimePeriod.upTimeElapsedMs(startTS), "ms");
							return null;
						}

						final StdRouteProviderType routeProviderType = routeProvider.getStdRouteProviderType();

						// An unauthenticated provider is not synced: its local routes are deleted
						// and no per-provider events are sent.
						if (!routeProvider.isAuthenticated()) {
							final int deleted = routeProvider.deleteAllLocal(mContext);
							L.i("syncPendingProviders not authorized", routeProviderType, "deleted", deleted, "routes");
							continue;
						}

						Listener.notifyProviderSyncStarted(mContext, routeProviderType);
						final long providerStartTS = TimePeriod.upTimeMs();

						L.i("syncPendingProviders sync", routeProviderType);
						final boolean success = routeProvider.sync(mContext);
						L.ie(success, "syncPendingProviders sync", routeProviderType, ToString.ok(success), "took", TimePeriod.upTimeElapsedMs(providerStartTS), "ms");

						// Sent whether the sync succeeded or failed.
						Listener.notifyProviderSyncComplete(mContext, routeProviderType);

						// The stored time marks the latest successful provider, not the whole run;
						// a failing provider leaves the earlier value in place.
						if (success) {
							mPrefs.putLong("lastSyncDate", TimeInstant.nowMs());
						}
					}
				}

				@Override
				protected void onPostExecute(Void _void) {
					L.i("<< ASYNC onPostExecute in syncPendingProviders");
					// onPostExecute runs on the main thread; the flag is cleared before
					// SYNC_COMPLETE goes out, so a listener that calls isSyncing sees false and
					// can start a new run.
					synchronized (ML) {
						ML.syncTask = null;
					}
					Listener.notifySyncComplete(mContext);
				}
			};

			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// waiting behind them on the default serial executor.
			ML.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Subclasses override the empty hooks to react to sync events; the static notify methods build
	 * the matching intents.
	 */
	public static class Listener extends LocalIntentListener {

		private static final String PREFIX = "com.ralrevio.support.routes.sync.";

		private static final String SYNC_STARTED = PREFIX + "SYNC_STARTED";

		private static final String SYNC_COMPLETE = PREFIX + "SYNC_COMPLETE";

		private static final String PROVIDER_SYNC_STARTED = PREFIX + "PROVIDER_SYNC_STARTED";

		private static final String PROVIDER_SYNC_COMPLETE = PREFIX + "PROVIDER_SYNC_COMPLETE";

		@Override
		protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
			if (action.equals(SYNC_STARTED)) {
				onSyncStarted();
			} else if (action.equals(SYNC_COMPLETE)) {
				onSyncComplete();
			} else if (action.equals(PROVIDER_SYNC_STARTED)) {
				final StdRouteProviderType routeProviderType = (StdRouteProviderType) intent.getSerializableExtra("providerType");
				if (routeProviderType == null) {
					return;
				}
				onProviderSyncStarted(routeProviderType);
			} else if (action.equals(PROVIDER_SYNC_COMPLETE)) {
				final StdRouteProviderType routeProviderType = (StdRouteProviderType) intent.getSerializableExtra("providerType");
				if (routeProviderType == null) {
					return;
				}
				onProviderSyncComplete(routeProviderType);
			}
		}

		@Override
		protected final void populateFilter(@NonNull IntentFilter filter) {
			filter.addAction(SYNC_STARTED);
			filter.addAction(SYNC_COMPLETE);
			filter.addAction(PROVIDER_SYNC_STARTED);
			filter.addAction(PROVIDER_SYNC_COMPLETE);
		}

		protected void onSyncStarted() {
		}

		protected void onSyncComplete() {
		}

		protected void onProviderSyncStarted(@NonNull StdRouteProviderType routeProviderType) {
		}

		protected void onProviderSyncComplete(@NonNull StdRouteProviderType routeProviderType) {
		}

		public static void notifySyncStarted(@NonNull Context context) {
			final Intent intent = new Intent(SYNC_STARTED);
			sendLocalBroadcast(context, intent);
		}

		public static void notifySyncComplete(@NonNull Context context) {
			final Intent intent = new Intent(SYNC_COMPLETE);
			sendLocalBroadcast(context, intent);
		}

		public static void notifyProviderSyncStarted(@NonNull Context context, @NonNull StdRouteProviderType routeProviderType) {
			final Intent intent = new Intent(PROVIDER_SYNC_STARTED);
			intent.putExtra("providerType", routeProviderType);
			sendLocalBroadcast(context, intent);
		}

		public static void notifyProviderSyncComplete(@NonNull Context context, @NonNull StdRouteProviderType routeProviderType) {
			final Intent intent = new Intent(PROVIDER_SYNC_COMPLETE);
			intent.putExtra("providerType", routeProviderType);
			sendLocalBroadcast(context, intent);
		}
	}
}
