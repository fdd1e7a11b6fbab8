/*
 * Keeps a set of sensor queries, each looking for one sensor, and drives discovery and sensor
 * requests so that each query tries to end up holding a requested sensor. Paired queries are
 * pulled from StdSensorProfileManager by refreshQueries. Guest queries are added by requestAsQuest
 * and tracked in a guest set, so refreshQueries keeps them. When the query set changes, or a
 * sensor's availability changes or its connection drops, refreshDiscoveryAndConnections matches
 * queries to sensors, requests newly found ones and starts or stops discovery. Query state lives
 * in ML and is touched under its lock, and changes to the query set are announced through the
 * Listener local broadcast.
 */
package com.ralrevio.support.stdsensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * Matches StdSensorQuery objects to StdSensor objects ....
 */
public class StdSensorFinder extends StdManager {
	
	private static final Logger L = new Logger("StdSensorFinder");
	
	/**
	 * One static lock identifies this manager's discovery request, so isDiscovering,
	 * startDiscovery and stopDiscovery all act on the same request.
	 */
	private static final StdDiscoveryWakeLock WAKE_LOCK = new StdDiscoveryWakeLock() {
		@Override
		public Long getMaxAgeMs() {
			return Long.MAX_VALUE;
		}

		@Override
		public String toString() {
			return "StdSensorFinder";
		}
	};
	
	/**
	 * queries maps each query id to its query. guests holds the ids added by requestAsQuest, which
	 * refreshQueries keeps even when no profile pairs them.
	 */
	private static class MustLock {
		@NonNull
		final Map<String, StdSensorFinderQuery> queries = new HashMap<>();
		@NonNull
		final Set<String> guests = new HashSet<>();
	}
	
	public static class Listener extends LocalIntentListener {
		
		private static final String PREFIX = "com.ralrevio.support.stdsensors.StdSensorFinder";
		
		
		private static final String CHANGED = PREFIX + "CHANGED";
		
		@Override
		protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
			// Only CHANGED is registered in populateFilter, so it is the only action dispatched
			// here; onChanged is the hook subclasses override.
			switch (action) {
			case CHANGED:
				onChanged();
				break;
			}
		}
		
		@Override
		protected final void populateFilter(@NonNull IntentFilter iFilter) {
			iFilter.addAction(CHANGED);
		}
		
		/**
		 * Sent after requestAsQuest adds a guest and whenever refreshQueries changes the query
		 * set, including through release.
		 */
		private static void notifyChanged(@NonNull Context context) {
			Intent intent = new Intent(CHANGED);
			sendLocalBroadcast(context, intent);
		}
		
		//*************************************************************************************************
		// TRIGGERS
		//*************************************************************************************************
		
		protected void onChanged() {
		}
	}
	
	@SuppressLint("StaticFieldLeak")
    private static StdSensorFinder sInstance;

	@NonNull
	private final MustLock ML = new MustLock();
	
	@NonNull
	private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
		@Override
		protected void onAvailabilityChanged(int sensorId, boolean available) {
			L.i("<< StdSensor onAvailabilityChanged", sensorId, "available=" + available);
			refreshDiscoveryAndConnections("sensor availability changed");
		}
		
		@Override
		protected void onConnectionStateChanged(int sensorId, @NonNull HardwareConnectorEnums.SensorConnectionState state) {
			L.i("<< StdSensor onSensorConnectionStateChanged", sensorId, state);
			// Only disconnecting or disconnected states matter. Any query holding this sensor id
			// is reset to -1, so the next refresh searches for a matching sensor again instead of
			// looking up the lost one by id.
			if (state.isDisconnecting() || state.isDisconnected()) {

				boolean needRediscovery = false;
				synchronized (ML) {
					for (StdSensorFinderQuery finderQuery : ML.queries.values()) {
						final int queriedSensorId = finderQuery.getSensorId();
						if (queriedSensorId == sensorId) {
							L.w("onSensorConnectionStateChanged", finderQuery, "has gone away, restarting finding");
							// -1: no sensor found yet
							finderQuery.setSensorId(-1);
							needRediscovery = true;
						}
					}
					
					// Calling refreshDiscoveryAndConnections while holding ML works because Java
					// monitors are reentrant; it runs only if at least one query was reset.
					if (needRediscovery) {
						refreshDiscoveryAndConnections("sensor connection lost");
					}
				}
			}
		}
	};
	
	@NonNull
	private final StdSensorProfileManager.Listener mStdSensorProfileManagerListener = new StdSensorProfileManager.Listener() {
		
		@Override
		protected void onChanged() {
			L.i("<< StdSensorProfileManager onChanged");
			// Profile changes can add or remove paired queries, so the query set is reconciled,
			// not just the connections.
			refreshQueries("profiles changed");
		}
	};
	
	public StdSensorFinder(@NonNull Context context) {
		super(context);
	}
	
	@NonNull
	public Collection<StdSensorFinderQuery> getQueries() {
		synchronized (ML) {
			// Returns a copy of the values so callers can iterate without holding ML. The query
			// objects themselves are shared, and their sensor ids can still change.
			return new ArrayList<>(ML.queries.values());
		}
	}
	
	@Nullable
	public StdSensorFinderQuery getQuery(int sensorId) {
		synchronized (ML) {
			for (StdSensorFinderQuery finderQuery : ML.queries.values()) {
				// Returns the first match in map order. Called with -1, it returns some query that
				// has no sensor yet, if there is one.
				if (finderQuery.getSensorId() == sensorId)
					return finderQuery;
			}
			return null;
		}
	}

	public int getQueryCount() {
		synchronized (ML) {
			return ML.queries.size();
		}
	}

	@Override
	public void onAllStarted() {
		super.onAllStarted();
		
		// The first load of paired queries happens here, after all managers have started, rather
		// than in onStart.
		refreshQueries("init");
	}
	
	@Override
	public void onPoll(long pollSeq) {
		super.onPoll(pollSeq);
		
		// Logs the query ids on every tenth poll, for example pollSeq 0, 10 and 20, and skips the
		// rest.
		if (pollSeq % 10 == 0) {
			synchronized (ML) {
				L.v("onPoll", ToString.obj(ML.queries.keySet()));
			}
		}
	}
	
	/**
	 * Only call on guest references.
	 */
	public void release(@NonNull String id) {
		L.i("release", id);
		synchronized (ML) {
			// Removing the guest mark is only the first step. refreshQueries then drops the query
			// and releases its sensor, unless a profile pairs the same id, in which case the query
			// stays.
			ML.guests.remove(id);
			refreshQueries("release");
		}
	}
	
	/**
	 * Add a query that was not configured as part of a StdSensorProfile.
	 */
	public void requestAsQuest(@NonNull StdSensorFinderQuery finderQuery) {
		synchronized (ML) {
			final String queryId = finderQuery.getId();
			// A query whose id is already present, paired or guest, is ignored: it is not marked
			// as a guest, and no refresh or broadcast follows.
			if (ML.queries.containsKey(queryId)) {
				L.v("requestAsQuest already added", finderQuery);
			} else {
				L.v("requestAsQuest adding guest", finderQuery);
				ML.queries.put(queryId, finderQuery);
				ML.guests.add(queryId);
				refreshDiscoveryAndConnections("request guest");
				Listener.notifyChanged(getContext());
			}
		}
	}

	//*********************************************************************************************
	// OVERRIDES
	//*********************************************************************************************

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onStart() {
		L.i("onStart");
		final Context context = getContext();
		mStdSensorListener.start(context);
		mStdSensorProfileManagerListener.start(context);
	}

	@Override
	@OverridingMethodsMustInvokeSuper
	protected void onStop() {
		L.i("onStop");
		// The listeners are stopped before the queries are released, so sensor and profile events
		// no longer trigger refreshes during shutdown.
		mStdSensorListener.stop();
		mStdSensorProfileManagerListener.stop();
		synchronized (ML) {
			final StdSensorManager sensorManager = StdSensorManager.get();
			for (StdSensorFinderQuery finderQuery : ML.queries.values()) {
				releaseSensor(sensorManager, finderQuery);
			}
			ML.queries.clear();
			// With no queries left, this stops discovery if it is running.
			refreshDiscoveryAndConnections("onStop");
		}
	}

	//*********************************************************************************************
	// QUERIES
	//*********************************************************************************************
	
	/**
	 * Performs two functions:
	 * <ol>
	 * <li> Start/stop discovery based on whether any sensors are missing 
	 * <li> Request and connect to sensors that are available
	 * </ol>
	 * If sensor proxies go away, calling this function again will restart everything.
	 */
	private void refreshDiscoveryAndConnections(@NonNull String reason) {
		L.i("refreshDiscoveryAndConnections", reason);
		synchronized (ML) {
			boolean needsDiscovery = false;

			final StdSensorManager sensorManager = StdSensorManager.get();

			// Request queries that are waiting for the sensor to connect

			for (StdSensorFinderQuery finderQuery : ML.queries.values()) {
				boolean found = false;
				final String id = finderQuery.getId();
                // A query that already holds a sensor id is looked up by that id. A query still at
                // -1 takes the first sensor StdSensorManager returns for its StdSensorQuery.
                final StdSensor sensor = (finderQuery.getSensorId() != -1) ? sensorManager.getSensor(finderQuery.getSensorId()) : sensorManager.getSensors(finderQuery.getQuery()).getFirst();
				
				if (sensor == null) {
					// Not yet discovered - still need to look
					L.v("refreshDiscoveryAndConnections still looking for", finderQuery);
					// One unmatched query is enough to need discovery; with three queries of which
					// two are found, needsDiscovery still ends true.
					needsDiscovery = true;
				} else if (!sensor.isRequested()) {
					// Discovered - request it
					found = true;
					L.i("refreshDiscoveryAndConnections requesting", id, sensor);
					sensor.request("StdSensorFinder");
				} else {
					// Discovered - already requested
					found = true;
					L.v("refreshDiscoveryAndConnections already requested", id, sensor);
				}
				
				if (found) {
					// Recording the id pins the query to this sensor, so later refreshes look it
					// up by id and releaseSensor can release it.
					finderQuery.setSensorId(sensor.getSensorId());
				}
			}
			
			final StdDiscoveryManager discoveryManager = StdDiscoveryManager.get();
			final boolean isDiscovering = discoveryManager.isDiscovering(WAKE_LOCK);
			
			// Update discovery state
			
			if (needsDiscovery && !isDiscovering) {
				L.i("refreshDiscoveryAndConnections startDiscovery");
				discoveryManager.startDiscovery(WAKE_LOCK);
			} else if (!needsDiscovery && isDiscovering) {
				L.i("refreshDiscoveryAndConnections stopDiscovery");
				discoveryManager.stopDiscovery(WAKE_LOCK);
			} else {
				L.v("refreshDiscoveryAndConnections needsDiscovery=" + needsDiscovery, "discovering=" + isDiscovering);
			}
		}
	}
	
	/**
	 * Releases the sensor a query found, under the tag refreshDiscoveryAndConnections requested it with.
	 */
	private static void releaseSensor(@NonNull StdSensorManager sensorManager, @NonNull StdSensorFinderQuery query) {
		final StdSensor stdSensor = sensorManager.getSensor(query.getSensorId());
		if (stdSensor != null) {
			stdSensor.release("StdSensorFinder");
		}
	}
	
	/**
	 * Makes sure that the queries known by this manager are the same as those currently paired.
	 */
	private void refreshQueries(@NonNull String reason) {
		L.i("refreshQueries reason=", reason);
		
		synchronized (ML) {
			boolean changed = false;
			
			// Paired queries are added only when their id is new, so an existing query keeps its
			// found sensor id rather than being replaced by the profile's object.
			final Map<String, StdSensorFinderQuery> pairedQueries = StdSensorProfileManager.get().getPairedQueries();
			
			for (Map.Entry<String, StdSensorFinderQuery> entry : pairedQueries.entrySet()) {
				final String id = entry.getKey();
				if (ML.queries.containsKey(id)) {
					L.v("refreshQueries already added", id);
				} else {
					final StdSensorFinderQuery query = entry.getValue();
					ML.queries.put(id, query);
					L.v("refreshQueries adding", id);
					changed = true;
				}
			}
			
			final StdSensorManager sensorManager = StdSensorManager.get();
			
			// Removal goes through the iterator because removing from the map inside a for-each
			// over it would throw ConcurrentModificationException. Example: with queries {A, B,
			// G}, G a guest, and paired {A, C}, the result is {A, G, C}, and B's sensor is
			// released.
			final Iterator<Map.Entry<String, StdSensorFinderQuery>> iterator = ML.queries.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, StdSensorFinderQuery> entry = iterator.next();
				final String id = entry.getKey();
				final StdSensorFinderQuery query = entry.getValue();
				if (pairedQueries.containsKey(id)) {
					L.v("refreshQueries keeping", id);
				} else if (ML.guests.contains(id)) {
					L.v("refreshQueries keeping guest", id);
				} else {
					L.v("refreshQueries releasing", id);
					iterator.remove();
					releaseSensor(sensorManager, query);
					changed = true;
				}
				
			}
			
			// Refreshing and broadcasting happen only when a query was added or removed, so an
			// unchanged profile list causes no discovery work.
			if (changed) {
				refreshDiscoveryAndConnections(reason);
				Listener.notifyChanged(getContext());
			}
		}
	}
	
	//*********************************************************************************************
    // GET INSTANCE
    //*********************************************************************************************
	
	@NonNull
	public static synchronized StdSensorFinder get() {
		// Fetched from StdApp on first use and cached; the method is synchronized so concurrent
		// first calls perform one lookup.
		if (sInstance == null)
			sInstance = StdApp.getManager(StdSensorFinder.class);
		return sInstance;
	}
}
