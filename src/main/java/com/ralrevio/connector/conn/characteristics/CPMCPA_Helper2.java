/*
 * Connects an ANT+ bike power plugin connection to the crank-length and manual-zero-calibration
 * capabilities. The public send methods add command objects to a CmdQueue, which exists only from
 * onDeviceConnected until a disconnect. Each command's sendReq issues a plugin request through the
 * current pcc and passes the shared receivers. The receivers hand plugin callbacks to the queue's
 * current command, and that command reports its outcome to the queue through onCmdRsp. Results
 * then reach listeners through runnables posted to mCallbackHandler. Mutable state lives in one
 * MustLock instance that also serves as the monitor, and setAntPlusBikePowerPcc must supply a pcc
 * before any queued command can send.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.ManualZeroCalibrationResultPacket;
import com.ralrevio.connector.util.CmdQueue;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPA_Helper2 extends CharacteristicHelper implements CrankLength, ManualZeroCalibration {

    /**
     * Bounds are inclusive and in half-millimetre units, because sendSetCrankLength compares them
     * against the requested length in mm multiplied by two and rounded.
     */
    public static final int CRANK_LENGTH_MIN_HALF_MM = 220; // 110mm.
    public static final int CRANK_LENGTH_MAX_HALF_MM = 473; // 236.5mm.

    /**
     * Passed unchanged as the timeout argument of every command constructor in this class.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Static, so every helper instance passes the same identity to the Cmd constructors and to
     * onCmdRsp.
     */
    @NonNull
    private static final Object CLIENT_ID = new Object();

    /**
     * Passed to the Cmd constructors and to onCmdRsp so the queue can match a response to its
     * command; only MAN_ZERO is also given as the constructor's third argument.
     */
    private enum CmdType {
        GET_CRANK, SET_CRANK, MAN_ZERO
    }

    /**
     * Groups the state shared by the plugin callbacks, the queue commands and the public getters,
     * and the instance itself is the monitor that the code here synchronizes on.
     */
    private static class MustLock {

        @Nullable
        Distance crankLength;

        @Nullable
        ManualZeroCalibrationResult manualZeroCalibrationResult;

        @Nullable
        CmdQueue queue;

        @Nullable
        AntPlusBikePowerPcc pcc = null;

        /**
         * Stays null until the first crank parameters arrive; sendSetCrankLength refuses while it
         * is null or false.
         */
        @Nullable
        Boolean isSetCrankLengthSupported = null;

        /**
         * Lets only the first onCrankLengthSupportConfirmed call schedule a get; nothing here
         * resets it, so it stays set across reconnects.
         */
        boolean crankLengthConfirmationRcvd = false;

    }

    @NonNull
    private final MustLock lock = new MustLock();

    @NonNull
    private final Logger log;

    @NonNull
    private final AntPlusCommonPcc.IRequestFinishedReceiver mRequestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(RequestStatus status) {
            synchronized (lock) {
                // After stopQueue has cleared the queue on disconnect, a late status is logged and
                // dropped.
                if (lock.queue == null) {
                    log.e("<< PCC onNewRequestFinished no queue", status);
                    return;
                }
                CmdQueue.Cmd cmd = lock.queue.getCmd();
                // With no outstanding command, for example one the queue has already finished,
                // there is nothing to attach the status to.
                if (cmd == null) {
                    log.e("<< PCC onNewRequestFinished no outstanding cmd", status);
                    return;
                }
                // Only RequestStatus.SUCCESS counts as success; every other status is passed on as
                // false.
                boolean success = status == RequestStatus.SUCCESS;
                log.ie(success,"<< PCC onNewRequestFinished", cmd, status);
                if (cmd instanceof GetCrankLengthCmd) {
                    ((GetCrankLengthCmd) cmd).onRequestFinished(success);
                } else if (cmd instanceof ManualZeroCmd) {
                    ((ManualZeroCmd) cmd).onRequestFinished(success);
                } else if (cmd instanceof SetCrankLengthCmd) {
                    ((SetCrankLengthCmd) cmd).onRequestFinished(success);
                } else {
                    log.e("onNewRequestFinished unexpected cmd", cmd);
                }
            }
        }
    };

    @NonNull
    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver mCalibrationMessageReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
        @Override
        public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {

            // Reached through requestManualCalibration and feeds the outcome to the outstanding
            // ManualZeroCmd.
            if (calibrationMessage == null || calibrationMessage.calibrationId == null) {
                log.e("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }

            // Stays null on failure, and the null later marks the calibration as incomplete.
            Integer data = null;

            switch (calibrationMessage.calibrationId) {
                // A success message without a payload is still treated as a completed zero, with
                // the value 0.
                case GENERAL_CALIBRATION_SUCCESS:
                    if (calibrationMessage.calibrationData != null) {
                        data = calibrationMessage.calibrationData;
                        log.i("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=" + data);
                    } else {
                        data = 0;
                        log.w("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
                    }
                    break;
                // As with general success, a missing ctfOffset becomes 0 so the command can still
                // complete.
                case CTF_ZERO_OFFSET:
                    if (calibrationMessage.ctfOffset != null) {
                        data = calibrationMessage.ctfOffset;
                        log.i("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data=" + data);
                    } else {
                        data = 0;
                        log.w("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
                    }
                    break;
                // Unlike the default branch, a failure does not return: it goes on to tell the
                // command complete=false so the command is not left waiting.
                case GENERAL_CALIBRATION_FAIL:
                    log.e("<< PCC onNewCalibrationMessage FAILED", calibrationMessage.calibrationId);
                    break;
                // Other calibration IDs return before taking the lock, so the command keeps
                // waiting for a message it can use.
                default:
                    log.i("<< PCC onNewCalibrationMessage not supported ignoring", calibrationMessage.calibrationId);
                    return;
            }

            synchronized (lock) {
                boolean complete = data != null;
                if (complete) {
                    // Only a completed calibration replaces the stored result, so after a failure
                    // the previous result, or null, remains.
                    lock.manualZeroCalibrationResult = new ManualZeroCalibrationResultPacket(data);
                }
                if (lock.queue != null) {
                    CmdQueue.Cmd cmd = lock.queue.getCmd();
                    // Only ManualZeroCmd is waiting for calibration messages; any other current
                    // command is logged and left untouched.
                    if (cmd instanceof ManualZeroCmd) {
                        ((ManualZeroCmd) cmd).onManualZeroRcvd(complete);
                    } else {
                        log.e("onNewCalibrationMessage unexpected cmd", cmd);
                    }
                } else {
                    log.e("onNewCalibrationMessage queue null");
                }
            }
        }
    };

    @NonNull
    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver mMeasurementOutputDataReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        @Override
        public void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes, int dataType, BigDecimal timeStamp, BigDecimal measurementValue) {
        }
    };

    @NonNull
    private final Set<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final AntPlusBikePowerPcc.ICrankParametersReceiver mCrankParametersReceiver = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CrankParameters crankParameters) {
            // Reached through requestCrankParameters; each missing piece of the message is logged
            // and the whole message is dropped before any state changes.
            if (crankParameters == null) {
                log.e("<< PCC onNewCrankParameters crankParameters null");
                return;
            }

            AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
            if (crankLengthStatus == null) {
                log.e("<< PCC onNewCrankParameters crankLengthStatus null");
                return;
            }
            BigDecimal crankLengthBigDec = crankParameters.getFullCrankLength();
            if (crankLengthBigDec == null) {
                log.e("<< PCC onNewCrankParameters crankLengthBigDec null");
                return;
            }
            // A reported -5 is stored as 0 mm.
            double mm = Math.max(0, crankLengthBigDec.doubleValue()); // Negative lengths are clamped to zero.

            synchronized (lock) {
                // The length is stored whatever the status, INVALID_CRANK_LENGTH included.
                lock.crankLength = Distance.fromMm(mm);

                // Only SET_AUTOMATICALLY on a sensor without auto crank length support disables
                // manual setting; the other three listed statuses allow it, and any other status
                // keeps the previous value.
                switch (crankLengthStatus) {
                    case SET_AUTOMATICALLY:
                        if (crankParameters.isAutoCrankLengthSupported()) {
                            lock.isSetCrankLengthSupported = true;
                        } else {
                            lock.isSetCrankLengthSupported = false;
                        }
                        break;
                    case SET_MANUALLY:
                        lock.isSetCrankLengthSupported = true;
                        break;
                    case DEFAULT_USED:
                        lock.isSetCrankLengthSupported = true;
                        break;
                    case INVALID_CRANK_LENGTH:
                        lock.isSetCrankLengthSupported = true;
                        break;
                }
                log.i("<< PCC onNewCrankParameters",
                        crankLengthStatus,
                        "crankLength=" + lock.crankLength,
                        "setAllowed=" + lock.isSetCrankLengthSupported);

                // Runs on every crank parameters message, so the CrankLength capability appears
                // only once the device has reported a length.
                registerCapability(Capability.CapabilityType.CrankLength);

                // Let the outstanding get command know the crank length arrived
                if (lock.queue != null) {
                    CmdQueue.Cmd cmd = lock.queue.getCmd();
                    // Unsolicited parameters arriving while another command is current are still
                    // stored, but they only log an error for that command.
                    if (cmd instanceof GetCrankLengthCmd) {
                        ((GetCrankLengthCmd) cmd).onCrankLengthRcvd(lock.crankLength != null);
                    } else {
                        log.e("onNewCrankParameters unexpected cmd", cmd);
                    }
                } else {
                    log.e("onNewCrankParameters no queue");
                }

                // Listeners are told about support on every message, not only when it changes.
                if (lock.isSetCrankLengthSupported != null) {
                    notifySetCrankLengthSupport(lock.isSetCrankLengthSupported);
                }
            }
        }
    };

    @NonNull
    private final Set<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();

    public CPMCPA_Helper2(int serialNumber, @NonNull CharacteristicHelper.Observer observer) {
        super(observer);
        // The serial number is added to the logger tag so that logs from several sensors can be
        // told apart.
        log = new Logger("CPMCPA_Helper2:" + serialNumber);
    }

    @Override
    public void addListener(@NonNull CrankLength.Listener listener) {
        mCrankLengthListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public Distance getCrankLength() {
        synchronized (lock) {
            return lock.crankLength;
        }
    }

    @Override
    public ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (lock) {
            return lock.manualZeroCalibrationResult;
        }
    }

    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (lock) {
            return lock.isSetCrankLengthSupported;
        }
    }

    /**
     * Acts only on its first call and fetches the length only when none has arrived yet; the get
     * is posted 2000 ms later on mCallbackHandler.
     */
    public void onCrankLengthSupportConfirmed() {
        synchronized (lock) {
            if (lock.crankLengthConfirmationRcvd) return;
            lock.crankLengthConfirmationRcvd = true;

            if (lock.crankLength != null) {
                log.v("onCrankLengthSupportConfirmed crankLength already known");
                return;
            }
            log.v(">> HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
            mCallbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.v("<< HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
                    // If the queue is gone by the time this runs, sendGetCrankLength logs and
                    // returns false without retrying.
                    sendGetCrankLength();
                }
            }, 2000);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        Packet.Type type = packet.getType();
        switch (type) {
            // A calibration-required packet starts a manual zero at once; every other packet type
            // is ignored.
            case CpmCtfCalibrationRequiredPacket:
                log.w("processPacket", type);
                boolean success = sendStartManualZeroCalibration();
                log.ve(success,"processPacket sendStartManualZeroCalibration", ToString.obj(success));
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull CrankLength.Listener listener) {
        mCrankLengthListeners.remove(listener);
    }

    @Override
    public boolean sendGetCrankLength() {
        synchronized (lock) {
            if (lock.queue != null) {
                log.i(">> QUEUE sendGetCrankLength");
                lock.queue.add(true, new GetCrankLengthCmd());
                return true;
            } else {
                log.e("sendGetCrankLength no queue");
                return false;
            }
        }
    }

    @Override
    public boolean sendSetCrankLength(@NonNull Distance distance) {
        synchronized (lock) {
            // Setting is refused until crank parameters have reported that manual setting is
            // allowed.
            if (lock.isSetCrankLengthSupported == null || !lock.isSetCrankLengthSupported) {
                log.w("sendSetCrankLength not allowed");
                return false;
            }
            
            double crankLengthMm = distance.asMm();
            // The length is rounded to the nearest half mm: 172.4 mm gives 344.8, which rounds to
            // 345 half-mm, so 172.5 mm is sent.
            long crankLengthHalfMm = Math.round(crankLengthMm * 2);
            
            // For example, 100 mm gives 200 and is rejected, 236.5 mm gives 473 and is accepted,
            // and 237 mm gives 474 and is rejected.
            if ((crankLengthHalfMm < CRANK_LENGTH_MIN_HALF_MM) || 
            		(crankLengthHalfMm > CRANK_LENGTH_MAX_HALF_MM)) {
            	log.e("sendSetCrankLength too big or too small", crankLengthMm);
                return false;
			}

			if (lock.queue != null) {

				// Dividing by 2.0 rather than 2 keeps the half millimetre, so 345 becomes 172.5
				// instead of 172.
				double fixedCrankLengthMm = crankLengthHalfMm / 2.0;
				log.i("sendSetCrankLength", crankLengthMm, "fixed to", fixedCrankLengthMm);
				
				// Any whole or half millimetre value is exact in binary, so building the
				// BigDecimal from the double adds no rounding noise.
				BigDecimal crankLengthBigDec = new BigDecimal(fixedCrankLengthMm);
				
				log.i(">> QUEUE sendSetCrankLength");
				lock.queue.add(true, new SetCrankLengthCmd(crankLengthBigDec));
				return true;
			} else {
				log.e("sendSetCrankLength no queue");
				return false;
			}
        }
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        synchronized (lock) {
            if (lock.queue != null) {
                log.i(">> QUEUE sendStartManualZeroCalibration");
                lock.queue.add(true, new ManualZeroCmd());
                return true;
            } else {
                log.e("sendStartManualZeroCalibration no queue");
                return false;
            }
        }
    }

    /**
     * May be null; any command that sends while the pcc is null finishes at once with
     * SEND_FAIL_DONE.
     */
    public void setAntPlusBikePowerPcc(@Nullable AntPlusBikePowerPcc pcc) {
        log.i("setAntPlusBikePowerPcc", pcc);
        synchronized (lock) {
            lock.pcc = pcc;
        }
    }

    @Override
    protected void clearListeners() {
        // Both listener sets are emptied, so results already posted but not yet run reach no one.
        mCrankLengthListeners.clear();
        mManualZeroCalibrationListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        synchronized (lock) {
            if (lock.queue != null) {
                log.e("onDeviceConnected queue already exists");
            } else {
                log.i("onDeviceConnected creating queue");
                lock.queue = new CmdQueue("CPMCPA_Helper2");
                lock.queue.start();
            }
            registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        }
    }

    @Override
    protected void onDeviceConnecting() {
        super.onDeviceConnecting();
    }

    /**
     * Both the disconnecting and the disconnected event stop the queue, and stopQueue does nothing
     * if the queue is already gone.
     */
    @Override
    protected void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        stopQueue("onDeviceDisconnected");
    }

    @Override
    protected void onDeviceDisconnecting() {
        super.onDeviceDisconnecting();
        stopQueue("onDeviceDisconnecting");
    }

    private void notifySetCrankLengthSupport(final boolean supported) {
        log.v("notifySetCrankLengthSupport", supported);
        // Skips the post when no one is listening; listeners added between the post and the run
        // are still called, because the set is read when the runnable runs.
        if (mCrankLengthListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupported(supported);
                }
            }
        });
    }

    /**
     * Clearing the field after stop makes later callbacks and send calls see no queue and fail or
     * log instead of using a stopped one.
     */
    private void stopQueue(@NonNull String message) {
        synchronized (lock) {
            if (lock.queue != null) {
                log.i("stopQueue cleaning up queue", message);
                lock.queue.stop();
                lock.queue = null;
            }
        }
    }

    /**
     * Completes only after both the request-finished status and a usable calibration message have
     * arrived, in either order.
     */
    private class ManualZeroCmd extends com.ralrevio.connector.util.CmdQueue.Cmd {

        /**
         * Null means the request-finished status has not arrived yet; otherwise it holds whether
         * the request succeeded.
         */
        @Nullable
        Boolean response = null;

        /**
         * Null means no usable calibration message has arrived yet; otherwise it holds whether the
         * zero completed.
         */
        @Nullable
        Boolean manualZero = null;

        ManualZeroCmd() {
            super(CLIENT_ID, CmdType.MAN_ZERO, CmdType.MAN_ZERO, null, TIMEOUT_MS, 1);
        }

        @NonNull
        @Override
        public CmdQueue.CmdSendResult sendReq() {
            // The time is taken before the lock is acquired, so the logged duration includes any
            // wait for the lock.
            long start = TimePeriod.upTimeMs();

            synchronized (lock) {
                if (lock.pcc == null) {
                    log.e("ManualZeroCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                } else {
                    log.i(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
                    // This call registers the receivers that later feed onRequestFinished and
                    // onManualZeroRcvd.
                    boolean sendOk = lock.pcc.requestManualCalibration(
                            mRequestFinishedReceiver,
                            mCalibrationMessageReceiver,
                            mMeasurementOutputDataReceiver);
                    String result = ToString.ok(sendOk);
                    long elapsed = TimePeriod.upTimeElapsedMs(start);
                    log.ie(sendOk,"ManualZeroCmd sendReq requestManualCalibration", result, "took", elapsed, "ms");
                    return sendOk ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
            }
        }

        @Override
        protected void onCmdFail() {
            log.e("<< QUEUE ManualZeroCmd onCmdFail");
            // Reports whatever result is stored, which can be null or come from an earlier
            // calibration.
            notifyManualZeroCalibrationResult(false, lock.manualZeroCalibrationResult);
        }

        @Override
        protected void onCmdRspOk(Object rsp) {
            log.i("<< QUEUE ManualZeroCmd onCmdRspOk");
            synchronized (lock) {
                notifyManualZeroCalibrationResult(true, lock.manualZeroCalibrationResult);
            }
        }

        /**
         * The receivers already hold lock when they call in, so the order is lock first and then
         * this command; entering lock again here is reentrant.
         */
        synchronized void checkComplete() {
            synchronized (lock) {
                if (lock.queue == null) {
                    log.e("ManualZeroCmd checkComplete queue null");
                    return;
                }
                // Until both values are non-null, the command only logs which one is still missing
                // and leaves the queue waiting.
                if (response == null || manualZero == null) {
                    if (manualZero == null) {
                        log.i("ManualZeroCmd checkComplete waiting on manual zero result");
                    } else {
                        log.i("ManualZeroCmd checkComplete waiting on response");
                    }
                } else {
                    log.i("ManualZeroCmd checkComplete both response and manual zero result received");
                    // For example, a SUCCESS status with a GENERAL_CALIBRATION_FAIL message gives
                    // false, so the queue gets a failed response.
                    boolean success = response && manualZero && lock.manualZeroCalibrationResult != null;
                    lock.queue.onCmdRsp(CLIENT_ID, CmdType.MAN_ZERO, success);
                }
            }
        }

        void notifyManualZeroCalibrationResult(final boolean success,
                                               @Nullable ManualZeroCalibrationResult result) {
            log.ie(success,"notifyManualZeroCalibrationResult", result);
            if (mManualZeroCalibrationListeners.isEmpty()) return;
            // The result is copied into a final local so the posted runnable can use it.
            final ManualZeroCalibrationResult finalResult = result;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                        listener.onManualZeroCalibrationResult(success, finalResult);
                    }
                }
            });
        }

        synchronized void onManualZeroRcvd(boolean success) {
            manualZero = success;
            checkComplete();
        }

        synchronized void onRequestFinished(boolean success) {
            response = success;
            checkComplete();
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private class SetCrankLengthCmd extends com.ralrevio.connector.util.CmdQueue.Cmd {

        @NonNull
        private final BigDecimal crankLengthBigDec;

        SetCrankLengthCmd(@NonNull BigDecimal crankLengthBigDec) {
            super(CLIENT_ID, CmdType.SET_CRANK, null, null, TIMEOUT_MS, 3);
            this.crankLengthBigDec = crankLengthBigDec;
        }

        @NonNull
        @Override
        public CmdQueue.CmdSendResult sendReq() {
            synchronized (lock) {
                if (lock.pcc == null) {
                    log.e("SetCrankLengthCmd sendReq pcc null");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                } else {
                    // Here the timing starts inside the lock, so only the plugin call itself is
                    // measured.
                    long start = TimePeriod.upTimeMs();
                    log.i(">> PCC requestSetCrankParameters in SetCrankLengthCmd sendReq");
                    // MANUAL_CRANK_LENGTH is always sent, along with the half-millimetre value
                    // fixed in sendSetCrankLength.
                    boolean sendOk = lock.pcc.requestSetCrankParameters(
                            AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH,
                            crankLengthBigDec,
                            mRequestFinishedReceiver);
                    String result = ToString.ok(sendOk);
                    long elapsed = TimePeriod.upTimeElapsedMs(start);
                    log.ie(sendOk, "SetCrankLengthCmd sendReq requestSetCrankParameters", result, "took", elapsed, "ms");
                    return sendOk ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
            }
        }

        @Override
        protected void onCmdFail() {
            log.e("<< QUEUE sendSetCrankLength onCmdFail");
            synchronized (lock) {
                // On failure, listeners get the length last known, not the one that was requested.
                notifySetCrankLengthResponse(false, lock.crankLength);
            }
        }

        @Override
        protected void onCmdRspOk(Object rsp) {
            log.i("<< QUEUE sendSetCrankLength onCmdRspOk");
            synchronized (lock) {
                // The requested value is stored directly instead of being read back from the
                // device, so getCrankLength returns, for example, 172.5 mm right after a
                // successful set.
                lock.crankLength = Distance.fromMm(crankLengthBigDec.doubleValue());
                notifySetCrankLengthResponse(true, lock.crankLength);
            }
        }

        void notifySetCrankLengthResponse(final boolean success, @Nullable final Distance crankLength) {
            log.ie(success,"notifySetCrankLengthResponse", crankLength);
            if (mCrankLengthListeners.isEmpty()) return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onSetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }

        /**
         * The status goes straight to the queue because there is no second message to wait for.
         */
        synchronized void onRequestFinished(boolean success) {
            synchronized (lock) {
                if (lock.queue == null) {
                    log.e("SetCrankLengthCmd onRequestFinished queue null");
                    return;
                }
                log.i("SetCrankLengthCmd onRequestFinished");
                lock.queue.onCmdRsp(CLIENT_ID, CmdType.SET_CRANK, success);
            }
        }

    }

    @SuppressWarnings("FieldCanBeLocal")
    private class GetCrankLengthCmd extends com.ralrevio.connector.util.CmdQueue.Cmd {

        @Nullable
        Boolean response = null;

        /**
         * This field is a received or not flag, not a length; the length itself is in
         * lock.crankLength.
         */
        @Nullable
        Boolean crankLength = null;

        GetCrankLengthCmd() {
            super(CLIENT_ID, CmdType.GET_CRANK, null, null, TIMEOUT_MS, 1);
        }

        @NonNull
        @Override
        public CmdQueue.CmdSendResult sendReq() {
            long start = TimePeriod.upTimeMs();

            synchronized (lock) {
                if (lock.pcc == null) {
                    log.e("GetCrankLengthCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                } else {
                    log.i(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");
                    // Registers mCrankParametersReceiver, which stores the length and then calls
                    // onCrankLengthRcvd.
                    boolean sendOk = lock.pcc.requestCrankParameters(
                            mRequestFinishedReceiver,
                            mCrankParametersReceiver);
                    String result = ToString.ok(sendOk);
                    long elapsed = TimePeriod.upTimeElapsedMs(start);
                    log.ie(sendOk, "GetCrankLengthCmd sendReq requestCrankParameters", result, "took", elapsed, "ms");
                    return sendOk ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
            }
        }

        @Override
        protected void onCmdFail() {
            log.e("<< QUEUE GetCrankLengthCmd onCmdFail");
            // Failure always reports a null length, even if a length was stored earlier.
            notifyGetCrankLengthResponse(false, null);
        }

        @Override
        protected void onCmdRspOk(Object rsp) {
            log.i("<< QUEUE GetCrankLengthCmd onCmdRspOk");
            synchronized (lock) {
                notifyGetCrankLengthResponse(true, lock.crankLength);
            }
        }

        synchronized void checkComplete() {
            synchronized (lock) {
                if (lock.queue == null) {
                    log.e("GetCrankLengthCmd checkComplete queue null");
                    return;
                }
                if (response == null || crankLength == null) {
                    if (crankLength == null) {
                        log.i("GetCrankLengthCmd checkComplete waiting on crank length");
                    } else {
                        log.i("GetCrankLengthCmd checkComplete waiting on response");
                    }
                } else {
                    log.i("GetCrankLengthCmd checkComplete both response and crank length received");
                    // The get succeeds only if the request finished with SUCCESS, a parameters
                    // message arrived, and a length is stored.
                    boolean success = response && crankLength && lock.crankLength != null;
                    lock.queue.onCmdRsp(CLIENT_ID, CmdType.GET_CRANK, success);
                }
            }
        }

        void notifyGetCrankLengthResponse(final boolean success, @Nullable final Distance crankLength) {
            log.ie(success,"notifyGetCrankLengthResponse", ToString.ok(success), crankLength);
            if (mCrankLengthListeners.isEmpty()) return;
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onGetCrankLengthResponse(success, crankLength);
                    }
                }
            });
        }

        /**
         * Synchronized on the command, like onRequestFinished, so the two signals cannot
         * interleave while the flags are set and checked.
         */
        synchronized void onCrankLengthRcvd(boolean success) {
            crankLength = success;
            checkComplete();
        }

        synchronized void onRequestFinished(boolean success) {
            response = success;
            checkComplete();
        }
    }


}
