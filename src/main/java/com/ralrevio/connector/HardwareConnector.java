/*
 * Acts as the single entry point over one sensor Stack per NetworkType (BTLE, several ANT types,
 * GPS, INTERNAL and SIM). The constructor builds a StubStack wherever the hardware check or a
 * feature flag rules out the real stack, and each public query or command is either routed to the
 * stack for one type or applied to all of them. Discovery is tracked centrally as a set of
 * listener and network-type requests. After each change, refreshDiscoveryStates hands the union of
 * requested types to every stack and drops requests for types that fail. Stacks report back
 * through one Stack.Observer, which passes discovery events straight to matching listeners and
 * posts hardware-state and firmware call-backs to the handler; after shutdown the stacks are gone
 * and the context is null.
 */
package com.ralrevio.connector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.ant.ANTCmdQueue;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;
import com.ralrevio.connector.conn.stacks.internal.InternalStack;
import com.ralrevio.connector.conn.stacks.internal.SIMStack;
import com.ralrevio.connector.conn.stacks.internal.StubStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.AppInstallStatus;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.btle.BTLEChecker.BTLEStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@SuppressWarnings("WeakerAccess")
public class HardwareConnector {

	@NonNull
	private static final String VERSION = "1.8.2.0";

	private static final Logger L = new Logger("HardwareConnector");

	/**
	 * Holder whose instance ML doubles as the lock object. isInitialized, getApiVersion and
	 * shutdown read context under synchronized (ML), and a null context marks the connector as
	 * shut down.
	 */
	private static class MustLock {

		@Nullable
		Context context = null;
	}

	/**
	 * One listener's interest in one network type. equals and hashCode use only listener and
	 * networkType, so adding the same pair again to mDiscoveryRequests does nothing and the
	 * existing request keeps its onDeviceDiscoveredSent history.
	 */
	private static class DiscoveryRequest {

		@NonNull
		final DiscoveryListener listener;

		@NonNull
		final NetworkType networkType;

		/**
		 * Ids this listener has already received through onDeviceDiscovered. The RSSI path checks
		 * it to send a discovery event first for ids not yet seen, and nothing in this class
		 * clears it while the request lives.
		 */
		@NonNull
		final CopyOnWriteArraySet<String> onDeviceDiscoveredSent;

		private DiscoveryRequest(@NonNull DiscoveryListener listener, @NonNull NetworkType networkType) {
			this.listener = listener;
			this.networkType = networkType;
			this.onDeviceDiscoveredSent = new CopyOnWriteArraySet<>();
		}

		@Override
		public String toString() {
			return "DiscoveryRequest [" + networkType + " " + listener + "]";
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DiscoveryRequest that = (DiscoveryRequest) o;
			if (!listener.equals(that.listener)) return false;
			return networkType == that.networkType;
		}

		@Override
		public int hashCode() {
			int result = listener.hashCode();
			return 31 * result + networkType.hashCode();
		}
	}

	/**
	 * Receives updates from the Hardware Connector. Call-backs are delivered on the connector's call-back handler.
	 */
	public interface Listener {

		/**
		 * A call-back that is used to report a change in the {@link NetworkType hardware state}.
		 *
		 * @param networkType      the {@link NetworkType}.
		 * @param hardwareState    the new {@link HardwareConnectorEnums.HardwareConnectorState}.
		 */
		void onHardwareConnectorStateChanged(@NonNull NetworkType networkType,
		                                     @NonNull HardwareConnectorEnums.HardwareConnectorState hardwareState);

		/**
		 * A call-back that is used to report that a firmware update is required on the Sensor.
		 *
		 * @param sensorConnection              the {@link SensorConnection} of the sensor that needs to be updated.
		 * @param currentFirmwareRevisionString the current firmware revision string.
		 * @param recommendedFirmwareVersion    the recommended firmware version.
		 */
		void onFirmwareUpdateRequired(@NonNull SensorConnection sensorConnection,
		                              @NonNull String currentFirmwareRevisionString,
		                              @NonNull String recommendedFirmwareVersion);

	}

	private final MustLock ML = new MustLock();

	/**
	 * Invoked on the {@link #mCallbackHandler}.
	 */
	@NonNull
	private final Listener mListener;

	/**
	 * Written by the discovery methods and read from stack call-backs. Copy-on-write iteration
	 * gives each loop a snapshot, so removals made during a refresh do not disturb loops already
	 * running.
	 */
	@NonNull
	private final CopyOnWriteArraySet<DiscoveryRequest> mDiscoveryRequests = new CopyOnWriteArraySet<>();

	/**
	 * Handler that invokes call-backs.
	 */
	@NonNull
	private final Handler mCallbackHandler = new Handler("HardwareConnector");

	/**
	 * EnumMap iterates in NetworkType declaration order, which fixes the order in which stacks are
	 * refreshed, searched and shut down. shutdown clears it, after which every get returns null.
	 */
	@NonNull
	private final Map<NetworkType, Stack> mStacks = new EnumMap<>(NetworkType.class);

	/**
	 * Instantiates HardwareConnector.
	 *
	 * @param context Context.
	 * @param listener Facilitates to receive {@link HardwareConnectorEnums.HardwareConnectorState} updates.
	 */
	public HardwareConnector(@NonNull Context context, @NonNull Listener listener) {
		// The static command queues are started before any stack is built and are stopped again at
		// the end of shutdown.
		BTLECmdQueue.start();
		ANTCmdQueue.start();

		// Only the application context is kept, so the connector holds no reference to a
		// shorter-lived context such as an activity.
		context = context.getApplicationContext();
		ML.context = context;

		L.i("construct SDK:          ", Build.VERSION.SDK_INT);
		L.i("construct RELEASE:      ", Build.VERSION.RELEASE);
		L.i("construct CODENAME:     ", Build.VERSION.CODENAME);
		L.i("construct MANUFACTURER: ", Build.MANUFACTURER);
		L.i("construct MODEL:        ", Build.MODEL);
		L.i("construct API:          ", getVersion());
		L.i("construct APP:          ", context.getPackageName());
		L.i("construct ANDROID:      ", AppEnv.getAndroidIdLong(context));

		// A failed package lookup is only logged, and construction carries on.
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			L.i("construct APP.VER.NAME: ", packageInfo.versionName);
			L.i("construct APP.VER.CODE: ", packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			L.e("construct NameNotFoundException", e.getMessage());
			e.printStackTrace();
		}

		// checkPermissions only logs, so missing permissions never stop construction.
		checkPermissions(context);

		mListener = listener;

		BTLEStatus btleStatus = BTLEChecker.checkStatus(context);
		L.i("construct BTLE Status", btleStatus);

		L.i("construct ANT+ Status", ANTChecker.checkStatus(context));

		L.v("construct ANT Library", "4.14.0");
		L.v("construct ANT+ Library", "3.6.0");

		for (AppInstallStatus appInstallStatus : ANTChecker.getRequiredServicesStatus(context)) {
			L.i("construct Required:", appInstallStatus.getName(context), appInstallStatus.getStoreId(), appInstallStatus.getVersion(context));
		}
		for (AppInstallStatus appInstallStatus : ANTChecker.getAddOnServicesStatus(context)) {
			L.i("construct Optional Add-on:", appInstallStatus.getName(context), appInstallStatus.getStoreId(), appInstallStatus.getVersion(context));
		}

		// mStackObserver is a field initializer, so it is already set when the constructor body
		// passes it to each stack, even though it appears later in the class.
		if (btleStatus.isSupported()) {
			mStacks.put(NetworkType.BTLE, new BTLEStack(context, mStackObserver));
		} else {
			L.i("construct creating StubStack for BTLE");
			mStacks.put(NetworkType.BTLE, new StubStack(context, NetworkType.BTLE, mStackObserver));
		}

		// With feature 17 off, a real ANTStack serves ANT and ANT_PIONEER, and also ANT_SHIMANO if
		// feature 19 is on. With 17 on, all three types get stubs. startDiscovery makes its own
		// checks on features 17 and 19 before adding requests.
		if (!Features.isEnabled(17)) {

			ANTStack antStack = new ANTStack(context, mStackObserver);
			// One ANTStack instance is stored under two or three keys. Every loop over
			// mStacks.values() visits it once per key, so shutdown, refreshDiscoveryState,
			// disconnectAll and the sensor-name lookup reach it more than once.
			mStacks.put(NetworkType.ANT, antStack);
			mStacks.put(NetworkType.ANT_PIONEER, antStack);

			if (Features.isEnabled(19)) {
				mStacks.put(NetworkType.ANT_SHIMANO, antStack);
			} else {
				L.i("construct creating StubStack for ANT_SHIMANO");
				mStacks.put(NetworkType.ANT_SHIMANO, new StubStack(context, NetworkType.ANT_SHIMANO, mStackObserver));
			}

		} else {

			L.i("construct creating StubStack for ANT");
			mStacks.put(NetworkType.ANT, new StubStack(context, NetworkType.ANT, mStackObserver));

			L.i("construct creating StubStack for ANT_SHIMANO");
			mStacks.put(NetworkType.ANT_SHIMANO, new StubStack(context, NetworkType.ANT_SHIMANO, mStackObserver));

			L.i("construct creating StubStack for ANT_PIONEER");
			mStacks.put(NetworkType.ANT_PIONEER, new StubStack(context, NetworkType.ANT_PIONEER, mStackObserver));
		}

		// GPS falls back to a stub when GPSStack reports the hardware unsupported, while INTERNAL
		// and SIM always get real stacks.
		if (GPSStack.getHardwareState(context).isSupported()) {
			mStacks.put(NetworkType.GPS, new GPSStack(context, mStackObserver));
		} else {
			L.i("construct creating StubStack for GPS");
			mStacks.put(NetworkType.GPS, new StubStack(context, NetworkType.GPS, mStackObserver));
		}

		mStacks.put(NetworkType.INTERNAL, new InternalStack(context, mStackObserver));
		mStacks.put(NetworkType.SIM, new SIMStack(context, mStackObserver));

		// Report the initial hardware state of every stack on mCallbackHandler.
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Stack stack : mStacks.values()) {
					NetworkType networkType = stack.getNetworkType();
					HardwareConnectorState hardwareState = stack.getHardwareState();
					mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
				}
			}
		});
	}

	/**
	 * Facilitates to get the version of the Hardware Connector library.
	 *
	 * @return the version.
	 */
	@NonNull
	public String getVersion() {
		return VERSION;
	}

	@SuppressWarnings("UnusedDeclaration")
	@Nullable
	public String getApiVersion() {
		synchronized (ML) {
			if (ML.context == null) {
				return null;
			}
			String versionName = null;
			try {
				PackageInfo packageInfo = ML.context.getPackageManager().getPackageInfo(ML.context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				L.e("getApiVersion NameNotFoundException", e);
				e.printStackTrace();
			}
			return versionName;
		}
	}

	/**
	 * A non-null context is the only marker of a live connector, and this stays false for good
	 * once shutdown has run.
	 */
	public boolean isInitialized() {
		synchronized (ML) {
			return ML.context != null;
		}
	}

	/**
	 * A second call finds the context already null, logs and returns before the queues are stopped
	 * again. Stacks are shut down and the map cleared under ML, but the static queues are stopped
	 * after the lock is released.
	 */
	public void shutdown() {
		synchronized (ML) {
			if (ML.context == null) {
				L.w("shutdown already shutdown");
				return;
			}
			L.i("shutdown");
			for (Stack stack : mStacks.values()) {
				stack.shutdown();
			}
			mStacks.clear();
			ML.context = null;
		}
		BTLECmdQueue.stop();
		ANTCmdQueue.stop();
	}

	/**
	 * Returns the {@link NetworkType Hardware State} for the specified {@link NetworkType}.
	 *
	 * @param networkType The {@link NetworkType}.
	 * @return the {@link NetworkType Hardware State}.
	 */
	@NonNull
	public HardwareConnectorState getHardwareConnectorState(@NonNull NetworkType networkType) {
		// After shutdown the map is empty, so every type reports HARDWARE_NOT_SUPPORTED here.
		Stack stack = mStacks.get(networkType);
		if (stack == null) {
			L.e("getHardwareConnectorState no stack", networkType);
			return HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
		} else {
			return stack.getHardwareState();
		}
	}

	/**
	 * True while any request remains, whatever its listener or type.
	 */
	public boolean isDiscovering() {
		return !mDiscoveryRequests.isEmpty();
	}

	/**
	 * This overload and the next two scan a snapshot of the requests, and they match listeners
	 * with equals.
	 */
	public boolean isDiscovering(@NonNull DiscoveryListener listener) {
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.listener.equals(listener)) return true;
		}
		return false;
	}

	public boolean isDiscovering(@NonNull NetworkType networkType) {
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.networkType.equals(networkType)) return true;
		}
		return false;
	}

	public boolean isDiscovering(@NonNull DiscoveryListener listener, @NonNull NetworkType networkType) {
		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
			if (discoveryRequest.listener.equals(listener) && discoveryRequest.networkType == networkType) return true;
		}
		return false;
	}

	/**
	 * Starts discovering {@link SensorConnection SensorConnections} on the specified network types.
	 * 
	 * <p>Invoke {@link #stopDiscovery} to stop discovery.</p>
	 *
	 * @param networkTypes     the {@link NetworkType network types} to discover on.
	 * @param discoveryListener the {@link DiscoveryListener} to be notified of discovery states.
	 * @return {@link DiscoveryResult} that indicates whether discovery was successfully started or an error code.
	 */
	@NonNull
	public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener,
	                                      @NonNull NetworkType... networkTypes) {

		// An empty type list or a shut-down connector returns a DiscoveryResult from the
		// no-argument constructor and records no request.
		if (networkTypes.length == 0) {
			L.e("startDiscovery no networkTypes", discoveryListener);
			return new DiscoveryResult();
		} else if (!isInitialized()) {
			L.e("startDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
			return new DiscoveryResult();
		} else {

			L.i("startDiscovery", discoveryListener, Arrays.toString(networkTypes));

			// A type ruled out by a feature check is skipped with only a log line. Example:
			// startDiscovery(l, SIM, BTLE) with features 14 and 18 both off adds only (l, BTLE).
			for (NetworkType networkType : networkTypes) {
				if (networkType.isSim() && !Features.isEnabled(14)) {
					L.i("startDiscovery SIM stack disabled");
				} else if (networkType.isAnt() && Features.isEnabled(17)) {
					L.i("startDiscovery ANT stack disabled", networkType);
				} else if (networkType.isAntShimano() && !Features.isEnabled(19)) {
					L.i("startDiscovery SHIMANO disabled", networkType);
				} else if (networkType.isBtle() && Features.isEnabled(18)) {
					L.i("startDiscovery BTLE stack disabled");
				} else {
					mDiscoveryRequests.add(new DiscoveryRequest(discoveryListener, networkType));
				}
			}
			// The refresh runs even if nothing was added, and its per-type codes become the return
			// value. A type whose stack fails has its requests dropped again before this returns.
			return refreshDiscoveryStates();
		}
	}

	/**
	 * Starts discovering {@link SensorConnection SensorConnections} on all network types.
	 * 
	 * <p>Invoke {@link #stopDiscovery} to stop discovery.</p>
	 *
	 * @param discoveryListener the {@link DiscoveryListener} to be notified of discovery states.
	 * @return {@link DiscoveryResult} that indicates whether discovery was successfully started or an error code.
	 */
	@NonNull
	public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener) {
		// NetworkType.VALUES is passed as the varargs array, so every type goes through the same
		// feature checks.
		return startDiscovery(discoveryListener, NetworkType.VALUES);
	}

	/**
	 * Stops discovery on all network types.
	 */
	public void stopDiscovery() {

		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown");
		} else {
			L.i("stopDiscovery");
			// Clearing every request and then refreshing hands each stack an empty type set.
			mDiscoveryRequests.clear();
			refreshDiscoveryStates();
		}
	}

	public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown", discoveryListener);
		} else {

			L.i("stopDiscovery", discoveryListener);

			// Requests are collected first and removed afterwards, and the listener's requests on
			// every type are removed.
			List<DiscoveryRequest> requests = new ArrayList<>();

			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.listener.equals(discoveryListener)) requests.add(discoveryRequest);
			}

			for (DiscoveryRequest request : requests) {
				mDiscoveryRequests.remove(request);
			}

			refreshDiscoveryStates();
		}
	}

	public void stopDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {
		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
		} else {

			L.i("stopDiscovery", discoveryListener, Arrays.toString(networkTypes));

			List<DiscoveryRequest> requests = new ArrayList<>();

			// Only requests that match both the listener and one of the given types are removed,
			// so other listeners on the same types keep discovering. With no types given nothing
			// is removed, but the refresh still runs.
			for (NetworkType networkType : networkTypes) {
				for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
					if (discoveryRequest.listener.equals(discoveryListener) && discoveryRequest.networkType == networkType) {
						requests.add(discoveryRequest);
					}
				}
			}

			for (DiscoveryRequest request : requests) {
				mDiscoveryRequests.remove(request);
			}

			refreshDiscoveryStates();
		}
	}

	/**
	 * Stops discovery on specified network types.
	 *
	 * @param networkTypes the {@link NetworkType network types} to stop discovery on.
	 */
	public void stopDiscovery(@NonNull NetworkType... networkTypes) {

		if (!isInitialized()) {
			L.e("stopDiscovery HardwareConnector is shutdown", ToString.obj(networkTypes));
		} else {

			L.i("stopDiscovery", ToString.obj(networkTypes));

			// Removes the requests of every listener on these types, not just one caller's.
			removeDiscoveryRequests(networkTypes);
			refreshDiscoveryStates();
		}
	}

	/**
	 * Get a collection of all the {@link SensorConnection}s held by the stacks.
	 *
	 * @return the Collection of {@link SensorConnection}s
	 */
	@NonNull
	public Collection<SensorConnection> getSensorConnections() {
		Collection<SensorConnection> out = new ArrayList<>();
		// Identity-based de-duplication: a stack stored under several keys would otherwise have
		// its connections added once per key.
		Set<Stack> seen = Collections.newSetFromMap(new IdentityHashMap<Stack, Boolean>());
		for (Stack stack : mStacks.values()) {
			if (seen.add(stack)) {
				out.addAll(stack.getSensorConnections());
			}
		}
		return out;
	}

	/**
	 * Get the {@link SensorConnection} with the given sensor name or null
	 */
	@Nullable
	public SensorConnection getSensorConnection(@NonNull String sensorName) {
		// Stacks are asked in map order and the first non-null answer wins, so a name known to two
		// stacks resolves to the earlier NetworkType.
		for (Stack stack : mStacks.values()) {
			SensorConnection sensorConnection = stack.getSensorConnection(sensorName);
			if (sensorConnection != null) {
				return sensorConnection;
			}
		}
		return null;
	}

	/**
	 * Get the {@link SensorConnection} for the same sensor
	 *
	 * @param connParamsToMatch ConnectionParams for sensor to be looked up
	 * @return SensorConnection for same sensor
	 */
	@Nullable
	public SensorConnection getSensorConnection(@NonNull ConnectionParams connParamsToMatch) {

		// Only the stack for the params' own network type is asked, and after shutdown this logs
		// and returns null.
		NetworkType networkType = connParamsToMatch.getNetworkType();
		Stack stack = mStacks.get(networkType);
		if (stack == null) {
			L.e("getSensorConnection no stack", networkType);
			return null;
		} else {
			return stack.getSensorConnection(connParamsToMatch);
		}
	}

	/**
	 * Returns true if at least one request was removed. Example: with (A,BTLE), (B,BTLE) and
	 * (A,ANT) present, removing BTLE drops the first two and returns true, while removing GPS
	 * returns false.
	 */
	private boolean removeDiscoveryRequests(@NonNull NetworkType... networkTypes) {

		boolean didRemoveDiscoveryRequests = false;

		List<DiscoveryRequest> requests = new ArrayList<>();

		for (NetworkType networkType : networkTypes) {
			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.networkType == networkType) {
					requests.add(discoveryRequest);
				}
			}
		}

		for (DiscoveryRequest request : requests) {
			L.i("removeDiscoveryRequests removing", request);
			didRemoveDiscoveryRequests |= mDiscoveryRequests.remove(request);
		}

		return didRemoveDiscoveryRequests;
	}

	@NonNull
	private DiscoveryResult refreshDiscoveryStates() {

		// Union of the requested types, so several listeners on one type count once.
		Set<NetworkType> allTypesToBeDiscovered = new HashSet<>();

		for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {

			L.d("refreshDiscoveryStates", discoveryRequest);

			allTypesToBeDiscovered.add(discoveryRequest.networkType);
		}

		Map<NetworkType, DiscoveryResult.DiscoveryResultCode> allTypesDiscoveryResultCodes = new HashMap<>();

		// Each stack receives the full set and writes its codes into the shared map that is read
		// below. A stack stored under several keys is refreshed once per key with the same inputs.
		for (Stack stack : mStacks.values()) {
			stack.refreshDiscoveryState(allTypesToBeDiscovered, allTypesDiscoveryResultCodes);
		}

		// A failed code removes every listener's request for that type, and the error is logged
		// only if something was actually removed. The removal does not trigger another refresh,
		// and the returned result still includes the failure code.
		for (Map.Entry<NetworkType, DiscoveryResult.DiscoveryResultCode> entry : allTypesDiscoveryResultCodes.entrySet()) {
			NetworkType networkType = entry.getKey();
			DiscoveryResult.DiscoveryResultCode discoveryResultCode = entry.getValue();
			if (!discoveryResultCode.success()) {
				boolean didClearDiscoveryClient = removeDiscoveryRequests(networkType);
				if (didClearDiscoveryClient) {
					L.e("refreshDiscoveryStates", networkType, discoveryResultCode, "clearing discovery clients");
				}
			}
		}

		return new DiscoveryResult(allTypesDiscoveryResultCodes);
	}

	/**
	 * Single observer shared by all stacks. Discovery events reach listeners directly on whatever
	 * thread the stack calls from, while firmware and hardware-state events are posted to
	 * mCallbackHandler.
	 */
	@NonNull
	private final Stack.Observer mStackObserver = new Stack.Observer() {

		@Override
		public void onDeviceDiscovered(@NonNull ConnectionParams result) {
			L.i("<< onDeviceDiscovered", result, mDiscoveryRequests.size(), "clients");
			// Goes to each request whose type equals the params' type, and records the id so a
			// later RSSI update does not repeat the discovery event for that listener.
			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.networkType == result.getNetworkType()) {
					discoveryRequest.listener.onDeviceDiscovered(result);
					discoveryRequest.onDeviceDiscoveredSent.add(result.getId());
				}
			}
		}

		@Override
		public void onDiscoveredDeviceLost(@NonNull ConnectionParams result) {
			L.i("<< onDiscoveredDeviceLost", result, mDiscoveryRequests.size(), "clients");
			// The id is left in onDeviceDiscoveredSent, so a later RSSI update for the same id
			// will not resend onDeviceDiscovered.
			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.networkType == result.getNetworkType()) {
					discoveryRequest.listener.onDiscoveredDeviceLost(result);
				}
			}
		}

		@Override
		public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams result, int rssi) {
			for (DiscoveryRequest discoveryRequest : mDiscoveryRequests) {
				if (discoveryRequest.networkType == result.getNetworkType()) {

					// Make sure the onDeviceDiscovered is sent to this client before sending rssi info
					String id = result.getId();
					// Example: a listener that joined after device X was first discovered gets
					// onDeviceDiscovered(X) with the first RSSI update for X, and only RSSI
					// updates after that.
					boolean added = discoveryRequest.onDeviceDiscoveredSent.add(id);
					if (added) {
						discoveryRequest.listener.onDeviceDiscovered(result);
					}

					discoveryRequest.listener.onDiscoveredDeviceRssiChanged(result, rssi);
				}
			}
		}

		@Override
		public void onFirmwareUpdateRequired(@NonNull Stack stack,
		                                     @NonNull final SensorConnection sensorConnection,
		                                     @NonNull final String currentFirmwareRevisionString,
		                                     @NonNull final String recommendedFirmwareVersion) {
			L.d("<< onFirmwareUpdateRequired", currentFirmwareRevisionString, recommendedFirmwareVersion);

			// Forward the call-back on mCallbackHandler.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onFirmwareUpdateRequired(sensorConnection, currentFirmwareRevisionString, recommendedFirmwareVersion);
				}
			});
		}

		@Override
		public void onHardwareStateChanged(@NonNull Stack stack,
		                                   @NonNull final HardwareConnectorState hardwareState) {
			final NetworkType networkType = stack.getNetworkType();

			// Losing the hardware drops every request on that type and refreshes so the stacks
			// adjust. HARDWARE_READY and any other state are only logged or passed through to the
			// listener.
			switch (hardwareState) {
			case HARDWARE_READY:
				L.i("<< onHardwareStateChanged", networkType, hardwareState);
				break;
			case HARDWARE_NOT_ENABLED:
			case HARDWARE_NOT_SUPPORTED:
				L.w("<< onHardwareStateChanged", networkType, hardwareState, "clearing discovery clients");

				removeDiscoveryRequests(networkType);
				refreshDiscoveryStates();
				break;
			default:
				break;
			}

			// Forward the call-back on mCallbackHandler.
			mCallbackHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onHardwareConnectorStateChanged(networkType, hardwareState);
				}
			});
		}

		@NonNull
		@Override
		public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {
			// Lets a stack start or stop discovery through the connector, so its requests are
			// tracked and refreshed like any other caller's.
			return HardwareConnector.this.startDiscovery(discoveryListener, networkTypes);
		}

		@Override
		public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
			HardwareConnector.this.stopDiscovery(discoveryListener);
		}

		@Override
		public boolean isDiscovering(@NonNull NetworkType networkType) {
			return HardwareConnector.this.isDiscovering(networkType);
		}

	};

	/**
	 * Fills the caller's set and keeps whatever it already held. A stack under several keys adds
	 * its params once per key, and the set merges repeats by ConnectionParams equality.
	 */
	public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> outConns) {
		for (Stack stack : mStacks.values()) {
			stack.getDiscoveredConnectionParams(outConns);
		}
	}

	@NonNull
	public Collection<ConnectionParams> getDiscoveredConnectionParams() {
		// Same gathering as above, into a fresh HashSet owned by the caller.
		Set<ConnectionParams> outConns = new HashSet<>();
		for (Stack stack : mStacks.values()) {
			stack.getDiscoveredConnectionParams(outConns);
		}
		return outConns;
	}

	@NonNull
	@SuppressWarnings("UnusedDeclaration")
	public SensorConnection requestSensorConnection(@NonNull ConnectionParams connectionParams, @Nullable SensorConnection.Listener listener) {
	    
	    L.i("requestSensorConnection", connectionParams);
	    
	    NetworkType networkType = connectionParams.getNetworkType();
		// A missing stack is taken to mean shutdown, since shutdown clears the map. The connection
		// object comes from the stack, and the listener is passed straight through, possibly null.
		Stack stack = mStacks.get(networkType);
		if (stack == null) {
			throw new IllegalStateException("HardwareConnector is shutdown");
		} else {
			return stack.requestSensorConnection(connectionParams, listener);
		}
	}

	public void disconnectAllSensors() {

		if (!isInitialized()) {
			L.e("disconnectAllSensors HardwareConnector is shutdown");
		} else {

			L.i("disconnectAllSensors");

			// Asks each stack to disconnect, in map order.
			for (Stack stack : mStacks.values()) {
				stack.disconnectAll();
			}
		}

	}

	/**
	 * Only logs: each missing permission yields an error line, and nothing is thrown or requested.
	 */
	private static void checkPermissions(@NonNull Context context) {

		String[] permissions;

		// The two lists differ only in ACCESS_FINE_LOCATION, which is checked only when running
		// below API 23.
		if (Build.VERSION.SDK_INT >= 23) {
            permissions = new String[] {
                	"android.permission.BLUETOOTH",
            		"android.permission.BLUETOOTH_ADMIN",
                    "android.permission.WAKE_LOCK",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE"
                    };
		} else {
			permissions = new String[] {
                	"android.permission.BLUETOOTH",
            		"android.permission.BLUETOOTH_ADMIN",
                    "android.permission.WAKE_LOCK",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.ACCESS_FINE_LOCATION"
                    };
		}
		
		for (String permission : permissions) {
	        if (AppEnv.hasPermission(context, permission)) {
	        	L.v("checkPermissions", permission, "OK");
			} else {
				L.e("checkPermissions WARNING missing permission", permission, "some features may not work correctly!");
			}
		}
	}
}
