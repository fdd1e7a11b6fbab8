package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

/**
 * Trainer configuration: feature flags, brake strength factor and device info. Results come
 * through Listener. sendGetDeviceInfo returns nothing, so onGetDeviceInfoResponse is its only
 * outcome.
 */
public interface KickrCfg {

    /**
     * Codes start at 1, so getCode() equals ordinal() + 1 today, e.g. CONSUME_ANT_CADENCE is 1.
     * Use getCode(), because inserting or reordering a constant breaks that match.
     */
    enum KickrFeature {

        CONSUME_ANT_CADENCE(1), 
        REGULATE_POWER_FROM_ANT(2), 
        ERG_MODE_SPEED_SIMULATION(3), 
        SIMULATE_SPEED_FROM_DOWNHILL(4), 
        POWER_FROM_STRAIN_GAUGE(5), 
        ERG_MODE_POWER_SMOOTHING(6);
        
        @NonNull
        public static final KickrFeature[] VALUES = KickrFeature.values();
        
        @NonNull
        private static SparseArray<KickrFeature> CODE_LOOKUP = new SparseArray<>();

        /**
         * Returns null for an unknown code, e.g. 0 or 7.
         */
        @Nullable
        public static KickrFeature fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }

        static {
            // Duplicate-code guard, as in Kickr.BikeTrainerMode. A clash stops the class from
            // initialising.
            for (KickrFeature singleEnum : VALUES) {
                if (CODE_LOOKUP.indexOfKey(singleEnum.code) >= 0)
                    throw new AssertionError("Non unique code " + singleEnum.code);
                else
                    CODE_LOOKUP.put(singleEnum.code, singleEnum);
            }
        }

        private final int code;

        KickrFeature(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Feature responses echo the feature and its flag, so one listener can track several features.
     */
    public interface Listener {

        void onSetKickrFeatureRsp(boolean success, @NonNull KickrFeature feature, boolean enabled);

        void onGetKickrFeatureRsp(boolean success, @NonNull KickrFeature feature, boolean enabled);

        /**
         * Check both success and info for null before use.
         */
        void onGetDeviceInfoResponse(boolean success, @Nullable BikeTrainer.DeviceInfo info);

        void onAssignDeviceInfoResponse(boolean success);
    }

    void addListener(@NonNull Listener listener);
    
    void removeListener(@NonNull Listener listener);

    /**
     * @param enabled
     *            <ul>
     *            <li>true: feature is enabled</li>
     *            <li>false: feature is disabled</li>
     *            </ul>
     */
    boolean sendSetKickrFeatureEnabled(@NonNull KickrFeature feature, boolean enabled);

    /**
     * @param feature
     *            may not be null
     * @return true if command request has been sent successfully
     */
    boolean sendGetKickrFeatureEnabled(@NonNull KickrFeature feature);

    /**
     * Send command to KICKR to reset itself.
     * <p>
     * Has no direct response but KICKR will disconnect soon after receiving this command but this action has no impact to
     * persistence.
     * 
     * @return true if command request has been sent successfully.
     */
    boolean sendRebootRequest();

    /**
     * Three-valued Boolean. Check for null before unboxing to boolean.
     */
    @Nullable
    Boolean isKickrFeatureEnabled(@NonNull KickrFeature feature);

    /** Send the command to the KICKR to calculate the BrakeStrengthFactor */
    boolean sendGetBrakeStrengthFactor();

    /**
     * Send the command to the KICKR to set the BrakeStrengthFactor (BSF)
     * 
     * @param brakeStrengthFactor new BSF value
     */
    boolean sendSetBrakeStrengthFactor(double brakeStrengthFactor);

    /**
     * Get the current value of BrakeStrengthFactor
     * 
     * @return The current value of BrakeStrengthFactor
     */
    double getBrakeStrengthFactor();
 
 
    /**
     * Send the command to the KICKR to set the DeviceInfo
     * 
     * <B>WARNING</B>
     * <p>
     * Applying functional device information changes to production calibration settings is <B>dangerous</B>. The user is
     * responsible for not changing incorrect values.
     * 
     * @param serialNumber Serial Number
     * @param antId ANT id
     * @return return true if sending
     */
    boolean sendAssignDeviceInfo(long serialNumber, long antId);

    /**
     * Send the command to the KICKR to get the DeviceInfo
     */
    void sendGetDeviceInfo();

    /**
     * Current cache of the DeviceInfo
     * 
     * @return The current in use DeviceInfo
     */
    BikeTrainer.DeviceInfo getDeviceInfo();
}
