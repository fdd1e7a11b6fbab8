/*
 * Gathers the device's firmware revision name and numeric hardware revision from device-info
 * packets. Once both are known and the caller has set a product type, it builds a FirmwareChecker2
 * and runs one upgrade check. The checker's callback records the recommended version and tells
 * listeners. Listeners also hear of each firmware revision as it arrives. checkFirmware runs only
 * when a revision packet is processed, so setProductType must be called before the last of those
 * packets arrives, or the check waits for another packet. All of this state lives in ML and is
 * read and written under its lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.device.HardwareRevisionPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirmwareVersionHelper extends CharacteristicHelper implements FirmwareVersion {

    @NonNull private static final String TAG = "FirmwareVersionHelper";

    /**
     * Lock and holder for every field that the packet handler, the checker callback and the
     * getters share.
     */
    @NonNull private final MustLock ML = new MustLock();

    private static class MustLock {
        /**
         * Null until a FirmwareRevisionPacket arrives; checkFirmware waits while it is null.
         */
        @Nullable String firmwareVersion = null;
        /**
         * Null until checkFirmware has built it; once it is set, later calls to checkFirmware
         * return at once.
         */
        @Nullable FirmwareChecker2  firmwareChecker;
        /**
         * -1 means no hardware revision has been parsed yet, and checkFirmware waits while it
         * holds that value.
         */
        int hardwareVersion = -1;
        /**
         * Stays null unless the checker reports that a newer version exists.
         */
        String recommendedVersion;
        ProductType productType;
    }

    @NonNull private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    @NonNull private final Context mContext;

    public FirmwareVersionHelper(@NonNull Context context, @NonNull Observer observer) {
        super(observer);

        mContext = context;
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    /**
     * @return Firmware version name
     */
    @Nullable @Override // FirmwareVersion
    public String getFirmwareVersion() {
        synchronized (ML) {
            return ML.firmwareVersion;
        }
    }

    /**
     * This function returns firmware versions for different sensor components that are reported by
     * a device.
     *
     * @return version information mapped by component type.
     */
    @NonNull
    @Override // FirmwareVersion
    public Map<SensorComponent, String> getFirmwareVersions() {
        // Returns a new empty map on every call; this helper does not track versions per
        // component.
        return new HashMap<>();
    }

    /**
     * @return Recommended firmware version name or {@code null} if current firmware is recommended
     */
    @Nullable @Override // FirmwareVersion
    public String getRecommendedFirmwareVersion() {
        synchronized (ML) {
            return ML.recommendedVersion;
        }
    }

    @Override // FirmwareVersion
    public boolean isFirmwareUpgradeRequired() {
        synchronized (ML) {
            // False until both the checker and the firmware version exist; after that, an upgrade
            // is required when the checker's isFirmwareUpgradeRequired returns a non-null value
            // for the current version.
            return (ML.firmwareChecker != null && ML.firmwareVersion != null) ?  ML.firmwareChecker.isFirmwareUpgradeRequired(ML.firmwareVersion) != null : false;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        final Packet.Type packetType = packet.getType();
        switch (packetType) {
            case FirmwareRevisionPacket:
                synchronized (ML) {
                    FirmwareRevisionPacket frp = (FirmwareRevisionPacket) packet;
                    ML.firmwareVersion = frp.getFirmwareRevisionName();
                    // Listeners are called directly on the packet thread while ML is held, not
                    // posted to a handler.
                    notifyFirmwareVersion(ML.firmwareVersion);
                    // Re-run on every firmware packet, but it does nothing once the checker
                    // exists, so the check is made at most once.
                    checkFirmware();
                }
                break;

            case HardwareRevisionPacket:
                synchronized (ML) {
                    HardwareRevisionPacket hrp = (HardwareRevisionPacket) packet;
                    String hardwareRevision = hrp.getHardwareRevision();
                    try {
                        // A revision such as "3" is stored as 3. A revision of "-1" would parse,
                        // but it leaves the field at its "not yet" value, so the check keeps
                        // waiting.
                        ML.hardwareVersion = Integer.parseInt(hardwareRevision);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "processPacket unparseable hardwareRevision=" + hardwareRevision);
                        // This break leaves the switch and the synchronized block, so
                        // checkFirmware is skipped and hardwareVersion keeps its earlier value.
                        break;
                    }
                    checkFirmware();
                }
                break;

            default:
                break;
        }
    }

    @Override // FirmwareVersion
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Only stored here; it takes effect the next time a revision packet triggers checkFirmware.
     */
    public void setProductType(@NonNull ProductType productType) {
        Log.v(TAG, "setProductType", productType);
        synchronized (ML) {
            ML.productType = productType;
        }
    }

    /* (non-Javadoc)
     * @see com.ralrevio.connector.conn.characteristics.CharacteristicHelper#clearListeners()
     */
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /* (non-Javadoc)
     * @see com.ralrevio.connector.conn.characteristics.CharacteristicHelper#onDeviceConnected()
     */
    @Override
    protected void onDeviceConnected() {
        // The capability is registered as soon as the device connects, before any revision packet
        // has been received.
        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    /**
     * Runs only when the checker has not been built and the firmware version, hardware version and
     * product type are all known; each missing input makes it return early without changing state.
     */
    private void checkFirmware() {
        synchronized (ML) {
            if (ML.firmwareChecker != null) {
                // Already done
                return;
            }
            if (ML.firmwareVersion == null) {
                // Waiting on firmware version
                Log.v(TAG, "checkFirmware waiting on firmwareVersion");
                return;
            }
            if (ML.hardwareVersion == -1) {
                // Waiting on hardware version
                Log.v(TAG, "checkFirmware waiting on hardwareVersion");
                return;
            }
            if (ML.productType == null) {
                // Waiting on product type
                Log.w(TAG, "checkFirmware forgot to set productType");
                // Logged as a warning because the product type comes only from a caller of
                // setProductType, never from the device.
                return;
            }
                Log.v(TAG, "checkFirmware", ML.productType, "fw="+ML.firmwareVersion, "hw="+ML.hardwareVersion);
                Log.v(TAG, ">> FirmwareChecker2 checkFirmwareUsingDeviceInfo in checkFirmware");

                // The checker's update callback is overridden to keep the newer version for
                // getRecommendedFirmwareVersion and to tell listeners about it.
                ML.firmwareChecker = new FirmwareChecker2(mContext, ML.productType) {
                    @Override
                    protected void onFirmwareUpdateRequired(String currentVersion, String newerVersion) {
                        Log.v(TAG, "<< FirmwareChecker2 onFirmwareUpdateRequired in checkFirmware", currentVersion, newerVersion);
                        // Java monitors are reentrant, so this works whether the callback arrives
                        // during checkFirmwareUsingDeviceInfo on the same thread or later on
                        // another thread.
                        synchronized (ML) {
                            ML.recommendedVersion = newerVersion;
                        }
                        // Listeners are notified after the lock is released.
                        notifyFirmwareUpgradeRequired(currentVersion, newerVersion);
                    }
                };

                // Run the check using the reported firmware and hardware versions
                ML.firmwareChecker.checkFirmwareUsingDeviceInfo(ML.firmwareVersion, ML.hardwareVersion);
        }
    }

    private void notifyFirmwareUpgradeRequired(@NonNull String currentFirmwareVersion,
                                               @NonNull String recommendedFirmwareVersion) {
        Log.v(TAG, "notifyFirmwareUpgradeRequired", currentFirmwareVersion, recommendedFirmwareVersion);

        if (mListeners.isEmpty()) {
            return;
        }

        // Listeners are called synchronously on whatever thread invoked the checker callback.
        for (Listener listener : mListeners) {
            listener.onFirmwareUpgradeRequired(currentFirmwareVersion, recommendedFirmwareVersion);
        }
    }

    private void notifyFirmwareVersion(@NonNull String firmwareVersion) {
        Log.v(TAG, "notifyFirmwareVersion", firmwareVersion);

        if (mListeners.isEmpty()) {
            return;
        }

        for (Listener listener : mListeners) {
            listener.onFirmwareVersion(firmwareVersion);
        }
    }

    @Nullable
    @Override
    public String getFirmwareVersion(@NonNull SensorComponent component) {
        // Always null; per-component versions are not kept by this helper.
        return null;
    }

    @Nullable
    @Override
    public String getFirmwareDescription(String version) {
        // Always null; no descriptions are available here.
        return null;
    }
}
