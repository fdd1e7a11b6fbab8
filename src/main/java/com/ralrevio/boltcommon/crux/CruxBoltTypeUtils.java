/*
 * Maps each CruxBoltType device variant to its cloud product type, its product image drawable and
 * its product name string, through three independent static switches that share no state. Each
 * switch handles the same four constants and, for anything else, calls Logger.assert_ with the
 * value and returns the ELEMNT result, so callers always get a non-null type or a usable resource
 * id.
 */
package com.ralrevio.boltcommon.crux;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ralrevio.boltcommon.R;
import com.ralrevio.common.log.Logger;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.database.StdWahooProductType;

public class CruxBoltTypeUtils {

    @NonNull
    public static StdWahooProductType getCloudProductType(@NonNull CruxBoltType cruxBoltType) {
        // Example: BOLT yields ELEMNT_BOLT, while MINI and RIVAL yield ELEMNT_MINI and
        // ELEMNT_RIVAL. A new CruxBoltType constant must be added here and in both switches below,
        // or it quietly takes the ELEMNT fallback in each.
        switch (cruxBoltType) {
            case ELEMNT:
                return StdWahooProductType.ELEMNT;

            case MINI:
                return StdWahooProductType.ELEMNT_MINI;

            case BOLT:
                return StdWahooProductType.ELEMNT_BOLT;

            case RIVAL:
                return StdWahooProductType.ELEMNT_RIVAL;

            default:
                Logger.assert_(cruxBoltType);
                return StdWahooProductType.ELEMNT;
        }
    }

    @DrawableRes
    public static int getImageId(@NonNull CruxBoltType cruxBoltType) {
        switch (cruxBoltType) {
            case ELEMNT:
                return R.drawable.elemnt_264_385;

            case MINI:
                return R.drawable.elemnt_mini_135_189;

            case BOLT:
                return R.drawable.elemnt_tidy_138_210;

            case RIVAL:
                return R.drawable.ic_sensor_echo;

            default:
                Logger.assert_(cruxBoltType);
                return R.drawable.elemnt_264_385;
        }
    }

    @StringRes
    public static int getNameId(@NonNull CruxBoltType cruxBoltType) {
        switch (cruxBoltType) {
            case ELEMNT:
                return R.string.product_type_elemnt;

            case MINI:
                return R.string.product_type_mini;

            case BOLT:
                return R.string.product_type_bolt;

            case RIVAL:
                return R.string.product_type_rival;

            default:
                Logger.assert_(cruxBoltType);
                // Unlike the cases above, this fallback takes its string from
                // com.ralrevio.support.R rather than this module's R.
                return com.ralrevio.support.R.string.product_type_elemnt;
        }
    }

}
