package com.ralrevio.connector.capabilities;

import android.support.annotation.Nullable;

/**
 * Interface for getting various bike trainer settings or status. 
 * Examples are calibration settings, temperature or device capabilities.
 */
public interface BikeTrainer {
    
    /**
     * Sentinel for an int value that is not known.
     */
    public static final int BIKE_TRAINER_UNKNOWN_INT = Integer.MIN_VALUE; 
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one. A check for the
     * unknown sentinel must compare for equality, not test for a value below something.
     */
    public static final float BIKE_TRAINER_UKNOWN_FLOAT = Float.MIN_VALUE; 
    /**
     * Holds the same value as BIKE_TRAINER_UKNOWN_FLOAT, so either name matches the same sentinel.
     */
    public static final float BIKE_TRAINER_UNKNOWN_FLOAT = Float.MIN_VALUE; 
    
    public interface DeviceInfo {
        public int getAntId();
        public long getSerialNumber();
    }

    public interface AccelerometerInfo {
        public int getXAxis();
        public int getYAxis();
        public int getZAxis();
    }

    public interface CalibrationInfo {
        public int getDpot();
        public int getSlope();
        public double getStrainGaugeSlope();
        public double getTemperatureSlope();
    }
    
    public interface Listener {
        void onTestOpticalResponse(boolean success);
        
        void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);
        void onGetDeviceCapabilitiesResponse(boolean success, int code);
        void onGetAccelerometerInfoResponse(boolean success, @Nullable AccelerometerInfo info);
        void onGetCalibrationInfoResponse(boolean success, @Nullable CalibrationInfo info);
        void onGetTemperatureResponse(boolean success, int value);
    }
    
    /**
     * Unlike most capabilities in this package, this interface does not extend Capability.
     */
    void addListener(Listener listener);
    
    void removeListener(Listener listener);
    
    /**
     * Gets the serial number and antId of the BikeTrainer. 
     * The response will be contained in {@link BikeTrainer.Listener#onGetDeviceInfoResponse(boolean, DeviceInfo)}.
     */
    void sendGetDeviceInfo();
    
    /**
     * Gets the calibration information of the BikeTrainer. 
     * The response will be contained in {@link BikeTrainer.Listener#onGetCalibrationInfoResponse(boolean, CalibrationInfo)}.
     */
    void sendGetCalibrationInfo();
    
    /**
     * Gets the temperature of the BikeTrainer. 
     * The response will be contained in {@link BikeTrainer.Listener#onGetTemperatureResponse(boolean, int)}.
     */
    void sendGetTemperature();
    
    /**
     * Get device capabilities (bit fields). 
     * The response will be contained in {@link BikeTrainer.Listener#onGetDeviceCapabilitiesResponse(boolean, int)}.
     */
    void sendGetDeviceCapabilities();
    
    /**
     * Request accelerometer info (test). 
     * The response will be contained in {@link BikeTrainer.Listener#onGetAccelerometerInfoResponse(boolean, AccelerometerInfo)}.
     */
    void sendGetAccelerometerInfo();

    /**
     * @return BikeTrainer device capabilities.
     */
    int getDeviceCapabilities();
    
    /**
     * No nullness or unknown-value contract is stated for the getters below. Callers compare ints
     * against BIKE_TRAINER_UNKNOWN_INT where that applies.
     */
    int getTemperature();
    
    int getFactoryCalibrateStrainTicks();
    
    /**
     * No nullness annotation here, unlike the nullable info arguments in the listener.
     */
    DeviceInfo getDeviceInfo();

    CalibrationInfo getCalibrationInfo();
    
    AccelerometerInfo getAccelerometerInfo();

}
