package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.util.ReadOnlyArray;
import com.ralrevio.common.util.ReadOnlyMap;

/**
 * A sensor that is capable of returning battery level data.
 */
public interface Battery extends Capability {

     /**
     * This enum defines the list of battery levels
     */
    enum BatteryLevel {
        // @formatter:off

        CRITICAL(0),
        LOW(1),
        GOOD(2),
        /**
         * The code is 255 rather than 3, so codes are not contiguous and fromCode(3) returns null.
         */
        UNKNOWN(255);
        
        // @formatter:on
        
        @NonNull
        public static final BatteryLevel[] VALUES = BatteryLevel.values();

        @NonNull
        private static SparseArray<BatteryLevel> CODE_LOOKUP = new SparseArray<>();
        static {
            for (BatteryLevel blevel : VALUES) {
                if (CODE_LOOKUP.indexOfKey(blevel.code) >= 0)
                    throw new AssertionError("Non unique code " + blevel.code);
                CODE_LOOKUP.put(blevel.code, blevel);
            }
        }

        private final int code;

        BatteryLevel(int code) {
            this.code = code;
        }

        /**
         * @return if the battery level is LOW or CRITICAL
         */
        public boolean isLow() {
            // UNKNOWN is not treated as low.
            return this == LOW || this == CRITICAL;
        }

        /**
         * True when other ranks below this level, with GOOD above LOW above CRITICAL. CRITICAL
         * therefore always returns false, and UNKNOWN returns true for every other.
         */
        public boolean isLowerLevel(@NonNull BatteryLevel other) {
            switch (this) {
                case CRITICAL:
                    return false;
                case LOW:
                    if (other == CRITICAL) {
                        return true;
                    }
                    break;
                case GOOD:
                    switch (other) {
                        case GOOD:
                        case UNKNOWN:
                            return false;
                        case LOW:
                        case CRITICAL:
                            return true;
                    }
                // The GOOD case never falls through to here, because its inner switch returns for
                // all four levels.
                case UNKNOWN:
                    return true;
            }
            return false;
        }

        public int getCode() {
            return code;
        }

        @Nullable
        public static BatteryLevel fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    /**
     * The data of the Battery capability.
     */
    interface Data extends Capability.Data {

        /**
         * @return the number of batteries in the device
         */
        int getBatteryCount();

        /**
         * @return the {@link ReadOnlyArray} of {@link SensorComponent}s that have batteries
         */
        @NonNull
        ReadOnlyArray<SensorComponent> getSensorComponents();

        /**
         * @return the sensor's battery level
         */
        @NonNull
        BatteryLevel getBatteryLevel();

        /**
         * Get the battery level of a {@link SensorComponent}.
         */
        @Nullable
        BatteryLevel getBatteryLevel(@NonNull SensorComponent component);

        /**
         * @return the lowest battery level
         */
        @NonNull
        BatteryLevel getLowestBatteryLevel();

        /**
         * @return the lowest battery voltage
         */
        @Nullable
        Float getLowestBatteryVoltage();
        
        @NonNull
        ReadOnlyMap<SensorComponent, BatteryLevel> getBatteryLevels();
    }

    boolean sendReadBatteryData();

    /**
     * Null is a valid result, so callers must check before reading any level.
     */
    @Nullable
    Data getBatteryData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    interface Listener {
        void onBatteryData(@NonNull Data data);
    }
}
