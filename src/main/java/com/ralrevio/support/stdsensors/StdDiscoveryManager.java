/*
 * Keeps hardware sensor discovery running on each network type while at least one client holds a
 * StdDiscoveryWakeLock, and stops it when none remain. startDiscovery and stopDiscovery change the
 * lock map in ML, which also holds the last result code per network and the shared discovery start
 * time; every access to these is inside synchronized (ML). refreshTargetState runs on each lock
 * change, on each enable-setting change and on each poll. It compares each network's wanted state
 * (locks held, network enabled, start delay elapsed) with HardwareConnectorManager and starts or
 * stops that network. It records result codes and broadcasts through Listener when overall
 * discovery flips. Devices reported by the hardware listener are registered with StdSensorManager
 * only while locks are held and canBeDiscovered allows them.
 */
package com.ralrevio.support.stdsensors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.Prefs;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.Features;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.HardwareConnectorManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.annotation.OverridingMethodsMustInvokeSuper;

public class StdDiscoveryManager extends StdManager {

    @NonNull private static final Logger L = new Logger("StdDiscoveryManager");

    /* @formatter:off */

    static {  Features.enable("d50cf831-acf6-4762-bcb9-497e9e8de369"); }

    /**
     * Groups the discovery state that is only touched while holding the monitor of ML, so lock
     * changes, result codes and the start time stay consistent with each other.
     */
    private static class MustLock {
        /**
         * Maps each registered lock to the up-time when it was added; checkClearWakelocks ages
         * locks from this value, and registering the same lock again resets it.
         */
        @NonNull final Map<StdDiscoveryWakeLock, Long> discoveryWakeLocks = new HashMap<>();
        /**
         * Last result code per network type; a missing entry means no attempt was recorded or that
         * network's discovery was stopped.
         */
        final Map<NetworkType, DiscoveryResultCode> discoveryResults = new EnumMap<>(NetworkType.class);
        /**
         * Up-time when refreshTargetState first saw an enabled network while locks were held; -1
         * means unset, and start delays are counted from here for all networks.
         */
        long discoveryStartTimeMs = -1;
    }

    @NonNull private final MustLock ML = new MustLock();

    @NonNull private final HardwareConnectorManager.Listener mHardwareConnectorManagerListener = new HardwareConnectorManager.Listener() {

        // Drops the device if its connection params can't be found or no lock is held. Otherwise
        // it registers the params, or passes the device id to unregisterCp when canBeDiscovered
        // rejects it.
        @Override protected void onDeviceDiscovered(@NonNull String deviceId) {
            HardwareConnectorManager hardwareConnectorManager = HardwareConnectorManager.get();

            ConnectionParams cp = hardwareConnectorManager.getDiscoveredConnectionParams(deviceId);

            if (cp == null) {
                L.e("<< HardwareConnectorManager onDeviceDiscovered cp not found for", deviceId);
                return;
            }

            // Holding ML keeps the empty-lock check and the register or unregister call together,
            // so a concurrent stopDiscovery can't slip in between them.
            synchronized (ML) {
                if (ML.discoveryWakeLocks.isEmpty()) {
                    L.e("<< HardwareConnectorManager onDeviceDiscovered unexpected discovery result", cp);
                    return;
                }

                StdSensorManager sensorManager = StdSensorManager.get();

                if (canBeDiscovered(cp)) {
                    L.i("<< HardwareConnectorManager onDeviceDiscovered", cp);
                    sensorManager.registerCp(cp);

                } else {
                    L.w("<< HardwareConnectorManager onDeviceDiscovered discovery disallowed un-registering", cp);
                    sensorManager.unregisterCp(deviceId);
                }
            }
        }

        // Lost devices are unregistered whether or not any lock is held.
        @Override protected void onDiscoveredDeviceLost(@NonNull String deviceId) {
            L.i("<< HardwareConnectorManager onDiscoveredDeviceLost", deviceId);

            StdSensorManager sensorManager = StdSensorManager.get();
            sensorManager.unregisterCp(deviceId);
        }
    };

    /**
     * Stores one boolean per network under the key "enabled-" plus the network code, read by
     * isNetworkTypeEnabled and written by setNetworkTypeEnabled.
     */
    @NonNull private final Prefs mPrefs;

    /**
     * If this value is greater than 0 then a WakeLock to continue discovery for this many seconds will be
     * added when the last WakeLock is removed.
     */
    private static int sDiscoveryDelayedStopTimeSec = 0;

    /**
     * The max age is recomputed on every expiry check, so a later change to the delay also changes
     * when an already added delayed-stop lock expires. Example: 30 s gives 30000 ms.
     */
    @NonNull public static final StdDiscoveryWakeLock DISCOVERY_WAKE_LOCK_DELAYED_STOP = new StdDiscoveryWakeLock() {
        @Nullable @Override public Long getMaxAgeMs() {
            return sDiscoveryDelayedStopTimeSec * 1000L;
        }

        @Override public String toString() {
            return "StdDiscoveryManager-DelayedStop";
        }
    };

    /**
     * Takes effect at the next stopDiscovery that removes the last lock; 0 or less means discovery
     * stops as soon as the last lock goes.
     */
    public static void setDiscoveryDelayedStopTimeSec(int discoveryDelayedStopTimeSec) {
        sDiscoveryDelayedStopTimeSec = discoveryDelayedStopTimeSec;
    }

    /**
     * If this value is not null only sensors with supported types will be discovered. Default is null.
     */
    @Nullable private static StdSensorQuery sSupportedSensorTypes = null;

    /**
     * Checked by canBeDiscovered for each device reported afterwards; null lets every device
     * through this filter.
     */
    public static void setSupportedSensorTypes(@Nullable StdSensorQuery supportedSensorTypes) {
        sSupportedSensorTypes = supportedSensorTypes;
    }

    /**
     * Returns null when no code is recorded for that network.
     */
    @Nullable public DiscoveryResultCode getLastDiscoveryResultCode(@NonNull NetworkType networkType) {
        synchronized (ML) {
            return ML.discoveryResults.get(networkType);
        }
    }

    /**
     * Built while holding ML so the result reflects one consistent set of codes.
     */
    @NonNull public DiscoveryResult getLastDiscoveryResult() {
        synchronized (ML) {
            return new DiscoveryResult(ML.discoveryResults);
        }
    }

    /**
     * True only when the ANT network passes isNetworkTypeEnabled, which includes the ANT hardware
     * being ready.
     */
    public boolean isAntSupported() {
        return isNetworkTypeEnabled(NetworkType.ANT);
    }

    /**
     * Reports only whether this lock is registered and not yet expired, not whether hardware is
     * actually discovering.
     */
    public boolean isDiscovering(StdDiscoveryWakeLock discoveryWakeLock) {
        synchronized (ML) {
            return ML.discoveryWakeLocks.containsKey(discoveryWakeLock);
        }
    }

    /**
     * @return whether discovering.
     * @see #isDiscovering(NetworkType)
     */
    public boolean isDiscovering() {
        return HardwareConnectorManager.get().isDiscovering();
    }

    public boolean isDiscovering(@NonNull NetworkType networkType) {
        return HardwareConnectorManager.get().isDiscovering(networkType);
    }

    /**
     * For ANT types the ANT connector state is checked, not that of networkType itself, and an
     * unready connector wins over any stored setting. Without a stored value, ANT and BTLE default
     * to enabled and all others to disabled. Example: SIM with nothing stored returns false.
     */
    public boolean isNetworkTypeEnabled(@NonNull NetworkType networkType) {
        boolean defaultEnabled = false;

        if (networkType.isAnt()) {
            if (Features.isEnabled(17)) {
                return false;
            }

            if (!HardwareConnectorManager.get().getHardwareConnectorState(NetworkType.ANT).ready()) {
                return false;
            }

            // Default for ANT is enabled
            defaultEnabled = true;
        }

        if (networkType.isAntShimano() && !Features.isEnabled(19)) {
            return false;
        }

        if (networkType.isBtle()) {
            defaultEnabled = true;
        }

        return mPrefs.getBoolean("enabled-" + networkType.getCode(), defaultEnabled);
    }

    /**
     * refreshTargetState runs only when putBoolean returns true, so repeating the current value
     * starts or stops nothing.
     */
    public void setNetworkTypeEnabled(@NonNull NetworkType networkType, boolean enabled) {
        boolean changed = mPrefs.putBoolean("enabled-" + networkType.getCode(), enabled);

        if (changed) {
            L.e("setNetworkTypeEnabled", networkType, enabled);
            refreshTargetState();
        }
    }

    /**
     * Registering a real client removes the delayed-stop lock, so discovery no longer depends on
     * its expiry; refresh runs under the same lock.
     */
    public void startDiscovery(@NonNull StdDiscoveryWakeLock discoveryWakeLock) {
        synchronized (ML) {
            L.i("startDiscovery", discoveryWakeLock, "registered");
            ML.discoveryWakeLocks.put(discoveryWakeLock, TimePeriod.upTimeMs());

            ML.discoveryWakeLocks.remove(DISCOVERY_WAKE_LOCK_DELAYED_STOP);

            refreshTargetState();
        }
    }

    /**
     * The delay is read once before locking. An unknown lock is only logged. Example: with a delay
     * of 30, removing the last lock adds the delayed-stop lock, and discovery is stopped at the
     * first poll at least 30000 ms later.
     */
    public void stopDiscovery(@NonNull StdDiscoveryWakeLock discoveryWakeLock) {
        int discoveryDelayedStopTimeSec = sDiscoveryDelayedStopTimeSec;

        synchronized (ML) {
            if (ML.discoveryWakeLocks.remove(discoveryWakeLock) != null) {
                L.i("stopDiscovery", discoveryWakeLock);

                if (ML.discoveryWakeLocks.isEmpty() && (discoveryDelayedStopTimeSec > 0)) {
                    L.i("stopDiscovery adding DELAYED_STOP");
                    ML.discoveryWakeLocks.put(DISCOVERY_WAKE_LOCK_DELAYED_STOP, TimePeriod.upTimeMs());
                }

                refreshTargetState();

            } else {
                L.i("stopDiscovery", discoveryWakeLock, "unknown client");
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // SUB-CLASS API
    //////////////////////////////////////////////////////////////////////////////////

    protected boolean canBeDiscovered(@NonNull ConnectionParams cp) {
        // Three checks run in order: the supported-type filter, then one product that is always
        // refused, then the BTLE-versus-ANT preference.
        if ((sSupportedSensorTypes != null) && !sSupportedSensorTypes.passes(cp)) {
            L.v("canBeDiscovered not supported", cp);
            return false;
        }

        ProductType productType = cp.getProductType();

        if (productType == ProductType.WAHOO_KICKR_CLIMB) {
            return false;
        }

        NetworkType networkType = cp.getNetworkType();
        boolean isBtle = networkType.isBtle();

        // When ANT is usable, the listed products are refused over BTLE so they are found over ANT
        // instead; FITIF_PM is accepted over BTLE even then.
        if (isAntSupported() && isBtle) {

            switch (productType) {
            case FITIF_PM:
                return true;
            
            case POLAR_LOOK_KEO:
            case POWERTAP_P1_LEFT:
            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1S:
            case VIIIIVA_4IIII_PRECISION_PM:
            case ELITE_DIRETO:
            case GENERIC_BIKE_POWER:
                // Prefer the ANT+ connection for these products
                L.v("canBeDiscovered BTLE blocked, prefer ANT+", cp);
                return false;

            default:
                break;
            }
        }

        return true;
    }

    /**
     * Returns the minimum amount of time the discovery must be in progress before that particular network is started.
     *
     * @return ms
     */
    protected int getNetworkTypeStartDelayMs(@NonNull NetworkType networkType) {
        // ANT-family networks wait 10000 ms after discoveryStartTimeMs; the listed immediate ones
        // wait 0. Any other type is asserted and gets Integer.MAX_VALUE ms, about 24.8 days.
        synchronized (ML) {
            switch (networkType) {
            case ANT_SHIMANO:
            case ANT_PIONEER:
            case ANT:
                return 10 * 1000;

            case GPS:
                // Always start GPS immediately
            case BTLE:
                // Always start BTLE immediately
            case SIM:
                // Always start simulator immediately
            case INTERNAL:
                // Always start internal immediately
                return 0;

            default:
                Logger.assert_(networkType);
                return Integer.MAX_VALUE;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // StdManager API 
    //////////////////////////////////////////////////////////////////////////////////

    public StdDiscoveryManager(@NonNull Context context) {
        super(context);
        // Enable settings live in their own preference store under this name.
        mPrefs = new Prefs(context, "BDiscoveryManager");
    }

    /**
     * Expired locks are removed before the refresh, so losing the last lock stops discovery in the
     * same poll. The lock set is logged only when pollSequence is a multiple of 10.
     */
    @Override public void onPoll(long pollSequence) {
        synchronized (ML) {
            checkClearWakelocks();
            refreshTargetState();

            if ((pollSequence % 10) == 0) {
                L.v("onPoll", ToString.obj(ML.discoveryWakeLocks.keySet()));
            }
        }
    }

    @Override protected @OverridingMethodsMustInvokeSuper void onStart() {
        L.i("onStart");

        Context context = getContext();

        mTestReceiver.start(context);
        mHardwareConnectorManagerListener.start(context);
    }

    /**
     * Listeners are stopped before state is cleared. Clearing the locks means a late
     * onDeviceDiscovered would find none and drop the device. Hardware discovery is stopped only
     * if the connector was initialized.
     */
    @Override protected @OverridingMethodsMustInvokeSuper void onStop() {
        L.i("onStop");

        mTestReceiver.stop();
        mHardwareConnectorManagerListener.stop();

        synchronized (ML) {
            ML.discoveryWakeLocks.clear();
            ML.discoveryResults.clear();
        }

        HardwareConnectorManager hardwareConnectorManager = HardwareConnectorManager.get();

        if (hardwareConnectorManager.isInitialized()) {
            hardwareConnectorManager.stopDiscovery();
        }
    }

    /**
     * Check each registered WakeLock and removes the expired ones.
     */
    private void checkClearWakelocks() {
        // A lock whose max age is null never expires. Ages use up-time, and the >= test means a
        // max age of 0 expires at the first check. Example: added at 1000, max 5000 is removed at
        // the first check with now at 6000 or later.
        synchronized (ML) {
            long now = TimePeriod.upTimeMs();

            Iterator<Entry<StdDiscoveryWakeLock, Long>> iter = ML.discoveryWakeLocks.entrySet().iterator();

            while (iter.hasNext()) {
                Entry<StdDiscoveryWakeLock, Long> entry = iter.next();
                StdDiscoveryWakeLock wakeLock = entry.getKey();
                Long upTimeMsAdded = entry.getValue();
                Long maxAgeMs = wakeLock.getMaxAgeMs();

                if ((maxAgeMs != null) && ((now - upTimeMsAdded) >= maxAgeMs)) {
                    L.i("onPoll wakeLock expired", wakeLock);
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the entry set.
                    iter.remove();
                }
            }
        }
    }

    /**
     * Makes the HardwareConnector discovery state match the registered WakeLocks.
     */
    private void refreshTargetState() {
        // Does nothing until the connector is initialized; the next call, such as the next poll,
        // tries again.
        HardwareConnectorManager hardwareConnectorManager = HardwareConnectorManager.get();

        if (!hardwareConnectorManager.isInitialized()) {
            L.e("refreshTargetState HardwareConnector not initialized");
            return;
        }

        // Captured before any change so a broadcast is sent only when the overall discovering flag
        // actually flips.
        boolean discoveringInitially = hardwareConnectorManager.isDiscovering();

        synchronized (ML) {
            for (NetworkType networkType : NetworkType.VALUES) {
                boolean shouldBeDiscovering = false;
                boolean discoveringCurrentNetworkOnly = hardwareConnectorManager.isDiscovering(networkType);

                // With no locks held, shouldBeDiscovering stays false, so every running network is
                // stopped below.
                if (!ML.discoveryWakeLocks.isEmpty()) {
                    if (!isNetworkTypeEnabled(networkType)) {
                        // A disabled network is never started. If its hardware is ready or not
                        // enabled, it records HARDWARE_NOT_ENABLED; if unsupported, it records
                        // HARDWARE_NOT_SUPPORTED. Other states leave the previous code.
                        HardwareConnectorState state = hardwareConnectorManager.getHardwareConnectorState(networkType);

                        switch (state) {
                        case HARDWARE_READY:
                        case HARDWARE_NOT_ENABLED:
                            ML.discoveryResults.put(networkType, DiscoveryResultCode.HARDWARE_NOT_ENABLED);
                            break;
                        case HARDWARE_NOT_SUPPORTED:
                            ML.discoveryResults.put(networkType, DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
                            break;
                        default:
                            break;
                        }
                    } else {
                        // Is it time yet?
                        if (ML.discoveryStartTimeMs == -1) {
                            // Set once and shared by all networks. Example: BTLE starts on this
                            // refresh, while ANT starts at the first refresh, usually a poll, at
                            // least 10000 ms later.
                            ML.discoveryStartTimeMs = TimePeriod.upTimeMs();
                        }

                        if (TimePeriod.upTimeHasElapsed(ML.discoveryStartTimeMs, getNetworkTypeStartDelayMs(networkType))) {
                            shouldBeDiscovering = true;
                        } else {
                            L.i("refreshTargetState", networkType, "delaying the discovery start");
                        }
                    }
                }

                // Starts only networks not already discovering, so repeated refreshes don't
                // restart them.
                if (!discoveringCurrentNetworkOnly && shouldBeDiscovering) {
                    L.i("refreshTargetState startDiscovery", networkType);
                    DiscoveryResult result = hardwareConnectorManager.startDiscovery(networkType);

                    DiscoveryResultCode discoveryResultCode = result.getResult(networkType);

                    ML.discoveryResults.put(networkType, discoveryResultCode);

                    // HARDWARE_NOT_SUPPORTED is treated like success only for choosing the log
                    // call; the stored code is unchanged.
                    boolean success = (discoveryResultCode.success() ||
                            (discoveryResultCode == DiscoveryResultCode.HARDWARE_NOT_SUPPORTED));
                    L.iw(success, "refreshTargetState startDiscovery", networkType, discoveryResultCode);

                } else if (discoveringCurrentNetworkOnly && !shouldBeDiscovering) {
                    L.i("refreshTargetState stopDiscovery", networkType);
                    hardwareConnectorManager.stopDiscovery(networkType);
                    ML.discoveryResults.remove(networkType);

                    // If we have stopped a discovery cycle then make sure we're marked as unavailable
                    StdSensorManager stdSensorManager = StdSensorManager.get();
                    stdSensorManager.setAllUnavailable();

                    stdSensorManager.cleanupSensors();

                    ML.discoveryStartTimeMs = -1;
                }
            }
        }

        boolean discoveringFinally = hardwareConnectorManager.isDiscovering();

        if (discoveringInitially != discoveringFinally) {
            Listener.notifyDiscoveryStateChanged(getContext(), discoveringFinally);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // TEST RECEIVER
    //////////////////////////////////////////////////////////////////////////////////

    @NonNull private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {

        // Each action sets one network's enable flag from the int extra "enable". The extra
        // defaults to 1, so a missing extra enables and any value other than 1 disables.
        // ENABLE_ALL_SENSORS clears the type filter.
        private static final String PREFIX = "com.ralrevio.support.stdsensors.StdDiscoveryManager.";

        static final String ENABLE_BTLE = PREFIX + "ENABLE_BTLE";
        static final String ENABLE_ANT = PREFIX + "ENABLE_ANT";
        static final String ENABLE_SIM = PREFIX + "ENABLE_SIM";

        static final String ENABLE_ALL_SENSORS = PREFIX + "ENABLE_ALL_SENSORS";

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(ENABLE_BTLE);
            filter.addAction(ENABLE_ANT);
            filter.addAction(ENABLE_SIM);

            filter.addAction(ENABLE_ALL_SENSORS);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            L.w("onReceive", action);

            switch (action) {
            case ENABLE_BTLE:
                setNetworkTypeEnabled(NetworkType.BTLE, intent.getIntExtra("enable", 1) == 1);
                break;
            case ENABLE_ANT:
                setNetworkTypeEnabled(NetworkType.ANT, intent.getIntExtra("enable", 1) == 1);
                break;
            case ENABLE_SIM:
                setNetworkTypeEnabled(NetworkType.SIM, intent.getIntExtra("enable", 1) == 1);
                break;
            case ENABLE_ALL_SENSORS:
                // Clearing the filter affects only devices reported after this point.
                sSupportedSensorTypes = null;
                break;
            }
        }

    };

    /* @formatter:on */

    //////////////////////////////////////////////////////////////////////////////////
    // SINGLETON
    //////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private static StdDiscoveryManager sInstance;

    /**
     * Static synchronization ensures concurrent first calls fetch the instance from StdApp only
     * once.
     */
    public static synchronized @NonNull StdDiscoveryManager get() {
        if (sInstance == null)
            sInstance = StdApp.getManager(StdDiscoveryManager.class);
        return sInstance;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Listener
    //////////////////////////////////////////////////////////////////////////////////

    public static class Listener extends LocalIntentListener {

        private static final String CHANGED = "com.ralrevio.support.stdsensors.StdDiscoveryManager.CHANGED";

        /**
         * Sent as a local broadcast carrying the new overall flag, which onReceive hands to
         * onDiscoveryStateChanged.
         */
        private static void notifyDiscoveryStateChanged(@NonNull Context context, boolean isDiscovering) {
            Intent intent = new Intent(CHANGED);
            intent.putExtra("isDiscovering", isDiscovering);
            sendLocalBroadcast(context, intent);
        }

        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
            case Listener.CHANGED:
                // A missing extra is read as not discovering.
                boolean isDiscovering = intent.getBooleanExtra("isDiscovering", false);
                onDiscoveryStateChanged(isDiscovering);
                break;
            }
        }

        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(CHANGED);
        }

        /**
         * Empty hook; subclasses override it to react to discovery starting or stopping.
         */
        protected void onDiscoveryStateChanged(boolean isDiscovering) {
        }

    }

}
