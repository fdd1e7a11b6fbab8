/*
 * Turns an ANT+ shifting sensor's data pages into gear selection packets for the device framework.
 * The custom PCC built in the constructor decodes incoming pages and hands each one back to this
 * device; it also uses this device's log tag and handler thread. Shift-system-status pages are
 * read once for the front derailleur and once for the rear, and the result is passed to
 * processPacket. requestAccess starts the PCC, then posts a SUCCESS access result carrying the
 * PCC's current device state to the device thread. Acknowledged data is never sent from this
 * device.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShifting;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShifting;
import com.ralrevio.connector.pages.antplus.shifting.ANTDataPageShiftingSystemStatus;

public class ANTDeviceShifting extends ANTDevice {

    @NonNull
    private final String TAG;

    @NonNull
    private final GearSelectionHelper mGearSelectionHelper;

    @NonNull
    private final ANTCustomPccShifting mANTCustomPccShifting;

    protected ANTDeviceShifting(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, antConnectionParams, observer, true);
        // The device number keeps log lines from several shifting sensors apart, e.g. device
        // number 1234 gives the tag "ANTDeviceShifting:1234".
        TAG = "ANTDeviceShifting:" + antConnectionParams.getDeviceNumber();

        mGearSelectionHelper = new GearSelectionHelper(getHelperObserver());

        // The PCC gets the base class's mDeviceStateChangeReceiver, so its state changes are
        // reported to the base device, while decoded pages are routed into the private handler
        // below.
        mANTCustomPccShifting = new ANTCustomPccShifting(antConnectionParams, mDeviceStateChangeReceiver) {

            @Override
            public void onANTDataPageShifting(@NonNull ANTDataPageShifting antDataPage) {
                ANTDeviceShifting.this.onANTDataPageShifting(antDataPage);
            }

            @Override
            @NonNull
            protected String TAG() {
                return ANTDeviceShifting.this.TAG;
            }

            @Override
            @NonNull
            protected Handler getThread() {
                return ANTDeviceShifting.this.getThread();
            }
        };
    }

    @Override
    public void init() {
        super.init();
        // The gear helper is registered after the base init has run, not in the constructor.
        registerHelper(mGearSelectionHelper);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        Log.i(TAG, "requestAccess");

        mANTCustomPccShifting.requestAccess(context);

        Log.i(TAG, ">> Thread onRequestAccessResult in requestAccess");
        // Handler.post queues the runnable, so the access result runs on the device thread after
        // the current task finishes. The device state is read when the runnable runs, not when it
        // is posted, and the result code is always SUCCESS.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "<< Thread onRequestAccessResult in requestAccess");
                DeviceState deviceState = mANTCustomPccShifting.getCurrentDeviceState();
                RequestAccessResult resultCode = RequestAccessResult.SUCCESS;
                onRequestAccessResult(mANTCustomPccShifting, resultCode, deviceState);
            }
        });
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        Log.e(TAG, "sendAcknowledgedData unexpected");
        // Returning false tells the caller that nothing was sent.
        return false;
    }

    @Nullable
    private GearSelection.GearStatus createGearStatus(@NonNull ANTDataPageShiftingSystemStatus antDPSSS, @NonNull GearSelection.GearType type) {
        // A gear count of zero is treated the same as an unknown gear, e.g. current gear 3 with 0
        // gears gives null.
        int numberOfGears = antDPSSS.getTotalNumberOfGears(type);
        int currentGear = antDPSSS.getCurrentGear(type);
        // -1 marks an unknown/error current gear
        if (currentGear == -1 || numberOfGears == 0) {
            Log.i(TAG, "createGearStatus current gear unknown/error");
            return null;
        }
        return new GearSelection.GearStatus(type, currentGear, numberOfGears);
    }

    private void onANTDataPageShifting(@NonNull ANTDataPageShifting antDPS) {
        ANTDataPageShifting.ANTDataPageShiftingType pageType = antDPS.getPageType();
        // Only the two listed page types are handled; a page of any other type does nothing.
        switch (pageType) {
            case SHIFT_SYSTEM_STATUS:
                // The cast relies on SHIFT_SYSTEM_STATUS pages being built as
                // ANTDataPageShiftingSystemStatus.
                onANTDataPageShiftingSystemStatus((ANTDataPageShiftingSystemStatus) antDPS);
                break;
            case UNKNOWN:
                Log.e(TAG, "<< ANTCustomPccShifting onANTDataPageShifting", pageType);
                break;
        }
    }

    private void onANTDataPageShiftingSystemStatus(@NonNull ANTDataPageShiftingSystemStatus antDPS) {
        GearSelection.GearStatus gearStatusFront = createGearStatus(antDPS, GearSelection.GearType.FRONT);
        GearSelection.GearStatus gearStatusRear = createGearStatus(antDPS, GearSelection.GearType.REAR);

        // A packet is dropped only when both sides are missing. If only one side is known, the
        // packet carries null for the other, e.g. front null and rear (REAR, 5, 11).
        if (gearStatusFront == null && gearStatusRear == null) {
            Log.w(TAG, "<< ANTCustomPccShifting onANTDataPageShiftingSystemStatus no gear status");
            return;
        }

        processPacket(new GearSelectionPacket(gearStatusFront, gearStatusRear));
    }
}
