/*
 * Defines the sensor groups used by the discovery pages. Each group has a unique integer code, a
 * string resource for its title, and a sensor query that selects its members. fromSensor sorts a
 * sensor into a group by checking first for a trainer product type and then its sensor type.
 * fromCode reverses getCode through a sparse array built once when the enum class initializes.
 * asSensorQuery and fromSensor each keep their own switch, so the two groupings are written
 * separately.
 */
package com.ralrevio.bolt.ui.fragment;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.SparseArray;

import com.ralrevio.bolt.R;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.support.stdsensors.StdSensor;
import com.ralrevio.support.stdsensors.StdSensorQuery;

/*
 * Discovery category.
 */
enum BDiscoveryCategory {
    
    /**
     * Codes skip 2, so fromCode(2) returns null like any other code not listed here.
     */
    HEARTRATE       (0),
    SPEED_CADENCE   (1),
    TRAINER         (3),
    POWER           (4),
    OTHER           (5),
        ;

    /**
     * Caches values() once, because each values() call returns a new copy; the static block below
     * iterates this field, so it must be declared before that block.
     */
    @NonNull
    public final static BDiscoveryCategory[] VALUES = values();

    @NonNull
    public StdSensorQuery asSensorQuery() {
        // A new query is built on every call, so no query object is shared between calls or
        // categories.
        final StdSensorQuery query = new StdSensorQuery();
        
        switch (this) {
        case HEARTRATE:
            query.only(SensorType.HEARTRATE);
            break;

        case SPEED_CADENCE:
            // Trainers that report speed or cadence are excluded here because the TRAINER case
            // selects them instead.
            query.only(SensorType.BIKE_SPEED, SensorType.BIKE_SPEED_CADENCE, SensorType.BIKE_CADENCE).noTrainers();
            break;

        case TRAINER:
            query.onlyTrainers();
            break;

        case POWER:
            query.only(SensorType.BIKE_POWER).noTrainers();
            break;

        case OTHER:
            // Only these four types are queried, whereas fromSensor assigns many more sensor
            // types, such as GPS and TEMP, to OTHER.
            query.only(SensorType.MUSCLE_OXYGEN, SensorType.GEAR_SELECTION, SensorType.FITNESS_EQUIP,
                    SensorType.TYRE_PRESSURE);
            break;

        // Not reached while every constant has a case; a constant added without one would get the
        // query with no restriction added here.
        default:
            break;
        }
        
        return query;
    }

    @NonNull
    private static SparseArray<BDiscoveryCategory> CODE_LOOKUP = new SparseArray<>();

    static {
        for (BDiscoveryCategory type : VALUES) {
            int code = type.code;

            // A repeated code throws during class initialization, which makes the whole enum
            // unusable rather than letting fromCode silently return the later constant.
            if (CODE_LOOKUP.indexOfKey(code) >= 0)
                throw new AssertionError("Non unique code " + code);

            CODE_LOOKUP.put(code, type);
        }
    }

    private final int code;

    private BDiscoveryCategory(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @StringRes
    int getNameId() {
        final @StringRes int nameId;
        switch (this) {
        case HEARTRATE:
            nameId = R.string.ba_disc_cat_heartrate;
            break;
        case SPEED_CADENCE:
            nameId = R.string.ba_disc_cat_speed_cadence;
            break;
        case TRAINER:
            nameId = R.string.ba_disc_cat_kickr;
            break;
        case POWER:
            nameId = R.string.ba_disc_cat_power;
            break;
        case OTHER:
            nameId = R.string.ba_disc_cat_other;
            break;
        default:
            // Not reached while every constant has a case; otherwise it logs the assertion and
            // falls back to the OTHER title.
            Logger.assert_(this);
            nameId = R.string.ba_disc_cat_other;
            break;
        }
        return nameId;
    }

    @Nullable
    public static BDiscoveryCategory fromCode(int code) {
        // Returns null for any code that no constant has, for example 2.
        return CODE_LOOKUP.get(code);
    }

    /**
     * @return never null, defaults to {@link #OTHER}
     */
    @NonNull
    static BDiscoveryCategory fromSensor(@NonNull StdSensor sensor) {
        // The product type is checked before the sensor type, so a trainer product that reports
        // BIKE_POWER is grouped as TRAINER, not POWER.
        if (sensor.getProductType().isTrainer()) 
            return TRAINER;

        final SensorType sensorType = sensor.getSensorType();
        switch (sensorType) {
            case ACCEL:
                return OTHER;
            case ANCS:
                return OTHER;
            case BAROM:
                return OTHER;
            case BIKE_CADENCE:
                return SPEED_CADENCE;
            case BIKE_POWER:
                return POWER;
            case BIKE_SPEED:
                return SPEED_CADENCE;
            case BIKE_SPEED_CADENCE:
                return SPEED_CADENCE;
            case BOLT:
                return OTHER;
            case DFU:
                return OTHER;
            case DISPLAY:
                return OTHER;
            // FITNESS_EQUIP is grouped as TRAINER even when the product type is not a trainer.
            case FITNESS_EQUIP:
                return TRAINER;
            case FOOTPOD:
                return OTHER;
            case GEAR_SELECTION:
                return OTHER;
            case GPS:
                return OTHER;
            case HEADWIND:
                return OTHER;
            case HEARTRATE:
                return HEARTRATE;
            case MUSCLE_OXYGEN:
                return OTHER;
            case TEMP:
                return OTHER;
            case TYRE_PRESSURE:
                return OTHER;
            // A sensor type that is not listed is logged as an assertion and grouped as OTHER,
            // which keeps the result non-null as documented.
            default:
                Logger.assert_(sensorType);
                return OTHER;
        }
    }
}
