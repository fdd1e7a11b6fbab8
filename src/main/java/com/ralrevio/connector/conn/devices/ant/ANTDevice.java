/*
 * Manages the connection lifecycle of one ANT sensor, identified by its device number, as a state
 * machine of Ready, Discovering, Requesting, Connected, Recovering and Disconnected states held in
 * stateLock. Plugin callbacks, discovery results, packets and a poller are all turned into Event
 * values, mostly posted onto the device's own handler thread. handleEvent then dispatches each
 * event to the current state while holding stateLock. Every transition goes through setState,
 * which sends state_exit to the old state, starts or stops the poller, sets the wake lock to suit
 * the new state and reports connection-state changes. init posts the connect event, which is the
 * only way out of Ready, and disconnect posts the disconnect event and then stops the thread.
 * Subclasses supply requestAccess and sendAcknowledgedData and report each access outcome through
 * onRequestAccessResult.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.HandlerThreadPoster;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums.SensorConnectionState;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FirmwareVersionHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;
import com.ralrevio.connector.util.PowerPartialWakeLock;

import java.util.HashMap;
import java.util.Map;

public abstract class ANTDevice extends BaseDevice {

    /**
     * One Decoder per thread, created lazily over an empty buffer, so subclasses decoding on
     * different threads never share an instance.
     */
    @NonNull
    protected static final ThreadLocal<Decoder> sDecoderRef = new ThreadLocal<Decoder>() {
        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[0]);
        }
    };

    /**
     * Monitor and holder of the current state and the connection-allowed time. Every read or
     * change of either happens while synchronized on it, and handleEvent holds it while a state
     * handles an event, so transitions requested from any thread are serialized.
     */
    @NonNull
    private final MustLock stateLock = new MustLock();

    /**
     * Per-device handler thread that callbacks hand their work to. disconnect stops it after a
     * delay, after which getHandler is treated as returning null.
     */
    @NonNull
    protected final HandlerThreadPoster mThread;

    /**
     * Runs onPoll on mThread's looper only while the current state polls; setState restarts or
     * stops it on each transition.
     */
    @NonNull
    private final Poller mPoller;

    /**
     * Held only while the current state's hasWakeLock is true, which is the case in Discovering,
     * Requesting, Connected and Recovering; setState updates it on every transition.
     */
    @NonNull
    private final PowerPartialWakeLock mWakeLock;

    @NonNull
    protected final IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(@Nullable final DeviceState deviceState) {
            // A null state carries nothing to act on, so no runnable is posted.
            if (deviceState == null) {
                Log.e(TAG(), "<< PCC onDeviceStateChange deviceState null");
                return;
            }

            Log.i(TAG(), "<< PCC onDeviceStateChange", deviceState);

            Log.i(TAG(), ">> Thread handleEvent in onDeviceStateChange", deviceState);
            mThread.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG(), "<< Thread handleEvent in onDeviceStateChange", deviceState);
                    switch (deviceState) {
                        case SEARCHING:
                        case TRACKING:
                            handleEvent(Event.pcc_searching_tracking);
                            break;
                        case CLOSED:
                        case DEAD:
                            handleEvent(Event.pcc_closed_dead);
                            break;
                    }
                }
            });
        }
    };

    @NonNull
    private final ANTReceiverRssi mANTReceiverRssi = new ANTReceiverRssi() {
        @NonNull
        @Override
        protected String TAG() {
            return ANTDevice.this.TAG();
        }

        @Override
        protected void onRssi(int rssi) {
            getConnectionParams().setRssi(rssi);
        }
    };

    @NonNull
    private final ANTReceiverBatteryStatus mANTReceiverBatteryStatus;

    @NonNull
    private final ANTReceiverDeviceInfo mANTReceiverDeviceInfo;

    @NonNull
    private final ANTHelper.Observer mANTHelperObserver = new ANTHelper.Observer() {

        @Override
        public boolean isConnected() {
            // Only the full CONNECTED state counts. A Connected state with any PCC still searching
            // reports CONNECTING, so it reads as not connected here.
            return getConnectionState() == SensorConnectionState.CONNECTED;
        }

        @Override
        public int getAntDeviceNumber() {
            return getDeviceNumber();
        }

        @Override
        public Capability getCurrentCapability(@NonNull CapabilityType capabilityType) {
            return ANTDevice.this.getCurrentCapability(capabilityType);
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return ANTDevice.this.getProductType();
        }

        @Override
        public boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
            return ANTDevice.this.sendAcknowledgedData(cmdId, data);
        }

        @Override
        public void onNewCapabilityDetected(@NonNull CapabilityType capabilityType) {
            ANTDevice.this.getObserver().onNewCapabilityDetected(ANTDevice.this, capabilityType);
        }
    };

    @NonNull
    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams params) {
            handleDiscoveryResult(params);
        }

        // A lost device causes no event; Discovering keeps waiting and restarts discovery on its
        // own poll schedule.
        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams params) {
        }

        // An RSSI change for the matching device is treated like a fresh discovery, so either
        // callback can end the Discovering state.
        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams params, int rssiDbm) {
            handleDiscoveryResult(params);
        }

        @Override
        public String toString() {
            return getConnectionParams().toString();
        }

        private void handleDiscoveryResult(@NonNull ConnectionParams params) {
            // Non-ANT params cannot be matched by device number, so they are only logged. Results
            // for other device numbers, for example 1234 when this device is 5678, are dropped
            // without a log line.
            if (params instanceof ANTConnectionParams) {
                ANTConnectionParams newParams = (ANTConnectionParams) params;
                ANTConnectionParams formParams = (ANTConnectionParams) getConnectionParams();
                if (newParams.getDeviceNumber() == formParams.getDeviceNumber()) {
                    Log.v(TAG(), ">> Thread post in handleDiscoveryResult", params);
                    // Handled on the device thread like the other events. A match in Requesting is
                    // ignored, and a match in any state other than Discovering or Requesting is
                    // logged as unexpected.
                    getThread().post(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG(), "<< Thread run in handleDiscoveryResult");
                            handleEvent(Event.discovered);
                        }
                    });
                }
            } else {
                Log.e(TAG(), "handleDiscoveryResult unexpected class", params);
            }
        }
    };

    // If true - the device is discovered first unless it was seen within the last minute
    private final boolean mPreDiscover;

    /**
     * Builds the per-device receivers and starts the handler thread before creating the poller,
     * because the poller needs the running thread's looper. The thread and wake lock share the
     * name ANTDevice- plus the device number, for example ANTDevice-12345. Nothing connects until
     * init is called.
     */
    protected ANTDevice(@NonNull Context context,
                        @NonNull ANTConnectionParams connectionParams,
                        @NonNull Observer observer,
                        boolean preDiscover) {
        super(context, connectionParams, observer);

        mPreDiscover = preDiscover;

        final ANTSensorType antSensorType = connectionParams.getANTSensorType();
        // The battery and device-info receivers are built for this sensor type and route their
        // packets into processPacket, so each packet they deliver also counts as activity for the
        // Connected packet timeout.
        mANTReceiverBatteryStatus = new ANTReceiverBatteryStatus(antSensorType) {
            @NonNull
            @Override
            protected String TAG() {
                return ANTDevice.this.TAG();
            }

            @Override
            protected void processPacket(@NonNull BatteryStatePacket packet) {
                ANTDevice.this.processPacket(packet);
            }
        };
        mANTReceiverDeviceInfo = new ANTReceiverDeviceInfo(antSensorType) {
            @NonNull
            @Override
            protected String TAG() {
                return ANTDevice.this.TAG();
            }

            @Override
            protected void processPacket(@NonNull Packet packet) {
                ANTDevice.this.processPacket(packet);
            }
        };

        final String threadName = "ANTDevice-" + connectionParams.getDeviceNumber();
        mThread = new HandlerThreadPoster(threadName);
        mThread.start();

        final Looper looper = mThread.getLooper();
        // Each poll passes the poller's count to onPoll; the states compare that count against
        // thresholds of 5, 10, 20 and 60.
        mPoller = new Poller(1000, looper, "ANTDevice") {

            @Override
            protected void onPoll() {
                ANTDevice.this.onPoll(mPoller.getPollCountSec());
            }

        };

        mWakeLock = new PowerPartialWakeLock(threadName);
    }

    /**
     * A value of 0 lets isConnectionAllowed pass immediately, and Long.MAX_VALUE keeps it failing
     * indefinitely. The change is seen at the next connect or poll event, where a blocked
     * Discovering or Connected state falls back to Recovering.
     */
    public void allowConnection(boolean allowed) {
        Log.i(TAG(), "allowConnection", allowed);
        synchronized (stateLock) {
            stateLock.connectionAllowedTimeMs = allowed ? 0 : Long.MAX_VALUE;
        }
    }

    /**
     * Blocks connections for timeMs from now on the uptime clock. For example, interrupt(5000) at
     * uptime 100000 ms stores 105000, so polls before then see the connection as not allowed. A
     * later allowConnection or interrupt call overwrites the stored value.
     */
    public void interrupt(long timeMs) {
        Log.i(TAG(), "interrupt", timeMs);
        synchronized (stateLock) {
            stateLock.connectionAllowedTimeMs = TimePeriod.upTimeMs() + timeMs;
        }
    }

    /**
     * Registers the device-info, battery and firmware helpers with the shared helper observer. It
     * then posts connect, so the Ready state chooses on the device thread between requesting
     * access and waiting in Recovering.
     */
    @Override
    public void init() {
        Log.i(TAG(), "init");
        final Context context = getContext();
        final ANTConnectionParams connectionParams = getANTSensorConnectionParams();
        registerHelper(new DeviceInfo_Helper(context, connectionParams.getId(), mANTHelperObserver));
        registerHelper(new Batt_Helper(mANTHelperObserver));
        registerHelper(new FirmwareVersionHelper(context, mANTHelperObserver));

        Log.i(TAG(), ">> Thread handleEvent in init");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG(), "<< Thread handleEvent in init");
                handleEvent(Event.connect);
            }
        });
    }

    /**
     * Handles disconnect on the device thread, then stops the thread 3000 ms later. Release
     * runnables posted while handling disconnect are queued ahead of the stop, and any access
     * result arriving after the stop is released directly by onRequestAccessResult.
     */
    @Override
    public void disconnect() {
        Log.i(TAG(), ">> Thread handleEvent in disconnect");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG(), "<< Thread handleEvent in disconnect");
                handleEvent(Event.disconnect);

                Log.i(TAG(), ">> Thread stop thread in disconnect - 3s delay");
                final long delayMs = 3000;
                mThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG(), "<< Thread stop thread in disconnect");
                        mThread.stop();
                    }
                }, delayMs);
            }
        });
    }

    @NonNull
    public ANTConnectionParams getANTSensorConnectionParams() {
        return (ANTConnectionParams) getConnectionParams();
    }

    @Override
    @NonNull
    public SensorConnectionState getConnectionState() {
        synchronized (stateLock) {
            return stateLock.state.getSensorConnectionState();
        }
    }

    // ANT Device Number
    public final int getDeviceNumber() {
        return getANTSensorConnectionParams().getDeviceNumber();
    }

    //
    // ANT specifics
    //

    protected abstract void requestAccess(@NonNull Context context);

    /**
     * Implemented by subclasses. The helpers reach it through mANTHelperObserver, and its boolean
     * result is passed straight back to them.
     */
    protected abstract boolean sendAcknowledgedData(@NonNull Object cmdId,
                                                    @NonNull byte[] data);

    @NonNull
    protected ANTHelper.Observer getHelperObserver() {
        return mANTHelperObserver;
    }

    /**
     * The handler of the thread - it will always exist.
     *
     * @return thread handler.
     */
    @NonNull
    protected Handler getThread() {
        // If the thread has stopped, a new Handler bound to the calling thread's looper is
        // returned instead, so anything posted through it no longer runs on the device thread.
        final Handler thread = mThread.getHandler();
        if (thread != null) {
            return thread;
        } else {
            Log.e(TAG(), "getHandler called while thread stopped");
            return new Handler();
        }
    }

    /**
     * After the base class processes the packet, packet_processed resets the packet timeout in
     * Connected. Only Connected uses this event; every other state logs it as unexpected.
     */
    @Override
    protected void processPacket(@NonNull Packet packet) {
        super.processPacket(packet);
        handleEvent(Event.packet_processed);
    }

    /**
     * Lets subclasses mark activity without a Packet; it has the same effect on the state machine
     * as processPacket.
     */
    protected void onPacketReceived() {
        handleEvent(Event.packet_processed);
    }

    /**
     * Entry point for subclasses' access callbacks. A non-null PCC becomes request_result_ok
     * carrying that PCC, and a null one becomes request_result_failed, whatever the result code;
     * both are handled on the device thread.
     */
    protected final void onRequestAccessResult(@Nullable final AntPluginPcc antPluginPcc,
                                               @NonNull RequestAccessResult requestAccessResult,
                                               @Nullable DeviceState deviceState) {
        Log.i(TAG(), ">> Thread handleEvent in onRequestAccessResult");
        if (mThread.getHandler() == null) {
            // The device thread has already stopped after disconnect, so release a late PCC here
            Log.e(TAG(), "onRequestAccessResult after thread stopped", className(antPluginPcc));
            if (antPluginPcc != null) {
                antPluginPcc.releaseAccess();
            }
            return;
        }
        mThread.post(new Runnable() {
            @Override
            public void run() {
                if (antPluginPcc != null) {
                    Log.i(TAG(), "<< Thread handleEvent in onRequestAccessResult");
                    handleEvent(Event.request_result_ok, antPluginPcc);
                } else {
                    Log.e(TAG(), "<< Thread handleEvent in onRequestAccessResult no pcc");
                    handleEvent(Event.request_result_failed);
                }
            }
        });
    }

    /**
     * Requests access on a custom PCC, which delivers no access result of its own.
     */
    protected final void requestAccess(@NonNull final Context context, @NonNull final ANTCustomPcc antCustomPcc) {
        
        antCustomPcc.requestAccess(context);

        // report the access result on the device thread, ANTCustomPcc does not deliver one itself
        Log.i(TAG(), ">> Thread onRequestAccessResult in requestAccess");
        mThread.post(new Runnable() {
            @Override public void run() {
                Log.i(TAG(), "<< Thread onRequestAccessResult in requestAccess");
                
                // The device state is read when the runnable runs, after the custom PCC's
                // requestAccess has returned. Because the PCC is non-null, the result always goes
                // through onRequestAccessResult as request_result_ok.
                DeviceState deviceState = antCustomPcc.getCurrentDeviceState();
                onRequestAccessResult(antCustomPcc, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }

    /**
     * Runs on the device thread from the poller. Subclasses overriding it must call super so the
     * current state still sees each poll with the poller's count.
     */
    @CallSuper
    protected void onPoll(long secondsSinceFirstPoll) {
        handleEvent(Event.poll, mPoller.getPollCountSec());
    }

    /**
     * Inputs of the state machine. state_exit is sent only by setState, to the state being left;
     * the other events come from callbacks, the poller, init and disconnect.
     */
    private enum Event {
        poll,
        request_result_ok,
        request_result_failed,
        disconnect,
        pcc_closed_dead,
        pcc_searching_tracking,
        packet_processed,
        discovered,
        state_exit,
        connect
    }

    /**
     * A PCC held by the Connected state, with its last known tracking flag. The flag starts false,
     * so a new PCC keeps the device CONNECTING until a refresh sees TRACKING.
     */
    private static class AntPluginItem {
        @NonNull
        final AntPluginPcc antPluginPcc;

        boolean tracking = false;

        AntPluginItem(@NonNull AntPluginPcc aPluginPcc) {
            antPluginPcc = aPluginPcc;
        }
    }

    /**
     * Label for log lines, taken from the PCC's toString, with "null" used for a missing PCC or a
     * null string.
     */
    @NonNull
    private static String className(@Nullable AntPluginPcc aPluginPcc) {
        if (aPluginPcc != null) {
            final String className = aPluginPcc.toString();
            return className != null ? className : "null";
        } else {
            return "null";
        }
    }

    /**
     * Serves both as the lock object and as the data it guards. It starts in Ready with
     * connections allowed from uptime 0, that is, immediately.
     */
    private class MustLock {
        @NonNull
        State state = new State_Ready();

        long connectionAllowedTimeMs = 0;
    }

    /**
     * Each state declares whether it needs polling and a wake lock, which connection state it
     * reports and how it reacts to each Event. Its handleEvent runs only while stateLock is held.
     */
    private abstract class State {

        abstract boolean polls();

        abstract boolean hasWakeLock();

        @NonNull
        abstract SensorConnectionState getSensorConnectionState();

        /**
         * eventParams carries the PCC for request_result_ok and the poll count, as a boxed long,
         * for poll; other events carry nothing. The outer handleEvent discards the returned
         * boolean.
         */
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams);

        /**
         * For an event that is expected but meaningless in this state: logs it at info level and
         * returns true.
         */
        boolean ignore(@NonNull Event event) {
            Log.i(TAG(), "handleEvent ignore", event, "in", toString());
            return true;
        }

        /**
         * For an event that should not arrive in this state: logs it as an error, returns false
         * and leaves the state unchanged.
         */
        boolean unexpected(@NonNull Event event) {
            Log.e(TAG(), "handleEvent unexpected", event, "in", toString());
            return false;
        }

        @NonNull
        public abstract String toString();

    }

    /**
     * Initial state, waiting for the connect event posted by init, with no polling and no wake
     * lock.
     */
    private class State_Ready extends State {

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams) {
            switch (event) {

                case connect:
                    Log.i(TAG(), "handleEvent", event);
                    // While connections are blocked, Recovering polls until isConnectionAllowed
                    // passes and then runs checkRequest itself.
                    if (isConnectionAllowed()) {
                        return checkRequest();
                    } else {
                        return setState(new State_Recovering());
                    }

                case request_result_ok:
                    // Ready has no request outstanding, so an access result's PCC is released
                    // rather than left open.
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) eventParams[0];
                    Log.e(TAG(), "handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;

                case state_exit:
                    return true;

                case disconnect:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case poll:
                case request_result_failed:
                case discovered:
                    return unexpected(event);

                // Reached only if an Event value is added without a case in this switch; the same
                // holds for the default branch of every state.
                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Ready";
        }

    }

    /**
     * Terminal state after disconnect: no event leaves it, late closures are ignored and late
     * access results are released.
     */
    private class State_Disconnected extends State {

        @Override
        boolean polls() {
            return false;
        }

        @Override
        boolean hasWakeLock() {
            return false;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.DISCONNECTED;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams) {
            switch (event) {

                case pcc_closed_dead:
                    return ignore(event);

                case request_result_ok:
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) eventParams[0];
                    Log.e(TAG(), "handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return true;

                case state_exit:
                    return true;

                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case disconnect:
                case poll:
                case request_result_failed:
                case discovered:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;

            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Disconnected";
        }
    }

    /**
     * Waits, with polling and a wake lock, for the discovery listener to report this device
     * number. Every transition out of this state stops discovery in state_exit.
     */
    private class State_Discovering extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams) {
            switch (event) {

                case poll:
                    // On every 10th poll count, for example 10, 20 and 30, discovery is started
                    // again. A failed restart or a blocked connection moves to Recovering.
                    long pollCountSec = (long) eventParams[0];

                    if (isConnectionAllowed()) {
                        if ((pollCountSec % 10) == 0) {
                            Log.v(TAG(), "handleEvent still", this);
                            boolean ok = startDiscovery();
                            if (!ok) {
                                Log.e(TAG(), "handleEvent", event, "restartDiscovery FAILED");
                                return setState(new State_Recovering());
                            }
                        }
                    } else {
                        setState(new State_Recovering());
                    }
                    return true;

                case discovered:
                    Log.i(TAG(), "handleEvent", event);
                    Log.i(TAG(), ">> PCC requestAccess");
                    // Access is requested before entering Requesting. Any result the subclass
                    // reports through onRequestAccessResult is posted, so it is handled after this
                    // state change completes.
                    requestAccess(getContext());
                    setState(new State_Requesting());
                    return true;

                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    return setState(new State_Disconnected());

                case state_exit:
                    Log.i(TAG(), "handleEvent", event, "stop discovery");
                    // Removes mDiscoveryListener from the observer, because every path out of this
                    // state, including the move to Requesting, ends the search.
                    getObserver().stopDiscovery(mDiscoveryListener);
                    return true;

                case connect:
                case request_result_ok:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case request_result_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;

            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Discovering";
        }

    }

    /**
     * Waits for the access result delivered through onRequestAccessResult, with a timeout based on
     * the poll count.
     */
    private class State_Requesting extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams) {
            switch (event) {

                case poll:
                    long pollCountSec = (long) eventParams[0];

                    // Counts above 60 give up: for example, count 61 moves to Recovering, which
                    // retries later. Below that, every 5th count only logs.
                    if (pollCountSec > 60) {
                        Log.e(TAG(), "handleEvent", event, "timeout");
                        setState(new State_Recovering());
                    } else if ((pollCountSec % 5) == 0) {
                        Log.i(TAG(), "handleEvent", event, "still", toString());
                    }
                    return true;

                case request_result_ok:
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) eventParams[0];
                    Log.i(TAG(), "handleEvent", event, className(antPluginPcc));
                    // The PCC is handed to Connected, whose constructor registers the RSSI,
                    // device-info and battery receivers on it.
                    return setState(new State_Connected(antPluginPcc));

                case request_result_failed:
                    Log.e(TAG(), "handleEvent", event);
                    return setState(new State_Recovering());

                case pcc_closed_dead:
                case pcc_searching_tracking:
                case packet_processed:
                case connect:
                    return unexpected(event);

                // Repeated discovery of the same device changes nothing while a request is
                // outstanding.
                case discovered:
                    return ignore(event);

                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    setState(new State_Disconnected());
                    return true;

                case state_exit:
                    return true;

                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Requesting";
        }
    }

    /**
     * Holds the granted PCCs, at most one per PCC class, and reacts to packet timeouts, closures
     * and blocked connections. Each of these releases every PCC before leaving the state.
     */
    private class State_Connected extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        /**
         * Keyed by the PCC's runtime class, so a second access result for the same class replaces
         * the first. Every access synchronizes on the map itself.
         */
        @NonNull
        final Map<Class<? extends AntPluginPcc>, AntPluginItem> antPluginPccItems
                = new HashMap<>();

        /**
         * Uptime of the last packet_processed event. It starts at construction, so a new
         * connection gets the full window before the timeout applies.
         */
        long lastPacketTimeMs = TimePeriod.upTimeMs();

        /**
         * The first PCC is registered here with the RSSI, device-info and battery receivers.
         */
        public State_Connected(@NonNull AntPluginPcc antPluginPcc) {
            antPluginPccItems.put(antPluginPcc.getClass(), new AntPluginItem(antPluginPcc));

            mANTReceiverRssi.registerForRssiUpdates(antPluginPcc);
            mANTReceiverDeviceInfo.registerForDeviceInfoUpdates(antPluginPcc);
            mANTReceiverBatteryStatus.registerForBatteryUpdates(antPluginPcc);
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            // CONNECTED only when every PCC has tracking set; for example, two PCCs with one
            // TRACKING and one SEARCHING report CONNECTING. An empty map would report CONNECTED,
            // but the constructor always adds one item.
            synchronized (antPluginPccItems) {
                for (AntPluginItem antPluginPccItem : antPluginPccItems.values()) {
                    if (!antPluginPccItem.tracking) {
                        return SensorConnectionState.CONNECTING;
                    }
                }
                return SensorConnectionState.CONNECTED;
            }
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams) {
            switch (event) {

                case poll:
                    // Leaves for Recovering, after releasing all PCCs, when no packet has been
                    // processed for 60000 ms or connections are blocked. Otherwise each poll
                    // re-reads every PCC's device state.
                    if (isConnectionAllowed() && !TimePeriod.upTimeHasElapsed(lastPacketTimeMs, 60000)) {
                        refreshTrackingStates();
                    } else {
                        Log.i(TAG(), "handleEvent packet timeout / connection paused");

                        releaseAccessAllPccs();
                        setState(new State_Recovering());
                    }
                    return true;

                case pcc_searching_tracking:
                    Log.i(TAG(), "handleEvent", event);
                    refreshTrackingStates();
                    return true;

                case packet_processed:
                    lastPacketTimeMs = TimePeriod.upTimeMs();
                    return true;

                case request_result_ok:
                    synchronized (antPluginPccItems) {
                        final AntPluginPcc antPluginPcc = (AntPluginPcc) eventParams[0];
                        // put returns the replaced item, whose PCC is released so that only one
                        // access per class stays open. Tracking is then refreshed because the new
                        // item starts as not tracking.
                        AntPluginItem prev = antPluginPccItems.put(antPluginPcc.getClass(), new AntPluginItem(antPluginPcc));
                        if (prev == null) {
                            Log.i(TAG(), "handleEvent", event, "adding", className(antPluginPcc));
                        } else {
                            Log.w(TAG(), "handleEvent", event, "replacing existing", className(antPluginPcc));
                            releaseAccess(prev.antPluginPcc);
                        }
                        refreshTrackingStates();
                    }
                    return true;

                case pcc_closed_dead:
                    // A closed or dead PCC ends the whole connection: all PCCs are released, not
                    // just the closed one, and Recovering retries later.
                    Log.e(TAG(), "handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Recovering());
                    return true;

                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    releaseAccessAllPccs();
                    setState(new State_Disconnected());
                    return true;

                case request_result_failed:
                    return ignore(event);

                case connect:
                case discovered:
                    return unexpected(event);

                case state_exit:
                    return true;

                default:
                    Logger.assert_(event);
                    return false;
            }
        }

        /**
         * Reads each PCC's current device state, updates its tracking flag and reports any change
         * in the overall connection state. For example, the first TRACKING reading after
         * connecting moves CONNECTING to CONNECTED. setState does not report that step, because
         * Requesting and a fresh Connected both read CONNECTING.
         */
        @NonNull
        SensorConnectionState refreshTrackingStates() {
            SensorConnectionState prev;

            synchronized (antPluginPccItems) {
                prev = getSensorConnectionState();

                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    DeviceState deviceState = antPluginItem.antPluginPcc.getCurrentDeviceState();
                    // A null device state leaves the item's previous tracking flag unchanged.
                    if (deviceState == null) {
                        Log.e(TAG(), "refreshTrackingStates getCurrentDeviceState returned null",
                                className(antPluginItem.antPluginPcc));
                        continue;
                    }
                    switch (deviceState) {

                        case TRACKING:
                            antPluginItem.tracking = true;
                            break;

                        case SEARCHING:
                            antPluginItem.tracking = false;
                            break;

                        // These states only clear tracking here; leaving Connected is left to the
                        // pcc_closed_dead event or to the packet timeout.
                        case CLOSED:
                        case DEAD:
                        case UNRECOGNIZED: {
                            Log.e(TAG(), "refreshTrackingStates", className(antPluginItem.antPluginPcc), deviceState);
                            antPluginItem.tracking = false;
                            break;
                        }
                    }
                }

                SensorConnectionState next = getSensorConnectionState();

                if (prev != next) {
                    Log.i(TAG(), "refreshTrackingStates", prev, "to", next);
                    onSensorConnectionStateChanged(next);
                }

                return next;
            }
        }

        /**
         * Each release is posted to the device thread, so the PCCs are closed after the current
         * event and state change finish. The map is not cleared, but every caller replaces this
         * state with setState right after.
         */
        void releaseAccessAllPccs() {
            Log.i(TAG(), "releaseAccessAllPccs");
            synchronized (antPluginPccItems) {
                for (AntPluginItem antPluginItem : antPluginPccItems.values()) {
                    releaseAccess(antPluginItem.antPluginPcc);
                }
            }
        }

        @Override
        @NonNull
        public String toString() {
            return "Connected";
        }
    }

    /**
     * Back-off state entered after failures and timeouts, or while connections are blocked. It
     * keeps the wake lock and retries through checkRequest.
     */
    private class State_Recovering extends State {

        @Override
        boolean polls() {
            return true;
        }

        @Override
        boolean hasWakeLock() {
            return true;
        }

        @Override
        @NonNull
        SensorConnectionState getSensorConnectionState() {
            return SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... eventParams) {
            switch (event) {

                case poll:
                    final long pollCountSec = (long) eventParams[0];

                    if (isConnectionAllowed()) {
                        // Once connections are allowed, the retry waits until the poll count
                        // reaches 5; setState restarts the poller on entry to this state. While
                        // blocked, this state only logs on every 20th count.
                        if (pollCountSec >= 5) {
                            Log.i(TAG(), "handleEvent", event, "timeout");
                            return checkRequest();
                        }
                    } else {

                        if ((pollCountSec % 20) == 0) {
                            Log.i(TAG(), "handleEvent", event, "connection not allowed");
                        }

                    }
                    return true;

                case disconnect:
                    Log.i(TAG(), "handleEvent", event);
                    return setState(new State_Disconnected());

                case pcc_closed_dead:
                    // a later poll retries the request via checkRequest

                    return ignore(event);

                // No request is outstanding in this state, so a late result's PCC is released.
                case request_result_ok:
                    final AntPluginPcc antPluginPcc = (AntPluginPcc) eventParams[0];
                    Log.e(TAG(), "handleEvent", event, "unexpected", className(antPluginPcc));
                    releaseAccess(antPluginPcc);
                    return false;

                case state_exit:
                    return true;

                case connect:
                case discovered:
                case packet_processed:
                case pcc_searching_tracking:
                case request_result_failed:
                    return unexpected(event);

                default:
                    Logger.assert_(event);
                    return false;

            }

        }

        @Override
        @NonNull
        public String toString() {
            return "Recovering";
        }
    }

    /**
     * Chooses the next step toward access. With pre-discovery on and the last RSSI older than
     * 60000 ms, for example 90000 ms, discovery runs first and Discovering waits for this device.
     * With a fresher RSSI, for example 20000 ms, or with pre-discovery off, access is requested at
     * once and the state becomes Requesting. A failed discovery start re-enters Recovering, which
     * restarts its wait.
     */
    private boolean checkRequest() {
        boolean rssiStale;
        long msSinceInRoom = getConnectionParams().getRssiAgeMs();
        Log.i(TAG(), "checkRequest preDiscover=" + mPreDiscover, "msSinceInRoom=" + msSinceInRoom);

        if (mPreDiscover) {
            rssiStale = (msSinceInRoom > 60000);

            if (rssiStale) {
                boolean ok = startDiscovery();

                if (ok) {
                    Log.i(TAG(), "checkRequest startDiscovery OK");
                    return setState(new State_Discovering());
                } else {
                    Log.e(TAG(), "checkRequest startDiscovery FAILED");
                    return setState(new State_Recovering());
                }
            } else {
                Log.i(TAG(), ">> PCC requestAccess");
                requestAccess(getContext());
                setState(new State_Requesting());
                return true;
            }

        } else {
            Log.i(TAG(), ">> PCC requestAccess");
            requestAccess(getContext());
            setState(new State_Requesting());
            return true;
        }
    }

    /**
     * Starts discovery for this device's network type with mDiscoveryListener and returns whether
     * the observer reported success for that network type.
     */
    private boolean startDiscovery() {
        BaseDevice.Observer observer = getObserver();
        HardwareConnectorTypes.NetworkType networkType = getConnectionParams().getNetworkType();

        Log.i(TAG(), ">> DISCOVERER startDiscovery", networkType);
        return observer.startDiscovery(mDiscoveryListener, networkType).getResult(networkType).success();
    }

    /**
     * Dispatches to whichever state is current when the lock is taken. States may call setState
     * from inside, which re-enters stateLock on the same thread.
     */
    private void handleEvent(@NonNull Event event, @NonNull Object... params) {
        synchronized (stateLock) {
            stateLock.state.handleEvent(event, params);
        }
    }

    /**
     * True once uptime reaches connectionAllowedTimeMs, so a value of 0 always passes and
     * Long.MAX_VALUE never does.
     */
    private boolean isConnectionAllowed() {
        synchronized (stateLock) {
            return TimePeriod.upTimeMs() >= stateLock.connectionAllowedTimeMs;
        }
    }

    /**
     * The release runs later on the device thread, after the current event and not under
     * stateLock, and its duration is logged.
     */
    private void releaseAccess(@NonNull final AntPluginPcc antPluginPcc) {
        final String className = className(antPluginPcc);
        Log.i(TAG(), ">> Thread releaseAccess in releaseAccess", className);
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG(), "<< Thread releaseAccess in releaseAccess", className);
                Log.i(TAG(), ">> PCC releaseAccess", className);
                long preReleaseTimeMs = TimePeriod.upTimeMs();
                antPluginPcc.releaseAccess();
                long postReleaseTimeMs = TimePeriod.upTimeMs();
                Log.v(TAG(), "releaseAccess took", postReleaseTimeMs - preReleaseTimeMs, "ms");
            }
        });
    }

    /**
     * The old state receives state_exit first, so Discovering can stop discovery, and only then is
     * the new state installed and used to set the poller and wake lock. A connection-state
     * callback fires only if the reported state differs: Requesting to Recovering (both
     * CONNECTING) reports nothing, while Recovering to Disconnected reports DISCONNECTED. Always
     * returns true, so handlers can return its result directly.
     */
    private boolean setState(@NonNull State state) {
        synchronized (stateLock) {
            handleEvent(Event.state_exit);
            SensorConnectionState prev = stateLock.state.getSensorConnectionState();
            SensorConnectionState next = state.getSensorConnectionState();
            Log.i(TAG(), "setState", stateLock.state, "to", state);

            stateLock.state = state;

            if (state.polls()) {
                mPoller.restart();
            } else {
                mPoller.stop();
            }
            final Context context = getContext();
            mWakeLock.acquire(context, state.hasWakeLock());

            if (prev != next) {
                onSensorConnectionStateChanged(next);
            }
        }
        return true;
    }

}
