/*
 * Maps the integer gender codes 0, 1 and 2 to enum constants and back through a lookup table that
 * is filled once when the enum class loads.
 */
package com.ralrevio.connector.util.gymconn;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * Helper class to translate constant values between Fitness Equipment and GymConn.
 */
public class GymConnUserData {

    public enum FEGender {
        NONE(0x00),
        MALE(0x01),
        FEMALE(0x02);

        public final static FEGender[] VALUES = FEGender.values();

        private static SparseArray<FEGender> CODE_LOOKUP = new SparseArray<>();

        static {
            // Class loading fails with an AssertionError if two constants share a code, so each
            // code resolves to exactly one constant.
            for (FEGender line : VALUES) {
                if (CODE_LOOKUP.indexOfKey(line.code) >= 0) {
                    throw new AssertionError("Non unique code " + line.code);
                }
                CODE_LOOKUP.put(line.code, line);
            }
        }

        private final int code;

        private FEGender(int code) {
            this.code = code;
        }

        @NonNull
        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code that no constant uses, for example 3.
         */
        @Nullable
        public static FEGender fromCode(@NonNull int code) {
            return CODE_LOOKUP.get(code);
        }

        @NonNull
        public boolean isMale() {
            return this == MALE;
        }

        @NonNull
        public boolean isFemale() {
            return this == FEMALE;
        }
    }

}
