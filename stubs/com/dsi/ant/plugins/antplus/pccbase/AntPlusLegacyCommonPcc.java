/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/** Stand-in for the PCC base of the older ANT+ profiles (speed, cadence). Each subscribe keeps its receiver. */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion, int softwareVersion, int modelNumber);
    }

    AntPlusCommonPcc.IRssiReceiver mRssiReceiver;
    IManufacturerAndSerialReceiver mManufacturerAndSerialReceiver;
    IVersionAndModelReceiver mVersionAndModelReceiver;

    protected AntPlusLegacyCommonPcc() {
    }

    public boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver) {
        mRssiReceiver = receiver;
        return true;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        mManufacturerAndSerialReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        mVersionAndModelReceiver = receiver;
    }
}
