package com.ralrevio.connector.conn.devices;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base device class, all device classes inherit from this
 * 
 */
public abstract class BaseDevice {
	
	public interface Observer {
		
		/**
		 * Called when device connection state changes
		 */
		void onDeviceConnectionStateChanged(@NonNull BaseDevice baseDevice, @NonNull HardwareConnectorEnums.SensorConnectionState sensorConnectionState);
		
		void onDeviceError(@NonNull BaseDevice baseDevice, @NonNull HardwareConnectorEnums.SensorConnectionError sensorConnectionError);
		
		boolean isDiscovering(@NonNull HardwareConnectorTypes.NetworkType networkType);
		
		/**
		 * Called when a new data type is discovered
		 */
		void onNewCapabilityDetected(BaseDevice baseDevice, @NonNull Capability.CapabilityType capabilityType);

		/**
		 * Used to stop discovery for the given listener
		 */
		void stopDiscovery(@NonNull DiscoveryListener callback);

		/**
		 * Used to start discovery for the specified network types
		 */
		@NonNull
		DiscoveryResult startDiscovery(@NonNull DiscoveryListener callback, @NonNull HardwareConnectorTypes.NetworkType... networkTypes);

		void onFirmwareUpdateRequired(@NonNull BaseDevice baseDevice, @NonNull String currentFWVersion, @NonNull String requiredVersion);
		
	}
	
	@NonNull
	private final Context mContext;
	
	@NonNull
	private final ConnectionParams mConnectionParams;
	
	@NonNull
	private final Observer mObserver;
	
	/**
	 * Keyed by the helper's concrete class, so there is at most one helper per class. Iteration
	 * over a ConcurrentHashMap is weakly consistent: a helper registered during a loop may or may
	 * not be visited. Null keys and values are rejected.
	 */
	@NonNull
	protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> mHelpers = new ConcurrentHashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>();
	
	protected BaseDevice(@NonNull Context context, @NonNull ConnectionParams connectionParams, @NonNull Observer observer) {
		mContext = context;
		mConnectionParams = connectionParams;
		mObserver = observer;
	}
	
	/**
	 * Used to init
	 */
	public abstract void init();
	
	public abstract void disconnect();

	@Nullable
	public <T extends CharacteristicHelper> T getCharacteristicHelper(Class<T> cls) {
		return cls.cast(mHelpers.get(cls));
	}
	
	@NonNull
	public ConnectionParams getConnectionParams() {
		return mConnectionParams;
	}
	
	@NonNull
	public abstract HardwareConnectorEnums.SensorConnectionState getConnectionState();
	
	/**
	 * Used to get the context
	 * 
	 * @return context
	 */
	@NonNull
	public final Context getContext() {
		return mContext;
	}

	/**
	 * Used to get the current capabilities of a connected device, a capability is added as soon as characteristic 
	 * helper is registered and its capability is set to an object
	 * 
	 * @return current capabilities
	 */
	@NonNull
	public Collection<Capability.CapabilityType> getCurrentCapabilities() {
		// The set merges capabilities reported by more than one helper.
		Collection<Capability.CapabilityType> currentCapabilities = new HashSet<Capability.CapabilityType>();
		for (CharacteristicHelper helper : mHelpers.values()) {
			currentCapabilities.addAll(helper.getCapabilities());
		}
		return currentCapabilities;
	}

	/**
	 * Used to get the current capability objects of a connected device
	 * 
	 * @return capability object
	 */
	@Nullable
	public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {

		// The first helper with a non-null capability wins. Map order is unspecified, so if two
		// helpers supply the same type, which one is returned is not fixed.
		for (CharacteristicHelper helper : mHelpers.values()) {
			Capability capability = helper.getCapability(capabilityType);
			if (capability != null)
				return capability;
		}

		return null;
	}

	public String getName() {
		return getConnectionParams().getName();
	}

	@NonNull
	public final Observer getObserver() {
		return mObserver;
	}

	/**
	 * Get the product type for this device's current connection
	 * 
	 * @return connection's product type
	 */
	@NonNull
	public final ProductType getProductType() {
		return getConnectionParams().getProductType();
	}
	
	public int getRssi() {
		// Reports 0 whenever the device is not connected, whatever RSSI the params hold.
		if (getConnectionState().isConnected())
			return mConnectionParams.getRssi();
		else 
			return 0;
	}
	
	/**
	 * Called from devices when there are any changes to the device connection state
	 * 
	 * @param connectionState device connection state
	 */
	@CallSuper
	protected void onSensorConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState connectionState) {
		
		// Helpers are updated before the observer, so the observer sees helpers already in the new
		// state.
		for (CharacteristicHelper helper : mHelpers.values()) {
			helper.onDeviceConnectionStateChanged(connectionState);
		}
		
		getObserver().onDeviceConnectionStateChanged(this, connectionState);
	}
	
	/**
	 * Used to process packets on each registered helper, in order to forward the data onto registered listeners
	 */
	protected void processPacket(@NonNull Packet packet) {
		for (CharacteristicHelper helper : mHelpers.values()) {
			helper.processPacket(packet);
		}
	}
	
	/**
	 * Used to register the received helper class
	 */
	protected void registerHelper(@NonNull CharacteristicHelper helper) {
		Class<? extends CharacteristicHelper> cls = helper.getClass();
		
		// put replaces any existing helper for this class, even when the assert fires. The old
		// helper stops receiving packets and state changes.
		CharacteristicHelper oldHelper = mHelpers.put(cls, helper);
		if (oldHelper == null) {
			Log.i(TAG(), "registerHelper", cls);
		} else {
			Logger.assert_("Helper already registered for type " + cls);
		}
		
		// A helper added after connecting would otherwise never see CONNECTED, because that change
		// has already been dispatched. Only CONNECTED is replayed.
		if (getConnectionState().isConnected()) { // notify helper that we are already connected
			helper.onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
		}
	}
	
	@Override
	public final String toString() {
		return TAG();
	}
	
	/**
	 * @return Tag used for log messages
	 */
	@NonNull
	protected abstract String TAG();
	
	@NonNull
	protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
		// A snapshot in a plain HashMap, so later registrations do not change it. The helper
		// objects themselves are shared, not copied.
		return new HashMap<Class<? extends CharacteristicHelper>, CharacteristicHelper>(mHelpers);
	}

}
