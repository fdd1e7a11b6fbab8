/*
 * Implements activity control over a control-point characteristic. Public send methods encode
 * TXCPR request packets and write them with executeWriteCommand. processPacket later receives the
 * matching responses and turns them into listener callbacks posted on mCallbackHandler. The
 * current activity type, the single pending calibration get or set, and the first half of a
 * two-part X_COUNTING read all live in one MustLock object guarded by its own monitor. A
 * calibration get or set is refused while another is pending, and the poller clears the pending
 * one when no response arrives in time.
 */
package com.ralrevio.connector.conn.characteristics;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.ActivityControl;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_GetActivityTypePacket;
import com.ralrevio.connector.packets.txcp.TXCPR_ResetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityCalibrationPacket;
import com.ralrevio.connector.packets.txcp.TXCPR_SetActivityTypePacket;
import com.ralrevio.connector.util.Features;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of ActivityControl for TICKR_X devices.
 */
public class ActivityControl_Helper extends ControlPointHelper implements ActivityControl {

    @NonNull
    private static final Logger L = new Logger("ActivityControl_Helper");

    @NonNull
    private static final BTLECharacteristic.Type CHAR_TYPE = BTLECharacteristic.Type.TICKRX_CONTROL_POINT;

    /**
     * Copy-on-write set, so duplicate adds are ignored. A listener added or removed while
     * callbacks are being delivered does not disturb a loop already in progress.
     */
    @NonNull
    private final CopyOnWriteArraySet<ActivityControl.Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Serves as both the lock and the state holder. Every read or write of its fields happens
     * inside synchronized (ML); checkSetPreSdk18Notifs relies on its callers already holding it.
     */
    @NonNull
    private final MustLock ML = new MustLock();

    /**
     * Watchdog for calibration exchanges. It is started when a get or set request is written,
     * restarted after each intermediate part, and stopped when the exchange ends; its task only
     * acts once the poll count passes 20.
     */
    private final RunPoller mSendRecievePoller = RunPoller.main(1000, "ActivityControl_Helper", new Runnable() {
        @Override
        public void run() {
            if (mSendRecievePoller.getPollCountSec() > 20) {
                // 20 seconds has expired without a response
                synchronized (ML) {
                    // Clears whichever exchange is pending, so new get or set calls stop being
                    // refused. Sending is checked first, although the send guards keep sending and
                    // requesting from ever both being set. Listeners get no callback for a
                    // timed-out exchange.
                    if (ML.sending != null) {
                        ML.sending = null;
                    } else if (ML.requesting != null) {
                        ML.requesting = null;
                        ML.requestingPart0 = null;
                    } else {
                        L.e("Unexpected timeout");
                    }
                    mSendRecievePoller.stop();
                }
            }
        }
    });

    /**
     * The characteristic type is fixed by CHAR_TYPE, so callers supply only the observer.
     */
    public ActivityControl_Helper(@NonNull ControlPointHelper.Observer observer) {
        super(observer, CHAR_TYPE);
    }

    @Override
    public void addListener(ActivityControl.Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public ActivityType getActivityType() {
        synchronized (ML) {
            return ML.activityType;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // The capability is registered and the first activity-type query is sent only when feature
        // 1 is enabled and the observer reports a TICKR_X product. In every other case only a log
        // line is written.
        if (Features.isEnabled(1)) {
            if (getObserver().getProductType() == ProductType.WAHOO_TICKR_X) {
                registerCapability(Capability.CapabilityType.ActivityControl);
                sendGetActivityType();
            } else {
                L.e("onDeviceConnected not a tickrx");
            }

        } else {
            L.i("onDeviceConnected feature not enabled");
        }
    }

    /**
     * Dispatches device responses by packet type. Each branch that reads or changes shared state
     * does so under ML, and notifications are posted to mCallbackHandler rather than delivered
     * inline.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case TXCPR_GetActivityTypePacket:
                synchronized (ML) {
                    final TXCPR_GetActivityTypePacket pkt = (TXCPR_GetActivityTypePacket) packet;
                    if (pkt.success()) {
                        // Only a successful read updates the stored type. A failed read leaves the
                        // previous value and reports null to listeners.
                        ML.activityType = pkt.getActivityType();
                        notifyGetActivityType(true, ML.activityType);
                        checkSetPreSdk18Notifs();
                    } else {
                        notifyGetActivityType(false, null);
                    }
                }
                break;

            case TXCPR_SetActivityTypePacket:
                synchronized (ML) {
                    final TXCPR_SetActivityTypePacket pkt = (TXCPR_SetActivityTypePacket) packet;

                    final ActivityType requestedActivityType = pkt.getRequestedActivityType();
                    // The device's actual type is stored even when the set failed, so
                    // getActivityType follows the device. Listeners receive both the requested and
                    // the actual type so they can compare them.
                    ML.activityType = pkt.getActualActivityType();

                    notifySetActivityType(pkt.success(), requestedActivityType, ML.activityType);
                    checkSetPreSdk18Notifs();
                }
                break;

            case TXCPR_GetActivityCalibrationPacket:
                synchronized (ML) {
                    TXCPR_GetActivityCalibrationPacket pkt = (TXCPR_GetActivityCalibrationPacket) packet;
                    boolean stopGetRequest = true;
                    // A response that arrives with no get pending is only logged. Because
                    // stopGetRequest still defaults to true, the state is cleared and the poller
                    // stopped anyway.
                    if (ML.requesting != null) {
                        final ActivityType calibActivityType = pkt.getActivityType();
                        if (pkt.success()) {
                            switch (calibActivityType) {
                                case RUNNING: {
                                    CalibrationDataRun calibData = CalibrationDataRun.fromData(pkt.getData());
                                    if (calibData != null) {
                                        L.i("processPacket run calib data ok", calibData);
                                        notifyGetActivityCalibration(true, calibActivityType, calibData);
                                    } else {
                                        L.e("processPacket failed to decode run calib data", pkt);
                                        notifyGetActivityCalibration(false, calibActivityType, null);
                                    }
                                    break;
                                }
                                // X_COUNTING calibration comes in two parts. Example:
                                // sendGetActivityCalibration(X_COUNTING) writes a part-0 request.
                                // The part-0 response is kept in requestingPart0 and a part-1
                                // request is written here. The part-1 response is then decoded
                                // together with part 0 and reported, and only then is the request
                                // cleared.
                                case X_COUNTING: {
                                    final int part = pkt.getPart();

                                    switch (part) {
                                        case 0:
                                            stopGetRequest = false;
                                            ML.requestingPart0 = pkt.getData();
                                            // If writing the part-1 request fails, stopGetRequest
                                            // is set back to true and the exchange ends with a
                                            // failure callback.
                                            if (executeWriteCommand(
                                                    TXCPR_GetActivityCalibrationPacket.encodeReq(calibActivityType, 1),
                                                    Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
                                                L.i("processPacket requesting xcount calib data part 1");
                                            } else {
                                                stopGetRequest = true;
                                                L.e("processPacket failed to request xcount calib data part 1");
                                                notifyGetActivityCalibration(false, calibActivityType, null);
                                            }
                                            break;

                                        case 1:
                                            // requestingPart0 comes from the earlier part-0
                                            // response. If fromData returns null, this is reported
                                            // as a failed read.
                                            CalibrationDataXCount calibData = CalibrationDataXCount.fromData(
                                                    ML.requestingPart0, pkt.getData());
                                            if (calibData != null) {
                                                L.i("processPacket xcount calib data ok", calibData);
                                                notifyGetActivityCalibration(true, calibActivityType, calibData);
                                            } else {
                                                L.e("processPacket failed to decode xcount calib data", pkt);
                                                notifyGetActivityCalibration(false, calibActivityType, null);
                                            }
                                            break;

                                        default:
                                            L.e("processPacket unexpected XCount part", part);
                                            notifyGetActivityCalibration(false, calibActivityType, null);
                                            break;
                                    }
                                    break;
                                }
                                // Only RUNNING and X_COUNTING responses are decoded. Any other
                                // type in a successful response is reported as a failed read.
                                default:
                                    L.e("processPacket unexpected calib activity type", pkt);
                                    notifyGetActivityCalibration(false, calibActivityType, null);
                                    break;
                            }
                        } else {
                            L.e("processPacket device responded error", pkt);
                            notifyGetActivityCalibration(false, calibActivityType, null);
                        }
                    } else {
                        L.e("processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                    }

                    // Ends the exchange unless a part-1 response is still awaited. In that case
                    // the poller is restarted instead, so the exchange stays under the watchdog.
                    if (stopGetRequest) {
                        ML.requesting = null;
                        ML.requestingPart0 = null;
                        mSendRecievePoller.stop();
                    } else {
                        mSendRecievePoller.restart();
                    }
                }
                break;

            // X_COUNTING data is also written in two parts. Example: sendSetActivityCalibration
            // sends part 0. A successful part-0 acknowledgment here writes getData(1) as part 1
            // and keeps sending set. The part-1 acknowledgment then falls to the else branch,
            // which reports its success and clears sending. A failed part-0 acknowledgment ends
            // the exchange at once.
            case TXCPR_SetActivityCalibrationPacket:
                synchronized (ML) {
                    TXCPR_SetActivityCalibrationPacket pkt = (TXCPR_SetActivityCalibrationPacket) packet;
                    boolean stopSendRequest = true;
                    if (ML.sending != null) {

                        // CalibrationDataRun is written in one part, so its first acknowledgment
                        // completes the exchange. If sending holds any other CalibrationData type,
                        // it is cleared with no callback.
                        if (ML.sending instanceof CalibrationDataRun) {
                            notifySetActivityCalibration(pkt.success(), pkt.getActivityType());

                        } else if (ML.sending instanceof CalibrationDataXCount) {
                            if (pkt.getPart() == 0 && pkt.success()) {
                                if (executeWriteCommand(
                                        TXCPR_SetActivityCalibrationPacket.encodeReq(ActivityType.X_COUNTING, 1,
                                                ML.sending.getData(1)),
                                        Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                                    stopSendRequest = false;
                                } else {
                                    notifySetActivityCalibration(false, ActivityType.X_COUNTING);
                                }
                            } else {
                                notifySetActivityCalibration(pkt.success(), ActivityType.X_COUNTING);
                            }
                        }
                    } else {
                        L.e("processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                    }
                    if (stopSendRequest) {
                        ML.sending = null;
                        mSendRecievePoller.stop();
                    } else {
                        mSendRecievePoller.restart();
                    }
                }
                break;

            // Reset has no pending state and no watchdog; each response is simply reported.
            case TXCPR_ResetActivityCalibrationPacket:
                final TXCPR_ResetActivityCalibrationPacket pkt = (TXCPR_ResetActivityCalibrationPacket) packet;
                notifyResetActivityCalibration(pkt.success(), pkt.getActivityType());
                break;


            default:
                break;
        }
    }

    /**
     * Acts only on API level 18 or lower, based on the stored activity type. RUNNING and
     * RUNNING_FILTERED queue the running speed/cadence notification on, CYCLING and INDOOR_CYCLING
     * queue the cycling one on, and the other listed types queue both off. The off is always
     * queued before the on. Reads ML.activityType without locking, so callers must hold ML.
     */
    private void checkSetPreSdk18Notifs() {
        final boolean preSdk18 = Build.VERSION.SDK_INT <= 18;
        if (!preSdk18) {
            return;
        }

        ActivityType t = ML.activityType;
        switch (t) {
            case NONE:
            case SWIMMING:
            case ELLIPTICAL:
            case X_COUNTING:
                queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false);
                queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false);
                break;
            case RUNNING:
            case RUNNING_FILTERED:
                queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, false);
                queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, true);
                break;
            case CYCLING:
            case INDOOR_CYCLING:
                queueSetNotif(BTLECharacteristic.Type.RUN_SPEED_CADENCE_MEASUREMENT, false);
                queueSetNotif(BTLECharacteristic.Type.CYC_SPEED_CADENCE_MEASUREMENT, true);
                break;
        }
    }

    @Override
    public void removeListener(ActivityControl.Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns true only when the part-0 request was written. The calibration data itself arrives
     * later through onGetActivityCalibration.
     */
    @Override
    public boolean sendGetActivityCalibration(ActivityType activityType) {
        L.i("sendGetActivityCalibrationData", activityType, 0);

        // RUNNING, CYCLING, INDOOR_CYCLING and X_COUNTING are requested. The other types are
        // refused without touching the device.
        switch (activityType) {

            case RUNNING:
            case CYCLING:
            case INDOOR_CYCLING:
            case X_COUNTING: {
                // Only one calibration exchange runs at a time, so the request is refused while
                // either a set or a get is pending. State is recorded only after the write
                // succeeds, so a failed write leaves nothing pending.
                synchronized (ML) {
                    if (ML.sending != null) {
                        L.e("sendGetActivityCalibrationData send in progress");
                        return false;
                    }
                    if (ML.requesting != null) {
                        L.e("sendGetActivityCalibrationData request in progress");
                        return false;
                    }

                    if (executeWriteCommand(
                            TXCPR_GetActivityCalibrationPacket.encodeReq(activityType, 0),
                            Packet.Type.TXCPR_GetActivityCalibrationPacket).success()) {
                        ML.requesting = activityType;
                        ML.requestingPart0 = null;
                        mSendRecievePoller.start();
                        return true;
                    } else {
                        return false;
                    }
                }
            }

            case ELLIPTICAL:
            case NONE:
            case RUNNING_FILTERED:
            case SWIMMING:
            default:
                L.e("sendGetActivityCalibrationData no calib data for activityType", activityType);
                return false;
        }
    }

    /**
     * Also sent on connect. The answer updates the stored type in processPacket.
     */
    @Override
    public boolean sendGetActivityType() {
        L.i("sendGetActivityType");
        return executeWriteCommand(TXCPR_GetActivityTypePacket.encodeReq(),
                Packet.Type.TXCPR_GetActivityTypePacket).success();
    }

    /**
     * Not guarded against pending exchanges and not timed by the poller.
     */
    @Override
    public boolean sendResetActivityCalibration(ActivityType activityType) {
        L.i("sendResetActivityCalibrationData", activityType);

        return executeWriteCommand(
                TXCPR_ResetActivityCalibrationPacket.encodeReq(activityType),
                Packet.Type.TXCPR_ResetActivityCalibrationPacket).success();
    }

    /**
     * Follows the same one-exchange rule as sendGetActivityCalibration. Only part 0 is written
     * here; for X_COUNTING data, processPacket writes part 1 after part 0 is acknowledged.
     */
    @Override
    public boolean sendSetActivityCalibration(ActivityControl.CalibrationData data) {
        L.i("sendSetActivityCalibrationData", data);
        synchronized (ML) {
            if (ML.sending != null) {
                L.e("sendSetActivityCalibrationData send in progress");
                return false;
            }
            if (ML.requesting != null) {
                L.e("sendSetActivityCalibrationData request in progress");
                return false;
            }

            if (executeWriteCommand(
                    TXCPR_SetActivityCalibrationPacket.encodeReq(data.getActivityType(), 0, data.getData(0)),
                    Packet.Type.TXCPR_SetActivityCalibrationPacket).success()) {
                ML.sending = data;
                mSendRecievePoller.start();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The return value only reports whether the request was written. The device's result and its
     * actual type reach listeners through onSetActivityType.
     */
    @Override
    public boolean sendSetActivityType(ActivityType requestedActivityType) {
        L.i("sendSetActivityType", requestedActivityType);

        final boolean okToSend;

        // RUNNING, X_COUNTING, CYCLING, INDOOR_CYCLING and ELLIPTICAL are sent. RUNNING_FILTERED,
        // NONE and SWIMMING are refused with false. Any enum constant not listed throws
        // AssertionError.
        switch (requestedActivityType) {
            case RUNNING:
                okToSend = true;
                break;
            case X_COUNTING:
                okToSend = true;
                break;
            case CYCLING:
            case INDOOR_CYCLING:
            case ELLIPTICAL:
                okToSend = true;
                break;
            case RUNNING_FILTERED:
            case NONE:
            case SWIMMING:
                okToSend = false;
                break;
            default:
                throw new AssertionError(requestedActivityType.name());
        }

        if (okToSend) {
            return executeWriteCommand(
                    TXCPR_SetActivityTypePacket.encodeReq(requestedActivityType),
                    Packet.Type.TXCPR_SetActivityTypePacket).success();
        } else {
            L.e("sendSetActivityType", requestedActivityType, "not supported");
            return false;
        }
    }

    /**
     * Removes all listeners; the state in ML is left unchanged.
     */
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    private void notifyGetActivityCalibration(final boolean success, final ActivityType activityType,
                                              final ActivityControl.CalibrationData calibrationData) {
        L.ie(success, "notifyGetActivityCalibration", success, calibrationData);
        // With no listeners, nothing is posted. Otherwise the loop runs later on mCallbackHandler
        // and reaches whichever listeners are registered at that moment, not those present when it
        // was queued. The other notify methods follow the same pattern.
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityControl.Listener listener : mListeners) {
                    listener.onGetActivityCalibration(success, activityType, calibrationData);
                }
            }
        });
    }

    private void notifyResetActivityCalibration(final boolean sucess, final ActivityType activityType) {
        L.i("notifyResetActivityCalibration", sucess, activityType);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityControl.Listener listener : mListeners) {
                    listener.onResetActivityCalibration(sucess, activityType);
                }
            }
        });
    }

    private void notifyGetActivityType(final boolean success, final ActivityType activityType) {
        L.ie(success, "notifyGetActivityType", success, activityType);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityControl.Listener listener : mListeners) {
                    listener.onGetActivityType(success, activityType);
                }
            }
        });
    }

    private void notifySetActivityCalibration(final boolean sucess, final ActivityType activityType) {
        L.i("notifySetActivityCalibration", sucess, activityType);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityControl.Listener listener : mListeners) {
                    listener.onSetActivityCalibration(sucess, activityType);
                }
            }
        });
    }

    private void notifySetActivityType(final boolean success, final ActivityType requestedActivityType,
                                       final ActivityType currentActivityType) {
        L.ie(success, "notifySetActivityType", success, requestedActivityType, currentActivityType);
        if (mListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ActivityControl.Listener listener : mListeners) {
                    listener.onSetActivityType(success, requestedActivityType, currentActivityType);
                }
            }
        });
    }

    /**
     * activityType is the last type the device reported, and stays null until the first report.
     * requesting is the activity type of the pending calibration get, and requestingPart0 holds
     * the X_COUNTING first half. sending is the calibration data being written, read again for
     * part 1. requesting and sending are never both non-null.
     */
    private static class MustLock {
        ActivityType activityType;

        ActivityType requesting;
        byte[] requestingPart0;

        ActivityControl.CalibrationData sending;
    }

}
