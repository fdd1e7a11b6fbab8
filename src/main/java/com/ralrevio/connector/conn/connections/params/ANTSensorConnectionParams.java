/*
 * Specializes ANT connection params without adding state: both constructors delegate straight to
 * the parent, so serialization, identity and product-type behaviour are inherited unchanged.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sub ANTConnectionParams for ANT sensor connections.
 */
public class ANTSensorConnectionParams extends ANTConnectionParams {


    public ANTSensorConnectionParams(int antID, int transmissionType,
                                     @NonNull String name, @NonNull ANTSensorType antSensorType,
                                     @NonNull HardwareConnectorTypes.SensorType sensorType) {
        // antID becomes the device number, which getAntId and getId return.
        super(antSensorType, antID, transmissionType);
    }

    protected ANTSensorConnectionParams(@NonNull JSONObject savedParams) throws JSONException {
        super(savedParams);
    }
}
