/*
 * Integer-coded outcome values for a plan conversion. success() is true only for SUCCESS, and
 * fromCode maps a code back to its value, or to null or a caller default when the code is unknown.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxPlanFitConversionResult {

    SUCCESS(0),
    FILE_ERROR(1),
    NOT_A_PLAN(2),
    ;

    @NonNull
    public static final CruxPlanFitConversionResult[] VALUES = values();

    private final int code;

    CruxPlanFitConversionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean success() {
        return this == SUCCESS;
    }

    @NonNull
    public static CruxPlanFitConversionResult fromCode(int code, @NonNull CruxPlanFitConversionResult def) {
        CruxPlanFitConversionResult type = fromCode(code);
        return type == null ? def : type;
    }

    @Nullable
    public static CruxPlanFitConversionResult fromCode(int code) {
        // Linear scan: 2 yields NOT_A_PLAN, and any code outside 0 to 2 yields null.
        for (CruxPlanFitConversionResult type : VALUES) {
            if (type.code == code) return type;
        }
        return null;
    }

}
