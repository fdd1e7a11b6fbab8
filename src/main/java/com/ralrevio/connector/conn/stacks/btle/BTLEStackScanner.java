/*
 * Scans for Bluetooth Low Energy advertisements and turns each one that maps to a known SensorType
 * into a discovery callback on the Parent. The static create factory picks one of three nested
 * implementations by the running API level. The private constructor keeps those three the only
 * subclasses. The API 21+ variants run an unfiltered balanced scan through BluetoothLeScanner and
 * resolve the sensor type from advertised service UUIDs, falling back to the device name. The
 * oldest variant uses the adapter's LE scan callback and resolves the type from the raw record
 * bytes.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.Manifest;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Android SDK dependent BTLE scanner.
 */
public abstract class BTLEStackScanner {
	
	/**
	 * Scanner for API 23 and up. It follows the same scan path as Sdk21, but startDiscovery also
	 * requires a location permission and enabled location services before scanning, with a
	 * distinct result code for each missing prerequisite.
	 */
	private static class Sdk23 extends BTLEStackScanner {
		
		@NonNull
		private static final Logger L = new Logger("BTLEStackScanner.Sdk23");
		
		/**
		 * Built once per instance and passed to both startScan and stopScan. stopScan identifies
		 * the scan to stop by this callback object, so replacing it would leave a running scan
		 * that stopDiscovery cannot reach.
		 */
		@NonNull
		private final ScanCallback mScanCallback;
		
		private Sdk23(@NonNull Parent parent) {
			super(parent);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
			
			mScanCallback = new ScanCallback() {
				@Override
				public void onScanFailed(int errorCode) {
					if (Build.VERSION.SDK_INT < 23)
						return;
					
					// SCAN_FAILED_ALREADY_STARTED is handled by stopping the scan tied to this
					// callback and starting again, which reruns every startDiscovery check; the
					// result code of that restart is dropped. Any other error code is only logged
					// and no retry is made.
					if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
						L.i("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
						stopDiscovery();
						startDiscovery();
					} else {
						L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
					}
				}
				
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					if (Build.VERSION.SDK_INT < 23)
						throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
					
					if (result == null) {
						L.e("onScanResult result null");
						return;
					}
					
					final ScanRecord scanRecord = result.getScanRecord();
					if (scanRecord == null) {
						L.e("onScanResult scanRecord null", result);
						return;
					}
					
					// Advertisements whose scan record has no name are dropped silently, before
					// the device lookup. Both the name-only fallback and the Parent callback need
					// a non-null name.
					final String deviceName = scanRecord.getDeviceName();
					if (deviceName == null) {
						return;
					}
					
					final BluetoothDevice device = result.getDevice();
					if (device == null) {
						L.e("onScanResult Device null", result);
						return;
					}
					
					final int rssi = result.getRssi();
					
					// A record with no service UUIDs, or with UUIDs that map to no SensorType,
					// falls back to deriving the type from the name. That path always reports null
					// advertising data.
					final List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
					if (serviceUuids == null) {
						L.v("onScanResult ServiceUuids null", result);
						onScanResultNameOnly(getParent(), device, deviceName, rssi);
						return;
					}
					
					final SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
					if (sensorType == null) {
						onScanResultNameOnly(getParent(), device, deviceName, rssi);
						return;
					}
					
					// advData stays null when the record has no raw bytes; the Parent callback
					// accepts null here.
					BTLEAdvData advData = null;
					final byte[] bytes = scanRecord.getBytes();
					if (bytes != null) {
						advData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
					}
					
					// The scan settings never set a callback type, so the platform default
					// CALLBACK_TYPE_ALL_MATCHES is the expected case. Any other type is logged and
					// not reported.
					switch (callbackType) {
					case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
						L.v("onScanResult ALL_MATCHES", deviceName, rssi);
						getParent().onDiscoveryResult(deviceName, device, rssi, sensorType, advData);
						return;
						
					default:
						L.e("onScanResult unexpected callbackType", callbackType);
						return;
					}
				}
			};
		}
		
		/**
		 * Checks prerequisites in order and returns at the first failure. No adapter or a disabled
		 * adapter gives HARDWARE_NOT_ENABLED, and neither location permission gives
		 * INSUFFICIENT_PERMISSIONS. Disabled location services give LOCATION_SERVICES_DISABLED,
		 * and a missing scanner or an exception from startScan gives FAILED. SUCCESS only means
		 * the scan request was accepted; results and later failures arrive through mScanCallback.
		 */
		@Override
		@NonNull
		public DiscoveryResultCode startDiscovery() {
			L.i("startDiscovery");
			
			final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				L.e("startDiscovery no adapter");
				return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			}
			
			if (!btAdapter.isEnabled()) {
				L.w("startDiscovery not enabled");
				return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			}
			
			if (Build.VERSION.SDK_INT < 23)
				throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
			
			Context context = getParent().getContext();
			
			// Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
			if (!PermissionChecker.hasAny(context, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				L.e("startDiscovery insufficient permissions");
				return DiscoveryResultCode.INSUFFICIENT_PERMISSIONS;
			}
			
			if (!BTLEChecker.isLocationServiceForBtleOk(context)) {
				L.e("startDiscovery location services disabled");
				return DiscoveryResultCode.LOCATION_SERVICES_DISABLED;
			}
			
			final ScanSettings.Builder builder = new ScanSettings.Builder();
			builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
			ScanSettings scanSettings = builder.build();
			
			// An empty filter list requests an unfiltered scan, so every advertisement reaches the
			// callback, which does the filtering by name and service UUIDs.
			final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

			final BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
			if (btLeScanner == null) {
				L.e("startDiscovery no scanner");
				return DiscoveryResultCode.FAILED;
			}
			
			try {
				btLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
			} catch (Exception e) {
				L.e("startDiscovery Exception", e);
				e.printStackTrace();
				return DiscoveryResultCode.FAILED;
			}
			
			return DiscoveryResultCode.SUCCESS;
		}
			
		/**
		 * Returns quietly when there is no adapter or scanner. Exceptions from stopScan are logged
		 * and swallowed, so callers such as the restart in onScanFailed carry on to
		 * startDiscovery.
		 */
		@Override
		public void stopDiscovery() {
			final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				L.e("stopDiscovery no adapter");
				return;
			}
			
			L.i("stopDiscovery");

			if (Build.VERSION.SDK_INT < 23)
				throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
			
			final BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
			if (btLeScanner == null) {
				L.e("stopDiscovery no scanner");
				return;
			}
			
			try {
				btLeScanner.stopScan(mScanCallback);
			} catch (Exception e) {
				L.e("stopDiscovery Exception", e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scanner for API 21 and 22, matching Sdk23 with two differences: it checks neither location
	 * permission nor location services, and it logs advertisements that lack a name before
	 * dropping them.
	 */
	private static class Sdk21 extends BTLEStackScanner {
		
		@NonNull
		private static final Logger L = new Logger("BTLEStackScanner.Sdk21");
		
		@NonNull
		private final ScanCallback mScanCallback;
		
		private Sdk21(@NonNull Parent parent) {
			super(parent);
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
			
			mScanCallback = new ScanCallback() {
				@Override
				public void onScanFailed(int errorCode) {
					if (Build.VERSION.SDK_INT < 21)
						return;
					
					if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
						L.i("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode), "restarting");
						stopDiscovery();
						startDiscovery();
					} else {
						L.e("onScanFailed", BTLEStrings.scanCallbackErrorCode(errorCode));
					}
				}
				
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					if (Build.VERSION.SDK_INT < 21)
						throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
					
					if (result == null) {
						L.e("onScanResult result null");
						return;
					}
					
					final ScanRecord scanRecord = result.getScanRecord();
					if (scanRecord == null) {
						L.e("onScanResult scanRecord null", result);
						return;
					}
					
					final String deviceName = scanRecord.getDeviceName();
					if (deviceName == null) {
						L.e("onScanResult Name null", result);
						return;
					}
					
					final BluetoothDevice device = result.getDevice();
					if (device == null) {
						L.e("onScanResult Device null", result);
						return;
					}
					
					final int rssi = result.getRssi();

					final List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
					if (serviceUuids == null) {
						L.v("onScanResult ServiceUuids null", result);
						onScanResultNameOnly(getParent(), device, deviceName, rssi);
						return;
					}
					
					final SensorType sensorType = BTLEScanRecord.getSensorTypeFromServiceUuids(serviceUuids);
					if (sensorType == null) {
						onScanResultNameOnly(getParent(), device, deviceName, rssi);
						return;
					}
					
					BTLEAdvData advData = null;
					final byte[] bytes = scanRecord.getBytes();
					if (bytes != null) {
						advData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, bytes);
					}
					
					switch (callbackType) {
					case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
						L.v("onScanResult ALL_MATCHES", deviceName, rssi);
						getParent().onDiscoveryResult(deviceName, device, rssi, sensorType, advData);
						return;
						
					default:
						L.e("onScanResult unexpected callbackType", callbackType);
						return;
					}
				}
			};
		}
		
		/**
		 * Returns HARDWARE_NOT_ENABLED when there is no adapter or it is off. Returns FAILED when
		 * there is no scanner or startScan throws, and SUCCESS once the scan request has been
		 * made.
		 */
		@Override
		@NonNull
		public DiscoveryResultCode startDiscovery() {
			L.i("startDiscovery");
			
			final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				L.e("startDiscovery no adapter");
				return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			}
			
			if (!btAdapter.isEnabled()) {
				L.w("startDiscovery not enabled");
				return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			}
			
			if (Build.VERSION.SDK_INT < 21)
				throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
			
			final ScanSettings.Builder builder = new ScanSettings.Builder();
			builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
			ScanSettings scanSettings = builder.build();
			
			final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			
			final BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
			if (btLeScanner == null) {
				L.e("startDiscovery no scanner");
				return DiscoveryResultCode.FAILED;
			}
			
			try {
				btLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
			} catch (Exception e) {
				L.e("startDiscovery Exception", e);
				e.printStackTrace();
				return DiscoveryResultCode.FAILED;
			}
			
			return DiscoveryResultCode.SUCCESS;
		}
			
		@Override
		public void stopDiscovery() {
			final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				L.e("stopDiscovery no adapter");
				return;
			}
			
			L.i("stopDiscovery");
			
			if (Build.VERSION.SDK_INT < 21)
				throw new AssertionError("SDK=" + Build.VERSION.SDK_INT);
			
			final BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
			if (btLeScanner == null) {
				L.e("stopDiscovery no scanner");
				return;
			}
			
			try {
				btLeScanner.stopScan(mScanCallback);
			} catch (Exception e) {
				L.e("stopDiscovery Exception", e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Scanner for API levels below 21, using the adapter's startLeScan and stopLeScan with a
	 * single LeScanCallback that both calls share.
	 */
	private static class Sdk18 extends BTLEStackScanner {
		
		@NonNull
		private static final Logger L = new Logger("BTLEStackScanner.Sdk18");
		
		@NonNull
		private final LeScanCallback mLeScanCallback = new LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				// The sensor type comes from the raw record bytes, and records with no recognized
				// type are ignored with no fallback to the device name. The name is read from the
				// BluetoothDevice rather than from the scan record.
				SensorType sensorType = BTLEScanRecord.getSensorTypeFromScanRecord(scanRecord);
				if (sensorType != null) {
					BTLEAdvData btleAdvData = BTLEScanRecord.getAdvDataFromScanRecord(sensorType, scanRecord);
					String deviceName = device.getName();
					if (deviceName != null) {
						L.v("onLeScan", deviceName, rssi);
						getParent().onDiscoveryResult(deviceName, device, rssi, sensorType, btleAdvData);
					} else {
						L.e("onLeScan no name");
						return;
					}
				}
			}
		};
		
		private Sdk18(@NonNull Parent parent) {
			super(parent);
		}
		
		@Override
		@NonNull
		public DiscoveryResultCode startDiscovery() {
			final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				L.e("startDiscovery no adapter");
				return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			}
			
			if (!btAdapter.isEnabled()) {
				L.w("startDiscovery not enabled");
				return DiscoveryResultCode.HARDWARE_NOT_ENABLED;
			}
			
			// startLeScan reports acceptance as a boolean, which is mapped to SUCCESS or FAILED;
			// no permission or location check is made on this path.
			if (btAdapter.startLeScan(mLeScanCallback)) {
				L.i("startDiscovery startLeScan OK");
				return DiscoveryResultCode.SUCCESS;
			} else {
				L.e("startDiscovery startLeScan FAILED");
				return DiscoveryResultCode.FAILED;
			}
		}
		
		@Override
		public void stopDiscovery() {
			final BTAdapter btAdapter = BTAdapter.getDefaultAdapter();
			if (btAdapter == null) {
				L.e("stopDiscovery no adapter");
				return;
			}
			L.i("stopDiscovery");
			btAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	/**
	 * Reports a discovery based on the device name only.
	 * <p>
	 * Only invoked if a valid sensorType cannot be extracted from the service UUIDs.
	 */
	private static void onScanResultNameOnly(@NonNull Parent parent, @NonNull BluetoothDevice device, 
			@NonNull String deviceName, int rssi) {
		// Two lookups can fail: a name that matches no ProductType, or a ProductType with no
		// SensorType. Either way the advertisement is dropped without logging.
		final ProductType productType = ProductType.fromName(deviceName);
		if (productType == null) 
			return;

		final SensorType sensorType = productType.getSensorType();
		if (sensorType == null) 
			return;
		
		// Advertising data is always null here because this path never parses the record bytes.
		parent.onDiscoveryResult(deviceName, device, rssi, sensorType, null);
	}
	
	/**
	 * Supplies the Context used for the permission and location checks and receives every reported
	 * discovery from all three scanner variants.
	 */
	public interface Parent {
		@NonNull
		public Context getContext();
		
		/**
		 * Called when a SensorType is discovered.
		 */
		public void onDiscoveryResult(@NonNull String deviceName, @NonNull BluetoothDevice device, int rssi,
				@NonNull SensorType sensorType, @Nullable BTLEAdvData advData);
	}
	
	@NonNull
	private final Parent parent;
	
	/**
	 * Because the constructor is private, only the nested classes can extend this scanner, and
	 * create is the only way for callers to obtain one.
	 */
	private BTLEStackScanner(@NonNull Parent parent) {
		this.parent = parent;
	}
	
	@NonNull
	protected Parent getParent() {
		return parent;
	}

	@NonNull
	public abstract DiscoveryResultCode startDiscovery();
	
	public abstract void stopDiscovery();

	/**
	 * Chooses by API level: API 24 gives Sdk23, API 22 gives Sdk21 and API 19 gives Sdk18. The two
	 * newer constructors throw AssertionError below their level, which this ordering never
	 * triggers.
	 */
	@NonNull
	public static BTLEStackScanner create(@NonNull Parent parent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return new Sdk23(parent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return new Sdk21(parent);
		} else {
			return new Sdk18(parent);
		}
	}
}
