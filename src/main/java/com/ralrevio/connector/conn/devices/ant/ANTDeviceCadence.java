/*
 * Configures the shared speed/cadence base for a cadence-only sensor, so requestAccess asks only
 * for the cadence PCC. It builds its log tag from the device number and rejects acknowledged data
 * by logging an error and returning false.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

/**
 * Manages connection to ANT+ Cadence sensor.
 */
/** package */ class ANTDeviceCadence extends ANTDeviceBaseSpeedCadence {

    private static final boolean HAS_SPEED = false;
    private static final boolean HAS_CADENCE = true;
    
    @NonNull
    private final String TAG;
    
    public ANTDeviceCadence(@NonNull Context context, @NonNull ANTConnectionParams antConnectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, antConnectionParams, observer, HAS_SPEED, HAS_CADENCE);
        // For example, device number 1234 gives the tag "ANTDeviceCadence:1234".
        TAG = "ANTDeviceCadence:" + antConnectionParams.getDeviceNumber();
    }
    
    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }
    
    @Override
    protected boolean sendAcknowledgedData(@NonNull Object tag, @NonNull byte[] data) {
        Log.e(TAG, "sendAcknowledgedData unexpected");
        return false;
    }
}
