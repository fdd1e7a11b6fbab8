/*
 * A plain stand-in for the ANT Android SDK (com.dsi.ant), which no package registry serves.
 * It has only the members the project calls. It makes up no radio data: messages and values
 * reach the project only from a caller that hands them to it.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in for the PCC base with the ANT+ common pages. Each subscribe keeps its receiver. */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                                             int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int softwareRevision,
                                     int supplementaryRevision, long serialNumber);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] rawDataBytes);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    /** The ANT+ common data pages, by page number. */
    public enum CommonDataPage {
        MANUFACTURER_IDENTIFICATION(80), PRODUCT_INFORMATION(81), BATTERY_STATUS(82), UNRECOGNIZED(-1);

        private final int mIntValue;

        CommonDataPage(int intValue) {
            mIntValue = intValue;
        }

        public static CommonDataPage getValueFromInt(int intValue) {
            for (CommonDataPage page : values()) {
                if (page.mIntValue == intValue) return page;
            }
            return UNRECOGNIZED;
        }
    }

    IRssiReceiver mRssiReceiver;
    IBatteryStatusReceiver mBatteryStatusReceiver;
    IManufacturerIdentificationReceiver mManufacturerIdentificationReceiver;
    IProductInformationReceiver mProductInformationReceiver;
    IManufacturerSpecificDataReceiver mManufacturerSpecificDataReceiver;

    protected AntPlusCommonPcc() {
    }

    public boolean subscribeRssiEvent(IRssiReceiver receiver) {
        mRssiReceiver = receiver;
        return true;
    }

    /**
     * The battery status receiver is kept but never called, because receiveCommonPage does not
     * read page 82.
     */
    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        mBatteryStatusReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        mManufacturerIdentificationReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        mProductInformationReceiver = receiver;
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
        mManufacturerSpecificDataReceiver = receiver;
    }

    /**
     * The plugins' side: a common data page (8 bytes) the device broadcast, read as the ANT+ common pages are laid out
     * and handed to the receiver subscribed for it. Page 80: hardware revision (byte 3), manufacturer id (bytes 4-5)
     * and model number (bytes 6-7); page 81: supplemental (byte 2) and main (byte 3) software revision, serial number
     * (bytes 4-7), little-endian. Other pages are not read.
     */
    public void receiveCommonPage(byte[] page) {
        EnumSet<EventFlag> flags = EnumSet.noneOf(EventFlag.class);
        long now = SystemClock.elapsedRealtime();
        switch (CommonDataPage.getValueFromInt(page[0] & 0xFF)) {
            case MANUFACTURER_IDENTIFICATION:
                if (mManufacturerIdentificationReceiver != null) {
                    mManufacturerIdentificationReceiver.onNewManufacturerIdentification(now, flags, page[3] & 0xFF,
                            (int) littleEndian(page, 4, 2), (int) littleEndian(page, 6, 2));
                }
                break;
            case PRODUCT_INFORMATION:
                if (mProductInformationReceiver != null) {
                    mProductInformationReceiver.onNewProductInformation(now, flags, page[3] & 0xFF, page[2] & 0xFF,
                            littleEndian(page, 4, 4));
                }
                break;
            default:
                break;
        }
    }

    private static long littleEndian(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
