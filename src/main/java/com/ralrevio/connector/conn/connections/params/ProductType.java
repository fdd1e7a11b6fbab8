/*
 * Lists known sensor products, each with a numeric code and zero or more regular expressions for
 * the names devices advertise. A static block fills a code-to-constant table at class load and
 * fails with AssertionError if two constants share a code. fromCode uses that table, and fromName
 * tests names against the patterns in declaration order. fromSensorType and getSensorType map
 * between products and sensor types, and the is... methods group related products.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;

/**
 * It is often useful to know what product has been connected too,
 * For example there are specific capabilities and characteristics which
 * are common to all products of a particular type.
 */
public enum ProductType {
    /**
     * The first argument is the unique code used by fromCode; the rest are name patterns for
     * fromName. String.matches must match the whole name, so an anchored pattern accepts exactly
     * the text given.
     */
    BEETS_BLU(0, "^Beets BLU HRM1$"),

    CASIO_STB1000(1, "^CASIO STB-1000 $"),

    CATEYE_CSC(2, "^CATEYE_CSC$"),

    CATEYE_HR(3, "^CATEYE_HRM$"),

    CYCLEOPS_POWERCAL(4, "^PowerCal$"),

    CYCLEOPS_POWERTAP(5, "^powertap$"),

    KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),

    MAGELLAN_BOISE(7, "^Boise$"),

    MAGELLAN_ECHO(8, "^Echo$"),

    MI_COACH_HRM(9, "^miCoach HRM$"),

    MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),

    /**
     * A device in Nordic DFU mode
     */
    NORDIC_DFU_MODE(11),

    PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),

    POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),

    POWER_BEAM_PRO_BT(14, "^powerbeam$"),

    SCOSCHE_HRM(15, "^Scosche HRM"),

    SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),

    SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),

    SMART_EASE_HR(18, "^Smart Ease HR Strap$"),

    SPREE_FITNESS_MONITOR(19, "^Spree$"),

    /**
     * Whole-name matching applies here too: the unanchored first pattern accepts only the exact
     * name "stages_power_meter", and the second accepts "Stages" with an optional suffix of up to
     * five digits or spaces.
     */
    STAGES_POWER(20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),

    TACX_SATORI(21, "^Tacx Satori"),

    TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),

    VIIIIVA_4IIII_HRM(23, "^Viiiiva[0-9a-fA-F]{4}$"),

    WAHOO_BALANCE(24, "^Wahoo Scale.*"),

    WAHOO_BLUEHR(25, "^Wahoo HRM.*"),

    /**
     * Device name is "Wahoo BlueSC", "Wahoo BlueSC 1234"
     */
    WAHOO_BLUESC(26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),

    /**
     * Device name is "ELEMNT 1234" or "ELEMNT 123456"
     */
    WAHOO_ELEMNT(27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),
    /**
     * Codes do not follow declaration order and have gaps (no constant uses 62), so a code says
     * nothing about a constant's position in VALUES.
     */
    WAHOO_ELEMNT_MINI(55, "^ELEMNT MINI [0-9a-fA-F]{4}", "^ELEMNT MINI [0-9a-fA-F]{6}"),
    WAHOO_ELEMNT_BOLT(56, "^ELEMNT BOLT [0-9a-fA-F]{4}", "^ELEMNT BOLT [0-9a-fA-F]{6}"),
    WAHOO_ELEMNT_RIVAL(60, "^ELEMNT RIVAL [0-9a-fA-F]{6}"),

    WAHOO_KICKR(28, "^Wahoo KICKR [0-9a-fA-F]{4,5}$", "^Wahoo KICKR$"),
    WAHOO_KICKR_SNAP(46, "^KICKR SNAP [0-9a-fA-F]{4}$"),

    WAHOO_RFLKT(29, "^RFLKT$"),

    WAHOO_RFLKT_PLUS(30, "^RFLKT\\+$"),

    WAHOO_RPM(31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
    WAHOO_TICKR(32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),

    WAHOO_TICKR_RUN(33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_X(34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),
    WAHOO_TICKR_FIT(63, "^TICKR FIT [0-9a-fA-F]{4}$"),

    /**
     * Constants without patterns get an empty regex array, so fromName never returns them; they
     * are reached through fromCode or fromSensorType.
     */
    GENERIC_BIKE_CADENCE(35),
    GENERIC_BIKE_POWER(36),
    GENERIC_BIKE_SPEED(37),
    GENERIC_BIKE_SPEED_CADENCE(38),
    GENERIC_FOOTPOD(39),
    GENERIC_HEARTRATE(40),
    GENERIC_FITNESS_EQUIPMENT(47),
    GENERIC_GEAR_SELECTION(50),
    GENERIC_MUSCLE_OXYGEN(49),
    GENERIC_TYRE_PRESSURE(68),

    SHIMANO_DI2(48),

    INTERNAL_ACCELEROMETER(41),
    INTERNAL_BAROMETER(42),
    INTERNAL_GPS(43),
    INTERNAL_TEMPERATURE(44),

    ANCS(45),

    WAHOO_RPM_SPEED(51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),

    POWERTAP_P1_RIGHT(52, "^powertap P1.R$"),

    POWERTAP_P1_LEFT(53, "^powertap P1.L$"),

    POLAR_LOOK_KEO(54, "^Polar PWR [0-9a-fA-F]{8}$"),

    WAHOO_DFU(57), // Wahoo device in DFU mode

    _2INPOWER(58, "^2INpower_[0-9]*$"),

    POWER2MAX_NG(59, "^P2M NG [0-9]*$", "^P2M_NG [0-9]*$"),

    POWERTAP_P1S(61, "^powertap P1.S$"),

    VIIIIVA_4IIII_PRECISION_PM(64, "^PRECISION$"),

    WAHOO_KICKR_CLIMB(65, "^KICKR CLIMB [0-9a-fA-F]{4}$"),

    /**
     * The capture groups do not change what matches: the name needs "ASSIOMA", optional digits,
     * then one of L, R or U, as in "ASSIOMA12L".
     */
    ASSIOMA_PM(66, "^ASSIOMA([0-9]*)([LRU])$"),

    TACX_NEO(67, "^Tacx Neo [0-9]*$"),

    ELITE_DIRETO(69, "^DI$"),

    WAHOO_HEADWIND(70, "^HEADWIND [0-9a-fA-F]{4}$"),

    WAHOO_KICKR_CORE(71, "^KICKR CORE [0-9a-fA-F]{4}$"),

    /**
     * Because the whole name must match, this accepts "Fitif Power" or "Fitif Power!" and nothing
     * longer.
     */
    FITIF_PM(72, "^Fitif Power!?"),

    PIONEER_PM(73),


    ;

    /**
     * Cached because each values() call returns a new array; fromName and the static block iterate
     * over it.
     */
    @NonNull
    public final static ProductType[] VALUES = values();

    /**
     * Filled in the static block rather than the constructor, because enum constructors run before
     * the enum's static fields are initialized.
     */
    @NonNull
    private static SparseArray<ProductType> CODE_LOOKUP = new SparseArray<>();

    private final int code;

    @NonNull
    private final String[] regex;

    /**
     * With no patterns given, varargs supplies an empty array, so regex is never null.
     */
    ProductType(int code, @NonNull String... regex) {
        this.code = code;
        this.regex = regex;
    }

    static {
        for (ProductType productType : VALUES) {
            // Any constant added with a code already in use makes class loading fail here.
            if (CODE_LOOKUP.indexOfKey(productType.code) >= 0)
                throw new AssertionError("Non unique code");
            CODE_LOOKUP.put(productType.code, productType);
        }
    }

    public int getCode() {
        return code;
    }

    public boolean isElemnt() {
        switch (this) {
            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_RIVAL:
                return true;
            default:
                return false;
        }
    }

    public boolean isGeneric() {
        switch (this) {
            case GENERIC_BIKE_CADENCE:
            case GENERIC_BIKE_POWER:
            case GENERIC_BIKE_SPEED:
            case GENERIC_BIKE_SPEED_CADENCE:
            case GENERIC_FOOTPOD:
            case GENERIC_HEARTRATE:
            case GENERIC_GEAR_SELECTION:
            case GENERIC_MUSCLE_OXYGEN:
            case GENERIC_FITNESS_EQUIPMENT:
            case GENERIC_TYRE_PRESSURE:
                return true;
            default:
                return false;
        }
    }

    public boolean isKickr() {
        switch (this) {
            case WAHOO_KICKR:
            case WAHOO_KICKR_SNAP:
            case WAHOO_KICKR_CORE:
                return true;
            default:
                return false;
        }
    }

    public boolean isRflkt() {
        switch (this) {
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
                return true;
            default:
                return false;
        }
    }

    public boolean isTickr() {
        switch (this) {
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_X:
            case WAHOO_TICKR_FIT:
                return true;
            default:
                return false;
        }
    }

    public boolean isTrainer() {
        switch (this) {
            case GENERIC_FITNESS_EQUIPMENT:
            case WAHOO_KICKR:
            case WAHOO_KICKR_SNAP:
            case WAHOO_KICKR_CORE:
            case TACX_NEO:
            case TACX_SATORI:
            case ELITE_DIRETO:
                return true;
            default:
                return false;
        }
    }

    public boolean isWallPowered() {
        // True for the three KICKR models (see isKickr) and for KICKR CLIMB.
        return this == WAHOO_KICKR_CLIMB || isKickr();
    }

    @Nullable
    public static ProductType fromCode(int code) {
        // Returns null for a code no constant has, such as 62.
        return CODE_LOOKUP.get(code);
    }

    /**
     * @param name device name
     * @return The {@link ProductType} for the name given or null if no match
     */
    @Nullable
    public static ProductType fromName(String name) {
        // A null name returns null. Otherwise the first constant in declaration order with a
        // matching pattern wins, so a name matching two constants resolves to the one declared
        // earlier. Example: "Wahoo BlueSC 1A2B" matches the first WAHOO_BLUESC pattern and returns
        // there.
        if (name != null) {
            for (ProductType productType : VALUES) {
                if (productType.regex.length != 0) {
                    for (String regex : productType.regex) {
                        if (name.matches(regex)) {
                            return productType;
                        }
                    }
                }
            }
        }
        return null;
    }

    @NonNull
    static ProductType fromSensorType(@NonNull HardwareConnectorTypes.SensorType sensorType) {
        // Maps a sensor type to its generic or internal product. This is not the exact inverse of
        // getSensorType: BOLT maps to WAHOO_ELEMNT, whose getSensorType is DISPLAY.
        switch (sensorType) {
            case BIKE_CADENCE:
                return GENERIC_BIKE_CADENCE;
            case BIKE_POWER:
                return GENERIC_BIKE_POWER;
            case BIKE_SPEED:
                return GENERIC_BIKE_SPEED;
            case BIKE_SPEED_CADENCE:
                return GENERIC_BIKE_SPEED_CADENCE;
            case BOLT:
                return WAHOO_ELEMNT;
            case FOOTPOD:
                return GENERIC_FOOTPOD;
            case HEARTRATE:
                return GENERIC_HEARTRATE;
            case MUSCLE_OXYGEN:
                return GENERIC_MUSCLE_OXYGEN;
            case TYRE_PRESSURE:
                return GENERIC_TYRE_PRESSURE;
            case FITNESS_EQUIP:
                return GENERIC_FITNESS_EQUIPMENT;
            case GEAR_SELECTION:
                return GENERIC_GEAR_SELECTION;

            case BAROM:
                return INTERNAL_BAROMETER;
            case TEMP:
                return INTERNAL_TEMPERATURE;
            case GPS:
                return INTERNAL_GPS;

            case DISPLAY:
                return WAHOO_RFLKT;

            case ACCEL:
                return INTERNAL_ACCELEROMETER;

            case ANCS:
                return ANCS;

            case DFU:
                return WAHOO_DFU;

            case HEADWIND:
                return WAHOO_HEADWIND;

            default:
                // Any sensor type without a case is logged through Logger.assert_ with its name,
                // and INTERNAL_GPS is returned, so the result is non-null even then.
                Logger.assert_(sensorType.name());
                return INTERNAL_GPS;
        }
    }

    @Nullable
    public HardwareConnectorTypes.SensorType getSensorType() {
        // Every constant declared here has a case. The lines after the switch run only for a
        // constant added without one; there it is logged and null is returned.
        switch (this) {
            case BEETS_BLU:
            case CATEYE_HR:
            case MI_COACH_HRM:
            case MIO_GLOBAL_ALPHA:
            case PEAR_HRM:
            case POLAR_RUN:
            case POWER_BEAM_PRO_BT:
            case SCOSCHE_HRM:
            case SLEEP_RATE_HR:
            case SMART_EASE_HR:
            case SPREE_FITNESS_MONITOR:
            case VIIIIVA_4IIII_HRM:
            case WAHOO_BLUEHR:
            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_X:
            case WAHOO_TICKR_FIT:
            case GENERIC_HEARTRATE:
                return HardwareConnectorTypes.SensorType.HEARTRATE;

            case CATEYE_CSC:
            case SCOSCHE_SPEED_CADENCE:
            case WAHOO_BLUESC:
            case GENERIC_BIKE_SPEED_CADENCE:
                return HardwareConnectorTypes.SensorType.BIKE_SPEED_CADENCE;

            case CYCLEOPS_POWERTAP:
            case CYCLEOPS_POWERCAL:
            case KINETIC_IN_RIDE:
            case STAGES_POWER:
            case TACX_SATORI:
            case WAHOO_KICKR:
            case WAHOO_KICKR_SNAP:
            case WAHOO_KICKR_CORE:
            case GENERIC_BIKE_POWER:
            case _2INPOWER:
            case POWER2MAX_NG:
            case POLAR_LOOK_KEO:
            case POWERTAP_P1_RIGHT:
            case POWERTAP_P1_LEFT:
            case POWERTAP_P1S:
            case VIIIIVA_4IIII_PRECISION_PM:
            case ASSIOMA_PM:
            case PIONEER_PM:
            case FITIF_PM:
                return HardwareConnectorTypes.SensorType.BIKE_POWER;

            case WAHOO_RPM:
            case GENERIC_BIKE_CADENCE:
                return HardwareConnectorTypes.SensorType.BIKE_CADENCE;

            case WAHOO_RPM_SPEED:
            case GENERIC_BIKE_SPEED:
                return HardwareConnectorTypes.SensorType.BIKE_SPEED;

            case GENERIC_MUSCLE_OXYGEN:
                return HardwareConnectorTypes.SensorType.MUSCLE_OXYGEN;

            case GENERIC_FITNESS_EQUIPMENT:
                return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;

            case GENERIC_FOOTPOD:
                return HardwareConnectorTypes.SensorType.FOOTPOD;

            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                return HardwareConnectorTypes.SensorType.GEAR_SELECTION;

            case GENERIC_TYRE_PRESSURE:
                return HardwareConnectorTypes.SensorType.TYRE_PRESSURE;

            case WAHOO_ELEMNT:
            case WAHOO_ELEMNT_BOLT:
            case WAHOO_ELEMNT_MINI:
            case WAHOO_ELEMNT_RIVAL:
            case CASIO_STB1000:
            case MAGELLAN_BOISE:
            case MAGELLAN_ECHO:
            case TIMEX_M054:
            case WAHOO_RFLKT:
            case WAHOO_RFLKT_PLUS:
                return HardwareConnectorTypes.SensorType.DISPLAY;

            case ANCS:
            case NORDIC_DFU_MODE:
            case WAHOO_DFU:
            case WAHOO_BALANCE:
                // Products that are not a sensor source (notifications, firmware-update modes, the
                // scale) deliberately return null, so callers of getSensorType must handle null.
                return null;

            case INTERNAL_ACCELEROMETER:
                return HardwareConnectorTypes.SensorType.ACCEL;

            case INTERNAL_BAROMETER:
                return HardwareConnectorTypes.SensorType.BAROM;

            case INTERNAL_TEMPERATURE:
                return HardwareConnectorTypes.SensorType.TEMP;

            case INTERNAL_GPS:
                return HardwareConnectorTypes.SensorType.GPS;

            // These trainers report FITNESS_EQUIP, while the KICKR models above report BIKE_POWER,
            // even though isTrainer returns true for both groups.
            case TACX_NEO:
            case ELITE_DIRETO:
            case WAHOO_KICKR_CLIMB:
                return HardwareConnectorTypes.SensorType.FITNESS_EQUIP;

            case WAHOO_HEADWIND:
                return HardwareConnectorTypes.SensorType.HEADWIND;
        }
        Logger.assert_(this);
        return null;
    }

}
