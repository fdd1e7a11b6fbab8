/*
 * Translates values from the ANT plugin and ANT+ into the connector's battery and sensor-component
 * types. toBatteryLevel folds plugin battery statuses into three levels. toComponentType for a
 * sensor type dispatches on the network type and the device type. For ANT+ bike power (11) and
 * shifting (34), it uses the component index to look up the exact component. Other known device
 * types map straight to SYSTEM or UNKNOWN. Unexpected values are reported through Logger.assert_
 * and fall back to UNKNOWN. The bike-power component switch is the exception: it throws an
 * AssertionError instead.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;
import com.ralrevio.connector.pages.antplus.bikepower.ANTPlusBikePowerComponentType;
import com.ralrevio.connector.pages.antplus.shifting.ANTPlusShiftingComponentType;

class ANTDeviceUtils {

    @Nullable
    static Battery.BatteryLevel toBatteryLevel(@NonNull BatteryStatus batteryStatus) {
        switch (batteryStatus) {
            case GOOD:
            case NEW:
            case OK:
                // NEW, GOOD and OK all collapse to GOOD, so the difference between them is lost
                // here.
                return Battery.BatteryLevel.GOOD;

            case LOW:
                return Battery.BatteryLevel.LOW;

            case CRITICAL:
                return Battery.BatteryLevel.CRITICAL;

            default:
                // INVALID
                // UNRECOGNIZED
                return null;
        }
    }

    @NonNull
    static SensorComponent.ComponentType toComponentType(@NonNull ANTPlusBikePowerComponentType antPlusBikePowerComponentType) {
        switch (antPlusBikePowerComponentType) {
            case UNKNOWN:
                return SensorComponent.ComponentType.UNKNOWN;

            case LEFT_PEDAL:
                return SensorComponent.ComponentType.LEFT_PEDAL;

            case RIGHT_PEDAL:
                return SensorComponent.ComponentType.RIGHT_PEDAL;

            default:
                // Throws for any enum constant not listed. A constant added to
                // ANTPlusBikePowerComponentType needs a case here, or this call fails at runtime.
                throw new AssertionError("Unhandled Bike Power Component " + antPlusBikePowerComponentType);
        }
    }

    @NonNull
    static SensorComponent.ComponentType toComponentType(@NonNull ANTSensorType antSensorType, int componentIndex) {
        final ANTNetworkType antNetworkType = antSensorType.getANTNetworkType();
        final int deviceType = antSensorType.getDeviceType();

        switch (antNetworkType) {
            case ANT_PLUS:
                return toComponentTypeAntPlus(deviceType, componentIndex);

            case PIONEER:
                return toComponentTypePioneer(deviceType);

            case SHIMANO:
                return toComponentTypeShim(deviceType);

            default:
                // An unknown network type is reported through the assert logger and yields UNKNOWN
                // instead of throwing.
                Logger.assert_(antNetworkType);
                return SensorComponent.ComponentType.UNKNOWN;
        }
    }

    @NonNull
    private static SensorComponent.ComponentType toComponentType(@NonNull ANTPlusShiftingComponentType antPlusShiftingComponentType) {
        switch (antPlusShiftingComponentType) {
            case EXTENSION_SHIFTER_ONE:
                return SensorComponent.ComponentType.EXTENSION_SHIFTER_ONE;

            case EXTENSION_SHIFTER_TWO:
                return SensorComponent.ComponentType.EXTENSION_SHIFTER_TWO;

            case FRONT_DERAILLEUR:
                return SensorComponent.ComponentType.FRONT_DERAILLEUR;

            case LEFT_EXTENSION_SHIFTER_ONE:
                return SensorComponent.ComponentType.LEFT_EXTENSION_SHIFTER_ONE;

            case LEFT_EXTENSION_SHIFTER_TWO:
                return SensorComponent.ComponentType.LEFT_EXTENSION_SHIFTER_TWO;

            case LEFT_SHIFTER:
                return SensorComponent.ComponentType.LEFT_SHIFTER;

            case REAR_DERAILLEUR:
                return SensorComponent.ComponentType.REAR_DERAILLEUR;

            case RIGHT_EXTENSION_SHIFTER_ONE:
                return SensorComponent.ComponentType.RIGHT_EXTENSION_SHIFTER_ONE;

            case RIGHT_EXTENSION_SHIFTER_TWO:
                return SensorComponent.ComponentType.RIGHT_EXTENSION_SHIFTER_TWO;

            case RIGHT_SHIFTER:
                return SensorComponent.ComponentType.RIGHT_SHIFTER;

            case SYSTEM:
                return SensorComponent.ComponentType.SYSTEM;

            case UNKNOWN:
                return SensorComponent.ComponentType.UNKNOWN;

            default:
                // Any shifting constant not listed is reported and treated as UNKNOWN.
                Logger.assert_(antPlusShiftingComponentType);
                return SensorComponent.ComponentType.UNKNOWN;
        }
    }

    @NonNull
    private static SensorComponent.ComponentType toComponentTypeAntPlus(int deviceType, int componentIndex) {
        switch (deviceType) {
            case 11:
                // Bike power: the component index selects the power component
                ANTPlusBikePowerComponentType componentType = ANTPlusBikePowerComponentType.fromCode(componentIndex);
                if (componentType != null) {
                    return toComponentType(componentType);
                }
                return SensorComponent.ComponentType.UNKNOWN;

            case 31:
            case 48:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
                // For these device types the component index is ignored, and the whole sensor
                // counts as SYSTEM.
                return SensorComponent.ComponentType.SYSTEM;

            case 34:
                // Shifting: the component index selects the shifting component
                final ANTPlusShiftingComponentType shiftingComponentType = ANTPlusShiftingComponentType.fromCode(componentIndex);
                if (shiftingComponentType != null) {
                    return toComponentType(shiftingComponentType);
                }
                return SensorComponent.ComponentType.UNKNOWN;

            case 17:
            case 65535:
                // These types are known and quietly map to UNKNOWN. Unlisted types fall through to
                // the assert below.
                return SensorComponent.ComponentType.UNKNOWN;

            default:
                // A new ANT+ device type must be added above, or each battery event from that
                // sensor triggers this assert.
                Logger.assert_(deviceType);
                return SensorComponent.ComponentType.UNKNOWN;
        }
    }

    @NonNull
    private static SensorComponent.ComponentType toComponentTypeShim(int deviceType) {
        switch (deviceType) {
            case 1:
                // On the Shimano network, only device type 1 is treated as a whole-system
                // component.
                return SensorComponent.ComponentType.SYSTEM;

            case 65535:
                return SensorComponent.ComponentType.UNKNOWN;

            default:
                Logger.assert_(deviceType);
                return SensorComponent.ComponentType.UNKNOWN;
        }
    }

    @NonNull
    private static SensorComponent.ComponentType toComponentTypePioneer(int deviceType) {
        switch (deviceType) {
            case 255:
                // On the Pioneer network, 255 maps quietly to UNKNOWN and 64 and 65 map to SYSTEM;
                // anything else is reported.
                return SensorComponent.ComponentType.UNKNOWN;

            case 64:
            case 65:
                return SensorComponent.ComponentType.SYSTEM;

            default:
                Logger.assert_(deviceType);
                return SensorComponent.ComponentType.UNKNOWN;
        }
    }

}
