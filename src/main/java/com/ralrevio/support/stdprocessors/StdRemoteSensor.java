/*
 * Mirrors one sensor reported by a remote device, keeping its latest BSensorStatus and answering
 * identity, display-name and firmware questions about it. Mutable state (status, stale time,
 * firmware checker and its result) sits in one MustLock object and is read and written only while
 * synchronized on it. The proxy token, proxy sensor id and proxy product type are fixed at
 * construction. The owner refreshes an instance with update and marks it with setStale when it
 * goes missing. isExpired then reports when 10 seconds have passed since the first setStale.
 * matches and existsIn decide whether a status or a local StdSensor describes the same physical
 * sensor, by comparing ANT type and device number or BTLE address and advertising name. A firmware
 * check reports a required upgrade through a local broadcast that the nested Listener receives.
 */
package com.ralrevio.support.stdprocessors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.net.NetworkChecker;
import com.ralrevio.common.util.Convert;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.bolt.BoltSensor;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.resources.ProductTypeResources;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.view.StdFwuUserRequest;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Proxy for a Bolt sensor.
 */
public class StdRemoteSensor {

    private static final String TAG = "StdRemoteSensor";

    /**
     * Doubles as the monitor for all mutable state: every field here is touched only inside
     * synchronized (lock).
     */
    private static class MustLock {

        @NonNull
        BoltSensor.BSensorStatus sensorStatus;

        /**
         * Uptime at which setStale first ran, and null while the sensor is current. update clears
         * it.
         */
        Long staleTimeMs = null;

        /**
         * Assigned when a check starts and not cleared anywhere in this class, so once a check has
         * started, later calls to checkIfFirmwareUpgradeRequired return at once.
         */
        @Nullable
        FirmwareChecker2 firmwareChecker2;

        /**
         * Null until the checker answers. isFirmwareUpgradeRequired reads null as false.
         */
        @Nullable
        Boolean isFirmwareUpgradeRequired;

        MustLock(@NonNull BoltSensor.BSensorStatus sensorStatus) {
            this.sensorStatus = sensorStatus;
        }
    }

    @NonNull
    private final MustLock lock;

    @Nullable
    private final String mProxyAppToken;

    private final int mProxySensorId;

    /**
     * Product type of the proxy itself, not of the remote sensor. getDisplayName uses it only to
     * choose the short-name scheme.
     */
    @NonNull
    private final ProductType mProxyProductType;

    @NonNull
    private final String mTag;

    //
    // Creation & updating
    //

    StdRemoteSensor(@Nullable String proxyAppToken, int proxySensorId,
            @NonNull ProductType productType, @NonNull BoltSensor.BSensorStatus sensorStatus) {
        mProxyAppToken = proxyAppToken; // Nullable
        mProxySensorId = proxySensorId;
        mProxyProductType = productType; // Required

        lock = new MustLock(sensorStatus);

        // Per-instance log tag. A null token appears in it as the text null.
        mTag = TAG + "-" + mProxyAppToken + "-" + mProxySensorId;
    }

    /**
     * Starts at most one check per instance, and only when the firmware and hardware versions are
     * both non-empty, the hardware version parses as an integer and a network is available. Every
     * early return leaves firmwareChecker2 null, so a later call can try again. The result arrives
     * later through the two overridden callbacks.
     */
    public void checkIfFirmwareUpgradeRequired(@NonNull final Context context) {
        synchronized (lock) {
            if (lock.firmwareChecker2 != null) {
                return; // already checking
            }

            final String fwVersion = lock.sensorStatus.getFirmwareVersion();
            final String hwVersion = lock.sensorStatus.getHardwareVersion();

            if (fwVersion.isEmpty() || hwVersion.isEmpty()) {
                Log.i(mTag, "checkIfFirmwareUpgradeRequired not enough info fw=" + fwVersion
                        + " hw=" + hwVersion);
                return;
            }

            // -1 is the parse-failure default, so a hardware version string of -1 is rejected as
            // well.
            int hw = Convert.toInt(hwVersion, -1);

            if (hw == -1) {
                Log.e(mTag, "checkIfFirmwareUpgradeRequired non integer hardwareVersion="
                        + hwVersion);
                return;
            }

            if (!NetworkChecker.isNetworkAvailable(context)) {
                Log.i(mTag, "checkIfFirmwareUpgradeRequired no network");
                return;
            }

            Log.i(mTag, "checkIfFirmwareUpgradeRequired checking fw=" + fwVersion + " hw=" + hw);

            final ProductType productType = lock.sensorStatus.getProductType();

            lock.firmwareChecker2 = new FirmwareChecker2(context, productType) {

                @Override
                protected void onFirmwareUpdateRequired(String currentFw, String updatedFw) {
                    // Only the flag is set under the lock. The notification and broadcast below
                    // run after the lock is released, and the getters they call take the lock
                    // again themselves.
                    synchronized (lock) {
                        Log.i(mTag, "checkIfFirmwareUpgradeRequired onFirmwareUpdateRequired "
                                + currentFw + " " + updatedFw);
                        lock.isFirmwareUpgradeRequired = true;
                    }

                    int remoteSensorId = StdRemoteSensor.this.getRemoteSensorId();

                    // Show the FWU warning notification
                    StdFwuUserRequest.showSensorUpgradeNotif(context, mProxyAppToken,
                            mProxySensorId, remoteSensorId,
                            StdRemoteSensor.this.getDisplayName(context),
                            StdRemoteSensor.this.getProductType());

                    // Broadcast proxied sensor FW required
                    Listener.notifyFirmwareUpdateRequired(context, mProxySensorId, remoteSensorId);
                }

                @Override
                protected void onFirmwareUpToDate() {
                    Log.i(mTag, "checkIfFirmwareUpgradeRequired onFirmwareUpToDate");
                    synchronized (lock) {
                        lock.isFirmwareUpgradeRequired = false;
                    }
                }
            };

            // The returned flag is only logged; it does not change the stored state.
            boolean pendingRequest = lock.firmwareChecker2.checkFirmwareUsingDeviceInfo(fwVersion,
                    hw);

            Log.i(mTag, "checkIfFirmwareUpgradeRequired checkFirmwareUsingDeviceInfo "
                    + ToString.ok(pendingRequest));
        }
    }

    //
    // Getters
    //

    /**
     * See {@link #matches(StdSensor)}
     *
     * @return StdSensor from sensors which matches this sensor (or null if no match).
     */
    @Nullable
    public StdSensor existsIn(@NonNull Collection<StdSensor> sensors) {
        // Returns the first match in the collection's iteration order.
        for (StdSensor sensor : sensors) {
            if (matches(sensor)) {
                return sensor;
            }
        }

        return null;
    }

    @NonNull
    public List<BoltSensor.BANTSensorId> getBANTSensorIds() {
        // The status is read under the lock, but the list is taken from it after the lock is
        // released.
        return getBSensorStatus().getBANTSensorIds();
    }

    @Nullable
    public BoltSensor.BBTLESensorId getBBTLESensorId() {
        synchronized (lock) {
            List<BoltSensor.BBTLESensorId> list = lock.sensorStatus.getBBTLESensorIds();
            // Only the first BTLE id is returned; an empty list gives null.
            if (list.size() > 0) {
                return list.get(0);
            }

        }
        return null;
    }

    @NonNull
    public List<BoltSensor.BBTLESensorId> getBBTLESensorIds() {
        return getBSensorStatus().getBBTLESensorIds();
    }

    @NonNull
    public BoltSensor.BSensorStatus getBSensorStatus() {
        BoltSensor.BSensorStatus sensorStatus;

        synchronized (lock) {
            sensorStatus = lock.sensorStatus;
        }
        return sensorStatus;
    }

    /**
     * @return a SensorConnectionState related clients to know what to display to the user.
     */
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        synchronized (lock) {
            return lock.sensorStatus.getConnectionState();
        }
    }

    /**
     * Sensors can have a tag (aka display name, aka nickname) set in StdCfgManager data base.
     *
     * @param context used to get ProductTypeResources.
     *
     * @return the sensors tag "My Tickr!" or a default product type name like "TICKR".
     */
    @NonNull
    public String getDisplayName(@NonNull Context context) {
        // A custom name stored for this token and remote sensor id takes priority. An empty stored
        // name, or a null token, falls back to product names.
        if (mProxyAppToken != null) {
            // Check StdCfgManager database for custom name
            final String sensorDisplayName = StdCfgManager.get().getSensorDisplayName(
                    mProxyAppToken, getRemoteSensorId());

            if (!sensorDisplayName.isEmpty()) {
                return sensorDisplayName;
            }
        }

        // The branch depends on the proxy's product type, but the name itself comes from the
        // remote sensor's product type.
        if (mProxyProductType == ProductType.WAHOO_ELEMNT_MINI) {
            return getMiniProductTypeName(context, getProductType());
        } else {
            return ProductTypeResources.getName(context, getProductType());
        }
    }

    @NonNull
    public ProductType getProductType() {
        synchronized (lock) {
            return lock.sensorStatus.getProductType();
        }
    }

    public int getRemoteSensorId() {
        synchronized (lock) {
            return lock.sensorStatus.getSensorId();
        }
    }

    public int getRssi() {
        synchronized (lock) {
            return lock.sensorStatus.getRssi();
        }
    }

    public boolean isAvailable() {
        synchronized (lock) {
            return lock.sensorStatus.isAvailable();
        }
    }

    /**
     * @return true if this remote sensor has been stale for more than 10 seconds.
     */
    public boolean isExpired() {
        synchronized (lock) {
            if (lock.staleTimeMs == null) {
                return false;
            } else {
                // Counts from the first setStale since the last update, with 10000 ms as the
                // expiry.
                return TimePeriod.upTimeHasElapsed(lock.staleTimeMs, 10000L);
            }
        }
    }

    public boolean isFirmwareUpgradeRequired() {
        synchronized (lock) {
            return lock.isFirmwareUpgradeRequired != null && lock.isFirmwareUpgradeRequired;
        }
    }

    public boolean isPaired() {
        synchronized (lock) {
            return lock.sensorStatus.isPaired();
        }
    }

    /**
     * @return true if this sensor is "the same" as the remote sensor. "the same" IMPLIES match on
     *         ANY of the following : 1) same sensorId 2) matching ANTSensorId 3) matching
     *         BBTLESensorId
     */
    public boolean matches(@NonNull BoltSensor.BSensorStatus sensorStatus) {
        // Checked in this order: the sensor id; then any pair of ANT ids with equal type and
        // device number; then any pair of BTLE ids whose address and advertising name both match
        // ignoring case. Example: when the ids differ but both lists hold an ANT id with the same
        // type and device number, the result is true.
        if (getRemoteSensorId() == sensorStatus.getSensorId()) {
            return true; // match sensorId
        }

        // match ANTSensorId
        for (BoltSensor.BANTSensorId newBantSensorId : sensorStatus.getBANTSensorIds()) {
            for (BoltSensor.BANTSensorId existingBantSensorId : getBANTSensorIds()) {
                if (newBantSensorId.getANTSensorType() == existingBantSensorId.getANTSensorType()
                        && newBantSensorId.getDeviceNumber() == existingBantSensorId
                                .getDeviceNumber()) {
                    Log.v(mTag, "matches " + newBantSensorId + " " + existingBantSensorId);
                    return true;
                }
            }
        }

        // match BBTLESensorId
        for (BoltSensor.BBTLESensorId newBbtleSensorId : sensorStatus.getBBTLESensorIds()) {
            for (BoltSensor.BBTLESensorId existingBbtleSensorId : getBBTLESensorIds()) {
                // A matching address alone is not enough; the advertising name must match too.
                if (newBbtleSensorId.getMachAddress().equalsIgnoreCase(
                        existingBbtleSensorId.getMachAddress())) {
                    if (newBbtleSensorId.getAdvertisingName().equalsIgnoreCase(
                            existingBbtleSensorId.getAdvertisingName())) {
                        Log.v(mTag, "matches " + newBbtleSensorId + " " + existingBbtleSensorId);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * @return true if this sensor "matches the remote sensor"
     */
    public boolean matches(@NonNull StdSensor sensor) {
        // Checks each connection param of the local sensor against this remote sensor's ids, and
        // one match in any param is enough. Params that are neither ANT nor BTLE are skipped.
        for (ConnectionParams cp : sensor.getConnectionParamsSet().getConnectionParams()) {
            if (cp instanceof ANTConnectionParams) {
                ANTConnectionParams antcp = (ANTConnectionParams) cp;

                for (BoltSensor.BANTSensorId bAntSensorId : getBANTSensorIds()) {
                    if (antcp.getANTSensorType() == bAntSensorId.getANTSensorType()) {
                        if (antcp.getDeviceNumber() == bAntSensorId.getDeviceNumber()) {
                            Log.v(mTag, "matches " + antcp + " " + bAntSensorId);
                            return true;
                        }
                    }
                }
            } else if (cp instanceof BTLEConnectionParams) {
                BTLEConnectionParams btlecp = (BTLEConnectionParams) cp;

                for (BoltSensor.BBTLESensorId bbtleSensorId : getBBTLESensorIds()) {
                    String cpAddress = btlecp.getBluetoothDevice().getAddress();
                    String bAddress = bbtleSensorId.getMachAddress();
                    // The local address may be null and is checked before comparing. The remote
                    // address is the argument, so a null there simply makes equalsIgnoreCase
                    // return false.
                    if (cpAddress != null && cpAddress.equalsIgnoreCase(bAddress)) {
                        String cpName = btlecp.getName();
                        String bName = bbtleSensorId.getAdvertisingName();
                        if (cpName.equalsIgnoreCase(bName)) {
                            Log.v(mTag, "matches " + btlecp + " " + bbtleSensorId);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Mark as stale. Starts the expiry timer used by isExpired().
     */
    public void setStale() {
        synchronized (lock) {
            // Only the first call starts the timer. Repeated calls keep the original time, so
            // expiry is not pushed back.
            if (lock.staleTimeMs == null) {
                lock.staleTimeMs = TimePeriod.upTimeMs();
            }
        }
    }

    @Override
    public String toString() {
        synchronized (lock) {
            return "StdRemoteSensor [" + lock.sensorStatus + "]";
        }
    }

    /**
     * @param sensorStatus
     *
     * @return true if the sensor was stale or its sensorId changed
     */
    boolean update(@NonNull BoltSensor.BSensorStatus sensorStatus) {
        synchronized (lock) {
            // Example: a stale instance updated with the same sensor id returns true, and a fresh
            // instance updated with the same id returns false. A different id always returns true.
            // In every case the new status replaces the old one and the stale mark is cleared.
            boolean changeDetected = lock.staleTimeMs != null
                    || lock.sensorStatus.getSensorId() != sensorStatus.getSensorId();

            lock.sensorStatus = sensorStatus;
            lock.staleTimeMs = null;

            return changeDetected;
        }
    }

    /**
     * Returns null when the address is invalid, no adapter exists or no device is obtained.
     * Otherwise it builds params using the advertising name as the name.
     */
    @Nullable
    public static BTLEConnectionParams createCp(@NonNull BoltSensor.BBTLESensorId bbtleSensorId,
            @NonNull HardwareConnectorTypes.SensorType sensorType) {
        // BluetoothAdapter.checkBluetoothAddress accepts only upper-case hex digits, so the
        // address is upper-cased before the check and the lookup.
        String machAddress = bbtleSensorId.getMachAddress().toUpperCase(Locale.US);

        if (!BluetoothAdapter.checkBluetoothAddress(machAddress)) {
            Log.e(TAG, "createCp invalid machAddress=" + machAddress);
            return null;
        }

        BTAdapter btAdapter = BTAdapter.getDefaultAdapter();

        if (btAdapter == null) {
            Log.e(TAG, "createCp no btAdapter");
            return null;
        }

        BluetoothDevice bd = btAdapter.getRemoteDevice(machAddress);

        if (bd == null) {
            Log.e(TAG, "createCp no bluetoothDevice " + bbtleSensorId);
            return null;
        }

        return new BTLEConnectionParams(bbtleSensorId.getAdvertisingName(), bd, sensorType);
    }

    /**
     * True when any remote sensor in the collection matches the local sensor under
     * matches(StdSensor).
     */
    public static boolean existsIn(@NonNull Collection<StdRemoteSensor> sensors,
            @NonNull StdSensor sensor) {
        for (StdRemoteSensor existingSensor : sensors) {
            if (existingSensor.matches(sensor)) {
                return true;
            }
        }

        return false;
    }

    private static String getMiniProductTypeName(@NonNull Context context,
            @NonNull ProductType productType) {
        // First maps the listed product types to fixed short labels. An unlisted type logs a
        // warning and falls through to a mapping by sensor type. Anything still unmapped,
        // including a null sensor type, uses the product type's resource name.
        switch (productType) {
        case WAHOO_TICKR:
            return "TICKR";
        case WAHOO_TICKR_X:
            return "TICKR X";
        case WAHOO_BLUESC:
            return "BlueSC";
        case WAHOO_BLUEHR:
            return "HEARTRATE";
        case WAHOO_RPM:
            return "CADENCE";
        case WAHOO_RPM_SPEED:
            return "SPEED";
        case WAHOO_TICKR_RUN:
            return "TICKR RUN";
        default:
            Log.w(TAG, "getMiniProductTypeName unexpected productType " + productType);
            break;
        }

        HardwareConnectorTypes.SensorType sensorType = productType.getSensorType();

        if (sensorType == null) {
            return ProductTypeResources.getName(context, productType);
        }

        // Example: an unlisted product type whose sensor type is BIKE_POWER gets POWER, while one
        // whose sensor type is not listed here gets its resource name.
        switch (sensorType) {
        case BIKE_POWER:
            return "POWER";
        case BIKE_SPEED_CADENCE:
            return "SPEED & CADENCE";
        case BIKE_SPEED:
            return "SPEED";
        case BIKE_CADENCE:
            return "CADENCE";
        case HEARTRATE:
            return "HEARTRATE";
        default:
            return ProductTypeResources.getName(context, productType);
        }
    }

    /**
     * Receives the local broadcast sent by notifyFirmwareUpdateRequired. Subclasses override
     * onFirmwareUpgradeRequired to react to it.
     */
    public static class Listener extends LocalIntentListener {

        private static final String PREFIX = TAG + ".";

        /**
         * Action name prefixed with the outer class tag; populateFilter and
         * notifyFirmwareUpdateRequired both use it.
         */
        private static final String FIRMWARE_UPGRADE_REQUIRED = PREFIX + "FIRMWARE_UPGRADE_REQUIRED";

        /**
         * Notifies that a StdSensor proxying for a BoltSensor requires a firmware upgrade.
         */
        protected void onFirmwareUpgradeRequired(int proxySensorId, int remoteSensorId) {
            // override me to receive event
        }

        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(FIRMWARE_UPGRADE_REQUIRED);
        }

        @Override
        protected final void onReceive(@NonNull String intentAction, @NonNull Intent intent) {
            // Both extras default to -1 when missing, and a negative id drops the intent after
            // logging.
            final int sensorId = intent.getIntExtra("proxySensorId", -1);
            if (sensorId < 0) {
                Log.e(TAG, "onReceive no sensorId");
                return;
            }

            switch (intentAction) {
            case FIRMWARE_UPGRADE_REQUIRED:
                final int remoteSensorId = intent.getIntExtra("remoteSensorId", -1);
                if (remoteSensorId < 0) {
                    Log.e(TAG, "onReceive no remoteSensorId " + sensorId);
                    return;
                }

                onFirmwareUpgradeRequired(sensorId, remoteSensorId);
                break;
            }
        }

        /**
         * Private, yet callable from the outer class. It sends the action with the proxy and
         * remote sensor ids under the extra keys that onReceive reads.
         */
        private static void notifyFirmwareUpdateRequired(@NonNull Context context, int sensorId,
                int remoteSensorId) {
            final Intent intent = new Intent(FIRMWARE_UPGRADE_REQUIRED);
            intent.putExtra("proxySensorId", sensorId);
            intent.putExtra("remoteSensorId", remoteSensorId);
            sendLocalBroadcast(context, intent);
        }
    }
}
