/*
 * Tracks a power sensor's crank length and manual zero calibration through a control point. Each
 * send method encodes a request and writes it. processPacket handles the matching response, stores
 * the result under the ML lock and posts listener callbacks to the callback handler. On connect it
 * registers both capabilities and reads the power meter feature characteristic, and the feature
 * packet that comes back decides whether sendSetCrankLength may write at all. A set request stores
 * the length as pending, a successful set response confirms it, and a successful get response
 * confirms the length it read.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.ralrevio.connector.util.PendingValue;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of the crank length and manual zero calibration capabilities for BTLE CPMCPS {@link BTLECharacteristic}.
 */
public class CPMCPS_Helper extends ControlPointHelper implements
                CrankLength, ManualZeroCalibration {

    private static final Logger L = new Logger("CPMCPS_Helper");

    /** Most things must be protected by this */
    private final MustLock ML = new MustLock();

    /**
     * Both sets are copy-on-write, so the posted notify runnables can iterate them without a lock
     * while listeners are added or removed on other threads. The base class empties them through
     * clearListeners when the device disconnects or is disconnecting.
     */
    private final CopyOnWriteArraySet<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<>();

    public CPMCPS_Helper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);
    }

    @Override
    public void addListener(@NonNull ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull CrankLength.Listener listener) {
        mCrankLengthListeners.add(listener);
    }

    @Override
    public Distance getCrankLength() {
        synchronized (ML) {
            // Reads the confirmed side of the PendingValue, which only processPacket sets, from
            // get and set responses; sendSetCrankLength only marks a value as pending.
            return ML.crankLength.getConfirmed();
        }
    }

    @Override
    public ManualZeroCalibration.ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            // Null until a successful sensor offset response is handled; the response packet
            // itself is kept as the result, later successes replace it, and failures leave it
            // unchanged.
            return ML.manualZeroCalibrationResult;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Packet types other than the four below reach the default case and are ignored.
        switch (packet.getType()) {
            case CPMCPF_Packet:
                // Indicates if the sensor allows the crank length to be set.
                boolean setCrankLengthSupported = ((CPMCPF_Packet) packet).isSetCrankLengthSupported();
                // The flag is stored under the lock but listeners are notified outside it; they
                // are told on every feature packet, even when the value has not changed.
                synchronized (ML) {
                    ML.isSetCrankLengthSupported = setCrankLengthSupported;
                }
                notifySetCrankLengthSupport(setCrankLengthSupported);
                break;
            case CPMCPSR_GetCrankLengthPacket:
                CPMCPSR_GetCrankLengthPacket getCrankLengthPacket = (CPMCPSR_GetCrankLengthPacket) packet;
                // On failure the stored length is left as it was and listeners receive false with
                // a null length.
                if (getCrankLengthPacket.success()) {
                    // The response carries millimetres, converted here into a Distance before it
                    // is confirmed.
                    Distance crankLength = Distance.fromMillimeters(getCrankLengthPacket.getCrankLengthMm());
                    synchronized (ML) {
                        ML.crankLength.confirm(crankLength);
                    }
                    notifyGetCrankLengthResult(true, crankLength);
                } else {
                    notifyGetCrankLengthResult(false, null);
                }
                break;
            case CPMCPSR_SetCrankLengthPacket:
                CPMCPSR_SetCrankLengthPacket setCrankLengthPacket = (CPMCPSR_SetCrankLengthPacket) packet;
                if (setCrankLengthPacket.success()) {
                    synchronized (ML) {
                        // The no-argument confirm promotes the length that sendSetCrankLength
                        // stored as pending, not a length read from this response.
                        ML.crankLength.confirm();
                    }
                    notifySetCrankLengthResult(true, ML.crankLength.getConfirmed());
                } else {
                    notifySetCrankLengthResult(false, null);
                }
                break;
            case CPMCPSR_StartSensorOffsetPacket:
                CPMCPSR_StartSensorOffsetPacket startSensorOffsetPacket = (CPMCPSR_StartSensorOffsetPacket) packet;
                if (startSensorOffsetPacket.success()) {
                    synchronized (ML) {
                        // Only successful responses are stored, so a failed calibration does not
                        // erase the previous result.
                        ML.manualZeroCalibrationResult = startSensorOffsetPacket;
                    }
                    notifyManualZeroCalibrationResult(true, startSensorOffsetPacket);
                } else {
                    notifyManualZeroCalibrationResult(false, null);
                }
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
        L.d("sendGetCrankLength");
        // The return value reflects only the write. The length arrives later as a
        // CPMCPSR_GetCrankLengthPacket in processPacket, and no pending state is kept for a get.
        return executeWriteCommand(CPMCPSR_GetCrankLengthPacket.encodeRequest(),
                Packet.Type.CPMCPSR_GetCrankLengthPacket).success();
    }

    @Override
    public boolean sendSetCrankLength(@NonNull Distance crankLength) {
        L.d("sendSetCrankLength", crankLength);
        // Null (no feature packet yet) and false both refuse the request. A length can therefore
        // only be set after the feature read started in onDeviceConnected has reported support.
        if ((ML.isSetCrankLengthSupported == null || ML.isSetCrankLengthSupported == false)) {
            L.w("sendSetCrankLength not allowed");
            return false;
        }
        synchronized (ML) {
            // The write and pending() both run under ML, which processPacket also takes, so a set
            // response handled on another thread finds the pending value. The length is held as
            // pending only if the write was issued. It becomes confirmed when a successful set
            // response arrives.
            boolean success = executeWriteCommand(CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLength.asMillimeters()),
                    Packet.Type.CPMCPSR_SetCrankLengthPacket).success();
            if (success) {
                ML.crankLength.pending(crankLength);
            }
            return success;
        }
    }

    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (ML) {
            // Null until the first CPMCPF_Packet has been handled.
            return ML.isSetCrankLengthSupported;
        }
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        L.d("sendStartManualZeroConfiguration");
        // The returned flag reflects only the write; the calibration outcome arrives later in
        // processPacket as a CPMCPSR_StartSensorOffsetPacket.
        synchronized (ML) {
            return executeWriteCommand(CPMCPSR_StartSensorOffsetPacket.encodeRequest(),
                    Packet.Type.CPMCPSR_StartSensorOffsetPacket).success();
        }
    }

    @Override
    protected void clearListeners() {
        mManualZeroCalibrationListeners.clear();
        mCrankLengthListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        // Registration posts onNewCapabilityDetected once per type; the feature read is issued
        // after it, on every connect.
        super.onDeviceConnected();

        registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        registerCapability(Capability.CapabilityType.CrankLength);

        // Reading the feature characteristic yields the CPMCPF_Packet that sets
        // isSetCrankLengthSupported; until it is handled, sendSetCrankLength refuses.
        executeReadCommand(BTLECharacteristic.Type.CYC_POWER_METER_FEATURE);
    }
    
    /**
     * Nothing is posted when no listener is registered. Otherwise the loop runs later on the
     * callback handler, over the listeners present when it runs; the three notify methods below
     * follow the same pattern.
     */
    private void notifyGetCrankLengthResult(final boolean success, @Nullable final Distance crankLength) {
        L.i("notifyGetCrankLengthResult", success, crankLength);
        if (mCrankLengthListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onGetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    private void notifyManualZeroCalibrationResult(final boolean success, @Nullable final ManualZeroCalibration.ManualZeroCalibrationResult result) {
        L.i("notifyManualZeroCalibrationResult", success, result);
        if (mManualZeroCalibrationListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                    listener.onManualZeroCalibrationResult(success, result);
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, @Nullable final Distance crankLength) {
        L.i("notifySetCrankLengthResult", success, crankLength);
        if (mCrankLengthListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    private void notifySetCrankLengthSupport(final boolean crankLengthSupported) {
        L.v("notifySetCrankLengthSupport", crankLengthSupported);
        if (mCrankLengthListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupported(crankLengthSupported);
                }
            }
        });
    }

    /**
     * Every field is read and written inside synchronized (ML). isSetCrankLengthSupported is a
     * Boolean so that null can mean "not yet reported".
     */
    private static class MustLock {
        Boolean isSetCrankLengthSupported;
        @NonNull
        PendingValue<Distance> crankLength = new PendingValue<>();
        ManualZeroCalibration.ManualZeroCalibrationResult manualZeroCalibrationResult;
    }

}
