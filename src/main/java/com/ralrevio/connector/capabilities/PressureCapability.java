package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Pressure;

/**
 * An interface representing a barometer/pressure based capability. 
 */
public interface PressureCapability extends Capability {

    /**
     * Pressure is in N/m², i.e. pascals, so 101325 is 1013.25 hPa. Standard elevation is always
     * non-null. Calibrated elevation is nullable, so callers need a fallback when it is absent.
     */
    public interface Data extends Capability.Data {

        /**
         * Timestamp in nanoseconds. Divide by 1,000,000 for milliseconds, e.g. 2,500,000,000 ns is
         * 2500 ms.
         */
        long getTimeNs();

        /** Get the current raw pressure value. */
        double getPressureNpM2();

        /** Get the current raw pressure value. */
        @NonNull
        Pressure getPressure();

        /** Get the elevation relative to sea level pressure. */
        double getStandardElevationM();

        /** Get the elevation calibrated relative to a reference point. */
        @NonNull
        Distance getStandardElevation();

        /** Get the elevation calibrated relative to a reference point. */
        @Nullable
        Double getCalibratedElevationM();

        /** Get the elevation calibrated relative to a reference point. */
        @Nullable
        Distance getCalibratedElevation();
    }

    public interface Listener {

        void onPressureData(@NonNull Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * Nullable, so check it before reading. The calibrateElevation overloads return true only when
     * the elevation can be set soon, not once it has been applied.
     */
    @Nullable Data getPressureData();

    /**
     * @param elevationM in meters
     * @return true if the elevation was able to be set soon
     */
    boolean calibrateElevation(double elevationM);

    /**
     * @param elevation in some units
     * @return true if the elevation was able to be set soon
     */
    boolean calibrateElevation(@NonNull Distance elevation);

    /**
     * @param elevationM in meters
     * @param pressureNpM2 in newtons per meter squared
     * @return true if the elevation was able to be set soon
     */
    boolean calibrateElevation(double elevationM, double pressureNpM2);

    /**
     * @param elevation in some units
     * @param pressure
     * @return true if the elevation was able to be set soon
     */
    boolean calibrateElevation(@NonNull Distance elevation, @NonNull Pressure pressure);
}
