/*
 * A combined speed and cadence ANT+ sensor: it passes true for both capability flags to the shared
 * base, tags its logs with the device number and refuses acknowledged data.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Log;
import com.ralrevio.connector.conn.connections.params.ANTConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

class ANTDeviceSpeedCadence extends ANTDeviceBaseSpeedCadence {
    private static final boolean HAS_SPEED = true;
    private static final boolean HAS_CADENCE = true;

    @NonNull
    private final String TAG;

    /*
     * lifecycle
     */

    public ANTDeviceSpeedCadence(@NonNull Context context,
                                 @NonNull ANTConnectionParams antConnectionParams,
                                 @NonNull BaseDevice.Observer observer) {
        // Both flags are true here, unlike the speed-only class, which passes false for cadence.
        super(context, antConnectionParams, observer, HAS_SPEED, HAS_CADENCE);
        TAG = "ANTDeviceSpeedCadence:" + antConnectionParams.getDeviceNumber();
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
