/*
 * Chooses the simulated device class for the product type in the given connection parameters. Each
 * supported product type maps to one subclass. Any other type is reported through Logger.assert_
 * and, if execution continues, is simulated as a heart-rate monitor.
 */
package com.ralrevio.connector.conn.devices.sim;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.connections.params.SIMConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class SIMDeviceFactory {

    @NonNull
    public static SIMDevice create(@NonNull Context context, @NonNull SIMConnectionParams cp,
            @NonNull BaseDevice.Observer observer) {

        final ProductType productType = cp.getProductType();
        // Several power-meter product types map to different subclasses, so adding a product type
        // needs its own case here.
        switch (productType) {
            case GENERIC_HEARTRATE:
                return new SIMDeviceHrm(context, cp, observer);

            case GENERIC_BIKE_POWER:
                return new SIMDevicePwr(context, cp, observer);

            case ASSIOMA_PM:
                return new SIMDevicePwrSpdCad(context, cp, observer);

            case PIONEER_PM:
                return new SIMDevicePioneer(context, cp, observer);

            case GENERIC_FOOTPOD:
                return new SIMDeviceFoot(context, cp, observer);

            case WAHOO_RPM:
                return new SIMDeviceRpmCrank(context, cp, observer);

            case WAHOO_RPM_SPEED:
                return new SIMDeviceRpmSpeed(context, cp, observer);

            case WAHOO_BLUESC:
                return new SIMDeviceBlueSc(context, cp, observer);

            case SHIMANO_DI2:
                return new SIMDeviceDi2(context, cp, observer);

            case WAHOO_RFLKT_PLUS:
                return new SIMDeviceRflkt(context, cp, observer);

            // Unknown types still yield a working device, a heart-rate simulator, so callers never
            // get null.
            default:
                Logger.assert_(productType);
                return new SIMDeviceHrm(context, cp, observer);
        }
    }

}
