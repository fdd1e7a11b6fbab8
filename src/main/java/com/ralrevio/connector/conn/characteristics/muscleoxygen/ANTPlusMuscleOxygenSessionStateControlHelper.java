/*
 * Sends session state commands straight to an ANT+ muscle oxygen device instead of going through
 * packet processing. setControlInterface stores the device under ML and registers the
 * SessionStateControlPoint capability. sendSessionStateCommand maps the command type to an
 * ANTMoxyCommandId and sends it as acknowledged data stamped with the current time, returning
 * false while no device is set.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.SessionStateControl;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.SessionStateControlHelper;
import com.ralrevio.connector.conn.devices.ant.ANTDeviceMoxy;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTMoxyCommandId;

/**
 * Allow control over an ANTPlus muscle oxygen session state.
 *
 */
public class ANTPlusMuscleOxygenSessionStateControlHelper extends SessionStateControlHelper {

    @NonNull
    private static final Logger L = new Logger("ANTPlusMuscleOxygenSessionStateControlHelper");

    private static class MustLock {
        /**
         * Guarded by ML; null until setControlInterface supplies a device.
         */
        ANTDeviceMoxy antPlusMuscleOxygenDevice = null;
    }

    @NonNull
    private final MustLock ML = new MustLock();

    public ANTPlusMuscleOxygenSessionStateControlHelper(
            @NonNull CharacteristicHelper.Observer observer) {
        super(observer);
    }

    /**
     * Registration runs outside the lock and even when the argument is null; passing null makes
     * later commands return false.
     */
    public void setControlInterface(ANTDeviceMoxy antPlusMuscleOxygenDevice) {
        synchronized (ML) {
            ML.antPlusMuscleOxygenDevice = antPlusMuscleOxygenDevice;
        }
        registerCapability(Capability.CapabilityType.SessionStateControlPoint);
    }

    /**
     * This helper keeps no listeners, so there is nothing to clear.
     */
    @Override
    protected void clearListeners() {
        // No listeners to clear
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Call control point commands directly, don't use packet processing.
    }

    @Override
    public boolean sendSessionStateCommand(@NonNull SessionStateControl.SessionStateCommandType sessionStateCommandType) {
        L.i("sendSessionStateCommand", sessionStateCommandType);
        // Holding ML across the send stops the device being swapped or cleared partway through a
        // command.
        synchronized (ML) {
            if (ML.antPlusMuscleOxygenDevice != null) {
                ANTMoxyCommandId commandId = ANTMoxyCommandId.fromSessionStateCommandType(sessionStateCommandType);
                ML.antPlusMuscleOxygenDevice.sendAcknowledgedData(commandId, TimeInstant.now());
                // True means the command was handed to the device; the outcome of
                // sendAcknowledgedData is not checked here.
                return true;
            } else {
                return false;
            }
        }
    }

}
