/*
 * Runs sensor discovery for as long as the fragment is started and keeps a snapshot of the known
 * sensors. onStart starts discovery with a shared wake lock and registers two listeners against
 * the activity, and onStop undoes all three. Every sensor event replaces the snapshot with the
 * current list from StdSensorManager and notifies the adapter. Discovery state changes are only
 * logged.
 */
package com.ralrevio.support.stdsensors;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

public class StdSensorDiscoveryFragment extends StdListFragment {
	
	/**
	 * Static, so every instance of the fragment passes the same lock object to startDiscovery and
	 * stopDiscovery.
	 */
	private static final StdDiscoveryWakeLock WAKE_LOCK = new StdDiscoveryWakeLock() {
		@Override @Nullable
		public Long getMaxAgeMs() {
			return null;
		}
	};

	private static final Logger L = new Logger("StdSensorDiscoveryFragment");
	
	private final Array<StdSensor> mStdSensors = new Array<StdSensor>();
	
	private final StdDiscoveryManager.Listener mStdDiscoveryManagerListener = new StdDiscoveryManager.Listener() {
		@Override
		protected void onDiscoveryStateChanged(boolean isDiscovering) {
			L.i("<< StdDiscoveryManager onDiscoveryStateChanged");
		}
	};
	
	/**
	 * All four events are handled alike, with a full rebuild of mStdSensors rather than a change
	 * to the single entry for sensorId.
	 */
	private final StdSensor.Listener mStdSensorListener = new StdSensor.Listener() {
		@Override
		protected void onAvailabilityChanged(int sensorId, boolean available) {
			L.i("<< StdSensor onAvailabilityChanged", sensorId, available);
			refreshItems();
		}
		
		@Override
		protected void onConnectionStateChanged(int sensorId, @NonNull HardwareConnectorEnums.SensorConnectionState state) {
			L.i("<< StdSensor onConnectionStateChanged", sensorId, state);
			refreshItems();
		}
		
		@Override
		protected void onMerged(int sensorId) {
			L.i("<< StdSensor onMerged", sensorId);
			refreshItems();
		}
		
		@Override
		protected void onRequestedStateChanged(int sensorId, boolean isRequested) {
			L.i("<< StdSensor onRequestedStateChanged", sensorId, isRequested);
			refreshItems();
		}
	};
	
	public StdSensorDiscoveryFragment() {
	}
	
	@Override 
	public void onStart() {
		super.onStart();
		
		final StdDiscoveryManager discoveryManager = StdDiscoveryManager.get();
		discoveryManager.startDiscovery(WAKE_LOCK);

		// Both listeners are registered with the hosting activity as their context and are stopped
		// again in onStop.
		final Activity activity = getActivityNonNull();
		mStdDiscoveryManagerListener.start(activity);
		
		mStdSensorListener.start(activity);
	}
	
	@Override 
	public void onStop() {
		super.onStop();
		
		final StdDiscoveryManager discoveryManager = StdDiscoveryManager.get();
		// Stops with the same WAKE_LOCK instance that onStart passed, so each start is paired with
		// a stop.
		discoveryManager.stopDiscovery(WAKE_LOCK);
		
		mStdDiscoveryManagerListener.stop();
		mStdSensorListener.stop();
	}
	
	private void refreshItems() {
		// Clearing before addAll makes the list an exact copy of StdSensorManager's current
		// sensors, so sensors no longer reported drop out.
		mStdSensors.clear();
		
		mStdSensors.addAll(StdSensorManager.get().getSensors());

		notifyDataSetChanged();
	}
	
	public static Fragment create() {
		return new StdSensorDiscoveryFragment();
	}

	@Override
	protected int getItemCount() {
		return 0;
	}

	@Override
	@NonNull
	protected StdRecyclerView.StdRecyclerViewHolder onItemCreate(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
		return null;
	}

	@Override
	protected void onItemPopulate(@NonNull StdRecyclerView.StdRecyclerViewHolder viewHolder, int position) {
	}
}
