/*
 * Runs a multi-step connection confirmation handshake with a device over a control point
 * characteristic and reports its state to listeners. requestConfirmation takes exclusive mode,
 * stores the role, names and UUID, and sends the init request. Each successful response in
 * processPacket then sends the next request, in the order init, app UUID, device name, app name,
 * confirm; after that the procedure waits for the user's answer on the device. All procedure state
 * lives in ML and is read and changed under its lock, while doStateChange posts listener callbacks
 * to the callback handler. A polling watchdog fails the procedure with TIMEOUT when a setup step
 * makes no progress for over 30000 ms, and the terminal states stop it and release exclusive mode.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ShutdownPacket;
import com.ralrevio.connector.util.Features;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {
    
    private static final Logger L = new Logger("WCCP_Helper");
    
    // Only 1 WCCP procedure can be running at a time.
    @NonNull
    private static final String EXCLUSIVE_MODE_ID = "WCCP_Helper";
    
    // Maximum time without progress during the setup steps of the procedure.
    private static final int MESSAGE_TIMEOUT_MS = 30000;
    
    // Msg timeouts will be detected during an onPoll call that occurs within this period.
    private static final int WATCHDOG_POLL_PERIOD_MS = 1000;
    
    private static class MustLock {
        
        /**
         * Starts at -1 and is replaced by the id from a successful init response; every later
         * response must carry the same id or the procedure fails with CONNECTION_ID_MISMATCH.
         */
        int connectionId = -1;
        @NonNull
        ConfirmConnection.State state = ConfirmConnection.State.READY;
        /**
         * role, deviceName, appUuid and appName are set by requestConfirmation and survive
         * failures and disconnects, so requestReconfirmation can repeat the request.
         */
        ConfirmConnection.Role role;
        ConfirmConnection.Error error;
        String deviceName;
        UUID appUuid;
        String appName;
        
        /**
         * Whether the procedure counts as running is decided by State.isBusy(); when this is
         * false, processPacket ignores the setup responses and the watchdog stops itself.
         */
        boolean running() {
            return state.isBusy();
        }
        
    }
    
    @NonNull
    private final CopyOnWriteArraySet<ConfirmConnection.Listener> mListeners = new CopyOnWriteArraySet<ConfirmConnection.Listener>();
    
    @NonNull
    private final MustLock ML = new MustLock();
    
    @NonNull
    private final RunPoller mWatchDog = RunPoller.main(WATCHDOG_POLL_PERIOD_MS, EXCLUSIVE_MODE_ID, new Runnable() {
        
        @Override
        public void run() {
            synchronized (ML) {
                if (ML.running()) {
                    // onPoll TIMEOUT
                    if (mWatchDog.getPollCountMs() > MESSAGE_TIMEOUT_MS) {
                        L.e("onPoll TIMEOUT");
                        doStateChange(State.FAILED, Error.TIMEOUT);
                    }
                } else {
                    L.e("onPoll unexpected poll while not running");
                    // A poll that finds no procedure busy stops the watchdog without changing the
                    // state.
                    mWatchDog.stop();
                }
            }
        }
    });
    
    public WCCP_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type type) {
        super(observer, type);
        
        // Only the connection control point characteristic type is accepted; any other type throws
        // AssertionError at construction.
        if (!type.equals(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT))
            throw new AssertionError("Unexpected characteristic type " + type);
    }
    
    @Override
    public void addListener(Listener listener) {
        mListeners.add(listener);
    }
    
    @Override
    public String getAppName() {
        synchronized (ML) {
            return ML.appName;
        }
    }
    
    @Override
    public UUID getAppUuid() {
        synchronized (ML) {
            return ML.appUuid;
        }
    }
    
    @Override
    public String getDeviceName() {
        synchronized (ML) {
            return ML.deviceName;
        }
    }
    
    @Override
    public Error getLastError() {
        synchronized (ML) {
            return ML.error;
        }
    }
    
    @Override
    public Role getRole() {
        synchronized (ML) {
            return ML.role;
        }
    }
    
    @Override
    @NonNull
    public State getState() {
        synchronized (ML) {
            return ML.state;
        }
    }
    
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        
        // The capability is advertised as soon as the device connects, before any procedure has
        // been run.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        // The whole dispatch runs under ML, so each response reads and changes the state
        // atomically with respect to requestConfirmation, the watchdog and the getters.
        synchronized (ML) {
            Packet.Type type = packet.getType();
            
            switch (type) {
                case WCCPR_ConnectionInitPacket:
                    // A response that arrives while no procedure is busy is only logged. On
                    // success, the device-assigned connection id is saved and used in every later
                    // request of this run.
                    if (ML.running()) {
                        WCCPR_ConnectionInitPacket wccpPacket = (WCCPR_ConnectionInitPacket) packet;
                        if (wccpPacket.getRspCode().success()) {
                            ML.connectionId = wccpPacket.getConnectionId();
                            L.i("processPacket saving connectionId", ML.connectionId);
                            sendSetConnectionAppUuid(ML.connectionId, ML.appUuid);
                            
                            mWatchDog.resetPollCount(); // Progress being made - reset timeout 
                        } else {
                            L.e("processPacket", type, "FAILED", wccpPacket.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                    
                // From here on, each setup response follows the same pattern: a failure code gives
                // DEVICE_ERROR, a different connection id gives CONNECTION_ID_MISMATCH, and
                // success sends the next request and resets the watchdog.
                case WCCPR_ConnectionAppUuidPacket:
                    if (ML.running()) {
                        WCCPR_ConnectionAppUuidPacket wccpPacket = (WCCPR_ConnectionAppUuidPacket) packet;
                        if (wccpPacket.getRspCode().success()) {
                            if (wccpPacket.getConnectionId() == ML.connectionId) {
                                sendSetConnectionDeviceName(ML.connectionId, ML.deviceName);
                                
                                mWatchDog.resetPollCount(); // Progress being made - reset timeout   
                            } else {
                                L.e("processPacket", type, "MISMATCH", ML.connectionId, wccpPacket.getConnectionId());
                                doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            L.e("processPacket", type, "FAILED", wccpPacket.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;

                case WCCPR_ConnectionDeviceNamePacket:
                    if (ML.running()) {
                        WCCPR_ConnectionDeviceNamePacket wccpPacket = (WCCPR_ConnectionDeviceNamePacket) packet;
                        if (!wccpPacket.getRspCode().success()) {
                            L.e("processPacket", type, "FAILED", wccpPacket.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        } else if (wccpPacket.getConnectionId() == ML.connectionId) {
                            sendSetConnectionAppName(ML.connectionId, ML.appName);
                            
                            mWatchDog.resetPollCount(); // Progress being made - reset timeout   
                        } else {
                            L.e("processPacket", type, "MISMATCH", ML.connectionId, wccpPacket.getConnectionId());
                            doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                    
                // An accepted app name completes the setup data, so the confirm request is sent
                // next.
                case WCCPR_ConnectionAppNamePacket:
                    if (ML.running()) {
                        WCCPR_ConnectionAppNamePacket wccpPacket = (WCCPR_ConnectionAppNamePacket) packet;
                        if (!wccpPacket.getRspCode().success()) {
                            L.e("processPacket", type, "FAILED", wccpPacket.getRspCode());
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        } else if (wccpPacket.getConnectionId() == ML.connectionId) {
                            sendConnectionConfirm(ML.connectionId);
                            
                            mWatchDog.resetPollCount(); // Progress being made - reset timeout 
                        } else {
                            L.e("processPacket", type, "MISMATCH", ML.connectionId, wccpPacket.getConnectionId());
                            doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                    
                case WCCPR_ConnectionConfirmPacket:
                    if (ML.running()) {
                        WCCPR_ConnectionConfirmPacket wccpPacket = (WCCPR_ConnectionConfirmPacket) packet;
                        
                        // Success moves the procedure into WAITING_USER_CONFIRMATION, where it
                        // stays until the device reports the user's answer.
                        if (wccpPacket.getRspCode().success()) {
                            if (wccpPacket.getConnectionId() == ML.connectionId) {
                                L.i("processPacket", type, "waiting for user confirmation");
                                
                                mWatchDog.stop(); // No timeout while waiting for the user
                                doStateChange(State.WAITING_USER_CONFIRMATION, null);
                            } else {
                                L.e("processPacket", type, "MISMATCH", ML.connectionId, wccpPacket.getConnectionId());
                                doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            doStateChange(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        L.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                    
                // The device sends the user's answer on its own initiative. It is handled whether
                // or not the procedure is busy, as long as the id matches the saved one: SUCCESS
                // gives ACCEPTED, APP_CONNECTED leaves the state unchanged, and any other result
                // gives REJECTED.
                case WCCP_ConnectionConfirmPacket:
                    WCCP_ConnectionConfirmPacket wccpPacket = (WCCP_ConnectionConfirmPacket) packet;
                    if (wccpPacket.getConnectionId() == ML.connectionId) {
                        WCCP_ConnectionConfirmPacket.Result result = wccpPacket.getResult();
                        L.i("processPacket", type, result);

                        if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                            doStateChange(State.ACCEPTED, null);
                        } else if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) { 
                            // No state change
                        } else {
                            doStateChange(State.REJECTED, null);
                        }
                    } else {
                        L.e("processPacket", type, "MISMATCH", ML.connectionId, wccpPacket.getConnectionId());
                        doStateChange(State.FAILED, Error.CONNECTION_ID_MISMATCH); 
                    }
                    break;
                    
                case WCCP_PingPacket:
                    // Pings are answered with a ping response at any time, whatever the procedure
                    // state.
                    executeWriteCommand(WCCP_PingPacket.encodePingRsp(), Packet.Type.WCCP_PingPacket);
                    break;
            }
        }
    }
    
    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean requestConfirmation(@NonNull Role role, @NonNull String deviceName, @NonNull UUID appUuid,
            @NonNull String appName) {
        L.d("requestConfirmation", role, deviceName, appUuid, appName);
        
        // An ADMIN role requires a feature flag; without it this throws instead of returning
        // false.
        if (role == Role.ADMIN && !Features.isEnabled(0)) {
            throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
        }
        
        L.i("requestConfirmation requesting exclusive mode...");
        // Without exclusive mode the call returns false and nothing in ML is changed.
        boolean gotExclusiveMode = requestExclusiveMode(EXCLUSIVE_MODE_ID, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
        if (gotExclusiveMode) {
            synchronized (ML) {
                if (ML.running()) {
                    L.e("requestConfirmation procedure already running");
                    return false;
                }
                
                ML.role = role;
                ML.deviceName = deviceName;
                ML.appUuid = appUuid;
                ML.appName = appName;
                // The previous error is cleared so getLastError reflects only this run;
                // connectionId is left as it is until the init response replaces it.
                ML.error = null;
            }
            // The state is set to WAITING_SETUP and listeners are notified before the watchdog
            // starts and before the init request is written. The method returns true once the
            // request has been handed to executeWriteCommand, without waiting for the device.
            doStateChange(State.WAITING_SETUP, null);
            mWatchDog.start();
            
            executeWriteCommand(WCCPR_ConnectionInitPacket.encodeRequest(role), Packet.Type.WCCPR_ConnectionInitPacket);

            return true;
        } else {
            L.e("requestConfirmation failed to obtain exclusive mode");
            return false;
        }
    }
    
    @Override
    public boolean requestReconfirmation() {
        L.d("requestReconfirmation");
        
        synchronized (ML) {
            // Repeats the last request with the stored role, names and UUID. It returns false if
            // any of them is unset, which is the case until a requestConfirmation call has got
            // past its busy check. Java monitors are reentrant, so requestConfirmation can lock ML
            // again while this call holds it.
            if (ML.role != null && ML.deviceName != null && ML.appUuid != null && ML.appName != null) {
                return requestConfirmation(ML.role, ML.deviceName, ML.appUuid, ML.appName);
            } else {
                L.e("requestReconfirmation insufficient data", ML.role, ML.deviceName, ML.appUuid, ML.appName);
                return false;
            }
        }
    }
    
    public boolean sendShutdown() {
        L.d("sendShutdown");
        
        // Returns whether the shutdown write succeeded, unlike the setup send methods, which
        // return true regardless.
        return executeWriteCommand(WCCP_ShutdownPacket.encodeRequest(), Packet.Type.WCCP_ShutdownPacket).success();
    }
    
    /**
     * The error is stored together with the state, so passing null for a non-failure state clears
     * any earlier error.
     */
    private void doStateChange(@NonNull final State state, final Error error) {
        L.i("doStateChange", state, error);
        
        synchronized (ML) {
            ML.error = error;
            ML.state = state;
            switch (state) {
                // Terminal states end the procedure: the watchdog stops, and the exclusive mode
                // taken by requestConfirmation is given back so another procedure can start.
                case ACCEPTED:
                case FAILED:
                case REJECTED:
                    mWatchDog.stop();
                    L.i("doStateChange releasing exclusive mode...");
                    releaseExclusiveMode(EXCLUSIVE_MODE_ID);
                    break;
                    
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                    
                default:
                    // Any state added to the enum must be listed in one of the groups above, or
                    // this throws.
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }

        // Listeners are called through mCallbackHandler instead of on this thread, with the state
        // and error captured from this call. On ACCEPTED, each listener also gets onUserAccept
        // right after its state change callback.
        if (!mListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for(ConfirmConnection.Listener listener : mListeners) {
                        listener.onConfirmationProcedureStateChange(state, error);
                        if (state == State.ACCEPTED) {
                            listener.onUserAccept();
                        }
                    }
                }
            });
        }
    }
    
    /**
     * The setup send methods ignore the write result and always return true; a request that never
     * gets a response ends only through the watchdog timeout.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        L.d("sendConnectionConfirm");
        executeWriteCommand(WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId), Packet.Type.WCCPR_ConnectionConfirmPacket);
        return true;
    }
    
    private boolean sendSetConnectionAppName(int connectionId, @NonNull String appName) {
        L.d("sendSetConnectionAppName", appName);
        executeWriteCommand(WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, appName), Packet.Type.WCCPR_ConnectionAppNamePacket);
        return true;
    }

    private boolean sendSetConnectionAppUuid(int connectionId, UUID appUuid) {
        L.d("sendSetConnectionAppUuid", appUuid);
        executeWriteCommand(WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, appUuid), Packet.Type.WCCPR_ConnectionAppUuidPacket);
        return true;
    }

    private boolean sendSetConnectionDeviceName(int connectionId, @NonNull String deviceName) {
        L.d("sendSetConnectionDeviceName", deviceName);
        executeWriteCommand(WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName), Packet.Type.WCCPR_ConnectionDeviceNamePacket);
        return true;
    }
    
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }
    
    //
    // ControlPointHelper
    //
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();

        synchronized (ML) {
            L.i("onDeviceNotConnected resetting confirmed state due to connection loss");
            
            // Reset state - keep all other fields which may be needed for requestReconfirmation()
            ML.state = ConfirmConnection.State.READY;
        }
    }
}
