/*
 * Defines the equipment type capability: listeners receive Data with a model code, and
 * sendReadFEType requests a read. FETypeModelCode maps raw integer codes to constants through a
 * SparseArray built once from a cached values() array. Codes that are not contiguous, such as 0x90
 * after 0x08, still resolve directly, and any unknown code falls back to UNKNOWN.
 */
package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

/**
 * FE-C Type page.
 * <p>
 * Fields in this capability may be null until a capability update with ModelCode is reported.
 */
public interface FEType extends Capability {

    //*******************************************************************************
    // Listener interface

    public interface Listener {
        void onFETypeData(FEType.Data data);
    }

    //*******************************************************************************
    // Inner classes

    /**
     * Type Page Model Codes
     * <p>
     * ENUMERATIONS:
     */
    public enum FETypeModelCode {
        UNKNOWN(0x00), TREADMILL(0x01), BIKE(0x02), STEPPER(0x03), STEP_MILL(0x04),
        CROSS_TRAINER_ELLIPTICAL(0x05), TOTAL_BODY_TRAINER(0x06), TREAD_CLIMBER(0x07),
        ROWER(0x08), BIKE_RECUMBENT(0x90);

        /**
         * Declared before CODE_LOOKUP and the static block, so it is already set when the loop
         * reads it.
         */
        private @NonNull static final FETypeModelCode[] VALUES = values();

        private final int mCode;

        private static @NonNull SparseArray<FETypeModelCode> CODE_LOOKUP = new SparseArray<>();

        static {
            for (FETypeModelCode den : VALUES) {
                CODE_LOOKUP.put(den.getCode(), den);
            }
        }

        private FETypeModelCode(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }

        /**
         * Never returns null. For example, fromCode(0x90) gives BIKE_RECUMBENT, while 0x09 is
         * absent from the lookup and gives UNKNOWN.
         */
        public static FETypeModelCode fromCode(int code) {
            FETypeModelCode type = CODE_LOOKUP.get(code);
            return type == null ? UNKNOWN : type;
        }
    }

    public interface Data extends Capability.Data {

        public FETypeModelCode getFEModelCode();

        @Override
        public String toString();
    }

    //*******************************************************************************
    // Methods

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public Data getFETypeData();

    public boolean sendReadFEType();
}
