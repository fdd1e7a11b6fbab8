/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message;

/** Stand-in for the RSSI part of extended data. Measurement type 0x20 means dBm. */
public class Rssi {

    public enum RssiMeasurementType {
        DBM, UNKNOWN
    }

    private final RssiMeasurementType mMeasurementType;
    private final int mRssiValue;

    Rssi(int measurementType, int rssiValue) {
        mMeasurementType = measurementType == 0x20 ? RssiMeasurementType.DBM : RssiMeasurementType.UNKNOWN;
        mRssiValue = rssiValue;
    }

    public RssiMeasurementType getMeasurementType() {
        return mMeasurementType;
    }

    public int getRssiValue() {
        return mRssiValue;
    }
}
