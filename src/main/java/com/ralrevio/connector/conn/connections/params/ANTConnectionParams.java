/*
 * Holds the parameters for one ANT link (sensor type, device number and transmission type), built
 * either directly or from a saved JSON object. toJson writes the same three keys the JSON
 * constructor reads, so saved params can be rebuilt. Identity (getId, equals, hashCode) uses the
 * sensor type and device number plus whatever the superclass compares; transmission type only
 * feeds the product-type guess. isPreDiscoveryEnabled and isCruxBased choose per sensor type, the
 * latter partly through a per-type config file.
 */
package com.ralrevio.connector.conn.connections.params;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sub ConnectionParams that will create ANT connections.
 */
public class ANTConnectionParams extends ConnectionParams {

    private static final String KEY_ANT_SENSOR_TYPE_ID = "antSensorTypeSerialized";

    private static final String KEY_DEVICE_NUMBER = "deviceNumber";

    private static final String KEY_TRANSMISSION_TYPE = "transmissionType";
    /**
     * A transmission type equal to this value, on a sensor type whose product type is generic bike
     * power, makes getProductType return the trainer product type instead of the sensor type's
     * own.
     */
    private static final int KICKR_TRANSMISSION_TYPE = 0xA5;

    public static final int TRANSMISSION_TYPE_WILDCARD = 0;

    @NonNull
    private final ANTSensorType mANTSensorType;
    private final int mDeviceNumber;
    private final int mTransmissionType;

    public ANTConnectionParams(@NonNull ANTSensorType antSensorType, int deviceNumber, int transmissionType) {
        // The short name is built by a static helper because nothing may run before the super
        // call; device 12345 gives "<type short name>:12345".
        super(antSensorType.getNetworkType(), antSensorType.getSensorType(), getShortName(antSensorType, deviceNumber));

        mANTSensorType = antSensorType;
        mDeviceNumber = deviceNumber;
        mTransmissionType = transmissionType;
    }

    protected ANTConnectionParams(@NonNull JSONObject savedParams) throws JSONException {
        super(savedParams);

        // getString throws if the key is absent, and an unknown key is rejected below, so a bad
        // saved entry fails construction rather than leaving a null sensor type.
        String sensorTypeKey = savedParams.getString(KEY_ANT_SENSOR_TYPE_ID);
        ANTSensorType antSensorType = ANTSensorType.fromKey(sensorTypeKey);

        if (antSensorType == null) {
            throw new JSONException("Invalid antSensorTypeKey " + sensorTypeKey);
        }

        mANTSensorType = antSensorType;
        mDeviceNumber = savedParams.getInt(KEY_DEVICE_NUMBER);

        // Older saved params may lack a transmission type
        int transmissionType = 0;
        // A missing or non-integer value makes getInt throw; the catch keeps the default 0.
        try {
            transmissionType = savedParams.getInt(KEY_TRANSMISSION_TYPE);
        } catch (JSONException ignore) {
        }

        mTransmissionType = transmissionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;

        ANTConnectionParams that = (ANTConnectionParams) o;

        // Transmission type is not compared, matching hashCode, so params that differ only in
        // transmission type are equal.
        if (mANTSensorType != that.mANTSensorType) return false;
        if (mDeviceNumber != that.mDeviceNumber) return false;

        return true;
    }

    @NonNull
    public ANTNetworkType getANTNetworkType() {
        return getANTSensorType().getANTNetworkType();
    }

    @NonNull
    public ANTSensorType getANTSensorType() {
        return mANTSensorType;
    }

    @Override
    public int getAntId() {
        return getDeviceNumber();
    }

    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    public int getDeviceType() {
        return mANTSensorType.getDeviceType();
    }

    @Override
    @NonNull
    public String getId() {
        // Sensor key "k" and device 42 give "<network key>-k-42"; transmission type is not part of
        // the id.
        return getNetworkType().getKey() + "-" + mANTSensorType.getKey() + "-" + getDeviceNumber();
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        if (isLikelyKickr()) {
            return ProductType.WAHOO_KICKR;
        } else {
            return mANTSensorType.getProductType();
        }
    }

    public int getTransmissionType() {
        return mTransmissionType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Mixes in the same fields equals compares, keeping equal objects' hashes equal.
        result = 31 * result + mANTSensorType.hashCode();
        result = 31 * result + mDeviceNumber;
        return result;
    }

    public boolean isPreDiscoveryEnabled() {
        // Only the listed types are handled; any other falls through to the assertion log and
        // returns false.
        switch (mANTSensorType) {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
                return true;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
            case SHIMANO_DI2:
                return false;
        }

        Logger.assert_(mANTSensorType);
        return false;
    }

    @SuppressLint("SdCardPath")
    @Override
    public boolean isCruxBased() {
        // A true result from the superclass short-circuits the per-type check.
        if (super.isCruxBased())
            return true;

        switch (mANTSensorType) {
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_BIKE_POWER:
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
            case ANTPLUS_HEART_RATE:
            case ANTPLUS_STRIDE:
            case ANTPLUS_FITNESS_EQUIPMENT:
            case ANTPLUS_MUSCLE_OXYGEN:
            case ANTPLUS_SHIFTING:
            case ANTPLUS_TYRE_PRESSURE:
            case SHIMANO_DI2:
                // Enabled per sensor type by the presence of a config file
                return FileHelper.isFile("/sdcard/cfg_ANTConnectionParams_Crux_" + mANTSensorType.getShortName());
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return "ANTConnectionParams [" + mANTSensorType.getShortName() + ":" + mDeviceNumber + ":" + mTransmissionType + "]";
    }

    @Override
    @NonNull
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return mANTSensorType.getExpectedCapabilities();
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        // Keys mirror the JSON constructor, which falls back to 0 when the transmission-type key
        // is absent.
        JSONObject jsonObject = super.toJson();
        jsonObject.put(KEY_ANT_SENSOR_TYPE_ID, mANTSensorType.getKey());
        jsonObject.put(KEY_DEVICE_NUMBER, mDeviceNumber);
        jsonObject.put(KEY_TRANSMISSION_TYPE, mTransmissionType);
        return jsonObject;
    }

    private boolean isLikelyKickr() {
        // Both conditions must hold; the transmission type alone does not change the product type.
        return (mTransmissionType == KICKR_TRANSMISSION_TYPE) &&
                (mANTSensorType.getProductType() == ProductType.GENERIC_BIKE_POWER);
    }

    @NonNull
    public static String getShortName(@NonNull ANTSensorType antSensorType, int deviceNumber) {
        return antSensorType.getShortName() + ":" + deviceNumber;
    }
}
