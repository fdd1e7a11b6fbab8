/*
 * Result codes of the ERG/MRC conversion. The converter returns a code as an int, and fromCode
 * maps it back to a constant by a linear scan of VALUES. The overload with a default lets the
 * caller turn an unknown code into FILE_ERROR, and success() is true only for SUCCESS.
 */
package com.ralrevio.crux.plan;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum CruxPlanErgMrcConversionResult {

    SUCCESS(0),

    FILE_ERROR(1),

    MEMORY_ALLOCATION_FAILED(2),

    NOT_A_PLAN(3);

    @NonNull
    public final static CruxPlanErgMrcConversionResult[] VALUES = CruxPlanErgMrcConversionResult.values();

    private final int code;

    CruxPlanErgMrcConversionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean success() {
        return this == SUCCESS;
    }

    @NonNull
    public static CruxPlanErgMrcConversionResult fromCode(int code,
                                                   @NonNull CruxPlanErgMrcConversionResult defVal) {
        CruxPlanErgMrcConversionResult cruxPlanConversionResult = fromCode(code);
        return cruxPlanConversionResult != null ? cruxPlanConversionResult : defVal;
    }

    @Nullable
    public static CruxPlanErgMrcConversionResult fromCode(int code) {
        for (CruxPlanErgMrcConversionResult cruxPlanConversionResult : VALUES) {
            if (cruxPlanConversionResult.code == code)
                return cruxPlanConversionResult;
        }
        // Null for a code that matches no constant.
        return null;
    }

}
