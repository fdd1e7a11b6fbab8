/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.message;

/** Stand-in for an ANT channel id: device number, device type and transmission type. */
public class ChannelId {

    private final int mDeviceNumber;
    private final int mDeviceType;
    private final int mTransmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType) {
        mDeviceNumber = deviceNumber;
        mDeviceType = deviceType;
        mTransmissionType = transmissionType;
    }

    public int getDeviceNumber() {
        return mDeviceNumber;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public int getTransmissionType() {
        return mTransmissionType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChannelId)) return false;
        ChannelId other = (ChannelId) o;
        return mDeviceNumber == other.mDeviceNumber && mDeviceType == other.mDeviceType
                && mTransmissionType == other.mTransmissionType;
    }

    @Override
    public int hashCode() {
        return (mDeviceNumber * 31 + mDeviceType) * 31 + mTransmissionType;
    }

    @Override
    public String toString() {
        return "ChannelId [" + mDeviceNumber + " " + mDeviceType + " " + mTransmissionType + "]";
    }
}
