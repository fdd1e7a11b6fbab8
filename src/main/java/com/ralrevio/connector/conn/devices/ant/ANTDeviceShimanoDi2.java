/*
 * Turns Di2 shifting system pages from a custom PCC into battery, gear and button events. There
 * are three page kinds, each with its own handler. Battery-and-speeds pages give the battery
 * percentage and the current front and rear gear indices. Bike-status pages give the number of
 * gears, which is kept in fields, so a gear status built before a valid bike-status page has
 * arrived carries -1 as its gear count. Switch-status pages become button events, with repeats
 * removed by comparing each switch's sequence number with the last one seen in mSequences. Access
 * setup reports SUCCESS on the device thread.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ButtonInput;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.ButtonInputHelper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccShim;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;
import com.ralrevio.connector.pages.shimano.ANTDataPageShim;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBattSpeeds;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimBikeStatus;
import com.ralrevio.connector.pages.shimano.ANTDataPageShimSwitchStatus;
import com.ralrevio.connector.pages.shimano.ShiftingFeatureStatus;
import com.ralrevio.connector.pages.shimano.ShimanoRemoteSwitch;

import java.util.EnumMap;
import java.util.Map;

public class ANTDeviceShimanoDi2 extends ANTDevice {

    @NonNull
    private final String TAG;

    @NonNull
    private final ButtonInputHelper mButtonInputHelper;

    @NonNull
    private final GearSelectionHelper mGearSelectionHelper;

    @NonNull
    private final ANTCustomPccShim mANTCustomPccShim;

    /**
     * Holds the last sequence number seen for each remote switch. A missing key means no
     * switch-status page has yet been seen for that switch.
     */
    @NonNull
    private final Map<ShimanoRemoteSwitch, Integer> mSequences = new EnumMap<>(ShimanoRemoteSwitch.class);

    /**
     * These stay at -1 until a bike-status page marks that side VALID, and they keep their last
     * value if later pages do not.
     */
    private int mNumberOfGearsFront = -1;
    private int mNumberOfGearsRear = -1;

    protected ANTDeviceShimanoDi2(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer, boolean isFitnessEquipment) {
        super(context, antConnectionParams, observer, isFitnessEquipment);
        TAG = "ANTDeviceShimanoDi2:" + antConnectionParams.getDeviceNumber();
        // Both helpers share one observer from the base device.
        ANTHelper.Observer helperObserver = getHelperObserver();
        mButtonInputHelper = new ButtonInputHelper(helperObserver);
        mGearSelectionHelper = new GearSelectionHelper(helperObserver);

        mANTCustomPccShim = new ANTCustomPccShim(antConnectionParams, mDeviceStateChangeReceiver) {

            @Override
            public void onANTDataPageShim(@NonNull ANTDataPageShim antDataPage) {
                ANTDeviceShimanoDi2.this.onANTDataPageShim(antDataPage);
            }

            @Override
            @NonNull
            protected String TAG() {
                return ANTDeviceShimanoDi2.this.TAG;
            }

            @Override
            @NonNull
            protected Handler getThread() {
                return ANTDeviceShimanoDi2.this.getThread();
            }
        };
    }

    @Override
    public void init() {
        super.init();
        registerHelper(mButtonInputHelper);
        // registerCapabilities is called only on the button helper.
        mButtonInputHelper.registerCapabilities();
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

        // The PCC is started first. The posted runnable then reads its current state and reports
        // access as SUCCESS on the device thread.
        mANTCustomPccShim.requestAccess(context);

        Log.i(TAG, ">> Thread onRequestAccessResult in requestAccess");
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "<< Thread onRequestAccessResult in requestAccess");
                DeviceState deviceState = mANTCustomPccShim.getCurrentDeviceState();
                RequestAccessResult resultCode = RequestAccessResult.SUCCESS;
                onRequestAccessResult(mANTCustomPccShim, resultCode, deviceState);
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
    private GearSelection.GearStatus createGearStatus(@NonNull ANTDataPageShimBattSpeeds antDPSBS, @NonNull GearSelection.GearType type) {
        // A negative index is rejected, but zero is a valid index, e.g. index 0 with a rear count
        // of 11 gives (REAR, 0, 11).
        int currentGear = antDPSBS.getGearIndex(type);
        if (currentGear < 0) {
            Log.w(TAG, "createGearStatus invalid current gear");
            return null;
        }

        // This can still be -1 if no valid bike-status page has arrived for this side.
        int numberOfGears = getNumberOfGears(type);

        return new GearSelection.GearStatus(type, currentGear, numberOfGears);
    }

    private int getNumberOfGears(@NonNull GearSelection.GearType type) {
        switch (type) {
            case FRONT:
                return mNumberOfGearsFront;
            case REAR:
                return mNumberOfGearsRear;
            default:
                // Any gear type other than FRONT or REAR is reported through Logger.assert_ and
                // gets -1.
                Logger.assert_(type.name());
                return -1;
        }
    }

    private void onANTDataPageShim(@NonNull ANTDataPageShim antDPS) {
        // Page types other than these three are ignored.
        switch (antDPS.getANTDataPageShimType()) {
            case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
                onANTDataPageShimBattSpeeds((ANTDataPageShimBattSpeeds) antDPS);
                break;
            case BIKE_STATUS:
                onANTDataPageShimBikeStatus((ANTDataPageShimBikeStatus) antDPS);
                break;
            case SWITCH_STATUS:
                onANTDataPageShimSwitchStatus((ANTDataPageShimSwitchStatus) antDPS);
                break;
        }
    }

    private void onANTDataPageShimBattSpeeds(@NonNull ANTDataPageShimBattSpeeds antDPS) {
        Log.v(TAG, "onANTDataPageShimBattSpeeds", antDPS);

        int batteryLevelPercent = antDPS.getBatteryLevelPercent();
        // The valid range is 0 to 100 inclusive. For example, 101 is logged and dropped, but the
        // gear part of the same page is still processed.
        if (batteryLevelPercent < 0 || batteryLevelPercent > 100) {
            Log.w(TAG, "onANTDataPageShimBattSpeeds invalid batteryLevelPercent", batteryLevelPercent);
        } else {
            BatteryPercentPacket batteryPacket = new BatteryPercentPacket(batteryLevelPercent);
            processPacket(batteryPacket);
        }

        GearSelection.GearStatus gearStatusFront = createGearStatus(antDPS, GearSelection.GearType.FRONT);
        GearSelection.GearStatus gearStatusRear = createGearStatus(antDPS, GearSelection.GearType.REAR);

        // Both sides must be missing for the gear packet to be skipped. Otherwise the missing side
        // is sent as null.
        if (gearStatusFront == null && gearStatusRear == null) {
            Log.w(TAG, "onANTDataPageShimBattSpeeds no front nor rear GearStatus");
        } else {
            processPacket(new GearSelectionPacket(gearStatusFront, gearStatusRear));
        }
    }

    private void onANTDataPageShimBikeStatus(@NonNull ANTDataPageShimBikeStatus antDPS) {
        Log.v(TAG, "onANTDataPageShimBikeStatus", antDPS);

        // If a side is not VALID, its stored count stays as it was, which may be the initial -1.
        if (antDPS.getFrontShiftingStatus() == ShiftingFeatureStatus.VALID)
            mNumberOfGearsFront = antDPS.getMaxFrontSpeeds();

        if (antDPS.getRearShiftingStatus() == ShiftingFeatureStatus.VALID)
            mNumberOfGearsRear = antDPS.getMaxRearSpeeds();
    }

    private void onANTDataPageShimSwitchStatus(@NonNull ANTDataPageShimSwitchStatus antDPS) {
        Log.v(TAG, "onANTDataPageShimSwitchStatus", antDPS);

        // Every switch in VALUES is checked on each page, whether or not its state changed.
        for (ShimanoRemoteSwitch remoteSwitch : ShimanoRemoteSwitch.VALUES) {
            ANTDataPageShimSwitchStatus.SwitchStatus switchStatus = antDPS.getSwitchStatus(remoteSwitch);
            int sequenceNumber = switchStatus.getSequenceNumber();
            // put returns the previous value, so the sequence number is read and stored in one
            // step. It is stored before the RELEASE check below, so a skipped release still
            // becomes the baseline.
            Integer lastSeen = mSequences.put(remoteSwitch, sequenceNumber);

            ANTDataPageShimSwitchStatus.SwitchCommand command = switchStatus.getCommand();
            if (lastSeen == null && command == ANTDataPageShimSwitchStatus.SwitchCommand.RELEASE)
                continue;   // Don't pass on latent RELEASE events

            // Commands with no button action still update the stored sequence but fire nothing.
            // For example, sequence numbers 5, 5, 6 with a press command fire events for the first
            // and third pages only.
            ButtonInput.ButtonAction buttonInputAction = command.asButtonInputAction();
            if (buttonInputAction != null) {
                // An event fires only on a switch's first page or on a changed sequence number,
                // which also covers the counter wrapping. An equal number counts as already delivered.
                if (lastSeen == null || sequenceNumber != lastSeen) {
                    ButtonInput.ButtonPosition buttonInputPosition = remoteSwitch.asButtonInputPosition();
                    mButtonInputHelper.processButtonEvent(buttonInputPosition, buttonInputAction);
                }
            }
        }
    }
}
