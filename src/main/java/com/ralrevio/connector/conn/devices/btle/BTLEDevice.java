/*
 * Wraps one Bluetooth LE peripheral as a BaseDevice: BTLEGattSM does the GATT work, and this class
 * turns its callbacks into packets and characteristic helpers. init starts the connection; when
 * characteristics are discovered, every helper except the connection helper is disabled, then one
 * is re-enabled or created for each characteristic group found. Notifications and reads share one
 * decode path into processPacket. Helpers reach the device through one shared observer object. An
 * exclusive mode, guarded by a lock on a single client id, lets one client choose which
 * characteristics notify until it releases, when per-product defaults are restored.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorCfg;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ActivityControl_Helper;
import com.ralrevio.connector.conn.characteristics.ActivityDownload_Helper;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CalibrationStatusHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.Conn_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.GenericCadenceHelper;
import com.ralrevio.connector.conn.characteristics.GenericGradeHelper;
import com.ralrevio.connector.conn.characteristics.GenericPowerHelper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.Headwind_Helper;
import com.ralrevio.connector.conn.characteristics.KickrAdvanced_Helper;
import com.ralrevio.connector.conn.characteristics.KickrCfgHelper;
import com.ralrevio.connector.conn.characteristics.KickrSerialCheckHelper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.RunCalib_Helper;
import com.ralrevio.connector.conn.characteristics.SpinDownAdvancedHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.XMotion_Helper;
import com.ralrevio.connector.conn.characteristics.bolt.BCfgHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFileHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFitHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BNotifHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BSensorHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BShareHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWifiHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWorkoutHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEControlHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEMeasurementHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEProgramNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FESensorInputHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FETypeHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEUserDataControlPointHelper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declared final, so the helper wiring below cannot be overridden. All reads, writes, notification
 * changes, connects and disconnects go through mBTLEGattSM; the helper registry, the observer and
 * the connection params are held by BaseDevice.
 */
public final class BTLEDevice extends BaseDevice {

    /**
     * Built once in the constructor as "BTLEDevice:" followed by the connection name, so a
     * connection named "X" logs under "BTLEDevice:X"; the inner classes and TAG() use the same
     * value.
     */
    @NonNull
    private final String TAG;

    /**
     * The same object passed to super, kept here with its concrete type so the product type and
     * the Bluetooth device can be read without a cast.
     */
    @NonNull
    private final BTLEConnectionParams mBTLEConnectionParams;

    /**
     * Owns the connection and its command queue. Created in the constructor with mBTLEGattSMParent
     * as its callback target, which is how discovery, reads, notifications, errors and RSSI
     * readings come back into this class.
     */
    @NonNull
    private final BTLEGattSM mBTLEGattSM;

    /**
     * Serves both as the monitor for the synchronized blocks and as the box holding the current
     * exclusive-mode owner, so every read and write of the owner id happens under the same lock.
     */
    private class MustLock {
        /**
         * Compared with equals, so a client must release with an id equal to the one it requested
         * with.
         */
        String exclusiveModeClientId = null; // Null implies not in exclusive mode
    }

    /**
     * Only the owner check and assignment run inside synchronized blocks on this object; the
     * notification commands queued afterwards in requestExclusiveMode and releaseExclusiveMode are
     * queued after the lock is released.
     */
    @NonNull
    private final MustLock exclusiveModeLock = new MustLock();

    //////////////////////////////////////////////////////////////////////
    // BaseDevice Impl

    @SuppressLint("SdCardPath")
    public BTLEDevice(@NonNull Context context, @NonNull BTLEConnectionParams params, @NonNull BaseDevice.Observer observer) {
        // mBTLEGattSMParent and mCharacteristicHelperObserver are field initializers, so Java runs
        // them after this super call and before the lines below; that is why mBTLEGattSMParent is
        // already non-null when passed to the state machine, even though it is declared further
        // down.
        super(context, params, observer);

        final String name = params.getName();
        TAG = "BTLEDevice:" + name;

        mBTLEConnectionParams = params;

        final BluetoothDevice bluetoothDevice = params.getBluetoothDevice();
        // A new HardwareConnectorCfg is built from the context for each device and handed to the
        // state machine; this class keeps no other reference to it.
        final HardwareConnectorCfg cfg = new HardwareConnectorCfg(context);
        mBTLEGattSM = new BTLEGattSM(mBTLEGattSMParent, cfg, bluetoothDevice, name);

        final ProductType productType = params.getProductType();

        // Only the first three product types ask for a larger MTU; every other product type keeps
        // the state machine's default packet size, which getMaxPacketSize reports. The request is
        // made here, before init calls connect.
        switch (productType) {
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
                mBTLEGattSM.requestLargeMtu();
                break;

            case WAHOO_ELEMNT_RIVAL: {
                // For this product type the large MTU is requested by default; when
                // FileHelper.isSdRootFileExists returns true for cfg_rnnr_no_mtu, the request is
                // skipped.
                boolean doRequestLargeMtu = true; // DEFAULT

                if (FileHelper.isSdRootFileExists("cfg_rnnr_no_mtu")) {
                    Log.v(TAG, "BTLEDevice cfg_rnnr_no_mtu cfg found");
                    doRequestLargeMtu = false;
                }

                if (doRequestLargeMtu) {
                    mBTLEGattSM.requestLargeMtu();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns the state machine's int result unchanged; isPacketTypeQueued is the read-only way to
     * test for pending commands of a packet type without removing them.
     */
    public int clearCmdsWithPacketType(@NonNull Packet.Type packetType) {
        Log.i(TAG, "clearCmdsWithPacketType", packetType);
        return mBTLEGattSM.clearCmdsWithPacketType(packetType);
    }

    @Override
    public void disconnect() {
        // Set to true when a firmware upgrade is cancelled or a shutdown is sent below; when true,
        // the state machine disconnect is postponed, otherwise it runs at once.
        boolean delayDisconnect = false;

        // The helper is looked up by class, so with no firmware helper registered nothing is
        // cancelled; an upgrade not in progress is also left alone and does not delay the
        // disconnect.
        final FCP_HelperManager firmwareUpgradeHelper = getFirmwareControlPointHelper();
        if (firmwareUpgradeHelper != null) {
            if (firmwareUpgradeHelper.isFirmwareUpgradeInProgress()) {
                Log.w(TAG, "disconnect firmware upgrade in progress, cancel and delay disconnect");
                firmwareUpgradeHelper.cancelFirmwareUpgrade();

                delayDisconnect = true;
            }
        }

        // Clears the display helper's update queue when that helper is registered; this step never
        // delays the disconnect.
        final RFLKT_Helper rflktHelper = getCharacteristicHelper(RFLKT_Helper.class);
        if (rflktHelper != null) {
            rflktHelper.clearUpdateQueue();
        }

        // For this single product type a shutdown is sent through the connection control point
        // helper and the disconnect is delayed; if that helper was never created, no shutdown is
        // sent and this branch adds no delay.
        if (getProductType() == ProductType.TIMEX_M054) {
            final WCCP_Helper wccpHelper = getCharacteristicHelper(WCCP_Helper.class);
            if (wccpHelper != null) {
                Log.w(TAG, "disconnect device is timex, send shutdown and delay disconnect");
                wccpHelper.sendShutdown();
                delayDisconnect = true;
            }
        }

        Log.i(TAG, "disconnect delayDisconnect=", delayDisconnect);

        if (delayDisconnect) {
            Log.i(TAG, "disconnect delaying disconnect");
            // The handler is labelled and the runnable is posted with a fixed delay of 10000;
            // nothing keeps a reference to the handler or runnable, so this class cannot cancel
            // the pending disconnect once posted.
            final Handler handler = Handler.main("BTLEDevice-delayDisconnect");

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, "disconnect delay complete");
                    // Calls the state machine directly, not disconnect() again, so the firmware
                    // and shutdown checks above are not repeated when the delay ends.
                    mBTLEGattSM.disconnect();
                }
            }, 10000);

        } else {
            Log.i(TAG, "disconnect");
            mBTLEGattSM.disconnect();
        }
    }

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Reports the state machine's view directly; BaseDevice learns of changes through
        // onDeviceConnectionStateChanged in the Parent implementation below.
        return mBTLEGattSM.getSensorConnectionState();
    }

    /**
     * Returns null when no firmware helper is registered; otherwise whatever that helper's
     * getFirmwareChecker returns.
     */
    @Nullable
    public FirmwareChecker2 getFirmwareChecker() {
        final FCP_HelperManager fwuHelper = getFirmwareControlPointHelper();
        if (fwuHelper != null) {
            return fwuHelper.getFirmwareChecker();
        }

        return null;
    }

    @Nullable
    public FCP_HelperManager getFirmwareControlPointHelper() {
        // A firmware helper exists only after discovery created one, either for the firmware
        // control point or for the second DFU characteristic pair.
        return getCharacteristicHelper(FCP_HelperManager.class);
    }

    /**
     * Helpers read this through the shared observer's getMaxPacketSize when sizing their writes.
     */
    public int getMaxPacketSize() {
        return mBTLEGattSM.getMaxPacketSize();
    }

    @Override
    public void init() {
        Log.i(TAG, "init");

        // connect is started before any helper exists; the connection helper registered next is
        // the only helper present until onCharacteristicsDiscovered runs, and it is the one helper
        // discovery never disables.
        mBTLEGattSM.connect();

        // Create and register the connection helper, then register its capability.
        final Conn_Helper connHelper = new Conn_Helper(mCharacteristicHelperObserver);
        registerHelper(connHelper);
        // registerCapability is called after registerHelper, so the helper is already in the
        // registry when its capability is registered.
        connHelper.registerCapability();
    }

    public void interrupt(@NonNull String reason) {
        Log.i(TAG, "interrupt", reason);
        // The reason is logged here and passed unchanged to the state machine, which decides what
        // is interrupted.
        mBTLEGattSM.interrupt(reason);
    }

    public boolean isConnected() {
        return mBTLEGattSM.isConnected();
    }

    public boolean isPacketTypeQueued(@NonNull Packet.Type packetType) {
        // Read-only counterpart of clearCmdsWithPacketType: asks whether a command with this
        // packet type is still waiting in the state machine's queue.
        return mBTLEGattSM.isPacketTypeQueued(packetType);
    }

    @NonNull
    public BTLEQueueResult queueRead(@NonNull BTLECharacteristic.Type characteristicType) {
        // The queue methods return a BTLEQueueResult instead of throwing; the exclusive-mode code
        // checks success() to learn whether a command was accepted into the queue.
        return mBTLEGattSM.queueRead(characteristicType);
    }

    @NonNull
    public BTLEQueueResult queueSetNotif(@NonNull BTLECharacteristic.Type characteristicType, boolean enable) {
        // enable=true maps to NOTIF and false to DISABLE; this method never asks for indications,
        // which in this class only onCharacteristicsDiscovered requests.
        return mBTLEGattSM.queueSetNotif(characteristicType, enable ? BTLECommandSetNotifType.NOTIF : BTLECommandSetNotifType.DISABLE);
    }

    @NonNull
    public BTLEQueueResult queueWrite(@NonNull BTLECharacteristic.Type characteristicType,
                                      @NonNull byte[] data, @NonNull Packet.Type packetType, int index) {
        // index and packetType go to the state machine with the data; the packet type is what
        // clearCmdsWithPacketType and isPacketTypeQueued later match against.
        return mBTLEGattSM.queueWrite(characteristicType, data, packetType, index);
    }

    /**
     * Release is refused, with an analytics error naming both ids, when no client holds exclusive
     * mode or a different client holds it; in either case notification settings are left untouched
     * and false is returned.
     */
    public boolean releaseExclusiveMode(@NonNull String exclusiveModeClientId) {
        synchronized (exclusiveModeLock) {
            if ((exclusiveModeLock.exclusiveModeClientId == null)
                    || !exclusiveModeLock.exclusiveModeClientId.equals(exclusiveModeClientId)) {

                GoogleAnalytics.error(getContext(), "BTLEGatt", "releaseExclusiveMode",
                        "Invalid client: existing", exclusiveModeLock.exclusiveModeClientId,
                        ", requesting", exclusiveModeClientId);
                return false;

            } else {
                Log.i(TAG, "releaseExclusiveMode", exclusiveModeClientId);
                // The owner is cleared here, inside the lock; the notification reset below is
                // queued after the lock is released.
                exclusiveModeLock.exclusiveModeClientId = null;
            }
        }

        // The reset returns notifications to the per-product default: a characteristic ends up
        // notifying only if requiresNotification is true for this product type, whatever the
        // exclusive client had enabled.
        final ProductType productType = getBtleConnectionParams().getProductType();
        final Set<BTLECharacteristic.Type> all = mBTLEGattSM.getAll();

        // Two passes over the same set, so every disable is queued before any enable. Example with
        // all = {A, B, C} where only B requires notification: DISABLE is queued for A and C, then
        // NOTIF for B.
        for (BTLECharacteristic.Type characteristicType : all) {
            if (characteristicType.requiresNotification(productType)) {
                // Always enabled, handled below
            } else {
                // A failed queue attempt is only logged with its OK or FAILED text; the loop
                // continues and the method still returns true.
                final boolean success = queueSetNotif(characteristicType, false).success();
                Log.ve(TAG, success, "releaseExclusiveMode queueSetNotif", characteristicType, "DISABLE", success ? "OK" : "FAILED");
            }
        }

        for (BTLECharacteristic.Type characteristicType : all) {
            if (characteristicType.requiresNotification(productType)) {
                // Always enabled
                final boolean success = queueSetNotif(characteristicType, true).success();
                Log.ve(TAG, success, "releaseExclusiveMode queueSetNotif", characteristicType, "ENABLE", success ? "OK" : "FAILED");
            } else {
                // Do nothing
            }
        }

        return true;
    }

    /**
     * Ensure only the specified characteristicTypes are notifying.
     *
     * @return true if request was accepted.
     */
    public boolean requestExclusiveMode(String exclusiveModeClientId,
                                        @NonNull BTLECharacteristic.Type... characteristicTypes) {
        // A second request with the current owner's id returns true at once and queues nothing, so
        // its characteristicTypes are ignored until the owner releases and requests again.
        synchronized (exclusiveModeLock) {
            if (exclusiveModeLock.exclusiveModeClientId != null) {
                if (exclusiveModeLock.exclusiveModeClientId.equals(exclusiveModeClientId)) {
                    Log.w(TAG, "requestExclusiveMode", exclusiveModeClientId, "already exclusive");
                    return true;

                } else {
                    // A different owner blocks the request; false is returned before any
                    // notification setting is touched.
                    Log.e(TAG, "requestExclusiveMode cannot enter",
                            exclusiveModeClientId, "busy with", exclusiveModeLock.exclusiveModeClientId);
                    return false;
                }
            }

            Log.i(TAG, "requestExclusiveMode", exclusiveModeClientId);
            // Once the id is recorded the rest of the method cannot fail: it returns true whatever
            // the individual queue results are.
            exclusiveModeLock.exclusiveModeClientId = exclusiveModeClientId;
        }

        // Membership is tested with List.contains, an equals scan; duplicates in the varargs
        // change nothing, and listed types not in the state machine's set are ignored because both
        // loops walk only that set.
        final List<BTLECharacteristic.Type> types = Arrays.asList(characteristicTypes);

        final Set<BTLECharacteristic.Type> all = mBTLEGattSM.getAll();

        // Example: all = {A, B, C}, characteristicTypes = (B). The first pass queues DISABLE for A
        // and C; the second queues NOTIF for B. With no types given, every characteristic in the
        // set is disabled and none enabled.
        for (BTLECharacteristic.Type characteristicType : all) {
            if (types.contains(characteristicType)) {
            } else {
                final boolean success = queueSetNotif(characteristicType, false).success();
                Log.ve(TAG, success, "requestExclusiveMode queueSetNotif", characteristicType, "DISABLE", success ? "OK" : "FAILED");
            }
        }

        for (BTLECharacteristic.Type characteristicType : all) {
            if (types.contains(characteristicType)) {
                final boolean success = queueSetNotif(characteristicType, true).success();
                Log.ve(TAG, success, "requestExclusiveMode queueSetNotif", characteristicType, "ENABLE", success ? "OK" : "FAILED");
            } else {
                // Do nothing
            }
        }

        return true;
    }

    public void setCharChangeImminent(@NonNull String reason) {
        Log.i(TAG, "setCharChangeImminent", reason);
        // The reason is logged and forwarded; this class does nothing else with it.
        mBTLEGattSM.setCharChangeImminent(reason);
    }

    //////////////////////////////////////////////////////////////////////
    // Helpers

    @NonNull
    @Override
    protected String TAG() {
        // Returns the tag built in the constructor, so BaseDevice code uses the same per-device
        // tag as this class.
        return TAG;
    }

    @Override
    protected void onSensorConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState state) {
        // super runs first so BaseDevice has handled the new state before analytics is told; only
        // connected states are reported, disconnected ones are not.
        super.onSensorConnectionStateChanged(state);

        if (state.isConnected()) {
            GoogleAnalytics.btConnected(getContext(), getProductType());
        }
    }

    @NonNull
    BTLEConnectionParams getBtleConnectionParams() {
        // Package-private accessor for the concrete params; releaseExclusiveMode reads the product
        // type through it.
        return mBTLEConnectionParams;
    }

    /**
     * Private, so helpers reach it only through the observer's sendGetRssi; returns whether the
     * RSSI read was queued, and the reading itself arrives later in onReadRemoteRssi.
     */
    private boolean sendGetRssi() {
        return mBTLEGattSM.queueReadRssi();
    }

    //////////////////////////////////////////////////////////////////////
    // CharacteristicHelper.Observer Impl

    private class CharacteristicHelperObserver implements CharacteristicHelper.Observer, Conn_Helper.Observer, FCP_HelperManager.Observer {

        @NonNull
        @Override
        public BTLEDevice getBtleDevice() {
            // Gives helpers the device itself, so they can call its public queue, firmware and
            // exclusive-mode methods.
            return BTLEDevice.this;
        }

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType type) {
            // These observer methods forward to the enclosing device or to its BaseDevice observer
            // and keep no state, so one instance is shared by every helper.
            return BTLEDevice.this.getCurrentCapability(type);
        }

        @Override
        public int getMaxPacketSize() {
            return BTLEDevice.this.getMaxPacketSize();
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return BTLEDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return BTLEDevice.this.isConnected();
        }

        @Override
        public void onFirmwareUpgradeRequired(@NonNull String currentVersion, @NonNull String requiredVersion) {
            // Both upward events pass this device as the source, so the BaseDevice observer can
            // tell which device raised them.
            BTLEDevice.this.getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, requiredVersion);
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType type) {
            BTLEDevice.this.getObserver().onNewCapabilityDetected(BTLEDevice.this, type);
        }

        @Override
        public boolean sendGetRssi() {
            // Goes through getBtleDevice to reach the private sendGetRssi of the outer instance.
            return getBtleDevice().sendGetRssi();
        }
    }

    /**
     * A field initializer, so it exists before the constructor body and before init registers the
     * first helper with it.
     */
    @NonNull
    private final CharacteristicHelperObserver mCharacteristicHelperObserver = new CharacteristicHelperObserver();

    //////////////////////////////////////////////////////////////////////
    // BTLEGattSM.Parent Impl

    @NonNull
    private final BTLEGattSM.Parent mBTLEGattSMParent = new BTLEGattSM.Parent() {

        //////////////////////////////////////////////////////////////////////
        // Discovery

        @NonNull
        @Override
        public Context getContext() {
            // The state machine reaches the context and discovery only through these methods;
            // isDiscovering and startDiscovery are scoped to the BTLE network type, while
            // stopDiscovery passes just the listener.
            return BTLEDevice.this.getContext();
        }

        @Override
        public boolean isDiscovering() {
            return getObserver().isDiscovering(HardwareConnectorTypes.NetworkType.BTLE);
        }

        @NonNull
        @Override
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener listener) {
            return getObserver().startDiscovery(listener, HardwareConnectorTypes.NetworkType.BTLE);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener listener) {
            getObserver().stopDiscovery(listener);
        }

        //////////////////////////////////////////////////////////////////////
        // Poll

        @Override
        public void onConnectedPoll(long pollCount) {
            // No Impl
        }

        //////////////////////////////////////////////////////////////////////
        // GATT

        @Override
        public void onCharacteristicChanged(@NonNull BTLECharacteristic.Type characteristicType, @NonNull byte[] data) {
            // Notifications and reads both go through processCharacteristic, so a value decodes
            // the same way whichever path delivered it.
            processCharacteristic(characteristicType, data);
        }

        // False unless a firmware helper is registered and reports a legacy device; it is looked
        // up for each measurement, so it follows the helper state at the time the bytes arrive.
        private boolean isLegacyCpmmDevice() {
            boolean legacy = false;

            final FCP_HelperManager firmwareUpgradeHelper = getCharacteristicHelper(FCP_HelperManager.class);
            if (firmwareUpgradeHelper != null) {
                legacy = firmwareUpgradeHelper.isLegacyCpmmDevice();
            }

            return legacy;
        }

        private void processCharacteristic(@NonNull BTLECharacteristic.Type characteristicType, @NonNull byte[] data) {
            // Empty payloads are dropped with a warning before any decode, so the Packet factories
            // never receive a zero-length array.
            if (data.length == 0) {
                Log.w(TAG, "processCharacteristic 0 length packet", characteristicType);
                return;
            }

            // Starts null and is set by exactly one of the two factories below.
            Packet packet = null;

            // The power measurement characteristic is the only type decoded with extra context,
            // the legacy flag; every other type goes to the generic Packet.create.
            if (characteristicType == BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT) {
                packet = Packet.create_CPMM_Packet(data, isLegacyCpmmDevice());

            } else {
                packet = Packet.create(characteristicType, data);
            }

            // A null packet is logged with its raw bytes and not forwarded; only non-null packets
            // reach onPacketReceived and then processPacket.
            if (packet != null) {
                Log.v(TAG, "Packet.create", characteristicType, packet, Arrays.toString(data));
                onPacketReceived(packet);
            } else {
                Log.e(TAG, "Packet.create FAILED", characteristicType, Arrays.toString(data));
            }
        }

        @Override
        public void onCharacteristicRead(@NonNull BTLECharacteristic.Type characteristicType, boolean success, @Nullable byte[] data) {

            // A failed read is logged only at verbose level and ignored, and a successful read
            // with null data is logged as an error; only success with data is decoded, and
            // zero-length data is still dropped by processCharacteristic.
            if (!success) {
                Log.v(TAG, "onCharacteristicRead", characteristicType, "FAILED");
                return;

            } else if (data == null) {
                Log.e(TAG, "onCharacteristicRead", characteristicType, "no data");
                return;

            } else {
                processCharacteristic(characteristicType, data);
            }
        }

        // Write results are not acted on here; the exclusive-mode code sees only whether commands
        // were queued, not whether they completed.
        @Override
        public void onCharacteristicWrite(@NonNull BTLECharacteristic.Type characteristicType, boolean success) {
            // No Impl
        }

        // Notification-setting results are likewise ignored, so a characteristic whose enable
        // failed on the device gets no retry from this class.
        @Override
        public void onSetNotifResult(@NonNull BTLECharacteristic.Type characteristicType, boolean ok) {
            // No Impl
        }

        // Handles one discovery result in a fixed order: queue notification settings and reads,
        // disable existing helpers, then re-enable or create a helper for each characteristic
        // group found. The set passed in is modified when both file-transfer characteristics are
        // present.
        @Override
        public void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> set) {
            Log.d(TAG, "<< onCharacteristicsDiscovered", set.size());

            // && short-circuits, so removal happens only when BOLT_FILE is present. Because the
            // set itself loses BOLT_FIT, the notification loop and the switch below never see it,
            // and its helper, disabled below, is neither re-enabled nor created.
            if (set.contains(BTLECharacteristic.Type.BOLT_FILE)
                    && set.remove(BTLECharacteristic.Type.BOLT_FIT)) {
                // When BOLT_FILE is present, BOLT_FIT is ignored
                Log.i(TAG, "onCharacteristicsDiscovered BOLT_FILE found, ignoring BOLT_FIT ");
            }

            // Always enable all known notify characteristics
            for (BTLECharacteristic.Type type : set) {
                // Indication takes precedence: a type that requires indication gets INDIC even if
                // it would also need notification; types needing neither get no command.
                if (type.requiresIndicate()) {
                    mBTLEGattSM.queueSetNotif(type, BTLECommandSetNotifType.INDIC);
                } else if (type.requiresNotification(getProductType())) {
                    mBTLEGattSM.queueSetNotif(type, BTLECommandSetNotifType.NOTIF);
                }
            }

            // Always read all known readable characteristics
            for (BTLECharacteristic.Type type : mBTLEGattSM.getReadableCharTypes()) {
                // The readable types are taken from mBTLEGattSM, not from the discovered set, and
                // a read is queued for each.
                mBTLEGattSM.queueRead(type);
            }

            // Always send GET_RSSI
            mBTLEGattSM.queueReadRssi();

            final Context context = getContext();
            // Every existence check below uses this map from copyHelpers, while new helpers are
            // added with registerHelper.
            final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> charHelperMap = copyHelpers();

            //////////////////////////////////////////////////////////////////////
            /// Disable all characteristic CharacteristicHelpers (except Conn helper).
            for (CharacteristicHelper helper : charHelperMap.values()) {
                // The connection helper from init is the one helper kept enabled across discovery;
                // every other helper is disabled here and returns only if its characteristics
                // appear in this set.
                if (helper instanceof Conn_Helper) continue;
                helper.disable();
            }
            //////////////////////////////////////////////////////////////////////

            //////////////////////////////////////////////////////////////////////
            /// Ensure a RFLKT_Helper exists if the required characteristics are available.

            final boolean displayControlPoint = set.contains(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
            final boolean dataTransferControlPoint = set.contains(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT);

            // Both display characteristics are needed; with only one, a warning logs which are
            // present and nothing is created or re-enabled, so an existing display helper stays
            // disabled.
            if (displayControlPoint && dataTransferControlPoint) {
                CharacteristicHelper characteristicHelper = charHelperMap.get(RFLKT_Helper.class);
                if (characteristicHelper != null) {
                    Log.i(TAG, "onCharacteristicsDiscovered special RFLKT helper already exists");
                    characteristicHelper.enable();

                } else {
                    Log.i(TAG, "onCharacteristicsDiscovered special RFLKT helper created");
                    characteristicHelper = new RFLKT_Helper(mCharacteristicHelperObserver,
                            BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                            BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, context);
                    registerHelper(characteristicHelper);
                }

            } else if (displayControlPoint || dataTransferControlPoint) {
                Log.w(TAG, "onCharacteristicsDiscovered insufficient characteristics for RFLKT", displayControlPoint, dataTransferControlPoint);
            } else {
                // Not a RFLKT device
            }
            //////////////////////////////////////////////////////////////////////

            //////////////////////////////////////////////////////////////////////
            /// Ensure a Batt_Helper exists if the required characteristics are available.

            final boolean hasBatteryLevel = set.contains(BTLECharacteristic.Type.BATTERY_LEVEL);
            final boolean hasBatteryLevelState = set.contains(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
            final boolean hasBatteryPowerState = set.contains(BTLECharacteristic.Type.BATTERY_POWER_STATE);

            // Any one of the three battery characteristics is enough. The battery helper is the
            // only one here given the state machine itself as well as the observer.
            if (hasBatteryLevel || hasBatteryLevelState || hasBatteryPowerState) {
                CharacteristicHelper characteristicHelper = charHelperMap.get(Batt_Helper.class);
                if (characteristicHelper != null) {
                    Log.i(TAG, "onCharacteristicsDiscovered special battery helper already exists");
                    characteristicHelper.enable();

                } else {
                    Log.i(TAG, "onCharacteristicsDiscovered special battery helper created");
                    characteristicHelper = new Batt_Helper(mCharacteristicHelperObserver, mBTLEGattSM);
                    registerHelper(characteristicHelper);
                }
            }
            //////////////////////////////////////////////////////////////////////

            //////////////////////////////////////////////////////////////////////
            /// Ensure a DeviceInfo_Helper exists.

            CharacteristicHelper characteristicHelper = charHelperMap.get(DeviceInfo_Helper.class);
            // The device info helper is ensured on every discovery whatever the set holds; a new
            // one receives the connection params id as its local address and the device itself.
            if (characteristicHelper != null) {
                Log.i(TAG, "onCharacteristicsDiscovered special device info helper already exists");
                characteristicHelper.enable();

            } else {
                Log.i(TAG, "onCharacteristicsDiscovered special device info helper created");
                final String localDeviceAddress = getConnectionParams().getId();
                characteristicHelper = new DeviceInfo_Helper(getContext(), localDeviceAddress, mCharacteristicHelperObserver, BTLEDevice.this);
                registerHelper(characteristicHelper);
            }
            //////////////////////////////////////////////////////////////////////

            //////////////////////////////////////////////////////////////////////
            /// Ensure a firmware helper exists if the required characteristics are available.

            final boolean nordicDfuCp = set.contains(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT);
            final boolean nordicDfuPacket = set.contains(BTLECharacteristic.Type.NORDIC_DFU_PACKET);

            // First DFU pair: an existing firmware helper, even one just disabled above, is told
            // the characteristics arrived; with none registered, the observer gets
            // BTLE_UNEXPECTED_DFU_DEVICE and no helper is created. Within this call the creating
            // cases come later, so a helper here comes from an earlier discovery.
            if (nordicDfuCp && nordicDfuPacket) {
                FCP_HelperManager firmwareUpgradeHelper = getFirmwareControlPointHelper();

                if (firmwareUpgradeHelper != null) {
                    firmwareUpgradeHelper.setDfuCharacteristicsRcvdGen3();

                } else {
                    Log.e(TAG, "onCharacteristicsDiscovered nordic dfu characteristics received, but no firmware helper found");
                    getObserver().onDeviceError(BTLEDevice.this, HardwareConnectorEnums.SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
                }

            } else if (nordicDfuCp || nordicDfuPacket) {
                // Only one characteristic of the pair present: logged as an error, with no helper
                // change and no observer error.
                Log.e(TAG, "onCharacteristicsDiscovered only one nordic dfu characteristic received", nordicDfuCp, nordicDfuPacket);

            } else {
                // Not a DFU enabled device
            }

            final boolean wahooDfuCp = set.contains(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT);
            final boolean wahooDfuPacket = set.contains(BTLECharacteristic.Type.WAHOO_DFU_PACKET);

            // Second DFU pair: unlike the first, a missing firmware helper is created here, with
            // true as its second constructor argument; the firmware control point case in the
            // switch passes false.
            if (wahooDfuPacket && wahooDfuCp) {
                FCP_HelperManager firmwareUpgradeHelper = getFirmwareControlPointHelper();

                if (firmwareUpgradeHelper != null) {
                    firmwareUpgradeHelper.setDfuCharacteristicsRcvdGen4();

                } else {
                    firmwareUpgradeHelper = new FCP_HelperManager(context, true, mCharacteristicHelperObserver);
                    registerHelper(firmwareUpgradeHelper);
                }

            } else if (wahooDfuPacket || wahooDfuCp) {
                Log.e(TAG, "onCharacteristicsDiscovered only one wahoo dfu characteristic received", wahooDfuCp, wahooDfuPacket);

            } else {
                // Not a DFU enabled device
            }
            //////////////////////////////////////////////////////////////////////

            //////////////////////////////////////////////////////////////////////
            /// Ensure BTLE firmware debug i/f exists if the required characteristics are available.

            final boolean firmwareControlPoint = set.contains(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
            final boolean firmwareDebug = set.contains(BTLECharacteristic.Type.FIRMWARE_DEBUG);

            // Both firmware debug characteristics are needed; unlike the display and DFU pairs,
            // having only one is not logged.
            if (firmwareControlPoint && firmwareDebug) {
                characteristicHelper = charHelperMap.get(FD_Helper.class);
                if (characteristicHelper != null) {
                    Log.i(TAG, "onCharacteristicsDiscovered special FD_Helper already exists");
                    characteristicHelper.enable();

                } else {
                    Log.i(TAG, "onCharacteristicsDiscovered special FD_Helper created");
                    characteristicHelper = new FD_Helper(mCharacteristicHelperObserver,
                            BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, BTLECharacteristic.Type.FIRMWARE_DEBUG);
                    registerHelper(characteristicHelper);
                }
            } else {
                // Not a FIRMWARE_DEBUG capable device
            }
            //////////////////////////////////////////////////////////////////////

            for (BTLECharacteristic.Type characteristicType : set) {
                // Each case follows one pattern: re-enable the helper found in the map, or create
                // and register a new one. Types with no case fall to default and get no helper.
                switch (characteristicType) {

                    //////////////////////////////////////////////////////////////////////
                    /// CPMM Create a CPMM_Helper if it does not exist.
                    case CYC_POWER_METER_MEASUREMENT: {
                        // Takes only the observer; decoding of this characteristic's packets uses
                        // the legacy flag in processCharacteristic.
                        characteristicHelper = charHelperMap.get(CPMM_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new CPMM_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// CSCM Create a CSCM_Helper if it does not exist.
                    case CYC_SPEED_CADENCE_MEASUREMENT: {
                        characteristicHelper = charHelperMap.get(CSCM_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new CSCM_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// CPMCPS Create a CPMCPS_Helper if it does not exist.
                    case CYC_POWER_METER_CONTROL_POINT: {
                        characteristicHelper = charHelperMap.get(CPMCPS_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new CPMCPS_Helper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// FCP Create a FCP_HelperManager if it does not exist.
                    case FIRMWARE_CONTROL_POINT: {
                        // Looked up in the map rather than with getFirmwareControlPointHelper; a
                        // helper created here is what the DFU checks above find on the next
                        // discovery.
                        characteristicHelper = charHelperMap.get(FCP_HelperManager.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FCP_HelperManager(context, false, mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// CPMCPW Create the KICKR control point helpers if they do not exist.
                    case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
                        // Five helpers share this one control point; each is checked and created
                        // on its own, so a missing one is added even when the others already
                        // exist.
                        characteristicHelper = charHelperMap.get(CPMCPW_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new CPMCPW_Helper(mCharacteristicHelperObserver, context);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(SpinDownAdvancedHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();
                        } else {
                            characteristicHelper = new SpinDownAdvancedHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(CalibrationStatusHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();
                        } else {
                            characteristicHelper = new CalibrationStatusHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(KickrCfgHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();
                        } else {
                            characteristicHelper = new KickrCfgHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(KickrSerialCheckHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();
                        } else {
                            characteristicHelper = new KickrSerialCheckHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }

                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// KICKR Advanced Create a KickrAdvanced_Helper if it does not exist.
                    case WAHOO_ADVANCED_TRAINER_CONTROL_POINT: {
                        characteristicHelper = charHelperMap.get(KickrAdvanced_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new KickrAdvanced_Helper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.WAHOO_ADVANCED_TRAINER_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// HRM Create a HRM_Helper if it does not exist.
                    case HEARTRATE_MEASUREMENT: {
                        // The heart-rate helper is also ensured by the fitness-equipment
                        // measurement case below; both cases look it up by the same class in the
                        // same map.
                        characteristicHelper = charHelperMap.get(HRM_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new HRM_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// WCCP Create an WCCP_Helper if it does not exist.
                    case WAHOO_CONNECTION_CONTROL_POINT: {
                        characteristicHelper = charHelperMap.get(WCCP_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new WCCP_Helper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }
                    //////////////////////////////////////////////////////////////////////

                    //////////////////////////////////////////////////////////////////////
                    /// RSCM Create an RSCM_Helper if it does not exist.

                    case RUN_SPEED_CADENCE_MEASUREMENT: {
                        characteristicHelper = charHelperMap.get(RSCM_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new RSCM_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    //////////////////////////////////////////////////////////////////////
                    /// MAM, DT and XMotion Create MAM_Helper, DT_Helper and XMotion_Helper if they do not exist.

                    case MOTION_ANALYSIS_MEASUREMENT:
                    // Two measurement types share one case and the same three helpers, so either
                    // one alone sets up all three.
                    case TICKRX_MOTION_ANALYSIS_CUMULATIVE: {

                        characteristicHelper = charHelperMap.get(MAM_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new MAM_Helper(context, mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(DT_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new DT_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(XMotion_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new XMotion_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    //////////////////////////////////////////////////////////////////////
                    /// AD & RunCalib & AC Create ActivityDownload_Helper, RunCalib_Helper and ActivityControl_Helper if they do not exist.

                    case TICKRX_CONTROL_POINT: {

                        // Three helpers share this control point case; two are given the control
                        // point type, the third only the observer.
                        characteristicHelper = charHelperMap.get(ActivityDownload_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();
                        } else {
                            characteristicHelper = new ActivityDownload_Helper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(RunCalib_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();
                        } else {
                            characteristicHelper = new RunCalib_Helper(context, mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(ActivityControl_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new ActivityControl_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    //////////////////////////////////////////////////////////////////////
                    /// WAHOO ENV Create BaromHelper and TempHelper helpers if they do not exist.

                    case DISPLAY_WAHOO_ENVIRONMENTAL: {
                        // One characteristic yields two helpers, BaromHelper and TempHelper, both
                        // built from the observer alone.
                        characteristicHelper = charHelperMap.get(BaromHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BaromHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(TempHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new TempHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    //////////////////////////////////////////////////////////////////////
                    /// BOLT Create helpers if they do not exist.

                    case BOLT_WIFI: {
                        characteristicHelper = charHelperMap.get(BWifiHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BWifiHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case BOLT_SENSOR: {
                        characteristicHelper = charHelperMap.get(BSensorHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BSensorHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case BOLT_CFG: {
                        characteristicHelper = charHelperMap.get(BCfgHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BCfgHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case BOLT_SHARE: {
                        characteristicHelper = charHelperMap.get(BShareHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BShareHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case BOLT_WORKOUT: {
                        characteristicHelper = charHelperMap.get(BWorkoutHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BWorkoutHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    // Reached only when BOLT_FILE was absent, since otherwise this type was
                    // removed from the set before the loop.
                    case BOLT_FIT: {
                        characteristicHelper = charHelperMap.get(BFitHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BFitHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case BOLT_FILE: {
                        characteristicHelper = charHelperMap.get(BFileHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BFileHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case BOLT_NOTIF: {
                        characteristicHelper = charHelperMap.get(BNotifHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new BNotifHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.BOLT_NOTIF);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    //////////////////////////////////////////////////////////////////////
                    /// GC FE Create helpers if they do not exist.

                    case GYMCONN_FE_MEASUREMENT: {
                        // The measurement characteristic brings six helpers: its own, the
                        // heart-rate helper and the four Generic helpers, all built from the
                        // observer alone.
                        characteristicHelper = charHelperMap.get(FEMeasurementHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FEMeasurementHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(HRM_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new HRM_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(GenericSpeedHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new GenericSpeedHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(GenericPowerHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new GenericPowerHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(GenericCadenceHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new GenericCadenceHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }

                        characteristicHelper = charHelperMap.get(GenericGradeHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new GenericGradeHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    // The remaining fitness-equipment cases map one characteristic to one helper;
                    // the control point and sensor input helpers also receive their characteristic
                    // type.
                    case GYMCONN_FE_STATE: {
                        characteristicHelper = charHelperMap.get(FEStateHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FEStateHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_STATE_NAME: {
                        characteristicHelper = charHelperMap.get(FEStateNameHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FEStateNameHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_TYPE: {
                        characteristicHelper = charHelperMap.get(FETypeHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FETypeHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_PROGRAM_NAME: {
                        characteristicHelper = charHelperMap.get(FEProgramNameHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FEProgramNameHelper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT: {
                        characteristicHelper = charHelperMap.get(FESensorInputHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FESensorInputHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.GYMCONN_FE_SENSOR_MEASUREMENT_INPUT);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_USER_DATA_CONTROL_POINT: {
                        characteristicHelper = charHelperMap.get(FEUserDataControlPointHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FEUserDataControlPointHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    case GYMCONN_FE_CONTROL_CONTROL_POINT: {
                        characteristicHelper = charHelperMap.get(FEControlHelper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new FEControlHelper(mCharacteristicHelperObserver,
                                    BTLECharacteristic.Type.GYMCONN_FE_CONTROL_CONTROL_POINT);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    //////////////////////////////////////////////////////////////////////
                    /// WAHOO HEADWIND Create a Headwind_Helper if it does not exist.
                    case WAHOO_HEADWIND_CONTROL_POINT: {
                        // The last mapped case; its helper takes only the observer.
                        characteristicHelper = charHelperMap.get(Headwind_Helper.class);
                        if (characteristicHelper != null) {
                            characteristicHelper.enable();

                        } else {
                            characteristicHelper = new Headwind_Helper(mCharacteristicHelperObserver);
                            registerHelper(characteristicHelper);
                        }
                        break;
                    }

                    // Unmapped types still had notification settings and reads queued above; they
                    // only get no helper.
                    default:
                        break;
                }
            }
        }

        @Override
        public void onDeviceConnectionStateChanged(@NonNull HardwareConnectorEnums.SensorConnectionState connectionState) {
            Log.d(TAG, "<< onDeviceConnectionStateChanged", connectionState);
            // Routed through onSensorConnectionStateChanged so every state change from the state
            // machine reaches BaseDevice and, when connected, analytics.
            onSensorConnectionStateChanged(connectionState);
        }

        @Override
        public void onDeviceError(@NonNull HardwareConnectorEnums.SensorConnectionError sensorConnectionError) {
            Log.w(TAG, "<< onDeviceError", sensorConnectionError);
            // Passed to the BaseDevice observer with this device as source, the same call the
            // discovery handler uses for its DFU error.
            getObserver().onDeviceError(BTLEDevice.this, sensorConnectionError);
        }

        public void onPacketReceived(@NonNull Packet packet) {
            // Called by processCharacteristic to hand each decoded packet to
            // BaseDevice.processPacket.
            BTLEDevice.this.processPacket(packet);
        }

        @Override
        public void onReadRemoteRssi(int rssi) {
            Log.d(TAG, "<< onReadRemoteRssi", rssi);

            // The RSSI is stored on the connection params before the connection helper is told, so
            // the helper sees params already updated.
            BTLEDevice.this.getConnectionParams().setRssi(rssi);

            final Conn_Helper connectionHelper = BTLEDevice.this.getCharacteristicHelper(Conn_Helper.class);

            // With no connection helper registered, the value is only stored on the params.
            if (connectionHelper != null) {
                connectionHelper.onRssi(rssi);
            }
        }

    };
}
