/*
 * Runs Bluetooth LE sensor discovery for the connector and tracks which devices are currently in
 * range. Results from the BTLEStackScanner parent callback and from TimexChecker both go through
 * onDiscoveryResult, which merges them into a set of BTLEConnectionParams and reports new devices
 * and RSSI updates through a DiscoveryHelper. A one-second poller, started by startDiscovery
 * unless feature 15 is enabled, turns the scanner off and on in cycles and drops devices not heard
 * from recently. The helper and both parameter sets live in MustLock and are touched only while
 * holding it, and a non-null helper is what marks discovery as running.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BTLEStack extends Stack {

	@NonNull
	private static final Logger L = new Logger("BTLEStack");

	/**
	 * Groups the state shared by the poller, scan callbacks, queries and the start and stop paths;
	 * every access to its fields in this class synchronizes on the ML instance.
	 */
	private static class MustLock {
		/**
		 * Non-null exactly while discovery is active; onDiscoveryResult and the poll drop their
		 * work when it is null.
		 */
		@Nullable
		DiscoveryHelper discoveryHelper;

		// NOTE: Make sure discovered devices correctly hashcode + equals!
		@NonNull
		final Set<BTLEConnectionParams> discoveredParams = new HashSet<BTLEConnectionParams>();

		/**
		 * Unlike discoveredParams this set is only ever added to, so a device is reported to
		 * GoogleAnalytics once per stack instance rather than once per discovery session.
		 */
		@NonNull
		final Set<BTLEConnectionParams> discoveredParamsHistory = new HashSet<BTLEConnectionParams>();
	}

	/**
	 * With one poll per second the scanner runs for 18 polls, then rests for 2, so one full cycle
	 * is 20 polls.
	 */
	private static final long DISCOVERY_CYCLE_SLEEP_POLLS = 2L; // * 1s

	private static final long DISCOVERY_CYCLE_ACTIVE_POLLS = 18L; // * 1s

	/**
	 * A device whose last RSSI update is at least 20000 ms old counts as lost; that is as long as
	 * one full 18 + 2 poll cycle.
	 */
	private static final long MAX_DISCOVERED_DEVICE_RSSI_AGE_MS = 20000L;

	@NonNull
	private final TimexChecker mTimexChecker;

	/**
	 * Forwards scanner results into the stack's own merge logic and lends the scanner the stack's
	 * context.
	 */
	@NonNull
	private final BTLEStackScanner.Parent mBTLEStackScannerParent = new BTLEStackScanner.Parent() {

		// BTLEStackScanner.Parent

		@Override
		public void onDiscoveryResult(@NonNull String productName,
								   	  @NonNull BluetoothDevice device, 
									  int rssi, 
									  @NonNull SensorType sensorType, 
									  @Nullable BTLEAdvData advData) {
			BTLEStack.this.onDiscoveryResult(productName, device, rssi, sensorType, advData);
		}
		
		@Override
		@NonNull
		public Context getContext() {
			return mContext;
		}

	};
	@NonNull
	private final BTLEStackScanner mBTLEStackScanner;

	/**
	 * Fires every 1000 ms while discovery runs; the cycle timing relies on getPollCount rising by
	 * one per poll since the last reset.
	 */
	@NonNull
	private final RunPoller mDiscoveryPoller = RunPoller.main(1000, "BTLEStack.Discovery",
			new Runnable() {
		@Override
		public void run() {
			synchronized (ML) {

				if (ML.discoveryHelper == null) { // Should NOT happen
					L.e("onDiscoveryPoll unexpected poll while NOT discovering");
					return;
				}

				// Example: at count 18 the scanner stops, count 19 does nothing, and at count 20
				// scanning restarts and the count is reset so the next cycle begins.
				long pollCount = mDiscoveryPoller.getPollCount();
				if (pollCount == DISCOVERY_CYCLE_ACTIVE_POLLS) {
					L.i("onDiscoveryPoll discovery sleeping");
					mBTLEStackScanner.stopDiscovery();
				} else if (pollCount == (DISCOVERY_CYCLE_ACTIVE_POLLS+DISCOVERY_CYCLE_SLEEP_POLLS)) {
					DiscoveryResultCode discoveryResult = mBTLEStackScanner.startDiscovery();
					L.ie(discoveryResult.success(), "onDiscoveryPoll startDiscovery", discoveryResult);
					mDiscoveryPoller.resetPollCount();
				}

				// Iterator.remove is needed because the set shrinks while being walked; removing
				// through the set inside a for-each would throw ConcurrentModificationException.
				Iterator<BTLEConnectionParams> iterator = ML.discoveredParams.iterator();
				while (iterator.hasNext()) {
					BTLEConnectionParams connectionParams = iterator.next();
					if (connectionParams.getRssiAgeMs() >= MAX_DISCOVERED_DEVICE_RSSI_AGE_MS) {
						L.w("onDiscoveryPoll discovered device lost", connectionParams);
						// RSSI is zeroed before the lost callback is posted, so listeners holding
						// this params object see no signal.
						connectionParams.setRssi(0);
						iterator.remove();
						ML.discoveryHelper.notifyDiscoveredDeviceLost(connectionParams);
					}
				}
			}
		}
	});

	@NonNull
	private final MustLock ML = new MustLock();

	@NonNull
	private final BluetoothIntentListener mBluetoothIntentListener = new BluetoothIntentListener() {
		@Override
		protected void onBtleStateChanged(int btleState, int prevBtleState) {
			L.i("onBtleStateChanged from", prevBtleState, "to", btleState);
			// Only the turning-off transition stops scanning and interrupts open BTLE device
			// links; every state change, this one included, is then reported to the observer.
			if (btleState == BluetoothAdapter.STATE_TURNING_OFF) {
				stopDiscovery();
				interuptAll("BTLEStack BluetoothAdapter.DISABLING");
			}
			mObserver.onHardwareStateChanged(BTLEStack.this, getHardwareState());
		}
	};

	/**
	 * Listens for adapter state changes from construction on; discovery itself only starts through
	 * refreshDiscoveryState.
	 */
	public BTLEStack(@NonNull Context context, @NonNull Observer observer) {
		super(context, observer);

		IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); 
        
        mBluetoothIntentListener.start(context);

		mTimexChecker = new TimexChecker() {

			// TimexChecker

			@Override
			protected void onTimexDiscovered(@NonNull String productName,
											 @NonNull BluetoothDevice device) {
				// Timex results carry no RSSI or advertising data, so a fixed -100 and null are
				// passed, and they join the same discovered set as scanner results.
				BTLEStack.this.onDiscoveryResult(productName, device, -100, SensorType.DISPLAY,
						null);
			}
		};

		mBTLEStackScanner = BTLEStackScanner.create(mBTLEStackScannerParent);
	}

	// ============================================================================================
	// Discovery
	// ============================================================================================

	@NonNull
	private synchronized DiscoveryResultCode startDiscovery() {
		// Synchronized on the stack so start and stop never overlap; on ready hardware it returns
		// the scanner's code, otherwise it maps the hardware state to the matching failure code.
		final HardwareConnectorState hardwareState = getHardwareState();

		L.ie(hardwareState.ready(), "startDiscovery", hardwareState);
		DiscoveryResultCode retval;

		switch (hardwareState) {
		case HARDWARE_READY:
			synchronized (ML) {
				// Checked under the lock, but the lock is released before the scanner is started.
				// The helper is only set after the scanner reports success. Starts and stops run
				// one at a time on this stack, so none comes between the check and the set.
				if (ML.discoveryHelper != null) {
					L.v("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
					return DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
				}
			}

			// The scanner starts before any helper exists, so after a failed start discovery still
			// reads as stopped and incoming results are ignored.
			DiscoveryResultCode discoveryResult = mBTLEStackScanner.startDiscovery();

			if (discoveryResult.success()) {
				L.i("startDiscoveryInternal OK");

				synchronized (ML) {
					// Each session starts empty and is then seeded with every connected sensor, so
					// already-linked devices are listed without needing a scan result.
					ML.discoveredParams.clear();

					ML.discoveryHelper = new DiscoveryHelper(mObserver);

					for (SensorConnection sc : getSensorConnections()) {
						if (sc.isConnected()) {
							ConnectionParams connectionParams = sc.getConnectionParams();
							ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);
							// The cast requires each connected sensor on this stack to carry
							// BTLEConnectionParams.
							ML.discoveredParams.add((BTLEConnectionParams) connectionParams);
						}
					}
				}

				if (!Features.isEnabled(15)) {
					mDiscoveryPoller.start();
				}

				mTimexChecker.startDiscovery(mContext);
			} else {
				L.e("startDiscoveryInternal FAILED");
			}

			retval = discoveryResult;
			break;

		case HARDWARE_NOT_ENABLED:
			retval = DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			break;

		case HARDWARE_NOT_SUPPORTED:
			retval = DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
			break;

		default:
			throw new AssertionError("startDiscoveryInternal unexpected enum constant "
					+ hardwareState);
		}

		return retval;
	}

	/**
	 * Can be called from the scanner or the Timex checker; all work happens under ML, and listener
	 * calls are only posted from inside the lock, not run there.
	 */
	protected void onDiscoveryResult(@NonNull final String productName,
									 @NonNull final BluetoothDevice device,
									 final int rssi, 
									 @NonNull final SensorType sensorType,
									 @Nullable final BTLEAdvData advData) {
		synchronized (ML) {
			if (ML.discoveryHelper == null) {
				L.w("onDiscoveryResult rcvd while not discovering");
				return;
			}

			BTLEConnectionParams connectionParams = null;

			// Look for previously found connectionParams
			for (BTLEConnectionParams foundConnectionParams : ML.discoveredParams) {
				BluetoothDevice foundBluetoothDevice = foundConnectionParams.getBluetoothDevice();
				String deviceName = device.getName();
				String foundDeviceName = foundBluetoothDevice.getName();
				String deviceAddress = device.getAddress();
				if (deviceAddress != null) deviceAddress = deviceAddress.toLowerCase(Locale.US);
				String foundDeviceAddress = foundBluetoothDevice.getAddress();
				if (foundDeviceAddress != null) foundDeviceAddress = foundDeviceAddress.toLowerCase(Locale.US);

				if (nullSafeEquals(deviceAddress, foundDeviceAddress) && nullSafeEquals(deviceName, foundDeviceName)) {
					connectionParams = foundConnectionParams;
					break;
				}
			}

			if (connectionParams != null) {
				L.v("onDiscoveryResult device already found", connectionParams);

				connectionParams.setRssi(rssi);
				// Null advertising data keeps whatever was stored before, as happens for every
				// Timex result.
				if (advData != null) {
					connectionParams.setAdvData(advData);
				}
				ML.discoveryHelper.notifyDiscoveredDeviceRssiChanged(connectionParams);
			} else {
				// A first sighting stores the RSSI but not advData; advertising data is only
				// stored on later matches.
				connectionParams = new BTLEConnectionParams(productName, device, sensorType);
				connectionParams.setRssi(rssi);

				L.i("onDiscoveryResult new device found", connectionParams);

				ML.discoveredParams.add(connectionParams);
				ML.discoveryHelper.notifyDeviceDiscovered(connectionParams);

				// Analytics is sent only the first time an equal params object is seen by this
				// stack.
				if (!ML.discoveredParamsHistory.contains(connectionParams)) {
					ProductType productType = connectionParams.getProductType();
					GoogleAnalytics.discoveredDevice(mContext, productType);
					ML.discoveredParamsHistory.add(connectionParams);
				}
			}
		}
	}

	/**
	 * Clearing the helper first, under ML, makes late scan results and polls return early; the
	 * poller and Timex checker are stopped even when discovery was already off, and
	 * discoveredParams is kept until the next start clears it.
	 */
	private synchronized void stopDiscovery() {
		boolean stopDiscovery;
		synchronized (ML) {
			stopDiscovery = (ML.discoveryHelper != null);
			ML.discoveryHelper = null;
		}

		if (stopDiscovery) {
			L.i("stopDiscovery");
			mBTLEStackScanner.stopDiscovery();
		} else {
			L.i("stopDiscovery already stopped");
		}

		mDiscoveryPoller.stop();

		mTimexChecker.stopDiscovery();
	}

	// ============================================================================================
	// Stack lifecycle
	// ============================================================================================

	@Override
	public void shutdown() {
		// Base shutdown runs first, then the adapter listener is stopped, and discovery is stopped
		// last.
		L.i("shutdown");

		super.shutdown();

		mBluetoothIntentListener.stop();

		stopDiscovery();
	}

	// ============================================================================================
	// Stack inheritance
	// ============================================================================================

	@Override
	public boolean isEnabled() {
		// True only when BTLEChecker reports BTLE enabled.
		return getHardwareState().ready();
	}

	@Override
	@NonNull
	public NetworkType getNetworkType() {
		return NetworkType.BTLE;
	}

	@Override
	@NonNull
	public HardwareConnectorState getHardwareState() {
		// Missing BTLE and missing Bluetooth both become HARDWARE_NOT_SUPPORTED.
		BTLEChecker.BTLEStatus btleEnabledStatus = BTLEChecker.checkStatus(mContext);

		switch (btleEnabledStatus) {
		case BTLE_ENABLED:
			return HardwareConnectorState.HARDWARE_READY;

		case BTLE_NOT_ENABLED:
			return HardwareConnectorState.HARDWARE_NOT_ENABLED;

		case BTLE_NOT_SUPPORTED:
		case BT_NOT_SUPPORTED:
			return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;

		default:
			throw new AssertionError("Unexpected enum constant " + btleEnabledStatus);
		}
	}

	@Override
	public boolean isDiscovering() {
		// Turns false as soon as stopDiscovery clears the helper, before the scanner itself has
		// been told to stop.
		synchronized (ML) {
			return ML.discoveryHelper != null;
		}
	}

	@Override
	public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredDevices) {
		synchronized (ML) {
			// Adds the stored references, not copies, so callers see later RSSI changes made on
			// the same objects; after a stop the last session's devices are still returned.
			discoveredDevices.addAll(ML.discoveredParams);
		}
	}

	// ============================================================================================
	// Public stack Methods
	// ============================================================================================

	public void interuptAll(@NonNull String cause) {
		// Only devices that are BTLEDevice instances are interrupted; other connections are
		// skipped.
		L.i("interuptAll", cause);

		Iterator<SensorConnection> iterator = getSensorConnections().iterator();

		while (iterator.hasNext()) {
			SensorConnection sensorConnection = iterator.next();

			BaseDevice device = sensorConnection.getDevice();

			if (device instanceof BTLEDevice) {
				((BTLEDevice) device).interrupt(cause);
			}
		}
	}

	// ============================================================================================
	// Internal
	// ============================================================================================

	@Override
	@NonNull
	protected Logger L() {
		return L;
	}

	@Override
	public void refreshDiscoveryState(@NonNull Set<NetworkType> enabledNetworkTypes,
									  @NonNull Map<NetworkType, DiscoveryResultCode> result) {

		// Only the start path writes a result code; when BTLE is not enabled the map gets no BTLE
		// entry.
		if (enabledNetworkTypes.contains(NetworkType.BTLE)) {
			DiscoveryResultCode discoveryResultCode = startDiscovery();
			result.put(NetworkType.BTLE, discoveryResultCode);
		} else {
			stopDiscovery();
		}
	}

	// Helpers

	private static boolean nullSafeEquals(@Nullable Object an, @Nullable Object bn) {
        // True when both are null or the same object, otherwise defers to equals on the first
        // argument.
        return ((an == bn) || ((an != null) && an.equals(bn)));
    }

	/**
	 * Each session gets a fresh helper bound to the observer; posting every callback to a
	 * main-thread handler means listeners run after the ML lock has been released.
	 */
	private class DiscoveryHelper {

		@NonNull
		private final DiscoveryListener mListener;

		@NonNull
		private final Handler mCallbackHandler;

		public DiscoveryHelper(@NonNull DiscoveryListener listener) {
			mListener = listener;
			mCallbackHandler = Handler.main("DiscoveryHelper");
		}

		public void notifyDeviceDiscovered(final ConnectionParams connectionParams) {
			// Rejects null at once so the failure shows at the caller rather than later inside the
			// posted callback.
			if (connectionParams == null) {
				throw new IllegalArgumentException();
			}

			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDeviceDiscovered(connectionParams);
				}
			});
		}

		public void notifyDiscoveredDeviceRssiChanged(@NonNull final BTLEConnectionParams connectionParams) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDiscoveredDeviceRssiChanged(connectionParams,
							connectionParams.getRssi());
				}
			});
		}

		public void notifyDiscoveredDeviceLost(@NonNull final ConnectionParams connectionParams) {
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onDiscoveredDeviceLost(connectionParams);
				}
			});
		}
	}
}
