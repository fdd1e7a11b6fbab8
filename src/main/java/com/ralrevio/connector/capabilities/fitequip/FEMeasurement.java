package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * FE-C Measurement page.
 * <p>
 * Data fields in this capability may be null until a capability update of the specified type is reported.
 */
public interface FEMeasurement extends Capability {

    //*******************************************************************************
    // Listener interface

    public interface Listener {
        /**
         * Each update carries one Data snapshot; query it per type with hasValue rather than
         * assuming every field is present.
         */
        void onFEMeasurementData(@NonNull Data data);
    }

    //*******************************************************************************
    // Inner classes

    public enum FEMeasurementDataType {
        ELAPSED_WORKOUT_TIME,
        REMAINING_WORKOUT_TIME,
        HEARTRATE_BPM,
        LEVEL_INTENSITY,
        RESISTANCE,
        SPEED,
        CADENCE,
        MOVEMENTS,
        HORIZONTAL_DISTANCE,
        VERTICAL_DISTANCE, //UP  will always be positive
        VERTICAL_DISTANCE_NEGATIVE, //DOWN will always be negative
        ENERGY,
        ENERGY_RATE,
        METS,
        POWER,
        TORQUE,
        GEAR,
        GRADE,
        ANGLE,
        FLOOR_RATE,
        FLOORS,
        ;
        /**
         * Cached once because values() builds a new array on every call. The array is public and
         * shared, so writing into it changes it for every reader.
         */
        public @NonNull static final FEMeasurementDataType[] VALUES = values();
    }

    public interface Data {
        public boolean hasValue(@NonNull FEMeasurementDataType type);

        /**
         * Returns a plain Object, so the caller must know the runtime type for each data type.
         * Check hasValue first, since the result is nullable.
         */
        public @Nullable Object getValue(@NonNull FEMeasurementDataType type);
    }

    //*******************************************************************************
    // Methods

    public void addListener(@NonNull Listener listener);

    public void removeListener(@NonNull Listener listener);

    public @Nullable Data getFEMeasurementData();
}
