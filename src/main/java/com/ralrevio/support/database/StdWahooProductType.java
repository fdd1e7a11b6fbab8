/*
 * Enumerates thirteen product constants and maps each to a display product name, an app name and a
 * numeric code, each through a switch that has a case for every constant. After each switch,
 * Logger.assert_ and an empty string or 0 are reached only if a constant lacks a case.
 */
package com.ralrevio.support.database;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public enum StdWahooProductType {

    /**
     * Declaration order fixes ordinal(), so inserting a constant shifts the ordinals of all later
     * ones.
     */
    ELEMNT, ELEMNT_BOLT, ELEMNT_MINI, ELEMNT_RIVAL, BACA, BICA,

    UBERDROID, UBER, RUNFITDROID, RUNFIT, SMWDROID, SMW, UTILDROID;

    @NonNull
    public String getProductName() {
        // Product names mostly repeat the constant name with underscores turned into spaces;
        // SMWDROID and SMW are the exceptions and map to names starting with 7.
        switch (this) {
            case ELEMNT:
                return "ELEMNT";
            case ELEMNT_BOLT:
                return "ELEMNT BOLT";
            case ELEMNT_MINI:
                return "ELEMNT MINI";
            case ELEMNT_RIVAL:
                return "ELEMNT RIVAL";
            case BACA:
                return "BACA";
            case BICA:
                return "BICA";

            case UBERDROID:
                return "UBERDROID";
            case UBER:
                return "UBER";
            case RUNFITDROID:
                return "RUNFITDROID";
            case RUNFIT:
                return "RUNFIT";
            case SMWDROID:
                return "7MWDROID";
            case SMW:
                return "7MW";
            case UTILDROID:
                return "UTILDROID";
        }
        // Reached only by a constant without a case above.
        Logger.assert_(this);
        return "";
    }

    @NonNull
    public String getAppName() {
        // App names group constants: each DROID constant shares its app name with its counterpart,
        // and BACA and BICA share one too, while UTILDROID stands alone.
        switch (this) {
            case ELEMNT:
                return "ELEMNT";
            case ELEMNT_BOLT:
                return "ELEMNT BOLT";
            case ELEMNT_MINI:
                return "ELEMNT MINI";
            case ELEMNT_RIVAL:
                return "ELEMNT RIVAL";
            case BACA:
                return "ELEMNT APP";
            case BICA:
                return "ELEMNT APP";
            case UBERDROID:
                return "FITNESS";
            case UBER:
                return "FITNESS";
            case RUNFITDROID:
                return "RUNFIT";
            case RUNFIT:
                return "RUNFIT";
            case SMWDROID:
                return "7MW";
            case SMW:
                return "7MW";
            case UTILDROID:
                return "UTILITY";
        }
        Logger.assert_(this);
        return "";
    }

    public int getAntProductNumber() {
        // Only the first four constants return a nonzero number (28, 31, 30, 33). All others
        // return 0, the same value as the fallback, so 0 cannot tell an unmapped constant from one
        // with no number.
        switch (this) {
            case ELEMNT:
                return 28;
            case ELEMNT_BOLT:
                return 31;
            case ELEMNT_MINI:
                return 30;
            case ELEMNT_RIVAL:
                return 33;
            case BACA:
                return 0;
            case BICA:
                return 0;
            case UBERDROID:
                return 0;
            case UBER:
                return 0;
            case RUNFITDROID:
                return 0;
            case RUNFIT:
                return 0;
            case SMWDROID:
                return 0;
            case SMW:
                return 0;
            case UTILDROID:
                return 0;
        }
        Logger.assert_(this);
        return 0;
    }

}
