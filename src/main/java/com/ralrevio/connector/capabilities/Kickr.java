package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * Trainer control. Send methods return only whether the command went out, and answers arrive
 * through Listener. Rolling resistance is sent as CoRR × 1000, e.g. 0.004 becomes 4.0.
 */
public interface Kickr {

    /**
     * Sentinel for an unknown int. Compare with == and do no arithmetic on it, because negating or
     * subtracting from Integer.MIN_VALUE overflows.
     */
    int KICKR_UNKNOWN_INT = Integer.MIN_VALUE;

    /**
     * Constants are in name order, so ordinal() does not match the device code, e.g. ERG.ordinal()
     * is 0 but its code is 0x02. Always send or store getCode().
     */
    public enum BikeTrainerMode {

        ERG        (0x02),
        FTP        (0x05),
        NONE       (0x00), 
        RESISTANCE (0x04), 
        SIM        (0x03), 
        STANDARD   (0x01);

        @NonNull
        public static final BikeTrainerMode[] VALUES = BikeTrainerMode.values();

        /**
         * Filled only by the static block below, and read only through fromCode after that.
         */
        @NonNull
        private static SparseArray<BikeTrainerMode> CODE_LOOKUP = new SparseArray<>();

        /**
         * Returns null for a code with no mode, e.g. 0x06.
         */
        @Nullable
        public static BikeTrainerMode fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            // Static initialisers run in textual order, so VALUES is already set here. A duplicate
            // code makes class initialisation fail.
            for (BikeTrainerMode kickrMode : VALUES) {
                if (CODE_LOOKUP.indexOfKey(kickrMode.code) >= 0) {
                    throw new AssertionError("Non unique code " + kickrMode.code);
                } else {
                    CODE_LOOKUP.put(kickrMode.code, kickrMode);
                }
            }
        }

        private final int code;

        BikeTrainerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isErg() {
            return this == ERG;
        }

        public boolean isStd() {
            return this == STANDARD;
        }

        public boolean isRes() {
            return this == RESISTANCE;
        }
    }

    public interface Listener {

        void onGetBikeTrainerModeResponse(boolean success, BikeTrainerMode kickrMode);

        void onSetBikeTrainerModeResponse(boolean success, BikeTrainerMode kickrMode);

        void onSetSimModeGradeResponse(boolean success);

        void onSetSimModeRollingResistanceResponse(boolean success);

        void onSetSimModeWindResistanceResponse(boolean success);

        void onSetSimModeWindSpeedResponse(boolean success);

        void onSetWheelCircumferenceResponse(boolean success);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    boolean sendGetBikeTrainerMode();

    /**
     * 
     * @return true if the command was set, false otherwise.
     */
    boolean sendSetErgMode(int targetPowerW);

    /**
     * Sending a resistance from 0% to 100%.
     * 
     * @param percentResistance percent resistance, Range: 0...100
     */
    boolean sendSetResistanceMode(float percentResistance);

    /**
     * Sending all sim parameters at once.
     * 
     * @param weight rider weight in kg
     * @param rollingResistance Range : 0.0...1099.511627766
     * @param windResistance Range : 0.0...1099.511627766 ?
     */
    boolean sendSetSimMode(float weight, float rollingResistance, float windResistance);

    /**
     * Sending the sim grade.
     * 
     * @param grade in % Range: -100.0...100.0
     */
    boolean sendSetSimModeGrade(float grade);

    /**
     * Sending the weight in sim mode.
     * 
     * @param weight in kilos. Range: 0.0...175.0
     */
    boolean sendSetSimModeWeight(float weight);

    /**
     * Sending the windspeed in sim mode.
     * 
     * @param windSpeed in km/h. Range: 0.0...127.99
     */
    boolean sendSetSimModeWindSpeed(float windSpeed);

    /**
     * Sending the rolling resistance in sim mode.
     * 
     * @param rollingResistance is CoRR * 1000 (where CoRR is normal Coefficient of Rolling Resistance 0.001 - 0.040) range: 0.0...1099.511627766
     */
    boolean sendSetSimModeRollingResistance(float rollingResistance);

    /**
     * Sending the wind resistance in sim mode.
     * 
     * @param windResistance is CoRR * 1000 (where CoRR is normal Coefficient of Rolling Resistance 0.001 - 0.040) range: 0.0...1099.511627766
     */
    boolean sendSetSimModeWindResistance(float windResistance);

    /**
     * 
     * @return true if the mode was set, false otherwise.
     */
    boolean sendSetStandardMode(int level);

    boolean sendSetWheelCircumference(float wheelCircumference);

    /**
     * Nullable, so check it before calling isErg, isStd or isRes.
     */
    @Nullable
    BikeTrainerMode getBikeTrainerMode();

    int getErgModePower();

    float getResistanceModeResistance();

    float getSimModeGrade();

    float getSimModeWeight();

    float getSimModeWindSpeed();

    float getSimModeRollingResistanceCoefficient();

    float getSimModeWindResistanceCoefficient();

    int getStandardModeLevel();

    float getWheelCircumference();
}
