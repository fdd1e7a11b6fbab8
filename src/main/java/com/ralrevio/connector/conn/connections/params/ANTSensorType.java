/*
 * Describes the ANT sensor kinds the connector handles and converts each one to and from the other
 * identifiers in use. Those forms are the ANT network, the numeric device type, the ANT+ plugin
 * DeviceType, the connector SensorType, the ProductType, a string key and a short label. Instance
 * methods turn a constant into one of these forms through switch statements. The static from*
 * methods go the other way and return null for any input they do not map. A numeric device type is
 * only meaningful together with its network, because fromDeviceType chooses the decoding table by
 * network first. All capability queries derive from getExpectedCapabilities.
 */
package com.ralrevio.connector.conn.connections.params;

import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.BIKE_CADENCE;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.BIKE_POWER;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.BIKE_SPEED;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.FITNESS_EQUIP;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.FOOTPOD;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.GEAR_SELECTION;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.HEARTRATE;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN;
import static com.ralrevio.connector.HardwareConnectorTypes.SensorType.TYRE_PRESSURE;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.Battery;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.BikePower;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.CrankRevs;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.DeviceInfo;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.GearSelection;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.Heartrate;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.HemoglobinConcentration;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.PioneerPedalMonitor;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.RunSteps;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.SaturatedHemoglobin;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.SessionStateControlPoint;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.TyrePressure;
import static com.ralrevio.connector.capabilities.Capability.CapabilityType.WheelRevs;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.ralrevio.common.log.Log;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.conn.stacks.ant.ANTNetworkType;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/**
 * Every per-constant switch below lists all thirteen constants, so their default branches are
 * reached only by a constant that a switch does not list; such a branch calls Logger.assert_ and
 * returns a fallback value instead of throwing.
 */
public enum ANTSensorType {

    // ANT+ standard devices
    ANTPLUS_BIKE_CADENCE, ANTPLUS_BIKE_POWER, ANTPLUS_BIKE_SPEED, ANTPLUS_COMBINED_BIKE_SPEED_CADENCE,
    ANTPLUS_HEART_RATE, ANTPLUS_STRIDE, ANTPLUS_FITNESS_EQUIPMENT, ANTPLUS_MUSCLE_OXYGEN, ANTPLUS_SHIFTING,
    ANTPLUS_TYRE_PRESSURE,

    // Shimano Di2
    SHIMANO_DI2,

    // Pioneer Pedal Monitor
    ANT_PIONEER_PM_L, ANT_PIONEER_PM_R;

    /**
     * Log tag used when the numeric from* decoders reject a device type.
     */
    @NonNull
    private static final String TAG = ANTSensorType.class.getSimpleName();

    /**
     * Cached once because values() builds a new array on every call, and fromKey scans this array
     * on each lookup.
     */
    @NonNull
    public static final ANTSensorType[] VALUES = values();

    /**
     * Groups constants by the ANT network they use. This value selects the decoding table in
     * fromDeviceType, and getNetworkType derives the connector-wide network from it.
     */
    @NonNull
    public ANTNetworkType getANTNetworkType() {
        switch (this) {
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
                return ANTNetworkType.ANT_PLUS;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return ANTNetworkType.PIONEER;
            case SHIMANO_DI2:
                return ANTNetworkType.SHIMANO;
            default:
                Logger.assert_(this);
                return ANTNetworkType.ANT_PLUS;
        }
    }

    /**
     * Numeric device type within the constant's own ANT network. Each value is the one its
     * network's decoder maps back to the same constant. For example, ANTPLUS_HEART_RATE gives
     * ANT_PLUS and 120, and fromDeviceType(ANT_PLUS, 120) returns ANTPLUS_HEART_RATE. Likewise,
     * SHIMANO_DI2 gives SHIMANO and 1, which decode back to SHIMANO_DI2.
     */
    public int getDeviceType() {
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return 122;
            case ANTPLUS_BIKE_POWER:
                return 11;
            case ANTPLUS_BIKE_SPEED:
                return 123;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return 121;
            case ANTPLUS_HEART_RATE:
                return 120;
            case ANTPLUS_STRIDE:
                return 124;
            case SHIMANO_DI2:
                return 1;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return 17;
            case ANTPLUS_MUSCLE_OXYGEN:
                return 31;
            case ANTPLUS_SHIFTING:
                return 34;
            case ANTPLUS_TYRE_PRESSURE:
                return 48;
            case ANT_PIONEER_PM_L:
                return 65;
            case ANT_PIONEER_PM_R:
                return 64;
            // Fallback of 0, which none of the decoders below maps to a constant.
            default:
                Logger.assert_(this);
                return 0;
        }
    }

    /**
     * Builds a new EnumSet on every call, so callers may change the returned set without affecting
     * other callers. The Possible and Required views and every isXxxCapability check share this
     * one table.
     */
    @NonNull
    public Set<CapabilityType> getExpectedCapabilities() {
        Set<CapabilityType> types = EnumSet.noneOf(CapabilityType.class);
        // Added before the switch, so every constant's set holds at least DeviceInfo. For example,
        // ANTPLUS_COMBINED_BIKE_SPEED_CADENCE yields {DeviceInfo, CrankRevs, WheelRevs}.
        types.add(DeviceInfo);

        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                types.add(CrankRevs);
                break;
            case ANTPLUS_BIKE_POWER:
                types.add(BikePower);
                break;
            case ANTPLUS_BIKE_SPEED:
                types.add(WheelRevs);
                break;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                types.add(CrankRevs);
                types.add(WheelRevs);
                break;
            case ANTPLUS_HEART_RATE:
                types.add(Heartrate);
                break;
            case ANTPLUS_STRIDE:
                types.add(RunSteps);
                break;
            case SHIMANO_DI2:
                types.add(Battery);
                types.add(GearSelection);
                break;
            // Fitness equipment gets no capability beyond DeviceInfo.
            case ANTPLUS_FITNESS_EQUIPMENT:
                break;
            case ANTPLUS_MUSCLE_OXYGEN:
                types.add(SaturatedHemoglobin);
                types.add(HemoglobinConcentration);
                types.add(SessionStateControlPoint);
                break;
            // Expects the same capabilities as SHIMANO_DI2, although the two differ in network and
            // product type.
            case ANTPLUS_SHIFTING:
                types.add(Battery);
                types.add(GearSelection);
                break;
            case ANTPLUS_TYRE_PRESSURE:
                types.add(TyrePressure);
                break;
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                types.add(PioneerPedalMonitor);
                break;
            default:
                break;
        }

        return types;
    }

    /**
     * Same result as getProductType for every constant.
     */
    @NonNull
    public ProductType getGenericProductType() {
        return getProductType();
    }

    /**
     * Both Pioneer sides map to a single PIONEER_PM product, so the product type alone does not
     * tell left from right.
     */
    @NonNull
    public ProductType getProductType() {
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return ProductType.GENERIC_BIKE_CADENCE;
            case ANTPLUS_BIKE_POWER:
                return ProductType.GENERIC_BIKE_POWER;
            case ANTPLUS_BIKE_SPEED:
                return ProductType.GENERIC_BIKE_SPEED;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return ProductType.GENERIC_BIKE_SPEED_CADENCE;
            case ANTPLUS_HEART_RATE:
                return ProductType.GENERIC_HEARTRATE;
            case ANTPLUS_STRIDE:
                return ProductType.GENERIC_FOOTPOD;
            case SHIMANO_DI2:
                return ProductType.SHIMANO_DI2;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return ProductType.GENERIC_FITNESS_EQUIPMENT;
            case ANTPLUS_MUSCLE_OXYGEN:
                return ProductType.GENERIC_MUSCLE_OXYGEN;
            case ANTPLUS_SHIFTING:
                return ProductType.GENERIC_GEAR_SELECTION;
            case ANTPLUS_TYRE_PRESSURE:
                return ProductType.GENERIC_TYRE_PRESSURE;
            case ANT_PIONEER_PM_R:
            case ANT_PIONEER_PM_L:
                return ProductType.PIONEER_PM;
            // Falls back to GENERIC_HEARTRATE so that the @NonNull contract holds.
            default:
                Logger.assert_(this);
                return ProductType.GENERIC_HEARTRATE;
        }
    }

    /**
     * String identifier for the constant, used by fromKey for lookup. Each constant has a distinct
     * key, so fromKey(c.getKey()) returns c for every constant. The keys do not always match the
     * constant names; for example, ANTPLUS_STRIDE gives "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR".
     */
    @NonNull
    public String getKey() {
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return "ANTPLUS_BIKE_CADENCE_SENSOR";
            case ANTPLUS_BIKE_POWER:
                return "ANTPLUS_BIKE_POWER_SENSOR";
            case ANTPLUS_BIKE_SPEED:
                return "ANTPLUS_BIKE_SPEED_SENSOR";
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "ANTPLUS_COMBINED_BIKE_SPEED_CADENCE_SENSOR";
            case ANTPLUS_HEART_RATE:
                return "ANTPLUS_HEART_RATE_SENSOR";
            case ANTPLUS_STRIDE:
                return "ANTPLUS_STRIDE_SPEED_DISTANCE_MONITOR";
            case SHIMANO_DI2:
                return "SHIMANO_DI2_SENSOR";
            case ANTPLUS_FITNESS_EQUIPMENT:
                return "ANTPLUS_FITNESS_EQUIPMENT";
            case ANTPLUS_MUSCLE_OXYGEN:
                return "ANTPLUS_MUSCLE_OXYGEN_SENSOR";
            case ANTPLUS_SHIFTING:
                return "ANTPLUS_SHIFTING_SENSOR";
            case ANTPLUS_TYRE_PRESSURE:
                return "ANTPLUS_TYRE_PRESSURE";
            case ANT_PIONEER_PM_L:
                return "ANT_PIONEER_PM_L";
            case ANT_PIONEER_PM_R:
                return "ANT_PIONEER_PM_R";
            // The empty string returned here matches no constant in fromKey.
            default:
                Logger.assert_(this);
                return "";
        }
    }

    /**
     * Delegates to the ANT network type, so for example both Pioneer constants share whatever
     * network PIONEER reports.
     */
    @NonNull
    public NetworkType getNetworkType() {
        return getANTNetworkType().getNetworkType();
    }

    /**
     * Returns a new, empty, mutable set on every call, which agrees with isOptionalCapability
     * always returning false.
     */
    public Set<CapabilityType> getOptionalCapabilityTypes() {
        return new HashSet<>();
    }

    /**
     * Possible capabilities are the same set as the expected ones, with no optional extras.
     */
    public Set<CapabilityType> getPossibleCapabilityTypes() {
        return getExpectedCapabilities();
    }

    /**
     * Required capabilities are also the same set as the expected ones, so required, possible and
     * expected never differ.
     */
    @NonNull
    public Set<CapabilityType> getRequiredCapabilityTypes() {
        return getExpectedCapabilities();
    }

    /**
     * Several constants share one SensorType, so this mapping does not reverse uniquely.
     * fromSensorType(BIKE_POWER) returns ANTPLUS_BIKE_POWER, never a Pioneer constant.
     * fromSensorType(GEAR_SELECTION) returns ANTPLUS_SHIFTING, never SHIMANO_DI2.
     */
    @NonNull
    public SensorType getSensorType() {
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return BIKE_CADENCE;
            case ANTPLUS_BIKE_SPEED:
                return BIKE_SPEED;
            case ANTPLUS_BIKE_POWER:
            case ANT_PIONEER_PM_L:
            case ANT_PIONEER_PM_R:
                return BIKE_POWER;
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return BIKE_SPEED_CADENCE;
            case ANTPLUS_STRIDE:
                return FOOTPOD;
            case ANTPLUS_HEART_RATE:
                return HEARTRATE;
            case SHIMANO_DI2:
            case ANTPLUS_SHIFTING:
                return GEAR_SELECTION;
            case ANTPLUS_FITNESS_EQUIPMENT:
                return FITNESS_EQUIP;
            case ANTPLUS_MUSCLE_OXYGEN:
                return MUSCLE_OXYGEN;
            case ANTPLUS_TYRE_PRESSURE:
                return TYRE_PRESSURE;
            // Falls back to HEARTRATE so that the @NonNull contract holds.
            default:
                Logger.assert_(this);
                return HEARTRATE;
        }
    }

    /**
     * Short label per constant. The two Pioneer sides get distinct labels, "PIONEER-L" and
     * "PIONEER-R".
     */
    @NonNull
    public String getShortName() {
        switch (this) {
            case ANTPLUS_BIKE_CADENCE:
                return "CAD";
            case ANTPLUS_BIKE_POWER:
                return "PM";
            case ANTPLUS_BIKE_SPEED:
                return "SPD";
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return "SPD_CAD";
            case ANTPLUS_HEART_RATE:
                return "HRM";
            case ANTPLUS_STRIDE:
                return "FOOT";
            case SHIMANO_DI2:
                return "DI2";
            case ANTPLUS_FITNESS_EQUIPMENT:
                return "FE";
            case ANTPLUS_MUSCLE_OXYGEN:
                return "MOXY";
            case ANTPLUS_SHIFTING:
                return "SHIFT";
            case ANTPLUS_TYRE_PRESSURE:
                return "TYRE";
            case ANT_PIONEER_PM_L:
                return "PIONEER-L";
            case ANT_PIONEER_PM_R:
                return "PIONEER-R";
            default:
                Logger.assert_(this);
                return "ERR";
        }
    }

    /**
     * Instance form of the null-safe static check at the end of the enum.
     */
    public boolean isBikeSpeedOrCadenceSensor() {
        return isBikeSpeedOrCadenceSensor(this);
    }

    /**
     * Builds a new set on each call; callers checking many types in a loop repeat that work every
     * time.
     */
    public boolean isExpectedCapability(@NonNull CapabilityType type) {
        return getExpectedCapabilities().contains(type);
    }

    /**
     * Always false, because the optional set is always empty.
     */
    public boolean isOptionalCapability(@NonNull CapabilityType type) {
        return false;
    }

    public boolean isPossibleCapability(@NonNull CapabilityType type) {
        return isExpectedCapability(type);
    }

    /**
     * Same check as isExpectedCapability, since the required and expected sets are identical.
     */
    public boolean isRequiredCapability(@NonNull CapabilityType type) {
        return getExpectedCapabilities().contains(type);
    }

    /**
     * Depends on the expected set being non-empty. Because DeviceInfo is added for every constant,
     * this returns true for each constant, including ANTPLUS_FITNESS_EQUIPMENT.
     */
    public boolean isSupported() {
        return !getExpectedCapabilities().isEmpty();
    }

    /**
     * Decodes a numeric device type only from the ANT_PLUS table, reversing getDeviceType for the
     * ten ANT+ constants. Any other number returns null after a warning. For example, 64 gives
     * null here even though the Pioneer decoder maps it.
     */
    @Nullable
    public static ANTSensorType fromANTDeviceTypeAntPlus(int devType) {
        switch (devType) {
            case 11:
                return ANTPLUS_BIKE_POWER;
            case 120:
                return ANTPLUS_HEART_RATE;
            case 121:
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
            case 122:
                return ANTPLUS_BIKE_CADENCE;
            case 123:
                return ANTPLUS_BIKE_SPEED;
            case 124:
                return ANTPLUS_STRIDE;
            case 17:
                return ANTPLUS_FITNESS_EQUIPMENT;
            case 31:
                return ANTPLUS_MUSCLE_OXYGEN;
            case 34:
                return ANTPLUS_SHIFTING;
            case 48:
                return ANTPLUS_TYRE_PRESSURE;
            // 0xffff is logged as "unknown" rather than "invalid", but both paths return null.
            case 0xffff:
                Log.w(TAG, "fromANTDeviceTypeAntPlus unknown", devType);
                return null;
            default:
                Log.w(TAG, "fromANTDeviceTypeAntPlus invalid", devType);
                return null;
        }
    }

    /**
     * Decodes only the PIONEER table: 64 gives the right pedal and 65 the left, matching
     * getDeviceType. Here 255, not 0xffff, takes the "unknown" log line.
     */
    @Nullable
    public static ANTSensorType fromANTDeviceTypeAntPioneer(int devType) {
        switch (devType) {
            case 64:
                return ANT_PIONEER_PM_R;
            case 65:
                return ANT_PIONEER_PM_L;
            case 255:
                Log.w(TAG, "fromANTDeviceTypeAntPioneer unknown", devType);
                return null;
            default:
                Log.w(TAG, "fromANTDeviceTypeAntPioneer invalid", devType);
                return null;
        }
    }

    /**
     * Decodes only the SHIMANO table: 1 gives SHIMANO_DI2, and every other number returns null
     * after a warning.
     */
    @Nullable
    public static ANTSensorType fromANTDeviceTypeShim(int devType) {
        switch (devType) {
            case 1:
                return SHIMANO_DI2;
            case 0xffff:
                Log.w(TAG, "fromANTDeviceTypeShim unknown", devType);
                return null;
            default:
                Log.w(TAG, "fromANTDeviceTypeShim invalid", devType);
                return null;
        }
    }

    /**
     * Maps the ANT+ plugin's DeviceType enum and covers only seven kinds. Muscle oxygen, shifting,
     * tyre pressure and the Pioneer and Shimano constants have no DeviceType branch here.
     */
    @Nullable
    public static ANTSensorType fromAntPlusDeviceType(@NonNull DeviceType devType) {
        switch (devType) {
            case BIKE_CADENCE:
                return ANTPLUS_BIKE_CADENCE;
            case BIKE_POWER:
                return ANTPLUS_BIKE_POWER;
            case BIKE_SPD:
                return ANTPLUS_BIKE_SPEED;
            case BIKE_SPDCAD:
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
            case HEARTRATE:
                return ANTPLUS_HEART_RATE;
            case STRIDE_SDM:
                return ANTPLUS_STRIDE;
            case FITNESS_EQUIPMENT:
                return ANTPLUS_FITNESS_EQUIPMENT;

            // These DeviceType values are known but have no ANT sensor constant here, so they
            // return null quietly. Any value listed in neither group reaches the default and
            // triggers Logger.assert_.
            case BLOOD_PRESSURE:
            case ENVIRONMENT:
            case WEIGHT_SCALE:
            case GEOCACHE:
            case CONTROLLABLE_DEVICE:
            case UNKNOWN:
                return null;
            default:
                Logger.assert_(devType);
                return null;
        }
    }

    /**
     * Reverses the pair (getANTNetworkType, getDeviceType) by choosing the per-network decoder.
     * Passing a number with the wrong network gives null. For example, (SHIMANO, 120) returns null
     * even though (ANT_PLUS, 120) gives ANTPLUS_HEART_RATE.
     */
    @Nullable
    public static ANTSensorType fromDeviceType(@NonNull ANTNetworkType network, int devType) {
        switch (network) {
            case PIONEER:
                return fromANTDeviceTypeAntPioneer(devType);
            case ANT_PLUS:
                return fromANTDeviceTypeAntPlus(devType);
            case SHIMANO:
                return fromANTDeviceTypeShim(devType);
            default:
                Logger.assert_(network);
                return null;
        }
    }

    /**
     * Linear scan over the cached VALUES, returning the first constant whose key equals the
     * argument. An unmatched or empty key returns null.
     */
    @Nullable
    public static ANTSensorType fromKey(@NonNull String componentKey) {
        for (ANTSensorType candidate : VALUES) {
            if (candidate.getKey().equals(componentKey)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Always picks an ANT+ constant for a shared SensorType, so Pioneer and Shimano constants are
     * never returned. Sensor kinds with no ANT counterpart, such as GPS, return null without
     * asserting.
     */
    @Nullable
    public static ANTSensorType fromSensorType(@NonNull SensorType sensorType) {
        switch (sensorType) {
            case ACCEL:
            case BAROM:
            case ANCS:
            case BOLT:
            case DFU:
            case DISPLAY:
            case GPS:
            case TEMP:
            case HEADWIND:
                return null;
            case BIKE_CADENCE:
                return ANTPLUS_BIKE_CADENCE;
            case BIKE_POWER:
                return ANTPLUS_BIKE_POWER;
            case BIKE_SPEED:
                return ANTPLUS_BIKE_SPEED;
            case BIKE_SPEED_CADENCE:
                return ANTPLUS_COMBINED_BIKE_SPEED_CADENCE;
            case FITNESS_EQUIP:
                return ANTPLUS_FITNESS_EQUIPMENT;
            case FOOTPOD:
                return ANTPLUS_STRIDE;
            case HEARTRATE:
                return ANTPLUS_HEART_RATE;
            case MUSCLE_OXYGEN:
                return ANTPLUS_MUSCLE_OXYGEN;
            case GEAR_SELECTION:
                return ANTPLUS_SHIFTING;
            case TYRE_PRESSURE:
                return ANTPLUS_TYRE_PRESSURE;

            // Unlisted SensorType values trigger Logger.assert_ with the value's name and then
            // return null.
            default:
                Logger.assert_(sensorType.name());
                return null;
        }
    }

    /**
     * Null-safe: a null sensor counts as neither speed nor cadence. Only separate speed, separate
     * cadence and combined speed-cadence return true.
     */
    public static boolean isBikeSpeedOrCadenceSensor(@Nullable ANTSensorType antSensorType) {
        if (antSensorType == null) {
            return false;
        }
        switch (antSensorType) {
            case ANTPLUS_BIKE_SPEED:
            case ANTPLUS_BIKE_CADENCE:
            case ANTPLUS_COMBINED_BIKE_SPEED_CADENCE:
                return true;
            default:
                return false;
        }
    }

}
