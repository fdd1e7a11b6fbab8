/*
 * Wires a muscle oxygen sensor to an anonymous ANTCustomPccMoxy subclass whose hooks call back
 * into this device. Data pages come to onANTDataPageMoxy, logging uses this device's tag and work
 * runs on its handler. Only measurement pages become packets. The session control helper is
 * created in the constructor, but it is registered and given this device as its control interface
 * in init. Its commands are encoded with a timestamp and sent through the PCC as acknowledged
 * data.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPccMoxy;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTDataPageMoxy;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTMoxyCommandId;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTMoxyEncoder;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTMoxyMeasurementPage;

/**
 * ANT+ muscle oxygen sensor on a custom PCC. Measurement pages become MuscleOxygenPackets for the
 * hemoglobin helpers, and session commands go out as acknowledged data.
 */
public class ANTDeviceMoxy extends ANTDevice {

    @NonNull
    private final String TAG;

    @NonNull
    private final ANTCustomPccMoxy mANTCustomPccMoxy;

    /**
     * Kept as a field, unlike the hemoglobin helpers, because init must both register it and hand
     * it this device.
     */
    @NonNull
    private final ANTPlusMuscleOxygenSessionStateControlHelper mSessionStateControlHelper;

    protected ANTDeviceMoxy(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, antConnectionParams, observer, true);
        TAG = "ANTDeviceMoxy:" + antConnectionParams.getDeviceNumber();

        mSessionStateControlHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(getHelperObserver());

        mANTCustomPccMoxy = new ANTCustomPccMoxy(antConnectionParams, mDeviceStateChangeReceiver) {

            @Override
            protected void onANTDataPageMoxy(@NonNull ANTDataPageMoxy dp) {
                // Qualified call, because inside the subclass an unqualified onANTDataPageMoxy
                // would resolve to this override and recurse.
                ANTDeviceMoxy.this.onANTDataPageMoxy(dp);
            }

            @Override
            @NonNull
            protected String TAG() {
                // The PCC logs under the device's tag, which carries the device number.
                return ANTDeviceMoxy.this.TAG;
            }

            @Override
            @NonNull
            protected Handler getThread() {
                return ANTDeviceMoxy.this.getThread();
            }
        };
    }

    @Override
    public void init() {
        super.init();
        ANTHelper.Observer helperObserver = getHelperObserver();
        registerHelper(new HemoglobinConcentrationHelper(helperObserver));
        registerHelper(new SaturatedHemoglobinHelper(helperObserver));
        // Registered first, then given this device as its control interface on the next line.
        registerHelper(mSessionStateControlHelper);
        mSessionStateControlHelper.setControlInterface(this);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void requestAccess(@NonNull Context context) {
        Log.i(TAG, "requestAccess");
        // As for the other custom PCCs, SUCCESS is posted right after the request, with the state
        // the PCC reports when the runnable runs.
        mANTCustomPccMoxy.requestAccess(context);
        // The posted runnable runs on mThread after requestAccess has returned, so the state
        // passed on is the one the PCC holds at that later moment, not at the call.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                DeviceState deviceState = mANTCustomPccMoxy.getCurrentDeviceState();
                onRequestAccessResult(mANTCustomPccMoxy, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        // Also reached from the command overload below; the result is the PCC's send result.
        return mANTCustomPccMoxy.sendAcknowledgedData(cmdId, data);
    }

    /**
     * Sends a muscle oxygen command page, stamped with the given time.
     */
    public boolean sendAcknowledgedData(@NonNull ANTMoxyCommandId commandId, @NonNull TimeInstant now) {
        Log.i(TAG, "sendAcknowledgedData", commandId);
        // Because the encoder returns a byte array, this call resolves to the Object/byte[]
        // overload above, not back to this one.
        return sendAcknowledgedData(commandId, ANTMoxyEncoder.encodeCommandReq(commandId, now));
    }

    private void onANTDataPageMoxy(@NonNull ANTDataPageMoxy dp) {
        switch (dp.getANTDataPageMoxyType()) {
            case MEASUREMENT:
                // The cast relies on a MEASUREMENT type only ever being reported by an
                // ANTMoxyMeasurementPage; any other class would throw ClassCastException here.
                processPacket(new MuscleOxygenPacket((ANTMoxyMeasurementPage) dp));
                break;
            default:
                // Other page types are only logged at verbose level and dropped, producing no
                // packet.
                Log.v(TAG, "onANTDataPageMoxy ignored", dp.getANTDataPageMoxyType());
                break;
        }
    }
}
