/*
 * Drives one Bluetooth LE device through a state machine: waiting, connecting, an optional MTU
 * request, service discovery, connected, disconnecting, disconnected and recovery. While connected
 * it also offers queued characteristic reads, writes and notification setup. Public calls, GATT
 * callbacks, discovery results and a periodic poller all become Event values passed to
 * handleEvent. handleEvent runs the current State's handler while holding the mustLock monitor and
 * reports any change of SensorConnectionState to the Parent. Transitions go through gotoState,
 * which swaps the state, clears queued commands when the new state is not connected, starts or
 * stops the poller, sets the wake lock and then delivers STATE_ENTRY. A static queue shared by all
 * instances holds a device back while another device is at its head, and a failed connect, a
 * failed discovery or a lost link leads to RECOVERING, which waits and then tries again.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionError;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue;
import com.ralrevio.connector.util.PowerPartialWakeLock;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class responsible for Connecting/Disconnecting from a single BTLE device.
 * <p>
 * Primary public API :-
 * <ul>
 * <li> {@link #connect()} - Call to initiate the connection.
 * <li> {@link #isConnected()}
 * <li> {@link #getAll()} - Characteristics.
 * <li> {@link #getMaxPacketSize()}
 * <li> {@link #disconnect()} - Call to disconnect.
 * </ul>
 */
public class BTLEGattSM {

    /**
     * Inputs to the state machine. The first group comes from GATT callbacks, the poller and
     * public calls; gotoState sends STATE_ENTRY to a state it has just installed. SERVICES,
     * MTU_RSP and DISCOVERY_RESULT come from the service discovery callback, the MTU callback and
     * the discovery listener. Every state's switch names every value and logs or asserts on the
     * ones it does not expect.
     */
    private enum Event {
        GATT_CONN,
        GATT_DISCONN,
        POLL,
        CONNECT,
        DISCONNECT,
        INTERRUPT,
        READ_RSSI,

        STATE_ENTRY,

        SERVICES,
        MTU_RSP,
        DISCOVERY_RESULT,
    }

    /**
     * Callbacks to the owner: connection state changes and errors, discovered characteristics, the
     * results of queued reads, writes and notification setup, changed values, RSSI, a poll while
     * connected, and discovery control used when pre-discovery is configured. Several of these run
     * while this object's mustLock monitor is held. Examples are onDeviceError from the RECOVERING
     * constructor, onCharacteristicsDiscovered from discovery handling, and getContext from
     * gotoState.
     */
    public interface Parent {

        boolean isDiscovering();

        void stopDiscovery(@NonNull DiscoveryListener listener);

        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener listener);

        @NonNull
        Context getContext();

        void onCharacteristicRead(@NonNull BTLECharacteristic.Type characteristicType, boolean ok,
                                  @Nullable byte[] data);

        void onCharacteristicWrite(@NonNull BTLECharacteristic.Type characteristicType, boolean ok);

        void onSetNotifResult(@NonNull BTLECharacteristic.Type characteristicType, boolean ok);

        void onCharacteristicChanged(@NonNull BTLECharacteristic.Type characteristicType,
                                     @NonNull byte[] data);

        void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> characteristics);

        void onReadRemoteRssi(int rssidBm);

        void onConnectedPoll(long secondsConnected);

        void onDeviceConnectionStateChanged(@NonNull SensorConnectionState state);

        void onDeviceError(@NonNull SensorConnectionError e);
    }

    /**
     * Adds no methods to Parent.
     */
    public interface Observer extends Parent {
    }

    /**
     * Queue of devices currently connecting.
     * Only one device at a time is allowed to connect.
     */
    @NonNull
    private final static Array<BluetoothDevice> CONNECT_QUEUE = new Array<>();

    /**
     * These limits are compared with per-state POLL counts, which the code treats as seconds:
     * CONNECTING gives up after 60, DISCOVERING_SERVICES after 20 and DISCONNECTING after 10.
     */
    private final static long CONNECTING_TIMEOUT_SEC = 60;
    private final static long DISCOVERY_TIMEOUT_SEC = 20;
    private final static long DISCONNECTING_TIMEOUT_SEC = 10;

    private final static long WAIT_FOR_DISCOVERY_RESULT_TIMEOUT_SEC = 10;
    /**
     * When pre-discovery is required, WAIT_CONNECT stops waiting for a discovery result, or for
     * discovery to stop, once it has counted this many polls.
     */
    private final static long WAIT_FOR_DISCOVERY_STOP_SEC = 10;

    /**
     * Default number of polls RECOVERING waits before returning to WAIT_CONNECT. interrupt() puts
     * in the shorter value below, and that value lasts for the next recovery only.
     */
    private final static int RECOVERY_TIMEOUT_SEC = 6;
    private final static int RECOVERY_TIME_INTERRUPT_SEC = 2;

    @NonNull
    private final Logger logger;

    @NonNull
    private final Parent mParent;

    @NonNull
    private final BTLEToggler mBtleToggler;

    @NonNull
    private final PowerPartialWakeLock mWakeLock;

    @NonNull
    private final BluetoothDevice mDevice;

    @NonNull
    private final BTLEGattCfg mCfg;

    /**
     * Used only to post discovery start and stop requests to the Parent, so the Parent's discovery
     * methods are not called from inside a state handler.
     */
    @NonNull
    private final Handler mHandler = Handler.main("BTLEGattSM");

    /**
     * Set by requestLargeMtu and read when GATT_CONN arrives in CONNECTING. Nothing here clears
     * it, so once it is set every later connection goes through REQUEST_MTU.
     */
    @NonNull
    private final AtomicBoolean mRequestMtu = new AtomicBoolean(false);

    /**
     * Monitor for the current state, charChangeImminent and recoveryTimeSec. handleEvent holds it
     * while a state handles an event, so events and the transitions they cause are processed one
     * at a time.
     */
    @NonNull
    private final MustLock mustLock = new MustLock();

    private class MustLock {

        /**
         * Starts as NULL, whose only way out is CONNECT.
         */
        @NonNull
        State state = new State_NULL();

        /**
         * true if we have been told that a valid BTLE connection might be disconnected very soon
         * - typically when rebooting a sensor for DFU.
         */
        boolean charChangeImminent = false;

        /**
         * Seconds to spend in the RECOVERY state.
         */
        int recoveryTimeSec = RECOVERY_TIMEOUT_SEC;
    }

    /**
     * Base for all states. A new state object is built on every transition, so its poll counter
     * and gatt references start fresh. States that do not override the accessors below report no
     * characteristics and no connected gatt, so the queue methods return QUEUE_DISABLED in those
     * states.
     */
    private abstract class State {

        int polls = 0;

        /**
         * Called on POLL and returns the incremented count, so the first POLL in a state returns
         * 1. Each timeout check compares against this value.
         */
        long iterateStateTime() {
            return ++polls;
        }

        final boolean isConnecting() {
            return getSensorConnectionState().isConnecting();
        }

        final boolean isConnected() {
            return getSensorConnectionState().isConnected();
        }

        final boolean isDisconnected() {
            return getSensorConnectionState().isDisconnected();
        }

        @NonNull
        abstract SensorConnectionState getSensorConnectionState();

        abstract boolean hasWakeLock();

        abstract void handleEvent(@NonNull Event event, @NonNull Object... args);

        /**
         * The default is a fresh empty map, so a caller may change what it gets back.
         */
        @NonNull
        Map<BTLECharacteristic.Type, BTLECharacteristic> copyChars() {
            return new HashMap<>();
        }

        @Nullable
        BTLECharacteristic getChar(BTLECharacteristic.Type type) {
            return null;
        }

        @Nullable
        BluetoothGatt getConnectedGatt() {
            return null;
        }

        @Override
        public abstract String toString();
    }

    /**
     * No gatt object.
     */
    private class State_NULL extends State {

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            // POLL only counts. Apart from STATE_ENTRY, CONNECT, POLL and DISCOVERY_RESULT, every
            // event is asserted as unexpected here.
            switch (event) {
                case STATE_ENTRY:
                    break;

                case CONNECT:
                    gotoState(new State_WAIT_CONNECT());
                    break;

                case DISCOVERY_RESULT:
                    break;
                case POLL:
                    iterateStateTime();
                    break;

                case GATT_CONN:
                case GATT_DISCONN:
                case SERVICES:
                case MTU_RSP:
                case DISCONNECT:
                case INTERRUPT:
                case READ_RSSI:
                    Logger.assert_("Unexpected event " + event + " in " + this);
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "NULL";
        }
    }

    /**
     * Waiting for this device's turn in the connect queue.
     */
    private class State_WAIT_CONNECT extends State {

        /**
         * Number of DISCOVERY_RESULT events for this device seen while waiting; any non-zero count
         * ends the wait for a discovery result.
         */
        int discoveryResults = 0;

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STATE_ENTRY:

                    // Removing before adding moves this device to the tail of the queue shared by
                    // every instance and keeps it from appearing twice.
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                        CONNECT_QUEUE.add(mDevice);
                    }

                    // When pre-discovery is required a scan is started first. The listener counts
                    // sightings of this device, and POLL waits on that count before connecting.
                    boolean stopDiscoveryOnConnected = mCfg.isBtlePreDiscoveryRequired();
                    logger.i("handleEvent STATE_ENTRY btlePreDiscoveryRequired",
                            stopDiscoveryOnConnected);

                    if (stopDiscoveryOnConnected) {
                        postStartDiscovery();
                    }

                    break;

                case POLL:
                    // The count is taken before the Bluetooth check, so polls while Bluetooth is
                    // off still use up the 10-poll discovery waits.
                    long secondsThisState = iterateStateTime();

                    if (!BTLEChecker.isEnabled()) {
                        logger.e("handleEvent POLL Bluetooth not enabled");
                        return;
                    }

                    // Example: a result arrives before poll 3 and isDiscovering first returns
                    // false at poll 6, so both checks pass at poll 6. With no result at all, the
                    // first check holds until poll 10, and then both checks fall through.
                    if (mCfg.isBtlePreDiscoveryRequired()) {
                        if (discoveryResults == 0 && secondsThisState < WAIT_FOR_DISCOVERY_STOP_SEC) {
                            logger.d("handleEvent waiting discovery result");
                            return;
                        }

                        if (mParent.isDiscovering() && secondsThisState < WAIT_FOR_DISCOVERY_STOP_SEC) {
                            logger.d("handleEvent waiting discovery to stop");
                            return;
                        }
                    }

                    // Only the device at the head may move on. An empty queue is logged but does
                    // not block, so the device still proceeds to CONNECTING.
                    synchronized (CONNECT_QUEUE) {
                        BluetoothDevice bluetoothDevice = CONNECT_QUEUE.getFirst();
                        if (bluetoothDevice == null) {
                            logger.e("handleEvent POLL unexpected empty connect queue");
                        } else if (!bluetoothDevice.equals(mDevice)) {
                            logger.w("handleEvent POLL cannot connect yet, waiting for",
                                    bluetoothDevice.getName(), "to connect");
                            return;
                        }
                    }

                    gotoState(new State_CONNECTING());
                    break;

                case DISCOVERY_RESULT:
                    ++discoveryResults;
                    break;

                // Nothing has been opened yet, so DISCONNECT goes straight to DISCONNECTED with no
                // gatt.
                case DISCONNECT:
                    gotoState(new State_DISCONNECTED(null));
                    break;

                case CONNECT:
                case INTERRUPT:
                case GATT_CONN:
                case GATT_DISCONN:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "WAIT_CONNECT";
        }

    }

    /**
     * Starting BTLE device connection and waiting for GATT_CONN event.
     */
    private class State_CONNECTING extends State {

        /**
         * Holds the gatt returned by connectGatt so that later events and the timeout can hand it
         * to RECOVERING or DISCONNECTING, which disconnect and close it. It stays null if
         * connectGatt failed.
         */
        final AtomicReference<BluetoothGatt> gattRef = new AtomicReference<>();

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STATE_ENTRY: {
                    BluetoothGatt gatt;
                    synchronized (gattRef) {
                        // connectGatt returns null when the stack returns none or throws, and that
                        // case goes straight to RECOVERING with a failure error.
                        gatt = connectGatt(mParent.getContext(), mDevice, mBTLEGattCallback);
                        gattRef.set(gatt);
                    }

                    if (gatt == null) {
                        gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
                    }
                    break;
                }

                case POLL:
                    // Bluetooth being turned off during a connect is treated as a failure rather
                    // than waited out.
                    if (!BTLEChecker.isEnabled()) {
                        logger.e("Bluetooth is off");
                        gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_DISABLED));
                        return;
                    }

                    long secondsThisState = iterateStateTime();

                    // At poll 10 the device leaves the shared connect queue, so a waiting device
                    // may start although this one is still connecting. That poll skips the timeout
                    // and progress log checks, and the attempt itself continues until poll 60.
                    if (secondsThisState == 10) {
                        synchronized (CONNECT_QUEUE) {
                            logger.w("Releasing connect lock");
                            CONNECT_QUEUE.removeAll(mDevice);
                        }
                    } else if (secondsThisState >= CONNECTING_TIMEOUT_SEC) {
                        logger.e(toString(), "TIMEOUT");
                        gotoState(new State_RECOVERING(gattRef.get(), SensorConnectionError.BTLE_CONNECT_GATT_TIMEOUT));
                    } else if (secondsThisState % 5 == 0) {
                        logger.d("Still connecting...");
                    }
                    break;

                // The link is up: MTU negotiation comes first if it was requested, otherwise
                // service discovery starts straight away.
                case GATT_CONN:
                    BluetoothGatt gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }

                    if (gatt == null) {
                        logger.e("handleEvent", event, "unexpected gatt null");
                        gotoState(new State_RECOVERING(null, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                        return;
                    }

                    if (mRequestMtu.get()) {
                        logger.i("handleEvent", event, "requesting mtu");
                        gotoState(new State_REQUEST_MTU(gatt));
                    } else {
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    }
                    break;

                case INTERRUPT:
                    gotoState(new State_RECOVERING(gattRef.get(), SensorConnectionError.BTLE_INTERUPTED));
                    break;

                // A disconnect before GATT_CONN means the connect attempt failed. The gatt is
                // handed on so RECOVERING can disconnect and close it.
                case GATT_DISCONN: {
                    BluetoothGatt lostGatt;
                    synchronized (gattRef) {
                        lostGatt = gattRef.get();
                    }
                    gotoState(new State_RECOVERING(lostGatt, SensorConnectionError.BTLE_CONNECT_GATT_FAILURE));
                    break;
                }

                case DISCONNECT:
                    gotoState(new State_DISCONNECTING(gattRef.get()));
                    break;

                case CONNECT:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                case DISCOVERY_RESULT:
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "CONNECTING";
        }
    }

    /**
     * Requesting a larger MTU
     */
    private class State_REQUEST_MTU extends State {

        /**
         * The gatt from CONNECTING. Every way out of this state hands it on to discovery, recovery
         * or disconnecting.
         */
        @NonNull
        final BluetoothGatt gatt;

        State_REQUEST_MTU(@NonNull BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STATE_ENTRY:
                    // requestMtu needs API 21. When the API is missing or the request is refused,
                    // the state moves on to discovery at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (gatt.requestMtu(512)) {
                            logger.i(">> GATT requestMtu(512) OK");
                        } else {
                            logger.e(">> GATT requestMtu(512) FAIL");
                            gotoState(new State_DISCOVERING_SERVICES(gatt));
                        }
                    } else {
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    }
                    break;

                case POLL:
                    long secondsThisState = iterateStateTime();

                    // No answer within 30 polls is not fatal: discovery goes ahead with whatever
                    // MTU is in force.
                    if (secondsThisState >= 30) {
                        logger.e(toString(), "TIMEOUT");
                        gotoState(new State_DISCOVERING_SERVICES(gatt));
                    } else if (secondsThisState % 5 == 0) {
                        logger.d("Still requesting mtu...");
                    }
                    break;

                // Any MTU response moves on, because the callback sends MTU_RSP whatever its
                // status.
                case MTU_RSP:
                    gotoState(new State_DISCOVERING_SERVICES(gatt));
                    break;

                case GATT_DISCONN:
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
                    break;

                case INTERRUPT:
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
                    break;

                case DISCONNECT:
                    gotoState(new State_DISCONNECTING(gatt));
                    break;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                case DISCOVERY_RESULT:
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "REQUEST_MTU";
        }

    }

    /**
     * Discovering GATT service/characteristics of device.
     */
    private class State_DISCOVERING_SERVICES extends State {

        @NonNull
        final BluetoothGatt gatt;

        /**
         * The accessors and the populate calls in this state synchronize on this map. The same map
         * object is later wrapped by CONNECTED.
         */
        @NonNull
        final Map<BTLECharacteristic.Type, BTLECharacteristic> chars = new EnumMap<>(BTLECharacteristic.Type.class);

        State_DISCOVERING_SERVICES(@NonNull BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        @NonNull
        Map<BTLECharacteristic.Type, BTLECharacteristic> copyChars() {
            synchronized (chars) {
                if (chars.isEmpty())
                    return new EnumMap<>(BTLECharacteristic.Type.class);
                else
                    return new EnumMap<>(chars);
            }
        }

        @Override
        BTLECharacteristic getChar(BTLECharacteristic.Type type) {
            synchronized (chars) {
                return chars.get(type);
            }
        }

        @Override
        @Nullable
        BluetoothGatt getConnectedGatt() {
            // The queue methods treat this state as not connected until at least one recognised
            // characteristic has been found.
            synchronized (chars) {
                if (chars.isEmpty())
                    return null;
                else
                    return gatt;
            }
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // Services the stack already holds for this gatt are tried first. If that finds
                // any recognised characteristic, the discoverServices round trip is skipped and
                // the state moves to CONNECTED at once.
                case STATE_ENTRY:
                    synchronized (chars) {
                        populateChars(gatt, chars, logger);
                    }

                    // The size check also protects EnumSet.copyOf, which throws on an empty
                    // collection that is not itself an EnumSet.
                    if (chars.size() > 0) {
                        logger.d(">> Parent onCharacteristicsDiscovered (pre discovery characteristics found)");
                        EnumSet<BTLECharacteristic.Type> characteristicTypes = EnumSet.copyOf(chars.keySet());
                        mParent.onCharacteristicsDiscovered(characteristicTypes);
                        gotoState(new State_CONNECTED(gatt, chars));
                    } else {
                        // No pre discovered characteristics, wait for service discovery
                        if (gatt.discoverServices()) {
                            logger.i(">> GATT discoverServices() OK");
                        } else {
                            logger.e(">> GATT discoverServices() FAIL");
                            gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                        }
                    }
                    break;

                case POLL:
                    long secondsThisState = iterateStateTime();

                    if (secondsThisState >= DISCOVERY_TIMEOUT_SEC) {
                        logger.e(toString(), "TIMEOUT");
                        gotoState(new State_RECOVERING(gatt,
                                SensorConnectionError.BTLE_DISCOVER_SERVICES_TIMEOUT));
                    } else if (secondsThisState % 5 == 0) {
                        logger.d("Still discovering...");
                    }
                    break;

                case SERVICES:
                    // args[0] is the boolean ok that onServDiscovered sends with SERVICES.
                    boolean ok = (boolean) args[0];

                    if (ok) {
                        synchronized (chars) {
                            populateChars(gatt, chars, logger);
                        }

                        // A successful discovery with no recognised characteristics still moves to
                        // CONNECTED, with an empty map and without calling
                        // onCharacteristicsDiscovered.
                        if (chars.size() > 0) {
                            EnumSet<BTLECharacteristic.Type> characteristicTypes = EnumSet.copyOf(chars.keySet());
                            logger.d(">> Parent onCharacteristicsDiscovered");
                            mParent.onCharacteristicsDiscovered(characteristicTypes);
                        }

                        gotoState(new State_CONNECTED(gatt, chars));
                    } else {
                        gotoState(new State_RECOVERING(gatt,
                                SensorConnectionError.BTLE_DISCOVER_SERVICES_FAILURE));
                    }
                    break;

                case INTERRUPT:
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
                    break;

                case GATT_DISCONN:
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
                    break;

                case DISCONNECT:
                    gotoState(new State_DISCONNECTING(gatt));
                    break;

                case CONNECT:
                case GATT_CONN:
                case MTU_RSP:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                case DISCOVERY_RESULT:
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "DISCOVERING";
        }
    }

    /**
     * Connected, characteristics discovered.
     */
    private class State_CONNECTED extends State {

        /**
         * Used for RSSI reads here, and returned by getConnectedGatt for the queued reads and
         * writes.
         */
        @NonNull
        final BluetoothGatt gatt;

        /**
         * A read-only view of the map that DISCOVERING_SERVICES filled. No method of this state
         * changes it, so the accessors do not lock it.
         */
        @NonNull
        final Map<BTLECharacteristic.Type, BTLECharacteristic> chars;

        /**
         * A counter separate from polls, used only to log every 60 polls; both rise by one on each
         * POLL.
         */
        long pollCount = 0;

        State_CONNECTED(@NonNull BluetoothGatt gatt,
                        @NonNull Map<BTLECharacteristic.Type, BTLECharacteristic> chars) {
            this.gatt = gatt;
            this.chars = Collections.unmodifiableMap(chars);
        }

        @Override
        @NonNull
        Map<BTLECharacteristic.Type, BTLECharacteristic> copyChars() {
            if (chars.isEmpty())
                return new EnumMap<>(BTLECharacteristic.Type.class);
            else
                return new EnumMap<>(chars);
        }

        @Override
        @Nullable
        BTLECharacteristic getChar(BTLECharacteristic.Type type) {
            return chars.get(type);
        }

        @Override
        BluetoothGatt getConnectedGatt() {
            return gatt;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTED;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STATE_ENTRY:
                    // Now connected, this device leaves the shared queue so a waiting device can
                    // start.
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    boolean stopDiscoveryOnConnected = mCfg.isBtlePreDiscoveryRequired();
                    if (stopDiscoveryOnConnected) {
                        logger.i("handleEvent STATE_ENTRY stopDiscovery");
                        postStopDiscovery();
                    }
                    break;

                case POLL:
                    long secondsThisState = iterateStateTime();

                    // On each POLL the Parent receives the number of polls since CONNECTED was
                    // entered.
                    mParent.onConnectedPoll(secondsThisState);

                    if (++pollCount % 60 == 0) {
                        logger.d("handleEvent connected for", pollCount, "sec");
                    }
                    break;

                // The command id "RSSI" is the same string that onRssiRead passes to onCmdRsp for
                // this device.
                case READ_RSSI:
                    // BTLEGattCallback.onRssiRead completes this command when the response is received.
                    BTLECmdQueue.addP1(
                            new CmdQueue.Cmd(mDevice, "RSSI", null, null,
                                    20000,
                                    1) {

                                @Override
                                @NonNull
                                public CmdQueue.CmdSendResult sendReq() {
                                    boolean ok = gatt.readRemoteRssi();
                                    logger.ve(ok, ">> GATT readRemoteRssi", ToString.ok(ok));
                                    return ok ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL;
                                }

                                @Override
                                protected void onCmdFail() {
                                    logger.e("<< GATT readRemoteRssi FAILED");
                                }

                                @Override
                                protected void onCmdRspOk(Object rsp) {
                                    // rsp is the rssidBm value that onRssiRead passed to onCmdRsp.
                                    int rssi = (Integer) rsp;
                                    logger.v("<< GATT readRemoteRssi OK", rssi);
                                    mParent.onReadRemoteRssi(rssi);
                                }
                            });
                    break;

                // An interrupt and a lost link both go through RECOVERING, which closes the gatt
                // and reconnects after its wait. Only DISCONNECT leads toward DISCONNECTED.
                case INTERRUPT:
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_INTERUPTED));
                    break;

                case GATT_DISCONN:
                    gotoState(new State_RECOVERING(gatt, SensorConnectionError.BTLE_CONNECTION_LOST));
                    break;

                case DISCONNECT:
                    gotoState(new State_DISCONNECTING(gatt));
                    break;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                case DISCOVERY_RESULT:
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "CONNECTED";
        }

    }

    /**
     * Disconnecting, waiting for GATT_DISCONN event.
     */
    private class State_DISCONNECTING extends State {

        /**
         * Null when a disconnect is requested before connectGatt has produced a gatt.
         */
        @Nullable
        final BluetoothGatt gatt;

        State_DISCONNECTING(@Nullable BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTING;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // Leaves the queue and then asks the stack to drop the link. DISCONNECTED closes
                // the gatt later, after GATT_DISCONN or the timeout.
                case STATE_ENTRY:
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    if (gatt != null) {
                        gattDisconnect(gatt);
                    }

                    boolean stopDiscoveryOnConnected = mCfg.isBtlePreDiscoveryRequired();
                    if (stopDiscoveryOnConnected) {
                        logger.i("handleEvent STATE_ENTRY stopDiscovery");
                        postStopDiscovery();
                    }
                    break;

                case POLL:
                    long secondsThisState = iterateStateTime();

                    // If the stack never reports the disconnect, the state still moves to
                    // DISCONNECTED after 10 polls, and that state closes the gatt.
                    if (secondsThisState >= DISCONNECTING_TIMEOUT_SEC) {
                        logger.e(toString(), "TIMEOUT");
                        gotoState(new State_DISCONNECTED(gatt));
                    } else if (secondsThisState % 5 == 0) {
                        logger.d("Still disconnecting...");
                    }
                    break;

                case GATT_DISCONN:
                    gotoState(new State_DISCONNECTED(gatt));
                    break;

                // A repeated DISCONNECT while already disconnecting is ignored.
                case DISCONNECT:
                case DISCOVERY_RESULT:
                    break;

                case CONNECT:
                case INTERRUPT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "DISCONNECTING";
        }

    }

    /**
     * Disconnected.
     */
    private class State_DISCONNECTED extends State {

        /**
         * Closed and cleared on entry, so this last state keeps no gatt.
         */
        @Nullable
        BluetoothGatt deadGatt;

        State_DISCONNECTED(@Nullable BluetoothGatt deadGatt) {
            this.deadGatt = deadGatt;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STATE_ENTRY:
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    if (deadGatt != null) {
                        gattClose(deadGatt);
                        deadGatt = null; // Do not store forever
                    }

                    System.gc();

                    // No handler in this state calls gotoState and CONNECT is logged as
                    // unexpected, so an instance that reaches DISCONNECTED stays there.
                    mBTLEGattCallback.stop();

                    break;

                case DISCONNECT:
                case DISCOVERY_RESULT:
                    break;

                case CONNECT:
                case INTERRUPT:
                case GATT_CONN:
                case GATT_DISCONN:
                // POLL is unexpected here because gotoState stops the poller on entry; the
                // poller's own check also stops it if a poll still arrives.
                case POLL:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "DISCONNECTED";
        }

    }

    /**
     * Waiting before attempting to connect again.
     */
    private class State_RECOVERING extends State {

        /**
         * The gatt of the failed attempt, or null when none was opened; it is disconnected and
         * closed on entry.
         */
        @Nullable
        final BluetoothGatt deadGatt;

        final int recoveryTimeSec;

        /**
         * Takes the recovery time set by interrupt(), or the default, and resets the shared value
         * to the default so that only one recovery uses the shorter wait. The error is reported to
         * the Parent when this object is built, before gotoState installs it.
         */
        State_RECOVERING(@Nullable BluetoothGatt deadGatt, @NonNull SensorConnectionError error) {
            this.deadGatt = deadGatt;

            synchronized (mustLock) {
                recoveryTimeSec = mustLock.recoveryTimeSec;
                mustLock.recoveryTimeSec = RECOVERY_TIMEOUT_SEC;
            }

            mParent.onDeviceError(error);
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        void handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case STATE_ENTRY:
                    // Leaves the connect queue so other devices can connect during the wait,
                    // disconnects and closes the failed gatt, and stops pre-discovery if it was
                    // used.
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(mDevice);
                    }

                    if (deadGatt != null) {
                        gattDisconnect(deadGatt);
                        gattClose(deadGatt);
                    }

                    boolean stopDiscoveryOnConnected = mCfg.isBtlePreDiscoveryRequired();
                    if (stopDiscoveryOnConnected) {
                        logger.i("handleEvent STATE_ENTRY stopDiscovery");
                        postStopDiscovery();
                    }

                    break;

                case POLL:
                    long secondsThisState = iterateStateTime();
                    // Example: after interrupt() recoveryTimeSec is 2, so the second POLL returns
                    // to WAIT_CONNECT, which queues the device again and retries. Otherwise the
                    // wait is 6 polls.
                    if (secondsThisState >= recoveryTimeSec) {
                        logger.i("RECOVERY COMPLETE");
                        gotoState(new State_WAIT_CONNECT());
                    }
                    break;

                case DISCOVERY_RESULT:
                    break;

                // The dead gatt was already closed on entry, so DISCONNECTED receives null.
                case DISCONNECT:
                    gotoState(new State_DISCONNECTED(null));
                    break;

                // Further interrupts, and late disconnect reports, change nothing during recovery.
                case INTERRUPT:
                    break;

                case GATT_DISCONN:
                    break;

                case CONNECT:
                case GATT_CONN:
                case SERVICES:
                case MTU_RSP:
                case READ_RSSI:
                    logger.e("Unexpected event", event, "in", this);
                    break;

                default:
                    Logger.assert_(event);
                    break;
            }
        }

        @Override
        public String toString() {
            return "RECOVERING";
        }
    }

    /**
     * Connection, service discovery and MTU callbacks become events for the state machine. Read,
     * write, descriptor and RSSI results complete queued commands in BTLECmdQueue, using an id
     * built the same way the queue methods built it.
     */
    @NonNull
    private final BTLEGattCallback mBTLEGattCallback = new BTLEGattCallback() {

        @Override
        protected void onMaxPacketSizeChanged(int maxPacketSize, int gatt_status) {
            // ok only chooses the log level. MTU_RSP is sent for any status, so a failed MTU reply
            // also ends REQUEST_MTU.
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            logger.ie(ok, "<< GATT onMaxPacketSizeChanged", BTLEStrings.gattStatus(gatt_status),
                    maxPacketSize);
            handleEvent(Event.MTU_RSP);
        }

        @Override
        public void onCharChanged(@NonNull UUID charUuid, @NonNull byte[] data) {
            // Notifications from a UUID with no known type are logged and dropped.
            BTLECharacteristic.Type type = BTLECharacteristic.Type.fromUuid(charUuid);
            if (type == null) {
                logger.e("onCharChanged unrecognized characteristic", charUuid);
            } else {
                mParent.onCharacteristicChanged(type, data);
            }
        }

        @Override
        public void onCharRead(@NonNull UUID charUuid, int gatt_status, @NonNull byte[] data) {
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            // createReadId gives the same id that queueRead gave the command, so the bytes read
            // reach that command's onCmdRspOk.
            String id = createReadId(charUuid);
            BTLECmdQueue.onCmdRsp(mDevice, id, ok, data);
        }

        @Override
        public void onCharWrite(@NonNull UUID charUuid, int gatt_status) {
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            // Matches the id queueWrite used for writes to this characteristic.
            String id = createWriteId(charUuid);
            BTLECmdQueue.onCmdRsp(mDevice, id, ok);
        }

        @Override
        public void onConnectionStateChanged(int gatt_status, int newState) {
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            logger.ie(ok, "<< GATT onConnectionStateChanged", BTLEStrings.gattStatus(gatt_status),
                    BTLEStrings.gattConnectionState(newState));

            // Only connected and disconnected become events; other profile states, such as
            // connecting, are only logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                handleEvent(Event.GATT_CONN);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handleEvent(Event.GATT_DISCONN);
            }
        }

        @Override
        public void onDescripWrite(@NonNull UUID charUuid, @NonNull UUID descUuid, int gatt_status) {
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            // Matches the characteristic-plus-descriptor id that queueSetNotif used.
            String id = createWriteId(charUuid, descUuid);
            BTLECmdQueue.onCmdRsp(mDevice, id, ok);
        }

        @Override
        public void onServDiscovered(int gatt_status) {
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            logger.de(ok, "<< GATT onServDiscovered", BTLEStrings.gattStatus(gatt_status));
            // ok travels as args[0] of SERVICES.
            handleEvent(Event.SERVICES, ok);
        }

        @Override
        public void onRssiRead(int rssidBm, int gatt_status) {
            boolean ok = (gatt_status == BluetoothGatt.GATT_SUCCESS);
            // Completes the command queued for READ_RSSI, whose id is also "RSSI".
            BTLECmdQueue.onCmdRsp(mDevice, "RSSI", ok, rssidBm);
        }

        @Override
        protected int getBtleConnectionEventDelayMs() {
            return mCfg.getBtleConnectionEventDelayMs();
        }

    };

    /**
     * Sends POLL on each run. gotoState stops the poller when a disconnected state is entered and
     * restarts it otherwise, and the check after the event stops it if the state has become
     * disconnected by then.
     */
    @NonNull
    private final RunPoller mPoller = RunPoller.main(1000, "BTLEGattSM-poll", new Runnable() {
        @Override
        public void run() {
            handleEvent(Event.POLL);

            synchronized (mustLock) {
                if (mustLock.state.isDisconnected()) {
                    logger.e("run unexpected poll");
                    mPoller.stop();
                }
            }
        }
    });

    /**
     * devName is passed to the wake lock and the toggler and is used in the logger tag.
     * Construction starts nothing: the state stays NULL until connect().
     */
    public BTLEGattSM(@NonNull Parent parent, @NonNull BTLEGattCfg cfg,
                      @NonNull BluetoothDevice device, @NonNull String devName) {
        mDevice = device;
        mParent = parent;
        mCfg = cfg;
        mWakeLock = new PowerPartialWakeLock(devName);
        logger = new Logger("BTLEGattSM-" + devName);
        mBtleToggler = new BTLEToggler(mParent.getContext(), 2000, devName);
        logger.i("alloc-construct");
    }

    /**
     * Remove this packet type from the CmdQueue.
     *
     * @param type The packet type to remove.
     * @return The no of packet removed.
     */
    public int clearCmdsWithPacketType(@NonNull Packet.Type type) {
        // queueWrite is the only method here that passes a Packet.Type into a queued command;
        // read, notification setup and RSSI commands pass null in that position.
        logger.i("clearCmdsWithPacketType", type);
        return BTLECmdQueue.clearTag(mDevice, type);
    }

    /**
     * Initiate connection.
     * <p>
     * State changes are reported via {@link Parent#onDeviceConnectionStateChanged(SensorConnectionState)}.
     */
    public void connect() {
        logger.i("connect");
        // From NULL this starts WAIT_CONNECT. Every other state logs it as unexpected, so a second
        // connect() does not restart an attempt.
        handleEvent(Event.CONNECT);
    }

    /**
     * Initiate disconnection.
     * <p>
     * State changes are reported via {@link Parent#onDeviceConnectionStateChanged(SensorConnectionState)}.
     */
    public void disconnect() {
        logger.i("disconnect");
        // From NULL it asserts, and from WAIT_CONNECT and RECOVERING it goes straight to
        // DISCONNECTED. From CONNECTING, REQUEST_MTU, DISCOVERING_SERVICES and CONNECTED it goes
        // through DISCONNECTING. Once disconnecting or disconnected it is ignored.
        handleEvent(Event.DISCONNECT);
    }

    /**
     * @return Set Types of all characteristics discovered.
     */
    @NonNull
    public Set<BTLECharacteristic.Type> getAll() {
        synchronized (mustLock) {
            // Key set of a fresh copy. It is empty unless the state holds characteristics, and the
            // caller cannot change the state's map through it.
            return mustLock.state.copyChars().keySet();
        }
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Max amount of data that can be sent in a single Write request.
     * If larger MTU not supported will return 20.
     */
    public int getMaxPacketSize() {
        // Example: a configured size of 244 and a callback maximum of 185 give 185; a configured
        // size of 0 gives 20 whatever the link negotiated.
        int requestedLargerMtu = mCfg.getBtleLargeMtuPacketSize();
        if (requestedLargerMtu == 0) {
            return 20;
        } else {
            return Math.min(mBTLEGattCallback.getMaxPacketSize(), requestedLargerMtu);
        }
    }

    /**
     * @return Set of readable characteristic Types, excludes ignored char.
     */
    @NonNull
    public Set<BTLECharacteristic.Type> getReadableCharTypes() {
        synchronized (mustLock) {
            // Works on a copy, so removing entries leaves the state's map untouched. Types without
            // read support are removed first, then the listed types whatever their properties.
            Map<BTLECharacteristic.Type, BTLECharacteristic> chars = mustLock.state.copyChars();

            Iterator<Map.Entry<BTLECharacteristic.Type, BTLECharacteristic>> iterator = chars.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<BTLECharacteristic.Type, BTLECharacteristic> entry = iterator.next();
                BTLECharacteristic btleChar = entry.getValue();

                if (!btleChar.supportsRead()) {
                    iterator.remove();
                }
            }

            chars.remove(BTLECharacteristic.Type.BOLT_CFG);
            chars.remove(BTLECharacteristic.Type.BOLT_FILE);
            chars.remove(BTLECharacteristic.Type.BOLT_FIT);
            chars.remove(BTLECharacteristic.Type.BOLT_NOTIF);
            chars.remove(BTLECharacteristic.Type.BOLT_SENSOR);
            chars.remove(BTLECharacteristic.Type.BOLT_SHARE);
            chars.remove(BTLECharacteristic.Type.BOLT_WIFI);
            chars.remove(BTLECharacteristic.Type.BOLT_WORKOUT);
            chars.remove(BTLECharacteristic.Type.HEARTRATE_BODY_SENSOR_LOCATION);
            chars.remove(BTLECharacteristic.Type.CYC_SPEED_CADENCE_FEATURE);
            chars.remove(BTLECharacteristic.Type.RUN_SPEED_CADENCE_FEATURE);

            chars.remove(BTLECharacteristic.Type.GENERAL_PERIPHERAL_PREF_CONN_PARAMS);
            chars.remove(BTLECharacteristic.Type.GENERAL_APPEARANCE);

            return chars.keySet();
        }
    }

    @NonNull
    public SensorConnectionState getSensorConnectionState() {
        synchronized (mustLock) {
            return mustLock.state.getSensorConnectionState();
        }
    }

    /**
     * Interrupts the current connection, using a shorter recovery time before reconnecting.
     *
     * @param reason The text to log.
     */
    public void interrupt(@NonNull String reason) {
        // The shorter time is set and the event is sent under one hold of the lock, so a
        // RECOVERING constructor run by this event reads 2. If the current state does not move to
        // RECOVERING, the value stays in place until the next RECOVERING is built.
        logger.i("interrupt ", reason);
        synchronized (mustLock) {
            mustLock.recoveryTimeSec = RECOVERY_TIME_INTERRUPT_SEC;
            handleEvent(Event.INTERRUPT);
        }
    }

    public boolean isConnected() {
        synchronized (mustLock) {
            return mustLock.state.isConnected();
        }
    }

    /**
     * @return true if this packet is in the CmdQueue
     */
    public boolean isPacketTypeQueued(@NonNull Packet.Type type) {
        return BTLECmdQueue.containsTag(mDevice, type);
    }

    /**
     * Checks under the lock that there is a gatt and the characteristic, then queues a read whose
     * id, "READ-" plus the UUID, lets onCharRead complete it. The result reaches
     * onCharacteristicRead, with null data on failure. QUEUE_COMMAND_OK only means the command was
     * queued.
     */
    @NonNull
    public BTLEQueueResult queueRead(@NonNull final BTLECharacteristic.Type charType) {
        final String log = charType.name();

        final BTLECharacteristic btleChar;

        synchronized (mustLock) {
            if (mustLock.state.getConnectedGatt() == null) {
                logger.i("queueRead no gatt", mustLock.state, log);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            btleChar = mustLock.state.getChar(charType);
            if (btleChar == null) {
                logger.e("queueRead no char", log);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        final String id = createReadId(btleChar.getUuid());

        BTLECmdQueue.addP2(
                new CmdQueue.Cmd(mDevice, id, id, null,
                        20000, 1) {

                    @NonNull
                    @Override
                    public CmdQueue.CmdSendResult sendReq() {
                        BluetoothGatt gatt1;

                        // The gatt is fetched again at send time because the state may have
                        // changed since queueing. No gatt gives SEND_FAIL_DONE, a different result
                        // from the SEND_FAIL used when the stack refuses the read.
                        synchronized (mustLock) {
                            gatt1 = mustLock.state.getConnectedGatt();
                        }

                        if (gatt1 == null)
                            return CmdQueue.CmdSendResult.SEND_FAIL_DONE;

                        boolean ok = gatt1.readCharacteristic(btleChar.getRawCharacteristic1());
                        if (ok) {
                            logger.v(">> GATT readCharacteristic OK", log);
                            return CmdQueue.CmdSendResult.SENT_OK;
                        } else {
                            logger.e(">> GATT readCharacteristic FAILED", log);
                            return CmdQueue.CmdSendResult.SEND_FAIL;
                        }
                    }

                    @Override
                    public String toString() {
                        return log;
                    }

                    @Override
                    protected void onCmdFail() {
                        logger.e("<< GATT readCharacteristic FAILED", log);
                        mParent.onCharacteristicRead(charType, false, null);
                    }

                    @Override
                    protected void onCmdRspOk(Object rsp) {
                        // rsp is the data array that onCharRead passed to onCmdRsp.
                        byte[] data = (byte[]) rsp;
                        logger.v("<< GATT readCharacteristic OK", log);
                        mParent.onCharacteristicRead(charType, true, data);
                    }
                });

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Needs the characteristic's client characteristic configuration descriptor; without it the
     * result is CHAR_NOT_FOUND, as for a missing characteristic. The command id combines the
     * characteristic and descriptor UUIDs so that onDescripWrite completes it, and the outcome
     * goes to onSetNotifResult.
     */
    @NonNull
    public BTLEQueueResult queueSetNotif(@NonNull final BTLECharacteristic.Type charType,
                                         @NonNull final BTLECommandSetNotifType notifType) {
        final String log = notifType + "-" + charType;

        final BTLECharacteristic ch;
        final BTLEDescriptor desc;
        synchronized (mustLock) {
            if (mustLock.state.getConnectedGatt() == null) {
                logger.e("queueSetNotif no gatt", mustLock.state, log);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            ch = mustLock.state.getChar(charType);
            if (ch == null) {
                logger.e("queueSetNotif no char", log);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }

            desc = ch.getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION);
            if (desc == null) {
                logger.w("queueSetNotif CCCD not found", log);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        final String id = createWriteId(ch.getUuid(), desc.getUuid());

        BTLECmdQueue.addP1(
                new CmdQueue.Cmd(mDevice, id, null, null,
                        20000, 1) {

                    @NonNull
                    @Override
                    public CmdQueue.CmdSendResult sendReq() {
                        BluetoothGatt gatt1;

                        synchronized (mustLock) {
                            gatt1 = mustLock.state.getConnectedGatt();
                        }

                        if (gatt1 == null)
                            return CmdQueue.CmdSendResult.SEND_FAIL_DONE;

                        final BluetoothGattDescriptor descriptor = desc.getRawDescriptor();

                        byte[] val = null;

                        // NOTIF, INDIC and DISABLE map to the standard descriptor values.
                        // setCharacteristicNotification below uses notifType.isEnabled() to switch
                        // local delivery of changes on or off.
                        switch (notifType) {
                            case NOTIF:
                                val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                break;
                            case INDIC:
                                val = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                break;
                            case DISABLE:
                                val = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                break;
                        }

                        {
                            boolean ok = gatt1.setCharacteristicNotification(ch.getRawCharacteristic1(),
                                    notifType.isEnabled());
                            if (!ok) {
                                logger.e(">> GATT setCharacteristicNotification FAILED", log);
                                return CmdQueue.CmdSendResult.SEND_FAIL;
                            }
                        }

                        {
                            boolean ok = descriptor.setValue(val);
                            if (!ok) {
                                logger.e(">> GATT descriptor.setValue() FAILED");
                                return CmdQueue.CmdSendResult.SEND_FAIL;
                            }
                        }

                        {
                            // The write type is forced to acknowledged for the descriptor write
                            // and put back right after, before ok is checked, so the
                            // characteristic keeps its earlier write type either way.
                            BluetoothGattCharacteristic c = descriptor.getCharacteristic();
                            int writeType = c.getWriteType();
                            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); // ACK
                            boolean ok = gatt1.writeDescriptor(descriptor);
                            c.setWriteType(writeType); // Restore previous write type
                            if (ok) {
                                logger.v(">> GATT writeDescriptor OK", log);
                                return CmdQueue.CmdSendResult.SENT_OK;
                            } else {
                                logger.e(">> GATT writeDescriptor FAILED", log);
                                return CmdQueue.CmdSendResult.SEND_FAIL;
                            }
                        }
                    }

                    @Override
                    public String toString() {
                        return log;
                    }

                    @Override
                    protected void onCmdFail() {
                        logger.e("<< GATT writeDescriptor FAILED");
                        mParent.onSetNotifResult(charType, false);
                    }

                    @Override
                    protected void onCmdRspOk(Object rsp) {
                        logger.v("<< GATT writeDescriptor OK");
                        mParent.onSetNotifResult(charType, true);
                    }
                });

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Queues one packet chunk for a characteristic. The id "WRITE-" plus the UUID pairs it with
     * the reply from onCharWrite, cmdId combines packet type and index, and results reach
     * onCharacteristicWrite.
     */
    @NonNull
    public BTLEQueueResult queueWrite(@NonNull final BTLECharacteristic.Type charType,
                                      @NonNull final byte[] data,
                                      @NonNull final Packet.Type packetType,
                                      final int index) {
        final String log = charType + "-" + packetType + "-" + index;

        final BTLECharacteristic ch;
        synchronized (mustLock) {
            if (mustLock.state.getConnectedGatt() == null) {
                logger.e("queueWrite no gatt", mustLock.state, log);
                return BTLEQueueResult.QUEUE_DISABLED;
            }

            ch = mustLock.state.getChar(charType);
            if (ch == null) {
                logger.e("queueWrite no char", log);
                return BTLEQueueResult.CHAR_NOT_FOUND;
            }
        }

        final String id = createWriteId(ch.getUuid());
        // Example: ordinal 3 and index 7 give 30007. Values stay distinct per packet type while
        // index is below 10000.
        final int cmdId = 10000 * packetType.ordinal() + index;

        final boolean isP1;

        // BFileStopTransfer and BFileDataPacket are queued with isP1 false; every other packet
        // type is queued with true.
        switch (packetType) {
            case BFileStopTransfer:
            case BFileDataPacket:
                isP1 = false;
                break;
            default:
                isP1 = true;
                break;
        }

        BTLECmdQueue.add(isP1, new CmdQueue.Cmd(mDevice, id, cmdId, packetType,
                20000, 1) {

            @NonNull
            @Override
            public CmdQueue.CmdSendResult sendReq() {
                BluetoothGatt gatt1;

                synchronized (mustLock) {
                    gatt1 = mustLock.state.getConnectedGatt();
                }

                if (gatt1 == null) {
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }

                final BluetoothGattCharacteristic c = ch.getRawCharacteristic1();
                final String writeType;

                // An acknowledged write is preferred when both properties are set. When neither is
                // set the write still goes ahead with the characteristic's current write type, and
                // "err" is logged.
                int p = c.getProperties();
                if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                    writeType = "ack";
                    c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); // Default is ACK
                } else if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                    writeType = "noack";
                    c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                } else {
                    logger.e("sendWrite unknown write type", p,
                            BTLEStrings.gattCharacteristicProperties(p), log);
                    writeType = "err";
                }

                {
                    boolean ok = c.setValue(data);
                    if (!ok) {
                        logger.e("sendWrite characteristic.setValue() FAILED", writeType, log);
                        return CmdQueue.CmdSendResult.SEND_FAIL;
                    }
                }

                {
                    boolean ok = writeCharacteristic(gatt1, c);
                    if (!ok) {
                        logger.e(">> GATT writeCharacteristic FAILED", writeType, log);
                        return CmdQueue.CmdSendResult.SEND_FAIL;
                    }
                }

                {
                    // Compares array references: if getValue no longer returns the array passed to
                    // setValue, a collision is logged and the command reports SEND_OK_BUT_REPEAT.
                    byte[] rawBleData = c.getValue();
                    if (rawBleData != data) {
                        logger.e("sendWrite COLLISION", writeType, log);
                        return CmdQueue.CmdSendResult.SEND_OK_BUT_REPEAT;
                    }
                }

                logger.v(">> GATT writeCharacteristic OK", writeType, log, Arrays.toString(data));
                return CmdQueue.CmdSendResult.SENT_OK;
            }

            @Override
            public String toString() {
                return log;
            }

            @Override
            protected void onCmdFail() {
                logger.e("<< GATT writeCharacteristic FAIL", log);
                mParent.onCharacteristicWrite(charType, false);
            }

            @Override
            protected void onCmdRspOk(Object rsp) {
                logger.v("<< GATT writeCharacteristic OK", log);
                mParent.onCharacteristicWrite(charType, true);
            }
        });

        return BTLEQueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Will only have an effect if {@link BTLEGattCfg#getBtleLargeMtuPacketSize()} != 0.
     */
    public void requestLargeMtu() {
        // A configured size of 0 means the feature is not supported and leaves the flag clear. The
        // flag only affects the next GATT_CONN, not a link that is already up.
        int requestedLargerMtu = mCfg.getBtleLargeMtuPacketSize();
        if (requestedLargerMtu == 0) {
            logger.w("requestLargeMtu not supported");
        } else {
            logger.i("requestLargeMtu", requestedLargerMtu);
            mRequestMtu.set(true);
        }
    }

    /**
     * Typically used when rebooting a sensor to put it into DFU mode.
     *
     * @param reason The text to log.
     */
    public void setCharChangeImminent(@NonNull String reason) {
        // The flag is used up by the next gattDisconnect, where, depending on configuration, it
        // can cause a gatt refresh and a Bluetooth toggle.
        logger.i("setCharChangeImminent", reason);
        synchronized (mustLock) {
            mustLock.charChangeImminent = true;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        // Logs only, matching the alloc-construct line from the constructor.
        logger.i("alloc-finalize");
        super.finalize();
    }

    /**
     * Queues a remote RSSI read if connected.
     *
     * @return true if the read was queued.
     */
    boolean queueReadRssi() {
        // Only CONNECTED queues a command for READ_RSSI, so the check keeps other states from
        // logging it as unexpected.
        if (isConnected()) {
            handleEvent(Event.READ_RSSI);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always connects with autoConnect false first. When configuration asks for auto-connect, it
     * then also calls connect() on the returned gatt. Any exception gives null, which CONNECTING
     * treats as a failed connect.
     */
    @Nullable
    private BluetoothGatt connectGatt(@NonNull Context context,
                                      @NonNull BluetoothDevice device,
                                      @NonNull BluetoothGattCallback callback) {
        try {
            BluetoothGatt gatt = device.connectGatt(context, false, callback);
            boolean ok = (gatt != null);
            logger.ie(ok, "connectGatt device.connectGatt(autoConnect=false)", ToString.ok(ok));

            boolean autoConnect = mCfg.isBtleAutoConnect();
            logger.i("connectGatt autoConnect=" + autoConnect);

            if (ok && autoConnect) {
                boolean autoCon = gatt.connect(); // false if FAILED
                logger.ie(autoCon, "connectGatt gatt.connect()", ToString.ok(autoCon));
            }

            return gatt;
        } catch (Exception e) {
            logger.e("connectGatt Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exceptions from close are logged and not rethrown, so state entry carries on.
     */
    private void gattClose(@NonNull BluetoothGatt gatt) {
        try {
            logger.i(">> GATT close");
            gatt.close();
        } catch (Exception e) {
            logger.i("gattClose Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Disconnects, then reads and clears charChangeImminent in one step so the flag applies to
     * this disconnect only. The refresh mode decides whether gattRefresh runs: on every
     * disconnect, only when a change was flagged, or never. A flagged change can also toggle
     * Bluetooth off and on when configured.
     */
    private void gattDisconnect(@NonNull final BluetoothGatt gatt) {
        try {
            logger.i(">> GATT disconnect");
            gatt.disconnect();
        } catch (Exception e) {
            logger.e("gattDisconnect Exception", e);
            e.printStackTrace();
        }

        boolean refresh = false;

        final boolean charChangeImminent;

        synchronized (mustLock) {
            charChangeImminent = mustLock.charChangeImminent;
            mustLock.charChangeImminent = false;
        }

        final BTLEGattCfg.BTLEGattCfgGattRefreshMode btleGattRefreshMode = mCfg.getBtleGattRefreshMode();
        logger.i("gattDisconnect btleGattRefreshMode", btleGattRefreshMode);

        // Example: with REFRESH_ON_DFU_IMMINENT_DISCONNECT, a refresh happens only if
        // setCharChangeImminent was called since the last disconnect. Modes not named here mean no
        // refresh.
        switch (btleGattRefreshMode) {
            case REFRESH_EVERY_DISCONNECT:
                refresh = true;
                break;
            case REFRESH_ON_DFU_IMMINENT_DISCONNECT:
                refresh = charChangeImminent;
                break;
            default:
                refresh = false;
                break;
        }

        if (refresh) {
            gattRefresh(gatt);
        }

        if (charChangeImminent && mCfg.isBtleToggleOnCharChangeImminent()) {
            logger.i("gattDisconnect toggleOffOn");
            mBtleToggler.toggleOffOn(500);
        }
    }

    /**
     * Finds a public method named refresh on the gatt's class through reflection. getMethod throws
     * when the method is absent, and every exception leads to false.
     */
    private boolean gattRefresh(@NonNull final BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                boolean ok = ((Boolean) localMethod.invoke(gatt)).booleanValue();

                logger.ie(ok, ">> GATT refresh", ok ? "OK" : "FAILED");
                return ok;
            } else {
                return false;
            }
        } catch (Exception err) {
            logger.e("gattRefresh Exception", err);
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Order matters. The new state is installed first, queued commands are cleared whenever the
     * new state is not CONNECTED, and the poller and wake lock follow the new state. STATE_ENTRY
     * runs last and may call gotoState again. Every caller is a state handler, so mustLock is
     * already held here.
     */
    private void gotoState(@NonNull State newState) {
        State oldState;

        synchronized (mustLock) {
            oldState = mustLock.state;
            mustLock.state = newState;

            logger.i("gotoState", oldState, ">>", newState);
        }

        logger.setPrefix("" + newState);

        if (!newState.isConnected()) {
            int discarded = BTLECmdQueue.clearClient(mDevice);
            logger.i("gotoState", newState, discarded, "cmds removed from queue");
        }

        if (newState.isDisconnected()) {
            mPoller.stop();
        } else {
            mPoller.restart(false);
        }

        // Passes the new state's hasWakeLock flag: true while waiting, connecting, requesting MTU,
        // discovering, connected or recovering; false for NULL, DISCONNECTING and DISCONNECTED.
        mWakeLock.acquire(mParent.getContext(), newState.hasWakeLock());

        newState.handleEvent(Event.STATE_ENTRY);
    }

    /**
     * Handle an event in the current state and report connection state changes to the parent.
     *
     * @param event The event to process.
     * @param args  Optional arguments.
     */
    private void handleEvent(@NonNull Event event, @NonNull Object... args) {
        // Compares the connection state before and after, so a chain of transitions within one
        // call is reported once, as its final state. Example: CONNECTED receiving GATT_DISCONN
        // becomes RECOVERING and the Parent hears CONNECTING, while WAIT_CONNECT to CONNECTING
        // reports nothing because both are CONNECTING. The report is made after the lock is
        // released.
        SensorConnectionState state = null;

        synchronized (mustLock) {
            SensorConnectionState oldState = mustLock.state.getSensorConnectionState();
            mustLock.state.handleEvent(event, args); // May call gotoState
            SensorConnectionState newState = mustLock.state.getSensorConnectionState();

            if (oldState != newState)
                state = newState;
        }

        if (state != null) {
            logger.d(">> Parent onDeviceConnectionStateChanged", state);
            mParent.onDeviceConnectionStateChanged(state);
        }
    }

    /**
     * Runs on the handler rather than inline, and passes mDiscoveryListener so that sightings of
     * this device come back as DISCOVERY_RESULT.
     */
    private void postStartDiscovery() {
        logger.v(">> Handler post in postStartDiscovery");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.v("<< Handler run in postStartDiscovery");
                DiscoveryResult rslt = mParent.startDiscovery(mDiscoveryListener);
                logger.v("postStartDiscovery", rslt);
            }
        });
    }

    /**
     * Passes the same listener object that postStartDiscovery gave to startDiscovery.
     */
    private void postStopDiscovery() {
        logger.v(">> Handler post in postStopDiscovery");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.v("<< Handler run in postStopDiscovery");
                mParent.stopDiscovery(mDiscoveryListener);
            }
        });
    }

    /**
     * Turns an exception from the stack into false, so queueWrite returns SEND_FAIL instead of
     * throwing.
     */
    private boolean writeCharacteristic(@NonNull BluetoothGatt gatt,
                                        @NonNull BluetoothGattCharacteristic characteristic) {
        try {
            return gatt.writeCharacteristic(characteristic);
        } catch (Exception e) {
            logger.e("writeCharacteristic Exception", e);
            return false;
        }
    }

    /**
     * Used during pre-discovery. A sighting or RSSI update for a device with this device's address
     * posts a stop request and sends DISCOVERY_RESULT, which WAIT_CONNECT counts. Losses are
     * ignored, and other devices or params that are not BTLE are skipped.
     */
    @NonNull
    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams params) {
            handleDiscoveryResult(params);
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams params, int rssi) {
            handleDiscoveryResult(params);
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams params) {
        }

        @Override
        public String toString() {
            return "DiscoveryListener [" + logger.getTag() + "]";
        }

        private void handleDiscoveryResult(@NonNull ConnectionParams params) {
            if (params instanceof BTLEConnectionParams) {
                BluetoothDevice device1 = ((BTLEConnectionParams) params).getBluetoothDevice();

                String address1 = device1.getAddress();
                // A null address never matches.
                if (address1 != null && address1.equals(mDevice.getAddress())) {

                    postStopDiscovery();

                    handleEvent(Event.DISCOVERY_RESULT);
                }
            }
        }

    };

    /**
     * Ids built here are the keys shared by the queue methods and the gatt callbacks; the prefix
     * gives a read and a write of the same characteristic different ids.
     */
    @NonNull
    private static String createReadId(@NonNull UUID charUuid) {
        return "READ-" + charUuid;
    }

    @NonNull
    private static String createWriteId(@NonNull UUID charUuid) {
        return "WRITE-" + charUuid;
    }

    /**
     * Descriptor writes include the descriptor UUID, so they never share an id with writes to the
     * characteristic itself.
     */
    @NonNull
    private static String createWriteId(@NonNull UUID charUuid, @NonNull UUID descUuid) {
        return "WRITE-" + charUuid + "-" + descUuid;
    }

    /**
     * Clears the map first so a repeated call does not keep entries from an earlier pass, and null
     * service or characteristic lists count as empty. Characteristics that
     * BTLECharacteristic.create does not recognise are skipped. If two services hold the same
     * type, the later one replaces the earlier in the map.
     */
    private static void populateChars(@NonNull BluetoothGatt gatt,
                                      @NonNull Map<BTLECharacteristic.Type, BTLECharacteristic> characteristics,
                                      @NonNull Logger logger) {
        characteristics.clear();

        List<BluetoothGattService> services = gatt.getServices();
        if (services == null) {
            return;
        }

        for (BluetoothGattService service : services) {

            List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
            if (chars == null) {
                continue;
            }

            for (BluetoothGattCharacteristic characteristic : chars) {
                final BTLECharacteristic btleChar = BTLECharacteristic.create(characteristic);

                if (btleChar != null) {
                    logger.v("CHAR", btleChar,
                            BTLEStrings.gattCharacteristicProperties(btleChar.getRawCharacteristic1().getProperties()));

                    characteristics.put(btleChar.getType(), btleChar);
                } else {
                    logger.v("CHAR unsupported characteristic", characteristic.getUuid());
                }
            }
        }
    }

}
