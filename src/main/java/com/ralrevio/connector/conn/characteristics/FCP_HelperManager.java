/*
 * Routes firmware control point traffic for one sensor. processPacket stores device-info,
 * firmware-revision and DFU packets under one shared lock. Once enough of them have arrived it
 * picks a generation-specific FCP_Helper worker, then hands every packet to that worker and runs a
 * firmware check through FirmwareChecker2. A poller started on each connection keeps sending info
 * requests until the needed replies are stored. Upgrade, progress and cancel calls go to the
 * worker and fall back to -1, false, null or NOT_READY while there is none, and listener callbacks
 * are posted to mCallbackHandler instead of running on the caller's thread.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestDfuInfoPacket;
import com.ralrevio.connector.packets.dfu4.DFU4CP_RequestProductInfoPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * This class manages access to the supported Wahoo FCP devices.
 */
public class FCP_HelperManager 
	extends ControlPointHelper 
	implements FirmwareUpgrade, FirmwareVersion 
{
	
	@NonNull
	private static final Logger L = new Logger("FCP_HelperManager");
	
	/**
	 * Adds a direct upgrade-required callback to the base observer; the FirmwareChecker2 subclass
	 * built in the constructor posts this callback to mCallbackHandler.
	 */
	public interface Observer extends ControlPointHelper.Observer {

		/**
		 * Optional call back to get an onFirmwareUpdateRequired call directly from this object.
		 * @param currentVersion the user's current firmware version
		 * @param recommendedVersion the recommended version
		 */
		void onFirmwareUpgradeRequired(@NonNull String currentVersion, @NonNull String recommendedVersion);

	}
	
	//*****************************
	// Firmware Upgrade members
	
	@NonNull 
	private final Context mContext;
	
	/**
	 * Copy-on-write lets a posted notification iterate the set while listeners are added or
	 * removed. The same live set is handed to every worker through mFcpHelperObserver, so changes
	 * made here are seen by the worker.
	 */
	@NonNull
    private final CopyOnWriteArraySet<FirmwareUpgrade.Listener> mFirmwareUpgradeListeners = new CopyOnWriteArraySet<FirmwareUpgrade.Listener>();
    
    //*****************************
    // FCP_Helper.Observer members
    
    @NonNull 
	private final FCP_Helper.Observer mFcpHelperObserver = new FCP_Helper.Observer() {
		
		// This adapter is passed to every worker constructor and forwards each call to
		// mFcpObserver. That field is read when a call happens, so it is already assigned by then
		// even though this initializer runs before the constructor body. interrupt reaches the
		// device through getBtleDevice.
		@Override
		public void interrupt(@NonNull String reason) {
			getBtleDevice().interrupt(reason);
		}
		
		@Override
		public boolean isConnected() {
			return mFcpObserver.isConnected();
		}
		
		@NonNull
		@Override
		public BTLEDevice getBtleDevice() {
			return mFcpObserver.getBtleDevice();
		}
		
		@Override
		public void onNewCapabilityDetected(@NonNull Capability.CapabilityType type) {
			mFcpObserver.onNewCapabilityDetected(type);
		}

		@Override
		public int getMaxPacketSize() {
			return mFcpObserver.getMaxPacketSize();
		}
		
		@NonNull
		@Override
		public ProductType getProductType() {
			return mFcpObserver.getProductType();
		}
		
		// Returns the live set, not a copy, so a worker reaches whatever listeners are registered
		// at the moment it notifies.
		@NonNull
		@Override
	    public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
			return mFirmwareUpgradeListeners;
		}
		
		@Override 
		public Capability getCurrentCapability(@NonNull Capability.CapabilityType type) {
			return mFcpObserver.getCurrentCapability(type);
		}
		
	};
	
	//**********************************************************************
	// Firmware Version members
	
	@NonNull
    private final CopyOnWriteArraySet<FirmwareVersion.Listener> mFirmwareVersionListeners = new CopyOnWriteArraySet<FirmwareVersion.Listener>();
	
	/**
	 * Guards every MustLock field, for reads as well as writes, including the worker reference
	 * that many public methods read through getWorker.
	 */
	@NonNull
	private final MustLock lock = new MustLock();

	@NonNull 
	private final FirmwareChecker2 mFirmwareChecker;
	
	/**
	 * The containing object, which supplies connection state, the product type and the
	 * upgrade-required callback.
	 */
	@NonNull
	private final Observer mFcpObserver;
	

	//*****************************
	// DFU Recovery mode only
	private final boolean mIsDfuRecoveryMode;
	
	/**
	 * Request the devices dfu info / product info, or the device info outside DFU recovery mode.
	 */
	@NonNull
	private final RunPoller mDeviceInfoRequestPoller = RunPoller.main(5000, "FCP_HelperManager.DeviceInfo", new Runnable() {
		// Takes a snapshot of which replies are still missing while holding the lock, then sends
		// requests after releasing it, so the writes never happen under the lock.
		@Override
		public void run() {
			final boolean needDfuInfo;
			final boolean needProductInfo;
			final boolean needDeviceInfo;
			synchronized (lock) {
				needDfuInfo = lock.lastReadDFUInfoPacket == null;
				needProductInfo = lock.lastReadProductInfoPacket == null;
				needDeviceInfo = lock.lastReadDeviceInfoPacket == null;
			}
			final boolean isConnected = getObserver().isConnected();
			
			// In recovery mode the poller keeps running even while disconnected, because it stops
			// only once both the DFU info and the product info replies are stored.
			if (mIsDfuRecoveryMode) {
				if (needDfuInfo && isConnected) {
					sendDFUInfoRequest();
				}
				if (needProductInfo && isConnected) {
					sendProductInfoRequest();
				}
				
				if (!needDfuInfo && !needProductInfo) {
					// Got everything we need
					mDeviceInfoRequestPoller.stop(); 
				}
			} else {
				// Outside recovery mode the poller stops as soon as device info is stored or the
				// link is down; onDeviceConnected starts it again.
				if (needDeviceInfo && isConnected) {
					sendDeviceInfoRequest();
				} else {
					mDeviceInfoRequestPoller.stop(); 
				}
			}
		}
	});

	/**
	 * Construct this class which will handle the firmware updates of supported Wahoo FCP devices.
	 *  
	 * @param context The activity / service Context.
	 * @param isDfuRecoveryMode Whether the device is in DFU recovery mode.
	 * @param fcpObserver Used by subclasses to make calls to the containing object.
	 */
	public FCP_HelperManager(@NonNull Context context, boolean isDfuRecoveryMode, @NonNull Observer fcpObserver) {
		// Recovery mode talks to the DFU control point, otherwise to the firmware control point;
		// the choice is fixed for the object's whole life.
		super(fcpObserver, isDfuRecoveryMode ? BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT : BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
		
		mContext = context;
		mFcpObserver = fcpObserver;
		mIsDfuRecoveryMode = isDfuRecoveryMode;
		
		// When the checker decides an upgrade is needed, it posts the observer callback and
		// separately notifies FirmwareVersion listeners; FirmwareUpgrade listeners are not called
		// from here.
		mFirmwareChecker = new FirmwareChecker2(context, mFcpObserver.getProductType()) {
			
			@Override
			protected void onFirmwareUpdateRequired(final String currentVersion, final String recommendedVersion) {
			    mCallbackHandler.post(new Runnable() {
					public void run() {
						mFcpObserver.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
					}
				});
			    
			    notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
			}
			
		};
		
	}

	//*************************************************************************************
	// FirmwareUpgrade
	//*************************************************************************************
	
    @Override
    public void addListener(FirmwareUpgrade.Listener listener) {
        mFirmwareUpgradeListeners.add(listener);
    }
    
    @Override
    public void removeListener(FirmwareUpgrade.Listener listener) {
        mFirmwareUpgradeListeners.remove(listener);
    }
    
	@Override
	public void cancelFirmwareUpgrade() {
		L.i("cancelFirmwareUpgrade");
		// With no worker chosen yet there is nothing to cancel, so the call only logs.
		FCP_Helper worker = getWorker();
		if (worker != null)
			worker.cancelFirmwareUpgrade();
	}
	
	@NonNull
	public FirmwareChecker2 getFirmwareChecker() {
		return mFirmwareChecker;
	}

	@Override
	public String getFirmwareDescription(@NonNull String version) {
		// Returns the checker's comment text for that version, or null when the checker doesn't
		// know the version.
		com.ralrevio.connector.firmware.FirmwareVersion fw = mFirmwareChecker.getFirmwareVersion(version);
		if (fw != null) return fw.getComment();
		else return null;
	}

	@Override
	public int getFirmwareDownloadProgess() {
		// -1 means no worker has been chosen yet; otherwise the worker's own figure is returned.
		FCP_Helper worker = getWorker();
		if (worker != null)
			return worker.getFirmwareDownloadProgess();
		else return -1;
	}

	@Override
	public int getFirmwareFlashProgess() {
		FCP_Helper worker = getWorker();
		if (worker != null)
			return worker.getFirmwareFlashProgress();
		else return -1;
	}

	@Override
	public String getFirmwareVersion() {
		// Reads the last stored FirmwareRevisionPacket, which is cleared on disconnect and after a
		// successful upgrade start. In recovery mode a missing packet reads as "0.0.0", so
		// isFirmwareUpgradeRequired still has a version to test.
		synchronized (lock) {
			if (lock.lastFirmwareRevisionPacket != null) 
				return lock.lastFirmwareRevisionPacket.getFirmwareRevisionName();
			else {
				if (mIsDfuRecoveryMode) 
					return "0.0.0";
				else return null;	
			}
		}
	}
	
	@Override
	public String getFirmwareVersion(@NonNull SensorComponent component) {
		synchronized (lock) {
			// Map entries survive forgetFirmwareVersion, so this can return a value while
			// getFirmwareVersion() returns null.
			return lock.firmwareVersions.get(component);
		}
	}

	@Override
	@NonNull
	public Map<SensorComponent, String> getFirmwareVersions() {
		synchronized (lock) {
			// Copies the map while holding the lock, so callers can iterate the result without
			// racing processPacket.
			return new HashMap<>(lock.firmwareVersions);
		}
	}
	
	@Override
	@Nullable
	public FirmwareUpgradeResult getLastFirmwareUpgradeResult() {
		FCP_Helper worker = getWorker();
		if (worker != null)
			return worker.getLastFirmwareResult();
		else return null;
	}

	@Override
	public String getRecommendedFirmwareVersion() {
		return mFirmwareChecker.getRecommendedVersionName();
	}

	@Override
	public boolean isFirmwareUpgradeInProgress() {
		FCP_Helper worker = getWorker();
		if (worker != null)
			return worker.isFirmwareUpgradeInProgress();
		else return false;
	}

	@Override
	public boolean isFirmwareUpgradeRequired() {
		// A null version (no revision packet yet, outside recovery mode) reads as not required;
		// otherwise any non-null answer from the checker means an upgrade is required.
		String currentFirmwareVersion = getFirmwareVersion();
		if (currentFirmwareVersion != null) {
			return mFirmwareChecker.isFirmwareUpgradeRequired(currentFirmwareVersion) != null;
		} else return false;
	}

	/**
	 * Stays false until a FirmwareRevisionPacket has been processed, and keeps its last value
	 * across disconnects.
	 */
	public boolean isLegacyCpmmDevice() {
		synchronized (lock) {
			return lock.isLegacyCpmmDevice;
		}
	}

	@Override
	public FirmwareUpgradeResult upgradeFirmware(@NonNull String version) {
		L.i("upgradeFirmware", version);
		// An unknown version returns FIRMWARE_MISSING_ERROR without touching the worker.
		com.ralrevio.connector.firmware.FirmwareVersion fw = mFirmwareChecker.getFirmwareVersion(version);
		if (fw != null) {
			return upgradeFirmware(fw);
		} else {
			L.e("upgradeFirmware FirmwareVersion not found", version);
			return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
		}
	}

	@Override
	@NonNull
	public FirmwareUpgradeResult upgradeFirmware() {
		L.i("upgradeFirmware recommended");
		com.ralrevio.connector.firmware.FirmwareVersion fv = 
				mFirmwareChecker.getRecommendedVersion();
		if (fv != null) {
			return upgradeFirmware(fv);
		} else {
			L.e("upgradeFirmware recommended firmware version not found");
			return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
		}
	}
	
	/**
	 * Upgrades the device to the given firmware version using the current worker.
	 *
	 * @param newFirmware the version of firmware to use
	 */
	@NonNull
	private FirmwareUpgradeResult upgradeFirmware(@NonNull com.ralrevio.connector.firmware.FirmwareVersion newFirmware) {
		L.i("upgradeFirmware", newFirmware);
		// With no worker the device generation is still unknown, so NOT_READY is returned. On
		// success the stored revision is dropped so the pre-upgrade version is no longer reported
		// or checked; a later FirmwareRevisionPacket restores it.
		FCP_Helper worker = getWorker();
		if (worker != null) {
			FirmwareUpgradeResult result = worker.upgradeFirmware(newFirmware);
			if (result.success()) {
				forgetFirmwareVersion();
			}
			return result;
		} else {
			L.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
			return FirmwareUpgradeResult.NOT_READY;
		}
	}

	//********************************************************************************************
	// FirmwareVersion
	//********************************************************************************************
	
    @Override
    public void addListener(@NonNull FirmwareVersion.Listener listener) {
    	mFirmwareVersionListeners.add(listener);
    	
    }

    @Override
    public void removeListener(@NonNull FirmwareVersion.Listener listener) {
    	mFirmwareVersionListeners.remove(listener);
    }
    
	//********************************************************************************************
	// ControlPointHelper
	//********************************************************************************************
	
	@Override
	protected void clearListeners() {
        // Empties both sets; workers see the upgrade set emptied too, because they hold the same
        // instance.
        mFirmwareUpgradeListeners.clear();
        mFirmwareVersionListeners.clear();
	}
	
	@Override
	protected void onDeviceConnected() {
		L.i("onDeviceConnected");
		// Base connection handling runs first, then the poller restarts. An existing worker is
		// told afterwards, and the FirmwareVersion capability is registered on every connect.
		super.onDeviceConnected();
		mDeviceInfoRequestPoller.start();
		FCP_Helper worker = getWorker();
		if (worker != null) worker.onDeviceConnected();
		registerCapability(Capability.CapabilityType.FirmwareVersion);
	}

	@Override
	protected void onDeviceNotConnected() {
		L.i("onDeviceNotConnected");
		// Only the revision packet is forgotten. Device info, the DFU packets, the worker and the
		// versions map remain, so after a reconnect outside recovery mode the poller finds device
		// info present and stops at once.
		forgetFirmwareVersion();
		FCP_Helper worker = getWorker();
		if (worker != null) worker.onDeviceNotConnected();
	}

	@Override
	public void processPacket(@NonNull Packet packet) {
		
		// Set only for packets that can decide the worker or change the firmware check; DFU info
		// and bootloader replies leave it false.
		boolean upd = false;
		
		synchronized (lock) {
			
			ProductType sensorType = getObserver().getProductType();
			
			switch (packet.getType()) {
			case DFU4CP_RequestDfuInfoPacket:
				DFU4CP_RequestDfuInfoPacket dfuInfoPacket = (DFU4CP_RequestDfuInfoPacket) packet;
				L.i("processPacket", dfuInfoPacket);
				lock.lastReadDFUInfoPacket = dfuInfoPacket;
				break;
			case DFU4CP_RequestProductInfoPacket:
				DFU4CP_RequestProductInfoPacket productInfoPacket = (DFU4CP_RequestProductInfoPacket) packet;
				L.i("processPacket", productInfoPacket);
				lock.lastReadProductInfoPacket = productInfoPacket;
				upd = true;
				break;
			case FCPR_BootloadVersionPacket:
				FCPR_BootloadVersionPacket bootloadVersionPacket = (FCPR_BootloadVersionPacket) packet;
				if (bootloadVersionPacket.successfull()) {
					L.i("processPacket", bootloadVersionPacket);
				} else {
					L.e("processPacket", bootloadVersionPacket);
				}
				break;
			case FirmwareRevisionPacket:
				// Besides storing the packet, the revision name recomputes the legacy flag, fills
				// the SINGLE_COMPONENT_SYSTEM entry and is posted to FirmwareVersion listeners.
				lock.lastFirmwareRevisionPacket = (FirmwareRevisionPacket) packet;
				String dfuFirmwareRevision = lock.lastFirmwareRevisionPacket.getFirmwareRevisionName();
				
				lock.isLegacyCpmmDevice = isCpmmLegacyDevice(sensorType, dfuFirmwareRevision);
				L.i("processPacket", sensorType, dfuFirmwareRevision,
						"isLegacyCpmmDevice=", lock.isLegacyCpmmDevice);
				lock.firmwareVersions.put(SensorComponent.SINGLE_COMPONENT_SYSTEM, dfuFirmwareRevision);
				notifyFirmwareVersion(dfuFirmwareRevision);
				upd = true;
				break;
			case FCPR_ReadDeviceInfoPacket:
				lock.lastReadDeviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
				upd = true;
				break;
			default:
				break;
			}
			
			// A worker is chosen at most once, because the choice runs only while lock.worker is
			// null and nothing shown resets it; after that, packets only update the stored state.
			if (upd) {
				FCPR_ReadDeviceInfoPacket deviceInfoPacket = lock.lastReadDeviceInfoPacket;
				FirmwareRevisionPacket firmwareRevisionPacket = lock.lastFirmwareRevisionPacket;
				
				// Have we the "deviceInfoPacket" and "firmwareRevisionPacket"
				if (lock.worker == null) {
					if (Features.isFirmwareUpgradeEnabled(sensorType)) {
						// Recovery mode always gets a Gen4 worker in DFU mode and flags its DFU
						// characteristics as received, without waiting for device info.
						if (mIsDfuRecoveryMode) {
							lock.worker = new FCP_HelperGen4(mContext, true, mFcpHelperObserver);
							registerCapability(Capability.CapabilityType.FirmwareUpgrade);
							((FCP_HelperGen4)lock.worker).setDfuCharacteristicsRcvd();
						} else {
							if (deviceInfoPacket != null) {
								if (deviceInfoPacket.successfull()) {
									// Example: a successful reply reporting platform 3 picks Gen3
									// and one reporting 4 picks Gen4 at once. Any other value, or
									// a failed reply, waits until a FirmwareRevisionPacket is
									// stored and then builds Gen2 from both packets.
									final int wbp = deviceInfoPacket.getWahooBluePlatform();
									if (wbp == 3) {
										L.i("processPacket WahooBluePlatform 3 using Gen3 worker");
										lock.worker = new FCP_HelperGen3(mContext, mFcpHelperObserver);
										registerCapability(Capability.CapabilityType.FirmwareUpgrade);
									} else if (wbp == 4) {
										L.i("processPacket WahooBluePlatform", wbp, "using Gen4 worker");
										lock.worker = new FCP_HelperGen4(mContext, false, mFcpHelperObserver);
										registerCapability(Capability.CapabilityType.FirmwareUpgrade);
									} else if (firmwareRevisionPacket == null) {
										// Cant decide yet
									} else {
										L.i("processPacket WahooBluePlatform", wbp, "using Gen2 worker");
										lock.worker = new FCP_HelperGen2(mContext, mFcpHelperObserver, deviceInfoPacket, firmwareRevisionPacket);
										registerCapability(Capability.CapabilityType.FirmwareUpgrade);
									}
								} else if (firmwareRevisionPacket == null) {
									// Cant decide yet
								} else {
									// status is error result
									L.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");
									lock.worker = new FCP_HelperGen2(mContext, mFcpHelperObserver, deviceInfoPacket, firmwareRevisionPacket);
									registerCapability(Capability.CapabilityType.FirmwareUpgrade);
								}
							} else {
								L.v("processPacket no deviceInfoPacket yet");
							}
						}
					} else {
						L.i("processPacket upgrade not enabled");
					}
				}
			}
			
		} // synchronized
		
		// Runs outside the lock and after selection, so a worker created just now also receives
		// the packet that led to its creation.
		FCP_Helper worker = getWorker();
		if (worker != null) worker.processPacket(packet);
		
		// Runs only after the worker has seen the packet, so isFirmwareUpgradeInProgress inside
		// the check reflects it.
		if (upd) checkFirmware();
	}

	/**
	 * Acts only when the current worker is Gen3; a missing worker or a different generation is
	 * logged and ignored.
	 */
	public void setDfuCharacteristicsRcvdGen3() {
		FCP_Helper worker = getWorker();

		if (worker == null) {
			L.e("setDfuCharacteristicsRcvdGen3 no worker");
		} else if (worker instanceof FCP_HelperGen3) {
			L.i("setDfuCharacteristicsRcvdGen3");
			((FCP_HelperGen3)worker).setDfuCharacteristicsRcvd();
		} else {
			L.e("setDfuCharacteristicsRcvdGen3 unexpected worker", worker);
		}
	}

	/**
	 * Same guard as the Gen3 variant, but for a Gen4 worker.
	 */
	public void setDfuCharacteristicsRcvdGen4() {
		FCP_Helper worker = getWorker();

		if (worker == null) {
			L.e("setDfuCharacteristicsRcvdGen4 no worker");
		} else if (worker instanceof FCP_HelperGen4) {
			L.i("setDfuCharacteristicsRcvdGen4");
			((FCP_HelperGen4)worker).setDfuCharacteristicsRcvd();
		} else {
			L.e("setDfuCharacteristicsRcvdGen4 unexpected worker", worker);
		}
	}

	//*************************************************************************************
	// Internals
	//*************************************************************************************
	
	private static class MustLock {
		/**
		 * The DFU info and product info replies are the ones the poller requests in recovery mode;
		 * the product info reply alone drives checkFirmware there.
		 */
		@Nullable DFU4CP_RequestDfuInfoPacket lastReadDFUInfoPacket;
		@Nullable DFU4CP_RequestProductInfoPacket lastReadProductInfoPacket;
		
		/**
		 * Device info and the firmware revision together decide the worker and the firmware check
		 * outside recovery mode.
		 */
		@Nullable FCPR_ReadDeviceInfoPacket lastReadDeviceInfoPacket;
		@Nullable FirmwareRevisionPacket lastFirmwareRevisionPacket;

		/**
		 * Null until processPacket selects one; all access goes through getWorker or the lock.
		 */
		@Nullable FCP_Helper worker;
		
		/**
		 * Only the SINGLE_COMPONENT_SYSTEM key is written, from each FirmwareRevisionPacket.
		 */
		@NonNull final Map<SensorComponent, String> firmwareVersions = new HashMap<>();
		boolean isLegacyCpmmDevice = false;
	}
	
	@Nullable
	private FCP_Helper getWorker() {
		synchronized (lock) {
			return lock.worker;
		}
	}
	
	private void notifyFirmwareUpgradeRequired(final @NonNull String currentFirmwareVersion, 
											   final @NonNull String recommendedVersion) {
		L.v("notifyFirmwareUpgradeRequired", currentFirmwareVersion, recommendedVersion);
		// Skips posting when nobody listens. The set is iterated only when the runnable runs, so a
		// listener added in between is called too.
		if (mFirmwareVersionListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (FirmwareVersion.Listener l : mFirmwareVersionListeners) {
					l.onFirmwareUpgradeRequired(currentFirmwareVersion, recommendedVersion);
				}
			}}
		);
	}

	private void notifyFirmwareVersion(final @NonNull String currentFirmwareVersion) {
		L.v("notifyFirmwareVersion", currentFirmwareVersion);
		if (mFirmwareVersionListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			public void run() {
				for (FirmwareVersion.Listener l : mFirmwareVersionListeners) {
					l.onFirmwareVersion(currentFirmwareVersion);
				}
			}}
		);
	}
	
	/**
	 * After this, getFirmwareVersion and checkFirmware act as if no revision had arrived, until a
	 * new FirmwareRevisionPacket is stored.
	 */
	private void forgetFirmwareVersion() {
		synchronized (lock) {
			lock.lastFirmwareRevisionPacket = null;
		}
	}
	
	/**
	 * Checks the firmware version of the sensor against the available firmware
	 * once the required packets have been received.
	 */
	private void checkFirmware() {
		
		// Returns early when checks are disabled for this product type, or while a worker reports
		// an upgrade running, so no check runs mid-upgrade.
		ProductType productType = getObserver().getProductType();
		
		if (!Features.isFirmwareCheckEnabled(productType)) {
			L.v("checkFirmware check not enabled", productType);
			return;
		} else if (isFirmwareUpgradeInProgress()) {
			L.w("checkFirmware firmware in progress, cannot check");
			return;
		}
		
		FirmwareRevisionPacket firmwareRevisionPacket;
		FCPR_ReadDeviceInfoPacket deviceInfoPacket;
		DFU4CP_RequestProductInfoPacket dfuProductInfoPacket;
		
		// Takes a snapshot of the packets while holding the lock; the checker calls then run
		// without it.
		synchronized (lock) {
			firmwareRevisionPacket = lock.lastFirmwareRevisionPacket;
			deviceInfoPacket = lock.lastReadDeviceInfoPacket;
			dfuProductInfoPacket = lock.lastReadProductInfoPacket;
		}
		
		// Recovery mode needs only product info and forces a check. Otherwise both packets must be
		// present: a successful device info reply is checked with the revision name, and a failed
		// one falls back to a check by product type.
		if (mIsDfuRecoveryMode) {
			if (dfuProductInfoPacket != null) {
				L.i("checkFirmware dfu recovery mode - packets received - using device info");
				mFirmwareChecker.forceCheckFirmwareUsingDeviceInfo(dfuProductInfoPacket);
			} else {
				L.i("checkFirmware still waiting ProductInfoPacket");
			}
		} else {
			if (firmwareRevisionPacket != null && deviceInfoPacket != null) {
				final String firmwareRevisionName = firmwareRevisionPacket.getFirmwareRevisionName();
				if (deviceInfoPacket.successfull()) {
					L.i("checkFirmware required packets received - using device info");
					mFirmwareChecker.checkFirmwareUsingDeviceInfo(deviceInfoPacket, firmwareRevisionName);
				} else {
					L.i("checkFirmware required packets received - using device name");
					mFirmwareChecker.checkFirmwareUsingProductType(firmwareRevisionName);
				}
			} else {
				L.i("checkFirmware still waiting firmwareRevisionPacket", 
						firmwareRevisionPacket != null ? "rcvd" : "wait", 
						"deviceInfoPacket", 
						deviceInfoPacket != null ? "rcvd" : "wait");
			}
		}
	}
	
	/**
	 * Each request names the reply type it expects, and the return value is just the write
	 * result's success flag.
	 */
	private boolean sendDFUInfoRequest() {
		L.i("sendDFUInfoRequest");
		return executeWriteCommand(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT, DFU4CP_RequestDfuInfoPacket.encodeRequest(),
				Packet.Type.DFU4CP_RequestDfuInfoPacket).success();
	}
	
	private boolean sendProductInfoRequest() {
		L.i("sendProductInfoRequest");
		return executeWriteCommand(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT, DFU4CP_RequestProductInfoPacket.encodeRequest(),
				Packet.Type.DFU4CP_RequestProductInfoPacket).success();
	}
	
	private boolean sendGetBootloaderVersion1() {
		L.i("sendGetBootloaderVersion");
		return executeWriteCommand(FCPR_BootloadVersionPacket.encodeRequest(),
				Packet.Type.FCPR_BootloadVersionPacket).success();
	}

	private boolean sendDeviceInfoRequest() {
		L.i("sendDeviceInfoRequest");
		return executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(),
				Packet.Type.FCPR_ReadDeviceInfoPacket).success();
	}

	/**
	 * Example: a KICKR revision that Convert.versionStrToInt turns into 1003025 is legacy, while
	 * 1003026 is not. An unparseable string gives false, as does any product type other than the
	 * three handled.
	 */
	private static boolean isCpmmLegacyDevice(@NonNull ProductType productType, @NonNull String firmwareVersionStr) {
		switch (productType) {
		case KINETIC_IN_RIDE:
			return true; // Kinetic is always legacy
		case WAHOO_KICKR:
		{
			Integer firmwareVersion = Convert.versionStrToInt(firmwareVersionStr);
			if (firmwareVersion != null) {
				return firmwareVersion < 1003026;
			} else {
				L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareVersionStr);
				return false;
			}
		}
		case STAGES_POWER:
		{
			Integer firmwareVersion = Convert.versionStrToInt(firmwareVersionStr);
			if (firmwareVersion != null) {
				return firmwareVersion < 2000022;
			} else {
				L.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareVersionStr);
				return false;
			}
		}
		default:
			return false;
		}
	}
	
}
