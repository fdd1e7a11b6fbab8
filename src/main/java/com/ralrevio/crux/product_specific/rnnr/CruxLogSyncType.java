/*
 * Sync kinds CRASH (0), WORKOUT (1) and APP (2), the values CruxLogSyncSm passes to onSyncComplete
 * as its type.
 */
package com.ralrevio.crux.product_specific.rnnr;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxLogSyncType {

    public static final int CRASH = 0;
    public static final int WORKOUT = 1;
    public static final int APP = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {CRASH, WORKOUT, APP})
    public @interface CruxLogSyncTypeEnum {
    }
}
