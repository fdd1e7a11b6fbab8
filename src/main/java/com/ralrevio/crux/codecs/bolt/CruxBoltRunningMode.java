/*
 * Integer codes 0 to 2 for running modes; the nested IntDef annotation, which has the same name as
 * the one in CruxBoltAppProfileType, restricts int parameters to them.
 */
package com.ralrevio.crux.codecs.bolt;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltRunningMode {

    public static final int NONE  = 0;
    public static final int RACE  = 1;
    public static final int TRACK = 2;

    @IntDef({NONE, RACE, TRACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxBoltAppProfileTypeEnum {} 
}
