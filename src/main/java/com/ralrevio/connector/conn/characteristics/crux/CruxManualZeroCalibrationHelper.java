/*
 * Runs manual zero calibration on a CruxSensor. A start request goes straight to the sensor, and
 * the outcome arrives later as a result packet in processPacket. processPacket stores that packet
 * under the ML lock and then tells each registered listener. The ManualZeroCalibration capability
 * is registered when the device connects. Listeners live in a copy-on-write set, so adding or
 * removing one during a notification does not disturb the loop in progress.
 */
package com.ralrevio.connector.conn.characteristics.crux;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.ManualZeroCalibrationResultPacket;
import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxManualZeroCalibrationHelper extends CruxHelper implements ManualZeroCalibration {

    @NonNull
    private static final String TAG = "CruxManualZeroCalibrationHelper";

    @NonNull
    private final CopyOnWriteArraySet<Listener> mManualZeroCalibrationListeners;

    /**
     * Holds the last received result packet; it is read and written only while synchronized on ML.
     */
    private static class MustLock {
        private ManualZeroCalibrationResultPacket result;
    }

    private final MustLock ML = new MustLock();

    public CruxManualZeroCalibrationHelper(@NonNull CruxSensor cruxSensor,
                                           @NonNull CharacteristicHelper.Observer observer) {
        super(cruxSensor, observer);
        mManualZeroCalibrationListeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    @Nullable
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (ML) {
            return ML.result;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case ManualZeroCalibrationResultPacket:
                ManualZeroCalibrationResultPacket packetResult = (ManualZeroCalibrationResultPacket) packet;
                synchronized (ML) {
                    // Stored before the listeners run, and kept even when the packet reports
                    // failure, so getManualZeroCalibrationResult returns the latest packet
                    // whatever its outcome and null only before the first one.
                    ML.result = packetResult;
                }
                if (packetResult.isSuccess()) {
                    notifyManualZeroCalibrationResult(true, packetResult);
                } else {
                    // Listeners see a failed calibration as false with a null result, even though
                    // the failed packet stays readable through the getter.
                    notifyManualZeroCalibrationResult(false, null);
                }
                break;
            // Any other packet type is ignored.
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        mManualZeroCalibrationListeners.remove(listener);
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        Log.v(TAG, "sendStartManualZeroCalibration");
        // Only issues the request; the boolean is the sensor's answer to the send, and the
        // calibration outcome comes later through processPacket.
        return getCruxSensor().sendStartManualZeroCalibration();
    }

    @Override
    protected void clearListeners() {
        mManualZeroCalibrationListeners.clear();
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Runs after the base connection handling, so the capability is announced only once that
        // has completed.
        registerCapability(Capability.CapabilityType.ManualZeroCalibration);
    }

    private void notifyManualZeroCalibrationResult(boolean success,
                                                   @Nullable ManualZeroCalibrationResult result) {
        Log.v(TAG, "notifyManualZeroCalibrationResult", success, result);
        // Iterates over a snapshot of the set, so a listener that removes itself here does not
        // break the loop.
        for (Listener listener : mManualZeroCalibrationListeners) {
            listener.onManualZeroCalibrationResult(success, result);
        }
    }
}
