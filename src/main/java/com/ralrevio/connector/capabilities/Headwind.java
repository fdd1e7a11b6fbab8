package com.ralrevio.connector.capabilities;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Fan control. Each send method returns only whether the command went out. Its result arrives
 * later through a Listener callback tagged with a HeadwindEventType.
 */
public interface Headwind {

    @SuppressWarnings("WeakerAccess")
    class HeadwindEventType {
        public static final int EVENT       = 0;
        public static final int SET_SUCCESS = 1;
        public static final int SET_FAILED  = 2;
        public static final int GET_SUCCESS = 3;
        public static final int GET_FAILED  = 4;

        /**
         * Gives a readable name for logging. An unknown value is passed to Logger.assert_ and
         * shown as "ERR" rather than throwing.
         */
        @NonNull
        public static String toString(int eventType) {
            switch (eventType) {
                case EVENT:
                    return "EVENT";
                case SET_SUCCESS:
                    return "SET_SUCCESS";
                case SET_FAILED:
                    return "SET_FAILED";
                case GET_SUCCESS:
                    return "GET_SUCCESS";
                case GET_FAILED:
                    return "GET_FAILED";
                default:
                    Logger.assert_(eventType);
                    return "ERR";
            }
        }

        /**
         * SOURCE retention means the value is checked only at compile time. Nothing checks it at
         * run time, so toString still needs its default branch.
         */
        @IntDef({EVENT, SET_SUCCESS, SET_FAILED, GET_SUCCESS, GET_FAILED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface HeadwindEventTypeEnum {}
    }

    class HeadwindMode {

        /**
         * The check is source-only, like HeadwindEventTypeEnum. ERROR is 0; sendGetMode reports it
         * when the fan is unavailable.
         */
        @IntDef({ERROR, POWER_OFF, HEARTRATE, SPEED, DIRECT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface HeadwindModeEnum {}

        public static final int ERROR     = 0;
        public static final int POWER_OFF = 1;
        public static final int HEARTRATE = 2;
        public static final int SPEED     = 3;
        public static final int DIRECT    = 4;
    }

    /**
     * Every callback except onConfigurationReset carries an eventType that tells whether it
     * answers a set or a get and whether that succeeded. Value arguments are nullable and must be
     * checked.
     */
    interface Listener {

        /**
         * command results
         * 
         * @param success true=success, false=failure
         */
        void onConfigurationReset(boolean success);

        /**
         * command results
         * 
         * On read success, will provide configuration information. Passing null to set configuration will leave that setting
         * unchanged.
         */
        void onConfiguration(@HeadwindEventType.HeadwindEventTypeEnum int eventType, @Nullable Integer hrCeiling1,
                @Nullable Integer hrCeiling2, @Nullable Integer hrCeiling3, @Nullable Integer hrCeiling4,
                @Nullable Integer fanSpeedMin, @Nullable Integer fanSpeedMax);

        /**
         * command results
         * 
         * On read success, will provide mode information, and may be null to leave mode unchanged
         */
        void onMode(@HeadwindEventType.HeadwindEventTypeEnum int eventType, @Nullable @HeadwindMode.HeadwindModeEnum Integer mode);

        /**
         * command results
         * 
         * On read success, provides current speed percentage. Note set speed percentage is only valid in DIRECT mode.
         */
        void onFanSpeedPercent(@HeadwindEventType.HeadwindEventTypeEnum int eventType, @Nullable Double roundedSpeedPercentage);
    }

    // ///////////////////////////////////////////////////////////
    // COMMANDS
    // ///////////////////////////////////////////////////////////

    /**
     * Sets the configuration data for a Headwind. This will not have any effect unless the Headwind is turned off and back on
     * again.
     * 
     * A 'null' value will leave that setting unchanged. For example, if you want to set ONLY the HR1 and HR2 ceiling values,
     * pass in 'null' for all others.
     * 
     * @return true if the command was sent
     */
    boolean sendSetConfiguration(@Nullable Integer hr1CeilingBpm, @Nullable Integer hr2CeilingBpm,
            @Nullable Integer hr3CeilingBpm, @Nullable Integer hr4CeilingBpm, @Nullable Integer fanSpeedMin,
            @Nullable Integer fanSpeedMax);

    /**
     * Only DIRECT mode lets sendSetFanSpeedPercent take effect. Results are reported through
     * Listener.onMode.
     */
    boolean sendSetMode(@HeadwindMode.HeadwindModeEnum int mode);

    /**
     * Resets all configuration data to default values.
     * 
     * Headwind must be turned off and back on again to make default values active.
     * 
     * @return true if the command was sent
     */
    boolean sendResetConfiguration();

    /**
     * Gets configuration data for a Headwind.
     * 
     * @return true if the command was sent
     */
    boolean sendGetConfiguration();

    /**
     * Gets whether the Headwind is on or off, and reports ERROR if the Headwind is unavailable.
     * 
     * @return true if the command was sent
     */
    boolean sendGetMode();

    /**
     * Set's current speed percentage. Note that speed percentage has no effect unless mode is set to DIRECT
     * 
     * @return true if the command was sent
     */
    boolean sendSetFanSpeedPercent(double roundPercentage);

    /**
     * Gets speed percentage, or reports error if Headwind not available
     * 
     * @return true if the command was sent
     */
    boolean sendGetFanSpeedPercent();

    // ///////////////////////////////////////////////////////////
    // Listeners
    // ///////////////////////////////////////////////////////////

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    // ///////////////////////////////////////////////////////////
    // State
    // ///////////////////////////////////////////////////////////

    @Nullable
    Integer getFanSpeedMax();

    /**
     * The state getters are nullable. Check them before unboxing to int, because unboxing a null
     * Integer throws NullPointerException.
     */
    @Nullable
    Integer getFanSpeedMin();

    /**
     * Heart-rate ceilings are in bpm, matching the hr1CeilingBpm to hr4CeilingBpm parameters of
     * sendSetConfiguration.
     */
    @Nullable
    Integer getHrCeiling1();

    @Nullable
    Integer getHrCeiling2();

    @Nullable
    Integer getHrCeiling3();

    @Nullable
    Integer getHrCeiling4();

    /** ONLY VALID IN DIRECT */
    @Nullable
    Double getFanSpeedPercent();

    /**
     * The value follows HeadwindModeEnum. Compare it with the HeadwindMode constants only after a
     * null check.
     */
    @Nullable
    Integer getMode();
}
