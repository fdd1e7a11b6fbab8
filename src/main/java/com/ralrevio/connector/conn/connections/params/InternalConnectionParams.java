/*
 * Shared base for connection params of on-device sensors, which all use the INTERNAL network type.
 * It adds a sample period that is required in JSON, written back by toJson and changeable after
 * construction through its setter.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection parameters for the internal sensors
 */
public abstract class InternalConnectionParams  extends ConnectionParams {
    /**
     * Not final: setSamplePeriod can change it after construction, and toJson and toString report
     * the current value.
     */
    private int samplePeriod;

    protected InternalConnectionParams(@NonNull JSONObject json) throws JSONException {
        super(json);
        samplePeriod = json.getInt("samplePeriod");
    }

    /**
     * Package-private: only classes in this package can build internal params directly, with the
     * network type fixed to INTERNAL.
     */
    InternalConnectionParams(@NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull String name, int samplePeriod) {
        super(HardwareConnectorTypes.NetworkType.INTERNAL, sensorType, name);
        this.samplePeriod = samplePeriod;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Written under the key the JSON constructor reads, so a subclass rebuilt from this output
        // gets the same period.
        json.put("samplePeriod", samplePeriod);
        return json;
    }

    /**
     * @return the period the sensor is sampled at
     */
    public int getSamplePeriod() {
        return samplePeriod;
    }

    public void setSamplePeriod(int samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

    @Override
    public String toString() {
        return super.toString() + " samplePeriod=" + samplePeriod;
    }

    @Override
    public int getAntId() {
        return -1;
    }
}
