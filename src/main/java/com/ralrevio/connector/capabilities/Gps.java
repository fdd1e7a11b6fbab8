package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Gps 
 * <p>
 * Which of these fields are applicable is very dependent on the GPS sensor used.
 */
public interface Gps extends Capability {

    /**
     * Latitude and longitude are in radians, not degrees, so convert before display, e.g. 0.7854
     * rad is about 45°. Bearing uses the same unit, with north at 0 and east at +π/2.
     */
    public interface Data extends Capability.Data {

        /** The time the fix was taken. */
        @NonNull
        TimeInstant getFixTime();

        /** The time the fix was taken. */
        long getFixTimeMs();

        /** My Latitude in Radian. */
        double getLatitude();

        /** My Longitude in Radians. */
        double getLongitude();

        /** Estimate of the horizontal accuracy (+/- meters). */
        @NonNull
        Distance getAccuracy();

        /** The bearing of travel, N=0, W=-PI/2, E=PI/2. */
        @NonNull
        Angle getBearing();

        /** Altitude (RO). */
        @NonNull
        Distance getAltitude();

        /** Speed (m/s). */
        @NonNull
        Speed getSpeed();

        /** Speed (m/s). */
        double getSpeedMps();

        /** Number of satellites in view (RO). */
        int getNumSats();

        /** How much distance during this period of time. */
        @NonNull
        Distance getAccumulatedDistance();

        /** Over what period? */
        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    /**
     * Loss of lock comes through its own callback, so a listener that handles only onGpsData gets
     * no sign that the fix is stale.
     */
    public interface Listener {

        /** New Gps data is available. */
        void onGpsData(@NonNull Data gpsData);

        /** Have lost GPS lock. */
        void onGpsAccuracyLost();
    }
    
    /**
     * Whether or not the GPS signal is accurate enough for sensible data to be sent.
     */
    boolean isGpsAccurate();

    /**
     * Has no nullness annotation, so allow for null. Check isGpsAccurate before trusting the
     * fields.
     */
    Data getGpsData();

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);
}
