/*
 * Integer codes 0 to 9 for the states of an upgrade, with three helpers that take such a code.
 * isInProgress tells whether the state is one of the working phases, and getUpgradeAction maps the
 * state to the CruxBoltUpgradeAction that can be taken next. toString names the state. All three
 * pass unknown values to Logger.assert_ and then fall back to a fixed result.
 */
package com.ralrevio.crux.codecs.bolt;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltUpgradeState {

    public static final int UNKNOWN         = 0;
    public static final int CHECKING        = 1;
    public static final int UP_TO_DATE      = 2;
    public static final int DOWNLOADING     = 3;
    public static final int AVAILABLE       = 4;
    public static final int READY_TO_INSTALL= 5;
    public static final int PACKAGE_BAD     = 6;
    public static final int TRANSFERRING    = 7;
    public static final int VERIFYING       = 8;
    public static final int INSTALLING      = 9;

    @IntDef({TRANSFERRING, VERIFYING, PACKAGE_BAD, AVAILABLE, UP_TO_DATE, CHECKING, DOWNLOADING, INSTALLING, UNKNOWN, READY_TO_INSTALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeStateEnum {}

    public static boolean isInProgress(int value) {
        // True only for DOWNLOADING, TRANSFERRING, VERIFYING and INSTALLING. The other six states,
        // and any unknown value after the assert, give false.
        switch (value) {
            case UNKNOWN:
            case CHECKING:
            case UP_TO_DATE:
            case AVAILABLE:
            case READY_TO_INSTALL:
            case PACKAGE_BAD:
                return false;
            case DOWNLOADING:
            case TRANSFERRING:
            case VERIFYING:
            case INSTALLING:
                return true;
            default:
                Logger.assert_(value);
                return false;
        }
    }

    public static int getUpgradeAction(int value) {
        // UNKNOWN, UP_TO_DATE and PACKAGE_BAD map to CHECK, AVAILABLE maps to DOWNLOAD and
        // READY_TO_INSTALL maps to INSTALL. CHECKING and every state for which isInProgress is
        // true map to NONE.
        switch (value) {
            case UNKNOWN: 
                return CruxBoltUpgradeAction.CHECK;
            case CHECKING: 
                return CruxBoltUpgradeAction.NONE;
            case UP_TO_DATE:
                return CruxBoltUpgradeAction.CHECK; 
            case DOWNLOADING:
                return CruxBoltUpgradeAction.NONE;
            case AVAILABLE:
                return CruxBoltUpgradeAction.DOWNLOAD;
            case READY_TO_INSTALL:
                return CruxBoltUpgradeAction.INSTALL;
            case PACKAGE_BAD:
                return CruxBoltUpgradeAction.CHECK;
            case TRANSFERRING:
            case VERIFYING:
            case INSTALLING:
                return CruxBoltUpgradeAction.NONE;
            default:
                Logger.assert_(value);
                // An unknown state offers no action once the assert returns.
                return CruxBoltUpgradeAction.NONE;
        }
    }

    @NonNull
    public static String toString(@CruxBoltUpgradeStateEnum int value) {
        switch (value) {
            case UNKNOWN:
                return "UNKNOWN";
            case CHECKING:
                return "CHECKING";
            case UP_TO_DATE:
                return "UP_TO_DATE"; 
            case DOWNLOADING:
                return "DOWNLOADING";
            case AVAILABLE:
                return "AVAILABLE";
            case READY_TO_INSTALL:
                return "READY_TO_INSTALL";
            case PACKAGE_BAD:
                return "PACKAGE_BAD";
            case TRANSFERRING:
                return "TRANSFERRING";
            case VERIFYING:
                return "VERIFYING";
            case INSTALLING:
                return "INSTALLING";
            default:
                Logger.assert_(value);
                // A value outside 0 to 9 gives "ERR" after the assert.
                return "ERR";
        }
    }
}
