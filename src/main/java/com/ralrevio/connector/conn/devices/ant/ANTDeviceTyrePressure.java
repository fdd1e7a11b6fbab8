/*
 * Connects a tyre pressure sensor over ANT through a custom PCC channel. Each 8-byte
 * device-specific data page is decoded into a packet and passed to the shared processPacket path.
 * The constructor builds an anonymous ANTCustomPcc that reuses this device's log tag and handler
 * thread, and that sends device-specific pages back to this object. init registers a
 * TyrePressureHelper. requestAccess asks the PCC for access, then reports the result on the device
 * thread with the PCC's current state. Acknowledged sends are refused.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.conn.characteristics.ANTHelper;
import com.ralrevio.connector.conn.characteristics.TyrePressureHelper;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.stacks.ant.ANTChannelCfg;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.tyrepressure.ANTTyrePressurePacket;

public class ANTDeviceTyrePressure extends ANTDevice {

    @NonNull
    private final String TAG;

    @NonNull
    private final ANTCustomPcc mANTCustomPcc;

    protected ANTDeviceTyrePressure(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, antConnectionParams, observer, true);

        // The device number is part of the tag, so log lines from several tyre sensors can be told
        // apart.
        TAG = "ANTDeviceTyrePressure:" + antConnectionParams.getDeviceNumber();

        // The PCC gets the inherited device-state receiver, so state changes on this channel reach
        // the base device. Its channel configuration is derived from the same connection params.
        mANTCustomPcc = new ANTCustomPcc(mDeviceStateChangeReceiver, ANTChannelCfg.fromANTConnectionParams(antConnectionParams),
                antConnectionParams.getName()) {
            @NonNull
            @Override
            protected String TAG() {
                return TAG;
            }

            @NonNull
            @Override
            protected Handler getThread() {
                // PCC work is posted to the device's own Handler, so PCC callbacks and device
                // processing share one thread.
                return ANTDeviceTyrePressure.this.getThread();
            }

            @Override
            protected void onANTDataPageDeviceSpecific(@NonNull byte[] dataPayload) {
                // Hands raw device-specific pages to the length check and decoder below.
                onANTDataPageDeviceTypeSpecific(dataPayload);
            }
        };
    }

    @Override
    public void init() {
        super.init();
        ANTHelper.Observer helperObserver = getHelperObserver();
        // The helper is registered only after super.init() has run, and it reuses the observer
        // that the base class provides.
        registerHelper(new TyrePressureHelper(helperObserver));
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

// ANTDevice ///////////////////////////////////////////////////////////////////////

    @Override
    protected void requestAccess(@NonNull Context context) {
        mANTCustomPcc.requestAccess(context);
        Log.i(TAG, ">> Thread onRequestAccessResult in requestAccess");
        // The result is posted rather than called inline. onRequestAccessResult therefore runs on
        // the device thread after requestAccess has returned, with SUCCESS and whatever state the
        // PCC reports at that moment.
        mThread.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "<< Thread onRequestAccessResult in requestAccess");
                final DeviceState deviceState = mANTCustomPcc.getCurrentDeviceState();
                onRequestAccessResult(mANTCustomPcc, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        Log.e(TAG, "sendAcknowledgedData unexpected");
        // Returning false makes every acknowledged command sent to this device fail.
        return false;
    }

    private void onANTDataPageDeviceTypeSpecific(@NonNull byte[] dataPayload) {
        // Only 8-byte pages are decoded; any other length is logged and dropped.
        if (dataPayload.length != 8) {
            Log.e(TAG, "onANTDataPageDeviceSpecific invalid length", dataPayload.length);
            return;
        }

        final Decoder decoder = sDecoderRef.get();
        // The decoder is reset to this payload before each decode, so no bytes from an earlier
        // page are read.
        decoder.reset(dataPayload);

        final Packet packet = ANTTyrePressurePacket.create(decoder);

        // create yields null when the page cannot be decoded. The payload is then logged as a
        // warning and no packet is processed.
        if (packet == null) {
            Log.w(TAG, "onANTDataPageDeviceSpecific decode FAILED", ToString.obj(dataPayload));
        } else {
            processPacket(packet);
        }
    }

}
