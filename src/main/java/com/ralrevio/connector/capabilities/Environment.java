package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Pressure;
import com.ralrevio.common.datatypes.Temperature;

/**
 * Capability providing temperature and pressure data from a sensor.
 */
@Deprecated
public interface Environment extends Capability {

    //
    // Listener
    // 
    
    public interface Listener {

        /**
         * @param data the new Environmental Data.
         */
        void onEnvironmentData(@NonNull Data data);
        
    }
    
    /**
     * Register a Listener to receive Environmental Data
     * @param listener the listener being added
     */
    void addListener(@NonNull Listener listener);
    
    /**
     * Unregister a Listener to receive Environmental Data
     * @param listener the listener being removed
     */
    void removeListener(@NonNull Listener listener);
    
    //
    // Data
    // 
    
    /**
     * Get the latest Environmental Data from the sensor.
     * @return latest Environmental Data from the sensor (or null if unknown).
     * @see Listener
     */
    @Nullable
    Data getEnvironmentData();
    
    /**
     * This is a single timestamped reading. Temperature and pressure are each optional, so a
     * reading may carry either one, both, or neither. Callers must null-check both getters even
     * when the reading itself is non-null.
     */
    interface Data extends Capability.Data {

        /**
         * @return the Temperature, or null if not known.
         */
        @Nullable
        Temperature getTemperature();

        /**
         * @return the Pressure, or null if not known.
         */
        @Nullable
        Pressure getPressure(); 
    }
}
