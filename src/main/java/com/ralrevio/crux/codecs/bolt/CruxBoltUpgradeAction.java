/*
 * Integer codes 0 to 3 for upgrade actions, an IntDef annotation that lets lint check parameters
 * against them, and toString, which turns a code into its constant's name.
 */
package com.ralrevio.crux.codecs.bolt;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltUpgradeAction {

    public static final int CHECK    = 0;
    public static final int DOWNLOAD = 1;
    public static final int INSTALL  = 2;
    public static final int NONE     = 3;

    @IntDef({CHECK, DOWNLOAD, INSTALL, NONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltUpgradeActionEnum {}

    @NonNull
    public static String toString(@CruxBoltUpgradeActionEnum int value) {
        switch (value) {
            case CHECK:
                return "CHECK";
            case DOWNLOAD:
                return "DOWNLOAD";
            case INSTALL:
                return "INSTALL";
            case NONE:
                return "NONE";
            default:
                // A value outside 0 to 3 is passed to Logger.assert_, and if that returns, the
                // result is "ERR"; for example, 7 gives "ERR".
                Logger.assert_(value);
                return "ERR";
        }
    }
}
