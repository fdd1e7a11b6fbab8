/*
 * Turns upgrade state codes into display text: getStringId picks a string resource for each state,
 * and getString resolves that resource through a Context.
 */
package com.ralrevio.crux.codecs.bolt;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.ralrevio.common.log.Logger;
import com.ralrevio.support.R;

public class CruxBoltUpgradeStateUtils {

    @StringRes
    public static int getStringId(@CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        // UNKNOWN uses the UP_TO_DATE string, so an unknown state is shown as up to date. Any
        // out-of-range value is first passed to Logger.assert_ and then also gets the UP_TO_DATE
        // string.
        switch (value) {
            case CruxBoltUpgradeState.UNKNOWN: 
                return R.string.upgrade_state_UP_TO_DATE;
            case CruxBoltUpgradeState.CHECKING: 
                return R.string.upgrade_state_CHECKING;
            case CruxBoltUpgradeState.UP_TO_DATE:
                return R.string.upgrade_state_UP_TO_DATE; 
            case CruxBoltUpgradeState.DOWNLOADING:
                return R.string.upgrade_state_DOWNLOADING;
            case CruxBoltUpgradeState.AVAILABLE:
                return R.string.upgrade_state_AVAILABLE;
            case CruxBoltUpgradeState.READY_TO_INSTALL:
                return R.string.upgrade_state_READY_TO_INSTALL;
            case CruxBoltUpgradeState.PACKAGE_BAD:
                return R.string.upgrade_state_PACKAGE_BAD;
            case CruxBoltUpgradeState.TRANSFERRING:
                return R.string.upgrade_state_TRANSFERRING;
            case CruxBoltUpgradeState.VERIFYING:
                return R.string.upgrade_state_VERIFYING;
            case CruxBoltUpgradeState.INSTALLING:
                return R.string.upgrade_state_INSTALLING;
            default:
                Logger.assert_(value);
                return R.string.upgrade_state_UP_TO_DATE;
        }
    }

    @NonNull
    public static String getString(@NonNull Context context, @CruxBoltUpgradeState.CruxBoltUpgradeStateEnum int value) {
        int resId = getStringId(value);
        // The state code is passed as a format argument, and it appears only if the resource text
        // has a format specifier. With %d, DOWNLOADING would show 3; without one, the extra
        // argument is ignored.
        return context.getString(resId, value);
    }
}
