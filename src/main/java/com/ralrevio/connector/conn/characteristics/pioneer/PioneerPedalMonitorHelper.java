/*
 * Interprets packets from a crank power sensor reached through an ANT channel, keeps the sensor's
 * latest state, sends it acknowledged command requests and reports changes to registered
 * listeners. processPacket dispatches by packet type: a single payload packet yields power values
 * at once, while three payload packets sharing one blob id, arriving in the order 0, 1, 2, are
 * reassembled into twelve normal and tangential force components and published as an immutable
 * Data. Query responses update the sensor mode, magnet status, auto-zero and manual-zero results,
 * and a magnet-calibration state machine that the send methods also advance. All mutable state
 * lives in one MustLock object guarded by its own monitor, and each notification is posted through
 * mCallbackHandler to the listeners held in a copy-on-write set.
 */
package com.ralrevio.connector.conn.characteristics.pioneer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.pioneer.PioneerPedalMonitor;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.ppm.PPM_AtmosphericPressureCodec;
import com.ralrevio.connector.packets.ppm.PPM_AutoZeroModeCodec;
import com.ralrevio.connector.packets.ppm.PPM_CrankLengthCodec;
import com.ralrevio.connector.packets.ppm.PPM_FirmwareVersionCodec;
import com.ralrevio.connector.packets.ppm.PPM_ForcePreviewCodec;
import com.ralrevio.connector.packets.ppm.PPM_MagnetCalibModeCodec;
import com.ralrevio.connector.packets.ppm.PPM_MagnetStatusCodec;
import com.ralrevio.connector.packets.ppm.PPM_ManualZeroCodec;
import com.ralrevio.connector.packets.ppm.PPM_PedalMonitorCodec;
import com.ralrevio.connector.packets.ppm.PPM_SensorModeCodec;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

public final class PioneerPedalMonitorHelper extends ANTHelper implements PioneerPedalMonitor {

    /**
     * Standard atmospheric pressure in pascals; sendStartManualZeroCalibration always sends this
     * value with the manual zero request, whatever was last passed to sendSetAtmosphericPressure.
     */
    private static final double DEFAULT_STD_PRESSURE_NpM2 = 101325.0; // Pa

    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and every dispatch loop
     * iterates a snapshot, so a callback may add or remove listeners without a
     * ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final ANTSensorType mANTSensorType;

    /**
     * Includes the sensor type's short name, so two helpers for different sensor types log under
     * different tags; toString returns this same value.
     */
    @NonNull
    private final String TAG;



    /**
     * The sensor type is fixed for the helper's lifetime and is passed to every listener callback
     * and stored in each Data, so listeners can tell which sensor a report came from.
     */
    public PioneerPedalMonitorHelper(@NonNull ANTSensorType antSensorType, @NonNull Observer observer) {
        super(observer);

        mANTSensorType = antSensorType;
        TAG = "PioneerPedalMonitorHelper:" + antSensorType.getShortName();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mListeners.add(listener);
    }

    @NonNull
    @Override
    public ANTSensorType getANTSensorType() {
        return mANTSensorType;
    }

    @Override
    public int getAntDeviceNumber() {
        // The device number is not stored here; it is read from the observer on every call.
        return getObserver().getAntDeviceNumber();
    }

    @NonNull
    @Override
    public ANTSensorType getAntSensorType() {
        return mANTSensorType;
    }

    @Nullable // if no normal blob rx'd
    @Override
    public PioneerPedalMonitor.Data getData() {
        // Stays null until a full three-packet blob has been decoded, and returns to null after
        // each coasting packet.
        synchronized (ML) {
            return ML.data;
        }
    }

    @Override
    public int getMagnetCalibMode() {
        // Returns the current step of the calibration state machine, which
        // sendEnterMagnetCalibMode, sendExitMagnetCalibMode, the calibration responses and
        // processPayloadPacket0 all advance through setMagnetCalibrationMode.
        synchronized (ML) {
            return ML.magnetCalibMode;
        }
    }

    @Override
    public int getMagnetCalibTurns() {
        // Counted only while the calibration mode is 2 or 3, taken from packet0's torque2 field;
        // setMagnetCalibrationMode resets it to 0 on every change except a change to mode 3.
        synchronized (ML) {
            return ML.magnetCalibTurns;
        }
    }

    @Override
    public int getMagnetStatus() {
        synchronized (ML) {
            return ML.magnetStatus;
        }
    }

    /**
     * Unlike setMagnetCalibrationMode, this notifies listeners on every call, even when the status
     * has not changed.
     */
    private void setMagnetStatus(int status) {
        synchronized (ML) {
            ML.magnetStatus = status;
        }
        notifyMagnetStatus(status);
    }

    @Nullable // until a manual zero result is received
    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            return ML.manualZeroResult;
        }
    }

    @Override
    public int getSensorMode() {
        synchronized (ML) {
            return ML.sensorMode;
        }
    }

    /**
     * Notifies on every call, including repeated responses that carry the same mode.
     */
    private void setSensorMode(int sensorMode) {
        synchronized (ML) {
            ML.sensorMode = sensorMode;
        }
        notifySensorMode(sensorMode);
    }

    @Nullable // if not known (must call PPM_AutoZeroModeCodec.encodeGetReq)
    @Override
    public Boolean isAutoZeroModeSupported() {
        synchronized (ML) {
            // Both auto-zero getters read the last stored GetRsp, so they return null until the
            // first PPM_AutoZeroModeCodec_GetRsp arrives and never return to null afterwards.
            return (ML.autoZeroMode_GetRsp != null) ? ML.autoZeroMode_GetRsp.isAutoZeroModeSupported() : null;
        }
    }

    @Nullable // if not known (must call PPM_AutoZeroModeCodec.encodeGetReq)
    @Override
    public Boolean isInAutoZeroMode() {
        synchronized (ML) {
            return (ML.autoZeroMode_GetRsp != null) ? ML.autoZeroMode_GetRsp.isInAutoZeroMode() : null;
        }
    }

    /**
     * Called with each received packet; packet types without a case here, and the set and preview
     * responses that only get logged, leave all state unchanged.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {

        // Instantaneous data packets ---------------------------------------------------------------------------------

            case PPM_CoastingPacket:
                // Coasting packets report zero power and clear the last decoded Data.
                processCoastingPacket();
                break;

            case PPM_PayloadPacket0:
                // Packets 0, 1 and 2 of one blob must arrive in that order; each method checks the
                // order against lastBlobId and lastBlobPacketId before using the packet.
                processPayloadPacket0((PPM_PedalMonitorCodec.PPM_PayloadPacket0) packet);
                break;

            case PPM_PayloadPacket1:
                processPayloadPacket1((PPM_PedalMonitorCodec.PPM_PayloadPacket1) packet);
                break;

            case PPM_PayloadPacket2:
                processPayloadPacket2((PPM_PedalMonitorCodec.PPM_PayloadPacket2) packet);
                break;

        // Query packets ----------------------------------------------------------------------------------------------

            case PPM_MagnetStatusCodec_GetRsp:
                Log.v(TAG, "processPacket", packet);
                setMagnetStatus(((PPM_MagnetStatusCodec.GetRsp) packet).getStatus());
                break;

            case PPM_SensorModeCodec_GetRsp:
                Log.v(TAG, "processPacket", packet);
                setSensorMode(((PPM_SensorModeCodec.GetRsp) packet).getSensorMode());
                break;

            case PPM_CrankLengthCodec_GetRsp:
                Log.v(TAG, "processPacket", packet);
                notifyCrankLength(((PPM_CrankLengthCodec.GetRsp) packet).getCrankLengthMm());
                break;

        // Acknowledged data querys and responses ---------------------------------------------------------------------

            case PPM_AutoZeroModeCodec_GetRsp:
                Log.v(TAG, "processPacket", packet);
                PPM_AutoZeroModeCodec.GetRsp autoZeroRsp = (PPM_AutoZeroModeCodec.GetRsp) packet;
                // The whole response is stored rather than two booleans, so both getters answer
                // from the same response.
                synchronized (ML) {
                    ML.autoZeroMode_GetRsp = autoZeroRsp;
                }
                notifyAutoZeroMode(autoZeroRsp.isAutoZeroModeSupported(), autoZeroRsp.isInAutoZeroMode());
                break;

            case PPM_AutoZeroModeCodec_SetRsp:
                Log.v(TAG, "processPacket", packet);
                break;

            case PPM_ForcePreviewCodec_Rsp:
                Log.v(TAG, "processPacket", packet);
                break;

            case PPM_ManualZeroCodec_Rsp:
                Log.v(TAG, "processPacket", packet);
                PPM_ManualZeroCodec.Rsp ppm = (PPM_ManualZeroCodec.Rsp) packet;
                boolean changed;
                synchronized (ML) {
                    // Listeners hear a manual zero result only when it differs, by equals, from
                    // the stored one, so a repeated identical response is reported once;
                    // sendStartManualZeroCalibration sets the stored result to null, so the first
                    // response after a new request is always reported.
                    changed = !Objects.equals(ML.manualZeroResult, ppm);
                    ML.manualZeroResult = ppm;
                }
                if (changed) {
                    notifyManualZeroCalibrationResult(ppm);
                }
                break;

            case PPM_MagnetCalibModeCodec_EnterRsp:
                // A rejected entry request goes straight to the else branch; an accepted one is
                // judged against the mode this side expects, which sendEnterMagnetCalibMode set to
                // 1 when it sent the request.
                if (((PPM_MagnetCalibModeCodec.EnterRsp) packet).isOk()) {
                    synchronized (ML) {
                        // Only mode 1 moves forward, to 2. Mode 2 means the confirmation was
                        // already handled. The remaining listed modes get a discarding exit. Any
                        // other value is left unchanged.
                        switch (ML.magnetCalibMode) {

                            case 0:
                            case 3:
                            case 4:
                            case 5:

                                Log.w(TAG, "processPacket OK unexpected", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode));

                                // The discarding exit sets the local mode to 5 when the request is
                                // sent and to 0 when sending fails, and a later ExitRsp in mode 5
                                // moves it on to 0.
                                sendExitMagnetCalibMode(false); // Stuck in some other state - try to get out

                                break;

                            case 1: // Entry confirmed
                                Log.v(TAG, "processPacket OK", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode));
                                setMagnetCalibrationMode(2);
                                break;

                            case 2: // Already in calibration mode
                                Log.v(TAG, "processPacket OK", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode), "ignore");
                                break;

                            case 255:
                                Log.w(TAG, "processPacket OK unexpected", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode));
                                sendExitMagnetCalibMode(false); // Stuck in some other state - try to get out
                                break;
                        }
                    }
                } else {
                    // A rejected entry also gets a discarding exit, which leaves the local mode at
                    // 5 if sent or 0 if not.
                    Log.e(TAG, "processPacket FAILED", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode));
                    sendExitMagnetCalibMode(false); // Failed - try to get back to origional state
                }
                break;

            case PPM_MagnetCalibModeCodec_GetRsp: {
                Log.v(TAG, "processPacket", packet);
                PPM_MagnetCalibModeCodec.GetRsp modeRsp = (PPM_MagnetCalibModeCodec.GetRsp) packet;
                // A response only moves the state to 2 when it is OK and reports calibration mode;
                // any other answer leaves the local mode as it was, even if it is 1.
                if (modeRsp.isOk() && modeRsp.isInMagCalMode()) {
                    setMagnetCalibrationMode(2);
                }
                break;
            }

            case PPM_MagnetCalibModeCodec_ExitRsp:
                synchronized (ML) {
                    // An exit response completes the exit only when an exit was sent, which put
                    // the mode at 4 or 5; both then return to 0.
                    switch (ML.magnetCalibMode) {

                        case 4: // Save confirmed
                        case 5: // Discard confirmed
                            Log.v(TAG, "processPacket", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode));
                            setMagnetCalibrationMode(0);
                            break;

                        case 0: // Already NOT in calibration mode
                            Log.v(TAG, "processPacket", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode), "ignore");
                            break;

                        // For these modes the response is logged and the mode is kept, so the
                        // caller must exit again or query with sendGetMagnetCalibMode.
                        case 255:
                        case 1: // Did not register cmd correctly
                        case 2: // Did not register cmd correctly
                        case 3: // Did not register cmd correctly
                            Log.w(TAG, "processPacket OK unexpected", packet, "in", MagnetCalibMode.toString(ML.magnetCalibMode));
                            break;

                        default:
                            break;
                    }
                }
                break;

            case PPM_SensorModeCodec_SetRsp:
                Log.v(TAG, "processPacket", packet);
                break;

            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Maps mode 1, 2 or 3 to its encoded request; dualSensorMode is used only for mode 3. Modes 0
     * and 4 assert and return false, and so does any other value, because bytes then stays null.
     * The return value is that of sendAcknowledgedData.
     */
    @Override
    public boolean sendEnterConnectionMode(int mode, int dualSensorMode) {
        byte[] bytes = null;
        switch (mode) {
            case 1:
                bytes = PPM_SensorModeCodec.encodeEnterPedalMonitorModeReq();
                break;
            case 2:
                bytes = PPM_SensorModeCodec.encodeEnterSingleModeReq();
                break;
            case 3:
                bytes = PPM_SensorModeCodec.encodeEnterDualModeReq(dualSensorMode);
                break;
            case 0:
            case 4:
                Logger.assert_(mode);
                return false;
        }
        // Catches both an unlisted mode value and an encoder that returns null.
        if (bytes == null) {
            Logger.assert_(mode);
            return false;
        }
        Log.v(TAG, "sendEnterConnectionMode", ConnectionMode.toString(mode), ToString.hex(bytes));
        return sendAcknowledgedData("sendEnterConnectionMode", bytes);
    }

    /**
     * The local mode becomes 1 only if sending succeeded; the confirmation then arrives as
     * PPM_MagnetCalibModeCodec_EnterRsp, which moves it to 2.
     */
    @Override
    public boolean sendEnterMagnetCalibMode() {
        byte[] bytes = PPM_MagnetCalibModeCodec.encodeEnterReq();
        Log.v(TAG, "sendEnterMagnetCalibMode", ToString.hex(bytes));
        boolean sentOK = sendAcknowledgedData("sendEnterMagnetCalibMode", bytes);
        if (sentOK) {
            setMagnetCalibrationMode(1);
        }
        return sentOK;
    }

    /**
     * Used both by callers and internally to recover from unexpected calibration responses. A sent
     * request sets mode 4 (save) or 5 (discard), so the following ExitRsp can finish the exit to
     * 0.
     */
    @Override
    public boolean sendExitMagnetCalibMode(boolean save) {
        byte[] bytes = PPM_MagnetCalibModeCodec.encodeExitReq(save);
        Log.v(TAG, "sendExitMagnetCalibMode save=" + save, ToString.hex(bytes));
        boolean sentOk = sendAcknowledgedData("sendExitMagnetCalibMode", bytes);
        if (sentOk) {
            if (save) {
                setMagnetCalibrationMode(4);
            } else {
                setMagnetCalibrationMode(5);
            }
        } else {
            // When the request could not be sent, the local state is reset to 0 at once instead of
            // waiting for a response.
            setMagnetCalibrationMode(0);  // Failed Exit
        }
        return sentOk;
    }

    /**
     * Only encodes, logs and sends; processPacket logs the PPM_ForcePreviewCodec_Rsp and changes
     * no state.
     */
    @Override
    public boolean sendForcePreview(double forceNm) {
        byte[] bytes = PPM_ForcePreviewCodec.encodeReq(forceNm);
        Log.v(TAG, "sendForcePreview", forceNm, ToString.hex(bytes));
        return sendAcknowledgedData("sendForcePreview", bytes);
    }

    /**
     * Each get request returns only whether sending worked; the answer, when one is handled,
     * arrives later through processPacket and reaches listeners through the notify methods.
     */
    @Override
    public boolean sendGetAutoZeroMode() {
        byte[] bytes = PPM_AutoZeroModeCodec.encodeGetReq();
        Log.v(TAG, "sendGetAutoZeroMode", ToString.hex(bytes));
        return sendAcknowledgedData("sendGetAutoZeroMode", bytes);
    }

    @Override
    public boolean sendGetCrankLength() {
        byte[] bytes = PPM_CrankLengthCodec.encodeGetReq();
        Log.v(TAG, "sendGetCrankLength", ToString.hex(bytes));
        return sendAcknowledgedData("sendGetCrankLength", bytes);
    }

    @Override
    public boolean sendGetFirmwareVersion() {
        byte[] bytes = PPM_FirmwareVersionCodec.encodeReq();
        Log.v(TAG, "sendGetFirmwareVersion", ToString.hex(bytes));
        return sendAcknowledgedData("sendGetFirmwareVersion", bytes);
    }

    @Override
    public boolean sendGetMagnetCalibMode() {
        byte[] bytes = PPM_MagnetCalibModeCodec.encodeGetReq();
        Log.v(TAG, "sendGetMagnetCalibMode", ToString.hex(bytes));
        return sendAcknowledgedData("sendGetMagnetCalibMode", bytes);
    }

    @Override
    public boolean sendGetMagnetStatus() {
        byte[] bytes = PPM_MagnetStatusCodec.encodeGetReq();
        Log.v(TAG, "sendGetMagnetStatus", ToString.hex(bytes));
        return sendAcknowledgedData("sendGetMagnetStatus", bytes);
    }

    @Override
    public boolean sendGetSensorMode() {
        byte[] bytes = PPM_SensorModeCodec.encodeGetReq();
        Log.v(TAG, "sendGetSensorMode", ToString.hex(bytes));
        return sendAcknowledgedData("sendGetSensorMode", bytes);
    }

    @Override
    public boolean sendSetAtmosphericPressure(double pascals) {
        byte[] bytes = PPM_AtmosphericPressureCodec.encodeReq(pascals);
        Log.v(TAG, "sendSetAtmosphericPressure", ToString.hex(bytes));
        return sendAcknowledgedData("sendSetAtmosphericPressure", bytes);
    }

    @Override
    public boolean sendSetAutoZeroMode(boolean enable) {
        byte[] bytes = PPM_AutoZeroModeCodec.encodeSetReq(enable);
        Log.v(TAG, "sendSetAutoZeroMode", ToString.hex(bytes));
        return sendAcknowledgedData("sendSetAutoZeroMode", bytes);
    }

    /**
     * The result is cleared before the request is sent, so getManualZeroCalibrationResult returns
     * null until the new response arrives, even if sending fails.
     */
    @Override
    public boolean sendStartManualZeroCalibration() {
        synchronized (ML) {
            ML.manualZeroResult = null; // Flag that result is no longer valid
        }
        byte[] bytes = PPM_ManualZeroCodec.encodeReq(DEFAULT_STD_PRESSURE_NpM2);
        Log.v(TAG, "sendStartManualZeroCalibration", ToString.hex(bytes));
        return sendAcknowledgedData("sendStartManualZeroCalibration", bytes);
    }

    /**
     * Identifies the helper by its sensor type, matching the log tag.
     */
    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Drops every registered listener; notifications posted but not yet run see an empty set and
     * call nobody.
     */
    @Override
    protected void clearListeners() {
        mListeners.clear();
    }

    /**
     * Order: base handling, capability registration, then requests for sensor mode, a discarding
     * calibration exit, crank length and magnet status, and finally the connected notification.
     * The exit sets the local calibration mode to 5 if sent, so a sensor left in calibration is
     * brought out of it and the ExitRsp returns the mode to 0.
     */
    @Override
    protected void onDeviceConnected() {
        Log.v(TAG, "onDeviceConnected");
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.PioneerPedalMonitor);

        sendGetSensorMode();
        sendExitMagnetCalibMode(false);
        sendGetCrankLength();
        sendGetMagnetStatus();

        notifyConnectionStateChanged(true);
    }

    /**
     * Restores the same sensor mode, calibration mode and magnet status values that MustLock
     * starts with, so listeners and getters see the initial state again; a calibration mode that
     * is already 0 is not notified again.
     */
    @Override
    protected void onDeviceNotConnected() {
        Log.v(TAG, "onDeviceNotConnected");
        super.onDeviceNotConnected();

        setSensorMode(255);
        setMagnetCalibrationMode(0);
        setMagnetStatus(2);

        notifyConnectionStateChanged(false);
    }

    /**
     * Every notify method follows this pattern: log, skip the post when no listener is registered,
     * otherwise post one Runnable that loops over the set when it runs, so a listener added
     * between posting and running also receives the event.
     */
    private void notifyAutoZeroMode(final boolean isAutoZeroModeSupported, final boolean isInAutoZeroMode) {
        Log.v(TAG, "notifyAutoZeroMode", isAutoZeroModeSupported, isInAutoZeroMode);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onAutoZeroMode(isAutoZeroModeSupported, isInAutoZeroMode);
                }
            }
        });
    }

    private void notifyConnectionStateChanged(final boolean connected) {
        Log.v(TAG, "notifyConnectionStateChanged connected=" + connected);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onConnectionStateChanged(connected);
                }
            }
        });
    }

    /**
     * Crank length is only passed on to listeners, not stored, so there is no getter for it.
     */
    private void notifyCrankLength(final double crankLengthMm) {
        Log.v(TAG, "notifyCrankLength", crankLengthMm);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onCrankLength(mANTSensorType, crankLengthMm);
                }
            }
        });
    }

    private void notifyMagnetCalibrationMode(final int calibrationMode) {
        Log.v(TAG, "notifyMagnetCalibrationMode", MagnetCalibMode.toString(calibrationMode));
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onMagnetCalibrationMode(mANTSensorType, calibrationMode);
                }
            }
        });
    }

    private void notifyMagnetStatus(final int magnetStatus) {
        Log.v(TAG, "notifyMagnetStatus", MagnetStatus.toString(magnetStatus));
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onMagnetStatus(mANTSensorType, magnetStatus);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(@NonNull final ManualZeroCalibrationResult result) {
        Log.v(TAG, "notifyManualZeroCalibrationResult", result, result);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onManualZeroCalibrationResult(mANTSensorType, result);
                }
            }
        });
    }

    private void notifyPioneerPedalMonitorData(@Nullable final PioneerPedalMonitor.Data data) {
        Log.v(TAG, "notifyPioneerPedalMonitorData", data);
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onPioneerPedalMonitorData(mANTSensorType, data);
                }
            }
        });
    }

    /**
     * Called for every packet0 outside calibration and every coasting packet; unlike the other
     * notify methods it logs nothing.
     */
    private void notifyPowerValues(final long timeMs, final long upTimeMs, final double powerWatts, final double torqueNm,
            final double cadenceRps, final int efficiencyPercent) {
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onPowerValues(mANTSensorType, timeMs, upTimeMs, powerWatts, torqueNm,
                            cadenceRps, efficiencyPercent);
                }
            }
        });
    }

    private void notifySensorMode(final int sensorMode) {
        Log.v(TAG, "notifySensorMode", SensorMode.toString(sensorMode));
        if (mListeners.isEmpty()) return;
        mCallbackHandler.post(new Runnable() {
            @Override public void run() {
                for (Listener listener : mListeners) {
                    listener.onSensorMode(mANTSensorType, sensorMode);
                }
            }
        });
    }

    /**
     * Zero power, torque, cadence and efficiency are stamped with the current wall-clock and
     * uptime, because a coasting packet carries no times of its own. Blob tracking is not reset.
     */
    private void processCoastingPacket() {
        Log.v(TAG, "processCoastingPacket");
        notifyPowerValues(TimeInstant.nowMs(), TimePeriod.upTimeMs(), 0, 0, 0, 0);
        synchronized (ML) {
            ML.data = null;
        }
        notifyPioneerPedalMonitorData(null);
    }

    /**
     * Packet0 carries a full power sample and the first part of a blob; the power sample is
     * notified even if packet1 and packet2 never follow.
     */
    private void processPayloadPacket0(@NonNull PPM_PedalMonitorCodec.PPM_PayloadPacket0 packet0) {
        long timeMs = packet0.getTimeMs();
        long upTimeMs = packet0.getUpTimeMs();
        double torqueNm;
        double cadenceRps;

        synchronized (ML) {
            // While calibrating, the packet only updates the turn count and returns, so no power
            // values are notified and blob tracking is not advanced.
            switch (ML.magnetCalibMode) {
                case 2:
                case 3:
                    // While calibrating the magnet, torque2 carries the turn count
                    ML.magnetCalibTurns = packet0.getTorque2();
                    // Five or more turns move the mode to 3; setMagnetCalibrationMode ignores
                    // repeats, so a sixth turn notifies nothing, and mode 3 keeps the turn count.
                    if (ML.magnetCalibTurns >= 5) {
                        setMagnetCalibrationMode(3);
                    }
                    return;
                default:
                    // Nothing to do
                    break;
            }

            // A packet0 is dropped only when the stored step is packet 0 of the same blob; for
            // example, blob 7 stored as step 0 rejects another blob-7 packet0, but after step 1 or
            // 2 of blob 7 it is accepted again.
            int blobId = packet0.getBlobId();
            if ((ML.lastBlobId == blobId) && (ML.lastBlobPacketId == 0)) {
                Log.v(TAG, "processPayloadPacket0 duplicate", packet0);
                return;
            }

            // Records this as step 0 of the blob, which processPayloadPacket1 requires before it
            // accepts a packet1.
            ML.lastBlobId = blobId;
            ML.lastBlobPacketId = 0;

            ML.payload0 = packet0;

            // The values are read while the lock is held and the notification is sent after it is
            // released; power is derived from torque and from cadence converted to revolutions per
            // second.
            torqueNm = packet0.getTorqueNm();
            cadenceRps = AngularSpeed.rpm_to_rps(packet0.getCadenceRpm());
        }

        notifyPowerValues(timeMs, upTimeMs, Power.fromTorqueNm_rps(torqueNm, cadenceRps),
                torqueNm, cadenceRps, packet0.getEfficiencyPercent());
    }

    /**
     * Accepts packet1 only as the next step after packet0 of the same blob, and decodes the twelve
     * normal components from three bytes of packet0 and three of packet1.
     */
    private void processPayloadPacket1(@NonNull PPM_PedalMonitorCodec.PPM_PayloadPacket1 packet1) {
        synchronized (ML) {
            int blobId = packet1.getBlobId();
            // The step is set to 1 before the payload0 check below, so a following packet2 of this
            // blob passes its order check even if this packet then stops early.
            if ((blobId != ML.lastBlobId) || (ML.lastBlobPacketId != 0)) { // Only PACKET0 is expected first
                Log.v(TAG, "processPayloadPacket1 duplicate", packet1);
                return;
            }
            ML.lastBlobId = blobId;
            ML.lastBlobPacketId = 1;

            if (ML.payload0 == null) { // Should have received a payload0 already
                Log.v(TAG, "processPayloadPacket1 no p0");
                return;
            }
            // The array is allocated once and overwritten for each blob; a published Data gets its
            // own clone.
            if (ML.normalComponents == null) {
                ML.normalComponents = new float[12];
            }

            // Each byte holds two 4-bit normal components
            int normByte0 = ML.payload0.getNormByte0();
            int normByte1 = ML.payload0.getNormByte1();
            int normByte2 = ML.payload0.getNormByte2();
            int normByte3 = packet1.getNormByte3();
            int normByte4 = packet1.getNormByte4();
            int normByte5 = packet1.getNormByte5();

            // High nibble first: for example normByte0 = 0xA5 gives component 0 from 0xA, that is
            // -2/7, and component 1 from 0x5, that is 5/7.
            ML.normalComponents[0] = convertNormVal((normByte0 & 0xF0) >> 4);
            ML.normalComponents[1] = convertNormVal(normByte0 & 0x0F);
            ML.normalComponents[2] = convertNormVal((normByte1 & 0xF0) >> 4);
            ML.normalComponents[3] = convertNormVal(normByte1 & 0x0F);
            ML.normalComponents[4] = convertNormVal((normByte2 & 0xF0) >> 4);
            ML.normalComponents[5] = convertNormVal(normByte2 & 0x0F);
            ML.normalComponents[6] = convertNormVal((normByte3 & 0xF0) >> 4);
            ML.normalComponents[7] = convertNormVal(normByte3 & 0x0F);
            ML.normalComponents[8] = convertNormVal((normByte4 & 0xF0) >> 4);
            ML.normalComponents[9] = convertNormVal(normByte4 & 0x0F);
            ML.normalComponents[10] = convertNormVal((normByte5 & 0xF0) >> 4);
            ML.normalComponents[11] = convertNormVal(normByte5 & 0x0F);

            ML.payload1 = packet1;
        }
    }

    /**
     * Decodes a 4-bit sign-magnitude value into the range -1 to 1: values 0 to 7 give value / 7,
     * values 8 to 15 give -(low three bits) / 7. For example 5 gives 0.714, 10 gives -0.286, and 8
     * gives 0.
     */
    private static float convertNormVal(int normVal) {
        float fraction;
        if (normVal > 7) {
            fraction = ((normVal & 0x07) * -1) / 7f;
        } else {
            fraction = normVal / 7f;
        }
        return fraction;
    }

    /**
     * Completes a blob: checks that packet1 of the same blob came just before, decodes the
     * tangential components, combines them with the normals into magnitudes and angles, and
     * publishes the result as Data.
     */
    private void processPayloadPacket2(@NonNull PPM_PedalMonitorCodec.PPM_PayloadPacket2 packet2) {
        PioneerPedalMonitor.Data data;
        synchronized (ML) {
            final int blobId = packet2.getBlobId();
            // Requires step 1 of the same blob, so a lost or reordered packet1 discards the whole
            // blob and no Data is published for it.
            if ((ML.lastBlobId != blobId) || (ML.lastBlobPacketId != 1)) { // Only PACKET1 is expected prior to this
                Log.v(TAG, "processPayloadPacket2 unexpected", packet2);
                return;
            }
            ML.lastBlobId = blobId;
            ML.lastBlobPacketId = 2;

            if (ML.payload1 == null) { // Should have received a payload1 already
                Log.v(TAG, "processPayloadPacket bad p1");
                return;
            }
            // Each of these guards stops without publishing, but the step is already recorded as
            // 2, so only a new packet0 can start the next blob.
            if (ML.normalComponents == null) { // Should have received a payload0 and payload1 already
                Log.v(TAG, "processPayloadPacket bad normalComponents");
                return;
            }
            if (ML.payload0 == null) {
                Log.v(TAG, "processPayloadPacket bad p0");
                return;
            }

            // Twelve 7-bit tangential components packed across 11 bytes
            final int[] bytes = new int[11];
            // Bytes 0 to 3 come from the stored packet1 and bytes 4 to 10 from this packet2.
            bytes[0] = ML.payload1.getTanByte0();
            bytes[1] = ML.payload1.getTanByte1();
            bytes[2] = ML.payload1.getTanByte2();
            bytes[3] = ML.payload1.getTanByte3();
            bytes[4] = packet2.getTanByte4();
            bytes[5] = packet2.getTanByte5();
            bytes[6] = packet2.getTanByte6();
            bytes[7] = packet2.getTanByte7();
            bytes[8] = packet2.getTanByte8();
            bytes[9] = packet2.getTanByte9();
            bytes[10] = packet2.getTanByte10();

            // Advances once per decoded value and ends at 12 after the loop.
            int TangentailComponetIndex = 0;

            if (ML.tangentialComponents == null) {
                ML.tangentialComponents = new float[12];
            }

            // The values are read most significant bit first: each case joins the bits left over
            // from the previous byte with the top bits of the current one. Seven bytes (56 bits)
            // hold eight values, so bytes 0 to 6 give values 0 to 7, with byte 6 finishing one
            // value and holding a whole second one, and bytes 7 to 10 repeat the pattern for
            // values 8 to 11. The low four bits of byte 10 are not used.
            for (int i = 0; i < bytes.length; i++) {
                switch (i) {

                    case 0:
                    case 7:
                        ML.tangentialComponents[TangentailComponetIndex++] =
                                convertTanValue((bytes[i] & 0xFE) >> 1); // Only keeping first 7 bits
                        break;

                    case 1:
                    case 8: {
                        // Example: bytes[0] = 0x03 and bytes[1] = 0xFC give (1 << 6) | 0x3F =
                        // 0x7F, that is 127, which convertTanValue turns into -63/63 = -1.
                        byte myByte = (byte) ((bytes[i - 1] & 0x01) << 6); // Only keeping last bit
                        myByte |= (byte) ((bytes[i] & 0xFC) >> 2); // Keeping only first 6
                        ML.tangentialComponents[TangentailComponetIndex++] = convertTanValue(myByte);
                    }
                        break;

                    case 2:
                    case 9: {
                        byte myByte = (byte) ((bytes[i - 1] & 0x03) << 5); // Only keeping last 2 bits
                        myByte |= (byte) ((bytes[i] & 0xF8) >> 3); // Keeping only first 5
                        ML.tangentialComponents[TangentailComponetIndex++] = convertTanValue(myByte);
                    }
                        break;

                    case 3:
                    case 10: {
                        byte myByte = (byte) ((bytes[i - 1] & 0x07) << 4); // Only keeping last 3 bits
                        myByte |= (byte) ((bytes[i] & 0xF0) >> 4); // Keeping only first 4
                        ML.tangentialComponents[TangentailComponetIndex++] = convertTanValue(myByte);
                    }
                        break;

                    case 4: {
                        byte myByte = (byte) ((bytes[i - 1] & 0x0F) << 3); // Only keeping last 4 bits
                        myByte |= (byte) ((bytes[i] & 0xE0) >> 5); // Keeping only first 3
                        ML.tangentialComponents[TangentailComponetIndex++] = convertTanValue(myByte);
                    }
                        break;

                    case 5: {
                        byte myByte = (byte) ((bytes[i - 1] & 0x1F) << 2); // Only keeping last 5 bits
                        myByte |= (byte) ((bytes[i] & 0xC0) >> 6); // Keeping only first 2
                        ML.tangentialComponents[TangentailComponetIndex++] = convertTanValue(myByte);
                    }
                        break;

                    // Only byte 6 reaches this branch; its top bit completes the value begun in
                    // byte 5, and its low seven bits form the next value whole.
                    default: {
                        byte myByte = (byte) ((bytes[i - 1] & 0x3F) << 1); // Only keeping last 6 bits
                        myByte |= (byte) ((bytes[i] & 0x80) >> 7); // Keeping only first 1
                        ML.tangentialComponents[TangentailComponetIndex++] = convertTanValue(myByte);
                        ML.tangentialComponents[TangentailComponetIndex++] =
                                convertTanValue(bytes[i] & 0x7F); // Only keeping last 7 bits
                    }
                        break;
                }
            }

            double[] mags = new double[12];
            double[] angs = new double[12];

            // Each of the twelve entries is treated as a vector with a tangential and a normal
            // part, and its magnitude is the Euclidean length: normal 0.6 and tangential 0.8 give
            // 1.0. Because each part lies between -1 and 1, the magnitude lies between 0 and about
            // 1.414.
            for (int i = 0; i < mags.length; i++) {
                double predSq = (double) ML.normalComponents[i] * ML.normalComponents[i];
                double tanSq = (double) ML.tangentialComponents[i] * ML.tangentialComponents[i];
                mags[i] = Math.sqrt(predSq + tanSq);
                // atan2 with the normal part as y and the tangential part as x measures the angle
                // from the tangential axis, in radians from -π to π; normal 0.5 and tangential 0.5
                // give π/4.
                angs[i] = Math.atan2(ML.normalComponents[i], ML.tangentialComponents[i]);
            }

            // Torque, cadence and efficiency come from the blob's packet0, and the time is when
            // packet2 was processed. Cloning the arrays keeps this Data unchanged when later blobs
            // overwrite the shared arrays.
            ML.data = new MyData(TimeInstant.nowMs(), mANTSensorType,
                    ML.payload0.getTorqueNm(),
                    (short) ML.payload0.getCadenceRpm(),
                    (short) ML.payload0.getEfficiencyPercent(),
                    mags, angs, ML.normalComponents.clone(), ML.tangentialComponents.clone());

            data = ML.data;
        }
        notifyPioneerPedalMonitorData(data);
    }

    /**
     * Decodes a 7-bit sign-magnitude value: values 0 to 63 give value / 63, values 64 to 127 give
     * -(low six bits) / 63. For example 69 gives -5/63, about -0.079, and 64 gives 0.
     */
    private static float convertTanValue(int tanVal) {
        float fraction;
        if (tanVal > 63) {
            fraction = ((tanVal & 0x3F) * -1) / 63f;
        } else {
            fraction = tanVal / 63f;
        }
        return fraction;
    }

    /**
     * The single place where the calibration mode changes. A request for the current mode returns
     * early without notifying, so repeated confirmations produce one notification.
     */
    private void setMagnetCalibrationMode(int magnetCalibMode) {
        synchronized (ML) {
            if (ML.magnetCalibMode == magnetCalibMode) {
                Log.v(TAG, "setMagnetCalibrationMode no change", MagnetCalibMode.toString(magnetCalibMode));
                return;
            }
            Log.v(TAG, "setMagnetCalibrationMode", MagnetCalibMode.toString(magnetCalibMode));
            // Every listed target resets the turn count; only a change to 3, and any unlisted
            // value, keeps it, so the count that triggered mode 3 stays readable.
            switch (magnetCalibMode) {
                case 255:
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                    ML.magnetCalibTurns = 0;
                    break;
                default:
                    // Nothing to do
                    break;
            }
            ML.magnetCalibMode = magnetCalibMode;
        }
        notifyMagnetCalibrationMode(magnetCalibMode);
    }

    /**
     * Holds every value shared between the packet-processing and caller threads; each read and
     * write in this class takes the ML monitor first, and the initial values are the ones
     * onDeviceNotConnected restores.
     */
    private static class MustLock {
        int magnetStatus = 2;
        int magnetCalibMode = 0;
        int sensorMode = 255;
        /**
         * -1 matches no blob, so before the first packet0 any packet1 or packet2 fails its order
         * check.
         */
        int lastBlobId = -1;
        int lastBlobPacketId = -1;
        int magnetCalibTurns;
        PPM_AutoZeroModeCodec.GetRsp autoZeroMode_GetRsp;
        ManualZeroCalibrationResult manualZeroResult;
        PPM_PedalMonitorCodec.PPM_PayloadPacket1 payload1;
        PPM_PedalMonitorCodec.PPM_PayloadPacket0 payload0;
        PioneerPedalMonitor.Data data;
        float[] normalComponents;
        float[] tangentialComponents;
    }

    @NonNull
    private final PioneerPedalMonitorHelper.MustLock ML = new PioneerPedalMonitorHelper.MustLock();

    /**
     * Immutable snapshot of one decoded blob: each array is indexed by spoke from 0 to 11 and is
     * never written after construction by this class.
     */
    private static class MyData implements PioneerPedalMonitor.Data {

        private final long mTimeMs;

        @NonNull
        private final double[] mMagnitudes;

        @NonNull
        private final double[] mAnglesRad;

        @NonNull
        private final float[] mNormalComponents;

        @NonNull
        private final float[] mTangentialComponents;

        @NonNull
        private final ANTSensorType mANTSensorType;

        private final double mTorque;
        private final short mCadence;
        private final short mEfficiency;

        private MyData(long timeMs, @NonNull ANTSensorType antSensorType, double Torque,
                short Cadence, short efficiency, @NonNull double[] magnitudes,
                @NonNull double[] anglesRad, @NonNull float[] normalComponents,
                @NonNull float[] tangentialComponents) {
            mTimeMs = timeMs;
            mMagnitudes = magnitudes;
            mAnglesRad = anglesRad;
            mNormalComponents = normalComponents;
            mTangentialComponents = tangentialComponents;
            mANTSensorType = antSensorType;
            mTorque = Torque;
            mCadence = Cadence;
            mEfficiency = efficiency;
        }

        @NonNull
        @Override
        public ANTSensorType getANTSensorType() {
            return mANTSensorType;
        }

        /**
         * spoke must be 0 to 11; other values throw ArrayIndexOutOfBoundsException.
         */
        @Override
        public double getAngleRad(int spoke) {
            return mAnglesRad[spoke];
        }

        @Override
        public short getCadenceRpm() {
            return mCadence;
        }

        @Override
        public short getEfficiencyPercent() {
            return mEfficiency;
        }

        /**
         * Returns the combined magnitude of the spoke's normal and tangential parts, between 0 and
         * about 1.414.
         */
        @Override
        public double getForceFactor(int spoke) {
            return mMagnitudes[spoke];
        }

        @NonNull
        @Override
        public float[] getNormals() {
            return mNormalComponents;
        }

        @NonNull
        @Override
        public float[] getTangents() {
            return mTangentialComponents;
        }

        @NonNull
        @Override
        public TimeInstant getTime() {
            // A new TimeInstant is built from the stored milliseconds on every call.
            return TimeInstant.fromMs(mTimeMs);
        }

        @Override
        public long getTimeMs() {
            return mTimeMs;
        }

        @Override
        public double getTorqueNm() {
            return mTorque;
        }

        /**
         * Only ANT_PIONEER_PM_L counts as left; every other sensor type reports false.
         */
        @Override
        public boolean isLeft() {
            return mANTSensorType == ANTSensorType.ANT_PIONEER_PM_L;
        }

        @Override
        public String toString() {
            // Only time, magnitudes and angles are included; torque, cadence, efficiency and the
            // raw components are left out.
            return "PioneerPedalMonitor.Data [" + mTimeMs + " mags" + Arrays.toString(mMagnitudes)
                    + " angles" +
                    Arrays.toString(mAnglesRad) + "]";
        }
    }

}
