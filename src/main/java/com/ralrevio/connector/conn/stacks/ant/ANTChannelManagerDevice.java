/*
 * Drives one device channel on top of ANTChannelManager, turning channel events and data into a
 * DeviceState for the Parent (CLOSED, SEARCHING, TRACKING) and running one acknowledged send at a
 * time. Access and sends are started by callers; received data and TX completed or failed events
 * are posted to mThread, where they update the state, clear the pending command id under the ML
 * lock and notify the Parent. Releasing access, whether explicit, after a failure, after channel
 * death or on CHANNEL_CLOSED, moves the state to CLOSED and fails any pending send.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.common.log.Logger;

import java.util.Arrays;

/**
 * This class manages a single ANT channel for one device.
 * <p>
 * It tracks the device state and notifies the Parent when device events occur.
 */
public final class ANTChannelManagerDevice extends ANTChannelManager {

    @NonNull
    private final Parent mParent;

    /**
     * Only SUCCESS leaves a send pending; the other results return at once and never produce an
     * onSendAcknowledgedDataResult callback.
     */
    public enum ANTSendAcknowledgedDataResult {
        SUCCESS,
        FAIL_NOT_CONNECTED,
        FAIL_BUSY,
        CANCELLED;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    /**
     * onSendAcknowledgedDataResult is called outside the ML lock, whereas onDeviceStateChanged is
     * called with ML held, from whichever thread changed the state.
     */
    public interface Parent {
        void onSendAcknowledgedDataResult(@NonNull Object cmdId, boolean success);

        void onAntReceiveDataMessage(@NonNull final byte[] payload);

        void onDeviceStateChanged(@NonNull DeviceState deviceState);

        void onRssiUpdate(int rssi);
    }

    /**
     * At most one acknowledged send is pending. ackCmdId is set when a send starts and cleared by
     * the TX completed or failed event, or when channel access is released.
     */
    private class MustLock {

        @NonNull
        DeviceState deviceState = DeviceState.CLOSED;

        @Nullable
        Object ackCmdId = null;
    }

    @NonNull
    private final ANTChannelManagerDevice.MustLock ML = new ANTChannelManagerDevice.MustLock();

    @NonNull
    private final Logger L;

    //--------------------------------------------------------------------------------
    // Channel Access
    //--------------------------------------------------------------------------------

    public ANTChannelManagerDevice(@NonNull ANTChannelCfg antChannelCfg, @NonNull Parent parent, @NonNull String tag, @NonNull Handler thread) {
        super(antChannelCfg, thread);
        mParent = parent;
        // The tag separates the logs of several device managers.
        L = new Logger("ANTChannelManagerDevice-" + tag);
    }

    @NonNull
    public DeviceState getDeviceState() {
        synchronized (ML) {
            return ML.deviceState;
        }
    }

    //--------------------------------------------------------------------------------
    // Send Acknowledged Data
    //--------------------------------------------------------------------------------

    @NonNull
    public ANTSendAcknowledgedDataResult sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        synchronized (ML) {
            // A pending send rejects a new one before the channel is even checked, so FAIL_BUSY
            // can come back without any call into the channel.
            if (ML.ackCmdId != null) return ANTSendAcknowledgedDataResult.FAIL_BUSY;

            ANTChannel antChannel = getAntChannel();
            if (antChannel == null) {
                L.e("sendAcknowledgedData", "no channel");
                return ANTSendAcknowledgedDataResult.FAIL_NOT_CONNECTED;
            }

            ANTSendAcknowledgedDataResult result = antChannel.startSendAcknowledgedData(data);

            L.ve(result.success(), "sendAcknowledgedData", result);

            switch (result) {
                case SUCCESS:
                    // The id is kept until a TRANSFER_TX_COMPLETED or TRANSFER_TX_FAILED event or
                    // a release reports it to the Parent.
                    ML.ackCmdId = cmdId;
                    break;
                case FAIL_BUSY:
                    break;
                case FAIL_NOT_CONNECTED:
                    // Runs with ML held; the nested onReleaseAccess re-enters the lock on the same
                    // thread, finds no pending id here and sets the state to CLOSED.
                    releaseAccess("sendAcknowledgedData");
                    break;
                case CANCELLED:
                    break;
                default:
                    Logger.assert_(result);
            }
            return result;
        }
    }

    //--------------------------------------------------------------------------------
    // Broadcast
    //--------------------------------------------------------------------------------

    public void setBroadcastData(@NonNull byte[] data) {
        // Unlike sendAcknowledgedData, this does not take ML and does not track any command id.
        ANTChannel antChannel = getAntChannel();
        if (antChannel == null) {
            L.e("setBroadcastData", "no channel");
            return;
        }

        boolean success = antChannel.setBroadcastData(data);

        L.ve(success, "setBroadcastData", Arrays.toString(data));

        // A failed broadcast update drops the channel, which sets the state to CLOSED through
        // onReleaseAccess.
        if (!success) {
            releaseAccess("setBroadcastData");
        }
    }

    //--------------------------------------------------------------------------------
    // MessageReceiver
    //--------------------------------------------------------------------------------

    @Override
    @NonNull
    protected Logger L() {
        return L;
    }

    @Override
    protected void onAntReceiveChannelEvent(@NonNull EventCode channelEvent) {

        String logTag = "onAntReceiveChannelEventMessage " + channelEvent;

        switch (channelEvent) {
            // The return to search is posted, so the SEARCHING state is set on mThread after any
            // data already queued there.
            case RX_FAIL_GO_TO_SEARCH:

                L.i(">> Thread setDeviceState SEARCHING in", logTag);
                mThread.post(new Runnable() {

                    @Override
                    public void run() {
                        L.i("<< Thread setDeviceState SEARCHING in", logTag);
                        setDeviceState(DeviceState.SEARCHING, logTag);
                    }
                });
                break;

            // Closure is handled as a release on mThread, which also fails any pending
            // acknowledged send.
            case CHANNEL_CLOSED:

                L.i(">> Thread releaseAccess in", logTag);
                mThread.post(new Runnable() {

                    @Override
                    public void run() {
                        L.i("<< Thread releaseAccess in", logTag);
                        releaseAccess(logTag);
                    }
                });

                break;
            // TRANSFER_RX_FAILED and any codes not listed cause no state change.
            case TRANSFER_RX_FAILED:
                break;
            case TRANSFER_TX_COMPLETED:
            case TRANSFER_TX_FAILED: {
                // The outcome is fixed now, from the event code, before the runnable is posted.
                final boolean success = channelEvent == EventCode.TRANSFER_TX_COMPLETED;
                L.v(">> Thread notify callback in", logTag);
                mThread.post(new Runnable() {

                    @Override
                    public void run() {
                        L.v("<< Thread notify callback in", logTag);

                        Object ackCmdId;

                        synchronized (ML) {
                            ackCmdId = ML.ackCmdId;

                            // If a release already reported and cleared the pending id, this event
                            // is only logged, so each send is reported at most once.
                            if (ackCmdId == null) {
                                L.e(logTag, "no ackCmdId");
                                return;
                            }

                            ML.ackCmdId = null;
                        }

                        // The Parent is notified outside the lock, after the id is cleared, so a
                        // callback may start the next send at once.
                        mParent.onSendAcknowledgedDataResult(ackCmdId, success);
                    }
                });
                break;
            }
        }
    }

    @Override
    protected void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {

        String logTag = "onAntReceiveDataMessage " + dataMessage.getMessageType();

        // Payload, state and RSSI are all read on mThread, in the order the messages were posted.
        mThread.post(new Runnable() {

            @Override
            public void run() {
                byte[] data = dataMessage.getPayload();

                // Any broadcast, acknowledged or burst message marks the device TRACKING before
                // its payload reaches the Parent.
                setDeviceState(DeviceState.TRACKING, logTag);

                mParent.onAntReceiveDataMessage(data);

                Rssi rssi = extractRssiFromDataMessage(dataMessage);
                // RSSI is forwarded only when it is measured in dBm; any other measurement type is
                // dropped.
                if (rssi != null && rssi.getMeasurementType() == Rssi.RssiMeasurementType.DBM) {
                    int rssiValue = rssi.getRssiValue();
                    mParent.onRssiUpdate(rssiValue);
                }
            }
        });
    }

    //--------------------------------------------------------------------------------
    // onRequestAccess / onReleaseAccess
    //--------------------------------------------------------------------------------

    @Override
    protected void onReleaseAccess() {
        // The pending id is taken and cleared under the lock, so a late TX event posted afterwards
        // finds nothing and reports nothing.
        Object ackCmdId;
        synchronized (ML) {
            ackCmdId = ML.ackCmdId;
            ML.ackCmdId = null;
        }
        // The Parent sees CLOSED before the failure of a pending send.
        setDeviceState(DeviceState.CLOSED, "onReleaseAccess");
        if (ackCmdId != null) {
            mParent.onSendAcknowledgedDataResult(ackCmdId, false);
        }
    }

    @Override
    protected void onRequestAccess() {
        // Runs inside requestAccess after the channel opened, so the Parent sees SEARCHING until
        // the first data arrives.
        setDeviceState(DeviceState.SEARCHING, "onRequestAccess");
    }

    //--------------------------------------------------------------------------------
    // Misc
    //--------------------------------------------------------------------------------

    private void setDeviceState(@NonNull DeviceState deviceState, @NonNull String logTag) {
        synchronized (ML) {
            // Repeating the current state is a no-op, so the Parent sees only real transitions,
            // not one call per data message.
            if (ML.deviceState == deviceState) return;

            logTag += " setDeviceState";
            L.d(logTag, ML.deviceState, "to", deviceState);

            ML.deviceState = deviceState;

            mParent.onDeviceStateChanged(deviceState);
        }
    }
}
