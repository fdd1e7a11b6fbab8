/*
 * Maps each product type to the set of capabilities a device of that type is expected to offer.
 * getCapabilities builds the set from the fixed table in getCapabilityTypes. It then drops three
 * capabilities whose feature flags are off and stores the result in a static map, so each product
 * type is computed once per process. All access to the map goes through the one synchronized
 * method, and every caller asking for the same type receives the same set instance.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.util.Features;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static com.ralrevio.connector.capabilities.Capability.CapabilityType.*;

public class BTLEProductCapabilityLookup {

    /**
     * Filled lazily by getCapabilities and never cleared, so a feature flag that changes after a
     * type's first lookup does not affect that type's cached set.
     */
    private static final Map<ProductType, Collection<CapabilityType>> sCachedLookup = new HashMap();

    /**
     * Static synchronized, so the check-then-put on the shared HashMap runs under the class lock
     * and two threads cannot build and store the same entry at once.
     */
    @NonNull
    public static synchronized Collection<CapabilityType> getCapabilities(@NonNull ProductType productType) {
        Collection<CapabilityType> capabilityTypes = sCachedLookup.get(productType);
        if (capabilityTypes == null) {
            // Copying the array into a HashSet gives a mutable collection, which the removals
            // below need, and folds any repeated constant into one entry.
            capabilityTypes = new HashSet<>(Arrays.asList(getCapabilityTypes(productType)));

            // Each of flags 1, 2 and 3 removes one capability when disabled, and removing a
            // capability the product never listed leaves the set unchanged; for example
            // WAHOO_TICKR_X lists ActivityControl, ActivityDownload and RunCalibration, so with
            // all three flags off its cached set has eleven entries rather than fourteen.
            if (! Features.isEnabled(1))
                capabilityTypes.remove(ActivityControl);

            if (! Features.isEnabled(2))
                capabilityTypes.remove(ActivityDownload);

            if (! Features.isEnabled(3))
                capabilityTypes.remove(RunCalibration);

            sCachedLookup.put(productType, capabilityTypes);
        }
        // The cached HashSet itself is returned, so a caller that modifies it changes what every
        // later caller for that product type receives.
        return capabilityTypes;
    }

    /**
     * The ANT+&BTLE capabilities offered by each product.
     *
     * Used to build set of capabilities offered by a device.
     */
    @NonNull
    private static CapabilityType[] getCapabilityTypes(@NonNull ProductType productType) {
        // Each call returns a fresh array, so nothing here is shared; an empty array means no
        // capabilities are expected for that product, and getCapabilities then caches an empty
        // set. Constants written as CapabilityType.X are the same values as the statically
        // imported bare names.
        switch (productType) {
            // Generic fitness equipment gets the broadest generic list, including the FE state,
            // program name, measurement and user data control point capabilities as well as
            // Heartrate.
            case GENERIC_FITNESS_EQUIPMENT:
                return new CapabilityType[] {
                        FirmwareUpgrade,
                        FirmwareVersion,
                        Connection,
                        FESensorInput,
                        DeviceInfo,
                        FEType,
                        FEState,
                        FEStateName,
                        FEProgramName,
                        FEMeasurement,
                        Heartrate,
                        FEUserDataControlPoint,
                };
            case GENERIC_HEARTRATE:
                return new CapabilityType[] {
                        Heartrate,
                };
            case GENERIC_BIKE_POWER:
            // FITIF_PM falls through to the generic power list, so both expose only BikePower.
            case FITIF_PM:
                return new CapabilityType[] {
                        BikePower,
                };
            case GENERIC_BIKE_SPEED_CADENCE:
                return new CapabilityType[] {
                        WheelRevs,
                        CrankRevs,
                };
            case GENERIC_FOOTPOD:
                return new CapabilityType[] {
                        RunDistance,
                        RunSpeed,
                        RunStepRate,
                        RunSteps,
                        RunStride,
                };
            // The separate speed-only and cadence-only generic types list nothing, unlike
            // GENERIC_BIKE_SPEED_CADENCE above, which gives WheelRevs and CrankRevs.
            case GENERIC_BIKE_SPEED:
                return new CapabilityType[] {
                };
            case GENERIC_BIKE_CADENCE:
                return new CapabilityType[] {
                };
            case GENERIC_MUSCLE_OXYGEN:
                return new CapabilityType[] {
                        HemoglobinConcentration,
                        SaturatedHemoglobin
                };
            // The three KICKR variants share most of one list: WAHOO_KICKR_SNAP adds
            // SpinDownAdvanced, and WAHOO_KICKR_CORE omits BikePower while keeping the rest.
            case WAHOO_KICKR:
                return new CapabilityType[] {
                        WheelRevs,
                        BikePower,
                        FirmwareUpgrade,
                        FirmwareVersion,
                        BikeTrainer,
                        Kickr,
                        SpinDown,
                        DeviceInfo,
                        BikeTorque,
                        Connection,
                        Battery,
                        FirmwareDebug,
                        CalibrationStatus,
                        KickrCfg,
                };
            case WAHOO_KICKR_SNAP:
                return new CapabilityType[] {
                        WheelRevs,
                        BikePower,
                        FirmwareUpgrade,
                        FirmwareVersion,
                        BikeTrainer,
                        Kickr,
                        SpinDown,
                        SpinDownAdvanced,
                        DeviceInfo,
                        BikeTorque,
                        Connection,
                        Battery,
                        FirmwareDebug,
                        CalibrationStatus,
                        KickrCfg,
                };
            case WAHOO_KICKR_CORE:
                return new CapabilityType[] {
                        WheelRevs,
                        FirmwareUpgrade,
                        FirmwareVersion,
                        BikeTrainer,
                        Kickr,
                        SpinDown,
                        DeviceInfo,
                        BikeTorque,
                        Connection,
                        Battery,
                        FirmwareDebug,
                        CalibrationStatus,
                        KickrCfg,
                };
            case WAHOO_KICKR_CLIMB:
                return new CapabilityType[] {
                        DeviceInfo,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            // WAHOO_RPM lists CrankRevs and WAHOO_RPM_SPEED further down lists WheelRevs, each
            // alongside FirmwareUpgrade and FirmwareVersion.
            case WAHOO_RPM:
                return new CapabilityType[] {
                        CrankRevs,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            case WAHOO_BLUESC:
                return new CapabilityType[] {
                        CrankRevs,
                        WheelRevs,
                };
            case WAHOO_BLUEHR:
                return new CapabilityType[] {
                        Heartrate,
                        FirmwareVersion,
                };
            // WAHOO_RFLKT_PLUS repeats this list and adds PressureCapability and
            // TemperatureCapability, while MAGELLAN_ECHO, MAGELLAN_BOISE and TIMEX_M054 below keep
            // only Rflkt and ConfirmConnection, without the firmware capabilities.
            case WAHOO_RFLKT:
                return new CapabilityType[] {
                        Rflkt,
                        ConfirmConnection,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            case WAHOO_RFLKT_PLUS:
                return new CapabilityType[] {
                        Rflkt,
                        ConfirmConnection,
                        FirmwareUpgrade,
                        FirmwareVersion,
                        PressureCapability,
                        TemperatureCapability,
                };
            case WAHOO_BALANCE:
                return new CapabilityType[] {
                };
            case WAHOO_TICKR:
                return new CapabilityType[] {
                        Heartrate,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            case MAGELLAN_ECHO:
                return new CapabilityType[] {
                        Rflkt,
                        ConfirmConnection,
                };
            case MAGELLAN_BOISE:
                return new CapabilityType[] {
                        Rflkt,
                        ConfirmConnection,
                };
            case TIMEX_M054:
                return new CapabilityType[] {
                        Rflkt,
                        ConfirmConnection,
                };
            // All four ELEMNT variants fall through to a single empty list.
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_RIVAL:
                return new CapabilityType[] {
                };
            case CASIO_STB1000:
                return new CapabilityType[] {
                };
            // STAGES_POWER, _2INPOWER, POWER2MAX_NG and TACX_NEO are also the types for which
            // BTLEConnectionParams.getAntId parses the last name token as the ANT id; ASSIOMA_PM
            // has its own digit-stripping rule there.
            case STAGES_POWER:
                return new CapabilityType[] {
                        CrankRevs,
                        BikePower,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            case CYCLEOPS_POWERCAL:
                return new CapabilityType[] {
                };
            case CYCLEOPS_POWERTAP:
                return new CapabilityType[] {
                };
            // _2INPOWER has the widest power list here, with pedal balance, contribution, dead
            // spot angles and extreme magnitudes, plus CrankLength and ManualZeroCalibration.
            case _2INPOWER:
                return new CapabilityType[] {
                        CrankLength,
                        BikePower,
                        BikePedalPowerBalance,
                        BikePedalPowerContribution,
                        BikeDeadSpotAngles,
                        BikeExtremeMagnitudes,
                        CrankRevs,
                        ManualZeroCalibration,
                };
            // WAHOO_TICKR_RUN and WAHOO_TICKR_X share the running metrics, DeviceTap and
            // RunCalibration, which getCapabilities drops when flag 3 is off; TICKR_RUN adds
            // Connection, Battery, FirmwareDebug and DeviceInfo, while TICKR_X adds CrankRevs and
            // the activity download and control capabilities.
            case WAHOO_TICKR_RUN:
                return new CapabilityType[] {
                        Heartrate,
                        FirmwareUpgrade,
                        FirmwareVersion,
                        RunCalibration,
                        RunDistance,
                        RunMotion,
                        RunSmoothness,
                        RunSpeed,
                        RunStepRate,
                        RunStride,
                        DeviceTap,
                        CapabilityType.Connection,
                        CapabilityType.Battery,
                        CapabilityType.FirmwareDebug,
                        CapabilityType.DeviceInfo,
                };
            case WAHOO_TICKR_X:
                return new CapabilityType[] {
                        Heartrate,
                        FirmwareUpgrade,
                        FirmwareVersion,
                        CapabilityType.RunCalibration,
                        CapabilityType.RunDistance,
                        CapabilityType.RunMotion,
                        CapabilityType.RunSmoothness,
                        CapabilityType.RunSpeed,
                        CapabilityType.RunStepRate,
                        CapabilityType.RunStride,
                        CrankRevs,
                        ActivityDownload,
                        ActivityControl,
                        DeviceTap,
                };
            case WAHOO_TICKR_FIT:
                return new CapabilityType[] {
                        Heartrate,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            // CATEYE_HR and the other types below that list only Heartrate carry none of the
            // firmware capabilities the TICKR types list; PEAR_HRM and MIO_GLOBAL_ALPHA list
            // nothing at all.
            case CATEYE_HR:
                return new CapabilityType[] {
                        Heartrate,
                };
            case CATEYE_CSC:
                return new CapabilityType[] {
                };
            case MI_COACH_HRM:
                return new CapabilityType[] {
                        Heartrate,
                };
            case BEETS_BLU:
                return new CapabilityType[] {
                        Heartrate,
                };
            case POWER_BEAM_PRO_BT:
                return new CapabilityType[] {
                };
            case PEAR_HRM:
                return new CapabilityType[] {
                };
            case POLAR_RUN:
                return new CapabilityType[] {
                        Heartrate,
                };
            case SMART_EASE_HR:
                return new CapabilityType[] {
                        Heartrate,
                };
            case SCOSCHE_HRM:
                return new CapabilityType[] {
                        Heartrate,
                };
            case VIIIIVA_4IIII_HRM:
                return new CapabilityType[] {
                        Heartrate,
                };
            case SCOSCHE_SPEED_CADENCE:
                return new CapabilityType[] {
                        CrankRevs,
                        WheelRevs,
                };
            // KINETIC_IN_RIDE pairs the cadence, speed, power and torque readings with SpinDown,
            // but without the firmware, battery or calibration status capabilities of the KICKR
            // lists.
            case KINETIC_IN_RIDE:
                return new CapabilityType[] {
                        CrankRevs, // cadence
                        WheelRevs, // speed
                        BikePower, // power
                        BikeTorque, // torque
                        SpinDown,
                };
            case SPREE_FITNESS_MONITOR:
                return new CapabilityType[] {
                };
            case SLEEP_RATE_HR:
                return new CapabilityType[] {
                        Heartrate,
                };
            case MIO_GLOBAL_ALPHA:
                return new CapabilityType[] {
                };
            case WAHOO_DFU:
                return new CapabilityType[] {
                };
            case NORDIC_DFU_MODE:
                return new CapabilityType[] {
                };
            case GENERIC_GEAR_SELECTION:
                return new CapabilityType[] {
                        GearSelection,
                };
            case GENERIC_TYRE_PRESSURE:
                return new CapabilityType[] {
                        TyrePressure,
                };

            // The INTERNAL_ types list nothing here; BaromConnectionParams, for one, overrides
            // getExpectedCapabilities with its own list and does not consult this table.
            case INTERNAL_GPS:
            case INTERNAL_BAROMETER:
            case INTERNAL_TEMPERATURE:
            case INTERNAL_ACCELEROMETER:
                return new CapabilityType[] {
                };

            case ANCS:
                return new CapabilityType[] {
                };
            case WAHOO_HEADWIND:
                return new CapabilityType[] {
                        CapabilityType.DeviceInfo,
                        CapabilityType.FirmwareVersion,
                        CapabilityType.Headwind,
                };
            case ASSIOMA_PM:
                return new CapabilityType[] {
                        BikePower,
                };
            case VIIIIVA_4IIII_PRECISION_PM:
                return new CapabilityType[] {
                        BikePower,
                        BikeTorque,
                        ManualZeroCalibration,
                        CrankRevs,
                };
            // POWER2MAX_NG is the only type listing BikePedalSmoothness and
            // BikeTorqueEffectiveness.
            case POWER2MAX_NG:
                return new CapabilityType[] {
                        BikePower,
                        BikePedalPowerBalance,
                        BikePedalSmoothness,
                        BikeTorqueEffectiveness,
                        CrankRevs,
                        ManualZeroCalibration,
                };
            case PIONEER_PM:
                return new CapabilityType[] {
                        BikePower,
                        PioneerPedalMonitor
                };
            case POLAR_LOOK_KEO:
                return new CapabilityType[] {
                        BikePower,
                        CrankRevs,
                };
            // SHIMANO_DI2 shares the single GearSelection capability with GENERIC_GEAR_SELECTION.
            case SHIMANO_DI2:
                return new CapabilityType[] {
                        GearSelection,
                };
            case POWERTAP_P1_LEFT:
                return new CapabilityType[] {
                        BikePower,
                        CrankRevs,
                };
            case POWERTAP_P1_RIGHT:
                return new CapabilityType[] {
                        BikePower,
                        CrankRevs,
                };
            // POWERTAP_P1S adds CrankLength to the BikePower and CrankRevs shared by
            // POWERTAP_P1_LEFT and POWERTAP_P1_RIGHT.
            case POWERTAP_P1S:
                return new CapabilityType[] {
                        BikePower,
                        CrankRevs,
                        CrankLength,
                };
            case WAHOO_RPM_SPEED:
                return new CapabilityType[] {
                        WheelRevs,
                        FirmwareUpgrade,
                        FirmwareVersion,
                };
            // TACX_NEO and ELITE_DIRETO list only WheelRevs and CrankRevs, with no BikePower.
            case TACX_NEO:
                return new CapabilityType[] {
                        WheelRevs,
                        CrankRevs,
                };
            case ELITE_DIRETO:
                return new CapabilityType[] {
                        WheelRevs,
                        CrankRevs,
                };
            // TACX_SATORI combines power, torque and pedal balance with WheelRevs, CrankRevs,
            // battery, connection and device info.
            case TACX_SATORI:
                return new CapabilityType[] {
                        CapabilityType.Battery,
                        CapabilityType.BikePedalPowerBalance,
                        CapabilityType.BikePedalPowerContribution,
                        CapabilityType.BikePower,
                        CapabilityType.BikeTorque,
                        CapabilityType.Connection,
                        CapabilityType.CrankRevs,
                        CapabilityType.DeviceInfo,
                        CapabilityType.WheelRevs,
                };
            // Any product type without its own case is passed to Logger.assert_ and gets an empty
            // list, so such a type expects no capabilities until a case is written for it.
            default:
                Logger.assert_(productType);
                return new CapabilityType[] {
                };
        }
    }

}
