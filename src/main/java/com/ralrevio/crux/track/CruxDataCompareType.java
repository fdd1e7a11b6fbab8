/*
 * Two comparison bases, lap average and workout average, each with an int code that getCode
 * returns and fromCode maps back to the constant.
 */
package com.ralrevio.crux.track;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxDataCompareType {

    LAP_AVG(0), 
    WORKOUT_AVG(1);

    @NonNull
    public final static CruxDataCompareType[] VALUES = values();

    private final int code;

    private CruxDataCompareType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public static CruxDataCompareType fromCode(int code) {
        // The cases are written by hand, so a new constant needs its own case here; any other code
        // gives null.
        switch (code) {
        case 0:
            return LAP_AVG;
        case 1:
            return WORKOUT_AVG;
        default:
            return null;
        }
    }
}
