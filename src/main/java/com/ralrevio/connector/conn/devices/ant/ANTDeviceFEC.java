/*
 * Wires an FE-C trainer device to its custom PCC. The PCC gets a Parent that feeds every packet it
 * produces into this device's processPacket and runs its work on this device's handler. Control
 * data goes the other way, from the device through sendAcknowledgedData to the PCC. Access is
 * requested through the base class with this PCC. The four helpers that consume the packets are
 * registered in init, after the base setup.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.fec.FECKickrHelper;
import com.ralrevio.connector.conn.characteristics.fec.FECSpinDownHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.profiles.ANTCustomPccFEC;
import com.ralrevio.connector.packets.Packet;

/**
 * ANT+ fitness equipment (FE-C) trainer on the FE-C custom PCC. The PCC decodes the trainer's pages into packets
 * for the trainer control (Kickr), spindown, speed and torque (power) helpers; their control pages go out as
 * acknowledged data.
 */
public class ANTDeviceFEC extends ANTDevice {

    @NonNull
    private final String TAG;

    @NonNull
    private final ANTCustomPccFEC mANTCustomPccFEC;

    protected ANTDeviceFEC(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, antConnectionParams, observer, true);
        // The device number in the tag keeps the logs of several trainers apart.
        TAG = "ANTDeviceFEC:" + antConnectionParams.getDeviceNumber();

        // Built once per device and kept final, so requestAccess and sendAcknowledgedData always
        // talk to the same PCC.
        mANTCustomPccFEC = new ANTCustomPccFEC(new ANTCustomPcc.Parent() {

            @Override
            public void onPacket(@NonNull Packet packet) {
                processPacket(packet);
            }

            @NonNull
            @Override
            public Handler getThread() {
                // Qualified with ANTDeviceFEC.this because an unqualified getThread() here would
                // call this anonymous method itself and recurse without end.
                return ANTDeviceFEC.this.getThread();
            }
        }, antConnectionParams, mDeviceStateChangeReceiver);
    }

    @Override
    public void init() {
        super.init();
        ANTHelper.Observer helperObserver = getHelperObserver();
        registerHelper(new FECKickrHelper(helperObserver));
        registerHelper(new FECSpinDownHelper(helperObserver));
        registerHelper(new GenericSpeedHelper(helperObserver));
        registerHelper(new CPMM_Helper(helperObserver));
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        requestAccess(context, mANTCustomPccFEC);
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        // Returns whatever the PCC reports for the send; the command id is passed through
        // untouched.
        return mANTCustomPccFEC.sendAcknowledgedData(cmdId, data);
    }
}
