/*
 * Runs the device's Bluetooth LE peripheral role as a poll-driven state machine: each onPoll
 * compares the requested TargetState with an ActualState read from the adapter and takes one step
 * toward it, such as enabling or disabling the adapter, opening or closing a GATT server that
 * holds the characteristics in mChars, or starting or stopping advertising. DEEP_RESET cycles the
 * adapter off for at least 3000 ms, and SHALLOW_RESET tears down GATT and advertising but keeps
 * the adapter on; after its wait, either returns to ENABLED_GATT_ADV. GATT callbacks route
 * requests to characteristics by UUID and track one companion device, which a poll-counted
 * watchdog resets when it goes silent. Outgoing notifications go through BTLECmdQueue and complete
 * when the stack reports them sent. All shared mutable state lives in MustLock, and every shown
 * access synchronizes on that object.
 */
package com.ralrevio.bolt.service.btle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.bolt.BApplication;
import com.ralrevio.bolt.R;
import com.ralrevio.bolt.service.notif.BNotifManager;
import com.ralrevio.bolt.service.sys.BSystemManager;
import com.ralrevio.boltcommon.crux.CruxBoltTypeUtils;
import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.android.BTAdapter;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.intents.BluetoothBondIntentListener;
import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.conn.devices.btle.BTLEService;
import com.ralrevio.connector.conn.devices.btle.BTLEStrings;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.app.Hockey;
import com.ralrevio.support.database.StdCfgManager;
import com.ralrevio.support.database.StdDeviceIdManager;
import com.ralrevio.support.intents.LocalIntentListener;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorManager;
import com.ralrevio.support.stdworkout.StdValue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.OverridingMethodsMustInvokeSuper;

/**
 * One instance is reached through get(); the constructor only builds the characteristic map, and
 * Bluetooth work starts in onStart and onAllStarted.
 */
public class BBtleManager extends StdDeviceIdManager {
    
    //==============================================================================================
    // Members
    
    private static final String PREF_DEVICE_ID_CODE = "advertiseId";
    /**
     * Counts forced unbonds; its low byte is appended to the Bluetooth name by getBtName, so each
     * unbond changes the advertised name.
     */
    private static final String PREF_UNBOND_COUNT = "unbondCount";
    
    /**
     * Cached by get(); filled lazily from StdApp.getManager rather than by the constructor.
     */
    @Nullable
    @SuppressLint("StaticFieldLeak")
    private static BBtleManager sBBtleManager;
    
    /**
     * Client id shared by every command this manager puts on BTLECmdQueue, so onCmdRsp and
     * clearTag can find them again.
     */
    @NonNull
    private static final Object QUEUE_CLIENT_ID = "BACA";
    /**
     * Shared zero-length reply for GATT responses that have no payload.
     */
    @NonNull
    private static final byte[] EMPTY = {};
    
    //==============================================================================================
    // Listener
    
    public static class Listener extends LocalIntentListener {
        
        //==========================================================================================
        // Members
        
        private static final String PREFIX = "com.ralrevio.bolt.service.BBtleManager.";
        
        /**
         * Key of the parcelable BluetoothDevice carried by the connect and disconnect broadcasts.
         */
        private static final String EXTRA_BT_DEVICE = "EXTRA_BT_DEVICE";
        
        /**
         * Action strings share PREFIX, so they stay distinct from other apps' actions, and they
         * are matched exactly in onReceive.
         */
        private static final String ADV_STARTED = PREFIX + "ADV_STARTED";
        private static final String COMP_CONNECTED = PREFIX + "COMP_CONNECTED";
        private static final String COMP_DISCONNECTED = PREFIX + "COMP_DISCONNECTED";
        
        //==========================================================================================
        // Interface
        
        protected void onCompanionConnected(BluetoothDevice device) {
        }
        
        /**
         * Hook for subclasses; called on the receiving side after a COMP_DISCONNECTED broadcast
         * that carries a device.
         */
        protected void onCompanionDisconnected(BluetoothDevice device) {
        }
        
        /**
         * Hook for subclasses; called each time the advertiser reports a successful start, which
         * can happen more than once per reset cycle.
         */
        protected void onBtleAdvertisingStarted() {
        
        }
        
        //==========================================================================================
        // Listener Impl
        
        @Override
        protected final void populateFilter(@NonNull IntentFilter filter) {
            // All three actions are registered here, and populateFilter is final, so subclasses
            // only choose which hooks to override.
            filter.addAction(COMP_CONNECTED);
            filter.addAction(COMP_DISCONNECTED);
            filter.addAction(ADV_STARTED);
        }
        
        @Override
        protected final void onReceive(@NonNull String action, @NonNull Intent intent) {
            // Dispatches by action; actions outside the three constants do nothing.
            switch (action) {
                case COMP_CONNECTED:
                    // A connect broadcast with no device extra is dropped without calling the
                    // hook.
                    BluetoothDevice companionC = intent.getParcelableExtra(EXTRA_BT_DEVICE);
                    if (companionC == null) return;
                    onCompanionConnected(companionC);
                    break;
                    
                case COMP_DISCONNECTED:
                    BluetoothDevice companionD = intent.getParcelableExtra(EXTRA_BT_DEVICE);
                    if (companionD == null) return;
                    onCompanionDisconnected(companionD);
                    break;
                case ADV_STARTED:
                    onBtleAdvertisingStarted();
                    break;
            }
        }
        
        //==========================================================================================
        // Notifier
        
        static void notifyCompanionConnected(@NonNull Context context,
                                             boolean connected,
                                             BluetoothDevice device) {
            // Sends one of two actions, chosen by the connected flag; both carry the device under
            // EXTRA_BT_DEVICE for the receiver.
            LOG.d("notifyCompanionConnected connected=" + connected);
            if (connected) {
                Intent intent = new Intent(COMP_CONNECTED);
                intent.putExtra(EXTRA_BT_DEVICE, device);
                sendLocalBroadcast(context, intent);
            } else {
                Intent intent = new Intent(COMP_DISCONNECTED);
                intent.putExtra(EXTRA_BT_DEVICE, device);
                sendLocalBroadcast(context, intent);
            }
        }
        
        /**
         * Posted from onStartSuccess; the broadcast carries no extras.
         */
        static void notifyBtleAdvertisingStarted(@NonNull Context context) {
            Intent intent = new Intent(ADV_STARTED);
            sendLocalBroadcast(context, intent);
        }
    }
    
    //==============================================================================================
    // Members
    
    @NonNull
    private static final Logger LOG = new Logger("BBtleManager");
    
    /**
     * Reports advertiser start results. Success is broadcast to listeners, and any real failure
     * forces a deep reset of the adapter.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        
        @NonNull
        private final Logger F_LOG = new Logger("BBtleManager-AdvertiseCallback");
        
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            F_LOG.i("onStartSuccess", settingsInEffect);
            // getContext() is the outer manager's, so this callback has to be created as an
            // instance field rather than a static one.
            Listener.notifyBtleAdvertisingStarted(getContext());
        }
        
        @Override
        public void onStartFailure(int errorCode) {
            String errorString = BTLEStrings.getAdvertiseCallbackStatus(errorCode);
            // refreshTargetState calls startAdvertising again on every poll while in
            // ENABLED_GATT_ADV, and those repeats report ADVERTISE_FAILED_ALREADY_STARTED. That
            // code is ignored here so the repeats do not trigger resets.
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED) {
                F_LOG.e("onStartFailure", errorString);
                // Only asks for a DEEP_RESET target; the adapter is actually cycled on later polls
                // by refreshTargetState.
                resetBtle(TargetState.DEEP_RESET, "BT ERROR #1");
            }
        }
    };
    
    /**
     * Watches bond and pairing broadcasts. It only logs, except that a failed bond attempt also
     * posts a user notification.
     */
    @NonNull
    private final BluetoothBondIntentListener mBBluetoothBondListener = new
            BluetoothBondIntentListener() {
                
                @NonNull
                private final Logger F_LOG = new Logger(
                        "BBtleManager-BluetoothBondListener");
                
                @Override
                protected void onBondStateChanged(BluetoothDevice device,
                                                  int oldState,
                                                  int newState) {
                    String newStateStr = BTLEStrings.bondState(newState);
                    String oldStateStr = BTLEStrings.bondState(oldState);
                    String deviceStr = BTLEStrings.device(device);
                    
                    // A move from BOND_BONDING straight to BOND_NONE is treated as a failed bond.
                    // Every other transition is only logged.
                    if ((oldState == BluetoothDevice.BOND_BONDING) && (newState ==
                                                                       BluetoothDevice.BOND_NONE)) {
                        F_LOG.e("onBondStateChanged", deviceStr, oldStateStr, "to",
                                newStateStr, "BOND FAILED");
                        // The message text comes from a string resource in the outer manager's
                        // context.
                        String msg = BBtleManager.this.getContext().getString(R.string.ba_notif_phone_pairing_lost);
                        BNotifManager.get().notifySimpleMsg(msg, "", 1.0f, 10000L);
                    } else {
                        F_LOG.i("onBondStateChanged", deviceStr, oldStateStr, "to", newStateStr);
                    }
                }
                
                @Override
                protected void onPairingRequest(BluetoothDevice device,
                                                int variant,
                                                int pin) {
                    // Pairing requests are only logged here; no reply is sent to the pairing
                    // request.
                    String key = BTLEStrings.device(device);
                    switch (variant) {
                        // PIN and passkey-confirmation variants log as warnings, and any other
                        // variant logs as an error.
                        case BluetoothDevice.PAIRING_VARIANT_PIN:
                            F_LOG.w("onPairingRequest PIN key=", pin, key);
                            break;
                        default:
                            F_LOG.e("onPairingRequest", variant, "key=", pin, key);
                            break;
                        case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
                            F_LOG.w("onPairingRequest PASSKEY_CONFIRMATION key=", pin, key);
                            break;
                    }
                }
            };
    
    /**
     * Holds every piece of state shared between the poll thread, GATT callbacks and broadcast
     * receivers; each shown access runs in synchronized(lock).
     */
    @NonNull
    private final MustLock lock = new MustLock();
    
    /**
     * Last state used for the log prefix; it is read and written only in onPoll and is not guarded
     * by lock.
     */
    private ActualState mLastActualState = null;
    
    /**
     * States that can be requested. DEEP_RESET and SHALLOW_RESET are transient requests that
     * refreshTargetState replaces with ENABLED_GATT_ADV once their wait has elapsed.
     */
    private enum TargetState {
        DEEP_RESET,
        SHALLOW_RESET,
        DISABLED,
        ENABLED,
        ENABLED_GATT,
        ENABLED_GATT_ADV;
        
        /**
         * Only ENABLED_GATT_ADV counts as advertising. refreshTargetState uses this to drop
         * advertising while a companion is connected.
         */
        boolean isAdvertising() {
            return this == ENABLED_GATT_ADV;
        }
    }
    
    /**
     * Measures how long the observed ActualState has stayed unchanged, in uptime milliseconds, so
     * refreshTargetState can hold a state for a fixed time before moving on.
     */
    private static class StateTimeTracker {
        
        private static final Logger LOG = new Logger("BBtleManager.StateTimeTracker");
        
        ActualState state = null;
        /**
         * Starts at construction time, so the first update after startup reports a change and
         * returns 0.
         */
        long stateEntryTimeMs = TimePeriod.upTimeMs();
        
        /**
         * Returns 0 when newState differs from the stored state (and restarts the clock);
         * otherwise returns the time spent in the state. For example, DISABLED first seen at
         * t=1000 and seen again at t=4200 returns 0 and then 3200.
         */
        long update(@NonNull ActualState newState) {
            long nowMs = TimePeriod.upTimeMs();
            long timeInStateMs = nowMs - stateEntryTimeMs;
            // The null check covers the first call; comparing enum values with != is enough for
            // the change test.
            if ((state == null) || (state != newState)) {
                LOG.i("update from", state, "to", newState, "after", timeInStateMs, "ms");
                state = newState;
                stateEntryTimeMs = nowMs;
                return 0;
            }
            return timeInStateMs;
        }
        
        /**
         * Reads the elapsed time without recording a new state; used by the shutdown client.
         */
        long getTimeInStateMs() {
            return TimePeriod.upTimeElapsedMs(stateEntryTimeMs);
        }
        
    }
    
    /**
     * The mutable state guarded by this object's monitor; the fields have no synchronization of
     * their own.
     */
    private static class MustLock {
        
        /**
         * Counts consecutive getActualState calls that see STATE_ON with neither a GATT server nor
         * an advertiser; any other result sets it back to 0.
         */
        int enabledCount = 0;
        
        /**
         * Starts at ENABLED_GATT_ADV; onAllStarted then replaces it with DEEP_RESET, so startup
         * begins with a full adapter cycle.
         */
        @NonNull
        TargetState targetState = TargetState.ENABLED_GATT_ADV;
        
        /**
         * The one connected device that is not a known sensor; set and cleared by
         * onConnectionChange, stopGattServer and the watchdog.
         */
        @Nullable
        BluetoothDevice companion;
        
        /**
         * Watchdog counter, raised by one on each poll while a companion is present. -1 disables
         * it, and a characteristic write sets it to 0, which arms it.
         */
        int companionSilentTimeSec = -1; // -1 == no watchdog
        
        /**
         * Non-null from the moment advertising is requested; getActualState relies on this to
         * report ENABLED_GATT_ADV.
         */
        @Nullable
        BluetoothLeAdvertiser advertiser;
        
        /**
         * Non-null while a GATT server is open; getActualState reports ENABLED_GATT from this, and
         * sends check it before use.
         */
        @Nullable
        BluetoothGattServer bxcaGattSvr;
        
        @NonNull
        final StateTimeTracker stateTimeTracker = new StateTimeTracker();
        
        /**
         * Set by unbondAndReboot. The next poll that finds the adapter DISABLED with target
         * DISABLED broadcasts a cache reset once and then clears the flag.
         */
        boolean clearBtCachesWhenDisabled;
        
        MustLock() {
        }
    }
    
    /**
     * Lets system shutdown wait until Bluetooth is off. The first call switches the target to
     * DISABLED, and later calls approve the shutdown once the adapter has been off long enough.
     */
    private final BSystemManager.BSystemShutdownClient mBSystemShutdownClient = new BSystemManager
            .BSystemShutdownClient() {
        
        @Override
        public boolean onSystemShutdownRequested() {
            LOG.i("<< BSystemShutdownClient onSystemShutdownRequested");
            synchronized (lock) {
                // The target is set before the state is checked, so even a call that returns false
                // starts the shutdown of Bluetooth on the next polls.
                lock.targetState = TargetState.DISABLED;
                ActualState actualState = getActualState();
                if (actualState != ActualState.DISABLED) return false;
                
                long timeSinceLastChangeMs = lock.stateTimeTracker.getTimeInStateMs();
                // Approves only after the adapter has been DISABLED for at least 2000 ms, measured
                // from the last state change the poll recorded.
                return timeSinceLastChangeMs >= 2000;
            }
        }
        
        @Override
        public String toString() {
            return "BBtleManager-BSystemShutdownClient";
        }
    };
    
    /**
     * States derived from the adapter state plus this manager's own server and advertiser fields;
     * the first three values match adapter states as their comments note.
     */
    private enum ActualState {
        
        DISABLED, // = BluetoothAdapter.STATE_OFF
        DISABLING, // = BluetoothAdapter.STATE_TURNING_OFF
        ENABLED, // = BluetoothAdapter.STATE_ON
        ENABLED_GATT,
        ENABLED_GATT_ADV,
        ENABLING;
        
        /**
         * Only ENABLED, ENABLED_GATT and ENABLED_GATT_ADV count as enabled. ENABLING, which
         * getActualState also returns while STATE_ON is still settling, does not.
         */
        boolean isEnabled() {
            switch (this) {
                case ENABLED:
                case ENABLED_GATT:
                case ENABLED_GATT_ADV:
                    return true;
                case DISABLED:
                case DISABLING:
                case ENABLING:
                    return false;
            }
            // Reached only if a constant is added without a matching case; it logs an assertion
            // and treats the new state as enabled.
            Logger.assert_(this);
            return true;
        }
    }
    
    //==============================================================================================
    // BluetoothIntentListener
    
    @NonNull
    private final BluetoothIntentListener mBluetoothIntentListener = new
            BluetoothIntentListener() {
                
                @NonNull
                final Logger LOG = new Logger("BBtleManager-BluetoothIntentListener");
                
                // These counters persist across broadcasts because the listener is an instance
                // field; each is reset after notifying, or when a normal transition follows.
                int disablingToEnabledErrors = 0;
                // -1 means no notification posted yet; otherwise it holds the id returned by
                // notifySimpleMsg, so later errors update that notification instead of stacking
                // new ones.
                int disablingToEnabledNotifId = -1;
                
                int enablingToDisabledErrors = 0;
                int enablingToDisabledNotifId = -1;
                
                @Override
                protected void onBtleStateChanged(int state, int prevState) {
                    LOG.w("onBtleStateChanged from", prevState, "to", state);
                    // A move from TURNING_OFF back to ON means a disable did not finish. The third
                    // such event posts or updates a notification and restarts the count, so it
                    // fires on events 3, 6, 9 and so on.
                    if (prevState == BluetoothAdapter.STATE_TURNING_OFF) {
                        if (state == BluetoothAdapter.STATE_ON) {
                            // BT ERROR #2
                            disablingToEnabledErrors += 1;
                            LOG.e("onBtleStateChanged BT ERROR #2 disablingToEnabledErrors=",
                                      disablingToEnabledErrors);
                            if (disablingToEnabledErrors >= 3) {
                                BNotifManager notifManager = BNotifManager.get();
                                if (disablingToEnabledNotifId == -1) {
                                    disablingToEnabledNotifId = notifManager.notifySimpleMsg(
                                            "BT ERROR #2",
                                            R.string.ba_notif_please_restart_elemnt, 0.5f);
                                } else {
                                    notifManager.updateSimpleMsg(disablingToEnabledNotifId,
                                                                 "BT ERROR #2", R.string
                                                                         .ba_notif_please_restart_elemnt);
                                }
                                disablingToEnabledErrors = 0;
                            }
                        } else if (state == BluetoothAdapter.STATE_OFF) {
                            // A clean TURNING_OFF to OFF transition clears the error count and
                            // removes any notification posted for this error.
                            disablingToEnabledErrors = 0;
                            if (disablingToEnabledNotifId != -1) {
                                BNotifManager.get().removeSimpleMsg(disablingToEnabledNotifId);
                                disablingToEnabledNotifId = -1;
                            }
                        }
                    }
                    
                    // Mirrors the check above for enables: TURNING_ON falling back to OFF counts
                    // as an error, and a clean TURNING_ON to ON clears the count and any posted
                    // notification.
                    if (prevState == BluetoothAdapter.STATE_TURNING_ON) {
                        if (state == BluetoothAdapter.STATE_OFF) {
                            // BT ERROR #3
                            enablingToDisabledErrors += 1;
                            LOG.e("onBtleStateChanged BT ERROR #3 enablingToDisabledErrors=",
                                      enablingToDisabledErrors);
                            if (enablingToDisabledErrors >= 3) {
                                BNotifManager notifManager = BNotifManager.get();
                                if (enablingToDisabledNotifId == -1) {
                                    enablingToDisabledNotifId = notifManager.notifySimpleMsg(
                                            "BT ERROR #3",
                                            R.string.ba_notif_please_restart_elemnt, 0.5f);
                                } else {
                                    notifManager.updateSimpleMsg(enablingToDisabledNotifId,
                                                                 "BT ERROR #3", R.string
                                                                         .ba_notif_please_restart_elemnt);
                                }
                                enablingToDisabledErrors = 0;
                            }
                        } else if (state == BluetoothAdapter.STATE_ON) {
                            enablingToDisabledErrors = 0;
                            if (enablingToDisabledNotifId != -1) {
                                BNotifManager.get().removeSimpleMsg(enablingToDisabledNotifId);
                                enablingToDisabledNotifId = -1;
                            }
                        }
                    }
                    
                    // When the new state is not enabled, the advertiser and server fields are
                    // dropped at once rather than waiting for a poll, so getActualState no longer
                    // reports GATT or advertising on a dead adapter.
                    synchronized (lock) {
                        if (!BtleState.enabled(state)) {
                            stopAdvertising();
                            stopGattServer();
                        }
                    }
                }
            };
    
    /**
     * Finds a public no-argument method named removeBond at runtime and invokes it on the device.
     * Any failure, such as a missing method or an invocation error, is logged and swallowed, so
     * the caller never sees an exception.
     */
    private static void removeBond(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            LOG.i("removeBond OK", BTLEStrings.device(device));
        } catch (Exception e) {
            LOG.e("removeBond Exception", BTLEStrings.device(device), e);
            e.printStackTrace();
        }
    }
    
    /**
     * Gives one command id per device address, so all queued notifications to a device share an id
     * that onNotifSent can complete.
     */
    @NonNull
    private static String createBxcaNotifCmdId(@NonNull BluetoothDevice device) {
        return "BxCA-" + device.getAddress();
    }
    
    //==============================================================================================
    // BCharacteristic.Parent
    
    @NonNull
    private final BCharacteristic.Parent mBCharacteristicParent = new BCharacteristic.Parent() {
        // Gives characteristics the services they need (values, packet size, queue clearing,
        // context, sending) without handing them the whole manager.
        @Override
        public StdValue getValue(@NonNull CruxDefn key) {
            return StdApp.getValue(key);
        }
        
        @Override
        public int getMaxPacketSize() {
            // Reads the packet size from the GATT server callback.
            return mBBtleGattSvrCallback.getMaxPacketSize();
        }
        
        @Override
        public int clearCmdsWithPacketType(@NonNull Packet.Type packetType) {
            LOG.i("clearCmdsWithPacketType", packetType);
            // Removes this manager's queued commands tagged with the packet type, returning the
            // count BTLECmdQueue reports.
            return BTLECmdQueue.clearTag(QUEUE_CLIENT_ID, packetType);
        }
        
        @NonNull
        @Override
        public Context getContext() {
            return BBtleManager.this.getContext();
        }
        
        @Override
        public void sendBxcaNotification(@NonNull BluetoothDevice device,
                                         @NonNull BluetoothGattCharacteristic ch,
                                         @NonNull Packet.Type packetType,
                                         @Nullable Object uniqueId,
                                         @NonNull byte[] bytes,
                                         boolean useIndicate,
                                         @NonNull String log) {
            // Forwards to the outer method, which copies the bytes and queues the send.
            BBtleManager.this.sendBxcaNotification(device, ch, packetType, uniqueId, bytes,
                                                   useIndicate, log);
        }
    };
    
    //==============================================================================================
    // BBtleGattSvrCallback
    
    @NonNull
    private final BBtleGattSvrCallback mBBtleGattSvrCallback = new BBtleGattSvrCallback() {
        
        // Routes GATT server events to the characteristics by UUID and answers every request that
        // needs a response, so the remote side is not left waiting.
        @Override
        protected void onCharWriteRequest(@NonNull BluetoothGattCharacteristic characteristic,
                                          @NonNull BluetoothDevice device,
                                          @NonNull byte[] value,
                                          boolean responseNeeded,
                                          int requestId,
                                          int offset) {
            UUID uuid = characteristic.getUuid();
            // mChars is built once in the constructor and cannot be modified, so this callback
            // thread can read it without the lock.
            BCharacteristic bCharacteristic = mChars.get(uuid);
            if (bCharacteristic != null) {
                byte[] outValue = bCharacteristic.onCharacteristicWriteRequest(device, value);
                if (responseNeeded) {
                    // A null reply from the characteristic is sent as an empty value, still with
                    // GATT_SUCCESS.
                    byte[] byteArray = outValue == null ? EMPTY : outValue;
                    sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                                     byteArray);
                }
            } else {
                // Writes to an unknown UUID are still acknowledged with success and an empty
                // value.
                LOG.e("onCharacteristicWriteRequest char not found", uuid);
                if (responseNeeded) {
                    sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, EMPTY);
                }
            }
            // Any write, including one to an unknown characteristic, counts as a sign of life from
            // the companion. It sets the silence counter to 0, which also arms the watchdog if it
            // was off.
            enableAndResetWatchDog();
        }
        
        @Override
        protected void onCharReadRequest(@NonNull BluetoothDevice device,
                                         int requestId,
                                         int offset,
                                         @NonNull BluetoothGattCharacteristic characteristic) {
            // Reads of any characteristic value get an empty success reply; characteristic data
            // goes out through notifications instead.
            sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, EMPTY);
        }
        
        @Override
        protected void onMaxPacketSizeChanged(BluetoothDevice device, int maxPacketSize) {
            LOG.v("onMaxPacketSizeChanged", BTLEStrings.device(device), maxPacketSize);
        }
        
        @Override
        public void onConnectionChange(@NonNull BluetoothDevice device, int connectionState) {
            // Any state other than STATE_CONNECTED is handled as a disconnect.
            boolean connected = connectionState == BluetoothProfile.STATE_CONNECTED;
            // Devices the sensor manager knows are only logged; any other device is taken to be
            // the companion.
            StdSensor sensor = StdSensorManager.get().getSensor(device);
            Context context = BBtleManager.this.getContext();
            
            if (sensor != null) {
                if (connected) {
                    LOG.i("onConnectionStateChange SENSOR connected", sensor);
                } else {
                    LOG.i("onConnectionStateChange SENSOR disconnected", sensor);
                }
                
            } else {
                if (connected) {
                    // A new companion starts with the watchdog off (-1); it is armed only by the
                    // first characteristic write.
                    synchronized (lock) {
                        lock.companion = device;
                        lock.companionSilentTimeSec = -1;
                    }
                    LOG.i("onConnectionStateChange COMPANION connected", BTLEStrings.device(device));
                    BBtleManager.Listener.notifyCompanionConnected(context, true, device);
                } else {
                    // State is cleared before the reset and broadcast, so listeners that query
                    // isConnected see the disconnect.
                    synchronized (lock) {
                        lock.companion = null;
                        lock.companionSilentTimeSec = -1;
                    }
                    LOG.i("onConnectionStateChange COMPANION disconnected", BTLEStrings.device(device));
                    // SHALLOW_RESET closes advertising and GATT and then reopens them after 3000
                    // ms with the adapter still on; if a deep reset is already pending, it is
                    // kept.
                    resetBtle(TargetState.SHALLOW_RESET, "companion disconnected");
                    BBtleManager.Listener.notifyCompanionConnected(context, false, device);
                    
                    // Lets each characteristic drop per-companion state after the disconnect
                    // broadcast has been sent.
                    for (BCharacteristic characteristic : mChars.values()) {
                        characteristic.onCompanionDisconnected();
                    }
                }
            }
        }
        
        @Override
        protected void onNotifSent(@NonNull BluetoothDevice device, int status) {
            boolean success = (status == BluetoothGatt.GATT_SUCCESS);
            LOG.ve(success, "[notif] onNotificationSent", BTLEStrings.device(device),
                               BTLEStrings.getBluetoothGattStatus(status));
            // Completes the queued command with the shared per-device id; a non-success status is
            // passed on as a failed send.
            BTLECmdQueue.onCmdRsp(QUEUE_CLIENT_ID, createBxcaNotifCmdId(device), success);
        }
        
        @Override
        public void onDescripReadRequest(@NonNull BluetoothDevice device,
                                            int requestId,
                                            int offset,
                                            @NonNull BluetoothGattDescriptor descriptor) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // A descriptor without a parent characteristic gets no response.
            if (characteristic == null) return;
            
            UUID uuid = characteristic.getUuid();
            BCharacteristic bCharacteristic = mChars.get(uuid);
            if (bCharacteristic != null) {
                // Unlike the write paths, the characteristic's result is passed to sendResponse as
                // is, with no null-to-empty substitution.
                byte[] outValue = bCharacteristic.onDescriptorReadRequest(descriptor);
                sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, outValue);
            } else {
                LOG.e("onDescriptorReadRequest char not found", uuid);
                sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, EMPTY);
            }
        }
        
        @Override
        public void onDescripWriteRequest(@NonNull BluetoothDevice device,
                                             int requestId,
                                             @NonNull BluetoothGattDescriptor descriptor,
                                             boolean responseNeeded,
                                             int offset,
                                             @NonNull byte[] value) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // As with reads, a descriptor with no parent characteristic is dropped with no
            // response, even if one was requested.
            if (characteristic == null) return;
            
            UUID uuid = characteristic.getUuid();
            BCharacteristic bCharacteristic = mChars.get(uuid);
            // Descriptor writes (for example enabling notifications) go to the owning
            // characteristic. They do not reset the watchdog; only characteristic writes do.
            if (bCharacteristic != null) {
                byte[] outValue = bCharacteristic.onDescriptorWriteRequest(device, descriptor,
                                                                           value);
                if (responseNeeded) {
                    byte[] byteArray = outValue == null ? EMPTY : outValue;
                    sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                                     byteArray);
                }
            } else {
                // Unknown characteristics still get a success reply if one was requested, matching
                // the characteristic-write path.
                LOG.e("onDescriptorWriteRequest char not found", uuid);
                if (responseNeeded) {
                    sendBxcaResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, EMPTY);
                }
            }
        }
    };
    
    //==============================================================================================
    // BCharacteristics
    
    @NonNull
    final Map<UUID, BCharacteristic> mChars;
    
    /**
     * The product type passed to the superclass comes from the build's bolt type.
     */
    public BBtleManager(@NonNull Context context) {
        super(context, CruxBoltTypeUtils.getCloudProductType(BApplication.BOLT_TYPE));
        
        // The characteristics share one Parent. All of them are added to the GATT service every
        // time the server opens, and they are polled, started and stopped together.
        BCharacteristic[] characteristics = {
                new BWifiCharacteristic(mBCharacteristicParent),
                new BSensorCharacteristic(mBCharacteristicParent),
                new BCfgCharacteristic(mBCharacteristicParent),
                new BShareCharacteristic(mBCharacteristicParent),
                new BWorkoutCharacteristic(mBCharacteristicParent),
                new BNotifCharacteristic(mBCharacteristicParent),
                new BFitCharacteristic(mBCharacteristicParent),
                new BFileCharacteristic(mBCharacteristicParent),
        };
        
        Map<UUID, BCharacteristic> mutableMap = new HashMap<>();
        // Keyed by each characteristic's UUID; two characteristics with the same UUID would leave
        // only the later one in the map.
        for (BCharacteristic c : characteristics) {
            mutableMap.put(c.getUuid(), c);
        }
        // Made unmodifiable so that GATT callbacks on other threads can read it without locking.
        mChars = Collections.unmodifiableMap(mutableMap);
    }
    
    //==============================================================================================
    // Interface
    
    public boolean isBxCAConnected() {
        // Requires a companion and a characteristic write within the last 60000 ms; a companion
        // that connected but has been quiet for a minute does not count.
        return isConnected() && mBBtleGattSvrCallback.getTimeSinceLastWriteMs() <= 60000L;
    }
    
    public int getMaxPacketSize() {
        return mBBtleGattSvrCallback.getMaxPacketSize();
    }
    
    public boolean isBonded() {
        // True if any bonded device is found, whether or not it is the current companion.
        return !BTLEChecker.getBondedDevices(getContext(), false).isEmpty();
    }
    
    //==============================================================================================
    // Stuff
    
    @NonNull
    private String getBtName() {
        // Builds the Bluetooth name from the app token and the unbond count. For example, a token
        // ending in 1234 with unbondCount 1 gets the suffix 01, giving a name ending in 123401.
        String appToken = getAppToken();
        SharedPreferences prefs = getPrefs();
        // getAppToken writes PREF_UNBOND_COUNT as 0 when it first creates the id, and apply()
        // updates the in-memory preferences right away, so the suffix 00 is present from the first
        // call.
        if (prefs.contains(PREF_UNBOND_COUNT)) {
            // Only the low byte is used: a count of 256 gives 00 again, and 257 gives 01.
            int unbondCount = prefs.getInt(PREF_UNBOND_COUNT, 0) & 0xFF;
            appToken += String.format("%02X", unbondCount);
        }
        LOG.i("getBtName", appToken);
        return appToken;
    }
    
    @Override
    @NonNull
    public String getAppToken() {
        // Creates a random id on first use, stores it, and reuses it afterwards, so the token
        // stays stable across restarts until the preferences are cleared.
        SharedPreferences prefs = getPrefs();
        // Integer.MIN_VALUE marks a missing id; nextInt can never return it.
        int val = prefs.getInt(PREF_DEVICE_ID_CODE, Integer.MIN_VALUE);
        if (val == Integer.MIN_VALUE) {
            Random r = new Random();
            // Gives a value from 0 to 65534, which always fits the four hex digits used below.
            val = r.nextInt(65535);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(PREF_DEVICE_ID_CODE, val);
            // Resets the unbond count together with the new id, so a newly created id starts with
            // the 00 suffix.
            edit.putInt(PREF_UNBOND_COUNT, 0);
            edit.apply();
        }
        // Zero-padded uppercase hex: for example 4660 becomes 1234 and 10 becomes 000A.
        String hex = String.format("%04X", val);
        return BApplication.BOLT_TYPE.getBtleBaseName() + " " + hex;
    }
    
    /**
     * Reflects the advertiser field, which is set when a start is requested, not when the start
     * succeeds.
     */
    public boolean isAdvertising() {
        synchronized (lock) {
            return lock.advertiser != null;
        }
    }
    
    public boolean isConnected() {
        synchronized (lock) {
            return lock.companion != null;
        }
    }
    
    @Nullable
    public BluetoothDevice getCompanion() {
        synchronized (lock) {
            return lock.companion;
        }
    }
    
    public boolean isEnabled() {
        BTAdapter btAdapter = btAdapter();
        return (btAdapter != null) && btAdapter.isEnabled();
    }
    
    /**
     * Each poll refreshes the log prefix, moves the state machine one step, polls the
     * characteristics, and runs the companion watchdog, in that order.
     */
    @Override
    public void onPoll(long pollSequence) {
        super.onPoll(pollSequence);
        
        // This call and the one inside refreshTargetState both count toward enabledCount, so one
        // poll can raise it twice.
        ActualState actualState = getActualState();
        // Updates the log prefix only when the state changes.
        if ((mLastActualState == null) || (mLastActualState != actualState)) {
            LOG.setPrefix(actualState.name());
            mLastActualState = actualState;
        }
        
        refreshTargetState();
        
        for (BCharacteristic c : mChars.values()) {
            c.onPoll(pollSequence);
        }
        
        synchronized (lock) {
            // Logs the companion status on every tenth poll, for example poll numbers 0, 10 and
            // 20.
            if (pollSequence % 10 == 0) {
                if (lock.companion != null) {
                    LOG.d("COMPANION", BTLEStrings.device(lock.companion));
                } else {
                    LOG.d("NO COMPANION");
                }
            }
            
            if (lock.companion != null) {
                // The counter is raised only while it is armed (0 or more). A value of -1, set on
                // connect and on teardown, keeps the watchdog off until the first write.
                if (lock.companionSilentTimeSec >= 0) {
                    lock.companionSilentTimeSec++;
                    
                    // Goes up by one per poll and is reset to 0 by writes, so the reset happens on
                    // the 71st poll in a row without a characteristic write.
                    if (lock.companionSilentTimeSec > 70) {

                        LOG.e("onPoll companion silent for", lock.companionSilentTimeSec,
                                  "sec, resetting");
                        
                        // Listeners are told of the disconnect here because the deep reset that
                        // follows does not go through onConnectionChange.
                        Listener.notifyCompanionConnected(getContext(), false, lock.companion);
                        // Runs under lock; resetBtle synchronizes on the same object, which Java
                        // monitors allow because they are re-entrant.
                        resetBtle(TargetState.DEEP_RESET, "watchdog");
                        lock.companion = null;
                        lock.companionSilentTimeSec = -1;
                        
                        // The user notification is shown only when the user profile is alpha-plus;
                        // the reset itself happens for every profile.
                        if (StdCfgManager.get().getUserProfile().isAlphaPlus()) {
                            BNotifManager.get().notifySimpleMsg(R.string.ba_notif_phone_not_responding, "", 1.0f, 10000L);
                        }
                    } else {
                        // While counting, logs every ten polls (10, 20, ... 70).
                        if ((lock.companionSilentTimeSec % 10) == 0) {
                            LOG.i("onPoll companion silent for", lock.companionSilentTimeSec, "sec");
                        }
                    }
                } else {
                    if ((pollSequence % 10) == 0) {
                        LOG.i("onPoll watchdog disabled until ancs/bxca comms");
                    }
                }
            }
        }
    }
    
    @Override
    public void onAllStarted() {
        super.onAllStarted();
        
        // The first target after startup is DEEP_RESET, so the adapter is switched off and held
        // off for 3000 ms before the GATT server and advertising are brought up.
        resetBtle(TargetState.DEEP_RESET, "startup");
        // Registered here so that system shutdown waits for this manager to turn Bluetooth off.
        BSystemManager.get().registerShutdownClient(mBSystemShutdownClient);
    }
    
    public boolean preventsAutoOff() {
        // Auto-off is held back while either the workout or the FIT transfer is running; a missing
        // characteristic counts as not transferring.
        final BWorkoutCharacteristic workoutCharacteristic = getWorkoutCharacteristic();
        if (workoutCharacteristic != null && workoutCharacteristic.isTransferring()) {
            return true;
        }
        
        final BFitCharacteristic fitCharacteristic = getFitCharacteristic();
        if (fitCharacteristic != null && fitCharacteristic.isTransferring()) {
            return true;
        }
        
        return false;
    }
    
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStart() {
        LOG.i("onStart");
        // super.onStart runs before the listeners start, as the must-invoke-super annotation
        // requires.
        super.onStart();
        Context context = getContext();
        mBluetoothIntentListener.start(context);
        // The debug receiver is started and stopped with the other listeners; its onReceive
        // ignores every action unless AppEnv reports a debug build.
        mTestReceiver.start(context);
        mBBluetoothBondListener.start(context);
    }
    
    @Override
    @OverridingMethodsMustInvokeSuper
    protected void onStop() {
        LOG.i("onStop");
        super.onStop();
        mBluetoothIntentListener.stop();
        mTestReceiver.stop();
        mBBluetoothBondListener.stop();
        
        // Shutdown stops advertising before the GATT server, the same order refreshTargetState
        // uses, and stops the server callback last.
        stopAdvertising();
        stopGattServer();
        mBBtleGattSvrCallback.stop();
    }
    
    /**
     * Only passes the trim level to each characteristic; the manager releases nothing of its own.
     */
    @Override
    public void onTrimMemory(int level) {
        for (BCharacteristic c : mChars.values()) {
            c.onTrimMemory(level);
        }
    }

    /**
     * Forgets every pairing and reboots: it removes all bonds, bumps the unbond count so the next
     * name differs, and requests a Bluetooth cache clear once the adapter is off.
     */
    public void unbondAndReboot(@NonNull String reason) {
        LOG.i("unbondAndReboot", reason);
        
        // The please-wait notice goes up first, because the rest can take a while and ends in a
        // reboot.
        BNotifManager.get().notifyPleaseWait();
        
        // Works on all bonded devices, not only the current companion; each removeBond failure is
        // logged and the loop goes on.
        for (BluetoothDevice bondedDevice : BTLEChecker.getBondedDevices(getContext(), false)) {
            LOG.i("unbondAndReboot removeBond", BTLEStrings.device(bondedDevice));
            removeBond(bondedDevice);
        }
        
        SharedPreferences prefs = getPrefs();
        int unbondCount = prefs.getInt(PREF_UNBOND_COUNT, 0);
        unbondCount += 1; // This will cause our BT Name to change ensuring that we 'forced' unbond
        // Stored with apply(), which updates memory at once and writes to disk in the background;
        // the reboot is requested only after this.
        prefs.edit().putInt(PREF_UNBOND_COUNT, unbondCount).apply();
        
        synchronized (lock) {
            // The flag and the DISABLED target are set together, so the cache clear in
            // refreshTargetState happens only after the adapter has reached DISABLED.
            lock.clearBtCachesWhenDisabled = true;
            lock.targetState = TargetState.DISABLED;
        }
        // The reboot is only requested here; shutdown then waits on the registered shutdown client
        // until Bluetooth has been off for 2000 ms.
        BSystemManager.get().requestReboot();
    }
    
    //==============================================================================================
    // Impl
    
    @Nullable
    private BTAdapter btAdapter() {
        // May return null; every caller checks for null before use.
        return BTAdapter.getDefaultAdapter();
    }
    
    /**
     * Cast from getSystemService; refreshTargetState checks for null before opening the GATT
     * server.
     */
    @Nullable
    private BluetoothManager btManager() {
        return (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
    }
    
    /**
     * Maps the adapter state to an ActualState; a null adapter or an exception from getState is
     * reported as DISABLED.
     */
    @NonNull
    private ActualState getActualState() {
        synchronized (lock) {
            BTAdapter adapter = btAdapter();
            if (adapter == null) {
                LOG.e("getActualState btAdapter() returned null");
                return ActualState.DISABLED;
            }
            
            final int adapterState;
            try {
                adapterState = adapter.getState();
            } catch (Exception e) {
                LOG.e("getActualState Exception", e);
                e.printStackTrace();
                return ActualState.DISABLED;
            }
            switch (adapterState) {
                case BluetoothAdapter.STATE_OFF:
                    lock.enabledCount = 0;
                    return ActualState.DISABLED;
                case BluetoothAdapter.STATE_ON:
                    // When the adapter is on, advertising is checked before serving, because the
                    // advertiser is only started while a server is already open.
                    if (isAdvertising()) {
                        lock.enabledCount = 0;
                        return ActualState.ENABLED_GATT_ADV;
                    }
                    if (isServing()) {
                        lock.enabledCount = 0;
                        return ActualState.ENABLED_GATT;
                    }
                    
                    // A plain STATE_ON reports ENABLING for three calls and ENABLED from the
                    // fourth. Since each poll calls this twice, the first poll sees counts 1 and
                    // 2, and the second poll sees 3 and then 4, so refreshTargetState acts on
                    // ENABLED during the second poll.
                    lock.enabledCount += 1;
                    if (lock.enabledCount > 3) {
                        return ActualState.ENABLED;
                    }
                    
                    LOG.i("getActualState delaying transition to ENABLED", lock.enabledCount);
                    return ActualState.ENABLING;
                case BluetoothAdapter.STATE_TURNING_ON:
                    lock.enabledCount = 0;
                    return ActualState.ENABLING;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    lock.enabledCount = 0;
                    return ActualState.DISABLING;
            }
            
            // An adapter state outside the four handled values asserts and falls back to DISABLED,
            // so the state machine tries to enable again.
            Hockey.assert_("Unexpected BluetoothAdapter state " + adapterState);
            return ActualState.DISABLED;
        }
    }
    
    /**
     * Private preferences file that holds the device id code and the unbond count.
     */
    @NonNull
    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences("BBtleManager", Context.MODE_PRIVATE);
    }
    
    /**
     * Linear search by type; returns null only if the constructor did not add a
     * BWorkoutCharacteristic.
     */
    @Nullable
    private BWorkoutCharacteristic getWorkoutCharacteristic() {
        for (BCharacteristic c : mChars.values()) {
            if (c instanceof BWorkoutCharacteristic) {
                return (BWorkoutCharacteristic) c;
            }
        }
        return null;
    }
    
    @Nullable
    private BFitCharacteristic getFitCharacteristic() {
        for (BCharacteristic c : mChars.values()) {
            if (c instanceof BFitCharacteristic) {
                return (BFitCharacteristic) c;
            }
        }
        return null;
    }
    
    /**
     * Tracks the server field, which is set as soon as openGattServer returns a server, before
     * addService has finished.
     */
    private boolean isServing() {
        synchronized (lock) {
            return lock.bxcaGattSvr != null;
        }
    }
    
    /**
     * One step of the state machine per call. For example, DEEP_RESET from ENABLED_GATT_ADV goes:
     * stop advertising, stop the server, disable the adapter once ENABLED is reached, wait 3000 ms
     * in DISABLED, set the target to ENABLED_GATT_ADV, enable, open the server, and advertise.
     */
    private void refreshTargetState() {
        synchronized (lock) {
            BTAdapter adapter = btAdapter();
            if (adapter == null) {
                LOG.e("refreshTargetState BluetoothAdapter null");
                return;
            }
            
            ActualState actualState = getActualState();
            TargetState targetState = lock.targetState;
            // Called on every step so timeInStateMs is 0 on the first call after a change; the
            // 3000 ms waits below therefore count from the poll that first saw the state.
            long timeInStateMs = lock.stateTimeTracker.update(actualState);
            
            // The replacement is local; lock.targetState stays ENABLED_GATT_ADV. That way,
            // advertising stops while a companion is connected and comes back by itself after the
            // companion leaves.
            if (targetState.isAdvertising() && actualState.isEnabled() && isConnected()) {
                targetState = TargetState.ENABLED_GATT;
            }
            
            switch (actualState) {
                case DISABLED:
                    switch (targetState) {
                        case DEEP_RESET:
                            // After a deep reset the adapter must stay DISABLED for 3000 ms or
                            // more before the target becomes ENABLED_GATT_ADV; the enable call
                            // itself happens on the next poll.
                            if (timeInStateMs >= 3000L) {
                                LOG.w(
                                        "refreshTargetState DEEP_RESET complete. Go to " +
                                        "ENABLED_GATT_ADV",
                                        timeInStateMs);
                                lock.targetState = TargetState.ENABLED_GATT_ADV;
                            } else {
                                LOG.w(
                                        "refreshTargetState delaying DISABLED to " +
                                        "ENABLED_GATT_ADV" + " " + "(due to " + "SHALLOW_RESET)",
                                        timeInStateMs);
                            }
                            break;
                        case DISABLED:
                            // The cache-clear flag is acted on only when the target is DISABLED,
                            // which unbondAndReboot sets together with the flag.
                            if (lock.clearBtCachesWhenDisabled) {
                                LOG.w("refreshTargetState DISABLED complete. Clear BT caches " +
                                         "detected");
                                clearBtCaches();
                                lock.clearBtCachesWhenDisabled = false;
                            }
                            break;
                        case ENABLED:
                        case ENABLED_GATT:
                        case ENABLED_GATT_ADV:
                        // A SHALLOW_RESET that finds the adapter off just enables it; the reset
                        // then finishes when the ENABLED branch has waited its 3000 ms.
                        case SHALLOW_RESET:
                            LOG.i("refreshTargetState", actualState, ">>", targetState);
                            // Only requests the change. The adapter moves through ENABLING on
                            // later polls, and a false return is only logged; the next poll
                            // retries.
                            boolean enabled = adapter.enable();
                            LOG.ie(enabled, "refreshTargetState BluetoothAdapter.enable()",
                                            enabled ? "OK" : "FAILED");
                            break;
                    }
                    break;
                case DISABLING:
                case ENABLING:
                    // Transitional states are left to finish; no step is taken until the adapter
                    // settles.
                    LOG.i("refreshTargetState still", actualState, timeInStateMs, "ms");
                    break;
                
                case ENABLED:
                    switch (targetState) {
                        case ENABLED:
                            break;
                        case DEEP_RESET:
                        case DISABLED:
                            LOG.i("refreshTargetState", actualState, ">>", targetState);
                            
                            // DEEP_RESET switches the adapter off only after the server and
                            // advertiser are gone, because this branch runs only in the plain
                            // ENABLED state.
                            boolean disabled = adapter.disable();
                            LOG.ie(disabled,
                                            "refreshTargetState BluetoothAdapter.disable()",
                                            disabled ? "OK" : "FAILED");
                            break;
                        case SHALLOW_RESET:
                            // A shallow reset waits 3000 ms in ENABLED, with GATT and advertising
                            // already down, before the target goes back to ENABLED_GATT_ADV.
                            if (timeInStateMs >= 3000L) {
                                LOG.w(
                                        "refreshTargetState SHALLOW_RESET complete. Go to " +
                                        "ENABLED_GATT_ADV",
                                        timeInStateMs);
                                lock.targetState = TargetState.ENABLED_GATT_ADV;
                            } else {
                                LOG.w(
                                        "refreshTargetState delaying ENABLED to " +
                                        "ENABLED_GATT_ADV" + " " + "(due to " + "SHALLOW_RESET)",
                                        timeInStateMs);
                            }
                            break;
                        case ENABLED_GATT:
                        // Both targets open the GATT server first. Advertising starts only from
                        // ENABLED_GATT on a later poll, so the server exists before any central
                        // can connect.
                        case ENABLED_GATT_ADV:
                            LOG.i("refreshTargetState", actualState, ">>", targetState);
                            BluetoothGattServer server = null;
                            final BluetoothManager mgr = btManager();
                            if (mgr != null) {
                                server = mgr.openGattServer(getContext(), mBBtleGattSvrCallback);
                            }
                            if (server != null) {
                                LOG.i("refreshTargetState openGattServer OK");
                                // The server is stored before the service is added, so the next
                                // poll sees ENABLED_GATT even if addService reports failure.
                                lock.bxcaGattSvr = server;
                                BluetoothGattService service =
                                        new BluetoothGattService(
                                                BTLEService.Type.BOLT.getWahooUuid(),
                                                BluetoothGattService.SERVICE_TYPE_PRIMARY);
                                // Each characteristic is started as it is added, which pairs with
                                // the stop calls in stopGattServer.
                                for (BCharacteristic bCharacteristic : mChars.values()) {
                                    boolean added =
                                            service.addCharacteristic(bCharacteristic
                                                                              .getRawCharacteristic());
                                    LOG.ie(added,
                                                    "refreshTargetState addCharacteristic",
                                                    bCharacteristic.getUuid(), ToString.ok(added));
                                    bCharacteristic.start();
                                }
                                
                                boolean serviceAdded = server.addService(service);
                                LOG.ie(serviceAdded, ">> GATT addService",
                                                service.getUuid(), ToString.ok(serviceAdded));
                            } else {
                                LOG.e("refreshTargetState openGattServer() FAILED");
                                // Without a server nothing can run, so a failed open forces a full
                                // adapter cycle instead of retrying on each poll.
                                resetBtle(TargetState.DEEP_RESET, "openGattServer FAILED");
                            }
                            break;
                        
                    }
                    break;
                case ENABLED_GATT:
                    switch (targetState) {
                        case ENABLED_GATT:
                            break;
                        case DEEP_RESET:
                        case SHALLOW_RESET:
                        case DISABLED:
                        case ENABLED:
                            LOG.i("refreshTargetState", actualState, ">>", targetState);
                            LOG.i("refreshTargetState stopGattServer");
                            // Every target below ENABLED_GATT just closes the server here; any
                            // adapter change happens on a later poll from the ENABLED state.
                            stopGattServer();
                            
                            break;
                        case ENABLED_GATT_ADV:
                            LOG.i("refreshTargetState", actualState, ">>", targetState);
                            // The adapter name is set from getBtName right before advertising, so
                            // the name is current at each advertising start, including after an
                            // unbond.
                            String val = getBtName();
                            boolean ok = adapter.setName(val);
                            LOG.ie(ok, "refreshTargetState setName", val, ToString.ok(ok));
                            // The advertiser is stored before startAdvertising, so getActualState
                            // reports ENABLED_GATT_ADV on the next call whether or not the start
                            // succeeds; a real failure comes back through onStartFailure as a deep
                            // reset.
                            lock.advertiser = adapter.getBluetoothLeAdvertiser();
                            if (lock.advertiser != null) {
                                LOG.i("refreshTargetState startAdvertising OK");
                                lock.advertiser
                                        .startAdvertising(BBtleSettings.getAdvSettings(),
                                                          BBtleSettings.getAdvData(),
                                                          BBtleSettings.getScanRsp(),
                                                          mAdvertiseCallback);
                            } else {
                                LOG.e("refreshTargetState startAdvertising FAILED");
                            }
                            break;
                    }
                    break;
                case ENABLED_GATT_ADV:
                    switch (targetState) {
                        case ENABLED_GATT_ADV:
                            if (lock.advertiser != null) {
                                // Calls start again on every poll while already advertising; the
                                // resulting already-started failure is filtered out in
                                // onStartFailure.
                                lock.advertiser.startAdvertising(BBtleSettings.getAdvSettings(),
                                                                 BBtleSettings.getAdvData(),
                                                                 BBtleSettings.getScanRsp(),
                                                                 mAdvertiseCallback);
                            }
                            break;
                        case DISABLED:
                        case ENABLED:
                        case ENABLED_GATT:
                        case DEEP_RESET:
                        case SHALLOW_RESET:
                            LOG.i("refreshTargetState", actualState, ">>", targetState);
                            LOG.i("refreshTargetState stopAdvertising");
                            // Also runs for the local ENABLED_GATT set when a companion connects;
                            // GATT stays open and only advertising stops.
                            stopAdvertising();
                            break;
                    }
                    break;
            }
        }
    }
    
    /**
     * Only records a new target; the work is done by later polls. DEEP_RESET always replaces the
     * current target, and SHALLOW_RESET never replaces a pending DEEP_RESET.
     */
    private void resetBtle(@NonNull TargetState desiredState, @NonNull String reason) {
        LOG.w("resetBtle", desiredState, reason);
        synchronized (lock) {
            switch (desiredState) {
                case DEEP_RESET:
                    lock.targetState = TargetState.DEEP_RESET;
                    break;
                case SHALLOW_RESET:
                    if (lock.targetState != TargetState.DEEP_RESET) {
                        lock.targetState = TargetState.SHALLOW_RESET;
                    } else {
                        LOG.w("resetBtle", desiredState, "ignored, already", lock.targetState);
                    }
                    break;
                default:
                    // Any other requested state is reported through an assertion, and the target
                    // is left unchanged.
                    Hockey.assert_(desiredState);
                    break;
            }
        }
    }
    
    /**
     * Safe to call more than once. An IllegalStateException from the advertiser is logged, and the
     * field is cleared either way so the state reads as not advertising.
     */
    private void stopAdvertising() {
        synchronized (lock) {
            if (lock.advertiser != null) {
                try {
                    lock.advertiser.stopAdvertising(mAdvertiseCallback);
                    LOG.i("stopAdvertising OK");
                } catch (IllegalStateException e) {
                    LOG.e("stopAdvertising FAILED", e.getMessage());
                }
                lock.advertiser = null;
            } else {
                LOG.i("stopAdvertising already stopped");
            }
        }
    }
    
    /**
     * Closes the server and clears the companion and watchdog together, because a companion cannot
     * stay connected without the server; each characteristic is then stopped.
     */
    private void stopGattServer() {
        synchronized (lock) {
            if (lock.bxcaGattSvr != null) {
                LOG.i("stopGattServer");
                // Services are cleared before close, and the field is set to null last, while
                // still holding the lock.
                lock.bxcaGattSvr.clearServices();
                LOG.i(">> GATT clearServices");
                lock.bxcaGattSvr.close();
                LOG.i(">> GATT close");
                lock.bxcaGattSvr = null;
                lock.companion = null;
                lock.companionSilentTimeSec = -1;
                for (BCharacteristic c : mChars.values()) {
                    c.stop();
                }
            } else {
                LOG.i("stopGattServer already stopped");
            }
        }
    }
    
    /**
     * Also arms a watchdog that was off: -1 becomes 0, and onPoll starts counting from there.
     */
    public void enableAndResetWatchDog() {
        synchronized (lock) {
            lock.companionSilentTimeSec = 0;
        }
    }
    
    /**
     * Builds a URL whose only query parameter, id, is the current Bluetooth name from getBtName,
     * so it changes after each unbond.
     */
    public String getQrUrl() {
        String id = getBtName();
        return Uri.parse("http://www.device.example/ELEMNT").buildUpon()
                .appendQueryParameter("id", id).build().toString();
    }
    
    //==============================================================================================
    // Send Notification
    
    void sendBxcaNotification(@NonNull final BluetoothDevice device,
                              @NonNull final BluetoothGattCharacteristic ch,
                              @NonNull final Packet.Type packetType,
                              @Nullable final Object uniqueId,
                              @NonNull final byte[] bytes,
                              final boolean useIndicate,
                              @NonNull final String log) {
        // Copies the payload so that later changes to the caller's array cannot alter a queued
        // send or its retries.
        final byte[] dataCopy = Arrays.copyOf(bytes, bytes.length);
        
        final String cmdId = createBxcaNotifCmdId(device);
        // Every notification to the device shares cmdId, so onNotifSent can complete whichever of
        // them is in flight.
        CmdQueue.Cmd cmd = new CmdQueue.Cmd(QUEUE_CLIENT_ID, cmdId, uniqueId, packetType, 3000, 3) {
            
            @NonNull
            @Override
            public String toString() {
                return "BxCA-" + packetType + (log.isEmpty() ? "" : "-" + log);
            }
            
            @NonNull
            @Override
            public CmdQueue.CmdSendResult sendReq() {
                // The server is read under the lock but used outside it, so the GATT call does not
                // hold up other threads.
                BluetoothGattServer srv;
                synchronized (lock) {
                    srv = lock.bxcaGattSvr;
                }
                if (srv != null) {
                    // The value is written into the shared characteristic just before the notify
                    // call, so each queued command sends its own copy even though the
                    // characteristic object is shared.
                    if (!ch.setValue(dataCopy)) {
                        LOG.e("sendBxcaNotification setValue FAILED",
                                  packetType + "-" + log);
                        return CmdQueue.CmdSendResult.SEND_FAIL;
                    }
                    boolean ok = srv.notifyCharacteristicChanged(device, ch, useIndicate);
                    if (!ok) {
                        LOG.e("sendBxcaNotification notifyCharacteristicChanged FAILED",
                                  packetType + "-" + log);
                    }
                    return ok ? CmdQueue.CmdSendResult.SENT_OK :
                            CmdQueue.CmdSendResult.SEND_FAIL;
                } else {
                    // No server means no later attempt can work; this returns SEND_FAIL_DONE,
                    // unlike the retryable SEND_FAIL above.
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
            }
        };
        
        // Bulk transfer packets for workout, FIT and file go on the P2 queue; all other packet
        // types go on P1.
        switch (packetType) {
            case BWorkoutStartTransferPacket:
            case BWorkoutStopTransferPacket:
            case BWorkoutSamplePacket:
            case BFitStartTransferPacket:
            case BFitStopTransferPacket:
            case BFitDataPacket:
            case BFileDataPacket:
            case BFileStartTransferReqPart:
            case BFileStartTransferRsp:
            case BFileStopTransfer:
                BTLECmdQueue.addP2(cmd);
                break;
            default:
                BTLECmdQueue.addP1(cmd);
                break;
            
        }
    }
    
    /**
     * Fire-and-forget reply: if the server is already closed, the request is only logged and no
     * response is sent.
     */
    private void sendBxcaResponse(BluetoothDevice device,
                                  int requestId,
                                  int status,
                                  int offset,
                                  byte[] value) {
        BluetoothGattServer bxcaGattSvr;
        synchronized (lock) {
            bxcaGattSvr = lock.bxcaGattSvr;
        }
        if (bxcaGattSvr != null) {
            boolean ok = bxcaGattSvr.sendResponse(device, requestId, status, offset, value);
            LOG.ve(ok, ">> GATT sendResponse", device, requestId, status,
                               ToString.ok(ok));
        } else {
            LOG.e("sendBxcaResponse no gatt", device, requestId, status);
        }
    }
    
    
    
    //==============================================================================================
    // "Test" Receiver
    
    @NonNull
    private final GlobalIntentListener mTestReceiver = new GlobalIntentListener() {
        
        private static final String PREFIX = "com.ralrevio.bolt.service.BBtleManager.";
        
        private static final String LIST = PREFIX + "LIST";
        
        private static final String DISABLED = PREFIX + "DISABLED";
        private static final String ENABLED = PREFIX + "ENABLED";
        private static final String ENABLED_GATT = PREFIX + "ENABLED_GATT";
        private static final String ENABLED_GATT_ADV = PREFIX + "ENABLED_GATT_ADV";
        
        private static final String BOND = PREFIX + "BOND";
        private static final String UNBOND = PREFIX + "UNBOND";
        private static final String DEEP = PREFIX + "DEEP";
        private static final String SHALLOW = PREFIX + "SHALLOW";
        
        @Override
        protected void populateFilter(@NonNull IntentFilter filter) {
            filter.addAction(LIST);
            
            filter.addAction(DISABLED);
            filter.addAction(ENABLED);
            filter.addAction(ENABLED_GATT);
            filter.addAction(ENABLED_GATT_ADV);
            
            filter.addAction(BOND);
            filter.addAction(UNBOND);
            filter.addAction(DEEP);
            filter.addAction(SHALLOW);
        }
        
        @Override
        protected void onReceive(@NonNull String action, @NonNull Intent intent) {
            LOG.w("onReceive", action);
            // Every action is logged, but any action other than LIST is ignored unless AppEnv
            // reports a debug build.
            if (!AppEnv.isDebug(BBtleManager.this.getContext())) {
                return;
            }
            // Actions change shared state under the same lock the poll uses; the new target takes
            // effect on the next poll.
            synchronized (lock) {
                switch (action) {
                    case LIST:
                        if (lock.companion != null) {
                            LOG.d("COMPANION", BTLEStrings.device(lock.companion));
                        } else {
                            LOG.d("NO COMPANION");
                        }
                        break;
                    case ENABLED:
                        lock.targetState = TargetState.ENABLED;
                        break;
                    case DISABLED:
                        lock.targetState = TargetState.DISABLED;
                        break;
                    case ENABLED_GATT:
                        lock.targetState = TargetState.ENABLED_GATT;
                        break;
                    case ENABLED_GATT_ADV:
                        lock.targetState = TargetState.ENABLED_GATT_ADV;
                        break;
                    case BOND: {
                        BluetoothDevice device = lock.companion;
                        if (device != null) {
                            // Only starts bonding with the current companion; with no companion
                            // connected the action does nothing.
                            boolean ok = device.createBond();
                            LOG.ie(ok, "onReceive create bond", BTLEStrings.device(device),
                                            ToString.ok(ok));
                        }
                        break;
                    }
                    case UNBOND:
                        // Goes through the same full unbond, flag setting and reboot request path
                        // as a normal call.
                        unbondAndReboot("ADB test cmd");
                        break;
                    case DEEP:
                        resetBtle(TargetState.DEEP_RESET, "adb");
                        break;
                    case SHALLOW:
                        resetBtle(TargetState.SHALLOW_RESET, "adb");
                        break;
                }
            }
        }
    };
    
    //==============================================================================================
    // Object
    
    @Override
    public String toString() {
        return "BBtleManager []";
    }

    /**
     * Sends a system-wide broadcast with LE and device-database reset parameters; this manager
     * does not wait for a reply or check the result.
     */
    private void clearBtCaches() {
        LOG.i("clearBtCaches");
        Intent intent = new Intent("com.ralrevio.bolt.system.reset_bt");
        intent.putExtra("params", "le=true devdb=true");
        getContext().sendBroadcast(intent);
    }
    
    /**
     * Lazily fetched from StdApp under the class lock; later calls return the cached instance.
     */
    @NonNull
    public static synchronized BBtleManager get() {
        if (sBBtleManager == null) {
            sBBtleManager = StdApp.getManager(BBtleManager.class);
        }
        
        return sBBtleManager;
    }
}
