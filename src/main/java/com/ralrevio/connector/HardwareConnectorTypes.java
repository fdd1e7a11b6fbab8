/*
 * Defines the network kinds and sensor kinds the connector deals with, each with a fixed int code.
 * When each enum loads, it builds a SparseArray from code to constant and fails with an
 * AssertionError if two constants share a code. fromCode reads that map and returns null for an
 * unknown code. NetworkType also maps each constant to a string key and offers predicates,
 * including one that groups its three ANT variants.
 */
package com.ralrevio.connector;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

public class HardwareConnectorTypes {
    public enum NetworkType {
        BTLE(0),
        ANT(1),
        GPS(2),
        SIM(3),
        INTERNAL(4),
        ANT_SHIMANO(5),
        ANT_PIONEER(6);

        public int getCode() {
            return code;
        }


        @NonNull
        public static final NetworkType[] VALUES = NetworkType.values();

        @NonNull private static SparseArray<NetworkType> CODE_LOOKUP = new SparseArray<>();
        static {
            for (NetworkType ntype : VALUES) {
                if (CODE_LOOKUP.indexOfKey(ntype.code) >= 0)
                    throw new AssertionError("Non unique code");
                CODE_LOOKUP.put(ntype.code, ntype);
            }
        }

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        @NonNull
        public String getKey() {
            // Most keys equal the constant's name, but ANT_PIONEER maps to "PIONEER", so code
            // comparing keys must use these exact strings.
            switch (this) {
                case ANT:
                    return "ANT";
                case ANT_PIONEER:
                    return "PIONEER";
                case ANT_SHIMANO:
                    return "ANT_SHIMANO";
                case BTLE:
                    return "BTLE";
                case GPS:
                    return "GPS";
                case INTERNAL:
                    return "INTERNAL";
                case SIM:
                    return "SIM";
            }
            // Reached only by a constant that has no case above, and all seven currently have one.
            // It reports through Logger.assert_ and still returns a string of the form "UNKNOWN_"
            // plus the constant's name.
            Logger.assert_(this);
            return "UNKNOWN_" + this;
        }

        public boolean isAnt() {
            // True for ANT, ANT_SHIMANO and ANT_PIONEER, whereas isAntPlus is true only for plain
            // ANT.
            return this == ANT || this == ANT_SHIMANO || this == ANT_PIONEER;
        }

        public boolean isAntShimano() {
            return this == ANT_SHIMANO;
        }

        public boolean isAntPlus() {
            return this == ANT;
        }

        public boolean isBtle() {
            return this == BTLE;
        }

        public boolean isGps() {
            return this == GPS;
        }

        public boolean isInternal() {
            return this == INTERNAL;
        }

        public boolean isSim() {
            return this == SIM;
        }

        @Nullable
        public static NetworkType fromCode(int code) {
            // For example, fromCode(5) gives ANT_SHIMANO and fromCode(7) gives null.
            return CODE_LOOKUP.get(code);
        }
    }
    /**
     * Codes run from 1 to 19 without gaps. No constant has code 0, so fromCode(0) returns null.
     */
    public enum SensorType {
        BIKE_POWER(1),
        BIKE_SPEED(2),
        BIKE_CADENCE(3),
        BIKE_SPEED_CADENCE(4),
        FOOTPOD(5),
        HEARTRATE(6),
        DISPLAY(7),
        GPS(8),
        BOLT(9),
        BAROM(10),
        TEMP(11),
        ACCEL(12),
        ANCS(13),
        FITNESS_EQUIP(14),
        MUSCLE_OXYGEN(15),
        GEAR_SELECTION(16),
        DFU(17),
        TYRE_PRESSURE(18),
        HEADWIND(19);

        public int getCode() {
            return code;
        }

        @NonNull
        public static final SensorType[] VALUES = SensorType.values();

        @NonNull
        private static SparseArray<SensorType> CODE_LOOKUP = new SparseArray<>();

        static {
            for (SensorType stype : VALUES) {
                if (CODE_LOOKUP.indexOfKey(stype.code) >= 0)
                    throw new AssertionError("Non unique code " + stype.code);
                CODE_LOOKUP.put(stype.code, stype);
            }
        }

        private final int code;

        private SensorType(int code) {
            this.code = code;
        }

        @Nullable
        public static SensorType fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }
}
