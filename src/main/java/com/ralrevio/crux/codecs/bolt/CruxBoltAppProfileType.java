/*
 * Integer codes 0 to 4 for app profile types, plus a source-only IntDef annotation that lets lint
 * check that int parameters hold one of them.
 */
package com.ralrevio.crux.codecs.bolt;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltAppProfileType {

    public static final int STD     = 0;
    public static final int BETA    = 1;
    public static final int ALPHA   = 2;
    public static final int DEV     = 3;
    public static final int FACTORY = 4;

    @IntDef({STD, ALPHA, BETA, DEV, FACTORY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltAppProfileTypeEnum {} 
}
