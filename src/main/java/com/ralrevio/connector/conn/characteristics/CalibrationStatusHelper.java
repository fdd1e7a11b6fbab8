/*
 * Reports which calibration types a trainer supports or requires. sendGetCalibrationStatus writes
 * a read-capabilities request, and a successful response packet is kept under ML as the data that
 * isRequired and isSupported consult. On connect it registers the capability and sends that
 * request at once. Listeners are called directly on the thread that handles the response, with the
 * data or with null on failure.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.CalibrationStatus;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementation of the {@link CalibrationStatus} capability.
 */
public class CalibrationStatusHelper extends ControlPointHelper implements CalibrationStatus {
    private static final Logger L = new Logger("CalibrationStatusHelper");

    /** Most things must be protected by this */
    private final MustLock ML = new MustLock();
    
    /**
     * Copy-on-write, so notifyReadCalibrationStatus can iterate while listeners change; emptied by
     * clearListeners when the base class sees a disconnect.
     */
    @NonNull
    CopyOnWriteArraySet<CalibrationStatus.Listener> mListeners = new CopyOnWriteArraySet<>();

    public CalibrationStatusHelper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type characteristicType) {
        super(observer, characteristicType);
    }

    @Override
    public void addListener(@NonNull CalibrationStatus.Listener listener) {
        L.i("addListener");
        mListeners.add(listener);
    }

    @Nullable
    @Override
    public Boolean isRequired(@NonNull CalibrationStatus.CalibrationType calibrationType) {
        synchronized (ML) {
            // Null means no successful response has been handled yet, not that the type is
            // unsupported.
            if (ML.calibrationStatusData == null) return null;
            return ML.calibrationStatusData.isRequired(calibrationType);
        }
    }

    @Override
    public boolean isRequired(@NonNull CalibrationStatus.CalibrationType calibrationType, boolean defaultValue) {
        // Falls back only when no data is stored; for example, with no response yet and
        // defaultValue true, this returns true.
        Boolean ret = isRequired(calibrationType);
        return (ret != null) ? ret : defaultValue;
    }

    @Nullable
    @Override
    public Boolean isSupported(@NonNull CalibrationStatus.CalibrationType calibrationType) {
        synchronized (ML) {
            if (ML.calibrationStatusData == null) return null;
            return ML.calibrationStatusData.isSupported(calibrationType);
        }
    }

    @Override
    public boolean isSupported(@NonNull CalibrationStatus.CalibrationType calibrationType, boolean defaultValue) {
        Boolean ret = isSupported(calibrationType);
        return (ret != null) ? ret : defaultValue;
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket:
                CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket calibrationStatusPacket = (CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket) packet;
                if (calibrationStatusPacket.success()) {
                    synchronized (ML) {
                        // Listeners are notified while ML is still held and on this thread, not
                        // posted to the callback handler.
                        ML.calibrationStatusData = calibrationStatusPacket;
                        notifyReadCalibrationStatus(ML.calibrationStatusData);
                    }
                } else {
                    // A failed response keeps any earlier data, so isRequired and isSupported
                    // still answer from it while listeners receive null.
                    notifyReadCalibrationStatus(null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull CalibrationStatus.Listener listener) {
        L.i("removeListener");
        mListeners.remove(listener);
    }

    @Override
    public boolean sendGetCalibrationStatus() {
        L.i("sendGetCalibrationStatus");
        // The returned flag reflects only the write; the capabilities arrive later through
        // processPacket.
        return executeWriteCommand(CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket.encodeRequest(),
                Packet.Type.CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket).success();
    }

    @Override
    protected void clearListeners() {
        L.i("clearListeners");
        mListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.CalibrationStatus);
        // The result of the request is not checked; a failed write leaves the status null until
        // another request succeeds.
        sendGetCalibrationStatus();
    }

    private void notifyReadCalibrationStatus(@Nullable CalibrationStatus.Data data) {
        L.i("notifyReadCalibrationStatus", data);
        // Listeners run synchronously in the caller's thread, unlike the posted notifications of
        // the other helpers.
        for (CalibrationStatus.Listener listener : mListeners) {
            listener.onCalibrationStatus(data);
        }
    }

    private class MustLock {
        @Nullable CalibrationStatus.Data calibrationStatusData;
    }

}
