/*
 * A speed-only ANT+ sensor: it passes speed true and cadence false to the shared speed and cadence
 * base, tags its logs with the device number and refuses acknowledged data.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

class ANTDeviceSpeed extends ANTDeviceBaseSpeedCadence {

    private static final boolean HAS_SPEED = true;
    private static final boolean HAS_CADENCE = false;

    @NonNull
    private final String TAG;

    /*
     * lifecycle
     */

    public ANTDeviceSpeed(@NonNull Context context,
                          @NonNull ANTConnectionParams antConnectionParams,
                          @NonNull BaseDevice.Observer observer) {
        // Both capability flags are passed unchanged to the base constructor. This class differs
        // from the combined sensor class only in its cadence flag and its tag.
        super(context, antConnectionParams, observer, HAS_SPEED, HAS_CADENCE);
        TAG = "ANTDeviceSpeed:" + antConnectionParams.getDeviceNumber();
    }

    /*
     * abstract ANTDevice implementation
     */

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected boolean sendAcknowledgedData(@NonNull Object cmdId, @NonNull byte[] data) {
        // Returning false tells the caller that nothing was sent.
        Log.e(TAG, "sendAcknowledgedData unexpected");
        return false;
    }
}
