/*
 * Immutable holder for an ANT+ manufacturer identification reading. The constructor takes a
 * hardware revision, manufacturer and model number that were decoded elsewhere, and tags the
 * packet with its type through the base class. The getters and toString only return or print those
 * three values.
 */
package com.ralrevio.connector.packets.general;

import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;
import com.ralrevio.connector.packets.Packet;

public class ANTManufacturerIdentificationPacket extends Packet {

    private final int mHardwareRevision;

    @NonNull
    private final ANTPlusManufacturer mAntPlusManufacturer;

    private final int mModelNumber;

    /**
     * No range checks are made, so any int for the revision and model number is stored as given.
     */
    public ANTManufacturerIdentificationPacket(int hardwareRevision,
            @NonNull ANTPlusManufacturer antPlusManufacturer, int modelNumber) {
        super(Type.ANTManufacturerIdentificationPacket);
        mHardwareRevision = hardwareRevision;
        mAntPlusManufacturer = antPlusManufacturer;
        mModelNumber = modelNumber;
    }

    @NonNull
    public ANTPlusManufacturer getAntPlusManufacturer() {
        return mAntPlusManufacturer;
    }

    public int getHardwareRevision() {
        return mHardwareRevision;
    }

    public int getModelNumber() {
        return mModelNumber;
    }

    @Override
    public String toString() {
        return "ANTManufacturerIdentificationPacket [hw=" + mHardwareRevision + " manufac=" +
                mAntPlusManufacturer + " model=" + mModelNumber + "]";
    }

}
