/*
 * Keeps a process-wide set of integer feature ids that other code queries through isEnabled and
 * the two firmware helpers. The set is filled from Type.isEnabledByDefault when the class loads.
 * After that, enable and disable change it only when given a UUID string whose two 64-bit halves
 * match the pair stored for a feature in Type. Firmware check and upgrade decisions combine a
 * global feature with either a fixed product whitelist or a per-product feature. Adding a feature
 * means giving it a constant, an entry in Type.VALUES, and cases in getMsb, getLsb and
 * isEnabledByDefault.
 */
package com.ralrevio.connector.util;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Features can be added/removed at run time.
 * Actual features are mapped to value of Features.Type
 */
@SuppressWarnings("unused")
public class Features {

    @NonNull
    private static final Logger L = new Logger("Features");

    /**
     * Once the global check or upgrade feature is on, products in this list pass both firmware
     * helpers with no per-product feature needed. Lookup is a linear scan through List.contains.
     */
    private static final List<ProductType> WAHOO_WHITELIST = Arrays.asList(ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_KICKR_SNAP,
            ProductType.WAHOO_RFLKT, ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,
            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_FIT,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_RPM_SPEED,
            ProductType.WAHOO_TICKR_X,
            ProductType.GENERIC_FITNESS_EQUIPMENT,
            ProductType.WAHOO_ELEMNT_MINI,
            ProductType.WAHOO_DFU,
            ProductType.WAHOO_KICKR_CLIMB,
            ProductType.WAHOO_ELEMNT_RIVAL,
            ProductType.WAHOO_HEADWIND,
            ProductType.WAHOO_KICKR_CORE);

    /**
     * An id is enabled exactly when it is present here, so a missing id and an unknown id both
     * read as disabled. The static block below fills it, and afterwards only enable and disable
     * change it.
     */
    @NonNull
    private static final Set<Integer> sEnabledFeatures = new HashSet<>();

    static {

        // Add all default enabled features
        for (int feature : Type.VALUES) {
            // Only the three firmware check ids return true here, so at start-up FIRMWARE_CHECK,
            // FIRMWARE_CHECK_ECHO and FIRMWARE_CHECK_BOISE are on and every upgrade feature is
            // off.
            if (Type.isEnabledByDefault(feature)) {
                sEnabledFeatures.add(feature);
            }
        }

    }

    /**
     * Turns a feature off given its UUID key as a string. Returns true when the key matched a
     * feature, even if that feature was already off, and false otherwise.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean disable(@NonNull String key) {
        try {
            // Surrounding whitespace is dropped before parsing. A string that UUID.fromString
            // rejects, or a null key, throws inside the try and ends in the catch with false.
            UUID uuid = UUID.fromString(key.trim());

            // Walks the features in VALUES order and stops at the first one whose stored halves
            // equal both halves of the parsed UUID.
            for (@Type.TypeEnum int feature : Type.VALUES) {
                if (Type.uuidMatch(feature, uuid)) {
                    sEnabledFeatures.remove(feature);
                    L.i("disable", feature);
                    return true;

                }
            }

            L.e("enable unrecognized key", key);
            return false;

        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like disable, with the same parsing and matching, but adds the matched id to the set.
     * Adding an id that is already present leaves the set unchanged and still returns true.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean enable(@NonNull String key) {
        try {
            UUID uuid = UUID.fromString(key.trim());

            for (@Type.TypeEnum int feature : Type.VALUES) {
                if (Type.uuidMatch(feature, uuid)) {
                    sEnabledFeatures.add(feature);
                    L.i("enable", feature);
                    return true;
                }
            }

            // Reached when the key is a well-formed UUID that belongs to no feature; the set is
            // left unchanged.
            L.e("enable unrecognized key", key);
            return false;

        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Determines if given feature is enabled. Unknown values are reported as not enabled
     *
     * @param feature value from Type
     * @return boolean answer
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isEnabled(@Type.TypeEnum int feature) {

        // A HashSet lookup on the boxed int, so the cost does not grow with the number of
        // features.
        return sEnabledFeatures.contains(feature);

    }


    /**
     * Determines if firmware checks are enabled for the given product type.
     *
     * @param productType the ProductType in question
     * @return boolean answer
     */
    public static boolean isFirmwareCheckEnabled(@NonNull ProductType productType) {
        // FIRMWARE_CHECK gates everything: while it is off, no product type gets a check,
        // whitelisted or not.
        if (!isEnabled(Type.FIRMWARE_CHECK)) {
            L.v("isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        // True for any whitelisted product, or for one of the three named products when its own
        // feature is also on. For example, with the defaults MAGELLAN_ECHO gives true because
        // FIRMWARE_CHECK_ECHO starts enabled. STAGES_POWER gives false until FIRMWARE_CHECK_STAGES
        // is enabled, and any other non-whitelisted type gives false.
        boolean enabled = WAHOO_WHITELIST.contains(productType) || (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_CHECK_ECHO)) || (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_CHECK_BOISE)) || (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_CHECK_STAGES));

        if (enabled) {
            L.v("isFirmwareCheckEnabled check enabled for productType", productType);
            return true;
        } else {
            L.v("isFirmwareCheckEnabled check not enabled for productType", productType);
            return false;
        }
    }

    /**
     * Determines if firmware upgrades are enabled for the given product type.
     *
     * @param pt the ProductType in question
     * @return boolean answer
     */
    public static boolean isFirmwareUpgradeEnabled(ProductType pt) {
        // Same gating as the firmware check, but using FIRMWARE_UPGRADE. That feature starts
        // disabled, so with default settings this returns false for every product until it is
        // enabled.
        if (!isEnabled(Type.FIRMWARE_UPGRADE)) {
            L.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        // The per-product upgrade features are separate from the check features, so a product can
        // pass the check helper and still fail here. None of these three starts enabled.
        boolean enabled = WAHOO_WHITELIST.contains(pt) || (pt == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) || (pt == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) || (pt == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_UPGRADE_STAGES));

        if (enabled) {
            L.i("isUpgradeEnabled upgrade enabled for productType", pt);
            return true;
        } else {
            L.i("isUpgradeEnabled upgrade not enabled for productType", pt);
            return false;
        }
    }

    /**
     * Feature identifiers, each keyed by a UUID
     */
    public static class Type {

        /**
         * Feature ids are plain ints used as set members and switch labels. They need not be
         * contiguous, because code that walks all features goes through VALUES.
         */
        public static final int ADMIN_CONFIRMED_CONNECTION = 0;

        public static final int CAPABILITY_ACTIVITY_CONTROL = 1;

        public static final int CAPABILITY_ACTIVITY_DOWNLOAD = 2;

        public static final int CAPABILITY_RUN_CALIBRATION = 3;

        public static final int FIRMWARE_CHECK_BOISE = 4;

        public static final int FIRMWARE_CHECK_ECHO = 5;

        public static final int FIRMWARE_CHECK = 6;

        public static final int FIRMWARE_CHECK_STAGES = 8;

        public static final int FIRMWARE_UPGRADE_BOISE = 9;

        public static final int FIRMWARE_UPGRADE_ECHO = 10;

        public static final int FIRMWARE_UPGRADE = 11;

        public static final int FIRMWARE_UPGRADE_STAGES = 13;

        public static final int ENABLE_SIM_STACK = 14;

        public static final int BTLE_SINGLE_SCAN = 15;

        public static final int DEVICE_ELEMNT = 16;

        public static final int DISABLE_ANT_STACK = 17;

        public static final int DISABLE_BTLE_STACK = 18;

        public static final int ENABLE_SHIMANO = 19;

        public static final int CAPABILITY_KICKR_CFG = 20;

        public static final int CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED = 21;

        /**
         * A marker kept only in source and placed on int parameters that should hold one of these
         * constants. It carries no list of allowed values, so any int is still accepted.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface TypeEnum {}

        /**
         * Lists every id the class knows. The static block in Features and both key lookups walk
         * this array, so an id left out of it can never be enabled, either by default or by key.
         */
        public static int[] VALUES = new int[]{ADMIN_CONFIRMED_CONNECTION, CAPABILITY_ACTIVITY_CONTROL, CAPABILITY_ACTIVITY_DOWNLOAD, CAPABILITY_RUN_CALIBRATION, FIRMWARE_CHECK_BOISE, FIRMWARE_CHECK_ECHO, FIRMWARE_CHECK, FIRMWARE_CHECK_STAGES, FIRMWARE_UPGRADE_BOISE, FIRMWARE_UPGRADE_ECHO, FIRMWARE_UPGRADE, FIRMWARE_UPGRADE_STAGES, ENABLE_SIM_STACK, BTLE_SINGLE_SCAN, DEVICE_ELEMNT, DISABLE_ANT_STACK, DISABLE_BTLE_STACK, ENABLE_SHIMANO, CAPABILITY_KICKR_CFG, CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED};


        /**
         * A key matches only if both its most significant and least significant 64-bit halves
         * equal the pair stored for the feature.
         */
        public static boolean uuidMatch(@TypeEnum int feature, @NonNull UUID uuid) {
            return uuid.getMostSignificantBits() == Type.getMsb(feature) && uuid.getLeastSignificantBits() == Type.getLsb(feature);
        }

        /**
         * Upper half of each feature's key. Each case must stay paired with the same feature's
         * case in getLsb, because uuidMatch compares the two halves together.
         */
        private static long getMsb(@TypeEnum int feature) {

            switch (feature) {
                case ADMIN_CONFIRMED_CONNECTION:
                    return -1103833908732997767L;
                case CAPABILITY_ACTIVITY_CONTROL:
                    return 3761145933074091707L;
                case CAPABILITY_ACTIVITY_DOWNLOAD:
                    return -7305784984221300057L;
                case CAPABILITY_RUN_CALIBRATION:
                    return -7255573812032485650L;
                case FIRMWARE_CHECK:
                    return -2893291087089415764L;
                case FIRMWARE_CHECK_STAGES:
                    return 5071738535393707105L;
                case FIRMWARE_CHECK_ECHO:
                    return -8700678627895980936L;
                case FIRMWARE_CHECK_BOISE:
                    return -5200240040847194946L;
                case FIRMWARE_UPGRADE_BOISE:
                    return -4973781321757408785L;
                case FIRMWARE_UPGRADE_ECHO:
                    return 1515615806847141765L;
                case FIRMWARE_UPGRADE_STAGES:
                    return 1712944628979876766L;
                case FIRMWARE_UPGRADE:
                    return 2742998735735440036L;
                case ENABLE_SIM_STACK:
                    return -3094825951671466142L;
                case BTLE_SINGLE_SCAN:
                    return -3771155207610676178L;
                case DEVICE_ELEMNT:
                    return -7474668565058010365L;
                case DISABLE_ANT_STACK:
                    return 1053306212572349368L;
                case DISABLE_BTLE_STACK:
                    return 8472666754823963687L;
                case ENABLE_SHIMANO:
                    return 1962994090029305295L;
                case CAPABILITY_KICKR_CFG:
                    return 1668450104255728681L;
                case CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED:
                    return -7807568601564691797L;
                // An id with no case here goes to Logger.assert_ and then yields 0L.
                default:
                    Logger.assert_(feature);
                    return 0L;
            }
        }

        /**
         * Lower half of each feature's key. The cases appear in a different order from getMsb, so
         * halves are paired by label, not by position.
         */
        private static long getLsb(@TypeEnum int feature) {
            switch (feature) {
                case ADMIN_CONFIRMED_CONNECTION:
                    return -8710451073919780998L;
                case CAPABILITY_ACTIVITY_CONTROL:
                    return -8189751482489104807L;
                case CAPABILITY_ACTIVITY_DOWNLOAD:
                    return -6277331563546454725L;
                case CAPABILITY_RUN_CALIBRATION:
                    return -4825717056596255343L;
                case FIRMWARE_CHECK:
                    return -5417772219284120659L;
                case FIRMWARE_CHECK_STAGES:
                    return -7951345257460414717L;
                case FIRMWARE_CHECK_ECHO:
                    return -8298329280379210159L;
                case FIRMWARE_UPGRADE_ECHO:
                    return -5075856844903900190L;
                case FIRMWARE_UPGRADE_BOISE:
                    return -5824280677894357784L;
                case FIRMWARE_CHECK_BOISE:
                    return -7589426694826824729L;
                case FIRMWARE_UPGRADE:
                    return -7734123329851310238L;
                case FIRMWARE_UPGRADE_STAGES:
                    return -6696989852494188351L;
                case ENABLE_SIM_STACK:
                    return -4847762715712822423L;
                case BTLE_SINGLE_SCAN:
                    return -6664353600777604708L;
                case DEVICE_ELEMNT:
                    return -5926788005308557597L;
                case DISABLE_ANT_STACK:
                    return -8975285064585178214L;
                case DISABLE_BTLE_STACK:
                    return -5669685284814480703L;
                case ENABLE_SHIMANO:
                    return -5372170718078680724L;
                case CAPABILITY_KICKR_CFG:
                    return -7927276691112107167L;
                case CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED:
                    return -9097945440751078319L;
                default:
                    Logger.assert_(feature);
                    return 0L;
            }
        }

        /**
         * Every known id is listed explicitly, so a new feature falls into the default branch and
         * reads as off until a case is added for it.
         */
        private static boolean isEnabledByDefault(@TypeEnum int feature) {

            switch (feature) {
                case FIRMWARE_CHECK:
                case FIRMWARE_CHECK_ECHO:
                case FIRMWARE_CHECK_BOISE:
                    return true;
                case ADMIN_CONFIRMED_CONNECTION:
                case FIRMWARE_CHECK_STAGES:
                case FIRMWARE_UPGRADE:
                case FIRMWARE_UPGRADE_ECHO:
                case FIRMWARE_UPGRADE_BOISE:
                case FIRMWARE_UPGRADE_STAGES:
                case BTLE_SINGLE_SCAN:
                case CAPABILITY_ACTIVITY_CONTROL:
                case CAPABILITY_ACTIVITY_DOWNLOAD:
                case CAPABILITY_RUN_CALIBRATION:
                case CAPABILITY_KICKR_CFG:
                case ENABLE_SIM_STACK:
                case DEVICE_ELEMNT:
                case DISABLE_ANT_STACK:
                case DISABLE_BTLE_STACK:
                case ENABLE_SHIMANO:
                case CAPABILITY_ADV_SPINDOWN_WHEN_NOT_REQUIRED:
                    return false;
                default:
                    Logger.assert_(feature);
                    return false;
            }
        }

    }

}
